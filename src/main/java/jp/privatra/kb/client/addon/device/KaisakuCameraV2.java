package jp.privatra.kb.client.addon.device;

import android.content.Intent;
import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * カメラの拡張 V2（_kaisaku_cameraV2）。
 * ページ向けのAPIは本プロジェクトに無く、WebViewActivityが呼ぶフックだけを持つ。
 */
public class KaisakuCameraV2 {

    private static final String TAG = "KaisakuCameraV2";

    public KaisakuCameraV2(WebViewActivity activity, WebView webView) {
    }

    /**
     * 画面の実行結果を受け取る。この拡張は画面を起動しないため、結果は常に対象外とする。
     * @return 結果を処理した場合 true
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[Called] onActivityResult(requestCode=" + requestCode + ")");
        return false;
    }

    /**
     * 権限要求の結果を受け取る。この拡張は権限を要求しないため、何もしない。
     */
    public void onRequestPermissionsResult(int[] grantResults) {
        Log.d(TAG, "[Called] onRequestPermissionsResult()");
    }
}
