/*
 * Handles every read and write of the app's encrypted preference stores. initialize must run first
 * to keep the application context. After that, getSharedPreferences opens any named store through
 * EMSharedPreference with a key info string created once by getKeyInfo. The typed helpers catch
 * every exception, log it and fall back to the default, so callers cannot tell a missing value
 * from an unreadable one.
 */
package jp.privatra.kb.client.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

import jp.privatra.kb.client.TerminalID;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.util.Log;

/**
 * 暗号化SharedPreferenceの管理
 * 暗号鍵情報はインストールごとに1度作成し、専用のSharedPreferenceに保持する
 */
public class SharedPreferencesManager {

    private static final String TAG = "SharedPreferencesManager";
    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
    private static final String KEYINFO_SP_NAME = "SHAREDPREFERENCE_NAME_KEYINFO";
    private static final String KEYINFO_KEY = "keyinfo";

    /**
     * Null until initialize runs; getSharedPreferences and getKeyInfo dereference it, so calls
     * made before that throw.
     */
    private static Context context = null;

    /**
     * アプリケーションコンテキストを保持する
     * @param ctx 任意のコンテキスト
     */
    public static synchronized void initialize(Context ctx) {
        Log.d(TAG, "[Called] initialize()");
        // Holding the application context keeps no activity alive.
        context = ctx.getApplicationContext();
    }

    /**
     * initializeで保持したアプリケーションコンテキスト（未初期化ならnull）
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 暗号化SharedPreferenceを取得する
     * @param name SharedPreference名
     */
    public static EMSharedPreference getSharedPreferences(String name)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Opened afresh on each call, always with the same key info for every store name.
        return EMSharedPreference.getInstance(context.getSharedPreferences(name, Context.MODE_PRIVATE), getKeyInfo());
    }

    /**
     * 端末IDが保存されているか
     */
    public static boolean existTerminalId() {
        Log.d(TAG, "[Called] existTerminalId()");
        return TerminalID.getTID() != null;
    }

    /**
     * KBのboolean値を取得する（読めない場合はdefValue）
     */
    public static boolean getBoolean(String key, boolean defValue) {
        try {
            // The boolean helpers always use the main store, unlike the string and int helpers,
            // which take a store name.
            return getSharedPreferences(SP_NAME).getBoolean(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "SPMG0001", e.toString());
            return defValue;
        }
    }

    /**
     * KBにboolean値を保存する
     */
    public static void putBoolean(String key, boolean value) {
        try {
            EMSharedPreference.EMEditer editer = getSharedPreferences(SP_NAME).edit();
            editer.putBoolean(key, value);
            editer.commit();
        } catch (Exception e) {
            // A failed write is only logged, so callers get no sign that nothing was saved.
            Log.e(TAG, "SPMG0002", e.toString());
        }
    }

    /**
     * 文字列を取得する（読めない場合はdefValue）
     */
    public static String getString(String name, String key, String defValue) {
        try {
            return getSharedPreferences(name).getString(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "SPMG0003", e.toString());
            return defValue;
        }
    }

    /**
     * 文字列を保存する（nullの場合は削除する）
     */
    public static void putString(String name, String key, String value) {
        try {
            EMSharedPreference sp = getSharedPreferences(name);
            if (value == null) {
                // Returns straight after removing, without going through the editor.
                sp.remove(key);
                return;
            }
            EMSharedPreference.EMEditer editer = sp.edit();
            editer.putString(key, value);
            editer.commit();
        } catch (Exception e) {
            Log.e(TAG, "SPMG0004", e.toString());
        }
    }

    /**
     * int値を取得する（読めない場合はdefValue）
     */
    public static int getInt(String name, String key, int defValue) {
        try {
            return getSharedPreferences(name).getInt(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "SPMG0005", e.toString());
            return defValue;
        }
    }

    /**
     * 暗号鍵情報。初回に作成して保存し、以後は保存したものを使う
     */
    private static synchronized String getKeyInfo() {
        // Read through Android SharedPreferences directly, in a store kept apart from the ones it
        // is used to open.
        SharedPreferences sp = context.getSharedPreferences(KEYINFO_SP_NAME, Context.MODE_PRIVATE);
        String keyinfo = sp.getString(KEYINFO_KEY, null);
        if (keyinfo == null) {
            // A random UUID made on the first call only. The method is synchronized so two first
            // callers cannot each save a different value.
            keyinfo = UUID.randomUUID().toString();
            sp.edit().putString(KEYINFO_KEY, keyinfo).commit();
        }
        return keyinfo;
    }
}
