/*
 * Receives Firebase Cloud Messaging callbacks and turns them into browser actions.
 * onMessageReceived copies the data payload into a Bundle and passes its functioncode and message
 * to onReceivePush. That method maps the code to an action: stopping voice translation, storing
 * notification data, or an account lock for "99". It then shows a dialog, a system notification or
 * both, depending on the appliForeGround flag written by CommonActivity. Token refreshes and
 * deleted-message signals go to PushUtil and to the listeners registered through
 * addPushEventListener.
 */
package jp.privatra.kb.client;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.push.PushDialogActivity;
import jp.privatra.kb.client.push.PushEvent;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.security.AccountLock;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * Firebase のCloudMessegingService を継承し、
 * オーバーライドするメソッドを使用すれば、K-Browserのプッシュ通知が取得できるようになる
 */
public class FCMService extends FirebaseMessagingService {
	/** メモリ上でK-Browserの状態を保持するためのSharedPreferenceの名前 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	static final String TAG = "FCMService";
	/**
	 * CopyOnWriteArrayList lets listeners be added or removed while another thread is iterating
	 * them. Duplicates are allowed, so a listener added twice is called twice, and remove drops
	 * one occurrence.
	 */
	private static List<PushEventListener> pushListener = new CopyOnWriteArrayList<PushEventListener>();

	/**
	 * {@link PushEventListener} のリスナーを追加<p>
	 * プッシュトークンの生成/更新や、プッシュ受信時処理を呼び出されるようリスナーを登録する
	 * @param listener プッシュイベントリスナー
	 */
	public static void addPushEventListener(PushEventListener listener) {
		pushListener.add(listener);
	}
	
	/**
	 * {@link PushEventListener} のリスナーを削除
	 * @param listener プッシュイベントリスナー
	 */
	public static void removePushEventListener(PushEventListener listener) {
		pushListener.remove(listener);
	}
	
	/**
	 * プッシュ受信時の処理.
	 * 機能コードに応じて音声認識の停止、通知の表示、アカウントロックを行う
	 * @param functioncode 機能コード
	 * @param pushMessage プッシュメッセージ
	 * @param ctx コンテキスト
	 * @param bundle プッシュデータ
	 */
	public static void onReceivePush(String functioncode,String pushMessage,Context ctx, Bundle bundle) {
		try {
			// ifunc starts at 0, and only "99" leaves it there; an unrecognised code becomes -1.
			int ifunc = 0;
			Log.d(TAG, "functioncode:" + functioncode);
			Log.d(TAG, "message:" + pushMessage);
			
			// A null functioncode makes the string switch throw NullPointerException, which the
			// outer catch logs as FCMS0003, so nothing else happens.
			switch(functioncode){
			case "1":
				ifunc = 1;
				break;
			case "2":
				ifunc = 2;
				break;
			case "3":
				ifunc = 3;
				break;
			case "4":
				ifunc = 4;
				break;
			case "99":
				// アカウントロック
				break;
			default:
				ifunc = -1;
				break;
			}

			// Codes 1, 2 and 99 (ifunc 0) stop voice translation. Code 3 does nothing here. Code 4
			// also stops voice translation and hands the bundle to PushUtil. Code -1 returns
			// before any display or lock.
			switch(ifunc){
			case 0:
			case 1:
			case 2:
				if (WebViewActivity.activity != null) {
					// プッシュメッセージが呼ばれた場合は音声認識を止める。
					WebViewActivity.activity.stopVoiceTranslation();
				}
				break;
			case 3:
				break;
			case 4:
				if (WebViewActivity.activity != null) {
					// プッシュメッセージが呼ばれた場合は音声認識を止める。
					WebViewActivity.activity.stopVoiceTranslation();
				}
				PushUtil.setPushNotificationData(bundle);
				break;
			default:
				return;
			}
			
			// If the preferences cannot be read, the app is treated as in the background, which
			// sends the push to the notification only.
			boolean isForeGround = false;
			try{
				EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
				isForeGround = sp.getBoolean("appliForeGround", false);
			}catch(Exception e){
				Log.e(TAG, "FCM0002", e.toString());
			}
			
			// プッシュメッセージ表示可能の場合のみ
			if(PushUtil.isShowPushMessage()){
				// Code "99" in the foreground skips both the dialog and the notification. Code
				// "99" in the background, or any other code, gets a notification, plus the dialog
				// only in the foreground. Tracing "4" in the background: voice stops, the bundle
				// is stored, the flag reads false, and a notification is posted with no dialog.
				if(!isForeGround || !functioncode.equals("99")){
						if (isForeGround) {
							// プッシュメッセージを表示する
							Intent intent = new Intent(ctx, PushDialogActivity.class);
							// FLAG_ACTIVITY_NEW_TASK is needed because ctx can be the service
							// rather than an activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("app_foreground", isForeGround);
							intent.putExtra("functioncode", functioncode);
							intent.putExtra("message", pushMessage);
							intent.putExtra("bundle",bundle);
							ctx.startActivity(intent);
						}
						generateNotification(ctx, pushMessage, bundle);
				}
			}
			// The lock runs on its own thread so that onReceivePush returns without waiting.
			// It runs whether or not push messages are shown.
			if(functioncode.equals("99")){	
				Runnable task = new Runnable() {
					@Override
					public void run() {
						AccountLock accountLock = new AccountLock();
						accountLock.requestAccountLock();
					}
				};
				new Thread(task).start();
			}
		} catch (Exception e) {
			Log.e(TAG, "FCMS0003", e.toString());
		}
	}

	/**
	 * プッシュ受信時に呼び出される<p>
	 * 受信データ（全項目をBundleにしたもの）を onReceivePush に渡す
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Every data entry is copied as a string, so the dialog and the notification intent
		// receive the full payload. A missing key gives null for functioncode or message.
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		onReceivePush(bundle.getString("functioncode"), bundle.getString("message"), this, bundle);
	}

	/**
	 * プッシュトークンの生成/更新時に呼び出される<p>
	 * 新しいプッシュIDの設定、及びリスナーへのトークン情報の通知を行う
	 * @param token トークン
	 */
	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token");
		
		// A token that does not split into exactly two parts on ":" is only logged. It is still
		// stored and sent to the listeners.
		String[] parseToken = token.split(":");
		if(parseToken.length != 2){
			Log.d(TAG, "FCMS0004", "recieve token invalid");
		}
		PushUtil.setNewPushID(token);
		PushUtil.setPushIDRequestEnd(true);

		if (!pushListener.isEmpty()) {
			// プッシュIDをリスナーに通知
			PushEvent event = new PushEvent(this);
			// Action 0 carries the new token. Listeners run on the calling thread, in the order
			// they were added.
			event.setAction(0);
			event.setDeviceToken(token);
			for (PushEventListener pListener : pushListener) {
				pListener.onPushEvent(event);	
			}
		}
	}

	/**
	 * 送信されなかったプッシュ通知があると呼び出される<p>
	 * プッシュ通知リスナーの onPushEvent()を呼び出す
	 */
	@Override
	public void onDeletedMessages() {
		if (!pushListener.isEmpty()) {
			PushEvent event = new PushEvent(this);
			// Action 3 reports that messages were dropped, and no token is attached.
			event.setAction(3);
			for (PushEventListener pListener : pushListener) {
				pListener.onPushEvent(event);	
			}
		}
	}
	
	// プッシュ通知のチェック・表示
	private static void generateNotification(Context ctx, String msg, Bundle bundle) {
		try {
			// 画面ロック中でない場合のみ通知を表示する
			KeyguardManager myKeyManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
			// While the keyguard restricts input, nothing is posted, and the push reaches the user
			// only through the dialog, if that was shown.
			if (!myKeyManager.inKeyguardRestrictedInputMode()) {
				Intent intent = new Intent(ctx, KaisakuBrowserBaseActivity.class);
				// The payload extras and the KAISAKU_PUSH action are what
				// KaisakuBrowserBaseActivity.onStart reads when the notification is tapped.
				intent.putExtras(bundle);
				intent.setAction("KAISAKU_PUSH");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
				// replaces its extras with those of the newest push.
				PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				// Android 8.0以降はチャンネルの無い通知は表示されない
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
							new NotificationChannel("push", "プッシュ通知", NotificationManager.IMPORTANCE_DEFAULT));
				}
				// The "push" id must match the channel created above on Android 8.0 and later.
				// Creating an existing channel again does not add a second one.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "push");
				// ステータスバーをタッチ時の動作
				builder.setContentIntent(pendingIntent);
				// 通知がきたときアニメーションするメッセージ
				builder.setTicker(msg);
				// タイトル 
				String title = ctx.getString(R.string.app_name);
				// 小アイコン
				builder.setSmallIcon(R.drawable.ic_small);

				// 大アイコン
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
		            builder.setLargeIcon(bm);
				}
				
				// 通知バーでのタイトル
				builder.setContentTitle(title);
				// 通知バーでのメッセージ
				builder.setContentText(msg);
				
				builder.setWhen(System.currentTimeMillis());
				// ステータスバーをタッチしたら自動的に消す。
				builder.setAutoCancel(true);
				
				builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
				//ステータスバーに通知状態を追加
				NotificationManager manager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
				// The fixed id 0 means each push replaces the previous notification instead of
				// stacking beside it.
				manager.notify(0, builder.build());
			}
		} catch (Exception e) {
			Log.e(TAG, "FCMS0005", e.toString());
		}
	}
}
