/*
 * Starts the base activity as the launcher would and prints the screen that activity starts next.
 * It then logs in through AppLogin against the server named by the controller property and prints
 * the web view screen and the URL it loaded.
 */
package jp.privatra.kb.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens the app under Robolectric on a running management server, the way Android starts it, and
 * prints each screen reached and the URL the WebView loads. Not part of the test suite; run by the
 * README's command: mvn -B test -Dtest=OpenApp -Dcontroller=localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class OpenApp {

	@Test
	public void open() throws Exception {
		// setup() creates, starts and resumes the activity, so by now it has started its next
		// screen.
		Activity base = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class).setup().get();
		System.out.println("screen: " + base.getClass().getSimpleName());
		Intent next = shadowOf(base).getNextStartedActivity();
		System.out.println("screen: " + next.getComponent().getClassName());

		// Falls back to localhost:8080 when no controller property is given.
		AppLogin app = new AppLogin(System.getProperty("controller", "localhost:8080"));
		Activity web = app.openWebView();
		System.out.println("screen: " + web.getClass().getSimpleName());
		System.out.println("loads: " + shadowOf(WebViewActivity.webView).getLastLoadedUrl());
	}
}
