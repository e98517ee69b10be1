package jp.privatra.kb.client.webkit;

/**
 * WebViewClientリスナー
 */
public interface WebViewClientListener {
    /**
     * ページ開始時
     * @param event WebClientEvent
     */
    void onPagePageStarted(WebClientEvent event);

    /**
     * ページ終了時
     * @param event WebClientEvent
     */
    void onPageFinished(WebClientEvent event);
}
