package jp.privatra.kb.client.addon.device.file;

import android.content.Intent;
import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * ファイル選択の拡張 V2（_file_selectV2）。
 * ページ向けのAPIは本プロジェクトに無く、WebViewActivityが呼ぶフックだけを持つ。
 */
public class FileSelectorV2 {

    private static final String TAG = "FileSelectorV2";

    public FileSelectorV2(WebViewActivity activity, WebView webView) {
    }

    /**
     * 画面の実行結果を受け取る。この拡張は画面を起動しないため、結果は常に対象外とする。
     * @return 結果を処理した場合 true
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[Called] onActivityResult(requestCode=" + requestCode + ")");
        return false;
    }
}
