/*
 * Delivers native events to the page in a WebView by loading javascript: URLs that call HBS.Event
 * functions inside try/catch. It registers itself as a listener on the EMWebViewClient. Calls made
 * while the client's status is 0 are queued in execCallbackJavascripts and flushed on the UI
 * thread when onPageFinished fires. A pushNotification with text takes a separate route: it is
 * stored in execCallbackJavascript, moved into the queue by onPagePageStarted, and only runs at
 * the next onPageFinished. The CALL_BACK lock guards both the queue and that pending slot across
 * threads.
 */
package jp.privatra.kb.client.event;

import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.webkit.EMWebViewClient;
import jp.privatra.kb.client.webkit.WebClientEvent;
import jp.privatra.kb.client.webkit.WebViewClientListener;

public class EventNotice implements WebViewClientListener {

    private static final Object CALL_BACK = new Object();
    private WebViewActivity activity = null;
    private WebView webview = null;
    private EMWebViewClient client = null;
    ArrayList<String> execCallbackJavascripts = new ArrayList<String>();
    /**
     * Holds at most one pending text notification, so a second call before the next page start
     * replaces the first.
     */
    String execCallbackJavascript = null;

    public EventNotice(WebViewActivity activity, WebView webview,
                       EMWebViewClient client) {
        this.activity = activity;
        this.webview = webview;
        this.client = client;
        client.addWebViewClientListener(this);

    }

    public void pushNotification(String functionCode, String textData) {
        if (textData == null) {
            // This local shadows the field, so the no-text path never touches the pending slot.
            String execCallbackJavascript = "javascript:try{HBS.Event.pushNotification('"
                    + functionCode + "');}catch(e){}";
            if (client.getStatus() != 0) {
                execCallbackJavascript(execCallbackJavascript);
            } else {
                synchronized (CALL_BACK) {
                    execCallbackJavascripts.add(execCallbackJavascript);
                }
            }
        } else {
            // エスケープ処理(文字列リテラルに引用し、javascript:URLのデコードで%が変わらないようにする)
            execCallbackJavascript = ("javascript:try{HBS.Event.pushNotification("
                    + JSONObject.quote(functionCode)
                    + ","
                    + JSONObject.quote(textData) + ");}catch(e){}").replace("%", "%25");
        }

    }

    @Override
    public void onPageFinished(WebClientEvent event) {
        synchronized (CALL_BACK) {
            if (!execCallbackJavascripts.isEmpty()) {
                Iterator<String> i = execCallbackJavascripts.iterator();
                while (i.hasNext()) {
                    String callbackStr = i.next();
                    execCallbackJavascript(callbackStr);
                }
                execCallbackJavascripts.clear();
            }
        }
    }

    private void execCallbackJavascript(final String callbackStr) {
        // WebView methods must be called on the UI thread, so each script is posted through
        // runOnUiThread rather than loaded from the caller's thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(callbackStr);
            }
        });
    }

    public void enableRequestCancel() {
        String execCallbackJavascript = "javascript:try{HBS.Event.enableRequestCancel();}catch(e){}";
        if (client.getStatus() != 0) {
            execCallbackJavascript(execCallbackJavascript);
        } else {
            synchronized (CALL_BACK) {
                execCallbackJavascripts.add(execCallbackJavascript);
            }
        }
    }

    @Override
    public void onPagePageStarted(WebClientEvent event) {
        synchronized (CALL_BACK) {
            if (execCallbackJavascript != null) {
                execCallbackJavascripts.add(execCallbackJavascript);
                execCallbackJavascript = null;
            }
        }
    }
}
