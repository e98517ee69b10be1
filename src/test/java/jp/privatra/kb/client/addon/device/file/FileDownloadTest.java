/*
 * Drives the page's _file_download JavaScript interface inside a logged-in WebViewActivity and
 * reads the results the interface reports back. It reports them by loading a javascript: URL that
 * calls the page's download callback with a JSON argument. Each test calls downloadFile with a
 * JSON request. The callback helper then waits for that URL, parses its JSON and checks the result
 * code, the echoed URL, the headers and the bytes written to the public Downloads directory.
 * Between calls, tests load about:blank so that the next wait cannot be satisfied by the previous
 * callback.
 */
package jp.privatra.kb.client.addon.device.file;

import static jp.privatra.kb.client.ScreenSteps.idleUntil;
import static jp.privatra.kb.client.WebViewActivity.getCurrentWebView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import jp.privatra.kb.client.AppLogin;
import jp.privatra.kb.client.ScreenSteps;
import jp.privatra.kb.client.WebViewActivity;

/** The page's download API (_file_download). */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

	private static final String CSV = "http://intra.example/docs/list.csv";
	private static final String PDF = "http://intra.example/docs/sample.pdf";
	/**
	 * Prefix of the URL that a finished request loads; callback() waits for it and cuts it off to
	 * reach the JSON.
	 */
	private static final String CALLBACK = "javascript:HBS.File.V2.downloadCallback(";

	@Rule
	public final AppLogin app = new AppLogin();
	private WebViewActivity web;
	private FileDownload api;

	@Before
	public void setUp() throws Exception {
		web = app.openWebView();
		// The interface object is taken from the WebView under the name the page uses, so the
		// tests call the same object the page would.
		api = (FileDownload) shadowOf(getCurrentWebView()).getJavascriptInterface("_file_download");
	}

	/** The JSON the page's callback was given. */
	private JSONObject callback() throws Exception {
		// Downloads finish off the test thread, so this idles until the last loaded URL has become
		// a callback URL.
		idleUntil(() -> String.valueOf(shadowOf(getCurrentWebView()).getLastLoadedUrl()).startsWith(CALLBACK));
		String js = shadowOf(getCurrentWebView()).getLastLoadedUrl();
		// Drops the prefix and the last two characters, leaving only the JSON argument.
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
		byte[] sample = AppLogin.served(CSV);
		// Assumes the Downloads directory holds only this one file, which is true for a single
		// download in a fresh test environment.
		assertArrayEquals(sample, Files.readAllBytes(downloads.listFiles()[0].toPath()));
	}

	@Test
	public void refusedCallLeavesNothingToTheNext() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// A PUT request is refused with 98, and the next test step checks that this refusal leaves
		// no state behind to block a later GET.
		api.downloadFile("{\"url\":\"" + CSV + "\",\"method\":\"PUT\"}");
		assertEquals(98, callback().getInt("resultCode"));

		// Clears the last loaded URL; otherwise callback() would return at once with the previous
		// 98 result.
		getCurrentWebView().loadUrl("about:blank");
		api.downloadFile("{\"url\":\"" + CSV + "\"}");
		assertEquals(200, callback().getInt("resultCode"));
		assertArrayEquals(AppLogin.served(CSV), Files.readAllBytes(downloads.listFiles()[0].toPath()));

		getCurrentWebView().loadUrl("about:blank");
		// A request with no url is also answered with 98.
		api.downloadFile("{}");
		assertEquals(98, callback().getInt("resultCode"));
	}

	@Test
	public void callDuringADownloadIsRefused() throws Exception {
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		api.downloadFile("{\"url\":\"" + PDF + "\"}");
		// Issued while the PDF download is still running, so it is rejected at once and
		// synchronously, without waiting.
		api.downloadFile("{\"url\":\"" + CSV + "\"}");
		assertTrue(shadowOf(getCurrentWebView()).getLastLoadedUrl().contains("state error : Starting"));
		// Waits for the first download's 200 result; its onlineUrl shows that the running PDF
		// download was not replaced by the refused request.
		idleUntil(() -> shadowOf(getCurrentWebView()).getLastLoadedUrl().contains("\"resultCode\":200"));
		assertEquals(PDF, callback().getString("onlineUrl"));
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
		// With the network off, the URL passes the list check and the request fails with 3.
		ScreenSteps.offline(web);
		api.downloadFile("{\"url\":\"" + CSV + "\"}");
		assertEquals(3, callback().getInt("resultCode"));
	}

	@Test
	public void ignoredUrlIsNotIntercepted() throws Exception {
		// Every URL under this prefix is meant to be left to the WebView. The test expects no
		// started activity and no showing dialog, which shows that neither request was taken over
		// as a download.
		api.setIgnoreDownloadURL("http://intra.example/docs/");
		WebView view = getCurrentWebView();
		shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://intra.example/docs/sample.pdf");
		shadowOf(view).getWebViewClient().shouldInterceptRequest(view, CSV);
		ScreenSteps.idle();
		assertNull(shadowOf(web).getNextStartedActivity());
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(last == null || !last.isShowing());
	}
}
