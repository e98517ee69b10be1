/*
 * Singleton that handles the client's dealings with the controller through ConnectTo: fetching the
 * relay route, opening and closing the relay session, and changing the password, with results
 * stored in the USERINFO preferences. ConnectTo sends to the controller domain saved there, so
 * updateConnectRoute writes the pending domain from setControllerDomain first and restores the old
 * one on most failures. Password change is a dialog chain: onDialogButtonClicked collects the
 * current and then the new password, and a worker thread posts them and shows the result.
 * setCurrentActivity must be called before any dialog is shown.
 */
package jp.privatra.kb.client.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import jp.privatra.kb.client.agent.ConnectTo;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.security.AccountLock;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.HeaderUtil;
import jp.privatra.kb.client.util.Log;

/**
 * 中継サーバへの接続経路・セッションを管理する.
 * 管理サーバ(コントローラ)へは ConnectTo で route / session / disconnect / password を送る。
 */
public class RelayServerControler implements EMOnClickListener {
	private static final String TAG = "RelayServerControler";

	private static final String SP_USERINFO = "SHAREDPREFERENCE_NAME_USERINFO";

	// updateConnectRoute の戻り値
	private static final int UPDATE_STATUS_OK = 0;
	/**
	 * UPDATE_STATUS_FALSE and UPDATE_STATUS_SYSTEMERROR are also produced locally for exceptions;
	 * every other code passes through unchanged from the server's status field.
	 */
	private static final int UPDATE_STATUS_FALSE = 2;
	private static final int UPDATE_STATUS_SYSTEMERROR = 5;
	private static final int UPDATE_STATUS_ACCOUNT_LOCK = 6;
	private static final int UPDATE_STATUS_EXPIRATION_DATE_ERROR = 8;

	// ダイアログID
	private static final int DIALOG_ID_PASSWORD_CURRENT = 1;
	private static final int DIALOG_ID_PASSWORD_NEW = 2;
	private static final int DIALOG_ID_MESSAGE = 3;

	/**
	 * Static, so every dialog this class or its worker thread shows uses whichever Activity was
	 * set last.
	 */
	private static RelayServerControler controler = null;
	private static Activity activity = null;
	/**
	 * Handler bound to the main looper, passed to every EMDialog built here.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/** 切替先のコントローラドメイン(null:UIの controller) */
	private String controllerDomain = null;
	/**
	 * Only read in updateConnectRoute, to decide whether to show the success dialog; it is never
	 * reset there.
	 */
	private boolean calledMenu = false;
	/**
	 * Cleared only after a successful password change consumes it; a failed change leaves it set
	 * for the next attempt.
	 */
	private boolean changeCRAndPassword = false;

	// パスワード変更
	private EMDialog passwordDialog = null;
	/**
	 * Holds the first dialog's input between the two dialog steps.
	 */
	private String currentPassword = null;

	/**
	 * Creates the instance lazily; synchronized so two concurrent first calls cannot create two
	 * instances.
	 */
	public static synchronized RelayServerControler getRelayServerControler() {
		if (controler == null) {
			controler = new RelayServerControler();
		}
		return controler;
	}

	public static void setCurrentActivity(Activity act) {
		Log.d(TAG, "[Called] setCurrentActivity()");
		activity = act;
	}

	/**
	 * 接続経路を更新する
	 * @return 0:成功 1:ロック 2:失敗 3:キャンセル 4:未入力 5:サーバエラー 6:アカウントロック
	 *         7:端末未許可 8:パスワード有効期限切れ 9:クライアント証明書無し
	 */
	public int updateConnectRoute() {
		Log.d(TAG, "[Called] updateConnectRoute()");
		int status;
		String oldDomain = null;
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_USERINFO);
			// Remembered so the saved domain can be put back when the route request fails.
			oldDomain = sp.getString("controller", null);
			// ConnectTo はUIの controller に送るため、切替先を先に書き込む
			putString("controller", getControllerDomain());

			// The body is empty; on status 0 the reply also carries relay and port.
			JSONObject res = ConnectTo.post("route", new JSONObject());
			status = res.getInt("status");
			if (status == UPDATE_STATUS_OK) {
				// Relay host and agent port are written only on status 0; every other status keeps
				// the previous values.
				EMSharedPreference.EMEditer editor = sp.edit();
				editor.putString("relay", res.getString("relay"));
				editor.putInt("agentPort", res.getInt("port"));
				editor.commit();
			}
		} catch (IOException e) {
			Log.e(TAG, "RSC0001", e.toString());
			// Any IOException, such as no network, is reported as 2.
			status = UPDATE_STATUS_FALSE;
		} catch (Exception e) {
			// A reply without relay or port throws before commit is reached, so nothing is stored
			// and 5 is returned.
			Log.e(TAG, "RSC0002", e.toString());
			status = UPDATE_STATUS_SYSTEMERROR;
		}

		// 成功・アカウントロック・パスワード有効期限切れは新しいドメインを保持し、それ以外は元に戻す
		if (status != UPDATE_STATUS_OK && status != UPDATE_STATUS_ACCOUNT_LOCK
				&& status != UPDATE_STATUS_EXPIRATION_DATE_ERROR) {
			// For example, a 2 from an IOException writes back oldDomain, which is null when no
			// controller had been saved.
			putString("controller", oldDomain);
		}
		// The pending domain is consumed on every call, success or not, so a retry needs
		// setControllerDomain again.
		controllerDomain = null;

		if (status == UPDATE_STATUS_OK && calledMenu) {
			new EMAgentDialog().showDialog(1, "接続更新完了", "接続更新に成功しました。", 1);
		} else if (status == UPDATE_STATUS_ACCOUNT_LOCK) {
			// AccountLock clears the stored login data and shows the lock dialog that finishes the
			// activity.
			new AccountLock().requestAccountLock();
		}
		return status;
	}

	/**
	 * 中継サーバのセッションを接続する(session)
	 * @return 接続できた場合true
	 */
	public boolean connectSession() {
		Log.d(TAG, "[Called] connectSession()");
		try {
			JSONObject res = ConnectTo.post("session", new JSONObject());
			// A missing or empty sessionId counts as failure. Exceptions are logged and also give
			// false, so callers only ever see a boolean.
			String sessionId = res.optString("sessionId", "");
			if (sessionId.length() != 0) {
				putString("sessionId", sessionId);
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "RSC0003", e.toString());
		}
		return false;
	}

	/**
	 * 中継サーバのセッションを切断する(disconnect)
	 * @param deleteSession 切断に成功したらセッションIDを破棄する
	 * @return 切断に成功した場合true
	 */
	public boolean disconnect(boolean deleteSession) {
		Log.d(TAG, "[Called] disconnect()");
		try {
			JSONObject body = new JSONObject();
			// Sends the stored session id, or an empty string when none is stored.
			body.put("sessionId", SharedPreferencesManager.getString(SP_USERINFO, "sessionId", ""));
			JSONObject res = ConnectTo.post("disconnect", body);
			// Any non-zero status returns false and keeps the stored session id, even when
			// deleteSession is true.
			if (res.getInt("status") == 0) {
				if (deleteSession) {
					deleteSessionID();
				}
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "RSC0004", e.toString());
		}
		return false;
	}

	/**
	 * 保持しているセッションIDを破棄する
	 */
	public void deleteSessionID() {
		Log.d(TAG, "[Called] deleteSessionID()");
		// URLChecker.checkSession reads this same key and needs it to be non-empty.
		putString("sessionId", null);
	}

	/**
	 * 現在の中継サーバ
	 */
	public String getRelayDomain() {
		return getString("relay");
	}

	/**
	 * 接続先のコントローラドメイン(切替中は切替先)
	 */
	public String getControllerDomain() {
		// A pending domain from setControllerDomain wins over the saved one. updateConnectRoute
		// writes this value to the preferences before posting.
		if (controllerDomain != null) {
			return controllerDomain;
		}
		return getString("controller");
	}

	/**
	 * 切替先のコントローラドメインを設定する。次の updateConnectRoute で使われる
	 */
	public void setControllerDomain(String domain) {
		Log.d(TAG, "[Called] setControllerDomain()");
		controllerDomain = domain;
	}

	/**
	 * メニューからの呼出しか(trueの場合、成功メッセージを表示する)
	 */
	public void isCalledMenu(boolean isCalled) {
		calledMenu = isCalled;
	}

	/**
	 * 接続先切替に伴うパスワード変更か(trueの場合、変更後に接続経路を更新する)
	 */
	public void isChangeCRAndPassword(boolean isChange) {
		changeCRAndPassword = isChange;
	}

	/**
	 * パスワード変更ダイアログを表示する
	 * @param expired パスワード有効期限切れによる変更か
	 */
	public void showChangePassword(boolean expired) {
		Log.d(TAG, "[Called] showChangePassword()");
		String message = "現在のパスワードを入力してください。";
		if (expired) {
			message = "パスワードの有効期限が切れました。\n" + message;
		}
		// Replaces any earlier passwordDialog. The button handler reads input back from this same
		// field, so only the latest dialog's text is used.
		passwordDialog = new EMDialog(activity, handler, this, DIALOG_ID_PASSWORD_CURRENT, "パスワード変更", message, 6);
		passwordDialog.postShowDialog();
	}

	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		Log.d(TAG, "[Called] onDialogButtonClicked() id=" + dialogid);
		// Only the positive button advances the chain. Cancelling at either step simply stops it
		// and leaves currentPassword as it was.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		// Step one keeps the current password and opens the new-password dialog, which reports
		// back with DIALOG_ID_PASSWORD_NEW.
		if (dialogid == DIALOG_ID_PASSWORD_CURRENT) {
			currentPassword = passwordDialog.getUserPassword();
			passwordDialog = new EMDialog(activity, handler, this, DIALOG_ID_PASSWORD_NEW, "パスワード変更",
					"新しいパスワードを入力してください。", 6);
			passwordDialog.postShowDialog();
		} else if (dialogid == DIALOG_ID_PASSWORD_NEW) {
			// Copied into finals for the thread, and the field is cleared before the request so
			// the next chain starts from null.
			final String password = currentPassword;
			final String newPassword = passwordDialog.getUserPassword();
			currentPassword = null;
			// changePassword runs on a new thread because it posts to the server and may also run
			// updateConnectRoute. Clicks on the resulting DIALOG_ID_MESSAGE dialog match no branch
			// above.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String message = changePassword(password, newPassword);
					new EMDialog(activity, handler, RelayServerControler.this, DIALOG_ID_MESSAGE,
							"パスワード変更", message, 1).postShowDialog();
				}
			}).start();
		}
	}

	/**
	 * パスワード変更を送信する(password)
	 * @return 結果メッセージ
	 */
	private String changePassword(String password, String newPassword) {
		int status;
		try {
			JSONObject body = new JSONObject();
			body.put("uid", getString("userId"));
			body.put("password", password);
			body.put("newPassword", newPassword);
			status = ConnectTo.post("password", body).getInt("status");
		} catch (IOException e) {
			Log.e(TAG, "RSC0006", e.toString());
			// A network failure returns this message at once and skips the status checks below.
			return "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。";
		} catch (Exception e) {
			Log.e(TAG, "RSC0007", e.toString());
			// Other failures are given AuthenticationException.SYSTEMERROR, so they go through the
			// status checks below like a server status.
			status = AuthenticationException.SYSTEMERROR;
		}

		if (status == 0) {
			// The hash of the new password is stored only after the server returns 0.
			putString("passwordHash", HeaderUtil.makeHashString(newPassword));
			String message = "パスワードを変更しました。";
			// When a controller switch is pending, the flag is cleared first and the route update
			// runs on this worker thread. Its result is appended: status 0 adds the success line,
			// anything else adds the failure line.
			if (changeCRAndPassword) {
				changeCRAndPassword = false;
				if (updateConnectRoute() == UPDATE_STATUS_OK) {
					message += "\n接続先の切替に成功しました。";
				} else {
					message += "\n接続先の切替に失敗しました。";
				}
			}
			return message;
		} else if (status == AuthenticationException.INVALIDUSER) {
			return "現在のパスワードが正しくありません。";
		} else if (status == AuthenticationException.PASSWORD_POLICY_ERROR) {
			return "新しいパスワードがパスワードポリシーを満たしていません。";
		}
		return "パスワードの変更に失敗しました。\nサーバでエラーが発生または"
				+ "サーバメンテナンス中の可能性があります。管理者に問い合わせてください。";
	}

	/**
	 * Both helpers are bound to USERINFO; getString yields null for missing keys.
	 */
	private static String getString(String key) {
		return SharedPreferencesManager.getString(SP_USERINFO, key, null);
	}

	private static void putString(String key, String value) {
		SharedPreferencesManager.putString(SP_USERINFO, key, value);
	}
}
