/*
 * Checks the print menu item. Normally it hands a job to the print service; with isSecurePrint at
 * 1 on an unmarked page it shows error_msg5 and prints nothing. The PrintManager shadow records
 * the job name in a static field, which setUp clears because static state outlives each test.
 */
package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.idleUntil;
import static jp.privatra.kb.client.ScreenSteps.menuKey;
import static org.junit.Assert.assertNull;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Print. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintTest.RecordingPrintManager.class)
public class PrintTest {

	/** STAND-IN for the system print service: records what it is asked to print. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		/**
		 * Static so the tests can read it without the manager instance; null means nothing was
		 * asked to print.
		 */
		static String asked;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			asked = printJobName;
			// No PrintJob comes back; the tests look only at the job name.
			return null;
		}
	}

	@Rule
	public final AppLogin app = new AppLogin();

	@Before
	public void setUp() {
		RecordingPrintManager.asked = null;
	}

	@Test
	public void allowedPrintAsksPrintService() throws Exception {
		WebViewActivity web = app.openWebView();
		menuKey(web, web.getString(R.string.menu_print));
		// The print request comes from posted work, so the test waits until a name is recorded.
		idleUntil(() -> RecordingPrintManager.asked != null);
	}

	@Test
	public void securePrintOfUnmarkedPageShowsError() throws Exception {
		app.epl().put("isSecurePrint", 1);
		WebViewActivity web = app.openWebView();
		menuKey(web, web.getString(R.string.menu_print));
		await(web.getString(R.string.error_msg5));
		// Still null: the error path must not reach the print service.
		assertNull(RecordingPrintManager.asked);
	}
}
