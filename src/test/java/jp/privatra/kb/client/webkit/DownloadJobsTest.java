package jp.privatra.kb.client.webkit;

import static jp.privatra.kb.client.UserSettingJobsTest.dialogSaying;
import static jp.privatra.kb.client.UserSettingJobsTest.idleUntil;
import static jp.privatra.kb.client.UserSettingJobsTest.openAtFirstPage;
import static jp.privatra.kb.client.UserSettingJobsTest.openMenu;
import static jp.privatra.kb.client.UserSettingJobsTest.tapMenuItem;
import static jp.privatra.kb.client.UserSettingJobsTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import jp.privatra.kb.client.AppLogin;
import jp.privatra.kb.client.PdfRendererActivity;
import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewActivity;

/** J9: download a file the page links to; the file name, extension and intercept rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	private static final String LOGO = "http://intra.example/img/logo.png";
	private static final String CSV = "http://intra.example/docs/list.csv";

	private AppLogin app;
	private WebViewActivity web;
	private File downloads;

	@Before
	public void setUp() throws Exception {
		downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
	}

	@After
	public void tearDown() {
		if (app != null) {
			app.stop();
		}
	}

	private void logIn() throws Exception {
		app = new AppLogin();
		web = openAtFirstPage(app);
		ShadowToast.reset();
	}

	private static byte[] standIn(String path) throws Exception {
		return Files.readAllBytes(new File("stubs/server/contents/intra.example/" + path).toPath());
	}

	private void toast(int id) throws InterruptedException {
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(web.getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveOfPageDownloadPutsFileFromRelayIntoDownloads() throws Exception {
		logIn();
		Files.write(new File(downloads, "logo.png").toPath(), new byte[] {1});
		shadowOf(webView()).getDownloadListener().onDownloadStart(LOGO, "UA",
				"attachment; filename=\"logo.png\"", "image/png", 74);

		AlertDialog ask = dialogSaying("ファイルをダウンロードしますか？");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		toast(R.string.toast_message_filedownload_success);
		assertArrayEquals(standIn("img/logo.png"), Files.readAllBytes(new File(downloads, "logo (1).png").toPath()));
	}

	@Test
	public void openOfInterceptedFileAlsoStartsViewer() throws Exception {
		logIn();
		WebView view = webView();
		assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, CSV));

		dialogSaying("ファイルをダウンロードしますか？").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		idleUntil(() -> shadowOf(web).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("text/csv", viewer.getType());
		assertArrayEquals(standIn("docs/list.csv"), Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
	}

	@Test
	public void menuDownloadSavesDisplayedImage() throws Exception {
		logIn();
		webView().loadUrl(LOGO);
		openMenu(web);
		tapMenuItem(web.getString(R.string.menu_file_download));

		toast(R.string.toast_message_filedownload_success);
		assertArrayEquals(standIn("img/logo.png"), Files.readAllBytes(new File(downloads, "logo.png").toPath()));
	}

	@Test
	public void typeNotAllowedOrUrlOutsideListsIsRefused() throws Exception {
		logIn();
		String[][] refused = {{"http://intra.example/docs.html", "text/html"}, {"http://other.example/list.csv", "text/csv"}};
		for (String[] r : refused) {
			ShadowToast.reset();
			shadowOf(webView()).getDownloadListener().onDownloadStart(r[0], "UA", null, r[1], 10);
			dialogSaying("ファイルをダウンロードしますか？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			toast(R.string.toast_message_filedownload_error);
		}
		assertEquals(0, downloads.list().length);
	}

	@Test
	public void fileNameComesFromDispositionElseUrl() {
		EMFileDownloadInfo info = new EMFileDownloadInfo().setUrl("http://h/p/doc.pdf?x=1#y");
		assertEquals("doc.pdf", info.getFileName());
		assertEquals("a b.pdf", info.setContentDisposition("attachment; filename=\"a%20b.pdf\"").getFileName());
		assertEquals("資料.pdf", info.setContentDisposition(
				"attachment; filename=\"x.pdf\"; filename*=utf-8''%E8%B3%87%E6%96%99.pdf").getFileName());
	}

	@Test
	public void existingNamesGetNumberAndPathsStayInDownloads() throws Exception {
		new File(downloads, "r.pdf").createNewFile();
		new File(downloads, "r (1).pdf").createNewFile();
		new File(downloads, "readme").createNewFile();
		assertEquals(new File(downloads, "r (2).pdf").getPath(), EMFileDownloader.getDownloadFilePath("r.pdf"));
		assertEquals(new File(downloads, "readme (1)").getPath(), EMFileDownloader.getDownloadFilePath("readme"));
		assertNull(EMFileDownloader.getDownloadFilePath("../x.pdf"));
	}

	@Test
	public void onlyListedExtensionsAreAllowed() {
		EMFileDownloader downloader = new EMFileDownloader(null);
		assertTrue(downloader.allowFileExtension("http://h/a/B.XLSX?x=1.png#y"));
		assertFalse(downloader.allowFileExtension("http://h/a/b.png"));
		assertFalse(downloader.allowFileExtension("http://h/a/b.pdf.exe"));
	}

	@Test
	public void interceptsPdfAndListedFilesOnly() throws Exception {
		logIn();
		WebView view = webView();
		assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://intra.example/docs/Sample.PDF?p=2"));
		Intent pdf = shadowOf(web).getNextStartedActivity();
		assertEquals(PdfRendererActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals("http://intra.example/docs/Sample.PDF?p=2", pdf.getStringExtra("pdf_renderer_url"));

		for (String url : new String[] {"http://other.example/list.csv", "http://intra.example/docs.html"}) {
			shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(web).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
