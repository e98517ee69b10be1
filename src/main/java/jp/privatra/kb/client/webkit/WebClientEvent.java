/*
 * Event passed to WebViewClientListener callbacks, carrying only its source object.
 */
package jp.privatra.kb.client.webkit;

import java.util.EventObject;

/**
 * WebViewのイベントクラス
 */
public class WebClientEvent extends EventObject {

    /**
     * コンストラクタ
     * @param source イベントの発生元
     */
    public WebClientEvent(Object source) {
        super(source);
    }
}
