/*
 * JUnit rule that starts a local server from stubs/server/settings.json, builds the login
 * activity, logs in through its fields as a user would, and opens whichever WebViewActivity class
 * the login started. Construction resets the app's static state first. After each test the rule
 * stops the server, waits for the worker threads the app started, and resets the static state
 * again, so one test leaves nothing for the next. Tests change the server's settings through epl()
 * before opening the web screen.
 */
package jp.privatra.kb.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.security.Authentication;

/**
 * Test fixture: the stand-in server (stubs/server) and the app's login screen, driven as a user
 * drives it. As a rule ({@code @Rule public final AppLogin app = new AppLogin();}) it stops the
 * stand-in after each test. Tests of the screens behind the login start from {@link #openWebView()}.
 */
public class AppLogin extends ExternalResource {

	public final StandInServer server;
	public final ActivityController<KaisakuBrowserActivity> login;
	private final String controller;
	/** The threads that ran before this test: the app's own ones started since are waited for at its end. */
	private final Set<Thread> earlier = Thread.getAllStackTraces().keySet();

	/** Starts the stand-in on a free port, with the app's static state as at its start. */
	public AppLogin() {
		// standIn runs inside the this() argument, so the statics are reset and the server is up
		// before the login activity is built.
		this(standIn(), null);
	}

	/** Uses a management server that is already running at controller (host:port). */
	public AppLogin(String controller) {
		this(null, controller);
	}

	private AppLogin(StandInServer server, String controller) {
		this.server = server;
		// With its own server the controller is localhost and that server's port; otherwise the
		// given host:port is used as it stands.
		this.controller = server != null ? "localhost:" + server.getPort() : controller;
		// setup runs create, start and resume, so the login screen is live as soon as the rule
		// exists.
		login = Robolectric.buildActivity(KaisakuBrowserActivity.class).setup();
	}

	private static StandInServer standIn() {
		resetApp();
		try {
			return new StandInServer(new File("stubs/server/settings.json"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Robolectric keeps the loaded classes from one test class to the next: clears the static state
	 * that a test leaves and the next one reads.
	 */
	private static void resetApp() {
		WebViewActivity.activity = null;
		WebViewActivity.webView = null;
		KaisakuBrowserActivity.isMultiWindow = false;
		KaisakuBrowserBaseActivity.getRemoteURL(); // read once: this clears it
		PushUtil.setPushFunctionCode(null);
		PushUtil.setPushSendData(null);
		// These static singletons are cleared by reflection so that the next test builds new ones.
		ReflectionHelpers.setStaticField(Authentication.class, "authentication", null);
		ReflectionHelpers.setStaticField(RelayServerControler.class, "controler", null);
	}

	/** What the stand-in serves at the URL (http://host/path): stubs/server/contents/host/path. */
	public static byte[] served(String url) throws Exception {
		return Files.readAllBytes(new File("stubs/server/contents/" + url.substring("http://".length())).toPath());
	}

	/** The terminal settings (epl data) on the stand-in; the next login stores a change. */
	public JSONObject epl() throws Exception {
		// Returns the live JSON object, so a put changes what the server hands out at the next
		// login.
		return server.getSettings().getJSONObject("epl").getJSONObject("data");
	}

	/**
	 * Types the controller, user ID and password, taps the login button and waits until the login
	 * screen starts the next screen (its intent is returned) or shows a dialog (null is returned).
	 */
	public Intent logIn(String userId, String password) throws Exception {
		KaisakuBrowserActivity screen = login.get();
		((EditText) screen.findViewById(R.id.login_controller)).setText(controller);
		((EditText) screen.findViewById(R.id.login_user_id)).setText(userId);
		((EditText) screen.findViewById(R.id.login_password)).setText(password);
		screen.findViewById(R.id.login_button).performClick();
		// The one-element array lets the lambda keep the intent it saw.
		Intent[] next = new Intent[1];
		ScreenSteps.idleUntil(() -> {
			next[0] = shadowOf(screen).peekNextStartedActivity();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Stops on a started activity, or on a showing alert that is not a ProgressDialog,
			// since a progress dialog alone is not an answer.
			return next[0] != null || dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		return next[0];
	}

	/**
	 * Logs in with the sample user, opens the screen that the login screen started, waits until it
	 * has asked for its first page (it does so 0.1 s after its start, on a thread; at most 3 s, then
	 * goes on) and forgets the started screens, so that the next start is seen.
	 */
	public ActivityController<? extends WebViewActivity> open() throws Exception {
		Intent next = logIn("user01", "pass01");
		@SuppressWarnings("unchecked")
		Class<? extends WebViewActivity> type = (Class<? extends WebViewActivity>) Class.forName(next.getComponent().getClassName());
		ActivityController<? extends WebViewActivity> screen = Robolectric.buildActivity(type, next).setup();
		// Up to 120 rounds of 25 ms, about 3 s. String.valueOf turns a null URL into the text
		// null, so the loop keeps waiting until an http URL has been loaded.
		for (int i = 0; i < 120 && !String.valueOf(shadowOf(WebViewActivity.webView).getLastLoadedUrl()).startsWith("http"); i++) {
			ScreenSteps.idle();
			Thread.sleep(25);
		}
		// getNextStartedActivity removes each intent it returns, so this loop empties the queue
		// and the next start can be seen on its own.
		while (shadowOf(screen.get()).getNextStartedActivity() != null) {
			// the login screen's start of this screen
		}
		return screen;
	}

	/** {@link #open()}, the screen itself. */
	public WebViewActivity openWebView() throws Exception {
		return open().get();
	}

	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/** Stops the stand-in and waits (at most 3 s) for the threads the app started, so that none posts into the next test. */
	@Override
	protected void after() {
		stop();
		long end = System.currentTimeMillis() + 3000;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads created since this rule and named like Thread-1 are joined. They share
			// one 3-second deadline, and each join waits at least 1 ms.
			if (!earlier.contains(thread) && thread.getName().matches("Thread-\\d+")) {
				try {
					thread.join(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// The reset comes after the wait, so threads that have ended by then cannot fill the
		// statics again.
		resetApp();
	}
}
