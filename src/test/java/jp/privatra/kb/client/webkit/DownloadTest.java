/*
 * Drives the app's download handling under Robolectric after AppLogin has signed in and opened the
 * web view. Page-driven tests feed a URL to the shadow WebView's download listener, web view
 * client or options menu, and answer the confirmation dialog. They then read the outcome from the
 * latest toast, the next started activity, or the bytes in the public Downloads directory, which
 * are compared with AppLogin.served for that URL. The other tests call EMFileDownloadInfo and
 * EMFileDownloader directly to pin the naming, numbering and extension rules.
 */
package jp.privatra.kb.client.webkit;

import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.idleUntil;
import static jp.privatra.kb.client.ScreenSteps.ok;
import static jp.privatra.kb.client.ScreenSteps.press;
import static jp.privatra.kb.client.WebViewActivity.getCurrentWebView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import jp.privatra.kb.client.AppLogin;
import jp.privatra.kb.client.ScreenSteps;
import jp.privatra.kb.client.PdfRendererActivity;
import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewActivity;

/** Download a file the page links to; the file name, extension and intercept rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String LOGO = "http://intra.example/img/logo.png";
	private static final String CSV = "http://intra.example/docs/list.csv";

	@Rule
	public final AppLogin app = new AppLogin();
	private WebViewActivity web;
	private File downloads;

	@Before
	public void setUp() throws Exception {
		downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
	}

	private void logIn() throws Exception {
		web = app.openWebView();
		// Clears toasts raised while logging in, so toast() waits for one caused by the test
		// itself.
		ShadowToast.reset();
	}

	private void toast(int id) throws Exception {
		// Waits for any toast and then checks the latest, so a caller must reset ShadowToast
		// before the step that should raise it.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(web.getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveOfPageDownloadPutsFileFromRelayIntoDownloads() throws Exception {
		logIn();
		// An existing logo.png forces the saved copy to take the numbered name logo (1).png.
		Files.write(new File(downloads, "logo.png").toPath(), new byte[] {1});
		shadowOf(getCurrentWebView()).getDownloadListener().onDownloadStart(LOGO, "UA",
				"attachment; filename=\"logo.png\"", "image/png", 74);

		ok(await("ファイルをダウンロードしますか？"));

		toast(R.string.toast_message_filedownload_success);
		assertArrayEquals(AppLogin.served(LOGO), Files.readAllBytes(new File(downloads, "logo (1).png").toPath()));
	}

	@Test
	public void openOfInterceptedFileAlsoStartsViewer() throws Exception {
		logIn();
		WebView view = getCurrentWebView();
		// Intercept returns null for the CSV, which leaves the request to the WebView, while it
		// still raises the confirmation dialog.
		assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, CSV));

		// The neutral button is the open choice, which the test expects to end in an ACTION_VIEW
		// intent whose data path holds the fetched bytes.
		press(await("ファイルをダウンロードしますか？"), DialogInterface.BUTTON_NEUTRAL);

		// The viewer starts later, so wait with peek, which leaves the intent queued for
		// getNextStartedActivity.
		idleUntil(() -> shadowOf(web).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("text/csv", viewer.getType());
		assertArrayEquals(AppLogin.served(CSV), Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
	}

	@Test
	public void menuDownloadSavesDisplayedImage() throws Exception {
		logIn();
		getCurrentWebView().loadUrl(LOGO);
		ScreenSteps.menuKey(web, web.getString(R.string.menu_file_download));

		toast(R.string.toast_message_filedownload_success);
		assertArrayEquals(AppLogin.served(LOGO), Files.readAllBytes(new File(downloads, "logo.png").toPath()));
	}

	@Test
	public void typeNotAllowedOrUrlOutsideListsIsRefused() throws Exception {
		logIn();
		// One case is refused by its MIME type and the other by its host, which is not
		// intra.example.
		String[][] refused = {{"http://intra.example/docs.html", "text/html"}, {"http://other.example/list.csv", "text/csv"}};
		for (String[] r : refused) {
			// Reset on each round, so the second toast() waits for its own error toast and not the
			// first one.
			ShadowToast.reset();
			shadowOf(getCurrentWebView()).getDownloadListener().onDownloadStart(r[0], "UA", null, r[1], 10);
			ok(await("ファイルをダウンロードしますか？"));
			toast(R.string.toast_message_filedownload_error);
		}
		assertEquals(0, downloads.list().length);
	}

	@Test
	public void fileNameComesFromDispositionElseUrl() {
		EMFileDownloadInfo info = new EMFileDownloadInfo().setUrl("http://h/p/doc.pdf?x=1#y");
		assertEquals("doc.pdf", info.getFileName());
		// A Content-Disposition filename is percent-decoded, so a%20b.pdf becomes a b.pdf, and it
		// wins over the name taken from the URL.
		assertEquals("a b.pdf", info.setContentDisposition("attachment; filename=\"a%20b.pdf\"").getFileName());
		// When both are present, filename* wins over filename, and its charset label is matched
		// without regard to case.
		assertEquals("資料.pdf", info.setContentDisposition(
				"attachment; filename=\"x.pdf\"; filename*=utf-8''%E8%B3%87%E6%96%99.pdf").getFileName());
		assertEquals("資料.pdf", info.setContentDisposition("attachment; filename*=UTF-8''%E8%B3%87%E6%96%99.pdf").getFileName());
	}

	@Test
	public void existingNamesGetNumberAndPathsStayInDownloads() throws Exception {
		new File(downloads, "r.pdf").createNewFile();
		new File(downloads, "r (1).pdf").createNewFile();
		new File(downloads, "readme").createNewFile();
		// Numbering takes the first free n: r.pdf and r (1).pdf exist, so the result is r (2).pdf,
		// and a name with no extension gets the number at its end.
		assertEquals(new File(downloads, "r (2).pdf").getPath(), EMFileDownloader.getDownloadFilePath("r.pdf"));
		assertEquals(new File(downloads, "readme (1)").getPath(), EMFileDownloader.getDownloadFilePath("readme"));
		// A name that would climb out of Downloads with .. gives null instead of a path.
		assertNull(EMFileDownloader.getDownloadFilePath("../x.pdf"));
	}

	@Test
	public void onlyListedExtensionsAreAllowed() {
		EMFileDownloader downloader = new EMFileDownloader(null);
		// The extension comes from the URL path only and is compared without regard to case:
		// B.XLSX passes although the query ends in .png, and b.pdf.exe is judged by its last
		// extension.
		assertTrue(downloader.allowFileExtension("http://h/a/B.XLSX?x=1.png#y"));
		assertFalse(downloader.allowFileExtension("http://h/a/b.png"));
		assertFalse(downloader.allowFileExtension("http://h/a/b.pdf.exe"));
	}

	@Test
	public void interceptsPdfAndListedFilesOnly() throws Exception {
		logIn();
		WebView view = getCurrentWebView();
		// A PDF with an upper-case extension and a query is not loaded by the WebView; it opens
		// PdfRendererActivity with the full URL as pdf_renderer_url.
		assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://intra.example/docs/Sample.PDF?p=2"));
		Intent pdf = shadowOf(web).getNextStartedActivity();
		assertEquals(PdfRendererActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals("http://intra.example/docs/Sample.PDF?p=2", pdf.getStringExtra("pdf_renderer_url"));

		for (String url : new String[] {"http://other.example/list.csv", "http://intra.example/docs.html"}) {
			shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
		}
		ScreenSteps.idle();
		assertNull(shadowOf(web).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
