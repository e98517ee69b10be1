package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.security.SharedPreferencesManager;

/** Helper of the job tests: opens the screen behind the login and works its menus and dialogs as a user does. */
class JobScreen {

	/** Sets a terminal setting (epl) on the stand-in; the next login stores it. */
	static void epl(AppLogin app, String key, Object value) throws Exception {
		app.server.getSettings().getJSONObject("epl").getJSONObject("data").put(key, value);
	}

	/**
	 * Logs in with the sample user, opens the screen the login started (taken off the started list)
	 * and waits until it has asked for its first page.
	 */
	static ActivityController<WebViewActivity> open(AppLogin app) throws Exception {
		Intent next = app.logIn("user01", "pass01");
		shadowOf(app.login.get()).getNextStartedActivity();
		ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, next).setup();
		awaitLoaded("http://intra.example/index.html");
		return screen;
	}

	static EMSharedPreference prefs(String name) throws Exception {
		return SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_" + name);
	}

	static void putKb(String key, int value) throws Exception {
		EMSharedPreference.EMEditer editor = prefs("KAISAKUBROWSER").edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/** Taps the menu button, then the given items of the menu and its sub-menus. */
	static void menu(WebViewActivity web, String... labels) {
		web.findViewById(R.id.menu_button).performClick();
		for (String label : labels) {
			choose(label);
		}
	}

	private static void choose(String label) {
		for (int i = 0; i < 200; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getView() instanceof ListView) {
				ListView list = (ListView) shadowOf((AlertDialog) dialog).getView();
				ListAdapter adapter = list.getAdapter();
				for (int p = 0; p < adapter.getCount(); p++) {
					if (label.equals(adapter.getItem(p))) {
						adapter.getView(p, null, list).performClick();
						return;
					}
				}
			}
			sleep();
		}
		fail("no menu item " + label);
	}

	/** Waits for a shown dialog whose message holds the text. */
	static AlertDialog await(String text) {
		for (int i = 0; i < 200; i++) {
			idle();
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int d = shown.size() - 1; d >= 0; d--) {
				if (shown.get(d) instanceof AlertDialog && shown.get(d).isShowing()) {
					CharSequence message = shadowOf((AlertDialog) shown.get(d)).getMessage();
					if (message != null && message.toString().contains(text)) {
						return (AlertDialog) shown.get(d);
					}
				}
			}
			sleep();
		}
		fail("no dialog saying " + text);
		return null;
	}

	/** Types into the dialog's input field (password or text dialog) and taps the button. */
	static void answer(AlertDialog dialog, String text, int which) {
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(dialog, which);
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void ok(AlertDialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits until the WebView was last asked to load the URL. */
	static void awaitLoaded(String url) {
		for (int i = 0; i < 200 && !url.equals(shadowOf(WebViewActivity.webView).getLastLoadedUrl()); i++) {
			idle();
			sleep();
		}
		assertEquals(url, shadowOf(WebViewActivity.webView).getLastLoadedUrl());
	}

	/** The intent with which the login screen started the screen behind it. */
	static Intent startedBy(AppLogin app) {
		return shadowOf(app.login.get()).getNextStartedActivityForResult().intent;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep() {
		try {
			Thread.sleep(25);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
