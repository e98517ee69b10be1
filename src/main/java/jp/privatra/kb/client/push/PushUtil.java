/*
 * Static helpers for Firebase Cloud Messaging state: whether push is enabled, the bookkeeping of
 * token requests, the newly received token, the token registered with the server, and the data of
 * a notification that launched the app. getRegistrationId records the request time and clears the
 * done flag before asking Firebase for a token. setNewPushID stores the new token, and
 * setPushIDRequestEnd(true) makes getPushIDRequestSendTime report the time. Received notifications
 * are copied into the list database through PushNotificationDataManager, skipping duplicates.
 */
package jp.privatra.kb.client.push;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * プッシュ通知の設定・状態を扱う
 */
public class PushUtil {
	private static final String TAG = "PushUtil";

	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	private static final String SP_USERINFO = "SHAREDPREFERENCE_NAME_USERINFO";

	private static final String KEY_NEW_PUSH_ID = "newPushId";
	private static final String KEY_REQUEST_TIME = "pushIdRequestTime";
	private static final String KEY_REQUEST_END = "pushIdRequestEnd";

	/** プッシュ通知から起動した際の機能コード */
	private static String pushFunctionCode = null;
	/** プッシュ通知から起動した際の受信データ */
	private static PushNotificationData pushSendData = null;

	/**
	 * プッシュ通知機能が有効か
	 */
	public static boolean isPush() {
		Log.d(TAG, "[Called] isPush()");
		// Defaults to false when the flag was never stored.
		return SharedPreferencesManager.getBoolean("pushEnable", false);
	}

	/**
	 * プッシュメッセージを表示できるか(プッシュ通知有効かつ端末ID保持)
	 */
	public static boolean isShowPushMessage() {
		Log.d(TAG, "[Called] isShowPushMessage()");
		// Both conditions are required; with push enabled but no terminal id, nothing is shown.
		return isPush() && SharedPreferencesManager.existTerminalId();
	}

	/**
	 * 前回のプッシュID取得要求の時刻
	 * @return 時刻。要求していない、または要求が完了していない場合は0
	 */
	public static long getPushIDRequestSendTime() {
		Log.d(TAG, "[Called] getPushIDRequestSendTime()");
		long time = 0;
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			// The time counts only once the request is marked ended. While a request is pending,
			// or on any read error, 0 is returned.
			if (sp.getBoolean(KEY_REQUEST_END, false)) {
				time = sp.getLong(KEY_REQUEST_TIME, 0);
			}
		} catch (Exception e) {
			Log.e(TAG, "PSU0002", e.toString());
		}
		return time;
	}

	/**
	 * プッシュID取得要求の完了を設定する
	 */
	public static void setPushIDRequestEnd(boolean isEnd) {
		Log.d(TAG, "[Called] setPushIDRequestEnd()");
		SharedPreferencesManager.putBoolean(KEY_REQUEST_END, isEnd);
	}

	/**
	 * プッシュID(トークン)を要求する。トークンは FCMService.onNewToken に届く
	 */
	public static void getRegistrationId() {
		Log.d(TAG, "[Called] getRegistrationId()");
		try {
			EMSharedPreference.EMEditer editor = SharedPreferencesManager.getSharedPreferences(SP_NAME).edit();
			// The time and a false done flag are committed together, so getPushIDRequestSendTime
			// returns 0 until completion is marked.
			editor.putLong(KEY_REQUEST_TIME, System.currentTimeMillis());
			editor.putBoolean(KEY_REQUEST_END, false);
			editor.commit();
			// The Task returned by getToken is discarded, so the request's success or failure is
			// not seen here.
			FirebaseMessaging.getInstance().getToken();
		} catch (Exception e) {
			// Firebase未設定の場合は IllegalStateException
			Log.e(TAG, "PSU0004", e.toString());
		}
	}

	/**
	 * 保持しているプッシュID(トークン)を破棄する
	 */
	public static void deleteRegistrationId() {
		Log.d(TAG, "[Called] deleteRegistrationId()");
		// The local copy is cleared first, so it is gone even if Firebase's deleteToken throws.
		SharedPreferencesManager.putString(SP_NAME, KEY_NEW_PUSH_ID, null);
		try {
			FirebaseMessaging.getInstance().deleteToken();
		} catch (Exception e) {
			Log.e(TAG, "PSU0005", e.toString());
		}
	}

	/**
	 * 新しいプッシュID(トークン)
	 */
	public static String getNewPushID() {
		Log.d(TAG, "[Called] getNewPushID()");
		return SharedPreferencesManager.getString(SP_NAME, KEY_NEW_PUSH_ID, null);
	}

	public static void setNewPushID(String id) {
		Log.d(TAG, "[Called] setNewPushID()");
		SharedPreferencesManager.putString(SP_NAME, KEY_NEW_PUSH_ID, id);
	}

	/**
	 * サーバに登録済みのプッシュID
	 */
	public static String getPushID() {
		Log.d(TAG, "[Called] getPushID()");
		// Read from USERINFO, separately from the newly received token kept in SP_NAME.
		return SharedPreferencesManager.getString(SP_USERINFO, "pushId", null);
	}

	public static String getPushFunctionCode() {
		return pushFunctionCode;
	}

	public static void setPushFunctionCode(String functionCode) {
		pushFunctionCode = functionCode;
	}

	public static PushNotificationData getPushSendData() {
		return pushSendData;
	}

	/**
	 * プッシュ通知の受信データを保持する(nullで破棄)
	 */
	public static void setPushSendData(Bundle bundle) {
		// The bundle is converted immediately, so receivedTime is the time of this call.
		if (bundle == null) {
			pushSendData = null;
		} else {
			pushSendData = new PushNotificationData(bundle);
		}
	}

	/**
	 * プッシュ通知をお知らせ一覧に追加する(登録済みの場合は追加しない)
	 */
	public static void setPushNotificationData(Bundle bundle) {
		Log.d(TAG, "[Called] setPushNotificationData()");
		try {
			// The duplicate check ignores the received time, so the same payload arriving twice
			// adds no second row. Every failure is logged and swallowed.
			PushNotificationData data = new PushNotificationData(bundle);
			PushNotificationDataManager manager = new PushNotificationDataManager();
			if (!manager.existsPushNotificationData(data)) {
				manager.insertPushNotificationData(data);
			}
		} catch (Exception e) {
			Log.e(TAG, "PSU0009", e.toString());
		}
	}
}
