/*
 * Holds only a constructor for the default browser add-on, which ignores the activity it receives.
 */
package jp.privatra.kb.client.addon.web;

import jp.privatra.kb.client.WebViewActivity;

/**
 * 標準ブラウザ連携の拡張（_default_browser）。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class DefaultBrowserCommunication {

    public DefaultBrowserCommunication(WebViewActivity activity) {
    }
}
