/*
 * Imports a PKCS#12 client certificate from the URI the activity was started with. onCreate shows
 * a password dialog, and a positive click calls importCertificate and then shows a result dialog.
 * Any click on that result dialog, or cancelling the password dialog, reaches finish. The static
 * helpers read the saved certificate back through SslSocketFactory's key store, or delete the
 * certificate file and its password.
 */
package jp.privatra.kb.client.security;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import jp.privatra.kb.client.CommonMinimumActivity;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.net.SslSocketFactory;
import jp.privatra.kb.client.util.FileUtil;
import jp.privatra.kb.client.util.Log;

/**
 * クライアント証明書(PKCS#12)の取り込み画面.
 * インテントのURIの証明書のパスワードを尋ね、正しければ client.p12 として保存する。
 */
public class ClientCertificateActivity extends CommonMinimumActivity implements EMOnClickListener {
	private static final String TAG = "ClientCertificateActivity";

	/**
	 * Saved under getFilesDir; deleteAppCer removes the same file.
	 */
	private static final String CER_FILE_NAME = "client.p12";
	/**
	 * Key in SP_USERINFO under which the certificate password is saved and cleared.
	 */
	private static final String CER_PASSWORD_KEY = "clientCerPassword";
	private static final String SP_USERINFO = "SHAREDPREFERENCE_NAME_USERINFO";

	// ダイアログID
	private static final int DIALOG_ID_PASSWORD = 1;
	private static final int DIALOG_ID_RESULT = 2;

	/**
	 * Kept so the click handler can read the password typed into this dialog.
	 */
	private EMDialog passwordDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		super.onCreate(savedInstanceState);
		passwordDialog = new EMDialog(this, new Handler(), this, DIALOG_ID_PASSWORD,
				"クライアント証明書", "クライアント証明書のパスワードを入力してください。", 6);
		passwordDialog.postShowDialog();
	}

	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		Log.d(TAG, "[Called] onDialogButtonClicked() id=" + dialogid);
		if (dialogid == DIALOG_ID_PASSWORD && which == DialogInterface.BUTTON_POSITIVE) {
			String message;
			// A missing URI or password throws inside importCertificate and is caught there, so
			// the failure message is shown instead of a crash.
			if (importCertificate(getIntent().getData(), passwordDialog.getUserPassword())) {
				message = "クライアント証明書を取り込みました。";
			} else {
				message = "クライアント証明書を取り込めませんでした。\nパスワードが正しいか確認してください。";
			}
			EMDialog result = new EMDialog(this, new Handler(), this, DIALOG_ID_RESULT,
					"クライアント証明書", message, 1);
			result.postShowDialog();
		} else {
			finish();
		}
	}

	/**
	 * 証明書をパスワードで読み込めた場合のみ保存する
	 */
	private boolean importCertificate(Uri uri, String password) {
		try {
			// A URI without a scheme is read as a plain file path; anything else goes through the
			// ContentResolver.
			InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
					: getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole file is read into memory so the same bytes can first be checked with the
			// password and then written out. copy closes the input stream.
			FileUtil.copy(in, out);
			byte[] data = out.toByteArray();

			// パスワードが誤っている場合は例外となり、何も保存しない
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(data), password.toCharArray());

			try (FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), CER_FILE_NAME))) {
				// Replaces any certificate imported before.
				fos.write(data);
			}
			// The password is saved only after the file write has succeeded.
			SharedPreferencesManager.putString(SP_USERINFO, CER_PASSWORD_KEY, password);
			SslSocketFactory.deleteCerObj();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "CCA0001", e.toString());
			return false;
		}
	}

	/**
	 * 保存されたクライアント証明書を取得する
	 * @return 証明書。無い場合はnull
	 */
	private static X509Certificate getCertificate() {
		try {
			KeyStore ks = SslSocketFactory.getKeyStore();
			if (ks != null) {
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					// Returns the first X.509 certificate among the aliases, in the order the key
					// store gives them.
					Certificate cer = ks.getCertificate(aliases.nextElement());
					if (cer instanceof X509Certificate) {
						return (X509Certificate) cer;
					}
				}
			}
		} catch (Exception e) {
			// Any failure is treated the same as having no certificate.
			Log.e(TAG, "CCA0002", e.toString());
		}
		return null;
	}

	/**
	 * クライアント証明書の情報(発行先・発行者・有効期間)
	 */
	public static String getClientCerInfo(Context context) {
		Log.d(TAG, "[Called] getClientCerInfo()");
		X509Certificate cer = getCertificate();
		if (cer == null) {
			return "クライアント証明書が存在しません。";
		}
		// Formatted in the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
		return "発行先：" + cer.getSubjectX500Principal().getName() + "\n"
				+ "発行者：" + cer.getIssuerX500Principal().getName() + "\n"
				+ "有効期間：" + format.format(cer.getNotBefore()) + " ～ " + format.format(cer.getNotAfter());
	}

	/**
	 * クライアント証明書とそのパスワードを削除する
	 */
	public static void deleteAppCer(Context context) {
		Log.d(TAG, "[Called] deleteAppCer()");
		File file = new File(context.getFilesDir(), CER_FILE_NAME);
		// A missing file is not an error. A failed delete is logged, but the password is still
		// removed.
		if (file.exists() && !file.delete()) {
			Log.e(TAG, "CCA0003", "delete failed");
		}
		// Passing null makes putString remove the key.
		SharedPreferencesManager.putString(SP_USERINFO, CER_PASSWORD_KEY, null);
	}

	/**
	 * クライアント証明書の有効期限
	 * @return 有効期限。証明書が無い場合はnull
	 */
	public Date getClientCerExpiredDate(Context context) {
		Log.d(TAG, "[Called] getClientCerExpiredDate()");
		X509Certificate cer = getCertificate();
		// Null when no certificate is saved or it cannot be read.
		return cer == null ? null : cer.getNotAfter();
	}
}
