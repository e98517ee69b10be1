/*
 * Empty add-on: the constructor ignores both arguments, and the class has no fields or other
 * methods.
 */
package jp.privatra.kb.client.addon.device.file;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * ファイル取り込みの拡張（_file_import）。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class FileImport {

    public FileImport(WebViewActivity activity, WebView webView) {
    }
}
