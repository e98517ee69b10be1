package jp.privatra.kb.client;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.security.KeyStore;
import java.util.ArrayList;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.net.AuthenticationException;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.net.SslSocketFactory;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.security.AccountLock;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.security.ClientCertificateActivity;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;
import jp.privatra.kb.client.webkit.EMFileDownloader;

/**
 * Activity holding the WebView and the app menu. webView, activity and handler are static, so
 * every instance shares them. ms and kt are public statics that decide which menu entries
 * setMainMenu builds.
 */
public class WebViewActivity extends CommonActivity implements EMOnClickListener, PushEventListener {


    //WebView
    protected static WebView webView = null;
    //this
    protected static WebViewActivity activity = null;
    //ハンドラ
    static Handler handler = null;

    //アプリメニュー
    private ArrayList<String> menuList = null;
    private AlertDialog mainMenuDialog = null;

    private LinearLayout layout = null;

    private EMDialog emDialog = null;

    public static int ms = 0;
    public static int kt = 0;
    public EMFileDownloader eMFileDownloader;
    FrameLayout mainLayout = null;
    //データ送信画面用レイアウト
    private View dataSendLayout = null;
    //データ送信キャンセル
    private DataSendCancelListener datasendcancellistener;

    /**
     * Returns -1 until defaultId has been assigned.
     */
    int getHomeId() {
        return defaultId;
    }

    //データ送信画面設定
    private void setDataSendPage() {
        Log.d("WebViewActivity", "setDataSendPage()");
        dataSendLayout = getLayoutInflater().inflate(R.layout.datasend, null);
        dataSendLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                //データ送信中は操作無効とする
                setProxy();
                // Returning true consumes every touch, so while the overlay is visible no tap or
                // scroll reaches the WebView underneath it.
                return true;
            }
        });
        // Added after the existing children at full size, so the overlay is drawn on top and
        // covers the whole of mainLayout. mainLayout must already be set when this runs.
        mainLayout.addView(dataSendLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts hidden. It only blocks input once something makes it visible.
        dataSendLayout.setVisibility(View.INVISIBLE);
        //キャンセルボタンリスナーセット
        setDataSendCancelOnClickListener();

    }

    //データ送信キャンセルメソッド
    private void setDataSendCancelOnClickListener(){
        // The cancel button is inside the inflated datasend layout, and the activity's
        // findViewById only finds it once the layout is attached. Calling this before the addView
        // in setDataSendPage would get null here.
        findViewById(R.id.datasendcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("WebViewActivity", "[Called] dataSendCancel");
                setProxy();

                //データ送信をキャンセルさせる
                if(datasendcancellistener != null) datasendcancellistener.onDataSendCancel();
                dataSendLayout.setVisibility(View.INVISIBLE);

                //強制画面ロックさせる
                startScreenLock();
            }
        });
    }

    //データ送信キャンセルリスナーセット
    public void setDataSendCancelListener(DataSendCancelListener datasendcancellistener){
        // Only one listener is kept. A new call replaces the old one, and null turns off cancel
        // notification.
        this.datasendcancellistener = datasendcancellistener;
    }


    private int defaultId = -1;

    private RelayServerControler controler = null;

    //設定メニュー作成（メインメニュー作成）
      private void setMainMenu() {
          // The list is rebuilt from scratch on each call, and the order of the adds is the order
          // of the menu.
          menuList = new ArrayList<>();

          menuList.add(getString(R.string.menu_entry_setting));
          menuList.add(getString(R.string.menu_user_setting_update));
          menuList.add(getString(R.string.menu_file_download));

          // Back and forward appear only when ms is 1.
          if (ms == 1) {
              menuList.add(getString(R.string.menu_back));
              menuList.add(getString(R.string.menu_forward));
          }
          // Reload and stop appear only when kt is 0 or 1.
          if (kt == 0 || kt == 1) {
              menuList.add(getString(R.string.menu_reload));
              menuList.add(getString(R.string.menu_stop));
          }

          //印刷可能な端末
          int airPrint = 0;
          int isPrintMenu = 0;

          boolean isDataRenew = false;
          boolean isAppRenew = false;

          // If the read fails, all four values keep their defaults. The print entry then stays
          // hidden and the new icon is left unchanged.
          try {
              String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
              EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
              airPrint = sp.getInt("isPrintableAirprint", 0);
              isPrintMenu = sp.getInt("isVisiblePrintMenu", 0);

              isDataRenew = sp.getBoolean("app_data_renew", false);
              isAppRenew = sp.getBoolean("app_renew", false);
          } catch (Exception e) {
              Log.e("WebViewActivity", "WVA0012", e.toString());
          }
          // The print entry needs airPrint equal to 1, and it is suppressed when isPrintMenu is 2
          // or 3.
          if (airPrint == 1) {
              if (isPrintMenu != 2 && isPrintMenu != 3) {
                  menuList.add(getString(R.string.menu_print));
              }
          }

          // Push情報一覧
          if (PushUtil.isPush()) {
              menuList.add(getString(R.string.menu_phshinfo_list));
          }

          //その他
          menuList.add(getString(R.string.menu_other));
          // Finish is always added last, after any optional entries.
          menuList.add(getString(R.string.menu_finish));

          //アイコンの表示制御
          if (isDataRenew || isAppRenew) {
              setNewIconVisibility(View.VISIBLE);
          }
      }

    //選択時処理
      void selectMainMenu(String menu) {
          // Dispatch compares the chosen label text with resource strings, so every label must be
          // unique. If two resources had the same text, only the first matching branch would run.
          // A label with no match does nothing but dismiss the menu.
          if (menu.equals(activity.getString(R.string.menu_back))) {
              goBack();
          } else if (menu.equals(activity.getString(R.string.menu_forward))) {
              goForward();

          } else if (menu.equals(activity.getString(R.string.menu_reload))) {
              reload();

          } else if (menu.equals(activity.getString(R.string.menu_stop))) {
              stopLoading();

          } else if (menu.equals(activity.getString(R.string.menu_entry_setting))) {
              showSelectPage();
          } else if (menu.equals(activity.getString(R.string.menu_user_setting_update))) {
              checkUserSetting();
          } else if (menu.equals(activity.getString(R.string.menu_file_download))) {
              //ファイルダウンロード
              eMFileDownloader.downloadDisplayedFile(webView.getUrl());
          } else if (menu.equals(activity.getString(R.string.menu_print))) {
              printByPrintService();
          } else if (menu.equals(activity.getString(R.string.menu_phshinfo_list))) {
              // Push情報一覧を表示
              showPushInfoListPage();
          } else if (menu.equals(activity.getString(R.string.menu_other))) {
              showOtherMenu();
          } else if (menu.equals(activity.getString(R.string.menu_finish))) {
              appFinish();
          } else if (menu.equals(activity.getString(R.string.menu_application_update))) {
              updateApplication();

          } else if (menu.equals(activity.getString(R.string.menu_info))) {
              showInfo();

          } else if (menu.equals(activity.getString(R.string.menu_connect_routing_info))) {
              connectRoutingRenew();

          } else if (menu.equals(activity.getString(R.string.menu_renew_password))) {
              controler.showChangePassword(false);

          } else if (menu.equals(activity.getString(R.string.menu_log_upload))) {
              //送信可？
              if (checkSendLog()) {
                  emDialog = new EMDialog(activity, handler, activity, 16,
                          "ログファイル送信", "ログファイル送信用パスワードを入力してください。", 6);
              } else {
                  emDialog = new EMDialog(activity, handler, activity, 9,
                          "ログファイル送信", "現在この機能は利用できません。\n(ログファイルの送信が許可されていません。)", 2);
              }
              emDialog.postShowDialog();

          } else if (menu.equals(activity.getString(R.string.menu_log_delete))) {
              emDialog = new EMDialog(activity, handler, activity, 18,
                      "確認", "ログファイルを削除しますか？", 3);
              emDialog.postShowDialog();

          } else if (menu.equals(activity.getString(R.string.menu_user_setting_refresh))) {
              emDialog = new EMDialog(activity, handler, activity, 21, "データリフレッシュ", "データリフレッシュ用パスワードを入力してください。", 6);
              emDialog.postShowDialog();
          } else if (menu.equals(activity.getString(R.string.menu_send_push_info))) {
              // Push registration runs on a new thread so the progress dialog can show while
              // sendPushInfo works. Results are reported through postShowDialog. A result outside
              // 0 to 3 closes the progress dialog with no message.
              Runnable r = new Runnable() {

                  @Override
                  public void run() {
                      EMAgentDialog pushInfoProgressDialog = new EMAgentDialog();
                      try {
                          //プログレスダイアログ表示
                          pushInfoProgressDialog.showProgressDialog("", "Push情報を登録しています。");

                          //kb登録
                          Authentication authentication = Authentication.getAuthentication();
                          int result = authentication.sendPushInfo();

                          switch (result) {
                              case 0://正常終了
                                  emDialog = new EMDialog(activity, handler, activity, 26, "完了",
                                          "Push情報登録が完了しました。", 1);
                                  emDialog.postShowDialog();
                                  break;
                              case 1://接続エラー
                                  emDialog = new EMDialog(activity, handler, activity, 26, "接続エラー",
                                          "圏外のため通信できません。電波状況の良い場所でご利用下さい。", 1);
                                  emDialog.postShowDialog();
                                  break;
                              case 2://失敗
                                  emDialog = new EMDialog(activity, handler, activity, 26, "エラー",
                                          "Push情報の登録に失敗しました。" + "Push通知を有効にするにはアプリの再起動が必要となります。", 1);
                                  emDialog.postShowDialog();
                                  break;
                              case 3://更新なし
                                  emDialog = new EMDialog(activity, handler, activity, 26, "更新なし",
                                          "Push情報は最新です。", 1);
                                  emDialog.postShowDialog();
                                  break;
                          }

                      } catch (AuthenticationException e) {
                          // Status 6 shows the account lock message on a separate thread. Any
                          // other status falls through to the generic server error dialog.
                          if (e.getStaus() == 6) {
                              //アカウントロックメッセージ表示
                              Runnable r = new Runnable() {
                                  @Override
                                  public void run() {
                                      AccountLock accountLock = new AccountLock();
                                      accountLock.showAccountLockMessage();
                                  }
                              };
                              new Thread(r).start();

                          } else {
                              emDialog = new EMDialog(activity, handler, activity, 26,
                                      "サーバエラー", "Push情報の登録に失敗しました。\nサーバでエラーが発生または" +
                                      "サーバメンテナンス中の可能性があります。管理者に問い合わせてください。", 1);
                              emDialog.postShowDialog();
                          }
                      } catch (Exception e) {
                          emDialog = new EMDialog(activity, handler, activity, 26,
                                  "サーバエラー", "Push情報の登録に失敗しました。\nサーバでエラーが発生または" +
                                  "サーバメンテナンス中の可能性があります。管理者に問い合わせてください。", 1);
                          emDialog.postShowDialog();
                      } finally {
                          //プログレスダイアログ閉じる
                          if (pushInfoProgressDialog != null) pushInfoProgressDialog.deleteProgressDialog();
                      }

                  }
              };
              new Thread(r).start();

          } else if (menu.equals(activity.getString(R.string.menu_client_cer_manager))) {
              clientCerManager();
          } else if (menu.equals(activity.getString(R.string.menu_client_cer_info))) {
              // Defaults to true, so if the preference cannot be read the certificate info is
              // still shown.
              boolean cliCerValidFlag = true;
              //SharedPreferencesよりクライアント証明書有効フラグを読み込む
              String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
              try {
                  EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
                  cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);
              } catch (Exception e) {
                  Log.e("WebViewActivity", "WVA0024", e.toString());
              }

              Log.d("WebViewActivity", "cliCerValidFlag=" + cliCerValidFlag);
              if (cliCerValidFlag) {
                  String message = ClientCertificateActivity.getClientCerInfo(this);
                  emDialog = new EMDialog(activity, handler, activity, 26, "証明書情報",
                          message, 1);
                  emDialog.postShowDialog();
              } else {
                  emDialog = new EMDialog(activity, handler, activity, 26, "証明書情報",
                          "現在この機能は利用できません。\n（クライアント認証が無効になっています）", 1);
                  emDialog.postShowDialog();
              }
          } else if (menu.equals(activity.getString(R.string.menu_client_cer_delete))) {
              // As above, a failed read leaves the flag true and the delete path continues to the
              // key store check.
              boolean cliCerValidFlag = true;
              //SharedPreferencesよりクライアント証明書有効フラグを読み込む
              String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
              try {
                  EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
                  cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);
              } catch (Exception e) {
                  Log.e("WebViewActivity", "WVA0025", e.toString());
              }

              Log.d("WebViewActivity", "cliCerValidFlag=" + cliCerValidFlag);
              KeyStore keyStore = SslSocketFactory.getKeyStore();
              if (!cliCerValidFlag) {
                  emDialog = new EMDialog(activity, handler, activity, 25, "証明書削除",
                          "現在この機能は利用できません。\n（クライアント認証が無効になっています）", 1);
                  emDialog.postShowDialog();
              } else {
                  // A null key store counts as "no certificate", so the delete confirmation is
                  // only offered when a key store exists.
                  if (keyStore == null) {
                      emDialog = new EMDialog(activity, handler, activity, 25, "証明書削除",
                              "クライアント証明書が存在しません。", 1);
                      emDialog.postShowDialog();
                  } else {
                      emDialog = new EMDialog(activity, handler, activity, 24, "確認",
                              "クライアント証明書を削除しますか？", 3);
                      emDialog.postShowDialog();
                  }
              }
          } else if (menu.equals(activity.getString(R.string.menu_aes_key_input))) {
              emDialog = new EMDialog(activity, handler, activity, 28, "パスワード暗号化キー入力", "パスワード暗号化キーを入力してください。", 11);
              emDialog.postShowDialog();

          } else if (menu.equals(activity.getString(R.string.initialize_label_userid))) {
              //ユーザID確認
              emDialog = new EMDialog(activity, handler, activity, 12, getString(R.string.initialize_label_userid), Authentication.getAuthentication().getUserId(), 1);
              emDialog.postShowDialog();
          } else if (menu.equals(activity.getString(R.string.menu_connect_routing_check))) {
              emDialog = new EMDialog(activity, handler, activity, 1, "現在の中継サーバ", controler.getRelayDomain(), 1);
              emDialog.postShowDialog();
          } else if (menu.equals(activity.getString(R.string.menu_application_version))) {
              // If the package lookup fails, appVer stays null and the dialog is still shown with
              // no version text.
              String appVer = null;
              PackageInfo packageInfo;
              try {
                  packageInfo = (PackageInfo) activity.getPackageManager().getPackageInfo("jp.privatra.kb.client", PackageManager.GET_META_DATA);
                  appVer = packageInfo.versionName;
              } catch (PackageManager.NameNotFoundException e) {
                  Log.e("WebViewActivity", "WVA0003", e.toString());
              }
              emDialog = new EMDialog(activity, handler, activity, 13, "現在のアプリバージョン", appVer, 1);
              // Only below API 23, a long press on the positive button shows whether
              // TerminalID.checkTakeOverFile() found the file.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                  String message;
                  if (TerminalID.checkTakeOverFile()) {
                      message = "TOF TRUE";
                  } else {
                      message = "TOF FALSE";
                  }
                  emDialog.setPositiveButtonLongClickMessage(message);
              }

              emDialog.postShowDialog();
          } else if (menu.equals(activity.getString(R.string.menu_connect_routing_renew))) {
              renewConnectRouting();
          } else if (menu.equals(activity.getString(R.string.menu_connect_disconnect))) {
              disconnectRouting();
          } else if (menu.equals(activity.getString(R.string.menu_connect_change))) {
              showChangeConnectRouting();
          } else if (menu.equals(activity.getString(R.string.menu_windowclose_confirm))) {
              windowcloseConfirm();
          } else if (menu.equals(activity.getString(R.string.menu_windowclose_confirm_on_check_on)) || menu.equals(activity.getString(R.string.menu_windowclose_confirm_on_check_off))) {
              SharedPreferencesManager.putBoolean("windowCloseConfirm_enabled", true);
          } else if (menu.equals(activity.getString(R.string.menu_windowclose_confirm_off_check_on)) || menu.equals(activity.getString(R.string.menu_windowclose_confirm_off_check_off))) {
              SharedPreferencesManager.putBoolean("windowCloseConfirm_enabled", false);
          }

          // This runs for every selection, matched or not, so mainMenuDialog must already exist
          // whenever selectMainMenu is called.
          mainMenuDialog.dismiss();
      }

    // 履歴の1つ前の画面に戻る
    private void goBack() {
        // WebView ignores this when there is no earlier history entry.
        webView.goBack();
    }

    // 履歴の1つ後の画面に進む
    private void goForward() {
        // WebView ignores this when there is no later history entry.
        webView.goForward();
    }
}
