/*
 * Receives WebView download requests and routes them: a PDF whose URL passes any of the three
 * URLChecker tests is shown in the app by PdfRendererActivity on Lollipop or later, and every
 * other download is handed to the hosting WebViewActivity for confirmation.
 */
package jp.privatra.kb.client.webkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.DownloadListener;

import jp.privatra.kb.client.PdfRendererActivity;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.net.URLChecker;

/**
 * Elimunity　Mobile用のダウンロードリスナー
 */
public class EMDownloadListener implements DownloadListener
{
    /**
     * アクティビティ
     */
    Activity activity = null;

    /**
     * コンストラクタ
     * @param activity アクティビティ
     */
    public EMDownloadListener(Activity activity)
    {
        // The activity must be a WebViewActivity, since onDownloadStart casts it to reach
        // confirmFileDownload for any non-PDF download.
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength)
    {
        // The MIME type match is exact and case-sensitive; an accepted PDF on an older OS version
        // starts nothing and never reaches the confirmation branch.
        if (mimetype.equals("application/pdf") && (URLChecker.hasContents(url) || URLChecker.isAccept(url) || URLChecker.isAllowedExtPage(url))) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // 許可されたPDFはダウンロードせずにアプリ内で表示する
                Intent intent = new Intent(activity, PdfRendererActivity.class);
                intent.putExtra(PdfRendererActivity.INTENT_EXTRA_DATA_PDF_RENDERER_URL, url);
                intent.putExtra(PdfRendererActivity.INTENT_EXTRA_DATA_PDF_RENDERER_CONTENT_DISPOSITION, contentDisposition);

                activity.startActivity(intent);
            }
        }
        else {
            ((WebViewActivity) activity).confirmFileDownload(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }
}
