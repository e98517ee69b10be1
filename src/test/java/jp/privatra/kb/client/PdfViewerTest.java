/*
 * Follows a PDF link from the web view to the PDF screen. After the download question it checks
 * for a fragment tagged pdf_renderer whose argument names a local file holding the served bytes,
 * plus a copy in the public Downloads folder. Further tests cover reading an offline copy with the
 * server stopped, keeping the file across rotation, and closing on cancel. PdfRenderer is shadowed
 * to fail when built, so page rendering itself is never reached.
 */
package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.idleUntil;
import static jp.privatra.kb.client.ScreenSteps.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The PDF viewer. PdfRenderer does not run here, so the test ends at the fragment and its file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfViewerTest.NoPdfRenderer.class)
public class PdfViewerTest {

	/** STAND-IN for the host's PdfRenderer, which Robolectric cannot run: it fails to open as on an unreadable file. */
	@Implements(PdfRenderer.class)
	public static class NoPdfRenderer {
		/**
		 * Robolectric runs this in place of the real constructor, so every new PdfRenderer throws,
		 * as it would for a file that cannot be read.
		 */
		@Implementation
		protected void __constructor__(ParcelFileDescriptor input) throws IOException {
			throw new IOException("no PdfRenderer under Robolectric");
		}
	}

	/**
	 * The URL the download is started for; its last path segment gives the saved name sample.pdf.
	 */
	private static final String PDF = "http://intra.example/docs/sample.pdf";

	@Rule
	public final AppLogin app = new AppLogin();

	/** Logs in, lets the page's PDF link reach the download listener and opens the screen it starts. */
	private ActivityController<PdfRendererActivity> openPdfLink() throws Exception {
		WebViewActivity web = app.openWebView();
		// Calls the web view's download listener as the WebView would for a link: URL, user agent,
		// no content disposition, the PDF MIME type and a length.
		shadowOf(WebViewActivity.webView).getDownloadListener().onDownloadStart(PDF, "UA", null, "application/pdf", 581);
		Intent next = shadowOf(web).getNextStartedActivity();
		// The listener must start the PDF screen rather than anything else.
		assertEquals(PdfRendererActivity.class.getName(), next.getComponent().getClassName());
		// Builds and resumes the PDF screen with the listener's intent, so its download question
		// appears.
		return Robolectric.buildActivity(PdfRendererActivity.class, next).setup();
	}

	private void openShowsFragmentWithFileAndSavesCopy(PdfRendererActivity pdf) throws Exception {
		// The neutral button goes on to open the file; cancelCloses presses the negative one
		// instead.
		press(await("ファイルをダウンロードしますか？"), DialogInterface.BUTTON_NEUTRAL);
		// The fragment is added after background work, so the test waits for the tag to appear.
		idleUntil(() -> pdf.getFragmentManager().findFragmentByTag("pdf_renderer") != null);

		// The bytes the test server serves for the URL, compared with both the shown file and the
		// saved copy.
		byte[] sample = AppLogin.served(PDF);
		Fragment shown = pdf.getFragmentManager().findFragmentByTag("pdf_renderer");
		assertTrue(shown instanceof PdfRendererFragment);
		// The bundle_pdf_url argument holds a local file path, not the URL.
		assertArrayEquals(sample, Files.readAllBytes(new File(shown.getArguments().getString("bundle_pdf_url")).toPath()));
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		assertArrayEquals(sample, Files.readAllBytes(new File(downloads, "sample.pdf").toPath()));
	}

	@Test
	public void openFetchesThroughRelayAndShowsFragment() throws Exception {
		openShowsFragmentWithFileAndSavesCopy(openPdfLink().get());
	}

	@Test
	public void openUsesOfflineCopyFirst() throws Exception {
		// Lists the PDF among the menu's contents; the server is then stopped before the question
		// is answered, so the same bytes can only come from a copy taken earlier.
		app.server.getSettings().getJSONObject("menu").getJSONObject("data").getJSONArray("contents").put(PDF);
		PdfRendererActivity pdf = openPdfLink().get();
		app.stop();
		openShowsFragmentWithFileAndSavesCopy(pdf);
	}

	@Test
	public void rotationKeepsTheShownFile() throws Exception {
		ActivityController<PdfRendererActivity> pdf = openPdfLink();
		openShowsFragmentWithFileAndSavesCopy(pdf.get());
		RuntimeEnvironment.setQualifiers("+land");
		// Switching to landscape and applying the change recreates the activity; the fragment
		// found afterwards must still name an existing file.
		pdf.configurationChange();
		Fragment shown = pdf.get().getFragmentManager().findFragmentByTag("pdf_renderer");
		assertTrue(new File(shown.getArguments().getString("bundle_pdf_url")).isFile());
	}

	@Test
	public void cancelCloses() throws Exception {
		PdfRendererActivity pdf = openPdfLink().get();
		press(await("ファイルをダウンロードしますか？"), DialogInterface.BUTTON_NEGATIVE);
		// Finishing follows the dialog's callback, so the test waits for it.
		idleUntil(pdf::isFinishing);
	}
}
