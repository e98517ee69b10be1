/*
 * Records when the relay session timer started and tells whether the lifetime configured as e_st
 * has run out. URLChecker.checkSession calls isOverTime with the current time.
 */
package jp.privatra.kb.client.net;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * 中継セッションの有効時間.
 * タイマー開始からKBの e_st 分を過ぎたセッションは期限切れ(0は期限無し)。
 */
public class SessionControler {
	private static final String TAG = "SessionControler";

	/** タイマーを開始した時刻(0:未開始) */
	private static long startTime = 0;

	/**
	 * タイマーを開始する
	 */
	public static void startTimer() {
		Log.d(TAG, "[Called] startTimer()");
		startTime = System.currentTimeMillis();
	}

	/**
	 * セッションの有効時間を過ぎたか
	 * @param now 現在時刻
	 * @return 過ぎている場合true
	 */
	public static boolean isOverTime(long now) {
		Log.d(TAG, "[Called] isOverTime()");
		int minutes = SharedPreferencesManager.getInt("SHAREDPREFERENCE_NAME_KAISAKUBROWSER", "e_st", 0);
		// A zero or negative e_st, or a timer that was never started, means the session never
		// expires.
		if (minutes <= 0 || startTime == 0) {
			return false;
		}
		// Minutes are widened to long before multiplying. For example, e_st 30 gives 1,800,000 ms,
		// so the session is over from 30 minutes after startTimer.
		return minutes * 60L * 1000L <= now - startTime;
	}
}
