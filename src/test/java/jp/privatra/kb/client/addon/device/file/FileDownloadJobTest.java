package jp.privatra.kb.client.addon.device.file;

import static jp.privatra.kb.client.UserSettingJobsTest.idleUntil;
import static jp.privatra.kb.client.UserSettingJobsTest.openAtFirstPage;
import static jp.privatra.kb.client.UserSettingJobsTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import jp.privatra.kb.client.AppLogin;
import jp.privatra.kb.client.WebViewActivity;

/** J11: the page's download API (_file_download). */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadJobTest {

	private static final String CSV = "http://intra.example/docs/list.csv";
	private static final String CALLBACK = "javascript:HBS.File.V2.downloadCallback(";

	private AppLogin app;
	private WebViewActivity web;
	private FileDownload api;

	@Before
	public void setUp() throws Exception {
		app = new AppLogin();
		web = openAtFirstPage(app);
		api = (FileDownload) shadowOf(webView()).getJavascriptInterface("_file_download");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** The JSON the page's callback was given. */
	private JSONObject callback() throws Exception {
		idleUntil(() -> String.valueOf(shadowOf(webView()).getLastLoadedUrl()).startsWith(CALLBACK));
		String js = shadowOf(webView()).getLastLoadedUrl();
		return new JSONObject(js.substring(CALLBACK.length(), js.length() - 2));
	}

	@Test
	public void fileArrivesAndCallbackGets200() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		api.downloadFile("{\"url\":\"" + CSV + "\"}");

		JSONObject result = callback();
		assertEquals(200, result.getInt("resultCode"));
		assertEquals(CSV, result.getString("onlineUrl"));
		assertEquals("application/octet-stream", result.getJSONObject("header").getString("Content-type"));
		byte[] sample = Files.readAllBytes(new File("stubs/server/contents/intra.example/docs/list.csv").toPath());
		assertArrayEquals(sample, Files.readAllBytes(downloads.listFiles()[0].toPath()));
	}

	@Test
	public void badJsonGives98() throws Exception {
		api.downloadFile("{url:");
		assertEquals(98, callback().getInt("resultCode"));
	}

	@Test
	public void urlOutsideListsGives2() throws Exception {
		api.downloadFile("{\"url\":\"http://other.example/list.csv\"}");
		assertEquals(2, callback().getInt("resultCode"));
	}

	@Test
	public void offlineGives3() throws Exception {
		shadowOf((ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		api.downloadFile("{\"url\":\"" + CSV + "\"}");
		assertEquals(3, callback().getInt("resultCode"));
	}

	@Test
	public void ignoredUrlIsNotIntercepted() throws Exception {
		api.setIgnoreDownloadURL("http://intra.example/docs/");
		WebView view = webView();
		shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://intra.example/docs/sample.pdf");
		shadowOf(view).getWebViewClient().shouldInterceptRequest(view, CSV);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(web).getNextStartedActivity());
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(last == null || !last.isShowing());
	}
}
