/*
 * Robolectric tests for the add-ons, each starting from a WebViewActivity opened after login by
 * the AppLogin rule. One builds the options panel, checks which items are enabled, and confirms
 * that the finish item ends the activity with result 9999 once its dialog is answered. The other
 * takes the script interface registered on the WebView, calls showMessage by reflection and checks
 * the log line it writes.
 */
package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.Window;
import android.webkit.JavascriptInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/** The add-ons in the action bar menu and in the page script. */
@RunWith(RobolectricTestRunner.class)
public class AddonTest {

	@Rule
	public final AppLogin app = new AppLogin();
	private WebViewActivity web;

	@Before
	public void setUp() throws Exception {
		web = app.openWebView();
	}

	@Test
	public void addonMenuItemsAppearAndFinishEndsTheApp() throws Exception {
		// the options panel as the window builds it for the action bar
		Menu menu = new RoboMenu(web);
		// Both panel calls must return true for the panel to be shown, and both fill and prepare
		// the same RoboMenu that is read below.
		assertTrue(web.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertTrue(web.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
		assertTrue(menu.findItem(R.id.menu_finish).isEnabled());
		assertFalse(menu.findItem(R.id.keitaikasisaku_menu1).isEnabled());
		assertFalse(menu.findItem(R.id.keitaikasisaku_menu2).isEnabled());

		assertTrue(shadowOf(web).clickMenuItem(R.id.menu_finish));
		ScreenSteps.ok(ScreenSteps.await("アプリケーションを終了しますか？"));
		// Finishing follows the processing of the dialog's answer, so the main looper is idled
		// until isFinishing turns true.
		ScreenSteps.idleUntil(web::isFinishing);
		assertTrue(web.isFinishing());
		assertEquals(9999, shadowOf(web).getResultCode());
	}

	@Test
	public void pageReachesShowMessage() throws Exception {
		Object js = shadowOf(WebViewActivity.webView).getJavascriptInterface("KaisakuJavaScriptIF");
		// getMethod finds only public methods, so this also fails if showMessage is not public.
		// The annotation is what lets the page's script reach it.
		Method showMessage = js.getClass().getMethod("showMessage");
		assertNotNull(showMessage.getAnnotation(JavascriptInterface.class));

		// the page's bridge calls it through JNI, which does not check the class's access
		showMessage.setAccessible(true);
		showMessage.invoke(js);
		// Index 0 is the first log entry for that tag, so nothing else may log under it before
		// this call.
		assertEquals("[info] 画面連携Add-onの実装を呼び出しました。", ShadowLog.getLogsForTag("KaisakuJSIFAddon").get(0).msg);
	}
}
