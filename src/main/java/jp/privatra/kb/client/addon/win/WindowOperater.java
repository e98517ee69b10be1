/*
 * Holds only a constructor for the window operation add-on; the activity and WebView passed in are
 * dropped.
 */
package jp.privatra.kb.client.addon.win;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * ウィンドウ操作の拡張（_window_operater）。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class WindowOperater {

    public WindowOperater(WebViewActivity activity, WebView webView) {
    }
}
