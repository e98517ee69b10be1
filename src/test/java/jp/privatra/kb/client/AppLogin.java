package jp.privatra.kb.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Test fixture: the stand-in server (stubs/server) and the app's login screen, driven as a user
 * drives it. Tests of the screens behind the login start from {@link #openWebView()}.
 */
public class AppLogin {

	public final StandInServer server;
	public final ActivityController<KaisakuBrowserActivity> login;
	private final String controller;

	/** Starts the stand-in on a free port. */
	public AppLogin() throws Exception {
		this(new StandInServer(new File("stubs/server/settings.json")), null);
	}

	/** Uses a management server that is already running at controller (host:port). */
	public AppLogin(String controller) {
		this(null, controller);
	}

	private AppLogin(StandInServer server, String controller) {
		this.server = server;
		this.controller = server != null ? "localhost:" + server.getPort() : controller;
		login = Robolectric.buildActivity(KaisakuBrowserActivity.class).setup();
	}

	/**
	 * Types the controller, user ID and password, taps the login button and waits until the login
	 * screen starts the next screen (its intent is returned) or shows a dialog (null is returned).
	 */
	public Intent logIn(String userId, String password) throws InterruptedException {
		KaisakuBrowserActivity screen = login.get();
		((EditText) screen.findViewById(R.id.login_controller)).setText(controller);
		((EditText) screen.findViewById(R.id.login_user_id)).setText(userId);
		((EditText) screen.findViewById(R.id.login_password)).setText(password);
		screen.findViewById(R.id.login_button).performClick();
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).peekNextStartedActivity();
			if (next != null) {
				return next;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				return null;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("the login screen neither went on nor showed a dialog");
	}

	/** Logs in with the sample user and opens the screen that the login screen started. */
	public WebViewActivity openWebView() throws Exception {
		Intent next = logIn("user01", "pass01");
		@SuppressWarnings("unchecked")
		Class<? extends WebViewActivity> type = (Class<? extends WebViewActivity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	public void stop() {
		if (server != null) {
			server.stop();
		}
	}
}
