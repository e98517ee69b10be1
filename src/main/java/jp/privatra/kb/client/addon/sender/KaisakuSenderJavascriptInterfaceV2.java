/*
 * Holds only a constructor for the second data sender add-on; the activity, WebView and Handler it
 * receives are not kept.
 */
package jp.privatra.kb.client.addon.sender;

import android.os.Handler;
import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * データ送信の拡張 V2（_kaisaku_senderV2）。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class KaisakuSenderJavascriptInterfaceV2 {

    public KaisakuSenderJavascriptInterfaceV2(WebViewActivity activity, WebView webView, Handler handler) {
    }
}
