/*
 * Turns a string into the lowercase hex MD5 digest of its UTF-8 bytes; Authentication uses it to
 * store and check the login password hash.
 */
package jp.privatra.kb.client.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ヘッダ用ユーティリティ
 */
public class HeaderUtil {

    private static final String TAG = "HeaderUtil";

    /**
     * MD5ハッシュ文字列を作成する
     * @param str 対象文字列
     * @return 16進小文字32桁のハッシュ文字列（失敗時は空文字）
     */
    public static String makeHashString(String str) {
        StringBuilder hash = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                // Masking gives 0 to 255, so each byte prints as exactly two digits; for example,
                // -1 becomes "ff" and 10 becomes "0a".
                hash.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "HDUT0001", e.toString());
        }
        return hash.toString();
    }
}
