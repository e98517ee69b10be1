package jp.privatra.kb.client;

import static jp.privatra.kb.client.UserSettingJobsTest.dialogSaying;
import static jp.privatra.kb.client.UserSettingJobsTest.idleUntil;
import static jp.privatra.kb.client.UserSettingJobsTest.openAtFirstPage;
import static jp.privatra.kb.client.UserSettingJobsTest.openMenu;
import static jp.privatra.kb.client.UserSettingJobsTest.tapMenuItem;
import static org.junit.Assert.assertNull;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** J12: print. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintJobTest.RecordingPrintManager.class)
public class PrintJobTest {

	/** STAND-IN for the system print service: records what it is asked to print. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		static String asked;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			asked = printJobName;
			return null;
		}
	}

	private AppLogin app;

	@Before
	public void setUp() throws Exception {
		RecordingPrintManager.asked = null;
		app = new AppLogin();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void allowedPrintAsksPrintService() throws Exception {
		WebViewActivity web = openAtFirstPage(app);
		openMenu(web);
		tapMenuItem(web.getString(R.string.menu_print));
		idleUntil(() -> RecordingPrintManager.asked != null);
	}

	@Test
	public void securePrintOfUnmarkedPageShowsError() throws Exception {
		app.server.getSettings().getJSONObject("epl").getJSONObject("data").put("isSecurePrint", 1);
		WebViewActivity web = openAtFirstPage(app);
		openMenu(web);
		tapMenuItem(web.getString(R.string.menu_print));
		dialogSaying(web.getString(R.string.error_msg5));
		assertNull(RecordingPrintManager.asked);
	}
}
