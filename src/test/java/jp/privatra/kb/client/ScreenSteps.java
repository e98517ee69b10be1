/*
 * Steps that work the Robolectric screen as a user would. Every wait is built on idleUntil, which
 * keeps idling the main looper because the app's background threads post their results there;
 * await, shownMenu and awaitLoaded rely on it. menu and menuKey open the menu, and choose chains
 * shownMenu and tap through the nested menu dialogs. find, row and labels read the view tree and
 * the lists, launch and offline set up the device, and prefs, putKb and startedBy reach the app's
 * preference stores and the intents it started.
 */
package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.security.SharedPreferencesManager;

/** Steps of the tests on the screen behind the login ({@link AppLogin#open()}): waits, menus and dialogs as a user works them. */
public class ScreenSteps {

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background threads post to it), at most 10 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 400 rounds with a 25 ms sleep give about 10 s; the condition is checked after each idle,
		// so a result that has just been posted is seen at once.
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** Waits until the WebView was last asked to load the URL. */
	public static void awaitLoaded(String url) throws Exception {
		idleUntil(() -> url.equals(shadowOf(WebViewActivity.webView).getLastLoadedUrl()));
		assertEquals(url, shadowOf(WebViewActivity.webView).getLastLoadedUrl());
	}

	/** Waits for a shown dialog whose message holds the text (the latest such one). */
	public static AlertDialog await(String text) throws Exception {
		// A one-element array, because the lambda can only capture effectively final locals but
		// has to hand the dialog back.
		AlertDialog[] found = new AlertDialog[1];
		idleUntil(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Scans from the newest dialog back, so the latest match wins; the scan stops once
			// found[0] is set.
			for (int d = shown.size() - 1; d >= 0 && found[0] == null; d--) {
				// Dismissed dialogs stay in the shown list, so isShowing keeps them out.
				if (shown.get(d) instanceof AlertDialog && shown.get(d).isShowing()) {
					CharSequence message = shadowOf((AlertDialog) shown.get(d)).getMessage();
					if (message != null && message.toString().contains(text)) {
						found[0] = (AlertDialog) shown.get(d);
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Types into the dialog's input field (password or text dialog) and taps the button. */
	public static void answer(AlertDialog dialog, String text, int which) {
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(dialog, which);
	}

	public static void press(AlertDialog dialog, int which) {
		// The idle runs the work the click posted before the caller goes on.
		dialog.getButton(which).performClick();
		idle();
	}

	public static void ok(AlertDialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the menu button, then the given items of the menu and its sub-menus; returns the menu list shown last. */
	public static ListView menu(WebViewActivity web, String... labels) throws Exception {
		web.findViewById(R.id.menu_button).performClick();
		return choose(labels);
	}

	/** {@link #menu}, opened with the MENU key. */
	public static ListView menuKey(WebViewActivity web, String... labels) throws Exception {
		web.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		return choose(labels);
	}

	/** Taps the items of the menu on show and of the sub-menus each item opens; returns the menu list shown last. */
	public static ListView choose(String... labels) throws Exception {
		ListView list = shownMenu(null);
		// The first label is tapped in the menu just opened; each later label waits for a new menu
		// dialog whose list differs from the last one. Three labels go through the menu, a
		// sub-menu and its sub-menu.
		for (int i = 0; i < labels.length; i++) {
			if (i > 0) {
				list = shownMenu(list);
			}
			tap(list, labels[i]);
		}
		return list;
	}

	/** Waits for a shown menu dialog other than the one whose list is given and returns its list. */
	public static ListView shownMenu(ListView previous) throws Exception {
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Comparing with previous keeps the menu just tapped, while it is still the latest
			// dialog, from counting as the new one.
			return d != null && d.isShowing() && shadowOf(d).getView() instanceof ListView && shadowOf(d).getView() != previous;
		});
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/** Taps the row with the label in the list. */
	public static void tap(ListView list, String label) {
		// Labels must match whole; a partial label is not found.
		int position = labels(list).indexOf(label);
		if (position < 0) {
			throw new AssertionError("no menu item " + label);
		}
		row(list, position).performClick();
		idle();
	}

	/** The view of a row of the list, as the list shows it. */
	public static View row(ListView list, int position) {
		// Builds a fresh row from the adapter (convertView null) rather than reading a child of
		// the list, so the row exists and carries the adapter's listeners even when the list has
		// no layout.
		return list.getAdapter().getView(position, null, list);
	}

	public static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each item must be a String, or the cast throws.
			labels.add((String) list.getAdapter().getItem(i));
		}
		return labels;
	}

	/** The first view of the type in the tree of view that passes the test, or null. */
	public static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
		// Depth-first and pre-order: the view itself is tested before its children, which are
		// taken in order.
		if (type.isInstance(view) && test.test(type.cast(view))) {
			return type.cast(view);
		}
		// The condition also checks for a ViewGroup, so a leaf view ends the search there.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Android starts the launcher with the intent (null: from the home screen); returns the screen it starts. */
	public static Intent launch(Intent intent) {
		// Builds and sets up the launcher activity; getNextStartedActivity gives the intent it
		// started, or null if it started none.
		return shadowOf(Robolectric.buildActivity(KaisakuBrowserBaseActivity.class, intent).setup().get()).getNextStartedActivity();
	}

	/** The device loses its network, as the context sees it. */
	public static void offline(Context context) {
		// Without an active network, the app sees the device as having no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static EMSharedPreference prefs(String name) throws Exception {
		// "USERINFO" opens the store SHAREDPREFERENCE_NAME_USERINFO.
		return SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_" + name);
	}

	static void putKb(String key, int value) throws Exception {
		EMSharedPreference.EMEditer editor = prefs("KAISAKUBROWSER").edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/** The intent with which the login screen started the screen behind it. */
	static Intent startedBy(AppLogin app) {
		// Reads the intent from the login activity's shadow; the screen behind the login was
		// started for a result.
		return shadowOf(app.login.get()).getNextStartedActivityForResult().intent;
	}
}
