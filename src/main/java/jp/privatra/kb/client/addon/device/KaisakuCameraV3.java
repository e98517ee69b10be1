/*
 * Holds no state or hooks, and unlike V2 it does not extend KaisakuCamera.
 */
package jp.privatra.kb.client.addon.device;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * カメラの拡張 V3（_kaisaku_cameraV3）。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class KaisakuCameraV3 {

    public KaisakuCameraV3(WebViewActivity activity, WebView webView) {
    }
}
