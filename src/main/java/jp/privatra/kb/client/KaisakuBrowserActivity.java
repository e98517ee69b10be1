/*
 * Runs the login screen: onCreate prefills the server and user ID from preferences, and the button
 * hands the input to a worker thread. On that thread authenticate makes sure a terminal ID exists,
 * then authenticates, updates the connection route, opens the relay session and refreshes user
 * data, stopping at the first failure with a dialog. On success it starts the session and lock
 * timers and records the multi-window flag and any forwarded push data in static state. It then
 * opens WebViewActivity or WebViewTabActivity on the UI thread and waits for its result, and a
 * result of 9999 closes this screen as well.
 */
package jp.privatra.kb.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.UUID;

import jp.privatra.kb.client.agent.BackgroundChangeThread;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.net.AuthenticationException;
import jp.privatra.kb.client.net.AuthenticationInfo;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.security.AccountLock;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.security.AutofillSetting;
import jp.privatra.kb.client.security.EMScreensaverTimerControler;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * ログイン画面.
 * 接続先・ユーザID・パスワードで認証し、接続経路・セッション・ユーザデータを更新してWebViewActivityを開く。
 */
public class KaisakuBrowserActivity extends CommonActivity implements EMOnClickListener {
	private static final String TAG = "KaisakuBrowserActivity";

	/**
	 * Preference file holding e_mw and default_Id, which are read when choosing the window type
	 * and the start page.
	 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	/**
	 * This is the same file name TerminalID uses, so the terminalId stored here is the one getTID
	 * returns.
	 */
	private static final String SP_NAME_USERINFO = "SHAREDPREFERENCE_NAME_USERINFO";

	/** WebViewActivityの終了コード(アプリ終了) */
	static final int RESULT_APP_FINISH = 9999;
	/**
	 * Every error dialog gets this id. onDialogButtonClicked only logs it, so error dialogs have
	 * no follow-up action.
	 */
	private static final int DIALOG_ID_ERROR = 1;

	/** マルチウィンドウ(KB e_mw が 1) */
	public static boolean isMultiWindow = false;
	/** 画面ロックタイマー */
	public static EMScreensaverTimerControler timerControler = null;

	/**
	 * Created in onCreate on the UI thread and handed to each EMDialog, including dialogs raised
	 * from the login worker thread.
	 */
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		super.onCreate(savedInstanceState);
		// Installed for the whole process, so it also covers the login worker thread started
		// later.
		Thread.setDefaultUncaughtExceptionHandler(new KaisakuUncaughtExceptionHandler(this));
		handler = new Handler();

		View view = getLayoutInflater().inflate(R.layout.login, null);
		// Autofill is turned off on the inflated tree before it becomes the content view, so the
		// setting covers the login fields.
		AutofillSetting.disableAutofill(view);
		setContentView(view);

		((EditText) findViewById(R.id.login_controller)).setText(SharedPreferencesManager.getString(SP_NAME_USERINFO, "controller", ""));
		((EditText) findViewById(R.id.login_user_id)).setText(SharedPreferencesManager.getString(SP_NAME_USERINFO, "userId", ""));

		// The fields are read when the button is tapped, not when the screen is created.
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * 入力内容を確認し、別スレッドでログインする
	 */
	private void login() {
		Log.d(TAG, "[Called] login()");
		// The server and user ID are trimmed, so surrounding spaces are dropped and a field of
		// only spaces counts as empty. The password is used exactly as typed.
		final String controller = ((EditText) findViewById(R.id.login_controller)).getText().toString().trim();
		final String userId = ((EditText) findViewById(R.id.login_user_id)).getText().toString().trim();
		final String password = ((EditText) findViewById(R.id.login_password)).getText().toString();

		// Checked before the network, so a blank field is reported even when offline. For example,
		// a user ID of three spaces trims to length 0 and shows the input error.
		if (controller.length() == 0 || userId.length() == 0 || password.length() == 0) {
			showError("入力エラー", "接続先サーバドメイン・ユーザID・パスワードを入力してください。");
			return;
		}
		if (!checkNetWorkConnected()) {
			showError("接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。");
			return;
		}

		// Authentication does network I/O, so it runs off the UI thread. The field values were
		// copied into finals above so that the thread never touches the views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EMAgentDialog progressDialog = new EMAgentDialog();
				progressDialog.showProgressDialog("", "ログインしています。");
				// The finally removes the progress dialog even if authenticate ends with an
				// exception it does not catch.
				try {
					authenticate(controller, userId, password);
				} finally {
					progressDialog.deleteProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * 認証からWebViewActivity起動まで(ワーカースレッド)
	 */
	private void authenticate(String controller, String userId, String password) {
		try {
			// Runs first so a terminal ID is stored before Authentication is used; an existing ID
			// is kept.
			makeTerminalId();

			// Authentication is given this activity before the shared instance is fetched and
			// used.
			Authentication.setActivity(this);
			Authentication authentication = Authentication.getAuthentication();
			// A rejected login arrives as AuthenticationException and is mapped to a message by
			// showAuthenticationError.
			AuthenticationInfo info = authentication.authenticate(controller, userId, password);

			// 接続経路の更新(接続先は入力されたコントローラ)
			RelayServerControler.getRelayServerControler().setControllerDomain(controller);
			// Zero means the route was updated. Any other code stops the login and goes to
			// showRouteError.
			int status = RelayServerControler.getRelayServerControler().updateConnectRoute();
			if (status != 0) {
				showRouteError(status);
				return;
			}

			// 中継サーバのセッション接続
			if (!new BackgroundChangeThread().call()) {
				showError("エラー", "中継サーバへの接続に失敗しました。");
				return;
			}

			// ユーザデータの更新(アプリバージョンの確認と全データの取得。失敗はupdateUserSettingが表示する)
			authentication.checkUserSetting(info, true, false);
			if (!authentication.updateUserSetting(true, false)) {
				return;
			}
			// Cleared only after the user data update succeeded, so a failed attempt leaves the
			// flag as it was.
			SharedPreferencesManager.putBoolean("app_data_renew", false);

			// タイマー開始
			authentication.startSessionTimer();
			// A new timer replaces the static one on every successful login.
			timerControler = new EMScreensaverTimerControler();
			timerControler.restart();

			// Only a stored e_mw of 1 selects multi-window. A missing key reads as 0 and selects
			// the single WebView.
			isMultiWindow = SharedPreferencesManager.getInt(SP_NAME, "e_mw", 0) == 1;
			// Runs before startWebView so the push data is in PushUtil when the next screen opens.
			setPushData();

			// Views belong to the UI thread, so the password is cleared and the next screen opened
			// there. The field is therefore empty when this screen shows again.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((EditText) findViewById(R.id.login_password)).setText("");
					startWebView();
				}
			});
		} catch (AuthenticationException e) {
			Log.e(TAG, "KBA0002", "status=" + e.getStaus());
			showAuthenticationError(e.getStaus());
		} catch (IOException e) {
			Log.e(TAG, "KBA0003", e.toString());
			showError("通信エラー", "通信中にエラーが発生しました。");
		} catch (Exception e) {
			Log.e(TAG, "KBA0004", e.toString());
			showError("エラー", "ログイン中にエラーが発生しました。");
		}
	}

	/**
	 * 端末IDが無ければ作成する(接続先・ユーザIDはauthenticateがUIに保存する)
	 */
	private void makeTerminalId() {
		// A random UUID is stored under terminalId in the user-info file, the key getTID reads.
		// Later logins therefore reuse it instead of creating a new one.
		if (TerminalID.getTID() == null) {
			SharedPreferencesManager.putString(SP_NAME_USERINFO, "terminalId", UUID.randomUUID().toString());
		}
	}

	/**
	 * 端末ID未保存のときに転送されたプッシュ通知の情報をPushUtilに設定する
	 */
	private void setPushData() {
		Intent pushIntent = getIntent();
		// The constant comes first, so an intent with no action is simply ignored.
		if ("KAISAKU_PUSH".equals(pushIntent.getAction())) {
			String functionCode = pushIntent.getStringExtra("functioncode");
			// A missing or empty function code leaves PushUtil untouched. Any other code stores
			// the full extras, and code 4 also stores them as notification data.
			if (functionCode != null && !functionCode.equals("")) {
				Bundle bundle = pushIntent.getExtras();
				PushUtil.setPushFunctionCode(functionCode);
				PushUtil.setPushSendData(bundle);
				if (functionCode.equals("4")) {
					PushUtil.setPushNotificationData(bundle);
				}
			}
		}
	}

	/**
	 * WebViewActivity(マルチウィンドウ時はWebViewTabActivity)を開く
	 */
	private void startWebView() {
		Log.d(TAG, "[Called] startWebView()");
		Intent intent;
		// authenticate sets this flag before it posts this call, so the choice reflects the
		// current login.
		if (isMultiWindow) {
			intent = new Intent(this, WebViewTabActivity.class);
		} else {
			intent = new Intent(this, WebViewActivity.class);
		}
		// ホームページ(サーバ指定、無ければ利用者の設定)を最初に開く
		int selectId = Authentication.getAuthentication().getDefaultPage();
		if (selectId < 0) {
			selectId = SharedPreferencesManager.getInt(SP_NAME, "default_Id", -1);
		}
		if (selectId >= 0) {
			intent.putExtra(WebViewActivity.INTENT_EXTRA_DATA_SELECT_ID, selectId);
		}
		// Started for a result so that onActivityResult can see the 9999 code.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "[Called] onActivityResult() resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only 9999 closes the login screen; any other result leaves it showing for a new login.
		if (resultCode == RESULT_APP_FINISH) {
			finish();
		}
	}

	private void showAuthenticationError(int status) {
		// ACCOUNTLOCKED and EXPIRATION_DATE_ERROR hand off to their own screens instead of an
		// error dialog. Every status not listed, SYSTEMERROR included, gets the server error
		// message.
		switch (status) {
		case AuthenticationException.INVALIDUSER:
			showError("認証エラー", "ユーザIDまたはパスワードが正しくありません。");
			break;
		case AuthenticationException.ACCOUNTLOCK:
			showError("認証エラー", "アカウントがロックされています。\n管理者に問い合わせてください。");
			break;
		case AuthenticationException.ACCOUNTLOCKED:
			new AccountLock().showAccountLockMessage();
			break;
		case AuthenticationException.TERMINALIDERROR:
			showError("認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。");
			break;
		case AuthenticationException.EXPIRATION_DATE_ERROR:
			RelayServerControler.getRelayServerControler().showChangePassword(true);
			break;
		default:
			showError("サーバエラー", "サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。");
			break;
		}
	}

	/**
	 * 接続経路更新の結果を表示する(codes as RelayServerControler.updateConnectRoute)
	 */
	private void showRouteError(int status) {
		// Codes 5, 7 and 8 reuse the authentication messages. For example, 7 shows the same text
		// as a terminal ID rejection.
		Log.i(TAG, "updateConnectRoute status=" + status);
		switch (status) {
		case 2:
			showError("エラー", "接続更新に失敗しました。");
			break;
		case 5:
			showAuthenticationError(AuthenticationException.SYSTEMERROR);
			break;
		case 7:
			showAuthenticationError(AuthenticationException.TERMINALIDERROR);
			break;
		case 8:
			showAuthenticationError(AuthenticationException.EXPIRATION_DATE_ERROR);
			break;
		case 9:
			showError("エラー", "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。");
			break;
		default:
			// 1:ロック 3:キャンセル 4:未入力 6:アカウントロックは表示済み
			break;
		}
	}

	private void showError(String title, String message) {
		// Called from both the UI thread and the login worker thread. The dialog gets the
		// UI-thread handler and reports clicks back to this activity under DIALOG_ID_ERROR.
		EMDialog dialog = new EMDialog(this, handler, this, DIALOG_ID_ERROR, title, message, 1);
		dialog.postShowDialog();
	}

	private boolean checkNetWorkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network. That case counts as
		// offline, as does a network that is present but not connected.
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		return nInfo != null && nInfo.isConnected();
	}

	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		// Error dialogs need no follow-up, so clicks are only logged.
		Log.d(TAG, "[Called] onDialogButtonClicked() id:" + dialogid);
	}
}
