/*
 * Launch activity that sorts the incoming intent and forwards it to the right screen. A data URI
 * that begins with "content" or ends with ".kmpcc" is treated as a client certificate and sent to
 * ClientCertificateActivity. Any other URI is kept in remoteURL for one read through getRemoteURL,
 * and KaisakuBrowserActivity is started. For launches from a push notification, the push data
 * takes one of two paths, depending on whether a terminal id exists: it is forwarded as extras, or
 * onStart copies it into PushUtil.
 */
package jp.privatra.kb.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.security.AutofillSetting;
import jp.privatra.kb.client.security.ClientCertificateActivity;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * 起動用アクティビティ.
 */
public class KaisakuBrowserBaseActivity extends CommonActivity {
	static final String TAG = "KaisakuBrowserBaseActivity";
	private static String remoteURL = null;
	/**
	 * Holds the last instance created, so that the static moveTaskToBack can reach a live
	 * activity.
	 */
	private static KaisakuBrowserBaseActivity activity = null;
	// メモリ上でK-Browserの状態を保持するためのSharedPreferenceの名前
	final private static String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // オートフィルを無効化する(Android8.0以降のみ実行する)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setContentView(R.layout.base);
        } else {
            // On Android 8.0 and later the layout is inflated first, so autofill can be switched
            // off on its views before they are shown.
            View view = getLayoutInflater().inflate(R.layout.base, null);
            AutofillSetting.disableAutofill(view);
            setContentView(view);
        }


		// 起動時のデータ(URLまたは証明書)を判定
		activity = this;
        String cert = null;
        Uri data = getIntent().getData();
        if (data != null) {
            String dataStr = data.toString();
            if ((dataStr.startsWith("content")) || (dataStr.endsWith(".kmpcc")) ){
                cert = dataStr;
            } else {
                remoteURL = data.toString();
            }
        }
        if (cert != null) {
            Intent i = new Intent(this, ClientCertificateActivity.class);
            i.setData(data);
			startActivity(i);
		} else {
			Intent pushIntent = getIntent();
			Intent startIntent = new Intent(this, KaisakuBrowserActivity.class);

			// Extras are forwarded only when the launch came from a notification and
			// SharedPreferencesManager reports no terminal id. Otherwise onStart deals with the
			// push data.
			if (pushIntent.getAction() != null && pushIntent.getAction().equals("KAISAKU_PUSH")
					&& !SharedPreferencesManager.existTerminalId()) {
				startIntent.putExtras(pushIntent.getExtras());
				startIntent.setAction("KAISAKU_PUSH");
			}
			startActivity(startIntent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onStart reads the push extras of this intent
		setIntent(intent);
		// Routes the same way as onCreate, but push extras are not forwarded to
		// KaisakuBrowserActivity.
		String cert = null;
		Uri data = intent.getData();
		if (data != null) {
			String dataStr = data.toString();
			if ((dataStr.startsWith("content")) || (dataStr.endsWith(".kmpcc"))) {
				cert = dataStr;
			} else {
				remoteURL = data.toString();
			}
		}
		if (cert != null) {
			Intent i = new Intent(this, ClientCertificateActivity.class);
			i.setData(data);
			startActivity(i);
		} else {
			Intent i = new Intent(this, KaisakuBrowserActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Read-and-clear: the first caller gets the URL, and later callers get null until a new intent
	 * supplies another.
	 */
	public static String getRemoteURL() {
		String url = remoteURL;
		remoteURL = null;
		return url;
	}

	/**
	 * Does nothing until onCreate has run at least once.
	 */
	public static void moveTaskToBack() {
		// 隠す（最小化）
		if (activity != null)
			activity.moveTaskToBack(false);
	}

	/**
	 * プッシュ通知からの起動の際に、プッシュ通知の情報を設定<p>
	 * プッシュ通知クリック時に、機能コードと受信データをPushUtilに格納する
	 */
	@Override
	protected void onStart() {
		Log.d(TAG, "[Called] onStart()");
		super.onStart();
		Intent pushIntent = getIntent();
		if(pushIntent != null && pushIntent.getAction() != null){
			Log.d(TAG,"pushIntent.getAction() = " + pushIntent.getAction());
			// Requires a non-null TerminalID.getTID() and the KAISAKU_PUSH action. Because this
			// runs on every start, the same intent is processed again whenever the activity comes
			// back, unless onNewIntent has replaced it.
			if(TerminalID.getTID() != null && pushIntent.getAction().equals("KAISAKU_PUSH")){
				//プッシュ通知クリックからの起動
				Log.d(TAG,"Launch by Notification Touch.");
				String functionCode = pushIntent.getStringExtra("functioncode"); 
				// A null or empty code leaves PushUtil untouched.
				if(functionCode != null && !functionCode.equals("")){
					Log.d(TAG,"recieve functionCode : " + functionCode);
					// 機能コードは毎回取得
					PushUtil.setPushFunctionCode(functionCode);
					Bundle bundle = pushIntent.getExtras();
					PushUtil.setPushSendData(bundle);
					switch(functionCode){
					case "4":
						// プッシュ通知データを設定する
						PushUtil.setPushNotificationData(bundle);
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
