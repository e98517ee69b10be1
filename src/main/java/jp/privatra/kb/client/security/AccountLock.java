/*
 * Handles an account lock reported by the server. requestAccountLock wipes the stored token,
 * password hash and session id from USERINFO, then shows a dialog whose button finishes the
 * current activity with result 9999. The Activity and Handler are static and must be set through
 * initialize before a lock is handled. RelayServerControler.updateConnectRoute creates an instance
 * when the route request returns status 6.
 */
package jp.privatra.kb.client.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.util.Log;

/**
 * アカウントロック処理.
 * 保持しているログイン情報とセッションを破棄し、メッセージを表示してアプリを終了する。
 */
public class AccountLock implements EMOnClickListener {
	private static final String TAG = "AccountLock";

	private static final int DIALOG_ID_ACCOUNT_LOCK = 1;
	/** アプリ終了を呼び出し元に伝える結果コード */
	private static final int RESULT_APP_FINISH = 9999;

	private static Activity activity = null;
	private static Handler handler = null;

	/**
	 * メッセージを表示するActivityとハンドラを設定する
	 */
	public static void initialize(Activity act, Handler hdl) {
		Log.d(TAG, "[Called] initialize()");
		activity = act;
		handler = hdl;
	}

	/**
	 * セッションと保存されたログイン情報を破棄し、アカウントロックメッセージを表示する
	 */
	public void requestAccountLock() {
		Log.d(TAG, "[Called] requestAccountLock()");
		// Cleared before the dialog is shown, so the data is gone even if the dialog cannot be
		// displayed.
		for (String key : new String[] {"token", "passwordHash", "sessionId"}) {
			SharedPreferencesManager.putString("SHAREDPREFERENCE_NAME_USERINFO", key, null);
		}
		showAccountLockMessage();
	}

	/**
	 * アカウントロックメッセージを表示する。OKでアプリを終了する
	 */
	public void showAccountLockMessage() {
		Log.d(TAG, "[Called] showAccountLockMessage()");
		try {
			EMDialog dialog = new EMDialog(activity, handler, this, DIALOG_ID_ACCOUNT_LOCK, "アカウントロック",
					"アカウントがロックされました。\nアプリを終了します。管理者に問い合わせてください。", 1);
			dialog.postShowDialog();
		} catch (Exception e) {
			// A failure to build or post the dialog is only logged, and the activity is then not
			// finished.
			Log.e(TAG, "ACL0002", e.toString());
		}
	}

	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		Log.d(TAG, "[Called] onDialogButtonClicked()");
		// `which` is not checked, so any button ends the activity. Without initialize, activity is
		// null and nothing happens.
		if (dialogid == DIALOG_ID_ACCOUNT_LOCK && activity != null) {
			activity.setResult(RESULT_APP_FINISH);
			activity.finish();
		}
	}
}
