/*
 * Loads the client certificate from client.p12 in the app's files directory as a PKCS#12 KeyStore
 * and caches it. The file is unlocked with the password stored under clientCerPassword in
 * USERINFO. getKeyStore loads the certificate on first need, and deleteCerObj drops the cache so
 * the next call reloads it from disk.
 */
package jp.privatra.kb.client.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * クライアント証明書(PKCS#12)のキーストアを保持する
 */
public class SslSocketFactory {
	private static final String TAG = "SslSocketFactory";

	/** クライアント証明書ファイル名 */
	private static final String CER_FILE_NAME = "client.p12";
	/** 証明書パスワードを保持するキー(USERINFO) */
	private static final String CER_PASSWORD_KEY = "clientCerPassword";

	private static KeyStore keyStore = null;

	/**
	 * クライアント証明書のキーストアを取得する
	 * @return キーストア。証明書が無い場合はnull
	 */
	public static synchronized KeyStore getKeyStore() {
		Log.d(TAG, "[Called] getKeyStore()");
		if (keyStore == null) {
			try {
				File file = new File(SharedPreferencesManager.getContext().getFilesDir(), CER_FILE_NAME);
				// With no file, nothing is cached and null is returned, so every later call checks
				// for the file again.
				if (file.exists()) {
					String password = SharedPreferencesManager.getString("SHAREDPREFERENCE_NAME_USERINFO", CER_PASSWORD_KEY, "");
					KeyStore ks = KeyStore.getInstance("PKCS12");
					try (InputStream in = new FileInputStream(file)) {
						ks.load(in, password.toCharArray());
					}
					// Cached only after a complete successful load.
					keyStore = ks;
				}
			} catch (Exception e) {
				// A wrong password or a corrupt file is logged and leaves keyStore null, so the
				// next call tries the load again.
				Log.e(TAG, "SSLF0001", e.toString());
			}
		}
		return keyStore;
	}

	/**
	 * 保持しているキーストアを破棄する
	 */
	public static synchronized void deleteCerObj() {
		Log.d(TAG, "[Called] deleteCerObj()");
		keyStore = null;
	}
}
