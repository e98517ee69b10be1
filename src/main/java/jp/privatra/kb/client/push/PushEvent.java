/*
 * Event object that carries an action code and, for token events, the device token to
 * PushEventListener implementations. Both values are set after construction, and action stays 0
 * until setAction is called.
 */
package jp.privatra.kb.client.push;

import java.util.EventObject;

/**
 * プッシュ通知のイベント
 */
public class PushEvent extends EventObject {

	/**
	 * イベントの種別 (0: トークンの生成/更新, 3: 送信されなかった通知がある)
	 */
	private int action;

	private String deviceToken;

	public PushEvent(Object source) {
		super(source);
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
}
