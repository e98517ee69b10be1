package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: start and log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	private AppLogin app;

	@Before
	public void setUp() throws Exception {
		app = new AppLogin();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void launcherOpensLoginAndRightPasswordOpensFirstPage() throws Exception {
		KaisakuBrowserBaseActivity base = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class).setup().get();
		Intent started = shadowOf(base).getNextStartedActivity();
		assertEquals(KaisakuBrowserActivity.class.getName(), started.getComponent().getClassName());

		WebViewActivity web = app.openWebView();

		assertEquals("http://intra.example/index.html", shadowOf(WebViewActivity.webView).getLastLoadedUrl());
		assertTrue(web.getWindow() != null);
	}

	@Test
	public void wrongPasswordShowsRefusal() throws Exception {
		assertNull(app.logIn("user01", "wrong"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ユーザIDまたはパスワードが正しくありません。", shadowOf(dialog).getMessage().toString());
	}
}
