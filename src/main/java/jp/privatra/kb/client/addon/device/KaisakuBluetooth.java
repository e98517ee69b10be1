/*
 * Holds the permission hook that WebViewActivity calls. The constructor keeps none of its
 * arguments, and the hook only logs, whatever the grant results.
 */
package jp.privatra.kb.client.addon.device;

import android.os.Handler;
import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * Bluetooth通信の拡張（_kaisaku_ble）。
 * ページ向けのAPIは本プロジェクトに無く、WebViewActivityが呼ぶフックだけを持つ。
 */
public class KaisakuBluetooth {

    private static final String TAG = "KaisakuBluetooth";

    public KaisakuBluetooth(WebViewActivity activity, WebView webView, Handler handler) {
    }

    /**
     * 権限要求の結果を受け取る。この拡張は権限を要求しないため、何もしない。
     */
    public void onRequestPermissionsResult(int[] grantResults) {
        Log.d(TAG, "[Called] onRequestPermissionsResult()");
    }
}
