/*
 * Checks that the data-send overlay, once shown, swallows a tap meant for the page button. It also
 * checks that tapping the overlay's cancel view hides the overlay, calls the registered listener
 * once and lets the page button work again. Taps are sent as real touch events through the
 * window's decor view, so the view lying on top at that point receives them, not the view named.
 */
package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data-send screen. */
@RunWith(RobolectricTestRunner.class)
public class DataSendTest {

	@Rule
	public final AppLogin app = new AppLogin();
	/**
	 * Set before each test by setUp, which runs inside the rule, so the login has already
	 * happened.
	 */
	private WebViewActivity web;

	@Before
	public void setUp() throws Exception {
		web = app.openWebView();
	}

	/** A finger tap on the screen where the view is. */
	private void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Centre of the view in window coordinates: a view at (100, 200) sized 80 by 40 gives the
		// point (140, 220).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View screen = web.getWindow().getDecorView();
		// A down then an up at the same point and time make one tap; whichever view covers that
		// point, such as the overlay, gets it.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the posted work so click handling has finished before the caller asserts.
		ScreenSteps.idle();
	}

	@Test
	public void overlayBlocksInputAndCancelHidesItAndTellsTheListener() {
		// One-element array so the anonymous listener can count its calls.
		final int[] cancelled = {0};
		web.setDataSendCancelListener(new DataSendCancelListener() {
			@Override
			public void onDataSendCancel() {
				cancelled[0]++;
			}
		});
		View pageButton = web.findViewById(R.id.page_button);

		web.showDataSendPage();
		ScreenSteps.idle();
		tap(pageButton);
		// The page button's tap never reached it, so the page selector stayed hidden.
		assertEquals(View.INVISIBLE, web.selectPageLayout.getVisibility());

		View cancel = web.findViewById(R.id.datasendcancel);
		tap(cancel);
		assertEquals(1, cancelled[0]);
		// The cancel view's parent is the overlay, so its visibility shows whether the overlay
		// went away.
		assertEquals(View.INVISIBLE, ((View) cancel.getParent()).getVisibility());

		tap(pageButton);
		// With the overlay gone the same tap now reaches the button and shows the selector.
		assertEquals(View.VISIBLE, web.selectPageLayout.getVisibility());
	}
}
