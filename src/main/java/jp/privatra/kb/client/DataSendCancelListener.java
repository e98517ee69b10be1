package jp.privatra.kb.client;

/**
 * The callback is empty by default. Subclasses override onDataSendCancel to react to a cancelled
 * send.
 */
public class DataSendCancelListener {
    /**
     * Called when the data-send processing was canceled.
     * データ送信処理がキャンセルされたときに呼び出されます。
     */
    public void onDataSendCancel() {
    }
}
