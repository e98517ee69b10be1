/*
 * Tracks page loading for one WebViewActivity. Each start marks the status as loading and tells
 * the activity and every registered listener. Each finish marks it finished, refreshes the back
 * and forward buttons and notifies them again. Before a navigation, a URL that URLChecker accepts
 * but that has no session is handed to the activity to connect and load, instead of being loaded
 * directly.
 */
package jp.privatra.kb.client.webkit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.util.Log;

/**
 * WebViewClient: ページの開始・終了をリスナーに通知し、戻る・進むボタンを履歴に合わせて有効にする。
 * 中継セッションの無いイントラネットのURLは、セッションを接続してから表示する。
 */
public class EMWebViewClient extends WebViewClient {

    private static final String TAG = "EMWebViewClient";

    /** 状態: ページ読み込み中（未完了） */
    private static final int STATUS_LOADING = 0;
    /** 状態: ページ読み込み完了 */
    private static final int STATUS_FINISHED = 1;

    protected WebViewActivity activity;

    /**
     * Starts as loading, so getStatus returns 0 until the first onPageFinished.
     */
    private int status = STATUS_LOADING;

    /**
     * Copy-on-write: the loops in the page callbacks iterate over a snapshot, so a listener added
     * during delivery gets the next event and not the current one.
     */
    private final List<WebViewClientListener> listeners = new CopyOnWriteArrayList<WebViewClientListener>();

    /**
     * コンストラクタ
     * @param activity 呼び出し元のActivity
     * @param handler ハンドラ
     */
    public EMWebViewClient(WebViewActivity activity, Handler handler) {
        this.activity = activity;
    }

    public void addWebViewClientListener(WebViewClientListener listener) {
        listeners.add(listener);
    }

    /**
     * @return 0: 読み込み中（まだ完了したページが無い）、1: 読み込み完了
     */
    public int getStatus() {
        return status;
    }

    /**
     * セッションを接続してからPDFを表示する
     * @param url PDFのURL
     */
    public void connectSessionLoadPDF(String url) {
        Log.d(TAG, "[Called] connectSessionLoadPDF()");
        activity.connectSessionLoadPDF(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "[Called] shouldOverrideUrlLoading(url=" + url + ")");
        // ページ遷移も操作とみなし、画面ロックのタイマーを再開する
        WebViewActivity.startScreenLock();

        // 中継経由のURLでセッションが無い（期限切れを含む）場合は、接続してから表示する
        if (URLChecker.isAccept(url) && !URLChecker.checkSession(url)) {
            activity.connectSessionLoadUrl(url);
            // Returning true cancels WebView's own load, and the activity loads the URL once the
            // session is connected. Every other URL returns false and WebView loads it as usual.
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "[Called] onPageStarted(url=" + url + ")");
        super.onPageStarted(view, url, favicon);
        status = STATUS_LOADING;
        // The status and the activity are updated before any listener runs, so getStatus already
        // returns 0 inside onPagePageStarted.
        activity.isLoadUrlFinished(false);

        WebClientEvent event = new WebClientEvent(this);
        for (WebViewClientListener listener : listeners) {
            listener.onPagePageStarted(event);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "[Called] onPageFinished(url=" + url + ")");
        super.onPageFinished(view, url);
        status = STATUS_FINISHED;
        activity.isLoadUrlFinished(true);
        // The buttons follow history only here. For example, after two history entries the finish
        // of the second page enables back and leaves forward disabled.
        setHistoryButtons(activity, view);

        WebClientEvent event = new WebClientEvent(this);
        for (WebViewClientListener listener : listeners) {
            listener.onPageFinished(event);
        }
    }

    /**
     * 戻る・進むボタンをWebViewの履歴に合わせて有効にする（メニューバーに無い設定では null）
     */
    public static void setHistoryButtons(Activity activity, WebView view) {
        // findViewById returns null when the current layout has no such button, so each button is
        // updated only if it is present.
        View backButton = activity.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setEnabled(view.canGoBack());
        }
        View forwardButton = activity.findViewById(R.id.forword_button);
        if (forwardButton != null) {
            forwardButton.setEnabled(view.canGoForward());
        }
    }
}
