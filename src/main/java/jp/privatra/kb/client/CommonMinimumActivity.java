/*
 * Lighter base activity that only tracks foreground state. onResume stores appliForeGround as true
 * and onPause stores it as false, in the SP_NAME store shared with CommonActivity and read by
 * FCMService. It wires up none of the managers.
 */
package jp.privatra.kb.client;

import android.app.Activity;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

public class CommonMinimumActivity extends Activity {
	private static final String TAG = "CommonMinimumActivity";

	/** メモリ上でK-Browserの状態を保持するためのSharedPreferenceの名前 */
	final private static String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	/**
	 * K-Browserの状態(onResume/onPause)を一時保存
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Errors in opening or committing are logged and swallowed, so the lifecycle carries
			// on.
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			edit.putBoolean("appliForeGround", true);
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, "CMA0001", e.toString());
		}
    }
    
    @Override
    protected void onPause() {
		// super.onPause runs before the flag is cleared.
		super.onPause();
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			edit.putBoolean("appliForeGround", false);
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, "CMA0002", e.toString());
		}
    }

}
