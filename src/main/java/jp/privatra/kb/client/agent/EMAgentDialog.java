/*
 * Shows progress and message dialogs for the relay code by posting all UI work to a shared
 * Handler. initialize must run before any other call, because activity and handler are static and
 * stay null until it does. Each instance keeps its own progressDialog, so only the instance that
 * showed a progress dialog can close it.
 */
package jp.privatra.kb.client.agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.util.Log;

/**
 * 通信処理中のダイアログ表示クラス.
 * どのスレッドからも呼べる。表示先は最後にinitializeされたActivity。
 */
public class EMAgentDialog implements EMOnClickListener {
	private static final String TAG = "EMAgentDialog";

	private static Activity activity = null;
	private static Handler handler = null;

	private ProgressDialog progressDialog = null;

	/**
	 * 表示先のActivityとハンドラを設定する
	 */
	public static void initialize(Activity act, Handler hdl) {
		Log.d(TAG, "[Called] initialize()");
		activity = act;
		handler = hdl;
	}

	/**
	 * プログレスダイアログを表示する
	 */
	public void showProgressDialog(final String title, final String message) {
		Log.d(TAG, "[Called] showProgressDialog()");
		// The activity is captured here, so a later initialize does not redirect a dialog that is
		// already queued.
		final Activity act = activity;
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog = new ProgressDialog(act);
					progressDialog.setTitle(title);
					progressDialog.setMessage(message);
					progressDialog.setCancelable(false);
					progressDialog.show();
				} catch (Exception e) {
					Log.e(TAG, "EMAD0001", e.toString());
				}
			}
		});
	}

	/**
	 * プログレスダイアログを閉じる
	 */
	public void deleteProgressDialog() {
		Log.d(TAG, "[Called] deleteProgressDialog()");
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Both runnables go through the same Handler and run in posting order, so a
					// delete posted after a show finds the dialog already set.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
					Log.e(TAG, "EMAD0002", e.toString());
				}
			}
		});
	}

	/**
	 * メッセージダイアログを表示する
	 */
	public void showDialog(int id, String title, String message, int type) {
		Log.d(TAG, "[Called] showDialog()");
		EMDialog dialog = new EMDialog(activity, handler, this, id, title, message, type);
		dialog.postShowDialog();
	}

	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		Log.d(TAG, "[Called] onDialogButtonClicked() id=" + dialogid);
	}
}
