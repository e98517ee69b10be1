/*
 * Holds one shared instance, created when the class loads. The private constructor keeps it the
 * only one.
 */
package jp.privatra.kb.client.addon.a3b;

/**
 * A3B連携の拡張（_kaisaku_a3b）。全WebViewで一つのインスタンスを共有する。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class KaisakuA3BJavascriptInterface {

    private static final KaisakuA3BJavascriptInterface instance = new KaisakuA3BJavascriptInterface();

    private KaisakuA3BJavascriptInterface() {
    }

    public static KaisakuA3BJavascriptInterface getInstance() {
        return instance;
    }
}
