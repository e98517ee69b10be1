/*
 * Wraps an Android SharedPreferences so that both keys and values are stored as strings produced
 * by EMHAESCipher. getInstance builds the wrapper and runs the cipher's init before any read or
 * write. The getters encrypt the caller's key, look up the stored string, decrypt it and parse it
 * to the asked type, falling back to the default. Writes go through the inner EMEditer, which
 * encrypts key and value and buffers them in a SharedPreferences.Editor until commit. Every value,
 * whatever its type, is stored with putString, so the getters read it back with getString.
 */
package jp.privatra.kb.client.crypto;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.privatra.kb.client.util.Log;

/**
 * SharedPreference暗号化クラス
 */
public class EMSharedPreference {

    /**
     * Shared by the outer class and EMEditer, so reads and writes use the same key material; a
     * stored entry can only be found again when encryptData gives the same output for the same key
     * each time.
     */
    private EMHAESCipher cipher;
    private SharedPreferences sp;

    private static final String TAG = "EMSharedPreference";

    /**
     * SharedPreferenceの取得
     * @param sp 対象のSharedPreference
     * @param keyinfo 暗号鍵情報
     * @return EMSharePreference
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     */
    public static EMSharedPreference getInstance(SharedPreferences sp, String keyinfo) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // The constructor only builds the cipher and init must run before encryptData or
        // decryptData is used, which is why the constructor is private and callers go through this
        // factory.
        EMSharedPreference preferences = new EMSharedPreference(sp, keyinfo);
        preferences.init();

        return preferences;
    }

    /**
     * 暗号鍵生成
     * @param sp 対象のSharedPreference
     * @param keyinfo 暗号鍵情報
     */
    private EMSharedPreference(SharedPreferences sp, String keyinfo) {

        Log.d(TAG, "SharedPreference()");
        // コンストラクラのパラメータを保持する
        this.sp = sp;

        cipher = new EMHAESCipher(keyinfo);
    }

    /**
     * 暗号化初期処理
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     */
    private void init() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        cipher.init();
    }

    /**
     * 引数のキー情報に対応した値を取り出す
     * @param key キー情報
     * @param defValue デフォルトの返却値
     * @return キーに対応する値があれば復号化した値を、なければdefaultの値を返す
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     */
    public String getString(String key, String defValue)  throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException{

        // 引数から暗号化したキーを生成
        String encryptedkey = cipher.encryptData(key);
        // The lookup is by the encrypted form of the key, never the plain key; if no entry exists,
        // defValue is returned as the caller gave it.
        if (sp.contains(encryptedkey)) {
            String encryptedvalue = sp.getString(encryptedkey, null);
            if(encryptedvalue != null){
                Log.d(TAG, "getString() key=" + key + " encryptData=" + encryptedvalue);
                // Reusing defValue as the result means a found entry overrides the default, while
                // a missing or null entry leaves it unchanged.
                defValue = cipher.decryptData(encryptedvalue);
            }
        }
        return defValue;
    }

    /**
     * 引数のキー情報に対応した値を取り出す
     * @param key キー情報
     * @param defValue デフォルトの返却値
     * @return キーに対応する値があれば復号化した値を、なければdefaultの値を返す
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     */
    public boolean getBoolean(String key, boolean defValue)  throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException{

        // 引数から暗号化したキーを生成
        String encryptedkey = cipher.encryptData(key);
        if (sp.contains(encryptedkey)) {
            String encryptedvalue = sp.getString(encryptedkey, null);
            if(encryptedvalue != null){
                String decryptedvalue = cipher.decryptData(encryptedvalue);
                Log.d(TAG, "getString() key=" + key + " decryptedvalue=" + decryptedvalue);
                if(decryptedvalue != null){
                    // Boolean.parseBoolean yields true only for "true" ignoring case, so any other
                    // decrypted text, such as "1", gives false rather than the default.
                    defValue = Boolean.parseBoolean(decryptedvalue);
                }
            }
        }
        return defValue;
    }

    /**
     * 引数のキー情報に対応した値を取り出す
     * @param key キー情報
     * @param defValue デフォルトの返却値
     * @return キーに対応する値があれば復号化した値を、なければdefaultの値を返す
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     */
    public long getLong(String key, long defValue) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

        // 引数から暗号化したキーを生成
        try {
            String encryptedkey = cipher.encryptData(key);
            if (sp.contains(encryptedkey)) {
                String encryptedvalue = sp.getString(encryptedkey, null);
                if(encryptedvalue != null){
                    String decryptedvalue = cipher.decryptData(encryptedvalue);
                    if(decryptedvalue != null){
                        // A stored text that is not a decimal long, such as "12a", throws
                        // NumberFormatException, which the catch below logs so the default is
                        // returned; cipher exceptions are not caught and reach the caller.
                        defValue = Long.parseLong(decryptedvalue);
                    }
                }
            }
        }
        catch(NumberFormatException e){
            Log.e(TAG, "EMSP0001", "getLong() throw " + e.toString());
        }

        return defValue;
    }

    /**
     * 引数のキー情報に対応した値を取り出す
     * @param key キー情報
     * @param defValue デフォルトの返却値
     * @return キーに対応する値があれば復号化した値を、なければdefaultの値を返す
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     */
    public int getInt(String key, int defValue) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        // 引数から暗号化したキーを生成
        try {
            String encryptedkey = cipher.encryptData(key);
            if (sp.contains(encryptedkey)) {
                // A value that does not fit an int, such as "3000000000" written by putLong under
                // the same key, makes parseInt throw, so the catch below returns defValue.
                String decryptedvalue = cipher.decryptData( sp.getString(encryptedkey, null) );
                if(decryptedvalue != null){
                    defValue = Integer.parseInt(decryptedvalue);
                }
            }
        }
        catch(NumberFormatException e){
            Log.e(TAG, "EMSP0002", "getInt() throw " + e.toString());
        }

        return defValue;
    }

    /**
     * SharedPreferenceのeditor取得
     * @return EMEditor
     * @throws InvalidKeyException
     */
    public EMEditer edit() throws  InvalidKeyException {

        // Each call wraps a fresh Editor; its puts reach storage only when EMEditer.commit is
        // called.
        return new EMEditer(sp.edit());
    }

    /**
     * 引数に指定したキーが存在する場合は削除する
     * @param key 削除対象キー
     */
    public void remove(String key) {

        String encryptedkey = null;
        try {
            // Encryption failures are logged instead of thrown, so remove declares no checked
            // exceptions.
            encryptedkey = cipher.encryptData(key);
        }
        catch(Exception e){
            Log.e(TAG, "EMSP0003", "remove() throw " + e.toString());
        }

        if (sp.contains(encryptedkey)) {

            Editor editer = sp.edit();
            // This removal is committed at once, independent of any pending EMEditer.
            editer.remove(encryptedkey).commit();
        }
    }


    /**
     * 暗号化対応のEditor
     */
    public class EMEditer {

        /**
         * Holds the encrypted pairs until commit; the put methods alone write nothing to storage.
         */
        Editor editer;

        EMEditer(Editor editor) {
            editer = editor;
        }

        /**
         * 引数に指定したデータを指定のキーで保存する
         * @param key 保存する際のキー
         * @param value 保存する値
         * @throws InvalidKeyException some params were not valid
         */
        public void putString(String key, String value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

            // キー情報を暗号化
            String encryptedkey = cipher.encryptData(key);
            String encryptedvalue = cipher.encryptData(value);
            Log.d(TAG, "putString() key=" + key + " encryptData=" + encryptedvalue);

            // 保存
            editer.putString(encryptedkey, encryptedvalue);
        }

        /**
         * 引数に指定したデータを指定のキーで保存する
         * @param key 保存する際のキー
         * @param value 保存する値
         * @throws InvalidKeyException
         */
        public void putBoolean(String key, boolean value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

            // キー情報を暗号化
            String encryptedkey = cipher.encryptData(key);
            // The boolean is stored as the text "true" or "false", which getBoolean parses back.
            String encryptedvalue = cipher.encryptData(String.valueOf(value));
            // 保存
            editer.putString(encryptedkey, encryptedvalue);
        }

        /**
         * 引数に指定したデータを指定のキーで保存する
         * @param key 保存する際のキー
         * @param value 保存する値
         * @throws InvalidKeyException
         */
        public void putLong(String key, long value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

            // キー情報を暗号化
            String encryptedkey = cipher.encryptData(key);
            // Stored as decimal text, e.g. -42 becomes "-42" before encryption, matching what
            // getLong parses.
            String encryptedvalue = cipher.encryptData(String.valueOf(value));
            // 保存
            editer.putString(encryptedkey, encryptedvalue);
        }

        /**
         * 引数に指定したデータを指定のキーで保存する
         * @param key 保存する際のキー
         * @param value 保存する値
         * @throws InvalidKeyException
         */
        public void putInt(String key, int value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

            // キー情報を暗号化
            String encryptedkey = cipher.encryptData(key);
            // Stored the same way as longs, so getLong can read a value written here, while getInt
            // cannot read a long outside the int range.
            String encryptedvalue = cipher.encryptData(String.valueOf(value));
            // 保存
            editer.putString(encryptedkey, encryptedvalue);
        }

        public void commit(){
            // Writes all buffered puts synchronously; the boolean result of Editor.commit is not
            // returned.
            editer.commit();
        }
    }
}
