/*
 * Tests the multi-window screen: setting e_mw to 1 makes openWebView return a WebViewTabActivity.
 * windowOpen plays the page's window.open through the chrome client's onCreateWindow and returns
 * the WebView handed back through the transport. showList taps the tab button and builds the row
 * views of the window list. The static WebViewActivity.webView follows the active window, so the
 * tests read it after each step to see which window is current: after a new window opens, after a
 * row is tapped, and after a window closes with or without the confirmation.
 */
package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.idle;
import static jp.privatra.kb.client.ScreenSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.privatra.kb.client.security.SharedPreferencesManager;

/** Multi-window (KB e_mw 1). */
@RunWith(RobolectricTestRunner.class)
public class TabTest {

	@Rule
	public final AppLogin app = new AppLogin();
	private WebViewTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		app.epl().put("e_mw", 1);
		tabs = (WebViewTabActivity) app.openWebView();
	}

	/** window.open as the page's WebView asks for it: the chrome client gets a new window. */
	private WebView windowOpen() {
		// WebViewTransport is an inner class of WebView, so it is made on the current window; the
		// new window is read from it afterwards.
		WebView.WebViewTransport transport = WebViewActivity.webView.new WebViewTransport();
		// The message targets a main-looper handler, so the idle below runs what the client posts
		// with it.
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		// The arguments say the window is not a dialog and comes from a user gesture.
		shadowOf(WebViewActivity.webView).getWebChromeClient().onCreateWindow(WebViewActivity.webView, false, true, msg);
		idle();
		return transport.getWebView();
	}

	/** Taps the tab button and returns the row views of the window list. */
	private View[] showList() {
		tabs.findViewById(R.id.tab_button).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) shadowOf(dialog).getView();
		// a WebView's layout goes to its (absent) provider under Robolectric: give it a device's size
		for (int i = 0; i < WebViewActivity.webPageFrameLayout.getChildCount(); i++) {
			// Each child of the frame layout is taken as a container whose first child is the
			// window's view.
			View window = ((ViewGroup) WebViewActivity.webPageFrameLayout.getChildAt(i)).getChildAt(0);
			// Setting the bounds directly gives each window 320x350, so its preview has a non-zero
			// size.
			ReflectionHelpers.setField(window, "mRight", 320);
			ReflectionHelpers.setField(window, "mBottom", 350);
		}
		View[] rows = new View[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			// The rows are built after the sizes are set, so their previews come from windows that
			// have a size.
			rows[i] = ScreenSteps.row(list, i);
		}
		return rows;
	}

	@Test
	public void windowOpenAddsTabListedWithPreviewAndTapSwitches() {
		WebView first = WebViewActivity.webView;
		assertEquals("http://intra.example/index.html", shadowOf(first).getLastLoadedUrl());

		WebView opened = windowOpen();

		assertSame(opened, WebViewActivity.webView);
		assertEquals(2, tabs.getWebViewListSize());
		View[] rows = showList();
		assertEquals(2, rows.length);
		// The preview of the first window is shown as a bitmap.
		assertTrue(((ImageView) rows[0].findViewById(R.id.window_preview)).getDrawable() instanceof BitmapDrawable);

		// Tapping the preview of row 0 switches back to the first window and closes the list.
		rows[0].findViewById(R.id.window_preview).performClick();

		assertSame(first, WebViewActivity.webView);
		assertEquals(0, tabs.getActiveWindowPosition());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void closeWithoutConfirmationRemovesTabAndLastCloseReopensFromPageList() {
		WebView first = WebViewActivity.webView;
		WebView opened = windowOpen();

		// Row 1 is the opened window; no confirmation is set, so it closes at once.
		showList()[1].findViewById(R.id.window_close).performClick();

		assertEquals(1, tabs.getWebViewListSize());
		assertSame(first, WebViewActivity.webView);
		assertTrue(shadowOf(opened).wasDestroyCalled());

		// the last window closed: the page list shows, and a page tapped there opens a new window
		showList()[0].findViewById(R.id.window_close).performClick();
		assertEquals(0, tabs.getWebViewListSize());
		assertEquals(View.VISIBLE, tabs.selectPageLayout.getVisibility());
		ListView pages = (ListView) tabs.selectPageLayout.getChildAt(0);
		// Row 1 of the page list is the page at docs.html, which opens in a new window.
		ScreenSteps.row(pages, 1).performClick();
		assertEquals(1, tabs.getWebViewListSize());
		assertEquals("http://intra.example/docs.html", shadowOf(WebViewActivity.webView).getLastLoadedUrl());
	}

	@Test
	public void closeAsksFirstWhenConfirmationIsSetAndWindowCloseClosesActiveTab() {
		// Stored before the window opens, so the close request below asks first.
		SharedPreferencesManager.putBoolean("windowCloseConfirm_enabled", true);
		WebView opened = windowOpen();

		shadowOf(opened).getWebChromeClient().onCloseWindow(opened);
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ウィンドウを閉じますか？", shadowOf(ask).getMessage().toString());
		// Declining keeps both windows; the second request below is accepted.
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, tabs.getWebViewListSize());

		shadowOf(opened).getWebChromeClient().onCloseWindow(opened);
		idle();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, tabs.getWebViewListSize());
		assertTrue(shadowOf(opened).wasDestroyCalled());
	}
}
