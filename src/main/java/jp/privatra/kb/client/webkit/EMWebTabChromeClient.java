/*
 * Adds multi-window handling to the file-chooser client. A page's request for a new window becomes
 * a tab created by the tab activity, and a close request is routed to that activity's close action
 * for the active position.
 */
package jp.privatra.kb.client.webkit;

import android.os.Message;
import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.WebViewTabActivity;
import jp.privatra.kb.client.util.Log;

/**
 * マルチウィンドウ用のWebChromeClient: window.open で新しいウィンドウ（タブ）を開き、
 * window.close でそのウィンドウを閉じる。
 */
public class EMWebTabChromeClient extends EMWebChromeClient {

    private static final String TAG = "EMWebTabChromeClient";

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.d(TAG, "[Called] onCreateWindow()");
        WebView newWebView = WebViewTabActivity.getWebViewTabActivity().addTabCommon();

        // 開くページは新しいWebViewに読み込ませる
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        Log.d(TAG, "[Called] onCloseWindow()");
        // 閉じられるのは表示中のウィンドウのみ（一覧の位置が分かるのはアクティブなウィンドウだけのため）
        if (window == WebViewActivity.getCurrentWebView()) {
            WebViewTabActivity tabActivity = WebViewTabActivity.getWebViewTabActivity();
            // The close action takes a list position, and the active position is the only one read
            // here.
            tabActivity.onClickWindowClose(tabActivity.getActiveWindowPosition());
        }
    }
}
