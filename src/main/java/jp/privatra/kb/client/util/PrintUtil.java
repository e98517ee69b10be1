/*
 * Keeps a static map from a WebView's hashCode to the print object registered for it, filled by
 * the add method and read by the get method. The other members return fixed values or take a value
 * without storing it.
 */
package jp.privatra.kb.client.util;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.privatra.kb.client.addon.device.BrotherPrint;

/**
 * 印刷の共通情報
 */
public class PrintUtil {

    /** WebView（hashCode）ごとのBrotherPrintインスタンス */
    private static final Map<Integer, BrotherPrint> brotherPrintMap = new HashMap<Integer, BrotherPrint>();

    /**
     * 印字用のフォント倍率（画面の scaledDensity）。それを使う印刷処理は本プロジェクトに無いため、保持しない。
     */
    public static void setScaledDensity(float scale) {
    }

    /**
     * 印刷中か。それを読む処理は本プロジェクトに無いため、保持しない。
     */
    public static void setIsPrinting(boolean printing) {
    }

    /**
     * 表示中のファイルの印刷可否（1:印刷可、0:不可）。
     * ファイルを印刷可とするページ向けの印刷APIは本プロジェクトに無いため、常に 0。
     */
    public static int getIsPrintableFile() {
        return 0;
    }

    /**
     * WebViewに表示中のファイルが印刷可能か
     * @param webViewHash WebViewのhashCode
     * @return 印刷可能な場合 true（印刷可とするAPIが無いため、常に false）
     */
    public static boolean isPrintableFile(int webViewHash) {
        return false;
    }

    public static void addBrotherPrintInstance(WebView webView, BrotherPrint brotherPrint) {
        // The key is the hashCode, so two WebViews with equal hash codes share one entry and a
        // later put replaces the earlier one. Nothing in this class removes entries, so the static
        // map holds each registered object for as long as the class stays loaded.
        brotherPrintMap.put(webView.hashCode(), brotherPrint);
    }

    /**
     * @return WebViewに対応するBrotherPrint（登録が無い場合 null）
     */
    public static BrotherPrint getBrotherPrintInstance(WebView webView) {
        return brotherPrintMap.get(webView.hashCode());
    }
}
