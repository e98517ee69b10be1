/*
 * Stores the web view and activity so that a print result can be reported to the page. print and
 * the permission hook only log.
 */
package jp.privatra.kb.client.addon.device;

import android.os.Handler;
import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * プリンタ印刷の拡張（_brother_print）。
 * ページ向けの印刷API（プリンタ一覧ダイアログを出すもの）は本プロジェクトに無く、
 * WebViewActivityが呼ぶフックと、ページへの結果通知だけを持つ。
 */
public class BrotherPrint {

    private static final String TAG = "BrotherPrint";

    private final WebView webView;
    private final WebViewActivity activity;

    public BrotherPrint(WebView webView, WebViewActivity activity, Handler handler) {
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * プリンタ検出処理へ進む。プリンタの検出・印刷を行うライブラリは本プロジェクトに無いため、何もしない。
     */
    public void print() {
        Log.d(TAG, "[Called] print()");
    }

    /**
     * 印刷結果をページ（HBS.BrotherPrint.callback）に通知する
     * @param code 結果コード（"11":キャンセル）
     */
    public void jsCallback(String code) {
        Log.d(TAG, "[Called] jsCallback(code=" + code + ")");
        // code is inserted unquoted, so the page receives it as a JavaScript expression; "11"
        // arrives as the number 11.
        final String script = "javascript:HBS.BrotherPrint.callback(" + code + ");";
        // WebView calls must run on the UI thread, so the script is loaded there whichever thread
        // calls jsCallback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    /**
     * 権限要求の結果を受け取る。この拡張は権限を要求しないため、何もしない。
     */
    public void onRequestPermissionsResult(int[] grantResults) {
        Log.d(TAG, "[Called] onRequestPermissionsResult()");
    }
}
