/*
 * Reads a WebView's title on demand and caches it. getWindowTitle returns null until
 * readWindowTitle has run, and it does not follow later page changes until the title is read
 * again.
 */
package jp.privatra.kb.client.util;

import android.webkit.WebView;

/**
 * WebViewのウィンドウ情報（タイトル）を読むクラス
 */
public class WebViewUtil {

    private static final String TAG = "WebViewUtil";

    private final WebView webView;

    private String windowTitle = null;

    public WebViewUtil(WebView webView) {
        this.webView = webView;
    }

    /**
     * ウィンドウタイトルを読み込む。ページにタイトルが無い場合はURLをタイトルとする。
     */
    public void readWindowTitle() {
        Log.d(TAG, "[Called] readWindowTitle()");
        String title = webView.getTitle();
        // An empty title counts as missing, and if the URL is also null the cached title becomes
        // null.
        if (title == null || title.length() == 0) {
            title = webView.getUrl();
        }
        windowTitle = title;
    }

    /**
     * @return readWindowTitle() で読み込んだタイトル（未読込は null）
     */
    public String getWindowTitle() {
        return windowTitle;
    }
}
