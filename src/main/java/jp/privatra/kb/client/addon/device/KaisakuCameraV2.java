/*
 * Adds nothing to KaisakuCamera; the constructor passes both arguments up, so both hooks behave
 * the same.
 */
package jp.privatra.kb.client.addon.device;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * カメラの拡張 V2（_kaisaku_cameraV2）。
 * ページ向けのAPIは本プロジェクトに無く、WebViewActivityが呼ぶフックはKaisakuCameraと同じ。
 */
public class KaisakuCameraV2 extends KaisakuCamera {

    public KaisakuCameraV2(WebViewActivity activity, WebView webView) {
        super(activity, webView);
    }
}
