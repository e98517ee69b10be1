/*
 * Returns the results of menu operations to the page by running HBS.Menu callback functions in the
 * WebView currently on screen. The constructor stores the activity in a static field, and the
 * static callbacks use that field to reach the UI thread. A MenuManipulation must therefore be
 * created before either callback runs.
 */
package jp.privatra.kb.client.addon.menu;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * 画面メニュー操作アドオン。メニュー操作の結果をページ（HBS.Menu）に返す。
 */
public class MenuManipulation {

    private static final String TAG = "MenuManipulation";

    /** コールバックを実行するActivity（最後に生成されたもの） */
    private static WebViewActivity activity = null;

    public MenuManipulation(WebViewActivity activity, WebView webView) {
        MenuManipulation.activity = activity;
    }

    /**
     * ユーザ設定更新の結果をページに返す
     * @param code 結果コード（0:更新なし、91:圏外）
     */
    public static void updateCallBack(int code) {
        Log.d(TAG, "[Called] updateCallBack(code=" + code + ")");
        callJavascript("javascript:HBS.Menu.updateCallback(" + code + ");");
    }

    /**
     * アプリ終了確認の結果をページに返す
     * @param code 結果コード（90:キャンセル）
     */
    public static void closeApplicationCallBack(int code) {
        Log.d(TAG, "[Called] closeApplicationCallBack(code=" + code + ")");
        callJavascript("javascript:HBS.Menu.closeApplicationCallback(" + code + ");");
    }

    /**
     * The script always goes to WebViewActivity.getCurrentWebView(), not to the WebView given to
     * the constructor; e.g. code 91 produces javascript:HBS.Menu.updateCallback(91);.
     */
    private static void callJavascript(final String script) {
        // WebViewはUIスレッドで操作する。表示中のWebViewに返す
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewActivity.getCurrentWebView().loadUrl(script);
            }
        });
    }
}
