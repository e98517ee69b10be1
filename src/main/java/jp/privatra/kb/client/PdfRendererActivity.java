/*
 * Lets the user download, view or skip a PDF whose URL arrives in the intent. A fresh start shows
 * a confirm dialog, and onDialogButtonClicked picks the path. The positive button hands the
 * download to WebViewActivity, and the negative button closes the screen. The neutral button runs
 * showPDF on a worker thread: it takes a local copy of the PDF (offline data first, HTTP second),
 * copies it to the download location, builds a PdfRendererFragment and posts its commit to the UI
 * thread. The fields pdfFragment and isCommit are shared between that thread and the lifecycle
 * callbacks, so a fragment built while the activity is paused waits in pdfFragment until onResume
 * commits it.
 */
package jp.privatra.kb.client;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import jp.privatra.kb.client.addon.device.util.ImageUtil;
import jp.privatra.kb.client.agent.EMAgentSettings;
import jp.privatra.kb.client.common.ContentsPath;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.security.AutofillSetting;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.FileUtil;
import jp.privatra.kb.client.util.Log;
import jp.privatra.kb.client.webkit.EMFileDownloadInfo;
import jp.privatra.kb.client.webkit.EMFileDownloader;

/**
 * Shows a PDF named by the intent URL after asking whether to download it. The local copy lives
 * under PDF_DIR_NAME in the app files directory, and that directory is emptied in onDestroy unless
 * the activity is only being recreated.
 */
public class PdfRendererActivity extends CommonActivity implements EMOnClickListener {

    private static final String TAG = "PdfRendererActivity";

    /**
     * PDF表示Fragmentに渡すExtraパラメータ（URL）
     */
    public static final String INTENT_EXTRA_DATA_PDF_RENDERER_URL = "pdf_renderer_url";

    /**
     * PDF表示Fragmentに渡すExtraパラメータ（content-disposition）
     */
    public static final String INTENT_EXTRA_DATA_PDF_RENDERER_CONTENT_DISPOSITION = "pdf_renderer_content_disposition";

    /**
     * PDF表示(Fragment)
     */
    public static final String FRAGMENT_PDF_RENDERER = "pdf_renderer";

    /**
     * ファイルダウンロード確認ダイアログ
     */
    private static final int DIALOG_ID_FILE_DOWNLOAD = 1;

    /**
     * handler
     */
    private Handler handler;

    /**
     * activity
     */
    private Activity activity;

    /**
     * Fragment built by showPDF and not yet committed. It is null before showPDF succeeds and
     * again once commitPDFFragment has added it.
     */
    private Fragment pdfFragment;

    /**
     * True from onResume until onPause. It starts true, so a commit posted before the first
     * onResume still runs at once.
     */
    private boolean isCommit = true;

    /**
     * （オフライン保存機能）Viewer ファイル取得系接続タイムアウト(millis秒）
     */
    private int connectTimeout = 180000;

    /**
     * （オフライン保存機能）Viewer ファイルダウンロード系接続タイムアウト(millis秒）
     */
    private int readTimeout = 300000;

    /**
     * プログレスバー
     */
    private ProgressBar pdfProgressBar;

    /**
     * PDFファイル保持ディレクトリ名
     */
    private static final String PDF_DIR_NAME = "kaisakuPdfDir";

    /**
     * mimetype(pdf)
     */
    private static final String MIMETYPE_PDF = "application/pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API O the layout resource is set directly. From O on, the inflated view first goes
        // through AutofillSetting before it becomes the content view.
        getActionBar().hide();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setContentView(R.layout.pdf_container);
        } else {
            View layout = getLayoutInflater().inflate(R.layout.pdf_container,null);
            AutofillSetting.disableAutofill(layout);

            setContentView(layout);
        }
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The activity and handler are what the worker threads and dialog callbacks use. The
        // handler is created here on the UI thread, so runnables posted to it run on the UI
        // thread.
        activity = this;
        handler = new Handler();

        // Only a fresh start asks the question. After recreation the framework restores the
        // fragment that was already added, so asking again would restart the download flow.
        if (savedInstanceState == null) {
            confirmFileDownload();
        }
        // Max 100 matches the whole percentages that setProgressValue receives. The secondary
        // progress is filled completely.
        pdfProgressBar = findViewById(R.id.pdf_progressbar);
        pdfProgressBar.setMax(100);
        pdfProgressBar.setSecondaryProgress(100);
    }

    /**
     * PDF表示Fragmentをコミットする
     */
    private void commitPDFFragment() {
        // Adds the fragment under the FRAGMENT_PDF_RENDERER tag. Clearing the field afterwards
        // stops a second commit of the same instance when both onResume and the posted runnable
        // reach this method. A failing commit, such as one after state was saved, is only logged.
        try {
            if (pdfFragment != null) {
                getFragmentManager().beginTransaction().add(R.id.pdfcontainer, pdfFragment, FRAGMENT_PDF_RENDERER).commit();
                pdfFragment = null;
            }
        } catch (Exception e) {

            // 例外発生時
            // エラーコード、エラーログをLogクラスにより作成
            Log.e(TAG, "PRF0014", e.toString());
        }
    }

    /**
     * 進捗バーをインクリメントする
     * @param per 進捗バーの進捗率(0-100の間の数値)
     */
    public void setProgressValue(final int per) {

        // (UIスレッドから)プログレスバーにアクセスするスレッド
        Runnable r = new Runnable() {

            @Override
            public void run() {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // プログレスをセットする
                        pdfProgressBar.setProgress(per);
                    }
                });
            }
        };
        // Callers include the download worker thread. The thread started here only posts to
        // handler, so setProgress itself always runs on the UI thread.
        new Thread(r).start();
    }

    /**
     * オフライン保存データがあるかどうかキャッシュの有無をチェックする<br>
     *
     * @param urlStr URLパス
     * @param activity アクティビティ
     * @return url ファイルパス
     */
    private String getOfflineFileData(String urlStr, Activity activity) {

        // 戻り値
        String resultUrl = "";

        String targetUrl = urlStr;

        int findposition = targetUrl.indexOf("?");

        if (findposition != -1) {
            // 取得URLにクエリー形式のものがつけられている場合はカットする
            targetUrl = targetUrl.substring(0, findposition);
        }

        findposition = targetUrl.indexOf("#");

        if (findposition != -1) {
            // 取得URLにアンカー形式のものがつけられている場合はカットする
            targetUrl = targetUrl.substring(0, findposition);
        }

        // URLから写真保存ファイル名を得る
        String offlineSavefileName = ImageUtil.getPhotoFileName(Uri.parse(targetUrl), activity);

        // If ImageUtil finds no saved photo for the URL, the entry page's static content paths are
        // compared case-insensitively. The loop does not stop at a match, so the last matching
        // entry's local path wins.
        if ((offlineSavefileName == null) || (offlineSavefileName.length() == 0)) {

            // 写真のオフライン保存ファイル名を取得できなかった場合静的コンテンツオフライン保存ファイル名のチェックを実施
            ArrayList<ContentsPath> staticContentsSet = EMAgentSettings.getEntryPage().getPathList();

            if (staticContentsSet != null) {

                // 静的コンテンツをチェック
                for (ContentsPath pathSet : staticContentsSet) {

                    if (pathSet.getPath().equalsIgnoreCase(targetUrl)) {

                        // ローカルパスを取得
                        offlineSavefileName = pathSet.getLocalPath();
                    }
                }
            }
        }

        // オフライン保存ファイル名が取得されていた場合は、対応するファイルからURLを生成
        if ((offlineSavefileName != null) && (offlineSavefileName.length() > 0)) {

            // The offline file is copied into the PDF directory rather than used in place.
            // resultUrl stays empty when nothing matched or the copy failed, and showPDF reads
            // that as "fetch online".
            resultUrl = copyOfflineData(offlineSavefileName);
        }

        return resultUrl;
    }

    /**
     * オフラインデータをローカルにコピーする<br>
     *
     * @param sourcePath コピー元パス
     * @return url ファイルパス
     */
    private String copyOfflineData(String sourcePath) {

        // 戻り値
        String resultUrl = "";

        // ファイル名に使う現在時刻
        long photoTakeDate = System.currentTimeMillis();

        // コピー先パスを生成
        String fExtension = FileUtil.getFileExtension(sourcePath);
        // The name is the current time in milliseconds plus the source extension. At time 1234,
        // with getFileExtension returning "pdf", the copy is "1234.pdf" in the PDF directory.
        String outFileName = photoTakeDate + "." + fExtension;
        String outPath = getPdfDirectryPath(activity) + "/" + outFileName;

        // オフラインファイルをコピー
        try {
            // Only a true result from copyFile publishes the path. A false result or an exception
            // leaves the empty string.
            if (FileUtil.copyFile(sourcePath, outPath)) {

                // url作成
                resultUrl = outPath;
            }
        } catch (Exception e) {

            // 例外発生時
            // エラーコード、エラーログをLogクラスにより作成
            Log.e(TAG, "PRF0011", e.toString());
        }

        return resultUrl;
    }

    /**
     * オンラインからファイルを取得してローカルに保存する<br>
     *
     * @param urlStr URLパス
     * @param activity アクティビティ
     * @return url ファイルパス
     */
    private String getOnlineFileData(String urlStr, Activity activity) {

        Log.d(TAG, "[Called] getCouponData()");

        // 戻り値
        String resultUrl = "";

        try {

            // 取得成功フラグ
            boolean isSuccess = false;

            // 通信クラス
            HttpURLConnection httpConn = null;

            // エージェント経由
            Log.d(TAG, "エージェント経由送信");

            // エージェントをプロキシとして通信する
            SocketAddress sa = new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort());
            // The agent listens on localhost at its configured socket port and is used as an HTTP
            // proxy.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
            URL urlobj = new URL(urlStr);

            // URLs that URLChecker accepts go through the agent proxy, and allowed external pages
            // connect directly. Any other URL returns null, which showPDF treats the same as an
            // empty result.
            if (URLChecker.isAccept(urlStr)) {

                // 接続
                httpConn = (HttpURLConnection)urlobj.openConnection(proxy);

            } else if (URLChecker.isAllowedExtPage(urlStr)) {

                // 接続
                httpConn = (HttpURLConnection)urlobj.openConnection();

            } else {

                return null;
            }

            // リクエスト設定
            httpConn.setRequestMethod("GET");
            // Sends the same user-agent string as WebViewActivity.
            httpConn.setRequestProperty("user-agent", WebViewActivity.getUserAgentString());

            // APILevel14未満の端末ではCookieを個別に付加する
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                // Only below API 14 is the CookieManager cookie for the URL attached by hand. An
                // empty or missing cookie adds no header.
                String cookie = CookieManager.getInstance().getCookie(urlStr);

                if ((cookie != null) && (cookie.length() != 0)) {

                    httpConn.addRequestProperty("Cookie", cookie);
                }
            }

            // コネクションを閉じる設定とする
            httpConn.addRequestProperty("connection", "close");
            // Automatic redirects are off, so the 301/302 branch below resolves Location itself
            // and calls this method again.
            httpConn.setInstanceFollowRedirects(false);

            // The connect timeout is 180 s and the read timeout is 300 s, taken from the fields.
            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);

            // 接続を行う
            httpConn.connect();

            // レスポンスコードを取得
            int resultcode = httpConn.getResponseCode();

            // Header情報の取得
            Map<String, List<String>> responseHeader = httpConn.getHeaderFields();

            // ストリーム
            DataInputStream dataInStream = null;
            DataOutputStream dataOutStream = null;

            // Only 301 and 302 are followed. Other codes, including other redirects, fall through
            // to the error branch and return an empty string.
            if ((resultcode == HttpURLConnection.HTTP_MOVED_PERM) || (resultcode == HttpURLConnection.HTTP_MOVED_TEMP)) {

                // 301(HTTP_MOVED_PERM)、または302(HTTP_MOVED_TEMP)のときは、再度URLのGETを行う
                String newURL = httpConn.getHeaderField("Location");
                httpConn.disconnect();
                newURL = new URL(new URL(urlStr), newURL).toString();

                // Locationが相対パスの場合も元のURLを基準に解決したURLで取得する
                resultUrl = getOnlineFileData(newURL, activity);

            } else if (resultcode == HttpURLConnection.HTTP_OK) {

                // ファイル名に使う現在時刻
                long photoTakeDate = System.currentTimeMillis();

                // Content-Typeを取得
                List<String> contentsType = responseHeader.get("Content-Type");
                // Only the first Content-Type value is looked up, lowercased, in FileUtil's map. A
                // missing header or an unmapped type gives a file name with no extension.
                String extension = "";
                if (contentsType != null) {

                    // 拡張子を取得する
                    extension = FileUtil.getContentTypeMap().get(contentsType.get(0).toLowerCase());

                    if (extension != null) {
                        extension = "." + extension;

                    } else {

                        extension = "";
                    }
                }

                // ファイル名作成
                String fileName = photoTakeDate + extension;
                // The path is set before reading, so the finally block can delete a partial file
                // by this name.
                resultUrl = getPdfDirectryPath(activity) + "/" + fileName;

                try {
                    // 入力ストリームを取得
                    InputStream in = httpConn.getInputStream();

                    // ファイル指定部分
                    File outputFile = new File(resultUrl);
                    FileOutputStream outStream = new FileOutputStream(outputFile);

                    dataInStream = new DataInputStream(in);

                    // 出力ストリームを取得
                    BufferedOutputStream bufferOutStream = new BufferedOutputStream(outStream);

                    // データ出力ストリーム
                    dataOutStream = new DataOutputStream(bufferOutStream);

                    List<String> lengthList = responseHeader.get("Content-Length");
                    List<String> dispositionList = responseHeader.get("Content-Disposition");

                    // プログレスバーに反映させるための変数
                    long readlenbyte = 0;
                    long readmaxbyte = 0;

                    // ファイルサイズを取得
                    if (lengthList != null) {
                        // A non-numeric Content-Length throws inside this try. The inner catch
                        // logs PRF0003, and the partial file is deleted.
                        readmaxbyte = Long.valueOf(lengthList.get(0));
                    }

                    byte[] b = new byte[4096];
                    int readByte = 0;

                    // 読み込みながらファイルへ書き出す
                    while (-1 != (readByte = dataInStream.read(b))) {

                        // readmaxByteの値が取れていればプログレスバーに反映
                        if (readmaxbyte > 0) {

                            // 最後のbyteよりも小さかった場合は計算、大きくなってた場合、残りのbyteのみたすことにする
                            if (readmaxbyte >= (readByte + readlenbyte)) {

                                readlenbyte += readByte;

                            } else {

                                // In this branch readlenbyte is not increased, so the percentage
                                // shown stays at the previous value until the final
                                // setProgressValue(100).
                                readByte = (int)(readmaxbyte - readlenbyte);

                            }
                            // A missing or zero Content-Length skips this block entirely, so the
                            // bar jumps straight to 100 when the loop ends.
                            double per = ((double)readlenbyte / (double)readmaxbyte) * 100;
                            setProgressValue((int)per);

                        }

                        dataOutStream.write(b, 0, readByte);
                    }

                    // プログレスを100%にする
                    setProgressValue(100);

                    // 読み取ったファイルを閉じる
                    dataInStream.close();

                    // 書き出したファイルを閉じる
                    dataOutStream.close();

                    // 接続を切断する
                    httpConn.disconnect();

                    // Set only after both streams are closed and the connection dropped. Any
                    // exception before this point leaves it false for the cleanup below.
                    isSuccess = true;

                } catch (Exception e) {

                    // 例外発生時
                    // エラーコード、エラーログをLogクラスにより作成
                    Log.e(TAG, "PRF0003", e.toString());
                } finally {

                    // Closing again after a successful run is harmless for these streams. This
                    // block covers the case where the exception fired before the normal closes.
                    if (dataInStream != null) {
                        try {
                            dataInStream.close();
                        } catch (IOException e) {

                            // 例外発生時
                            // エラーコード、エラーログをLogクラスにより作成
                            Log.e(TAG, "PRF0004", e.toString());
                        }
                    }

                    if (dataOutStream != null) {
                        try {
                            dataOutStream.close();
                        } catch (IOException e) {

                            // 例外発生時
                            // エラーコード、エラーログをLogクラスにより作成
                            Log.e(TAG, "PRF0005", e.toString());
                        }
                    }

                    // On failure the partly written file is removed so it does not stay in the PDF
                    // directory.
                    if (!isSuccess) {
                        if (resultUrl != null && resultUrl.length() > 0) {
                            File outputFile = new File(resultUrl);
                            outputFile.delete();
                        }
                    }
                }
            } else {
                // エラーレスポンス設定
                Log.e(TAG, "PRF0010", "resultcode=" + resultcode);
                // Any code other than 200, 301 or 302 is logged with its value. resultUrl stays
                // empty.
                httpConn.disconnect();
            }
        } catch (SSLException e) {

            // 例外発生時
            // エラーコード、エラーログをLogクラスにより作成
            Log.e(TAG, "PRF0006", e.toString());
        } catch (IOException e) {

            // 例外発生時
            // エラーコード、エラーログをLogクラスにより作成
            Log.e(TAG, "PRF0007", e.toString());
        } catch (Exception e) {

            // 例外発生時
            // エラーコード、エラーログをLogクラスにより作成
            Log.e(TAG, "PRF0008", e.toString());
        }

        return resultUrl;
    }

    /**
     * PDF保存先ディレクトリパスを取得する<br>
     *
     * @param activity アクティビティ
     * @return ディレクトリパス
     */
    private String getPdfDirectryPath(Activity activity) {
        // ディレクトリがなければ作成
        File entryPageDir = new File(activity.getFilesDir(), PDF_DIR_NAME);

        // Creates the directory under the app files directory on first use. Callers get the path
        // even if it existed already.
        if (!entryPageDir.exists()) {
            entryPageDir.mkdir();
        }

        return entryPageDir.getAbsolutePath();
    }

    /**
     * PDF保存フォルダ内のファイルを削除する<br>
     *
     * @param activity アクティビティ
     */
    public static void deletePdfFile(Activity activity) {

        File entryPageDir = new File(activity.getFilesDir(), PDF_DIR_NAME);
        File[] pdfList = entryPageDir.listFiles();

        // listFiles gives null when the directory does not exist yet. Only plain files are
        // deleted, and subdirectories are left.
        if (pdfList != null) {

            for (File pdf : pdfList) {

                if (pdf.exists() && pdf.isFile()) {
                    pdf.delete();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Set before committing so posts arriving after resume commit directly. A fragment
        // finished while paused is committed here.
        isCommit = true;

        if (pdfFragment != null) {
            commitPDFFragment();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // From here on, the posted commit in showPDF skips its commit and leaves the fragment in
        // pdfFragment for onResume.
        isCommit = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // 一時保存ディレクトリのファイルを削除する
        // They are kept when the activity is recreated, because the restored fragment shows them.
        if (!isChangingConfigurations()) {
            deletePdfFile(this);
        }
    }

    /**
     * ハードキーのボタンが押されたときに呼ばれます。<br>
     * 端末で「戻るキー」を無効にするように設定されている場合にはバックキーを無効にします。<br>
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "[Called] onKeyDown(keyCode=" + keyCode + ", event=" + event + ")");

        // 戻り値
        boolean result = true;

        // スクリーンロック処理を開始する
        WebViewActivity.startScreenLock();

        // 戻るキーの無効化
        // 設定ファイル(e_backkey)の取り込み
        boolean useBackKey = true;

        try {

            String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
            // Reads the "e_backkey" setting, which defaults to "1". Only "1" keeps the back key
            // working. A read failure keeps the default of true.
            useBackKey = SharedPreferencesManager.getSharedPreferences(sp_name).getString("e_backkey", "1").equals("1");

        } catch (Exception e) {

            // エラーコード、エラーログをLogクラスにより作成
            Log.e(TAG, "PRF0015", e.toString());
        }

        // A back press while disabled returns true without calling super, so it is consumed and
        // does nothing. Other keys always go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (useBackKey) {
                result = super.onKeyDown(keyCode, event);
            }

        } else {

            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items.
        return true;
    }

    /**
     * PDF読み込みをする
     */
    private void showPDF() {

        // Network and file copying run on this worker thread. UI work is sent back through
        // handler.
        Runnable r = new Runnable(){

            @Override
            public void run() {
                try {

                    // PDF表示URLを取得する
                    String fileURL = getIntent().getStringExtra(INTENT_EXTRA_DATA_PDF_RENDERER_URL);

                    // PDF表示content-disposition
                    String contentDisposition = getIntent().getStringExtra(INTENT_EXTRA_DATA_PDF_RENDERER_CONTENT_DISPOSITION);

                    String url = "";

                    // オフラインファイル再生
                    url = getOfflineFileData(fileURL, activity);

                    // An offline copy is preferred. The network is tried only when it yields null
                    // or an empty path.
                    if ((url == null) || (url.length() == 0)) {
                        // オフラインがなければオンラインから取得する
                        url = getOnlineFileData(fileURL, activity);
                    }

                    // 取得したファイルを表示する
                    if (url != null && url.length() != 0) {

                        // urlと、content-dispositionの情報を利用してファイル保存を行う
                        EMFileDownloadInfo eMFileDownloadInfo = new EMFileDownloadInfo()
                                .setUrl(fileURL)
                                .setContentDisposition(contentDisposition);

                        // A second copy is placed at the download location. Its name comes from
                        // EMFileDownloadInfo, built from the original URL and content-disposition,
                        // not from the local temporary name.
                        String downloadFilePath = EMFileDownloader.getDownloadFilePath(eMFileDownloadInfo.getFileName());
                        FileUtil.copyFile(url, downloadFilePath);

                        String[] paths = {downloadFilePath};
                        String[] mimeTypes = {MIMETYPE_PDF};
                        // Registers the download copy with the media scanner as a PDF. The
                        // callback only logs the scanned path and URI.
                        MediaScannerConnection.scanFile(activity, paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d(TAG, "path=" + path);
                                Log.d(TAG, "uri=" + uri);
                            }
                        });

                        // フラグメントを作成
                        pdfFragment = new PdfRendererFragment();

                        // Bundle情報を作成
                        Bundle args = new Bundle();
                        // The fragment gets the local temporary path, not the network URL.
                        args.putString("bundle_pdf_url", url);
                        pdfFragment.setArguments(args);

                        // Committed on the UI thread, where onPause and onResume run too. While
                        // paused, the fragment stays in pdfFragment until onResume commits it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isCommit) {
                                    commitPDFFragment();
                                }
                            }
                        });

                    } else {

                        // file not found.
                        Log.e(TAG, "PRF0012", "file not found. url=" + fileURL);

                        // Neither offline nor online produced a path, so the screen closes.
                        activity.finish();
                    }

                } catch (Exception e) {

                    // 例外発生時
                    // エラーコード、エラーログをLogクラスにより作成
                    Log.e(TAG, "PRF0013", e.toString());

                    // Any unexpected error while fetching or preparing also closes the screen.
                    activity.finish();
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * ファイルダウンロードを行うか確認ダイアログを表示する
     *
     */
    public void confirmFileDownload() {

        // Shows a dialog with an empty heading and body text size 14. The click comes back through
        // onDialogButtonClicked with DIALOG_ID_FILE_DOWNLOAD, because this activity is passed as
        // the listener.
        EMDialog emDialog = new EMDialog(PdfRendererActivity.this, handler, PdfRendererActivity.this, DIALOG_ID_FILE_DOWNLOAD, "", // 見出し
                "ファイルをダウンロードしますか？", // 本文
                14); // 本文サイズ

        // ダイアログの起動
        emDialog.postShowDialog();
    }

    @Override
    public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
        Log.d(TAG, "[Called] onDialogButtonClicked()");

        switch (dialogid) {
            case DIALOG_ID_FILE_DOWNLOAD:

                // ファイルダウンロード確認ダイアログ
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    String url = getIntent().getStringExtra(INTENT_EXTRA_DATA_PDF_RENDERER_URL);

                    EMFileDownloadInfo emfileDownloadInfo = new EMFileDownloadInfo().setUrl(url).setMimetype(MIMETYPE_PDF);

                    // ファイルダウンロード処理
                    WebViewActivity.activity.downloadFile(emfileDownloadInfo, false);

                    // この画面を閉じる
                    activity.finish();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {

                    // 現状どおり表示させる
                    showPDF();

                } else if (which == DialogInterface.BUTTON_NEGATIVE) {

                    // この画面を閉じる
                    activity.finish();
                }
                break;
            // Other dialog ids are ignored.
            default:
                break;
        }
    }

}
