/*
 * Holds only a constructor for the media management add-on, which ignores the activity and WebView
 * it receives.
 */
package jp.privatra.kb.client.addon.mediamanager;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * メディア管理の拡張（_kaisaku_mm）。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class MediaManagerIF {

    public MediaManagerIF(WebViewActivity activity, WebView webView) {
    }
}
