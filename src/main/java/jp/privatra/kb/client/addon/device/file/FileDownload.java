/*
 * Serves two JavaScript calls exposed to the WebView: one downloads a file named by a JSON
 * argument, the other registers a URL whose page load the activity should ignore. downloadFile
 * parses the JSON into instance fields, checks the URL with URLChecker, and starts a background
 * thread. That thread first looks for a locally cached copy and copies it into the media image
 * folder and media database. Otherwise it fetches the URL through the local agent proxy and saves
 * the body in the public Downloads folder. Download results go to HBS.File.V2.downloadCallback on
 * the UI thread, and the isStarted flag with startCancelCount keeps a second call from overwriting
 * the shared argument fields while a download runs.
 */
package jp.privatra.kb.client.addon.device.file;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.addon.EMAddonSetting;
import jp.privatra.kb.client.addon.device.util.ExifUtil;
import jp.privatra.kb.client.addon.device.util.ImageUtil;
import jp.privatra.kb.client.addon.mediamanager.MediaManager;
import jp.privatra.kb.client.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client.agent.EMAgentSettings;
import jp.privatra.kb.client.common.ContentsPath;
import jp.privatra.kb.client.crypto.EMHAESMediaData;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.util.FileUtil;
import jp.privatra.kb.client.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FileDownload.javaはファイルダウンロードアドオン用の機能を提供します。
 * 本アドオンのJavaScriptAPI名はFile.V2.downloadFile(),File.V2.setIgnoreDownloadURL()です。
 */
public class FileDownload {

    static final String TAG = "FileDownload";
    private final static String JSON_KEY_ARG_URL = "url";
    private final static String JSON_KEY_ARG_NAME = "name";
    private final static String JSON_KEY_ARG_HEADER = "header";
    private final static String JSON_KEY_ARG_METHOD = "method";
    private static final String JSON_KEY_ARG_HEADERS = "headers";
    private static final String JSON_KEY_ARG_BODY = "body";
    /**
     * Keys of the callback JSON; resultCode carries either one of the codes below or the HTTP
     * status returned by the server, such as 200 or 404.
     */
    private final static String JSON_KEY_RESULT_CODE = "resultCode";
    private final static String JSON_KEY_RESULT_ERROR = "error";
    private final static String JSON_KEY_RESULT_URL = "url";
    private final static String JSON_KEY_RESULT_HEADER = "header";
    private final static String JSON_KEY_RESULT_ONLINE_URL = "onlineUrl";
    /**
     * Result codes of this addon: 0 marks a failure and usually comes with an error message, 98
     * marks bad arguments or an unsupported method, 2 a URL that URLChecker refuses, 3 a missing
     * network.
     */
    private final static int RESULT_CODE_ERROR = 0;
    private final static int RESULT_CODE_PARAMETER_ERROR = 98;
    private final static int RESULT_CODE_EXT_PAGE = 2;
    private final static int RESULT_CODE_OUT_OF_NETWORK = 3;
    /**
     * Arguments of the current download, reset and refilled by setPalametter on each accepted call
     * and read later by the background thread; getOnlineFileData also rewrites url on a redirect
     * and method when defaulting or uppercasing it.
     */
    private String url = null;
    /**
     * header and headers both come from the JSON argument after checkHeader filtering and are
     * applied to the request in that order, so a key present in both ends up with the value from
     * headers.
     */
    private HashMap<String, String> header = null;
    private String method = null;
    private HashMap<String, String> headers = null;
    private String body = null;
    private String photoid;
    /**
     * activity supplies the network state, the UI thread, resources and the ignore-URL registry;
     * webView receives the JavaScript callbacks.
     */
    private WebViewActivity activity;
    private WebView webView;
    /**
     * Busy flag set by the JavaScript bridge calls and cleared by the download thread, so it is
     * read and written from different threads.
     */
    private volatile boolean isStarted = false;
    /**
     * Counts calls refused while busy; after START_CANCEL_COUNT_MAX refusals the next call is let
     * through even if isStarted is still true. With the maximum of 10, refused calls raise the
     * count from 0 to 10, and the eleventh call sees 10 < 10 as false and starts.
     */
    private int startCancelCount = 0;
    private final static int START_CANCEL_COUNT_MAX = 10;
    /**
     * Lowercase request header names that checkHeader drops from caller-supplied headers, so
     * caller headers named user-agent, host, proxy-connection or connection, in any letter case,
     * never reach the request.
     */
    private static List<String> exceptionHeader = new ArrayList<String>();
    /**
     * Timeouts in milliseconds for the HTTP connection: 180000 ms to connect and 300000 ms between
     * reads.
     */
    private int connectTimeout = 3 * 60 * 1000;
    private int readTimeout = 5 * 60 * 1000;
    static {
        // The list is static, filled once when the class loads, and shared by all instances.
        exceptionHeader.add("user-agent");
        exceptionHeader.add("host");
        exceptionHeader.add("proxy-connection");
        exceptionHeader.add("connection");
    }

    /**
     * Keeps the activity and WebView used for network checks, UI-thread callbacks and the
     * JavaScript result call.
     */
    public FileDownload(WebViewActivity activity, WebView webview) {
        this.activity = activity;
        webView = webview;
    }

    /**
     * ファイルダウンロードのJavaScriptAPI（File.V2.downloadFile）
     * @param json String型のjson形式の引数。urlは必須（他はオプション）
     */
    @JavascriptInterface
    public void downloadFile(String json) {
        // Runs on the JavaScript bridge thread and only validates and starts a thread, so the
        // download result reaches the page through downloadCallback rather than as a return value.
        Log.d(TAG, "[Called] downloadFile()");
        boolean isSuccess = true;
        // resultCode stays 0 unless the parameter or URL check fails, so busy refusals and
        // exceptions are reported as general errors with errorMessage set.
        int resultCode = RESULT_CODE_ERROR;
        String errorMessage = null;

        // Cancel process when busy
        if (isStarted && (startCancelCount < START_CANCEL_COUNT_MAX)) {
            // Set cancel
            startCancelCount++;

            // Error process
            isSuccess = false;
            errorMessage = "state error : Starting";
        }

        // Reached when the flag was clear or the refusal count hit its maximum; the flag is
        // claimed before the JSON is parsed, so a call arriving after this point is refused while
        // the arguments are read.
        if (isSuccess) {
            // Start process
            isStarted = true;
            startCancelCount = 0;

            // Tracks whether ownership of isStarted passed to the download thread; the finally
            // block clears the flag only when it did not.
            boolean isThreadStarted = false;
            try {
                // get parameter
                if (setPalametter(json)) {

                    // check if public contents files or accept url or AllowedExtPage
                    if (URLChecker.hasContents(url) || URLChecker.isAccept(url) || URLChecker.isAllowedExtPage(url)) {

                        /* start Thread */
                        Thread downloadThread = new Thread() {
                            // Tries the cached copy first and goes to the network only when none
                            // is found; the copy path and the fetch path each send their own
                            // callback.
                            @Override
                            public void run() {

                                // get offline file data
                                if (!getOfflineFileData()) {

                                    // network check
                                    if (activity.checkNetWorkConnected()) {

                                        // get online file data
                                        getOnlineFileData();

                                    } else {
                                        // network disconnect error
                                        JSONObject callBackJson = new JSONObject();
                                        try {
                                            // No cached copy and no network: report code 3 without
                                            // a URL or message.
                                            callBackJson.put(JSON_KEY_RESULT_CODE, RESULT_CODE_OUT_OF_NETWORK);
                                        } catch (Exception e) {
                                            Log.e(TAG, "FIIM0009", e.toString());
                                        }

                                        // call back
                                        callBackFunction(callBackJson);
                                    }
                                }
                                // the download has ended: accept the next call
                                isStarted = false;
                                // Reached after the offline copy or the online fetch returns,
                                // including after a chain of redirects, so the next downloadFile
                                // call is accepted once this one has finished.
                                startCancelCount = 0;
                            }
                        };
                        downloadThread.start();
                        // Set only after start succeeded, so if creating or starting the thread
                        // throws, the finally block still releases the flag.
                        isThreadStarted = true;

                    } else {
                        // no accepted external page
                        isSuccess = false;
                        // URLChecker accepts content paths, accepted URLs and allowed external
                        // pages; anything else gets code 2 and no thread is started.
                        resultCode = RESULT_CODE_EXT_PAGE;
                        errorMessage = null;
                    }
                } else {
                    // parameter error
                    isSuccess = false;
                    // setPalametter failed because the JSON was invalid or url was missing or
                    // empty.
                    resultCode = RESULT_CODE_PARAMETER_ERROR;
                    errorMessage = null;
                }
            } catch (Exception e) {
                // Exceptions here come from parsing, URL checking or thread start; they are
                // reported with code 0 and the exception text.
                isSuccess = false;
                Log.e(TAG, "FIIM0001", e.toString());
                errorMessage = e.toString();
            } finally {
                // Once the download thread has started, it clears isStarted when it ends, so a call
                // made meanwhile is refused and leaves the parameters of the running download alone.
                if (!isThreadStarted) {
                    isStarted = false;
                    startCancelCount = 0;
                }
            }
        }

        if (!isSuccess) {
            // define where to pass parameters in the event of an error
            JSONObject callBackJson = new JSONObject();
            try {
                // With a null url, org.json's put removes the onlineUrl key instead of storing
                // null, so the callback then carries only resultCode and possibly error.
                callBackJson.put(JSON_KEY_RESULT_CODE, resultCode);
                // url may still be null when parameters failed.
                callBackJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
                if (errorMessage != null) {
                    callBackJson.put(JSON_KEY_RESULT_ERROR, errorMessage);
                }
            } catch (JSONException e) {
                Log.e(TAG, "FIIM0002", e.toString());
            }

            // call back
            callBackFunction(callBackJson);
        }
    }

    /**
     * 対象のファイルダウンロードとブラウザ遷移が始まった場合、そのブラウザ遷移をキャンセルするJavaScriptAPI（File.V2.setIgnoreDownloadURL）
     * @param url 遷移をキャンセルする対象のURL
     */
    @JavascriptInterface
    public void setIgnoreDownloadURL(String url) {
        Log.d(TAG, "[Called] setIgnoreDownloadURL()");
        // Uses the same busy guard as downloadFile, so a call made while a download runs is
        // dropped without any callback reporting the refusal.
        boolean isSuccess = true;

        // Cancel process when busy
        if (isStarted && (startCancelCount < START_CANCEL_COUNT_MAX)) {
            // Set cancel
            startCancelCount++;

            // Error process
            isSuccess = false;
        }

        if (isSuccess) {
            // Start process
            isStarted = true;
            startCancelCount = 0;

            // Never set to true in this method, so the finally block always clears isStarted and
            // startCancelCount once setIgnoreUrl returns or throws.
            boolean isStartActivity = false;
            try {
                // register  isIgnore Url
                activity.setIgnoreUrl(url);

            } catch (Exception e) {
                // A failure to register the URL is only logged; JavaScript gets no result from
                // this call.
                Log.e(TAG, "FIIM0001", e.toString());
            } finally {
                if (!isStartActivity) {
                    isStarted = false;
                    startCancelCount = 0;
                }
            }
        }
    }

    /**
     * JavaScriptのコールバック関数起動処理。UIスレッドとは別のため、UIスレッド上で動かし直す。
     * @param callBackJson JSONObject型のjson形式の引数。JSONObjectの構築は本メソッドの呼び出し元で構築済みの想定
     */
    private void callBackFunction(final JSONObject callBackJson) {

        // callback
        if (webView != null) {
            // WebView methods must run on the UI thread, while this method is called from the
            // download thread or the bridge thread; with a null webView no callback is sent at
            // all.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Embeds the JSON text directly as the call argument, e.g. {"resultCode":3}
                    // becomes javascript:HBS.File.V2.downloadCallback({"resultCode":3}); and is
                    // run by loading it as a URL.
                    String execJavaScriptStr = "javascript:HBS.File.V2.downloadCallback(" + callBackJson.toString() + ");";
                    Log.d(TAG,"execJavaScriptStr:"+execJavaScriptStr);

                    webView.loadUrl(execJavaScriptStr);
                }
            });
        }
    }

    /**
     * 画像キャッシュ表示のオフラインデータがあれば、コピーして返す（あれば、true、なければfalse）
     */
    private boolean getOfflineFileData() {

        // init
        boolean isOffline=false;
        String offlineFile="";

        //check if offline data
        offlineFile = ImageUtil.getPhotoFileName(Uri.parse(url), activity); // offline  image files acquisition
        // Two sources for a local copy: the photo file that ImageUtil maps to the URL, or else an
        // entry page path whose path equals the URL ignoring case. The loop does not stop at a
        // match, so the last matching entry supplies the local path.
        if (offlineFile==null || offlineFile.length()==0) { // i check online and offline image files which are downloaded
            ArrayList<ContentsPath> pathList = EMAgentSettings.getEntryPage().getPathList();
            if ( pathList != null) {
                for (ContentsPath pathSet : pathList ) {
                    if (pathSet.getPath().equalsIgnoreCase(url)) {
                        offlineFile = pathSet.getLocalPath();
                    }
                }
            }
        }

        // A non-empty local path means the copy is attempted and true is returned even if the copy
        // fails, because copyOfflineData reports its own errors through the callback; the caller
        // then skips the network.
        if (offlineFile!=null && offlineFile.length()>0) {
            // copy if offline data
            isOffline=true;
            copyOfflineData(offlineFile);
        }
        return isOffline;
    }

    /**
     * オフラインデータをコピーしてMediaDataに登録し、結果をコールバックする
     * @param offlineFile コピー元のオフラインデータのファイルパス
     */
    private void copyOfflineData(String offlineFile) {
        //create path
        long photoTakeDate = System.currentTimeMillis();
        // Names the copy after the current time in milliseconds plus the source extension, e.g.
        // extension jpg at time 1000 gives 1000.jpg in the media image directory.
        String extension=FileUtil.getFileExtension(offlineFile);
        String fileName = photoTakeDate + "." + extension;
        String filePath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + fileName;

        // Starts as 0 and becomes 200 only after the file copy succeeds; each later step that
        // fails sets it back to 0 with a message, and registration runs only while it is still
        // 200.
        int resultcode=RESULT_CODE_ERROR;
        String errorMessage=null;
        String contentUrl = "";
        JSONObject callBackJson = new JSONObject();

        try{
            if (FileUtil.copyFile(offlineFile, filePath)!=false){
                resultcode=HttpURLConnection.HTTP_OK;
                int orientation = 0;
                int width = 0;
                int height = 0;
                MediaManager mediamanager;

                // file download and check extension。
                if (null != extension &&
                        (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))) {

                    // generate contents data
                    ExifUtil.copyExifData(offlineFile, filePath);
                    try {
                        ExifInterface exif = new ExifInterface(filePath);
                        // Integer.parseInt throws on a missing EXIF size attribute, which the
                        // catch below turns into an error result, so such a JPEG is not
                        // registered.
                        width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                        height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

                        // change image size when acquired width, height has not 0 value
                        if (width > 0 && height > 0) {
                            ExifUtil.setDefaultExifData(filePath);
                            exif = new ExifInterface(filePath);
                            width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                            height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
                        }

                        //get Orientation when exif reading
                        if (activity.getResources().getBoolean(R.bool.exif_rotate_option) && ((orientation = ExifUtil.getOrientationRotate(filePath))!= 0)) {
                            // generate Image file name
                            long rotatePhotoTakeDate = System.currentTimeMillis();
                            // The rotated image gets its own timestamp name ending in .jpg; on
                            // success the unrotated copy is deleted and filePath, fileName and
                            // photoTakeDate switch to the rotated file so registration uses it. If
                            // rotation fails, the unrotated copy is kept and registered.
                            String rotateFileName = rotatePhotoTakeDate + ".jpg";
                            String rotateFilePath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + rotateFileName;

                            boolean rotate_result = ImageUtil.outputRotateImegeFile(filePath, rotateFilePath, orientation);
                            if (rotate_result) {
                                ExifUtil.copyExifData(filePath, rotateFilePath);
                                ExifUtil.setOrientationNormal(rotateFilePath);
                                File f = new File(filePath);
                                f.delete();

                                filePath = rotateFilePath;
                                fileName = rotateFileName;
                                photoTakeDate = rotatePhotoTakeDate;

                                // get width and height per rotation
                                exif = new ExifInterface(filePath);
                                // An unreadable size on the rotated file is only logged, keeping
                                // the width and height read before rotation.
                                try {
                                    width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                                    height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "FIIM0015", e.toString());
                                }
                            }
                        }
                        // Encryption applies when media encryption is on and the source URL is not
                        // already under LOCAL_IMAGE_PATH; a failed encryption turns the result
                        // into an error.
                        if (MediaManagerUtil.isMediaEncrypt) {
                            if (!url.startsWith(EMAddonSetting.LOCAL_IMAGE_PATH)) {
                                // encrypt file
                                EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                                if (!encMediaData.outputEncryptMediaData(filePath)) {
                                    // error exit
                                    resultcode = RESULT_CODE_ERROR;
                                    errorMessage = "EncryptMediaData Error";
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "FIIM0013", e.toString());
                        resultcode = RESULT_CODE_ERROR;
                        errorMessage = e.toString();
                    }
                 }
                 // When succeeded until here, data are registered to db.
                 if (resultcode == HttpURLConnection.HTTP_OK) {

                     // The URL handed to JavaScript is LOCAL_IMAGE_PATH followed by the file name,
                     // not the file system path.
                     contentUrl = EMAddonSetting.LOCAL_IMAGE_PATH + fileName;

                     // MediaData Insert。
                     mediamanager=MediaManager.getInstance(activity);
                     // Registers the copy with its size, timestamp and the name argument as
                     // photoid; on failure the copied file is deleted so no unregistered file
                     // stays behind.
                     if (mediamanager.insertData(contentUrl, width, height, photoTakeDate, false, photoid, 1) == false) {
                         resultcode = RESULT_CODE_ERROR;
                         errorMessage = "Data Storage Error";
                         if (filePath != null && filePath.length() > 0) {
                            File f = new File(filePath);
                            f.delete();
                         }
                     }
                 }
            } else {
                // The copy failed; any partly written target is removed.
                resultcode = RESULT_CODE_ERROR;
                errorMessage = "File Copy Error";
                if (filePath != null && filePath.length() > 0) {
                    File f = new File(filePath);
                    f.delete();
                }
            }
            // set response data
            if (resultcode != RESULT_CODE_ERROR) {
                callBackJson.put(JSON_KEY_RESULT_CODE, resultcode);
                if (resultcode == HttpURLConnection.HTTP_OK) {
                    callBackJson.put(JSON_KEY_RESULT_URL, contentUrl);
                    JSONObject header = new JSONObject();
                    // getContentsType lowercases the extension first, so jpg and JPG map to the
                    // same type.
                    header.put("Content-Type",getContentsType(extension));
                    callBackJson.put(JSON_KEY_RESULT_HEADER, header);
                }
                callBackJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
            } else {
                callBackJson.put(JSON_KEY_RESULT_CODE, resultcode);
                callBackJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
                callBackJson.put(JSON_KEY_RESULT_ERROR, errorMessage);
            }
        } catch (Exception e){
            // A JSON error leaves callBackJson partly filled; it is still sent below.
            Log.e(TAG, "FIIM0009", e.toString());
        }
        // コールバック関数の呼び出し
        callBackFunction(callBackJson);

    }
    /**
     * 拡張子からContentsType文字列を取得
     * @param extension ファイル拡張子
     * @return ContentsType文字列（該当なしの場合は"text/plain"）
     */
    private String getContentsType(String extension) {
        // 小文字に統一
        extension = extension.toLowerCase();
        HashMap<String, String> map = FileUtil.getContentTypeMap();
        // Looked up by the lowercased extension; a missing or empty entry falls back to
        // text/plain.
        String contentsType = map.get(extension);
        if (contentsType == null || contentsType.length() == 0) {
            contentsType = "text/plain";
        }
        return contentsType;
    }



    /**
     * HttpURLConnectionでファイル通信し、取得したデータをダウンロードフォルダに保存
     */
    private void getOnlineFileData() {

        Log.d(TAG,"[Called] getCouponData()");
        // isSuccess only tells whether the body was fully written; resultcode holds the HTTP
        // status or 0 and decides the shape of the callback.
        boolean isSuccess = false;
        int resultcode=RESULT_CODE_ERROR;
        Map<String, List<String>> responseHeader = null;
        String errorMessage = null;
        String contentUrl = "";


        JSONObject callBackJson = new JSONObject();
        HttpURLConnection httpConn = null;
        URL urlobj = null;
        InputStream in;
        FileOutputStream outStream;
        try {
            // set up request
            Log.d(TAG, "エージェント経由送信");
            // Every request goes through an HTTP proxy on localhost at the agent's socket port, so
            // the server is reached through the local agent rather than directly.
            SocketAddress sa = new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort());
            Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
            urlobj = new URL(url);
            httpConn = (HttpURLConnection) urlobj.openConnection(proxy);
            // A missing method defaults to GET and any other value is uppercased, so post is
            // accepted as POST; the result is written back into the field, which the redirect
            // recursion below reuses.
            if (method == null) {
                method ="GET";
            } else {
                method = method.toUpperCase();
            }
            // GET Or POST
            if (method.equals("GET")) {
                httpConn.setRequestMethod("GET");
            } else if (method.equals("POST")) {
                httpConn.setRequestMethod("POST");

                // enable BodyData transmission
                httpConn.setDoOutput(true);

            } else {
                // not support method
                // callback
                callBackJson.put(JSON_KEY_RESULT_CODE, RESULT_CODE_PARAMETER_ERROR);
                // Unsupported methods end here with code 98 and no onlineUrl, before connect is
                // called.
                callBackJson.put(JSON_KEY_RESULT_ERROR, "methodが不正です。 method=" + method);
                callBackFunction(callBackJson);
                return;
            }
            // set up user agent
            httpConn.setRequestProperty("user-agent", WebViewActivity.getUserAgentString());

            // set up accepting header
            if (header != null) {
                for (String key: header.keySet()) {
                    httpConn.setRequestProperty(key, header.get(key));
                }
            }
           // set up accepting headers
            if (headers != null) {
                for (String key : headers.keySet()) {
                    httpConn.setRequestProperty(key, headers.get(key));
                }
            }

            // set up cookie
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Cookies are copied from the WebView CookieManager only below API 14; on later
                // versions this code adds no Cookie header itself.
                CookieManager cm = CookieManager.getInstance();
                String cookie = cm.getCookie(url);
                if (cookie != null && cookie.length() != 0) {
                    // add request header
                    httpConn.addRequestProperty("Cookie", cookie);
                }
            }

            // not process recirect
            httpConn.setInstanceFollowRedirects(false);

            // timeout setting
            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);


            // stat HTTP communication
            httpConn.connect();

            // POSTの場合
            if (method.equals("POST")) {

               // For POST the body is written after connect; a null body is sent as an empty
               // string. try-with-resources closes the PrintStream, and the finally closes the
               // underlying stream again.
               OutputStream os = httpConn.getOutputStream();
               try(PrintStream ps = new PrintStream(os)){
                   if (body == null) {
                       body = "";
                   }
                   ps.print(body);
               }finally {
                   if (os != null) {
                       os.close();
                   }
               }
            }

            // ok when it is 200, handle redirect when it is 302
            resultcode = httpConn.getResponseCode();

            // getResponseCode waits for the response; the header map is kept for the callback
            // whatever the status.
            responseHeader = httpConn.getHeaderFields();

            DataInputStream dataInStream=null;
            DataOutputStream dataOutStream=null;

            //リダイレクトした場合は再度処理を実施
            if (resultcode == HttpURLConnection.HTTP_MOVED_TEMP || resultcode == HttpURLConnection.HTTP_MOVED_PERM) {
                // 遷移先URLを取得し、上記の処理を再実行
                url=httpConn.getHeaderField("Location");
                // Redirects are followed by hand so each Location passes the same URLChecker test
                // as the first URL; a refused target ends with code 2 and that target as
                // onlineUrl.
                if (!(URLChecker.hasContents(url) || URLChecker.isAccept(url) || URLChecker.isAllowedExtPage(url))) {
                    // no accepted external page
                    httpConn.disconnect();
                    callBackJson.put(JSON_KEY_RESULT_CODE, RESULT_CODE_EXT_PAGE);
                    callBackJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
                    callBackFunction(callBackJson);
                    return;
                }
                // コールバックは再帰処理で実施する想定のため、ここで終了にする。
                httpConn.disconnect();
                // The url field now holds the Location while method, headers and body stay
                // unchanged, so the recursive call repeats the same request at the new address and
                // sends the callback itself; each hop adds one level of recursion.
                getOnlineFileData();
                return;
            } else if (resultcode == HttpURLConnection.HTTP_OK) {

                //create path
                long photoTakeDate = System.currentTimeMillis();
                String extension = "";
                String fileName = "";
                String filepath = "";

                List<String>contentsTypeList=responseHeader.get("Content-Type");
                if(contentsTypeList!=null) {
                    //ContentTypeから拡張子を取得
                    extension = FileUtil.getContentTypeMap().get(contentsTypeList.get(0).toLowerCase());
                    if (extension != null) {
                        extension = "." + extension;
                    } else {
                        extension = "";
                    }
                }

                // Default name, e.g. time 1000 with a type mapped to pdf gives 1000.pdf. The
                // image-directory path built next is replaced by the Downloads path further down.
                fileName = photoTakeDate + extension;
                filepath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + fileName;

                // Check Content disposition (filename)
                List<String>contentDispositionList=responseHeader.get("Content-Disposition");
                String contentDisposition=null;
                // Only the first Content-Disposition value is examined.
                if (contentDispositionList != null) {
                    contentDisposition=contentDispositionList.get(0);
                }
                // filename= replaces the default name. For attachment; filename="report.pdf" the
                // split on ";" yields " filename=\"report.pdf\"", splitting that on "=" gives two
                // parts, and trimming and dropping quotes leaves report.pdf. A value containing
                // another "=" gives more than two parts and is ignored.
                String searchKey = "filename=";
                if(contentDisposition!=null && contentDisposition.indexOf(searchKey) != -1) {
                    String[] paramArry = contentDisposition.split(";");
                    for (int i = 0; i < paramArry.length; i++) {
                        if (paramArry[i].indexOf(searchKey) != -1) {
                            String[] params = paramArry[i].split("=");
                            if (params.length==2) {
                                fileName = params[1].trim().replace("\"","");
                                // UTF-8でデコードする
                                try {
                                    // URLDecoder also turns "+" into a space; a decoding error
                                    // keeps the undecoded name.
                                    fileName = URLDecoder.decode(fileName, "UTF-8");
                                } catch (Exception e) {
                                    // 何もしない
                                }
                            }
                        }
                    }
                }
                // filename*= is checked afterwards, so when both forms are present its name wins.
                // A part holding filename*= does not contain filename= because of the asterisk, so
                // the first loop skips it.
                searchKey="filename*=";
                //filename*を尊重
                if (contentDisposition!=null && contentDisposition.indexOf(searchKey) != -1) {
                    String[] paramArry = contentDisposition.split(";");
                    for (int i = 0; i < paramArry.length; i++) {
                        if (paramArry[i].indexOf(searchKey) != -1) {
                            // Only the "utf-8''" form, in any case, splits into two parts. Any
                            // other charset gives a single part, and the name from filename= or
                            // the timestamp name stays.
                            String[] params = paramArry[i].split("(?i)=utf-8''");
                            if (params.length==2) {
                                // For filename*=UTF-8''report%20v2.pdf the split gives "
                                // filename*" and "report%20v2.pdf", which decodes to "report
                                // v2.pdf".
                                fileName = params[1].trim().replace("\"","");
                                // UTF-8でデコードする
                                try {
                                    fileName = URLDecoder.decode(fileName, "UTF-8");
                                } catch (Exception e) {
                                    // 何もしない
                                }
                            }
                        }
                    }
                }
                // ディレクトリ部分を除いたファイル名のみを使用する
                filepath=getDownloadFilePath(new File(fileName).getName());


                // The body is streamed in 4096-byte chunks to the Downloads path from
                // getDownloadFilePath, which has already taken only the last path segment of the
                // name; a null path from it makes new File throw, which ends as an error.
                // isSuccess is set only after both streams close and the connection is dropped.
                try {
                    in=httpConn.getInputStream();
                    File outputFile = new File(filepath);
                    outStream = new FileOutputStream (outputFile);
                    dataInStream=new DataInputStream(in);
                    dataOutStream = new DataOutputStream(new BufferedOutputStream(outStream));

                    byte[] b = new byte[4096];
                    int readByte = 0;
                    while (-1 != (readByte = dataInStream.read(b))) {
                        dataOutStream.write(b, 0, readByte);
                    }

                    dataInStream.close();
                    dataOutStream.close();
                    httpConn.disconnect();
                    isSuccess = true;
                } catch (Exception e) {
                    Log.e(TAG, "FIIM0003", e.toString());
                    resultcode = RESULT_CODE_ERROR;
                    errorMessage = e.toString();
                } finally {
                    // Closes whichever streams were opened, which covers a failure partway through
                    // the copy.
                    if (dataInStream != null) {
                        try {
                            dataInStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "FIIM0004", e.toString());
                        }
                    }
                    if (dataOutStream != null) {
                        try {
                            dataOutStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "FIIM0005", e.toString());
                        }
                    }
                    // Any failure replaces the code with 0 and the message with "Data Storage
                    // Error", overriding the exception text set in the catch, and removes the
                    // partial file.
                    if (!isSuccess) {
                        resultcode = RESULT_CODE_ERROR;
                        errorMessage = "Data Storage Error";
                        if (filepath != null && filepath.length() > 0) {
                            File f = new File(filepath);
                            f.delete();
                        }
                    }
                }
             } else {
                 // command error
                 httpConn.disconnect();
                 // Other statuses, such as 404, go to JavaScript unchanged along with the response
                 // headers; only -1, which getResponseCode returns when the response is not valid
                 // HTTP, becomes an error.
                 if (resultcode == -1) {
                     resultcode = RESULT_CODE_ERROR;
                     errorMessage = "no valid response code";
                 }
             }

         } catch (SSLException e) {
            // SSLException extends IOException, so it has to be caught first to get its own log
            // code.
            Log.e(TAG,"FIIM0006",e.toString());
            resultcode = RESULT_CODE_ERROR;
            errorMessage = e.toString();
        } catch (IOException e) {
            Log.e(TAG,"FIIM0007",e.toString());
            resultcode = RESULT_CODE_ERROR;
            errorMessage = e.toString();
         } catch (Exception e) {
             Log.e(TAG, "FIIM0008", e.toString());
             resultcode = RESULT_CODE_ERROR;
             errorMessage = e.toString();
         }
         try {
             // コールバック設定
             if (resultcode != RESULT_CODE_ERROR) {
                 callBackJson.put(JSON_KEY_RESULT_CODE, resultcode);
                 if (resultcode == HttpURLConnection.HTTP_OK) {
                     callBackJson.put(JSON_KEY_RESULT_URL, contentUrl);
                 }
                 callBackJson.put(JSON_KEY_RESULT_ONLINE_URL, url);

                 // ヘッダー情報取得
                 JSONObject headerJson = getResponseHeader(responseHeader);
                 if (headerJson != null) {
                     callBackJson.put(JSON_KEY_RESULT_HEADER,headerJson);
                 }

             }else {
                 callBackJson.put(JSON_KEY_RESULT_CODE, resultcode);
                 callBackJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
                 callBackJson.put(JSON_KEY_RESULT_ERROR, errorMessage);
             }
         } catch (Exception e) {
             Log.e(TAG, "FIIM0009", e.toString());
         }
         // コールバック関数の呼び出し
         callBackFunction(callBackJson);
    }

    /**
     * レスポンスヘッダー情報を取得する
     * @param responseHeader レスポンスヘッダー
     * @return ヘッダー情報のJSONObject（レスポンスヘッダーがnullの場合はnull）
     */
    private JSONObject getResponseHeader(Map<String, List<String>>responseHeader) {
        JSONObject headerJson = null;
        if (responseHeader != null) {
            headerJson = new JSONObject();
            for (String key : responseHeader.keySet()) {
                try {
                    // Each value list is flattened with List.toString and its brackets are
                    // stripped, e.g. [a, b] gives "a, b"; brackets inside a value are removed too.
                    // Keys that put rejects are logged and skipped.
                    String value = responseHeader.get(key).toString().replace("[", "").replace("]", "");
                    headerJson.put(key, value);
                } catch (JSONException e) {
                    Log.e(TAG, "FIIM0010", e.toString());
                }
            }
        }
        return headerJson;
    }

    /**
     * JavaScriptから渡されたパラメータJsonをJava変数にセットする。
     * @param json JavaScriptから渡されたJSON形式のパラメータ
     * @return パラメータ取得の成否(true:成功、false:失敗)
     */
    private boolean setPalametter(String json) {
        Log.d(TAG, "[Called] setPalametter()");

        // initialize
        boolean result = true;
        // All fields are cleared first so nothing from the previous download carries over; a null
        // json skips parsing and returns true with every field still null.
        url = null;
        photoid = null;
        header = null;
        method = null;
        headers = null;
        body = null;

        if (json != null) {
            try {
                JSONObject jsonObject=new JSONObject(json);
                // Unknown keys are ignored; header and headers are read as text and parsed again
                // by checkHeader.
                Iterator<String> keys = jsonObject.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    if (key.equals(JSON_KEY_ARG_URL)) {
                        url = jsonObject.getString(JSON_KEY_ARG_URL);
                    } else if (key.equals(JSON_KEY_ARG_NAME)) {
                        photoid = jsonObject.getString(JSON_KEY_ARG_NAME);
                    } else if (key.equals(JSON_KEY_ARG_HEADER)) {
                        String headerJson = jsonObject.getString(JSON_KEY_ARG_HEADER);
                        header = checkHeader(headerJson);
                    } else if (key.equals(JSON_KEY_ARG_METHOD)) {
                        method = jsonObject.getString(JSON_KEY_ARG_METHOD);
                    } else if (key.equals(JSON_KEY_ARG_HEADERS)) {
                        String headerJson = jsonObject.getString(JSON_KEY_ARG_HEADERS);
                        headers = checkHeader(headerJson);
                    } else if (key.equals(JSON_KEY_ARG_BODY)) {
                        body = jsonObject.getString(JSON_KEY_ARG_BODY);
                    }
                }
                // Only a missing or empty url fails the check; every other key is optional.
                if (url == null || url.length() == 0) {
                    result = false;
                }
            } catch (JSONException e) {
                Log.e(TAG, "FIIM0011", e.toString());
                result = false;
            }
        }
        return result;
    }

    /**
     * ホワイトリスト外ヘッダを除去する
     * @param headerJson header指定
     * @return ホワイトリストを考慮したヘッダ
     */
    private HashMap<String, String> checkHeader(String headerJson) {
        // Returns a map, never null. Keys whose lowercase form is in exceptionHeader are dropped,
        // so User-Agent is dropped as well; a parse error is logged and returns the entries
        // collected before it.
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(headerJson);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!exceptionHeader.contains(key.toLowerCase())) {
                    result.put(key, jsonObject.getString(key));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "FIIM0017", e.toString());
        }
        return result;
    }

    /**
     * Picks a free name in the public Downloads directory: when the name exists, " (n)" is
     * inserted before the first dot, counting up from 1, e.g. report.tar.gz becomes report
     * (1).tar.gz, then report (2).tar.gz. Each try starts from the original name, so suffixes do
     * not pile up; null is returned if anything throws.
     */
    public static String getDownloadFilePath(String name){
        String filePath = null;
        try {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(path, name);
            if (file.exists()){
                int number = 1;
                while (file.exists()){
                    String fileNum = " (" + number + ")";
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(name);
                    // 拡張子がない場合は末尾に連番を付ける
                    int dotIndex = name.indexOf(".");
                    stringBuilder.insert(dotIndex != -1 ? dotIndex : name.length(), fileNum);
                    file = new File(path, stringBuilder.toString());
                    number++;
                }
            }
            filePath = file.getPath();

        } catch (Exception e){
            Log.e(TAG,"EMFD0017",e.toString());
        }
        return filePath;
    }

}
