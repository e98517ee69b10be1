package jp.privatra.kb.client;

/**
 * 印刷設定画面(WebViewActivity.showPrintPageから開く)。
 */
public class PrintSettings extends CommonActivity {
}
