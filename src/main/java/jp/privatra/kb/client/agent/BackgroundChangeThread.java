/*
 * Runs as a Callable and returns the result of connecting the relay server session.
 * SessionControler.startTimer runs only when connectSession reports success, so a failed attempt
 * leaves the timer alone.
 */
package jp.privatra.kb.client.agent;

import java.util.concurrent.Callable;

import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.net.SessionControler;
import jp.privatra.kb.client.util.Log;

/**
 * 中継サーバのセッションを接続する。接続できた場合trueを返す
 */
public class BackgroundChangeThread implements Callable<Boolean> {
	private static final String TAG = "BackgroundChangeThread";

	@Override
	public Boolean call() {
		Log.d(TAG, "[Called] call()");
		boolean connected = RelayServerControler.getRelayServerControler().connectSession();
		if (connected) {
			// セッションの有効時間は接続した時から数える
			SessionControler.startTimer();
		}
		return connected;
	}
}
