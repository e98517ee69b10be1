/*
 * Adds nothing: the activity-result hook comes from FileSelector, so every result is likewise
 * declined.
 */
package jp.privatra.kb.client.addon.device.file;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * ファイル選択の拡張 V2（_file_selectV2）。
 * ページ向けのAPIは本プロジェクトに無く、WebViewActivityが呼ぶフックはFileSelectorと同じ。
 */
public class FileSelectorV2 extends FileSelector {

    public FileSelectorV2(WebViewActivity activity, WebView webView) {
        super(activity, webView);
    }
}
