/*
 * Holds only a constructor for the data sender add-on; it ignores the activity, WebView and
 * Handler and keeps no state.
 */
package jp.privatra.kb.client.addon.sender;

import android.os.Handler;
import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * データ送信の拡張（_kaisaku_sender）。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class KaisakuSenderJavascriptInterface {

    public KaisakuSenderJavascriptInterface(WebViewActivity activity, WebView webView, Handler handler) {
    }
}
