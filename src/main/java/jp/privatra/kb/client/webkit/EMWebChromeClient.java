/*
 * Handles a page's file input by passing the WebView's callback and chooser parameters to the
 * static WebViewActivity.showFileChooser, so the chosen files reach the page later and not from
 * this method.
 */
package jp.privatra.kb.client.webkit;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * WebChromeClient: ページのファイル選択（input type="file"）をWebViewActivityのファイル選択に渡す。
 */
public class EMWebChromeClient extends WebChromeClient {

    private static final String TAG = "EMWebChromeClient";

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        Log.d(TAG, "[Called] onShowFileChooser()");
        // 選択結果は WebViewActivity.onActivityResult から filePathCallback に返る
        WebViewActivity.showFileChooser(filePathCallback, fileChooserParams);
        // Returning true tells WebView that the callback has been taken and will be called, so
        // WebView does not treat the chooser as cancelled.
        return true;
    }
}
