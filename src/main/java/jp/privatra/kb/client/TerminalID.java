/*
 * Reads the stored terminal ID from the user-info preferences and checks for a hand-over file on
 * external storage. Both methods are static and hold no state.
 */
package jp.privatra.kb.client;

import android.os.Environment;

import java.io.File;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * 端末ID
 */
public class TerminalID {

    private static final String TAG = "TerminalID";
    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_USERINFO";
    /** 外部ストレージの端末ID引継ぎファイル */
    private static final String TAKE_OVER_FILE = "KaisakuTerminalID.txt";

    /**
     * @return 保存された端末ID。無い場合（読めない場合）はnull
     */
    public static String getTID() {
        // null is returned when no ID is stored, and KaisakuBrowserActivity then creates one.
        return SharedPreferencesManager.getString(SP_NAME, "terminalId", null);
    }

    /**
     * @return 端末ID引継ぎファイルが外部ストレージにあればtrue
     */
    public static boolean checkTakeOverFile() {
        Log.d(TAG, "[Called] checkTakeOverFile()");
        // Only the file's existence is checked; its content is not read here.
        return new File(Environment.getExternalStorageDirectory(), TAKE_OVER_FILE).exists();
    }
}
