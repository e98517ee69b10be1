/*
 * Holds one encrypting and one decrypting Cipher per instance and guards their use with the
 * instance lock, because a Cipher is not safe for concurrent calls. init must run before any other
 * method, since both ciphers are null until it does.
 */
package jp.privatra.kb.client.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES暗号化クラス
 * 鍵は鍵情報のSHA-256。同じ入力は常に同じ出力になる（ECB、IVなし）。EMSharedPreferenceの検索はこれに依存する
 */
public class EMHAESCipher {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private String keyinfo;
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public EMHAESCipher(String keyinfo) {
        this.keyinfo = keyinfo;
    }

    /**
     * 鍵情報から鍵を作成し、暗号化・復号化の準備をする
     */
    public void init() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // A 32-byte digest makes this AES-256; the same keyinfo always gives the same key, so data
        // stays readable by any instance built from it.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyinfo.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        encryptCipher = Cipher.getInstance(TRANSFORMATION);
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
        decryptCipher = Cipher.getInstance(TRANSFORMATION);
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
    }

    /**
     * 文字列を暗号化する
     * @param data 平文
     * @return 暗号文（Base64）
     */
    public String encryptData(String data) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // NO_WRAP keeps the Base64 text on one line, and decryptData decodes it with the same
        // flag.
        return Base64.encodeToString(encrypt(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * 文字列を復号化する
     * @param data 暗号文（Base64）
     * @return 平文
     */
    public String decryptData(String data) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] plain;
        synchronized (this) {
            // A wrong key or damaged text can surface here as BadPaddingException.
            plain = decryptCipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** バイト列を暗号化する（EMHAESMediaDataと共用） */
    synchronized byte[] encrypt(byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        return encryptCipher.doFinal(data);
    }
}
