/*
 * Encrypts a media file in place with a key that is fixed for each install. On first use the key
 * information is a random UUID that is stored in the preferences. Later calls read it back, so all
 * files share one key.
 */
package jp.privatra.kb.client.crypto;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.FileUtil;
import jp.privatra.kb.client.util.Log;

/**
 * メディアデータ暗号化クラス
 * 鍵情報はインストールごとに1度作成し、暗号化プリファレンス（KB "mediaKeyInfo"）に保持する
 */
public class EMHAESMediaData {

    private static final String TAG = "EMHAESMediaData";
    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
    private static final String KEY_INFO = "mediaKeyInfo";

    private static final EMHAESMediaData instance = new EMHAESMediaData();

    private EMHAESMediaData() {
    }

    public static EMHAESMediaData getInstance() {
        return instance;
    }

    /**
     * ファイルを暗号化して同じパスに書き戻す
     * @param path 対象ファイル
     * @return 成功時true
     */
    public boolean outputEncryptMediaData(String path) {
        Log.d(TAG, "[Called] outputEncryptMediaData()");
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            String keyinfo = sp.getString(KEY_INFO, null);
            // The key information is saved before the first file is written, so files encrypted
            // later can be decrypted with the stored value.
            if (keyinfo == null) {
                keyinfo = UUID.randomUUID().toString();
                EMSharedPreference.EMEditer editer = sp.edit();
                editer.putString(KEY_INFO, keyinfo);
                editer.commit();
            }
            EMHAESCipher cipher = new EMHAESCipher(keyinfo);
            cipher.init();

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The whole file is read into memory and encrypted with a single doFinal, so memory
            // use grows with file size.
            FileUtil.copy(new FileInputStream(path), data);
            byte[] encrypted = cipher.encrypt(data.toByteArray());
            // The file is written only after encryption succeeds, so any failure before this point
            // leaves the original untouched and returns false.
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(encrypted);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "EMMD0001", e.toString());
            return false;
        }
    }
}
