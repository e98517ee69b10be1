/*
 * Handles WebView resource requests. Two URLs taken from string resources (a script and a
 * stylesheet) are served from local files listed in the entry page's path list. PDF links open in
 * PdfRendererActivity, after a session is set up when needed, and downloadable file URLs go to a
 * download confirmation. Every other request goes to the parent client. HBS_URL and HBS_CSS_URL
 * are static and set by each constructor call, so all instances share the values from the most
 * recently built one. For the PDF and download cases the method returns null and stops the view's
 * loading on the UI thread.
 */
package jp.privatra.kb.client.webkit;

import android.content.Intent;
import android.os.Handler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jp.privatra.kb.client.PdfRendererActivity;
import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.agent.EMAgentSettings;
import jp.privatra.kb.client.common.ContentsPath;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.util.Log;

public class EMWebViewClientLollipop extends EMWebViewClient {

    private static String HBS_URL;
    private static String HBS_CSS_URL;

    /**
     * コンストラクタ
     * @param activity 呼び出し元のActivity
     * @param handler ハンドラ
     */
    public EMWebViewClientLollipop(WebViewActivity activity, Handler handler) {
        super(activity, handler);

        // Loaded here and compared exactly (case-sensitive) in shouldInterceptRequest.
        HBS_URL = activity.getResources().getString(R.string.hbs_js_url);
        HBS_CSS_URL = activity.getResources().getString(R.string.hbs_css_url);
    }

    /**
     * リソース要求を横取りするか選択する。
     * 横取りが許可されているリソースのみ横取りを行う。
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
        Log.e("EMWebViewClient", "[Called] shouldInterceptRequest(view=" + view + ", url=" + url + ")");

        WebResourceResponse wrr = null;

        // The length test is a cheap pre-check, and equals still decides the match. Only these two
        // URLs are looked up in the local path list.
        if (url.length() == HBS_URL.length() && url.equals(HBS_URL)) {
            wrr = loadLocalContents(view, url);
        } else if (url.length() == HBS_CSS_URL.length() && url.equals(HBS_CSS_URL)) {
            wrr = loadLocalContents(view, url);
        } else {
            String tmpUrl = url;

            int index = tmpUrl.indexOf("?");
            if (index != -1) {
                tmpUrl = tmpUrl.substring(0, index);
            }
            index = tmpUrl.indexOf("#");
            if (index != -1) {
                tmpUrl = tmpUrl.substring(0, index);
            }
            tmpUrl = tmpUrl.toLowerCase();


            // Intercepts only URLs not marked as ignored that are either PDFs or have an allowed
            // extension and pass one of the three URLChecker tests. Those tests use the full url,
            // not the trimmed tmpUrl.
            if (!activity.isIgnoreUrl(url) && (tmpUrl.endsWith(".pdf")
                                   || (activity.allowFileExtension(url)
                                        && (URLChecker.hasContents(url)
                                            || URLChecker.isAccept(url)
                                            || URLChecker.isAllowedExtPage(url))))) {
            if (tmpUrl.endsWith(".pdf")) {
                // With a valid session the renderer activity gets the URL directly. Otherwise
                // connectSessionLoadPDF is asked to set up the session first.
                if (URLChecker.checkSession(url)) {
                    Intent intent = new Intent(activity, PdfRendererActivity.class);
                    intent.putExtra(PdfRendererActivity.INTENT_EXTRA_DATA_PDF_RENDERER_URL, url);
                    activity.startActivity(intent);
                } else {
                    connectSessionLoadPDF(url);
                }
                // shouldInterceptRequest runs off the UI thread, so WebView calls such as
                // stopLoading are posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.stopLoading();
                    }
                });
            } else if (activity.allowFileExtension(url)) {
                // A non-PDF match reaches here only when allowFileExtension is true. The file is
                // not loaded in the WebView; the user is asked to confirm the download instead.
                activity.confirmFileDownload(url);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.stopLoading();
                    }
                });
            }
        } else {
            wrr = super.shouldInterceptRequest(view, url);
        }
    }
        // Null lets the WebView fetch the resource itself. In the PDF and download cases, that
        // fetch is cut off by stopLoading.
        return wrr;
    }

    /**
     * Finds the first ContentsPath whose path equals url, ignoring case, and reads that entry's
     * local file fully into memory. Returns null when the list is null, nothing matches, or any
     * exception occurs.
     */
    public WebResourceResponse loadLocalContents(WebView view, String url) {

        Log.d("EMWebViewClient", "loadLocalContents(view=" + view + ", url=" + url + ")");

        WebResourceResponse wrr = null;

        FileInputStream fis = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ContentsPath contentPath = null;

        //バイトストリームの取得
        byte[] b = new byte[8192];
        int ret;

        try {
            ArrayList<ContentsPath> pathList = EMAgentSettings.getEntryPage().getPathList();

            if (pathList != null) {
                for (ContentsPath pathSet : pathList) {
                    String file = pathSet.getPath();
                    // The length comparison screens out most entries before the case-insensitive
                    // compare.
                    if (url.length() == file.length() && url.equalsIgnoreCase(file)) {
                        contentPath = pathSet;
                        break;
                    }
                }

                if (contentPath != null) {
                    String filename = contentPath.getLocalPath();

                    fis = new FileInputStream(new File(filename));

                    baos = new ByteArrayOutputStream();
                    // Reads in 8192-byte chunks until read returns -1, so a file of any size is
                    // copied whole.
                    while ((ret = fis.read(b)) >= 0) {
                        baos.write(b, 0, ret);
                    }
                    // MIME type and encoding are left null; only the bytes are supplied.
                    wrr = new WebResourceResponse(null, null, new ByteArrayInputStream(baos.toByteArray()));
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get null and the WebView loads the URL
            // normally.
            Log.e("EMWebViewClient", "loadLocalContents() Exception=" + e.toString());
        } finally {
            // Both streams are closed whether or not reading succeeded; a failure while closing is
            // only logged.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                Log.e("EMWebViewClient", "loadLocalContents() Exception=" + e.toString());
            }
        }

        return wrr;
    }
}
