package jp.privatra.kb.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import jp.privatra.kb.client.addon.device.BrotherPrint;
import jp.privatra.kb.client.addon.device.voice.VoiceTranslation;
import jp.privatra.kb.client.addon.menu.MenuManipulation;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.net.SslSocketFactory;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.security.ClientCertificateActivity;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.KaisakuLogger;
import jp.privatra.kb.client.util.Log;
import jp.privatra.kb.client.util.PrintUtil;

/**
 * Activity hosting the main WebView. It also receives every EMDialog button press through
 * onDialogButtonClicked, which dispatches on the numeric dialog id.
 */
public class WebViewActivity extends CommonActivity implements EMOnClickListener, PushEventListener {

    /**
     * Static, so dialog handlers such as case 19 can reach the current WebView without an instance
     * reference. It holds whatever the last assignment left here.
     */
    protected static WebView webView = null;
    protected static WebViewActivity activity = null;

    static Handler handler = null;
    private EMDialog ChangeCRDialog;

    /**
     * Set elsewhere before a menu-triggered update. updateUserSetting always clears it in its
     * finally block, whether the update succeeds or fails.
     */
    public static boolean isMenuUpdate=false;
    /**
     * Set by finishApplication just before finishing, so other code can tell a menu-driven exit
     * from an ordinary finish.
     */
    public static boolean isApplicationMenuFinish=false;

    /**
     * Kept until the id 29 dialog is answered. That case clears it on either button, so a later
     * dialog cannot reuse a stale notification.
     */
    private static PushNotificationData pushNotificationData = null;

    private RelayServerControler controler = null; // サーバ接続・切断時の共通処理群

    private VoiceTranslation voiceTranslation;

    private EMDialog emDialog = null;

    /**
     * ユーザ設定更新処理を行う。
     *
     * @param isForced
     *            true:強制更新に切り替える、false:強制更新に切り替えない
     */
    public void updateUserSetting(final boolean isForced, final boolean showFinishDialog) {

        // Runs on a worker thread because the update call can block, as its InterruptedException
        // and IOException show. Any UI change must therefore go through handler.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if(isForced){
                        Log.d("WebViewActivity", "WVA0022",
                                "データリフレッシュ 開始");
                    }
                    // Runs before the layout refresh below, so the selected page is rebuilt from
                    // the freshly fetched settings.
                    final boolean isSuccess = Authentication
                            .getAuthentication().updateUserSetting(isForced, showFinishDialog);

                    // ユーザ設定へリフレッシュ
                    setUpdateData();
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            setLayoutSelectPage();
                        }
                    };
                    // setLayoutSelectPage touches views, so it is posted to the handler's thread
                    // rather than called from this worker.
                    handler.post(r);
                    // The renew flag is cleared only on success, so a failed update leaves it set
                    // and the update is still pending.
                    if (isSuccess) {
                        final String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
                        final EMSharedPreference sp = SharedPreferencesManager
                                .getSharedPreferences(sp_name);
                        final EMSharedPreference.EMEditer editor = sp.edit();
                        editor.putBoolean("app_data_renew", false);
                        editor.commit();
                        // The new-icon marker is hidden only when no app update is pending as
                        // well. Clearing only the data-renew flag must not hide an icon that still
                        // signals an app update.
                        final boolean newAppIconVisuble = sp.getBoolean("app_renew", false);
                        if (!newAppIconVisuble) {
                            setNewIconVisibility(View.INVISIBLE);
                        }
                    }
                    if(isForced){
                        Log.d("WebViewActivity", "WVA0023",
                                "データリフレッシュ 終了");
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    // PackageManagerからバージョン情報取得に失敗したときの処理
                    Log.e("WebViewActivity", "WVA0004", e.toString());
                    // The catch order matters. The three specific exceptions must precede the
                    // generic Exception, or they would be unreachable.
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity, 3, "エラー",
                            e.getMessage(), 1);
                    dialog.postShowDialog();
                } catch (final InterruptedException e) {
                    Log.e("WebViewActivity", "WVA0005", e.toString());
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity, 3, "エラー",
                            e.getMessage(), 1);
                    dialog.postShowDialog();
                } catch (final IOException e) {
                    Log.e("WebViewActivity", "WVA0006", e.toString());
                    // Unlike the other branches, this one shows a fixed message instead of
                    // e.getMessage(), so no raw exception text reaches the user.
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity, 3, "通信エラー",
                            "通信中にエラーが発生しました。", 1);
                    dialog.postShowDialog();
                } catch (final Exception e) {
                    // 汎用エラー
                    Log.e("WebViewActivity", "WVA0009", e.toString());
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity, 3, "エラー",
                            e.getMessage(), 1);
                    dialog.postShowDialog();
                } finally {
                    // Runs on every exit path, including unexpected exceptions, so the menu-update
                    // flag can never stay stuck at true.
                    isMenuUpdate=false; // メニューボタン処理による更新後処理
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * アプリのアップデートを行う
     */
    private void updateApplication() {
        // 以下通信はスレッドで行う
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // セッティングからアプリバージョンUP許可設定を取得
                String appVersionUP = "1";
                try {
                    appVersionUP = SharedPreferencesManager
                            .getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").getString("e_appvup", "1");
                } catch (final Exception e) {
                }
                // Only "1" permits a version upgrade. Any other stored value, including an empty
                // string, shows the disabled message instead.
                if (appVersionUP.equals("1")) {
                    // The update is attempted only with a connection. Offline, dialog id 9 is
                    // shown, and its handler only logs.
                    if (checkNetWorkConnected()) {
                        Authentication.getAuthentication().updateApplication();
                    } else {
                        // エラーダイアログ表示
                        final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                                WebViewActivity.activity,
                                9, "接続エラー",
                                "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
                                1);
                        dialog.postShowDialog();
                    }
                } else {
                    // セッティングにてアプリバージョンUP機能が使用不可の場合、エラーメッセージを出して終了
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity,
                            9, "",
                            "アプリバージョンアップ機能がサーバで使用不可に設定されています。", 1);
                    dialog.postShowDialog();
                }
            }
        };
        new Thread(r).start();
    }

    @Override
    protected void onStop() {
        Log.d("WebViewActivity", "[Called] onStop()");
        super.onStop();
    }

    /**
     * デフォルトのページを設定する
     *
     * @param id ページID
     */
    /*package*/ void setDefoultPage(final int id) {

        Log.d("WebViewActivity", "[Called] setDefoultPage() id:" + id);
        try{
            EMSharedPreference sp = SharedPreferencesManager
                    .getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            EMSharedPreference.EMEditer editor = sp.edit();
            // If edit() returns null, the default page is silently left unchanged.
            if (editor != null) {
                editor.putInt("default_Id", id);
                editor.commit();
            }
        }catch (final Exception e) {
            // 汎用エラー
            // インストール状態がおかしいのでKaisakuシステム終了
            Log.e("WebViewActivity", "WVA0007", e.toString());
            // Dialog id 4 is handled by case 4 below, which ends the activity with result 9999.
            final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                    WebViewActivity.activity, 4, "エラー",
                    e.toString(), 1);
            dialog.postShowDialog();
        }
    }

    /**
     * ダイアログのボタン押下時の処理
     */
    @Override
    public void onDialogButtonClicked(final DialogInterface dialog,
                                      final int which, final int dialogid) {
        Log.d("WebViewActivity", "[Called] onDialogButtonClicked()");
        switch (dialogid) {
            case 1:
                // 接続先更新
                Log.d("WebViewActivity", "[Called] DIALOG_ID_ROUTING_CHECK");

                break;

            case 3:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_ERROR");
                break;

            case 4:
                // アプリ終了
                Log.d("WebViewActivity", "[Called] DIALOG_ID_APPFINISH");
                final Intent intent_appfinish = activity.getIntent();
                // 9999 is the result code that finishApplication also uses for an application
                // exit. The caller must treat both the same way.
                setResult(9999, intent_appfinish);
                finish();
                break;

            case 5:
                //接続先更新時、未入力で進む時にも設定更新
                Log.d("WebViewActivity", "[Called] DIALOG_ID_ROUTING_RENEW_NO_INPUT");
                renewConnectRouting();
                break;

            case 6:
                // ホームページ未設定.次の画面遷移へ進めない。
                Log.d("WebViewActivity", "[Called] DIALOG_ID_NOT_SET_HOME");
                break;

            case 11:
                // 第二階層ページ未設定.次の画面遷移へ進めない。
                Log.d("WebViewActivity", "[Called] DIALOG_ID_NOT_SET_ENTRYPAGE");
                break;

            case 8:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_UPDATE");
                // Only the positive button starts the update. Any other button is a no-op.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    updateUserSetting(false);
                }
                break;

            case 9:
                // オフラインの時は読み込ませない。
                Log.d("WebViewActivity", "[Called] DIALOG_ID_DISCONNECT_NO_UPDATE");
                break;

            case 10:
                startActivityForResult(new Intent(this,
                        KaisakuBrowserActivity.class), 0);
                break;

            case 12:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_USERID_CHECK");
                break;


            case 13:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_ROUTING_CHECK");
                break;

            case 14:
                // 接続エラー
                final EMDialog emdialog = new EMDialog(activity, handler,
                        activity, 3, "エラー", "接続更新に失敗しました。",
                        2);
                emdialog.postShowDialog();
                break;
            case 15:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finishApplication();

                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Negative does not cancel silently. It reports back through the menu callback
                    // with code 90.
                    MenuManipulation.closeApplicationCallBack(90);
                }
                break;
            case 16:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    preUpload();
                }
                break;

            case 17:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    upload();
                }
                break;

            case 18:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // ログファイルを削除
                    final KaisakuLogger logger = new KaisakuLogger();
                    logger.deleteAll();
                    final EMDialog d = new EMDialog(activity, handler, activity,
                            9, "",
                            "ログファイルを削除しました。", 1);
                    d.postShowDialog();
                }
                break;
            case 19: // ブラザー印刷処理
                // BrotherPrintインスタンスを取得
                final BrotherPrint obj = PrintUtil
                        .getBrotherPrintInstance(WebViewActivity.webView);
                // The null check comes before the button check, so a missing BrotherPrint instance
                // always gets the error dialog and never the cancel callback.
                if (obj == null) {
                    final String errMsg = getString(R.string.error_msg6);
                    // エラーログ出力
                    Log.e("WebViewActivity", "WVA0016", "WebViewに対応するBrotherPrintクラスのインスタンスを取得出来ませんでした。");
                    // ダイアログ表示
                    final EMDialog dlg = new EMDialog(activity, handler,
                            activity, 3, "エラー", errMsg, 1);
                    dlg.postShowDialog();
                    break;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) { // ブラザー印刷処理からの呼び出し
                    Log.d("WebViewActivity", "[Called] DIALOG_ID_PRINTER_LIST");
                    // プリンタ検出処理へ進む
                    obj.print();
                } else {
                    // ブラウザ印刷処理へキャンセル通知
                    obj.jsCallback("11");
                }
                break;

            case 20:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    updateUserSetting(true);
                }
                break;

            case 21:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    checkRefreshUserSettingPassword();
                }
                break;

            case 22:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_UPDATE_NOT_FINISH_DIALOG");
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    updateUserSetting(false, false);
                }
                break;

            case 24:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_CLIENT_CER_DELETE");
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ClientCertificateActivity.deleteAppCer(this);
                    SslSocketFactory.deleteCerObj();
                }
                break;

            case 26:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_CLIENT_CER_INFO");
                break;

            case 27:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_CLIENT_CER_EXPIRED");
                break;

            // AESキー入力ダイアログ
            case 28:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_AES_KEY");
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final String aesKey = emDialog.getUserPassword();
                    // A null or empty key is ignored, and any previously stored key stays as it
                    // was.
                    if (aesKey == null || aesKey.length() == 0) {
                        break;
                    }
                    EMSharedPreference sp;
                    try {
                        sp = SharedPreferencesManager
                                .getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
                        final EMSharedPreference.EMEditer editer = sp.edit();
                        // アップロード処理用AESキー
                        editer.putString("upAESKeyUserInput", aesKey);
                        // A failed save is only logged. No dialog tells the user the key was not
                        // stored.
                        editer.commit();
                    } catch (final Exception e) {
                        // 汎用エラー
                        Log.e("WebViewActivity", "WVA0033", e.toString());
                    }
                }
                break;
            case 29:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    loadUrlPushNotification(pushNotificationData);
                }
                pushNotificationData = null;
                break;
            case 30:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String changeCR = ChangeCRDialog.getChangeCREditText().getText().toString();
                    if (changeCR != null && !changeCR.isEmpty()) {
                        // Switching to the domain already in use is rejected. Dialog id 31 then
                        // reopens the switch dialog so the user can re-enter it.
                        if (controler.getControllerDomain().equals(changeCR)) {
                            EMDialog emdNoInput = new EMDialog(activity, handler, activity,
                                    31, "エラー", "切替先のサーバドメインには現在接続中のサーバドメインと異なるサーバドメインを入力してください。", 2);
                            emdNoInput.postShowDialog();
                            break;
                        }
                        // The new domain is set before the thread starts, because
                        // updateConnectRoute reads it from the controller.
                        controler.setControllerDomain(changeCR);
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // Result codes handled here: 0 success, 8 expired password, 6
                                // account lock. Every other code restores the previous domain.
                                int res = controler.updateConnectRoute();

                                EMSharedPreference sp_userInfo = null;
                                try {
                                    // The previous domain is read from the user-info preferences,
                                    // so that file must still hold the old "controller" value at
                                    // this point.
                                    sp_userInfo = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO");
                                } catch (Exception e) {
                                    Log.e("WebViewActivity", "WVA0039", e.toString());
                                }

                                if (res == 0) {
                                    // 接続先切替ダイアログを破棄する
                                    ChangeCRDialog = null;
                                    new EMAgentDialog().showDialog(12, "接続先切替完了", "接続先の切替に成功しました。\n接続先切替画面で、「現在接続中のサーバドメイン」が切り替わったことを確認してください。", 1);
                                } else if (res == 8) {
                                    // 有効期限切れ
                                    Log.i("WebViewActivity",
                                            "UPDATE_STATUS_EXPIRATION_DATE_ERROR");
                                    // Results 8 and 6 keep the new domain. In the expired case the
                                    // password change continues against that domain.
                                    controler.isChangeCRAndPassword(true);
                                    controler.showChangePassword(true);
                                } else if (res == 6) {
                                    Log.i("WebViewActivity", "UPDATE_STATUS_ACCOUNT_LOCK");
                                } else {
                                    // 変更前の設定情報に戻す
                                    try {
                                        // Restores the domain in use before the attempt, so the
                                        // next connection goes back to the old server.
                                        controler.setControllerDomain(sp_userInfo.getString("controller", null));
                                    } catch (Exception e) {
                                        Log.e("WebViewActivity", "WVA0041", e.toString());
                                    }

                                    switch (res) {
                                        case 1: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_LOCK");
                                            // Called directly from the worker thread with id 31,
                                            // which reopens the switch dialog with the text the
                                            // user typed.
                                            onDialogButtonClicked(null, 0, 31);
                                            break;
                                        }
                                        case 2: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_FALSE");
                                            EMDialog errorDialog = new EMDialog(activity, handler, activity,
                                                    31, "エラー", "接続更新に失敗しました。", 2);
                                            errorDialog.postShowDialog();
                                            break;
                                        }
                                        case 3: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_USER_CANSEL");
                                            // User cancel restores the old domain but shows
                                            // nothing.
                                            break;
                                        }
                                        case 4: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_NO_INPUT");
                                            onDialogButtonClicked(null, 0, 31);
                                            break;
                                        }
                                        case 5: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_SYSTEMERROR");
                                            EMDialog errorDialog = new EMDialog(activity, handler, activity,
                                                    31, "サーバエラー", "サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。", 2);
                                            errorDialog.postShowDialog();
                                            break;
                                        }
                                        case 7: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_TIERROR");
                                            EMDialog errorDialog = new EMDialog(activity, handler, activity, 31, "認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
                                            errorDialog.postShowDialog();
                                            break;
                                        }
                                        case 9: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_NOTHING_CONNECTION");
                                            EMDialog errorDialog = new EMDialog(activity, handler, activity,
                                                    31,
                                                    "エラー",
                                                    "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。", 2);
                                            errorDialog.postShowDialog();
                                            break;
                                        }
                                    }
                                }
                            }
                        };

                        new Thread(r).start();
                    } else {
                        EMDialog emdNoInput = new EMDialog(activity, handler, activity, 31, "エラー", "新しい接続先を入力してください。", 2);
                        emdNoInput.postShowDialog();
                    }
                }
                break;
            case 31:
                // The existing edit text is passed in so the user's previous entry is kept when
                // the dialog reopens.
                showChangeConnectRouting(ChangeCRDialog.getChangeCREditText());
                break;
            case 32:   // ファイルダウンロード
                // Positive calls downloadFile(false) and neutral calls downloadFile(true).
                // Negative downloads nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    downloadFile(false);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    downloadFile(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 終了ボタンの押下時にクライアントからもログアウトするよう切断要求をかける
     */
    public void finishApplication() {
        Log.d("WebViewActivity", "[Called] finishApplication()");
        // 以下の処理はスレッドで行う
        final Runnable r = new Runnable() {
            // Runs on a worker thread, which keeps the disconnect call off the UI thread.
            @Override
            public void run() {
                // Offline, the logout is skipped and the app still exits.
                if (checkNetWorkConnected()) {
                    // 端末のログアウト処理
                    if (!controler.disconnect(true)) {
                        Log.d("WebViewActivity", "[msg] disconnect error");
                    }
                }
                // 強制終了フラグ設定
                isApplicationMenuFinish=true;

                // Uses the same 9999 result as dialog case 4, so the caller sees one exit signal.
                final Intent intent_appfinish = activity.getIntent();
                setResult(9999, intent_appfinish);
                finish();
            }
        };
        new Thread(r).start();
    }

    @Override
    public void finish() {
        Log.d("WebViewActivity", "[Called] finish()");
        // Voice translation is shut down before super.finish(). This covers every path here,
        // including finishApplication's worker thread.
        if (voiceTranslation != null) {
            voiceTranslation.onFinish();
        }
        super.finish();
    }
}
