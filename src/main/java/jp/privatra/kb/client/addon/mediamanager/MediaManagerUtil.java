/*
 * Finds the app-private media folder under the files directory and empties it. Both methods
 * rebuild the same path from IMAGE_DIR: one starts from the given activity, the other from the
 * context held by SharedPreferencesManager.
 */
package jp.privatra.kb.client.addon.mediamanager;

import android.app.Activity;

import java.io.File;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * 端末内に保存するメディアのフォルダ
 */
public class MediaManagerUtil {

    private static final String TAG = "MediaManagerUtil";

    private static final String IMAGE_DIR = "kaisakuImageDir";

    /**
     * メディアを暗号化して保存するか
     */
    public static boolean isMediaEncrypt = false;

    /**
     * メディアのフォルダのパス. 無ければ作る
     */
    public static String getImageDirectryPath(Activity activity) {
        File dir = new File(activity.getFilesDir(), IMAGE_DIR);
        // A failed mkdirs is only logged and the path is still returned, so the folder may not
        // exist.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "MMUT0001", "mkdirs failed: " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * メディアのフォルダを空にする
     */
    public static void cleanupImageDirectory() {
        Log.d(TAG, "[Called] cleanupImageDirectory()");
        File dir = new File(SharedPreferencesManager.getContext().getFilesDir(), IMAGE_DIR);
        File[] files = dir.listFiles();
        // listFiles gives null when the folder is missing or unreadable, and that case counts as
        // nothing to delete. Only direct children are deleted, so a subfolder that is not empty
        // remains.
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.e(TAG, "MMUT0002", "delete failed: " + file);
                }
            }
        }
    }
}
