/*
 * Shows a PDF one page at a time. onCreateView builds an image area above a bar with previous and
 * next buttons and a page counter, opens the file named by the bundle_pdf_url argument read-only,
 * and shows page 0. showPage renders a page into a screen-wide bitmap and updates the counter and
 * buttons, and the buttons call it again with the neighbouring index. The renderer and file
 * descriptor stay open while the view exists and are closed in onDestroyView.
 */
package jp.privatra.kb.client;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.privatra.kb.client.util.Log;

/**
 * 引数 bundle_pdf_url のPDFファイルを1ページずつ表示する(前へ・次へ)。
 */
public class PdfRendererFragment extends Fragment {
	private static final String TAG = "PdfRendererFragment";

	/**
	 * Opened in onCreateView and closed after the renderer in onDestroyView. Both stay null if
	 * opening fails.
	 */
	private ParcelFileDescriptor fileDescriptor = null;
	private PdfRenderer pdfRenderer = null;
	/**
	 * Zero-based index of the page on screen; the buttons step from it.
	 */
	private int pageIndex = 0;

	private ImageView imageView;
	private TextView pageText;
	private Button prevButton;
	private Button nextButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreateView()");
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.LTGRAY);

		imageView = new ImageView(getActivity());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A height of 0 with weight 1 gives the image all the height the bar does not use.
		layout.addView(imageView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(getActivity());
		prevButton = new Button(getActivity());
		prevButton.setText("前へ");
		pageText = new TextView(getActivity());
		pageText.setGravity(Gravity.CENTER);
		nextButton = new Button(getActivity());
		nextButton.setText("次へ");
		bar.addView(prevButton);
		// Weight 1 lets the counter fill the width between the two buttons.
		bar.addView(pageText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		bar.addView(nextButton);
		layout.addView(bar);

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(pageIndex - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(pageIndex + 1);
			}
		});

		try {
			// If the argument is missing, the file cannot be opened, or it is not a PDF, the error
			// is only logged and the layout is returned without a page.
			File file = new File(getArguments().getString("bundle_pdf_url"));
			fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			pdfRenderer = new PdfRenderer(fileDescriptor);
			showPage(0);
		} catch (Exception e) {
			Log.e(TAG, "PRFR0001", e.toString());
		}
		return layout;
	}

	/**
	 * 指定ページを画面の幅に合わせて描画する
	 */
	private void showPage(int index) {
		pageIndex = index;
		PdfRenderer.Page page = pdfRenderer.openPage(index);
		int width = getResources().getDisplayMetrics().widthPixels;
		// The height keeps the page's aspect ratio at full screen width. For example, a 612 by 792
		// page on a 1080 pixel wide screen gives 1080 * 792 / 612 = 1397 pixels, because integer
		// division drops the fraction.
		int height = width * page.getHeight() / page.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Filled white first so that areas the page leaves unpainted show white instead of
		// transparency.
		bitmap.eraseColor(Color.WHITE);
		page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		// PdfRenderer allows only one open page at a time, so the next showPage could not open a
		// page while this one stayed open.
		page.close();

		imageView.setImageBitmap(bitmap);
		int count = pdfRenderer.getPageCount();
		pageText.setText((index + 1) + " / " + count);
		// The buttons are disabled at the ends, so showPage only gets indexes inside 0..count-1.
		// On page 1 of 5 the counter reads 1 / 5, previous is off and next is on.
		prevButton.setEnabled(index > 0);
		nextButton.setEnabled(index < count - 1);
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "[Called] onDestroyView()");
		super.onDestroyView();
		try {
			// The renderer is closed before the descriptor it reads from. Both are set to null, so
			// a second call does nothing.
			if (pdfRenderer != null) {
				pdfRenderer.close();
				pdfRenderer = null;
			}
			if (fileDescriptor != null) {
				fileDescriptor.close();
				fileDescriptor = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "PRFR0002", e.toString());
		}
	}
}
