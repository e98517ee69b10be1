package jp.privatra.kb.client.addon.db;

import android.app.Activity;
import android.webkit.WebView;

import jp.privatra.kb.client.util.Log;

/**
 * HTML5 DBの拡張（_kaisaku）。全WebViewで一つのインスタンスを共有する。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class KaisakuWebSqlDatabase {

    private static final String TAG = "KaisakuWebSqlDatabase";

    private static KaisakuWebSqlDatabase instance = null;

    /** 最後に渡されたActivity */
    private Activity activity = null;
    /** 最後に渡された null でない WebView */
    private WebView webView = null;

    private KaisakuWebSqlDatabase() {
    }

    /**
     * インスタンスを取得する（無い場合は生成する）
     * @param activity 現在のActivity
     * @param webView 対象のWebView（null の場合は前回のWebViewのまま）
     */
    public static synchronized KaisakuWebSqlDatabase getInstance(Activity activity, WebView webView) {
        Log.d(TAG, "[Called] getInstance()");
        if (instance == null) {
            instance = new KaisakuWebSqlDatabase();
        }
        instance.activity = activity;
        if (webView != null) {
            instance.webView = webView;
        }
        return instance;
    }
}
