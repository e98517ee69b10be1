/*
 * Exposes editImage to the page through a JavaScript interface: it resolves a registered media URL
 * to a file, registers this instance with WebViewActivity and opens ImageEditBackGroundActivity
 * for a result. onActivityResult registers the saved JPEG with MediaManager under a URL built from
 * its file name. It then calls the stored page callback with that URL, or with an empty string on
 * any failure or cancel. The callback name lives in a field, so a second editImage call before the
 * result arrives replaces the first callback.
 */
package jp.privatra.kb.client.addon.device.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.addon.EMAddonSetting;
import jp.privatra.kb.client.addon.device.util.ImageUtil;
import jp.privatra.kb.client.addon.mediamanager.MediaManager;
import jp.privatra.kb.client.util.Log;

/**
 * 画像加工の拡張（_image_edit）。端末内のメディアの画像を編集画面で加工し、
 * 加工した画像をメディアとして登録してそのURLをページに返す。
 */
public class ImageEditor {

    private static final String TAG = "ImageEditor";

    /**
     * V3 passes its own code, so each class accepts only results of the screen it opened.
     */
    private static final int REQUEST_CODE_IMAGE_EDIT = 2001;

    /** メディア種別: 画像 */
    private static final int MEDIA_TYPE_IMAGE = 1;

    protected final WebViewActivity activity;

    /**
     * Forwarded as EXTRA_V3, choosing the editor layout.
     */
    private final boolean isV3;

    private final int requestCode;

    /** 結果を返すページの関数名（HBS.DB.<callback>） */
    private String callback = null;

    public ImageEditor(WebViewActivity activity, WebView webView) {
        this(activity, false, REQUEST_CODE_IMAGE_EDIT);
    }

    protected ImageEditor(WebViewActivity activity, boolean isV3, int requestCode) {
        this.activity = activity;
        this.isV3 = isV3;
        this.requestCode = requestCode;
    }

    /**
     * 画像の編集画面を開く（ページ向けAPI）
     * @param url 編集するメディアのURL（MediaManagerに登録されたもの）
     * @param callback 結果（加工した画像のURL、失敗・キャンセル時は空文字）を受け取る関数名
     */
    @JavascriptInterface
    public void editImage(String url, String callback) {
        Log.d(TAG, "[Called] editImage(url=" + url + ")");
        this.callback = callback;

        String path = ImageUtil.getPhotoFileName(Uri.parse(url), activity);
        // An empty path means the URL lacks the local image prefix or is not registered; the page
        // gets an empty string at once and no screen opens.
        if (path.length() == 0) {
            Log.e(TAG, "IMED0001", "not a media url: " + url);
            activity.callJavascript(callback, "");
            return;
        }

        // 編集画面の結果をこのインスタンスで受け取る
        setToActivity();
        final Intent intent = new Intent(activity, ImageEditBackGroundActivity.class);
        intent.putExtra(ImageEditBackGroundActivity.EXTRA_IMAGE_PATH, path);
        intent.putExtra(ImageEditBackGroundActivity.EXTRA_V3, isV3);
        // ページからの呼び出しはUIスレッド外のため、UIスレッドで画面を開く
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * WebViewActivityにonActivityResultの受け取り先として登録する
     */
    protected void setToActivity() {
        activity.setImageEditor(this);
    }

    /**
     * 編集画面の結果を受け取る
     * @return 結果を処理した場合 true
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[Called] onActivityResult(requestCode=" + requestCode + ")");
        // Results for other request codes are returned as not handled, untouched.
        if (requestCode != this.requestCode) {
            return false;
        }

        // Stays empty on cancel, missing data or failed registration, so the page sees an empty
        // string in each of those cases.
        String result = "";
        if (resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra(ImageEditBackGroundActivity.EXTRA_IMAGE_PATH);
            // Reads only the saved file's width and height, without loading its pixels, for the
            // media record.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            String name = new File(path).getName();
            // Builds the URL form that ImageUtil.getPhotoFileName later strips back to the same
            // file in the image directory.
            String url = EMAddonSetting.LOCAL_IMAGE_PATH + name;
            if (MediaManager.getInstance(activity).insertData(url, options.outWidth, options.outHeight,
                    System.currentTimeMillis(), false, name, MEDIA_TYPE_IMAGE)) {
                result = url;
            } else {
                Log.e(TAG, "IMED0002", "insertData failed: " + url);
                // Deletes the saved file when registration fails, so no unregistered edit remains.
                new File(path).delete();
            }
        }
        // Uses the callback name stored by the latest editImage call.
        activity.callJavascript(callback, result);
        return true;
    }
}
