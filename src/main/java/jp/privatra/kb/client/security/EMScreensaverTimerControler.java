/*
 * Locks the screen after e_sl minutes without a restart call. Each restart cancels the pending
 * runnable, records the time and posts it again on the main looper. When it fires, it clears
 * startTime and calls Authentication's execScreenSaver.
 */
package jp.privatra.kb.client.security;

import android.os.Handler;
import android.os.Looper;

import jp.privatra.kb.client.util.Log;

/**
 * 画面ロックのタイマー.
 * 最後のrestartからKBの e_sl 分操作が無ければ画面ロックを実行する(0は画面ロック無し)。
 */
public class EMScreensaverTimerControler {
	private static final String TAG = "EMScreensaverTimerControler";

	/** 最後にrestartした時刻(0:タイマー停止中) */
	private static long startTime = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable screenSaver = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "[Called] screenSaver.run()");
			// 画面ロック中は経過時間を数えない
			startTime = 0;
			Authentication.getAuthentication().execScreenSaver();
		}
	};

	/**
	 * タイマーを再開する
	 */
	public void restart() {
		Log.d(TAG, "[Called] restart()");
		// Removing first keeps at most one pending lock, however often restart is called.
		handler.removeCallbacks(screenSaver);
		startTime = System.currentTimeMillis();
		long limit = getLimitTime();
		// With e_sl at 0, nothing is posted and isOverTime stays false.
		if (limit > 0) {
			handler.postDelayed(screenSaver, limit);
		}
	}

	/**
	 * 画面ロックの時間を過ぎたか
	 * @param now 現在時刻
	 * @return 過ぎている場合true
	 */
	public static boolean isOverTime(long now) {
		Log.d(TAG, "[Called] isOverTime()");
		long limit = getLimitTime();
		if (limit <= 0 || startTime == 0) {
			return false;
		}
		// For example, e_sl 5 gives 300000 ms, so isOverTime is true once 300000 ms have passed
		// since restart.
		return limit <= now - startTime;
	}

	/**
	 * 画面ロックまでの時間(ミリ秒)
	 */
	private static long getLimitTime() {
		// The long literals keep the product from overflowing int.
		return SharedPreferencesManager.getInt("SHAREDPREFERENCE_NAME_KAISAKUBROWSER", "e_sl", 0) * 60L * 1000L;
	}
}
