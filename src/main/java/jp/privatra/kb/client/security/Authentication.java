/*
 * Logs in to the management server, keeps the per-kind user setting data in step with the server,
 * registers push IDs, checks for app updates and runs the password screen lock. One shared
 * instance from getAuthentication holds the last app version the server reported and the lock
 * dialog now showing. setActivity must be called before updateApplication or the lock is used.
 * authenticate or askVersions turns a server reply into version fields through toInfo, and
 * getVersions lines those up with DATA_KINDS. updateUserSetting then fetches each changed kind,
 * and storeData writes it, downloading menu contents first.
 */
package jp.privatra.kb.client.security;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import jp.privatra.kb.client.agent.ConnectTo;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.agent.EMAgentSettings;
import jp.privatra.kb.client.common.ContentsPath;
import jp.privatra.kb.client.common.EntryPage;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.net.AuthenticationException;
import jp.privatra.kb.client.net.AuthenticationInfo;
import jp.privatra.kb.client.net.EntryPageList;
import jp.privatra.kb.client.net.SessionControler;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.util.FileUtil;
import jp.privatra.kb.client.util.HeaderUtil;
import jp.privatra.kb.client.util.Log;

/**
 * 管理サーバへのログインとユーザ設定データ.
 * ログイン情報(userId, token, passwordHash)はUIに、データはKBに data_&lt;kind&gt; と
 * dataVersion_&lt;kind&gt; で保存する(epl は項目ごと)。
 */
public class Authentication {
	private static final String TAG = "Authentication";

	/**
	 * Names of the two encrypted stores opened through SharedPreferencesManager. SP_NAME holds
	 * downloaded data, the dataVersion_ keys and app_renew. SP_USERINFO holds the login values
	 * read by getUserInfo.
	 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	private static final String SP_USERINFO = "SHAREDPREFERENCE_NAME_USERINFO";

	/** データ種別(サーバの kind)と表示名 */
	private static final String[] DATA_KINDS = {"epl", "access", "lock", "menu", "appWl", "extPageWl"};
	/**
	 * Index-aligned with DATA_KINDS and with the array built by getVersions: a changed kind at
	 * index i is reported as DATA_NAMES[i], so all three must keep the same order and length.
	 */
	private static final String[] DATA_NAMES = {"端末設定", "アクセス許可リスト", "ロックアウト設定", "ページ一覧",
			"外部アプリ起動許可リスト", "外部ページ表示許可リスト"};

	/**
	 * Ids passed to EMAgentDialog and EMDialog to tell the plain message dialog from the lock
	 * dialog.
	 */
	private static final int DIALOG_ID_MESSAGE = 9;
	private static final int DIALOG_ID_SCREEN_SAVER = 1;

	/**
	 * Created lazily by getAuthentication and never replaced.
	 */
	private static Authentication authentication = null;
	/**
	 * Shared by every caller. It hosts the lock dialog and launches the update URL. If it was
	 * never set, updateApplication's startActivity throws a NullPointerException, which its catch
	 * turns into the error dialog.
	 */
	private static Activity activity = null;
	/**
	 * Bound to the main looper so lock dialogs can be created from the timer callback or any other
	 * thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/** 最後に受け取ったサーバのアプリバージョン */
	private String appVersion = null;
	/** 表示中の画面ロックダイアログ */
	private EMDialog screenSaverDialog = null;

	/**
	 * Synchronized so two first callers cannot build two instances with separate appVersion and
	 * screenSaverDialog state.
	 */
	public static synchronized Authentication getAuthentication() {
		if (authentication == null) {
			authentication = new Authentication();
		}
		return authentication;
	}

	public static void setActivity(Activity act) {
		Log.d(TAG, "[Called] setActivity()");
		activity = act;
	}

	/**
	 * ログインする(auth)。成功するとUIに controller, userId, token, passwordHash を保存する
	 * @throws AuthenticationException 認証失敗(サーバのステータス)、接続できない場合は SERVERERROR
	 */
	public AuthenticationInfo authenticate(String controller, String userId, String password) throws AuthenticationException {
		Log.d(TAG, "[Called] authenticate()");
		JSONObject res;
		try {
			// ConnectTo はUIの controller に送る
			putUserInfo("controller", controller);
			JSONObject body = new JSONObject();
			body.put("uid", userId);
			body.put("password", password);
			// Any failure here, whether from the network or from building the JSON, becomes
			// SERVERERROR.
			res = ConnectTo.post("auth", body);
		} catch (Exception e) {
			Log.e(TAG, "AUTH0001", e.toString());
			throw new AuthenticationException("サーバに接続できません。", AuthenticationException.SERVERERROR);
		}
		// Outside the try on purpose: a reply with auth false throws with the server's own status
		// instead of SERVERERROR, and then no user values are stored.
		AuthenticationInfo info = toInfo(res);
		putUserInfo("userId", userId);
		// optString gives an empty string when the reply has no token.
		putUserInfo("token", res.optString("token"));
		// The lock dialog in showScreenSaver compares the hash of what the user types against this
		// value.
		putUserInfo("passwordHash", HeaderUtil.makeHashString(password));
		return info;
	}

	/**
	 * サーバのデータバージョンと保存したバージョンを比べる
	 * @param info ログインの結果(nullの場合はサーバに問い合わせる)
	 * @param checkAppVersion trueの場合、アプリバージョンの違いをKBの app_renew に設定する
	 * @param showDialog 問い合わせに失敗した場合にダイアログを表示する
	 * @return 更新があるデータの表示名。問い合わせに失敗した場合null
	 */
	public ArrayList<String> checkUserSetting(AuthenticationInfo info, boolean checkAppVersion, boolean showDialog) {
		Log.d(TAG, "[Called] checkUserSetting()");
		try {
			// With no login result, the versions are asked for again. That also refreshes
			// appVersion, which otherwise still holds the value from the last authenticate.
			if (info == null) {
				info = askVersions();
			}
			String[] versions = getVersions(info);
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			ArrayList<String> names = new ArrayList<String>();
			for (int i = 0; i < DATA_KINDS.length; i++) {
				// Objects.equals treats two nulls as equal. A kind that was never stored counts as
				// unchanged only if the server also sends no version. For example, stored null
				// against server "3" is reported as changed.
				if (!Objects.equals(versions[i], sp.getString("dataVersion_" + DATA_KINDS[i], null))) {
					names.add(DATA_NAMES[i]);
				}
			}
			if (checkAppVersion) {
				EMSharedPreference.EMEditer editor = sp.edit();
				// An exact string compare: server "1.2" against installed "1.2.0" sets app_renew
				// true, and so does a missing server appVersion.
				editor.putBoolean("app_renew", !Objects.equals(appVersion, getAppVersionName()));
				editor.commit();
			}
			return names;
		} catch (Exception e) {
			Log.e(TAG, "AUTH0002", e.toString());
			if (showDialog) {
				new EMAgentDialog().showDialog(DIALOG_ID_MESSAGE, "サーバエラー",
						"ユーザ設定の確認に失敗しました。\nサーバでエラーが発生または"
						+ "サーバメンテナンス中の可能性があります。管理者に問い合わせてください。", 1);
			}
			return null;
		}
	}

	/**
	 * 更新があるデータ(強制の場合は全て)を取得して保存し、メニューの静的コンテンツを中継経由で保存する
	 * @return 更新できた場合true
	 */
	public boolean updateUserSetting(boolean isForced, boolean showFinishDialog)
			throws PackageManager.NameNotFoundException, InterruptedException, IOException {
		Log.d(TAG, "[Called] updateUserSetting() isForced=" + isForced);
		EMAgentDialog dialog = new EMAgentDialog();
		try {
			// Always asks the server for fresh versions rather than trusting an earlier login
			// result.
			String[] versions = getVersions(askVersions());
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			for (int i = 0; i < DATA_KINDS.length; i++) {
				// When forced, all six kinds are downloaded whatever their versions.
				if (isForced || !Objects.equals(versions[i], sp.getString("dataVersion_" + DATA_KINDS[i], null))) {
					JSONObject body = new JSONObject();
					body.put("kind", DATA_KINDS[i]);
					JSONObject res = ConnectTo.post("data", body);
					// Each kind is committed on its own. If a later kind fails, earlier kinds keep
					// their new data and versions, and the next run fetches only the ones still
					// out of date.
					storeData(sp, DATA_KINDS[i], res.getString("version"), res.getJSONObject("data"));
				}
			}
		} catch (JSONException | AuthenticationException | GeneralSecurityException e) {
			Log.e(TAG, "AUTH0003", e.toString());
			dialog.showDialog(DIALOG_ID_MESSAGE, "エラー", "ページ一覧・設定データの更新に失敗しました。", 1);
			return false;
		}
		if (showFinishDialog) {
			dialog.showDialog(DIALOG_ID_MESSAGE, "更新完了", "ページ一覧・設定データを更新しました。", 1);
		}
		return true;
	}

	/**
	 * 全データの表示名
	 */
	public List<String> getAllDataName() {
		// A fresh list each call, so callers may change it without touching DATA_NAMES.
		return new ArrayList<String>(Arrays.asList(DATA_NAMES));
	}

	/**
	 * 保存されたメニューのページ一覧
	 */
	public EntryPageList getCurrentEPList() {
		// With no stored menu, getMenu yields an empty object, so this returns an empty page list
		// rather than null.
		JSONArray pages = getMenu().optJSONArray("pages");
		try {
			return new EntryPageList(pages != null ? pages : new JSONArray());
		} catch (JSONException e) {
			Log.e(TAG, "AUTH0004", e.toString());
			return null;
		}
	}

	/**
	 * メニューのデフォルトページ(ページ一覧の位置、無い場合-1)
	 */
	public int getDefaultPage() {
		// -1 also when no menu has been stored yet.
		return getMenu().optInt("defaultPage", -1);
	}

	public String getUserId() {
		return getUserInfo("userId");
	}

	/**
	 * 新しいプッシュIDをサーバに登録する(push)
	 * @return 0:登録 1:接続エラー 2:失敗 3:登録済み
	 * @throws AuthenticationException アカウントロック(6)
	 */
	public int sendPushInfo() throws AuthenticationException {
		Log.d(TAG, "[Called] sendPushInfo()");
		String pushId = PushUtil.getNewPushID();
		// An empty or missing push ID returns 2 without contacting the server.
		if (pushId == null || pushId.length() == 0) {
			return 2;
		}
		int status;
		try {
			JSONObject body = new JSONObject();
			body.put("pushId", pushId);
			// A reply without status throws JSONException and is reported as 2.
			status = ConnectTo.post("push", body).getInt("status");
		} catch (IOException e) {
			Log.e(TAG, "AUTH0005", e.toString());
			return 1;
		} catch (JSONException e) {
			Log.e(TAG, "AUTH0006", e.toString());
			return 2;
		}
		// An account lock is the only status raised as an exception; every other failure is a
		// return code.
		if (status == AuthenticationException.ACCOUNTLOCKED) {
			throw new AuthenticationException("アカウントロック", status);
		}
		// Both 0 and 3 count as success, so in either case the ID is stored and the status is
		// returned.
		if (status != 0 && status != 3) {
			return 2;
		}
		// サーバが保持するプッシュID
		putUserInfo("pushId", pushId);
		return status;
	}

	/**
	 * サーバのアプリバージョンが新しい場合はそのURLを開き、そうでない場合は最新であることを表示する
	 */
	public void updateApplication() {
		Log.d(TAG, "[Called] updateApplication()");
		EMAgentDialog dialog = new EMAgentDialog();
		try {
			JSONObject res = ConnectTo.post("app", new JSONObject());
			// Compares numerically through compareVersion. For example, server "1.10" against
			// installed "1.9" gives 10 > 9, so the download URL is opened. A non-numeric part
			// throws NumberFormatException, which is caught below.
			if (compareVersion(res.getString("version"), getAppVersionName()) > 0) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString("url"))));
			} else {
				dialog.showDialog(DIALOG_ID_MESSAGE, "アプリケーション更新", "アプリケーションは最新です。", 1);
			}
		} catch (Exception e) {
			Log.e(TAG, "AUTH0007", e.toString());
			dialog.showDialog(DIALOG_ID_MESSAGE, "エラー", "アプリケーションの更新情報を取得できませんでした。", 1);
		}
	}

	/**
	 * 画面をロックする。ログインパスワードが入力されるまでパスワードダイアログを表示する
	 */
	public synchronized void execScreenSaver() {
		Log.d(TAG, "[Called] execScreenSaver()");
		// Only one lock dialog may be open: further timer firings while it shows do nothing,
		// because the field is cleared only on a correct password.
		if (screenSaverDialog == null) {
			showScreenSaver("画面ロック中です。\nパスワードを入力してください。");
		}
	}

	/**
	 * 中継セッションの有効時間のタイマーを開始する
	 */
	public void startSessionTimer() {
		Log.d(TAG, "[Called] startSessionTimer()");
		SessionControler.startTimer();
	}

	private void showScreenSaver(String message) {
		// The click handler locks the same monitor as execScreenSaver, so the field check and the
		// reset never interleave. Any button other than positive, and any wrong password, opens a
		// new dialog in place of the old one, so the lock cannot be dismissed.
		screenSaverDialog = new EMDialog(activity, handler, new EMOnClickListener() {
			@Override
			public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
				synchronized (Authentication.this) {
					String password = screenSaverDialog.getUserPassword();
					if (which == DialogInterface.BUTTON_POSITIVE && password != null
							&& HeaderUtil.makeHashString(password).equals(getUserInfo("passwordHash"))) {
						screenSaverDialog = null;
					} else {
						showScreenSaver("パスワードが違います。\nパスワードを入力してください。");
					}
				}
			}
		}, DIALOG_ID_SCREEN_SAVER, "画面ロック", message, 6);
		screenSaverDialog.postShowDialog();
	}

	private AuthenticationInfo askVersions() throws IOException, JSONException, AuthenticationException {
		// Sends an empty body; the reply has the same shape as the auth reply, so toInfo handles
		// both.
		return toInfo(ConnectTo.post("versions", new JSONObject()));
	}

	/**
	 * auth / versions の応答(auth が false の場合はサーバのステータスで例外)
	 */
	private AuthenticationInfo toInfo(JSONObject res) throws AuthenticationException {
		// A missing auth field counts as false, and a missing status falls back to SYSTEMERROR.
		if (!res.optBoolean("auth")) {
			throw new AuthenticationException("認証に失敗しました。",
					res.optInt("status", AuthenticationException.SYSTEMERROR));
		}
		AuthenticationInfo info = new AuthenticationInfo(true);
		info.setPermissionOffline(res.optBoolean("permissionOffline"));
		info.setLogOutput(res.optInt("logOutput", -1));
		info.setLogSend(res.optInt("logSend", -1));
		// Missing version keys become null, which checkUserSetting and updateUserSetting compare
		// through Objects.equals.
		info.setEplVersion(res.optString("eplVersion", null));
		info.setAcessVersion(res.optString("acessVersion", null));
		info.setLockVersion(res.optString("lockVersion", null));
		info.setMenuVersion(res.optString("menuVersion", null));
		info.setAppWhiteListVersion(res.optString("appWlVersion", null));
		info.setExtPageWhiteListVersion(res.optString("extPageWlVersion", null));
		// Overwritten on every auth or versions reply, including with null when the key is absent.
		appVersion = res.optString("appVersion", null);
		return info;
	}

	/**
	 * DATA_KINDS の順のバージョン
	 */
	private static String[] getVersions(AuthenticationInfo info) {
		// Positions must match DATA_KINDS: epl, access, lock, menu, appWl, extPageWl.
		return new String[] {info.getEplVersion(), info.getAcessVersion(), info.getLockVersion(),
				info.getMenuVersion(), info.getAppWhiteListVersion(), info.getExtPageWhiteListVersion()};
	}

	/**
	 * 受信したデータを保存する。メニューは静的コンテンツを保存してから保存する
	 */
	private static void storeData(EMSharedPreference sp, String kind, String version, JSONObject data)
			throws GeneralSecurityException, JSONException, IOException {
		if (kind.equals("menu")) {
			// Contents are fetched before anything is written. If a download fails, neither the
			// menu data nor its version is saved, so the next update fetches the menu again.
			downloadContents(new EntryPage(data.optJSONArray("contents")));
		}
		EMSharedPreference.EMEditer editor = sp.edit();
		// Device settings are spread into separate keys by JSON type. Numbers are cut to int, so
		// 2.7 is stored as 2. Strings, arrays and nested objects are stored as text.
		if (kind.equals("epl")) {
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = data.get(key);
				if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Number) {
					editor.putInt(key, ((Number) value).intValue());
				} else {
					editor.putString(key, String.valueOf(value));
				}
			}
		} else {
			// Every other kind is kept whole as JSON text under data_<kind>. getMenu reads
			// data_menu back.
			editor.putString("data_" + kind, data.toString());
		}
		// The version goes into the same commit as the data, so the two are saved together.
		editor.putString("dataVersion_" + kind, version);
		editor.commit();
	}

	/**
	 * 静的コンテンツを中継(HTTPプロキシ)経由で取得し、端末に保存する
	 */
	private static void downloadContents(EntryPage entryPage) throws IOException {
		// Every download goes through the local agent listening on localhost at the agent socket
		// port.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort()));
		for (ContentsPath path : entryPage.getPathList()) {
			HttpURLConnection conn = (HttpURLConnection) new URL(path.getPath()).openConnection(proxy);
			try {
				// Any status other than 200 stops the whole download with an IOException. Files
				// already written stay on disk.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " " + path.getPath());
				}
				File file = new File(path.getLocalPath());
				file.getParentFile().mkdirs();
				// Overwrites any existing file. FileUtil.copy closes the connection's input
				// stream, and the try closes the file.
				try (OutputStream out = new FileOutputStream(file)) {
					FileUtil.copy(conn.getInputStream(), out);
				}
			} finally {
				// Runs for every path, whether it succeeded or failed.
				conn.disconnect();
			}
		}
	}

	private static JSONObject getMenu() {
		try {
			// getString returns "{}" when the key is absent or the store cannot be read.
			// Unparseable text also ends as an empty object.
			return new JSONObject(SharedPreferencesManager.getString(SP_NAME, "data_menu", "{}"));
		} catch (JSONException e) {
			Log.e(TAG, "AUTH0008", e.toString());
			return new JSONObject();
		}
	}

	private static String getAppVersionName() throws PackageManager.NameNotFoundException {
		Context context = SharedPreferencesManager.getContext();
		// The versionName of the installed package, as compared in checkUserSetting and
		// updateApplication.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/**
	 * バージョン文字列("1.2.3")を数値で比べる
	 */
	private static int compareVersion(String a, String b) {
		// The dot is escaped because split takes a regular expression.
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing parts count as 0: "1.2" against "1.2.0" returns 0, and "1.2" against "1.10"
			// compares 2 with 10 and returns a negative number.
			int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static String getUserInfo(String key) {
		// Null when the key is absent or the store cannot be read.
		return SharedPreferencesManager.getString(SP_USERINFO, key, null);
	}

	private static void putUserInfo(String key, String value) {
		// A null value removes the key, as putString does.
		SharedPreferencesManager.putString(SP_USERINFO, key, value);
	}
}
