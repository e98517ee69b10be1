/*
 * Covers start and login. A launcher start with no intent opens the login screen, and the right
 * password leads to the web view loading the first page. A user whose page list is empty gets a
 * message, and a wrong password gets the refusal dialog.
 */
package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start and log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public final AppLogin app = new AppLogin();

	@Test
	public void launcherOpensLoginAndRightPasswordOpensFirstPage() throws Exception {
		// A null intent acts as a plain launcher start; the returned intent names the screen that
		// was started.
		Intent started = ScreenSteps.launch(null);
		assertEquals(KaisakuBrowserActivity.class.getName(), started.getComponent().getClassName());

		WebViewActivity web = app.openWebView();

		assertEquals("http://intra.example/index.html", shadowOf(WebViewActivity.webView).getLastLoadedUrl());
		assertTrue(web.getWindow() != null);
	}

	@Test
	public void userWithNoVisiblePageIsToldSo() throws Exception {
		// Emptying the menu's page list on the test server before logging in leaves this user no
		// page to show.
		app.server.getSettings().getJSONObject("menu").getJSONObject("data").put("pages", new JSONArray());
		app.openWebView();
		ScreenSteps.await("ページが登録されていません。");
	}

	@Test
	public void wrongPasswordShowsRefusal() throws Exception {
		// A refused login gives no intent for a next screen.
		assertNull(app.logIn("user01", "wrong"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ユーザIDまたはパスワードが正しくありません。", shadowOf(dialog).getMessage().toString());
	}
}
