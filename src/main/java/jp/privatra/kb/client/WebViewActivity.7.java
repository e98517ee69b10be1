package jp.privatra.kb.client;

import android.app.NotificationManager;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.event.EventNotice;
import jp.privatra.kb.client.net.EntryPageInfo;
import jp.privatra.kb.client.net.EntryPageList;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client.security.AccountLock;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.security.ClientCertificateActivity;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.HeaderUtil;
import jp.privatra.kb.client.util.KaisakuLogger;
import jp.privatra.kb.client.util.Log;

public class WebViewActivity extends CommonActivity implements EMOnClickListener, PushEventListener {

    protected static WebView webView = null;

    protected static WebViewActivity activity = null;

    static Handler handler = null;

    private static PushNotificationData pushNotificationData = null;

    LinearLayout selectPageLayout = null;
    private String[] menuList_str = null;
    private String[] menuUrl_str = null;
    private String[] pageId_str = null;

    private EMDialog emDialog = null;

    /**
     * ログアップロード処理
     *
     */
    private void preUpload() {
        String userPassword = emDialog.getUserPassword();
        String md5 = HeaderUtil.makeHashString(userPassword);

        // The hash check comes before the network check, so a wrong password is reported even when
        // offline.
        if (!md5.equals("LOG_UPLOAD_PASSWORD_MD5_PLACEHOLDER")) {
            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u9001\u4fe1\u7528\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u7570\u306a\u308a\u307e\u3059\u3002", 2);
            emDialog.postShowDialog();
            return;
        }

        if (!checkNetWorkConnected()) {
            emDialog = new EMDialog(activity, handler, activity, 9, "\u63a5\u7d9a\u30a8\u30e9\u30fc", "\u570f\u5916\u306e\u305f\u3081\u901a\u4fe1\u3067\u304d\u307e\u305b\u3093\u3002\n\u96fb\u6ce2\u72b6\u6cc1\u306e\u826f\u3044\u5834\u6240\u3067\u3054\u5229\u7528\u4e0b\u3055\u3044\u3002", 2);
            emDialog.postShowDialog();
            return;
        }

        // Compressing the logs runs on a worker thread. The result dialog is posted through the
        // handler rather than shown directly.
        Thread pipThread = new Thread(
                new Runnable() {
                    public void run() {
                        EMAgentDialog agentDialog = new EMAgentDialog();
                        agentDialog.showProgressDialog("", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u3092\u5727\u7e2e\u3057\u3066\u3044\u307e\u3059\u3002");

                        KaisakuLogger kaisakuLogger = new KaisakuLogger();
                        long logFileSize = kaisakuLogger.presend();
                        agentDialog.deleteProgressDialog();
                        // A size of 0 or less means no log file, and an error dialog is shown
                        // instead of the send confirmation.
                        if (0 < logFileSize) {
                            emDialog = new EMDialog(activity, handler, activity, 17, "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u9001\u4fe1", "\u9001\u4fe1\u3057\u3066\u3082\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f", 3);
                        } else {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u304c\u5b58\u5728\u3057\u307e\u305b\u3093\u3002", 2);
                        }
                        emDialog.postShowDialog();
                    }
                });
        pipThread.start();
    }

    /**
     * ログファイルアップロード
     */
    private void upload() {
        Thread pipThread = new Thread(
                new Runnable() {
                    public void run() {
                        EMAgentDialog agentDialog = new EMAgentDialog();
                        agentDialog.showProgressDialog("", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u3092\u9001\u4fe1\u4e2d\u3067\u3059\u3002");

                        KaisakuLogger kaisakuLogger = new KaisakuLogger();
                        String sendError = kaisakuLogger.send();

                        // Any result other than the three known codes falls through to the generic
                        // send-failure dialog.
                        if (sendError.equals(KaisakuLogger.RES_LOG_SEND_OK)) {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u6210\u529f", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u306e\u9001\u4fe1\u306b\u6210\u529f\u3057\u307e\u3057\u305f\u3002", 1);
                        } else if (sendError.equals(KaisakuLogger.RES_LOG_DELETE_ERROR)) {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u306e\u9001\u4fe1\u306b\u306f\u6210\u529f\u3057\u307e\u3057\u305f\u304c\u3001\u7aef\u672b\u5185\u306e\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u524a\u9664\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", 2);
                        } else if (sendError.equals(KaisakuLogger.RES_SEND_SYSTEM_ERROR)) {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u30b5\u30fc\u30d0\u30a8\u30e9\u30fc", "\u30b5\u30fc\u30d0\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\n\u7ba1\u7406\u8005\u306b\u554f\u3044\u5408\u308f\u305b\u3066\u304f\u3060\u3055\u3044\u3002", 2);
                        } else {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u306e\u9001\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", 2);
                        }
                        // The progress dialog is removed only after the result dialog has been
                        // built.
                        agentDialog.deleteProgressDialog();
                        emDialog.postShowDialog();
                    }
                });
        pipThread.start();
    }

    /**
     * ログファイルアップロード機能が送信可能か判定。共有プリファレンスをチェックし、
     * "e_ls"が1（フラグON）である場合のみ、ログ送信可とする。
     * 
     * @return boolean 送信可能な場合、true
     */
    private boolean checkSendLog() {
        int e_ls = 0;
        boolean sendFlag = false;
        try {

            // 共有プリファレンス読込
            EMSharedPreference pref = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            if (pref != null) {
                // e_lsが1か判断
                e_ls = pref.getInt("e_ls", 0);
                // Sending is allowed only when e_ls is exactly 1. A missing preference, any other
                // value or an exception all give false.
                if (e_ls == 1) {
                    sendFlag = true;
                }
            }

        } catch (Exception e) {
            Log.e("WebViewActivity", "WVA0008", e.toString());
            sendFlag = false;
        }

        return sendFlag;
    }


    /**
     * Newアイコンの表示制御を行う
     * @param visibility アイコンの表示状態
     */
    public static void setNewIconVisibility(final int visibility) {
        // The worker thread only posts to handler, so the view is touched on the handler's thread.
        // Both activity and handler must already be set.
        Runnable r = new Runnable() {
            public void run() {
                Runnable run = new Runnable() {
                    public void run() {
                        View view = activity.findViewById(R.id.newImage);
                        // If the layout has no icon, the call does nothing.
                        if (view != null) {
                            view.setVisibility(visibility);
                            // Keeps the icon above sibling views after it is shown.
                            view.bringToFront();
                        }
                    }
                };
                handler.post(run);
            }
        };

        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * getWebView Referenceメソッドです。
     * 
     * @param windowName
     * @return WebView
     */
    public WebView getWebView(String windowName) {
        Log.d("WebViewActivity", "[Called] getWebView(windowName" + windowName + ")");

        // windowName is ignored; this always returns the single static webView.
        return webView;
    }

    /**
     * getCurrentWebView Referenceメソッドです。
     * 
     * @return WebView
     */

    public static WebView getCurrentWebView() {
        Log.d("WebViewActivity", "[Called] getCurrentWebView()");
        return webView;
    }

    /**
     * getLinearLayout Referenceメソッドです。
     * 
     * @param webView
     * @return LinearLayout
     */

    public LinearLayout getLinearLayout(WebView webView) {
        Log.d("WebViewActivity", "[Called] getLinearLayout()");

        // The parameter is ignored; this always returns the layout with id webview.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.webview);
        return linearLayout;
    }

    private void checkRefreshUserSettingPassword() {
        String userPassword = emDialog.getUserPassword();
        String md5 = HeaderUtil.makeHashString(userPassword);

        // The refresh goes ahead only when the hash of the entered password equals this stored
        // value.
        if (!md5.equals("REFRESH_USER_SETTING_PASSWORD_MD5_PLACEHOLDER")) {
            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30c7\u30fc\u30bf\u30ea\u30d5\u30ec\u30c3\u30b7\u30e5\u7528\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u7570\u306a\u308a\u307e\u3059\u3002", 2);
            emDialog.postShowDialog();
            return;
        }

        if (!checkNetWorkConnected()) {
            emDialog = new EMDialog(activity, handler, activity, 9, "\u63a5\u7d9a\u30a8\u30e9\u30fc", "\u570f\u5916\u306e\u305f\u3081\u901a\u4fe1\u3067\u304d\u307e\u305b\u3093\u3002\n\u96fb\u6ce2\u72b6\u6cc1\u306e\u826f\u3044\u5834\u6240\u3067\u3054\u5229\u7528\u4e0b\u3055\u3044\u3002", 2);
            emDialog.postShowDialog();
            return;
        }

        Thread pipThread = new Thread(
                new Runnable() {

                    @Override
                    public void run() {
                        String message = "\u4ee5\u4e0b\u306e\u30c7\u30fc\u30bf\u3092\u66f4\u65b0\u3057\u307e\u3059\u3002\n";
                        List<String> dataNameList = Authentication.getAuthentication().getAllDataName();
                        // Each data name goes on its own line. An empty list leaves only the
                        // heading line.
                        for (String dataName : dataNameList) {
                            message = message + "\n" + dataName;
                        }

                        emDialog = new EMDialog(activity, handler, activity, 20, "\u30c7\u30fc\u30bf\u30ea\u30d5\u30ec\u30c3\u30b7\u30e5", message, 3);
                        emDialog.postShowDialog();
                    }
                });
        pipThread.start();
    }

    String getRemoteURL() {
        String remoteURL = KaisakuBrowserBaseActivity.getRemoteURL();

        // A null or empty URL is returned unchanged without the scheme check.
        if (remoteURL != null && remoteURL.length() > 0) {
            remoteURL = checkRemoteURL(remoteURL);
        }

        return remoteURL;
    }

    private String checkRemoteURL(String remoteUrl) {
        String checkedUrl = null;

        String lowercaseUrl = remoteUrl.toLowerCase();
        String remoteURLScheme = activity.getString(R.string.remote_url_scheme) + "://?url=";

        if (lowercaseUrl.startsWith(remoteURLScheme)) {
            // The prefix is matched on the lowercased copy, but the cut is taken from the original
            // string, so the embedded URL keeps its case.
            checkedUrl = remoteUrl.substring(remoteURLScheme.length());
        }

        // A missing scheme prefix leaves checkedUrl null, which is what the caller gets back.
        if (checkedUrl == null) {
            Runnable r = new Runnable() {
                public void run() {
                    emDialog = new EMDialog(activity, handler, activity, 23, "\u30a8\u30e9\u30fc", "\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044URL\u306e\u305f\u3081\u3001\u30da\u30fc\u30b8\u3092\u8868\u793a\u3067\u304d\u307e\u305b\u3093\u3002", 2);
                    emDialog.postShowDialog();
                }
            };
            Thread thread = new Thread(r);
            thread.start();
        } else if (checkedUrl.length() != 0 && !URLChecker.hasContents(checkedUrl) && !URLChecker.isAccept(checkedUrl)) {
            Runnable r = new Runnable() {
                public void run() {
                    emDialog = new EMDialog(activity, handler, activity, 23, "\u30a8\u30e9\u30fc", "\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044URL\u306e\u305f\u3081\u3001\u30da\u30fc\u30b8\u3092\u8868\u793a\u3067\u304d\u307e\u305b\u3093\u3002", 2);
                    emDialog.postShowDialog();
                }
            };
            Thread thread = new Thread(r);
            thread.start();

            checkedUrl = null;
        }

        return checkedUrl;
    }

    public EntryPageInfo getCurrentPageInfo() {
        if (menuList_str != null) {
            int menuList_length = menuList_str.length;
            String currentUrl = webView.getUrl();
            int currentUrl_length = currentUrl.lastIndexOf("/");

            // The first matching menu entry wins. menuUrl_str and pageId_str are indexed in step
            // with menuList_str, so they must be at least as long as it.
            for (int loop = 0; loop < menuList_length; loop++) {
                int menuUrlPageEndPosition = menuUrl_str[loop].lastIndexOf("/");
                // A menu URL whose prefix is longer than the current one cannot match, and this
                // check also keeps substring in range.
                if (currentUrl_length >= menuUrlPageEndPosition) {
                    // URLのページ部分を比較
                    if (currentUrl.substring(0, menuUrlPageEndPosition).equalsIgnoreCase(menuUrl_str[loop].substring(0, menuUrlPageEndPosition))) {
                        // 一致したページをEPリストから検索
                        EntryPageList entryPageList = Authentication.getAuthentication().getCurrentEPList();
                        EntryPageInfo entryPageInfo = entryPageList.getEntryPageInfo(pageId_str[loop]);
                        return entryPageInfo;
                    }
                }

            }
        }
        // Reached when there is no menu list or no entry matches.
        return null;
    }

    /**
     * クライアント証明書の有効期限のチェック
     * @return クライアント証明書があと何日で切れるかのメッセージ。1～10日後に切れる場合のみ空文字ではないメッセージが返る。
     */
    private String getClientCerExpiredMsg() {
        Log.d("WebViewActivity", "getClientCerExpiredMsg");
        ClientCertificateActivity mail = new ClientCertificateActivity();

        Date date = mail.getClientCerExpiredDate(this);
        Date now = new Date(System.currentTimeMillis());

        // クライアント証明書の期限日時をCalendarインスタンスに設定
        Calendar target = Calendar.getInstance();
        // Both dates have their time fields reset, so the difference below counts whole calendar
        // days.
        target.setTime(date);
        // 期限日時の時刻部分は全て0に
        target.set(Calendar.HOUR, 0);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        // 現在日時をCalendarインスタンスに設定
        Calendar today = Calendar.getInstance();
        today.setTime(now);
        // 現在日時の時刻部分は全て0に
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        String msg = "";
        // 86,400,000 ms in one day. Integer division truncates, so 3 days gives 259,200,000 ms and
        // selects case 3. Zero, negative or more than 10 days falls to the empty default.
        long oneDayTime = 24 * 60 * 60 * 1000;
        long diff = (target.getTimeInMillis() - today.getTimeInMillis());
        switch ((int) (diff / oneDayTime)) {

        case 1:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f1\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 2:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f2\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 3:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f3\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 4:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f4\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 5:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f5\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 6:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f6\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 7:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f7\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 8:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f8\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 9:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f9\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        case 10:
            msg = "\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u8a3c\u660e\u66f8\u306f10\u65e5\u5f8c\u306b\u5207\u308c\u307e\u3059\u3002";
            break;

        default:
            msg = "";
            break;
        }
        return msg;
    }


    /**
     * プッシュ通知用端末IDの登録要求が未送信、または前回の登録要求から１日が経過している場合、登録要求を発行する。
     * ネットワーク未接続で端末IDも取得できていない場合はエラーを表示する。
     */
    private void requestPushID() {
        String registrationId = null;

        try {
            if(PushUtil.isPush()) {
                long time = PushUtil.getPushIDRequestSendTime();
                long now = System.currentTimeMillis();
                long diff = now - time;
                long oneDayTime = 24 * 60 * 60 * 1000;
                // A stored time of 0 means no request was ever sent. Otherwise a new request is
                // sent only after more than 86,400,000 ms have passed.
                if (time == 0 || diff > oneDayTime) {
                    // ネットワークに接続されているか判断
                    boolean isEnableToken = checkNetWorkConnected();
                    if(isEnableToken) {
                        // The listener is registered before the worker thread starts, so it is in
                        // place before the registration request is issued.
                        FCMService.addPushEventListener(this);
                        Log.d("WebViewActivity", "getRegistrationId");
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // The old ID is deleted first, so the following call obtains a
                                // fresh registration.
                                PushUtil.deleteRegistrationId();

                                PushUtil.getRegistrationId();
                            }
                        };
                        Thread thread = new Thread(r);
                        thread.start();
                    } else {
                        // When offline, the error is shown only if no push ID is stored yet. An
                        // existing ID is kept silently.
                        registrationId = PushUtil.getNewPushID();
                        if(registrationId == null || registrationId.length() == 0) {
                            emDialog = new EMDialog(activity, handler, activity, 26, "\u30a8\u30e9\u30fc"
                                    , "Push\u60c5\u5831\u306e\u767b\u9332\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002Push\u901a\u77e5\u3092\u6709\u52b9\u306b\u3059\u308b\u306b\u306f\u30a2\u30d7\u30ea\u306e\u518d\u8d77\u52d5\u304c\u5fc5\u8981\u3068\u306a\u308a\u307e\u3059\u3002", 1);
                            emDialog.postShowDialog();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("WebViewActivity", "WVA0029", e.toString());
        }
    }

    /**
     * Push機能の実行
     *
     */
    private void execPushFunction() {

        try {
            String functionCode = PushUtil.getPushFunctionCode();

            PushNotificationData pushSendData = PushUtil.getPushSendData();
            // An empty or null code returns before the reset below, so nothing stored is cleared.
            if (functionCode == null || functionCode.equals("")) {
                return;
            }
            switch (functionCode) {
            case "1":
                // Codes "1", "2" and "4" hide the page selector before acting. Code "3" only sends
                // the notice.
                if (selectPageLayout.getVisibility() == View.VISIBLE) {
                    selectPageLayout.setVisibility(View.INVISIBLE);
                }
                checkUserSetting(true, true);
                noticePushFunctionCode(functionCode);
                break;
            case "2":
                if (selectPageLayout.getVisibility() == View.VISIBLE) {
                    selectPageLayout.setVisibility(View.INVISIBLE);
                }
                checkUserSetting(true);
                noticePushFunctionCode(functionCode);
                break;
            case "3":
                noticePushFunctionCode(functionCode);
                break;
            case "4":
                if (selectPageLayout.getVisibility() == View.VISIBLE) {
                    selectPageLayout.setVisibility(View.INVISIBLE);
                }
                // In multi-window mode the activity is cast to WebViewTabActivity, so it must be
                // one.
                if (KaisakuBrowserActivity.isMultiWindow) {
                    ((WebViewTabActivity) activity).hideTabView();
                }
                // A value of "0" opens the list page. Any other value loads the page for this
                // notification on the UI thread.
                if (pushSendData.getPushNotificationListView().equals("0")) {
                    showPushInfoListPage();
                } else {
                    final PushNotificationData pushNotificationData = pushSendData;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    loadUrlPushNotification(pushNotificationData);
                                }
                            });

                        }
                    }).start();
                }
                break;
            case "99":
                // The account lock runs on its own thread. The notice below can therefore be sent
                // before the lock request finishes.
                Runnable r = new Runnable() {
                    public void run() {
                        AccountLock accountLock = new AccountLock();
                        accountLock.requestAccountLock();
                    }
                };
                Thread thread = new Thread(r);
                thread.start();
                noticePushFunctionCode(functionCode);
                break;
            default:
                break;
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Both values are cleared only after a successful dispatch, so the same push does not
            // run again on the next call.
            PushUtil.setPushFunctionCode("");
            PushUtil.setPushSendData(null);
        } catch (Exception e) {
            Log.e("WebViewActivity", "WVA0030", e.toString());
        }
    }

    /**
     *  プッシュ通知に伴う機能実行があった際に通知する
     * 
     * @param functionCode
     */
    private void noticePushFunctionCode(String functionCode) {
        try {
            noticePushFunctionCode(functionCode, null);
        } catch (Exception e) {
            Log.e("WebViewActivity", "WVA0034", e.toString());
        }
    }

    /**
     *  プッシュ通知に伴う機能実行があった際に通知する
     * 
     * @param functionCode 
     * @param dataText
     */
    private void noticePushFunctionCode(String functionCode, String dataText) {
        try {
            // The event notice is looked up by the hash of the current webView. If none is
            // registered, the push is not reported.
            EventNotice eventNotice = getEventNotice(webView.hashCode());
            if (eventNotice != null) {
                eventNotice.pushNotification(functionCode, dataText);
            }
        } catch (Exception e) {
            Log.e("WebViewActivity", "WVA0035", e.toString());
        }
    }
}
