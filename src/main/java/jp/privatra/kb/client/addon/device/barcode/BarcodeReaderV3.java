/*
 * Adds no behaviour of its own: both hooks come from BarcodeReader, so results are likewise
 * declined and permission results ignored.
 */
package jp.privatra.kb.client.addon.device.barcode;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * バーコード読み取りの拡張 V3（_barcode_readerV3）。
 * ページ向けのAPIは本プロジェクトに無く、WebViewActivityが呼ぶフックはBarcodeReaderと同じ。
 */
public class BarcodeReaderV3 extends BarcodeReader {

    public BarcodeReaderV3(WebViewActivity activity, WebView webView) {
        super(activity, webView);
    }
}
