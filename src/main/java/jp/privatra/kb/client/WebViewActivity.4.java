package jp.privatra.kb.client;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import jp.privatra.kb.client.addon.device.voice.VoiceTranslation;
import jp.privatra.kb.client.addon.menu.MenuManipulation;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.net.SessionControler;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.security.EMScreensaverTimerControler;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * Hosts the shared WebView and its overlay layouts, routes BACK and MENU keys, and restarts the
 * screen-lock timer on each key or touch. Its menus are built off the UI thread and then posted to
 * the handler.
 */
public class WebViewActivity extends CommonActivity implements
		EMOnClickListener, PushEventListener {
	/**
	 * Static so that the static startScreenLock() can reach the view. They hold the last instance
	 * that assigned them.
	 */
	protected static WebView webView = null;
	protected static WebViewActivity activity = null;
	static Handler handler = null;
	/** メニューUP中の排他 */
	public static boolean isMenuUpdate = false;
	/** 接続先 */
	public static int cr = 0;
	/** 画面消灯ON・OFF対応(on:foreground/off:background) */
	private ScreenOffReceiver screenOffReceiver;
	/** 音声認識用 */
	private VoiceTranslation voiceTranslation;

	LinearLayout pushInfoListPageLayout = null;
	/** ページ一覧画面を表示するレイアウト. */
	LinearLayout selectPageLayout = null;

	/** 送信データ一覧画面を表示するレイアウト. */
	private View dataSendLayout = null;
	/** Menu Button追加 */
	private ArrayList<String> menuList = null;
	private LinearLayout layout = null;
	private AlertDialog mainMenuDialog = null;
	private RelayServerControler controler = null;

	/**
	 * リロード.
	 */
	private void reload() {
		// A null URL skips the reload, but voice recognition is still stopped.
		String url = webView.getUrl();
		if (url != null) {
			loadUrl(url);
		}
		// 音声認識の停止
		stopVoiceTranslation();
	}

	/**
	 * ロード停止.
	 */
	private void stopLoading() {
		webView.stopLoading();
	}

	/***
	 * アプリ終了処理
	 */
	public void appFinish() {
		EMDialog emDialog = new EMDialog(activity, handler, activity, 15,
				"終了確認", "アプリケーションを終了しますか？",
				3);
		emDialog.postShowDialog();
	}

	/***
	 * その他メニューを表示する
	 * */
	private void showOtherMenu() {
		// The worker thread only posts to the handler. The ListView and dialog are created inside
		// the posted Runnable, on the handler's thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						// 認証設定を取得
						boolean useAuthDialog = false;
						// push使用時
						boolean isPush = false;

						// LDAP認証使用時
						boolean isLdap = false;

						// AES解析暗号化KEY Download後
						String upAesKey = null;
						try {
							String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
							EMSharedPreference sp = SharedPreferencesManager
									.getSharedPreferences(sp_name);
							useAuthDialog = sp.getBoolean(
									"e_afl", false);
							isPush = sp.getBoolean("pushEnable",
									false);

							// LDAP defaults to on when unset. This hides the password-renewal
							// entry and allows the AES key entry.
							isLdap = sp.getBoolean("ldapEnable",
									true);

							upAesKey = sp.getString("upAESKey", "");
						} catch (Exception e) {
							Log.e("WebViewActivity", "WVA0011", e.toString());
						}
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();

						// アプリケーションのアップデート
						menuList.add(getString(R.string.menu_application_update));
						// 認証有効の場合は、再認証パスワード変更
						if (useAuthDialog && !isLdap) {
							// Offered only when the authentication dialog is enabled and LDAP is
							// off.
							menuList.add(getString(R.string.menu_renew_password));
						}
						// 情報
						menuList.add(getString(R.string.menu_info));

						// 接続ルーティング情報
						menuList.add(getString(R.string.menu_connect_routing_info));
						// クライアント証明書管理
						menuList.add(getString(R.string.menu_client_cer_manager));
						// プッシュ情報送信
						if (isPush) {
							menuList.add(activity
									.getString(R.string.menu_send_push_info));
						}

						// ユーザ設定画面(AES解析時)
						if (upAesKey.length() == 0) {
							if (isLdap) {
								// Shown only while no AES key is stored and LDAP is on.
								menuList.add(getString(R.string.menu_aes_key_input));
							}
						}


						// 操作ログアップロード
						menuList.add(getString(R.string.menu_log_upload));
						// ログ削除
						menuList.add(getString(R.string.menu_log_delete));
						// ユーザ設定再取得
						menuList.add(getString(R.string.menu_user_setting_refresh));
						// マルチウィンドウONの場合に有効になる
						if (KaisakuBrowserActivity.isMultiWindow) {
							// ウィンドウ切り替え確認
							menuList.add(getString(R.string.menu_windowclose_confirm));
						}

						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						// The field is overwritten by every menu, so it always refers to the most
						// recently shown dialog.
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/***
	 * 情報メニューを表示する
	 * */
	private void showInfo() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {

						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();

						// 自分のユーザID
						menuList.add(getString(R.string.initialize_label_userid));
						// 接続中の接続ルーティング情報
						menuList.add(getString(R.string.menu_connect_routing_check));
						// アプリケーションのバージョン
						menuList.add(getString(R.string.menu_application_version));
						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * 接続ルーティング情報
	 */
	private void connectRoutingRenew() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						menuList.add(getString(R.string.menu_connect_routing_renew));
						menuList.add(getString(R.string.menu_connect_disconnect));
						// The connection-change entry exists only while cr is 1.
						if (1 == cr) {
							menuList.add(getString(R.string.menu_connect_change));
						}
						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * クライアント証明書管理
	 */
	private void clientCerManager() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						// 証明書情報
						menuList.add(getString(R.string.menu_client_cer_info));
						// 証明書削除
						menuList.add(getString(R.string.menu_client_cer_delete));
						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * 画面遷移確認
	 */
	private void windowcloseConfirm() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						// 確認ダイアログ出力ON
						boolean isWindowCloseConfirm = SharedPreferencesManager
								.getBoolean(
										"windowCloseConfirm_enabled",
										false);
						// 現在の設定に応じてチェック状態の異なる項目を表示する
						String confirmON = (isWindowCloseConfirm)
								? getString(R.string.menu_windowclose_confirm_on_check_on)
								: getString(R.string.menu_windowclose_confirm_on_check_off);
						menuList.add(confirmON);

						String confirmOFF = (isWindowCloseConfirm)
								? getString(R.string.menu_windowclose_confirm_off_check_off)
								: getString(R.string.menu_windowclose_confirm_off_check_on);
						menuList.add(confirmOFF);

						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * キー押下時の処理.
	 * 
	 * @param keyCode
	 *            キーコード.
	 * @return false:スーパークラスへ反映させる。true:ここ以降へ反映させない。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("WebViewActivity", "[Called] onKeyDown(keyCode=" + keyCode + ", event=" + event
				+ ")");
		// BACK and MENU are always consumed (true). Every other key goes to the superclass.
		boolean result = true;
		// Any key press reapplies the proxy and restarts the screen-lock timer.
		startScreenLock();

		// 戻るキーの使用設定を取得
		boolean useBackKey = true;
		try {
			String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
			// Only "1" enables the back key. If the read fails, it stays enabled.
			useBackKey = SharedPreferencesManager.getSharedPreferences(sp_name)
					.getString("e_backkey", "1").equals(
							"1");
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0021", e.toString());
		}
		// 戻るボタン押下
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// ページ一覧が表示されている場合、閉じる。
			if (selectPageLayout.getVisibility() == View.VISIBLE) {
				// BACK closes one overlay per press, page list first and then the push list. Only
				// when neither is open does it navigate.
				selectPageLayout.setVisibility(View.INVISIBLE);
			}
			// プッシュ情報一覧が表示されている場合、閉じる。
			else if (pushInfoListPageLayout.getVisibility() == View.VISIBLE) {
				pushInfoListPageLayout.setVisibility(View.INVISIBLE);
			}
			// 戻れる設定がOnの場合。
			else if (useBackKey
					// 送信データ一覧が表示されていない場合
					&& dataSendLayout.getVisibility() != View.VISIBLE) {
				// 履歴があるなら、前の履歴へ戻る。
				if (webView.canGoBack()) {
					// 音声認識の停止
					stopVoiceTranslation();
					webView.goBack();
				} else {
					// With no history left, the task is sent to the background instead of
					// finishing the activity.
					KaisakuBrowserBaseActivity.moveTaskToBack();
					moveTaskToBack(true);
				}
			}
		}
		// Menuが押下した場合
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			stopVoiceTranslation();

			// ページ一覧と送信済データ一覧ではない場合
			if (selectPageLayout.getVisibility() == View.INVISIBLE
					&& dataSendLayout.getVisibility() == View.INVISIBLE
					&& pushInfoListPageLayout.getVisibility() == View.INVISIBLE) {
				// メインメニューを表示する。
				ListView mainMenuList = new ListView(this);
				// The main menu opens only when all three overlays are exactly INVISIBLE. A layout
				// set to GONE would also block it.
				mainMenuList.setAdapter(new MainMenuAdapter(this,
						R.layout.mainmenu, menuList));
				mainMenuDialog = new AlertDialog.Builder(this)
						.setView(mainMenuList).create();
				mainMenuDialog.show();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("WebViewActivity", "[Called] onTouchEvent(event=" + event + ")");
		startScreenLock();
		// Touches restart the lock timer just like key presses.
		return super.onTouchEvent(event);
	}

	/**
	 * 画面ロックの開始.
	 */
	public static void startScreenLock() {
		// The proxy is reapplied on every call. The lock timer restarts only once it has been
		// created.
		Log.d("WebViewActivity", "[Called] startScreenLock");
		// プロキシを設定する。
		setProxy(webView);
		// 画面ロックのタイマーを再開する。
		if (KaisakuBrowserActivity.timerControler != null) {
			KaisakuBrowserActivity.timerControler.restart();
		}

	}

	@Override
	protected void onStart() {
		Log.d("WebViewActivity", "[Called] onStart");
		super.onStart();

		// The expiry warning needs the certificate feature on, the view flag off and a non-empty
		// message. It is shown at most once per calendar day.
		boolean cliCerValidFlag = true; // クライアント証明書機能有効
		try {
			EMSharedPreference sp = SharedPreferencesManager
					.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
			cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);
			boolean clientCerExpiredViewFlag = sp.getBoolean("clientCerExpiredDialogViewFlag", false);
			if (cliCerValidFlag && !clientCerExpiredViewFlag) {
				String msg = getClientCerExpiredMsg();
				if (msg.length() != 0) {
					if(checkClientCerExpiredMsgDay()) {
						// The day is stored before the dialog is posted. If showing fails, it will
						// not retry until the next day.
						setClientCerExpiredMsgDay();
						EMDialog d = new EMDialog(activity, handler, activity, 27,
								"証明書有効期限警告", msg, 10);
						d.postShowDialog();
					}
				}
			}
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0026", e.toString());
		}

	}

	/**
	 * クライアント証明書有効期限　当日表示内容
	 */
	private void setClientCerExpiredMsgDay() {
		try {
			Calendar now = Calendar.getInstance();
			// Eight digits, year then month then day, in the device's default locale. The string
			// is compared for equality in checkClientCerExpiredMsgDay.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String day = format.format(now.getTime());
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(
					"SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
			EMSharedPreference.EMEditer editor = sp.edit();
			editor.putString("clientCerExpiredDialogShowDay", day);
			editor.commit();
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0027", e.toString());
		}
	}

	/**
	 * クライアント証明書無効期限　当日　判定
	 * @return true:当日ではない　false:当日
	 */
	private boolean checkClientCerExpiredMsgDay() {
		// Defaults to showing, so a read error never suppresses the warning. A stored empty string
		// never matches today.
		boolean isShow = true;
		try {
			String showDay = SharedPreferencesManager.getSharedPreferences(
					"SHAREDPREFERENCE_NAME_KAISAKUBROWSER")
					.getString("clientCerExpiredDialogShowDay", "");
			Calendar now = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String nowDay = format.format(now.getTime());
			if (nowDay.equals(showDay)) {
				isShow = false;
			}
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0028", e.toString());
		}
		return isShow;
	}


	/**************************************************************************
	 * 画面を再開する。
	 *************************************************************************/
	@Override
	protected void onResume() {
		Log.d("WebViewActivity", "[Called] onResume()");
		// These checks run before super.onResume(). An expired lock or session is handled before
		// the page resumes.
		checkTopActivity(activity, handler);
		checkWakeUpTime();
		setProxy();

		super.onResume();
		String remoteURL = getRemoteURL();
		// A pending remote URL closes the open overlay and replaces the current page.
		if ((remoteURL != null) && (0 < remoteURL.length())) {
			// ページ一覧が表示されている場合、閉じる。
			if (selectPageLayout.getVisibility() == View.VISIBLE) {
				selectPageLayout.setVisibility(View.INVISIBLE);
			}
			else if (pushInfoListPageLayout.getVisibility() == View.VISIBLE) {
				pushInfoListPageLayout.setVisibility(View.INVISIBLE);
			}

			loadUrl(remoteURL);
		}
		// PUSH開始操作
		requestPushID();
		execPushFunction();
		if (voiceTranslation != null) {
			voiceTranslation.notice();
		}
		if (screenOffReceiver.isOff) {
			// The flag is cleared first, so callbackForeground runs once per screen-off.
			screenOffReceiver.isOff = false;
			callbackForeground();
		}

	}

	/**
	 * 画面ロック・セッションの経過時間を確認する
	 */
	private void checkWakeUpTime() {
		Log.d("WebViewActivity", "[Called] checkWakeUpTime()");
		// A single timestamp is used for both the screen-lock check and the session check.
		long wakeUpTime = System.currentTimeMillis();
		if (EMScreensaverTimerControler.isOverTime(wakeUpTime)) {
			Authentication.getAuthentication().execScreenSaver();
		}

		if(SessionControler.isOverTime(wakeUpTime)) {
			Log.e("WebViewActivity", "[msg] sessionID clear.");
			RelayServerControler controler = RelayServerControler.getRelayServerControler();
			// Clearing the session ID forces a new session. The session timer is then restarted
			// from now.
			controler.deleteSessionID();
			Authentication.getAuthentication().startSessionTimer();
		}
	}

	@Override
	protected void onRestart() {
		Log.d("WebViewActivity", "[Called] onRestart()");

		super.onRestart();
	}

	/***
	 * ユーザ設定情報を更新する
	 */
	public void checkUserSetting() {
		// Defaults: show the completion dialog, manual update.
		checkUserSetting(true, false);
	}

	public void checkUserSetting(final boolean showFinishDialog) {
		checkUserSetting(showFinishDialog, false);
	}

	/***
	 * ユーザ設定情報を更新する
	 * @param showFinishDialog
	 * 完了ﾀﾞｲｱﾛｸﾞ表示・非表示
	 * @param isAutoUpdate
	 * ユーザ自動設定更新
	 * true:自動更新
	 * false:手動更新(ﾃﾞﾌｫﾙﾄ)
	 */
	public void checkUserSetting(final boolean showFinishDialog,
			final boolean isAutoUpdate) {
		// Runs on a new thread because the check goes over the network. Dialogs are posted through
		// the handler.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (checkNetWorkConnected()) {
					ArrayList<String> updateInfo = Authentication
							.getAuthentication().checkUserSetting(null, true,
									showFinishDialog);
					try {
						String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
						EMSharedPreference sp = SharedPreferencesManager
								.getSharedPreferences(sp_name);
						EMSharedPreference.EMEditer editor = sp.edit();
						String e_appv = sp.getString(
								"e_appvup", "1");
						// ｱﾌﾟﾘｹｰｼｮﾝﾊﾞｰｼﾞｮﾝｱｯﾌﾟﾃﾞｰﾄ不可の場合
						if (!e_appv.equals("1")) {
							// When app version updates are disallowed, app_renew is forced false
							// so it cannot keep the new-icon visible.
							editor.putBoolean(
									"app_renew", false);
							editor.commit();
						}

					} catch (Exception e) {
						Log.e("WebViewActivity", "WVA0018", e.toString());
					}
					// A null result changes no renew flag and shows no dialog. The icon check
					// below still runs.
					if (updateInfo != null) {
						// 更新有り
						if (updateInfo.size() > 0) {
							// app_data_renewにtrueを設定する
							try {
								String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
								EMSharedPreference sp = SharedPreferencesManager
										.getSharedPreferences(sp_name);
								EMSharedPreference.EMEditer editor = sp.edit();
								editor
								.putBoolean(
										"app_data_renew",
										true);
								editor.commit();
							} catch (Exception e) {
								Log.e("WebViewActivity", "WVA0017", e.toString());
							}
							// ﾆｭｰｱｲｺﾝ表示
							setNewIconVisibility(View.VISIBLE);

							// 自動更新でない場合
							if (!isAutoUpdate) {
								String message = "";
								// Entries are joined with newlines and no trailing one. For
								// example, ["A","B"] gives "A\nB", followed by a blank line and
								// the question.
								for (int count = 0; count < updateInfo.size(); count++) {
									message += updateInfo.get(count);
									if (count < updateInfo.size() - 1) {
										message += "\n";
									}
								}
								message += "\n\n直ちに更新しますか？";
								// The dialog ID depends on whether the completion dialog was
								// requested: 8 if so, 22 if not.
								int dialogID = 8;
								if (!showFinishDialog) {
									dialogID = 22;
								}
								EMDialog dialog = new EMDialog(activity,
										handler, activity, dialogID, "データ更新確認",
										message, 3);
								dialog.postShowDialog();
							} else {
								// Auto-update applies the data without asking.
								updateUserSetting(false, false);
							}

						}
						// 更新無し
						else {
							try {
								String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
								EMSharedPreference sp = SharedPreferencesManager
										.getSharedPreferences(sp_name);
								EMSharedPreference.EMEditer editor = sp.edit();
								editor
								.putBoolean(
										"app_data_renew",
										false);
								editor.commit();
							} catch (Exception e) {
								Log.e("WebViewActivity", "WVA0019", e.toString());
							}
							// 完了ダイアログを表示する場合
							if (showFinishDialog) {
								// 更新なしダイアログを表示
								new EMDialog(activity, handler, activity,
										9,
										"更新なし",
										"ページ一覧・設定データは最新です。",
										1).postShowDialog();
							}
							// 画面ﾒﾆｭｰからの実行
							else {
								// No update, started from the screen menu: the callback receives
								// 0.
								MenuManipulation
								.updateCallBack(0);
							}
						}
					}
					// 更新アイコンの表示を更新する
					try {
						String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
						EMSharedPreference sp = SharedPreferencesManager
								.getSharedPreferences(sp_name);
						// ｱﾌﾟﾘｹｰｼｮﾝﾃﾞｰﾀ・ｱﾌﾟﾘｹｰｼｮﾝのどちらも更新がない場合はｱｲｺﾝを非表示
						boolean appDataTitle = sp.getBoolean(
								"app_data_renew", false);
						boolean appDataVersion = sp.getBoolean(
								"app_renew", false);
						// The icon is hidden only when neither data nor app updates are pending.
						if (!appDataTitle && !appDataVersion) {
							// ﾆｭｰｱｲｺﾝ非表示設定
							setNewIconVisibility(View.INVISIBLE);
						}
					} catch (Exception e) {
						Log.e("WebViewActivity", "WVA0020", e.toString());
					}
				} else {
					// 完了ダイアログを表示する場合
					if (showFinishDialog) {
						new EMDialog(activity, handler, activity,
								9, "接続エラー",
								"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
								1).postShowDialog();
					}
					// 画面ﾒﾆｭｰ機能実行
					else {
						// Offline, started from the screen menu: the callback receives 91.
						MenuManipulation
						.updateCallBack(91);
					}

					// Within this method the menu-update flag is reset only on this offline path.
					isMenuUpdate = false;
				}
			}
		};
		new Thread(r).start();
	}

	/***
	 * ユーザ設定情報を更新する
	 */
	public void updateUserSetting(boolean isForced) {
		// The second argument is always true from this overload.
		updateUserSetting(isForced, true);
	}

}
