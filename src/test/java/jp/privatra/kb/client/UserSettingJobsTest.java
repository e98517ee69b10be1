package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.security.SharedPreferencesManager;

/** J7: update user data, J8: data refresh. Also holds the menu and dialog steps that the download, PDF and print job tests share. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingJobsTest {

	private AppLogin app;
	private WebViewActivity web;

	@Before
	public void setUp() throws Exception {
		app = new AppLogin();
		web = openAtFirstPage(app);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void changedMenuIsListedAndStoredOnceConfirmed() throws Exception {
		JSONObject menu = app.server.getSettings().getJSONObject("menu");
		menu.put("version", "2");
		menu.getJSONObject("data").getJSONArray("pages").getJSONObject(2).put("visible", "1");

		openMenu(web);
		tapMenuItem(getString(R.string.menu_user_setting_update));
		AlertDialog ask = dialogSaying("直ちに更新しますか？");
		assertEquals("ページ一覧\n\n直ちに更新しますか？", shadowOf(ask).getMessage().toString());
		assertEquals("1", kb("dataVersion_menu"));

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialogSaying("ページ一覧・設定データを更新しました。");
		assertEquals("2", kb("dataVersion_menu"));
		openMenu(web);
		tapMenuItem(getString(R.string.menu_entry_setting));
		assertEquals(3, shownPageList().getCount());
	}

	@Test
	public void nothingChangedSaysSo() throws Exception {
		openMenu(web);
		tapMenuItem(getString(R.string.menu_user_setting_update));
		assertEquals("更新なし", shadowOf(dialogSaying("ページ一覧・設定データは最新です。")).getTitle().toString());
	}

	@Test
	public void offlineSaysSo() throws Exception {
		shadowOf((ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openMenu(web);
		tapMenuItem(getString(R.string.menu_user_setting_update));
		assertEquals("接続エラー", shadowOf(dialogSaying("圏外のため通信できません。")).getTitle().toString());
	}

	@Test
	public void pushCodeOneStoresWithoutAsking() throws Exception {
		app.server.getSettings().getJSONObject("lock").put("version", "2");
		PushUtil.setPushFunctionCode("1");
		web.onResume();
		idleUntil(() -> "2".equals(kb("dataVersion_lock")));
	}

	@Test
	public void refreshRefusesWrongPassword() throws Exception {
		app.server.getSettings().getJSONObject("menu").put("version", "2");
		openMenu(web);
		tapMenuItem(getString(R.string.menu_other));
		tapMenuItem(getString(R.string.menu_user_setting_refresh));
		AlertDialog ask = dialogSaying("データリフレッシュ用パスワードを入力してください。");
		((EditText) shadowOf(ask).getView()).setText("pass01");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("エラー", shadowOf(dialogSaying("データリフレッシュ用パスワードが異なります。")).getTitle().toString());
		assertEquals("1", kb("dataVersion_menu"));
	}

	// ---- steps shared with the download, PDF and print job tests ----

	/**
	 * Logs in with the sample user, waits until the first page was asked for (it is loaded 0.1 s
	 * after the start) and forgets the recorded start of the screen.
	 */
	public static WebViewActivity openAtFirstPage(AppLogin app) throws Exception {
		WebViewActivity web = app.openWebView();
		idleUntil(() -> "http://intra.example/index.html".equals(shadowOf(webView()).getLastLoadedUrl()));
		while (shadowOf(web).getNextStartedActivity() != null) {
			// the login screen's start of this screen
		}
		return web;
	}

	/** The WebView on show (its field is protected). */
	public static WebView webView() {
		return WebViewActivity.webView;
	}

	static String getString(int id) {
		return WebViewActivity.activity.getString(id);
	}

	static String kb(String key) {
		try {
			return SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").getString(key, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles the main looper until the condition holds (background threads post to it). */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a showing dialog whose message contains text. */
	public static AlertDialog dialogSaying(String text) throws InterruptedException {
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage() != null
					&& shadowOf(d).getMessage().toString().contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The MENU key. */
	public static void openMenu(WebViewActivity web) {
		web.onKeyDown(KeyEvent.KEYCODE_MENU, null);
	}

	/** Taps the row with label in the menu dialog shown last. */
	public static void tapMenuItem(String label) throws InterruptedException {
		View[] row = new View[1];
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d == null || !d.isShowing() || !(shadowOf(d).getView() instanceof ListView)) {
				return false;
			}
			ListView list = (ListView) shadowOf(d).getView();
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				if (label.equals(adapter.getItem(i))) {
					row[0] = adapter.getView(i, null, list);
				}
			}
			return row[0] != null;
		});
		row[0].performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The adapter of the page list on show. */
	private ListAdapter shownPageList() {
		ListView found = findShownSiteList(web.getWindow().getDecorView());
		assertTrue(found != null);
		return found.getAdapter();
	}

	private static ListView findShownSiteList(View view) {
		if (view instanceof ListView && ((ListView) view).getAdapter() instanceof SitedataAdapter && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findShownSiteList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
