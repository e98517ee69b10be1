/*
 * Robolectric tests for WebViewActivity's life cycle behind the login: lock timing and unlock,
 * lock and session reset after a long sleep, the order in which back closes panels, the HBS.Event
 * scripts sent on background and foreground, events deferred while a page loads, and the HBS
 * script and style answered from device files. Time moves either through the main looper's idleFor
 * or by shifting the timers' static startTime fields. Page loads are read through the
 * ShadowWebView's last loaded URL.
 */
package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.answer;
import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import jp.privatra.kb.client.net.SessionControler;
import jp.privatra.kb.client.security.EMScreensaverTimerControler;

/** Screen lock and session expiry, back key, page events, HBS files from the device. */
@RunWith(RobolectricTestRunner.class)
public class AppLifeTest {

	/**
	 * These are the exact scripts the activity loads into the page. The try and catch let a page
	 * without HBS ignore them.
	 */
	private static final String BACKGROUND = "javascript:try{HBS.Event.didEnterBackground();}catch(e){}";
	private static final String FOREGROUND = "javascript:try{HBS.Event.didEnterForeground();}catch(e){}";

	@Rule
	public final AppLogin app = new AppLogin();

	/**
	 * Counts only a dialog that is still showing and has the lock title, so an earlier lock dialog
	 * that was dismissed does not count.
	 */
	private static boolean locked() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && shadowOf(dialog).getTitle().toString().equals("画面ロック")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Advances the main looper's clock and runs whatever is due in that span.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Idles first so that any queued loadUrl has run before the last URL is read.
	 */
	private static String lastLoaded() {
		ScreenSteps.idle();
		return shadowOf(WebViewActivity.webView).getLastLoadedUrl();
	}

	@Test
	public void touchAndKeysRestartTheLockTimerAndOnlyThePasswordUnlocks() throws Exception {
		// With e_sl at 1 the screen locks after idle time. Each touch or key restarts the timer,
		// so three 50-second gaps pass unlocked, and 61 seconds after the last key the screen is
		// locked.
		app.epl().put("e_sl", 1);
		WebViewActivity web = app.openWebView();

		idleFor(50);
		WebViewActivity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idleFor(50);
		web.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idleFor(50);
		assertFalse(locked());
		idleFor(11);
		assertTrue(locked());

		// A wrong password only brings up the error prompt. The lock stays until the right
		// password is given in that prompt.
		answer(await("画面ロック中です。"), "wrong", DialogInterface.BUTTON_POSITIVE);
		answer(await("パスワードが違います。"), "pass01", DialogInterface.BUTTON_POSITIVE);
		assertFalse(locked());
	}

	/** Back from sleep after e_sl and e_st: locked, and the next intranet page gets a new session first. */
	@Test
	public void resumeAfterLockAndSessionTimeLocksAndReconnects() throws Exception {
		// Both e_sl and e_st are 1, so a two-minute sleep runs past both the lock timer and the
		// session timer.
		app.epl().put("e_sl", 1).put("e_st", 1);
		ActivityController<? extends WebViewActivity> screen = app.open();
		String oldSession = prefs("USERINFO").getString("sessionId", null);
		assertNotNull(oldSession);

		screen.pause().stop();
		// 端末が2分間スリープしていた
		for (Class<?> timer : new Class<?>[] {EMScreensaverTimerControler.class, SessionControler.class}) {
			Field start = timer.getDeclaredField("startTime");
			start.setAccessible(true);
			// The timers keep their start as a static field, so moving it back 120000 ms makes
			// resume see two minutes gone without waiting.
			start.setLong(null, start.getLong(null) - 120000);
		}
		screen.restart().resume();

		// The expired session ID is removed from USERINFO on resume, already before the unlock.
		assertNull(prefs("USERINFO").getString("sessionId", null));
		answer(await("画面ロック中です。"), "pass01", DialogInterface.BUTTON_POSITIVE);
		assertFalse(locked());

		String next = "http://intra.example/docs.html";
		// True means the client took the navigation over: with no session the activity connects
		// first, and the page loads only after a new session ID is stored.
		assertTrue(shadowOf(WebViewActivity.webView).getWebViewClient().shouldOverrideUrlLoading(WebViewActivity.webView, next));
		ScreenSteps.awaitLoaded(next);
		assertNotEquals(oldSession, prefs("USERINFO").getString("sessionId", null));
		assertNotNull(prefs("USERINFO").getString("sessionId", null));
	}

	@Test
	public void backClosesPageListThenPushListThenGoesBackThenMovesTaskBack() throws Exception {
		WebViewActivity web = app.openWebView();
		// Opening the push list and then the page list leaves both panels up, so back closes the
		// page list first and then the push list.
		ScreenSteps.menu(web, web.getString(R.string.menu_phshinfo_list));
		web.findViewById(R.id.page_button).performClick();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.INVISIBLE, web.selectPageLayout.getVisibility());
		assertEquals(View.VISIBLE, web.pushInfoListPageLayout.getVisibility());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.INVISIBLE, web.pushInfoListPageLayout.getVisibility());
		// While a panel was open, back never reached the WebView history.
		assertEquals(0, shadowOf(WebViewActivity.webView).getGoBackInvocations());

		shadowOf(WebViewActivity.webView).setCanGoBack(true);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(WebViewActivity.webView).getGoBackInvocations());
		// With history, back goes back in the WebView and the task stays in front.
		assertFalse(shadowOf(web).isTaskMovedToBack());

		shadowOf(WebViewActivity.webView).setCanGoBack(false);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// With no history left, back moves the task to the background and does not finish it.
		assertTrue(shadowOf(web).isTaskMovedToBack());
	}

	@Test
	public void backgroundForegroundAndScreenOffAreToldToThePage() throws Exception {
		ActivityController<? extends WebViewActivity> screen = app.open();

		// Stop loads BACKGROUND into the page and restart plus resume loads FOREGROUND.
		screen.pause().stop();
		assertEquals(BACKGROUND, lastLoaded());
		screen.restart().resume();
		assertEquals(FOREGROUND, lastLoaded());

		// Screen off counts as going to the background, and the next pause and resume sends
		// FOREGROUND again.
		screen.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(BACKGROUND, lastLoaded());
		screen.pause().resume();
		assertEquals(FOREGROUND, lastLoaded());
	}

	/** Started again after its process was killed: it hands over to the login and leaves screen-off alone. */
	@Test
	public void startAfterProcessKillIgnoresScreenOff() throws Exception {
		// Built without the login's intent: create already leaves the activity finishing, and the
		// screen-off broadcast and idle below must then run without throwing.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).create().get();
		assertTrue(web.isFinishing());
		web.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ScreenSteps.idle();
	}

	/** An HBS.Event call made while a page loads waits for its end and runs once. */
	@Test
	public void queuedEventRunsOnceThePageHasLoaded() throws Exception {
		app.open();
		WebView webView = WebViewActivity.webView;
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String page = "http://intra.example/index.html";
		String cancel = "javascript:try{HBS.Event.enableRequestCancel();}catch(e){}";

		client.onPageStarted(webView, page, null);
		WebViewActivity.enableRequestCancel();
		// Between start and finish the event is held back, so the last load is still the page.
		assertEquals(page, lastLoaded());
		client.onPageFinished(webView, page);
		// The page's finish runs the held event exactly once.
		assertEquals(cancel, lastLoaded());

		String docs = "http://intra.example/docs.html";
		webView.loadUrl(docs);
		client.onPageStarted(webView, docs, null);
		client.onPageFinished(webView, docs);
		assertEquals(docs, lastLoaded());
		WebViewActivity.enableRequestCancel();
		// Once the page has finished, an event is loaded at once instead of being held.
		assertEquals(cancel, lastLoaded());
	}

	@Test
	public void hbsScriptAndStyleAreAnsweredFromTheDevice() throws Exception {
		app.open();
		// The server is stopped first, so the answers can only come from files on the device.
		app.stop();
		WebView webView = WebViewActivity.webView;
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String[] urls = {webView.getContext().getString(R.string.hbs_js_url), webView.getContext().getString(R.string.hbs_css_url)};
		for (String url : urls) {
			WebResourceResponse answer = client.shouldInterceptRequest(webView, request(url));
			// The device's answer must match, byte for byte, the file the server serves at the
			// same URL.
			assertArrayEquals(AppLogin.served(url), readAll(answer.getData()));
		}
		// Null for any other URL lets WebView fetch it over the network as usual.
		assertNull(client.shouldInterceptRequest(webView, request("http://intra.example/index.html")));
	}

	/**
	 * A GET request that carries only a URL; every other field returns a fixed value.
	 */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/**
	 * Copies chunks of up to 8192 bytes until read returns -1 at the end of the stream.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) >= 0; ) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
