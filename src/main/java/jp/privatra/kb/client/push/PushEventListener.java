/*
 * Callback interface that receives PushEvent objects raised for push notifications.
 */
package jp.privatra.kb.client.push;

import java.util.EventListener;

/**
 * プッシュ通知のイベントを受け取るリスナー
 */
public interface PushEventListener extends EventListener {

	void onPushEvent(PushEvent event);
}
