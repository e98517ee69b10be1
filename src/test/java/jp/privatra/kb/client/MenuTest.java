/*
 * Runs items of the web view's options menu against the test server: info and update, password
 * change and AES key entry, log delete and upload, and finish. Each test logs in, walks a menu
 * path by its labels and then answers each dialog in the order it appears with await, ok or
 * answer. It then checks what reached the server, the preferences or the log folder.
 */
package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.answer;
import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.menu;
import static jp.privatra.kb.client.ScreenSteps.ok;
import static jp.privatra.kb.client.ScreenSteps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/** Other menu items, logs, finish. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Rule
	public final AppLogin app = new AppLogin();
	/**
	 * Opened by each test itself, after it has changed any server settings it needs.
	 */
	private WebViewActivity web;

	/**
	 * Walks into the Other submenu first: other("A", "B") gives the path {Other, A, B}.
	 */
	private void other(String... items) throws Exception {
		String[] labels = new String[items.length + 1];
		labels[0] = web.getString(R.string.menu_other);
		System.arraycopy(items, 0, labels, 1, items.length);
		menu(web, labels);
	}

	@Test
	public void infoShowsUserRelayVersionAndUpdateOpensNewerApp() throws Exception {
		// The server offers 2.0 while the app reports 1.0, which gives the update item a newer app
		// to open.
		app.server.getSettings().put("appVersion", "2.0");
		web = app.openWebView();
		String info = web.getString(R.string.menu_info);

		other(info, web.getString(R.string.initialize_label_userid));
		ok(await("user01"));
		other(info, web.getString(R.string.menu_connect_routing_check));
		ok(await("localhost"));
		other(info, web.getString(R.string.menu_application_version));
		ok(await("1.0"));

		other(web.getString(R.string.menu_application_update));
		// The view intent is started from posted work, so the test waits until one is queued
		// before taking it.
		ScreenSteps.idleUntil(() -> shadowOf(web).peekNextStartedActivity() != null);
		Intent view = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://intra.example/app/client.apk", view.getDataString());
	}

	@Test
	public void passwordChangeIsSentAndAesKeyStored() throws Exception {
		app.epl().put("e_afl", true);
		web = app.openWebView();

		other(web.getString(R.string.menu_renew_password));
		answer(await("現在のパスワードを入力してください。"), "pass01", DialogInterface.BUTTON_POSITIVE);
		answer(await("新しいパスワードを入力してください。"), "newpass01", DialogInterface.BUTTON_POSITIVE);
		await("パスワードを変更しました。");
		// The password stored for the user on the server shows the change was sent.
		assertEquals("newpass01", app.server.getSettings().getJSONObject("user").getString("password"));

		SharedPreferencesManager.putBoolean("ldapEnable", true);
		other(web.getString(R.string.menu_aes_key_input));
		answer(await("パスワード暗号化キーを入力してください。"), "aes-key-1", DialogInterface.BUTTON_POSITIVE);
		assertEquals("aes-key-1", prefs("KAISAKUBROWSER").getString("upAESKeyUserInput", null));
	}

	@Test
	public void logDeleteEmptiesTheLogFolder() throws Exception {
		web = app.openWebView();
		// Writes one log line so the folder is not empty before the delete.
		Log.e("MenuTest", "TEST0001", "a line to delete");
		File logDir = new File(web.getFilesDir(), "log");
		assertTrue(logDir.listFiles().length > 0);

		other(web.getString(R.string.menu_log_delete));
		ok(await("ログファイルを削除しますか？"));
		await("ログファイルを削除しました。");
		assertEquals(0, logDir.listFiles().length);
	}

	/** The upload is refused with a wrong password, and at all when e_ls is not 1. */
	@Test
	public void logUploadIsRefused() throws Exception {
		web = app.openWebView();
		other(web.getString(R.string.menu_log_upload));
		answer(await("ログファイル送信用パスワードを入力してください。"), "wrong", DialogInterface.BUTTON_POSITIVE);
		// A wrong password gives the mismatch message, which is closed with OK before the next
		// try.
		ok(await("ログファイル送信用パスワードが異なります。"));

		// With e_ls set to 0 the same menu item gives the not-allowed message instead.
		ScreenSteps.putKb("e_ls", 0);
		other(web.getString(R.string.menu_log_upload));
		await("ログファイルの送信が許可されていません。");
	}

	@Test
	public void finishDisconnectsAndClosesLoginToo() throws Exception {
		web = app.openWebView();
		menu(web, web.getString(R.string.menu_finish));
		ok(await("アプリケーションを終了しますか？"));
		// Finishing happens in the confirmation's follow-up work, so the test waits for it.
		ScreenSteps.idleUntil(web::isFinishing);

		assertTrue(web.isFinishing());
		assertEquals(9999, shadowOf(web).getResultCode());
		// The session id is removed from USERINFO on finish.
		assertNull(prefs("USERINFO").getString("sessionId", null));
		KaisakuBrowserActivity login = app.login.get();
		// Hands the web view's result to the login screen as the answer to the request that
		// started it; the login screen must then finish too.
		shadowOf(login).receiveResult(ScreenSteps.startedBy(app), 9999, shadowOf(web).getResultIntent());
		assertTrue(login.isFinishing());
	}

	/** The add-on menu's finish asks first; No keeps the app and tells the page 90. */
	@Test
	public void addonFinishAsksAndNoTellsThePage() throws Exception {
		web = app.openWebView();
		// Builds the options menu as the system would and selects the add-on finish item directly,
		// not through the menu path.
		RoboMenu options = new RoboMenu(web);
		web.onCreateOptionsMenu(options);
		web.onOptionsItemSelected(options.findItem(R.id.menu_finish));

		ScreenSteps.press(await("アプリケーションを終了しますか？"), DialogInterface.BUTTON_NEGATIVE);
		// Answering No tells the page through this JavaScript callback with 90.
		ScreenSteps.awaitLoaded("javascript:HBS.Menu.closeApplicationCallback(90);");
		assertFalse(web.isFinishing());
	}
}
