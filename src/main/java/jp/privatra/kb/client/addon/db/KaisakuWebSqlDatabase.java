/*
 * Provides one shared instance, created when the class loads. getInstance logs the call and
 * returns that same object for any activity or web view, including a null web view. The private
 * constructor prevents other instances.
 */
package jp.privatra.kb.client.addon.db;

import android.app.Activity;
import android.webkit.WebView;

import jp.privatra.kb.client.util.Log;

/**
 * HTML5 DBの拡張（_kaisaku）。全WebViewで一つのインスタンスを共有する。
 * ページ向けのAPIは本プロジェクトに無いため、渡されたActivity・WebViewは使わない。
 */
public class KaisakuWebSqlDatabase {

    private static final String TAG = "KaisakuWebSqlDatabase";

    private static final KaisakuWebSqlDatabase instance = new KaisakuWebSqlDatabase();

    private KaisakuWebSqlDatabase() {
    }

    /**
     * インスタンスを取得する
     * @param activity 現在のActivity
     * @param webView 対象のWebView（null可）
     */
    public static KaisakuWebSqlDatabase getInstance(Activity activity, WebView webView) {
        Log.d(TAG, "[Called] getInstance()");
        return instance;
    }
}
