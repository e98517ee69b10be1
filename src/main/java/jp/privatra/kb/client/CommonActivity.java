/*
 * Base activity that wires the current screen into the app's static managers and records whether
 * the app is in the foreground. onStart hands this activity to authentication, preferences,
 * account lock, media, the WebSQL database, the relay server, the capture dialog and the
 * connection target, and sets FLAG_SECURE. checkTopActivity repeats the same wiring for an
 * activity that differs from the one last started here. onResume and onPause write the
 * appliForeGround flag into the SP_NAME store, which FCMService reads to decide whether to show a
 * push dialog.
 */
package jp.privatra.kb.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import jp.privatra.kb.client.addon.db.KaisakuWebSqlDatabase;
import jp.privatra.kb.client.addon.mediamanager.MediaManager;
import jp.privatra.kb.client.agent.ConnectTo;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.security.AccountLock;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

public class CommonActivity extends Activity {

    private static final String TAG = "CommonActivity";
	/**
	 * Holds the last CommonActivity to pass onStart; checkTopActivity compares against it.
	 */
	private static Activity topActivity = null;
    /** メモリ上でK-Browserの状態を保持するためのSharedPreferenceの名前 */
    private final static String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

    /**
	 * onStartのActivityのインスタンスを各管理クラスに設定
	 */
    @Override
    protected void onStart() {
		Log.d(TAG, "[Called] onStart()");
		super.onStart();
		topActivity = this;
        Authentication.setActivity(this);
        SharedPreferencesManager.initialize(topActivity);
        // アカウントロックの初期化
        AccountLock.initialize(this,new Handler());
        // インスタンスが既にある場合は取得、無い場合は生成
        MediaManager.getInstance(this);
        // HTML5 DBのインスタンス取得
        KaisakuWebSqlDatabase.getInstance(topActivity,null);
        // K-RelayServer用 アクティビティ設定
        RelayServerControler.setCurrentActivity(this);
        // カメラ・録音選択ダイアログ事前生成
        EMAgentDialog.initialize(this, new Handler());
        // スクリーンショット禁止
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // FLAG_SECURE blocks screenshots and keeps the window's content off non-secure
            // displays.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // 接続先へのアクティビティ設定
        ConnectTo.setActivity(this);
    }


    /**
     * K-Browser再起動判断用
     * @return true:K-Browser再起動必要 false:K-Browser再起動不要
     */
    public boolean isProcessKill() {
        Log.d(TAG, "[Called] isProcessKill()");
        // Returns true only after it has started KaisakuBrowserActivity and finished this
        // activity, so a caller should stop its own setup when it gets true.
        boolean result = false;
        if(!SharedPreferencesManager.existTerminalId()){
            Log.d(TAG, "[msg] no exist TerminalId");
        	startActivityForResult(new Intent(this, KaisakuBrowserActivity.class), 0);
            finish();
            result = true;
        }
        return result;
    }

	/**
	 * K-Browserの状態(onResume/onPause)を一時保存
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// SP_NAME is the same store name that FCMService reads. A failure to open it or commit
			// is only logged, which leaves the previous value in place.
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			edit.putBoolean("appliForeGround", true);
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, "CMAC0001", e.toString());
		}
    }

    @Override
    protected void onPause() {
		// Marks the app as in the background, so a push arriving now gets a notification without
		// the dialog. The next of the app's activities to resume sets the flag back to true.
		super.onPause();
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			edit.putBoolean("appliForeGround", false);
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, "CMAC0002", e.toString());
		}
    }

    public static void checkTopActivity(Activity tActivity,Handler handler) {
		// topActivity is not assigned here, so this setup runs on every call until that activity
		// itself passes onStart. This path does not add FLAG_SECURE.
		if (topActivity != tActivity) {
			Log.d(TAG,"[HOSHINO] checkTopActivity()");
	        // 認証処理へのアクティビティ設定
	        Authentication.setActivity(tActivity);
	        // SharedPreferencesManagerの初期化
	        SharedPreferencesManager.initialize(tActivity);
	        // アカウントロックの初期化
	        AccountLock.initialize(tActivity,handler);
	        // インスタンスが既にある場合は取得、無い場合は生成
	        MediaManager.getInstance(tActivity);
	        // HTML5 DBのインスタンス取得
	        KaisakuWebSqlDatabase.getInstance(tActivity,null);
	        // K-RelayServer用 アクティビティ設定
	        RelayServerControler.setCurrentActivity(tActivity);
	        // カメラ・録音選択ダイアログ事前生成
	        EMAgentDialog.initialize(tActivity, handler);
	        // 接続先へのアクティビティ設定
	        ConnectTo.setActivity(tActivity);
		}
    }
}
