/*
 * Two static helpers: one maps a MediaManager image URL to its file path in the image directory,
 * and the other decodes a file, rotates it and writes it as a full-quality JPEG. getPhotoFileName
 * reverses the URL that ImageEditor builds from a file name, and it signals failure with an empty
 * string rather than null.
 */
package jp.privatra.kb.client.addon.device.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.FileOutputStream;

import jp.privatra.kb.client.addon.EMAddonSetting;
import jp.privatra.kb.client.addon.mediamanager.MediaManager;
import jp.privatra.kb.client.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client.util.Log;

/**
 * 画像ファイルの処理
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     * MediaManagerに登録されたメディアのURLから、端末内のファイルのパスを得る
     * @return ファイルのパス. 登録されていなければ ""
     */
    public static String getPhotoFileName(Uri uri, Activity activity) {
        Log.d(TAG, "[Called] getPhotoFileName(uri=" + uri + ")");
        String url = uri.toString();
        // Both the prefix and registration are required; a prefixed URL that is not registered
        // still gives an empty string.
        if (url.startsWith(EMAddonSetting.LOCAL_IMAGE_PATH)
                && MediaManager.getInstance(activity).existsData(url)) {
            // Everything after the prefix is taken as the file name: the prefix plus "a.jpg"
            // resolves to the image directory plus "/a.jpg".
            String fileName = url.substring(EMAddonSetting.LOCAL_IMAGE_PATH.length());
            return MediaManagerUtil.getImageDirectryPath(activity) + "/" + fileName;
        }
        return "";
    }

    /**
     * 画像を回転してJPEGで書き出す
     * @param from 元の画像ファイル
     * @param to 書き出すファイル
     * @param degrees 回転角度
     * @return 書き出せればtrue
     */
    public static boolean outputRotateImegeFile(String from, String to, int degrees) {
        Log.d(TAG, "[Called] outputRotateImegeFile(degrees=" + degrees + ")");
        // The whole image is decoded into memory; on failure false is returned before any output
        // file is opened.
        Bitmap source = BitmapFactory.decodeFile(from);
        if (source == null) {
            Log.e(TAG, "IMUT0001", "decode failed: " + from);
            return false;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result is sized to the rotated bounds, so 90 or 270 degrees swaps width and height:
        // 4000x3000 becomes 3000x4000. The true flag smooths the resampled pixels.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Because the source is already in memory, to may name the same file as from.
        try (FileOutputStream out = new FileOutputStream(to)) {
            return rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "IMUT0002", e.toString());
            return false;
        } finally {
            source.recycle();
            rotated.recycle();
        }
    }
}
