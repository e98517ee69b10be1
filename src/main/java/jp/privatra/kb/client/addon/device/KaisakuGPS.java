/*
 * Holds only the permission-result hook that WebViewActivity calls; the constructor keeps neither
 * argument, so the object carries no state.
 */
package jp.privatra.kb.client.addon.device;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * 位置情報の拡張（_kaisaku_GPS）。
 * ページ向けのAPIは本プロジェクトに無く、WebViewActivityが呼ぶフックだけを持つ。
 */
public class KaisakuGPS {

    private static final String TAG = "KaisakuGPS";

    public KaisakuGPS(WebViewActivity activity, WebView webView) {
    }

    /**
     * 権限要求の結果を受け取る。この拡張は権限を要求しないため、何もしない。
     */
    public void onRequestPermissionsResult(int[] grantResults) {
        // Only logs the call; grantResults is never read, so any array is ignored.
        Log.d(TAG, "[Called] onRequestPermissionsResult()");
    }
}
