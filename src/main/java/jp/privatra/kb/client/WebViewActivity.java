/*
 * Runs the app's main browsing screen: one activity stacks a WebView page, a page-selection list,
 * a data-send overlay and a push-notification list inside one FrameLayout, and switches among them
 * with visibility and bringToFront. onCreate reads the entry-page list through setUpdateData,
 * builds the layouts in a fixed order, then loads a remote URL, a numbered entry page or the
 * selection list. Navigation goes through loadUrl, which checks the URL with URLChecker and then
 * loads it, opens the PDF viewer, asks to download, or first opens a session on a worker thread.
 * Menu choices, dialog answers, permission results and activity results all come back here and are
 * routed by label text, dialog id or request code. Static fields for the WebView, the activity,
 * the handler and the EventNotice map let worker threads and static helpers reach the current
 * screen.
 */
package jp.privatra.kb.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.annotation.NonNull;
import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import jp.privatra.kb.client.addon.EMAddonManager;
import jp.privatra.kb.client.addon.a3b.KaisakuA3BJavascriptInterface;
import jp.privatra.kb.client.addon.db.KaisakuWebSqlDatabase;
import jp.privatra.kb.client.addon.device.AppliCall;
import jp.privatra.kb.client.addon.device.BrotherPrint;
import jp.privatra.kb.client.addon.device.CopyPaste;
import jp.privatra.kb.client.addon.device.KaisakuBluetooth;
import jp.privatra.kb.client.addon.device.KaisakuCamera;
import jp.privatra.kb.client.addon.device.KaisakuCameraV2;
import jp.privatra.kb.client.addon.device.KaisakuCameraV3;
import jp.privatra.kb.client.addon.device.KaisakuGPS;
import jp.privatra.kb.client.addon.device.barcode.BarcodeReader;
import jp.privatra.kb.client.addon.device.barcode.BarcodeReaderV3;
import jp.privatra.kb.client.addon.device.editor.ImageEditor;
import jp.privatra.kb.client.addon.device.editor.ImageEditorV2;
import jp.privatra.kb.client.addon.device.editor.ImageEditorV3;
import jp.privatra.kb.client.addon.device.file.FileDownload;
import jp.privatra.kb.client.addon.device.file.FileImport;
import jp.privatra.kb.client.addon.device.file.FileSelector;
import jp.privatra.kb.client.addon.device.file.FileSelectorV2;
import jp.privatra.kb.client.addon.device.voice.VoiceTranslation;
import jp.privatra.kb.client.addon.mediamanager.MediaManagerIF;
import jp.privatra.kb.client.addon.menu.MenuManipulation;
import jp.privatra.kb.client.addon.sender.KaisakuSenderJavascriptInterface;
import jp.privatra.kb.client.addon.sender.KaisakuSenderJavascriptInterfaceV2;
import jp.privatra.kb.client.addon.web.DefaultBrowserCommunication;
import jp.privatra.kb.client.addon.win.WindowOperater;
import jp.privatra.kb.client.agent.BackgroundChangeThread;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.agent.EMAgentSettings;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.event.EventNotice;
import jp.privatra.kb.client.net.AuthenticationException;
import jp.privatra.kb.client.net.EntryPageInfo;
import jp.privatra.kb.client.net.EntryPageList;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.net.SessionControler;
import jp.privatra.kb.client.net.SslSocketFactory;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.push.PushEvent;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.push.notificationlist.PushNotificationAdapter;
import jp.privatra.kb.client.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDeleteAdapter;
import jp.privatra.kb.client.security.AccountLock;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.security.AutofillSetting;
import jp.privatra.kb.client.security.ClientCertificateActivity;
import jp.privatra.kb.client.security.EMScreensaverTimerControler;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.HeaderUtil;
import jp.privatra.kb.client.util.KaisakuLogger;
import jp.privatra.kb.client.util.Log;
import jp.privatra.kb.client.util.PrintUtil;
import jp.privatra.kb.client.util.WebViewUtil;
import jp.privatra.kb.client.webkit.EMDownloadListener;
import jp.privatra.kb.client.webkit.EMFileDownloadInfo;
import jp.privatra.kb.client.webkit.EMFileDownloader;
import jp.privatra.kb.client.webkit.EMWebChromeClient;
import jp.privatra.kb.client.webkit.EMWebSettings;
import jp.privatra.kb.client.webkit.EMWebTabChromeClient;
import jp.privatra.kb.client.webkit.EMWebViewClient;
import jp.privatra.kb.client.webkit.EMWebViewClientLollipop;

/**
 * メイン
 *
 * Activity holding the WebView and the app menu. webView, activity and handler are static, so
 * every instance shares them. ms and kt are public statics that decide which menu entries
 * setMainMenu builds.
 *
 * Hosts the shared WebView and its overlay layouts, routes BACK and MENU keys, and restarts the
 * screen-lock timer on each key or touch. Its menus are built off the UI thread and then posted to
 * the handler.
 *
 * Activity hosting the main WebView. It also receives every EMDialog button press through
 * onDialogButtonClicked, which dispatches on the numeric dialog id.
 */
public class WebViewActivity extends CommonActivity
implements EMOnClickListener, PushEventListener{
	/**
	 * Used by onCreate, the show methods and the print methods; most other methods log under the
	 * literal "WebViewActivity" instead.
	 */
	private static final String TAG = "WebViewActivity";

	// ダイアログID
	public static final int DIALOG_ID_AES_KEY = 28;
	/**
	 * onDialogButtonClicked switches on these values, so each must stay distinct. Some dialogs in
	 * this class are built with the raw numbers 9 and 26; those equal DIALOG_ID_NO_UPDATE and
	 * DIALOG_ID_CLIENT_CER_INFO, whose cases only log, so those dialogs need no follow-up when a
	 * button is pressed.
	 */
	private static final int DIALOG_ID_APPFINISH = 4;
	private static final int DIALOG_ID_APPLICATION_MENU_FINISH = 15;
	private static final int DIALOG_ID_APPLICATION_VERSION_CHECK = 13;
	public static final int DIALOG_ID_CHANGE_CONNECT_ROUTING = 30;
	public static final int DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR = 31;
	public static final int DIALOG_ID_CLIENT_CER_DELETE = 24;
	public static final int DIALOG_ID_CLIENT_CER_DELETE_NO_EXEC = 25;
	public static final int DIALOG_ID_CLIENT_CER_EXPIRED = 27;
	public static final int DIALOG_ID_CLIENT_CER_INFO = 26;
	private static final int DIALOG_ID_DISCONNECT_ROUTING = 7;
	private static final int DIALOG_ID_ERROR = 3;
	public static final int DIALOG_ID_FILE_DOWNLOAD = 32;
	private static final int DIALOG_ID_LOG_DELETE = 18;
	private static final int DIALOG_ID_LOG_PREUPLOAD = 16;
	private static final int DIALOG_ID_LOG_UPLOAD = 17;
	private static final int DIALOG_ID_NOT_SET_ENTRYPAGE = 11;
	private static final int DIALOG_ID_NOT_SET_HOME = 6;
	private static final int DIALOG_ID_NO_UPDATE = 9;
	public static final int DIALOG_ID_PRINTER_LIST = 19;
	public static final int DIALOG_ID_PUSH_LOADURL = 29;
	public static final int DIALOG_ID_REFRESH_USER_SETTING = 20;
	public static final int DIALOG_ID_REFRESH_USER_SETTING_PASSWORD_CHECK = 21;
	public static final int DIALOG_ID_REMOTE_URL_ERROR_DIALOG = 23;
	private static final int DIALOG_ID_RESTART = 10;
	private static final int DIALOG_ID_ROUTING_CHECK = 1;
	private static final int DIALOG_ID_ROUTING_RENEW_NO_INPUT = 5;
	private static final int DIALOG_ID_SERVERERROR = 14;
	private static final int DIALOG_ID_UPDATE = 8;
	public static final int DIALOG_ID_UPDATE_NOT_FINISH_DIALOG = 22;
	private static final int DIALOG_ID_USERID_CHECK = 12;

	private static final String EM_AGENT_DOMAIN = "localhost";
	public static final int PERMISSION_VOICE_TRANSLATION = 1000;

	// ファイルアップロード用コールバック
	private static ValueCallback<Uri[]> filePathCallback;

	//サイト選択ページ
	static FrameLayout webPageFrameLayout;

	/**
	 * One WebView shared through statics. setLayoutWebPage sets it, and static helpers such as
	 * startScreenLock, enableRequestCancel and getCurrentWebView read whichever instance was set
	 * last.
	 */
	protected static WebView webView = null;

	/**
	 * Set in onCreate unless the process-kill branch runs. Static helpers, dialogs and worker
	 * threads reach the screen through it, so they depend on onCreate having run first.
	 */
	protected static WebViewActivity activity = null;
	/** ハンドラ */
	static Handler handler = null;

	//サイト情報
	private SitedataAdapter siteAdapter = null;
	/**
	 * Holds only entries whose visible flag is "1", in server order, filled by
	 * setLayoutSelectPage. showSelectPage sorts a copy so this order is kept, and
	 * setPageInfoPushNotificationData looks page ids up here, so hidden pages count as unknown
	 * there.
	 */
	private ArrayList<SiteData> siteList = null;
	private ListView siteView = null;

	//ブックマークメニュー
	private AlertDialog mainMenuDialog = null;


	// サーバ接続・切断時の共通処理群
	private RelayServerControler controler = null;
	/**
	 * Created in onCreate and read by the static setWebViewSetting, so every WebView configured
	 * later registers add-on bridges through the manager built by the latest onCreate.
	 */
	private static EMAddonManager addonManager = null;

	/**
	 * Starts true; the isLoadUrlFinished overloads read and write it.
	 */
	private boolean isFinished = true;

	// 音声入力
	private VoiceTranslation voiceTranslation;
	/** VoiceTranslationのKaisakuExtensionsのPermission保存用 */
	private VoiceTranslation kaisakuVoice;

	/** Brother印刷のKaisakuExtensionsのPermission保存用 */
	private BrotherPrint brotherPrint;

	/**
	 * These add-on objects arrive through the setter methods further down. onActivityResult asks
	 * each non-null one in turn, while the fields ending in Permission are read only by
	 * onRequestPermissionsResult.
	 */
	private BarcodeReader barcodeReader;
	/** BarCodeReaderのKaisakuExtensionsのPermission保存用 */
	private BarcodeReader barcodeReaderPermission;
	private BarcodeReaderV3 barcodeReaderV3;
	/** BarCodeReaderV3のKaisakuExtensionsのPermission保存用 */
	private BarcodeReaderV3 barcodeReaderV3Permission;
	/** GPSのカイサク拡張 */
	private KaisakuGPS kaisakuGPS;

	private AppliCall appliCall;
	//データ送信キャンセル
	private DataSendCancelListener datasendcancellistener;
	private FileSelector fileSelector;
	private FileSelectorV2 fileSelectorV2;
	private ImageEditor imageEditor;
	private ImageEditorV2 imageEditorV2;
	private ImageEditorV3 imageEditorV3;
	/** BluetoothCommのカイサク拡張 */
	private KaisakuBluetooth kaisakuBluetooth;
	private KaisakuCamera kaisakuCamera;
	/** KaisakuCameraのKaisakuExtensionsのPermission保存用 */
	private KaisakuCamera kaisakuCameraPermission;
	private KaisakuCameraV2 kaisakuCameraV2;
	/** KaisakuCameraV2のKaisakuExtensionsのPermission保存用 */
	private KaisakuCameraV2 kaisakuCameraV2Permission;

	// 画面レイアウト
	FrameLayout mainLayout = null;
	/**
	 * Its tag holds the ListView found in setPushInfoListPage; the list and delete pages read it
	 * back with getTag instead of searching the children again.
	 */
	LinearLayout pushInfoListPageLayout = null;
	/** ページ一覧画面を表示するレイアウト. */
	LinearLayout selectPageLayout = null;
	//データ送信画面用レイアウト
	private View dataSendLayout = null;
	View WebPageLayout = null;

	/**
	 * True when setUpdateData found at least one complete entry whose visible flag is "1". It
	 * gates both filling siteList and opening a numbered page at start.
	 */
	boolean existsEntryPage = false;
	/**
	 * Dialog that reads typed input. The AES-key case, preUpload and
	 * checkRefreshUserSettingPassword all call getUserPassword on whatever dialog this field holds
	 * when they run, so the input dialog must still be stored here at that moment.
	 */
	private EMDialog emDialog = null;
	/**
	 * Holds the server-switch dialog so its EditText can be read on OK and handed to a new dialog
	 * after an error; set to null after a successful switch.
	 */
	private EMDialog ChangeCRDialog = null;

	/**
	 * Intent extra keys. onCreate reads only INTENT_EXTRA_DATA_SELECT_ID, and uses it twice: as
	 * the page to open at start and as the home index that sorts to the top.
	 */
	public static final String INTENT_EXTRA_DATA_MENU_TITLE = "menu_title";
	public static final String INTENT_EXTRA_DATA_DEFAULT_ID = "menu_default_Id";
	public static final String INTENT_EXTRA_DATA_MENU_URL = "menu_url";
	public static final String INTENT_EXTRA_DATA_SELECT_ID = "menu_select_Id";
	public static final String INTENT_EXTRA_DATA_VISIBLE = "menu_visible";

	private static final String VISIBLE ="1";

	/**
	 * Orders SiteData so the current home URL comes first; the home URL is menuUrl_str[defaultId],
	 * or empty when defaultId is -1. Both ids stay 0, so two non-home entries compare equal and
	 * the stable Collections.sort keeps their list order. Example: with home "b", the list [a, b,
	 * c] sorts to [b, a, c], since compare(a, b) gives 1 and compare(b, c) gives -1.
	 */
	public class MyComporator implements Comparator<SiteData>{
        @Override
		public int compare(SiteData site1, SiteData site2)
        {
            int result = 1;
            int site1Id=0;
	     	int site2Id=0;
            String site1Url = site1.getUrl();
            String site2Url = site2.getUrl();

            // ホームに設定されたURLを先頭にする
            String homeUrl ="";
            // With defaultId -1 homeUrl stays empty, so only an entry whose URL is itself empty
            // would be treated as home.
            if(defaultId != -1){
            	homeUrl = menuUrl_str[defaultId];
            }

            // site1 is tested first, so when both entries match the home URL the result is -1
            // whichever order they arrive in.
            if( (site1Url.length() == homeUrl.length()) && (site1Url.equalsIgnoreCase(homeUrl))){
            	result = -1;
            }else if((site2Url.length() == homeUrl.length()) && (site2Url.equalsIgnoreCase(homeUrl))){
            	result = 1;
            }else {
            	// Both ids are 0 here, so this yields 0 and the entries keep their relative order.
            	result = Integer.compare(site1Id, site2Id);
            }
            return result;
        }
	}

	/**
	 * Null before showChangeConnectRouting runs and again after a successful server switch.
	 */
	public EMDialog getChangeCRDialog(){
		return ChangeCRDialog;
	}

	/**
	 * Sets up shared state and layouts, then picks the first page. setUpdateData must run before
	 * the layout builders because setLayoutSelectPage reads the menu arrays and existsEntryPage,
	 * and setLayoutWebPage must run before setMainMenu because it loads ms and kt from
	 * preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"[Called] onCreate()");
		super.onCreate(savedInstanceState);
		// When isProcessKill() is true nothing is set up, so activity, handler, webView and the
		// layouts keep whatever values they held before.
		if(isProcessKill()){
			// プロセスキルの場合は画面表示を行わない
		}else{
			activity = this;
			// Created on the UI thread, so runnables posted to it from worker threads and dialogs
			// run on the UI thread.
			handler = new Handler();

			controler = RelayServerControler.getRelayServerControler();
			addonManager = new EMAddonManager(this);

			// 選択IDが指定されている場合は、選択画面を表示せず、
			// urlを指定してwebPageを表示
			Intent intent = this.getIntent();
			// When the extra is absent this defaults to 0, not -1, so a plain launch loads the
			// first menu URL. Only an explicit negative value, or a list with no visible page,
			// reaches the selection page.
			int selectId = intent.getIntExtra(INTENT_EXTRA_DATA_SELECT_ID,0);

			// Must precede the defaultId read just below, since setUpdateData may itself set
			// defaultId from the server's default page; the intent's select id, when present, then
			// overrides it, so the page opened at start also becomes the entry sorted to the top
			// of the list.
			setUpdateData();
			// ログイン画面が開くホーム(サーバ指定、無ければKBのdefault_Id)をページ一覧の先頭にする
			defaultId = intent.getIntExtra(INTENT_EXTRA_DATA_SELECT_ID, defaultId);


			// Every screen is a child of this FrameLayout; later children draw above earlier ones
			// until bringToFront reorders them.
			mainLayout = new FrameLayout(this);
			//Android8.0以上ではWebViewのAutofillが有効になっている為、Autofill無効化対応
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				setContentView(mainLayout);
			}else{
				AutofillSetting.disableAutofill(mainLayout);
				setContentView(mainLayout);
			}

			// Order matters: the web page layout is added first, so findViewById in
			// setLayoutWebPage works, and it loads ms and kt before setMainMenu reads them; the
			// data-send layout must be added before its cancel button is looked up.
			setLayoutWebPage();
			setLayoutSelectPage();
			setDataSendPage();
			setMainMenu();
	    	setPushInfoListPage();

	    	EMAgentDialog.initialize(this, new Handler());

	    	// Function code "4" is handled by execPushFunction in onResume, which opens the push
	    	// list or the notified page, so no start page is loaded here in that case.
	    	String functionCode = PushUtil.getPushFunctionCode();
	    	if(functionCode == null || !functionCode.equals("4")){
	    		//業務アプリでない場合のみ初期ページを表示

		    	String remoteURL = getRemoteURL();

				// A remote URL from the launch wins over the entry pages; getRemoteURL returns
				// null when the URL failed its scheme or allow checks, and then the entry pages
				// are used.
				if(remoteURL != null && remoteURL.length() > 0){
					loadUrlAppStart(remoteURL);
		        }else if(selectId >= 0 && existsEntryPage){
		        	// selectId defaults to 0, so a plain launch opens entry 0 whenever any visible
		        	// entry exists, whether or not entry 0 is itself visible.
		        	loadUrlAppStart(menuUrl_str[selectId]);
		        }else{
		        	// selectPage表示
		        	showSelectPage();
		        }
	    	}

			// 画面サイズから印字用のフォント倍率を設定
			DisplayMetrics metrics = new DisplayMetrics();
			// scaledDensity combines screen density with the user's font scale; PrintUtil keeps it
			// for sizing printed text.
			Display display = this.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			float scale = metrics.scaledDensity;
			PrintUtil.setScaledDensity(scale);
			PrintUtil.setIsPrinting(false);

			// loadUrl calls allowFileExtension and isIgnoreUrl through this downloader.
			// loadUrlAppStart waits and then posts to the UI thread, which is busy in onCreate, so
			// its load runs only after this line has set the downloader.
			eMFileDownloader = new EMFileDownloader(activity);

			// Captured once from the first WebView's settings; getUserAgentString hands this
			// cached value out.
			userAgentString=webView.getSettings().getUserAgentString();

			// 画面オフを検知するレシーバーの登録
			screenOffReceiver = new ScreenOffReceiver();
			// Listens only for screen-off; onDestroy unregisters the receiver when the field is
			// non-null.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenOffReceiver, filter);
		}

	}
	/**
	 * Marks the screen as off and tells the page it went to the background. onResume clears isOff
	 * and sends the matching foreground event, so each screen-off leads to at most one foreground
	 * call.
	 */
	public class ScreenOffReceiver extends BroadcastReceiver {
		public boolean isOff = false;

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Log.d(TAG,"ScreenOffReceiver.onReceive is called.");
			isOff = true;

			// 音声入力を終了
			stopVoiceTranslation();

			// A receiver registered without a handler runs on the main thread, so runOnUiThread
			// here runs the script at once.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbackBackground();
				}
			});
		}
	}
	/** 画面消灯ON・OFF対応(on:foreground/off:background) */
	private ScreenOffReceiver screenOffReceiver;



	//ポップアップメニュー
	private String[] menuList_str = null;
	/**
	 * Parallel arrays indexed by entry position, set together at the end of setUpdateData. Slots
	 * for entries missing a title, URL or visible flag stay null in each of them.
	 */
	private String[] menuUrl_str = null;
	private String[] pageId_str = null;
	/**
	 * Top-menu labels built once by setMainMenu; selectMainMenu matches on label text, so two
	 * equal labels would both run the first matching branch.
	 */
	private ArrayList<String> menuList = null;

	private LinearLayout layout = null;

	/**
	 * Index into the menu arrays of the home page, or -1 for none. onCreate, setUpdateData and
	 * setHomeId change it; MyComporator reads it when sorting.
	 */
	private int defaultId = -1;

	private String[] menuVisible_str = null;

	// 前回起動時のパネルコード
	public static int pl = 0;
	/**
	 * Layout flags loaded by setLayoutWebPage. pl 1 selects the main_top layout and pl 2 skips
	 * showing the top menu bar. ms 0 keeps the back and forward buttons, ms 1 removes them and
	 * adds back and forward menu entries, and any other value removes both.
	 */
	public static int ms = 0;
	/**
	 * kt 0 or 1 adds reload and stop to the top menu; other values leave them out.
	 */
	public static int kt = 0;
	/**
	 * hm 0 or 1 keeps the page-list button; other values remove it. cr 1 adds the server-switch
	 * entry in connectRoutingRenew.
	 */
	public static int hm = 0;
	/** 接続先 */
	public static int cr = 0;

	/**
	 * This class only clears it, when checkUserSetting finds no network and when updateUserSetting
	 * ends.
	 */
	public static boolean isMenuUpdate = false;			//サイトデータ更新判定(true:更新)
	/**
	 * Keyed by WebView.hashCode(), the same key setWebViewSetting stores under; it is read from
	 * both the UI thread and worker threads such as the connect methods.
	 */
	private static Map<Integer, EventNotice> eventNoticeMap = new HashMap<Integer, EventNotice>();		//イベント実行保持
	/** メニューボタン押下によるアプリケーション終了*/
	public static boolean isApplicationMenuFinish = false;			//メニューボタンによる終了判定
	/* UserAgent文字列 */
	private static String userAgentString =null;
	/**
	 * Static, so the WebView cache is cleared once per process, on the first WebView configured.
	 */
	private static boolean isClearCache =false;

	/**
	 * Kept until the DIALOG_ID_PUSH_LOADURL dialog is answered. That case clears it on either button, so a later
	 * dialog cannot reuse a stale notification.
	 */
	private static PushNotificationData pushNotificationData = null;
	/**
	 * Filled by confirmFileDownload and read by downloadFile when the download dialog is answered;
	 * a second confirmation before the answer replaces it.
	 */
	public EMFileDownloadInfo eMFileDownloadInfo;
	/** FileDownload管理用クラス */
	public EMFileDownloader eMFileDownloader;

	// ログファイル送信画面用ダイアログのパスワード
	private final String LOG_PASSWORD = "565c1d2fa21324acd260c22a8dbcdbea";
	// ユーザ設定画面呼出用ダイアログのパスワード
	private final String REFRESH_USER_SETTING_PASSWORD = "d60461e6b0bd31230afb01938cbe5113";


	/**
	 * Same name as the literal passed in most other methods here, so all of them read one
	 * preference store.
	 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";


	/**
	 * Rebuilds the adapter from a sorted copy, so siteList keeps its order and any defaultId
	 * change from setHomeId shows on the next call. The layout is shown even when the list is
	 * empty, and the no-page dialog is then posted on top of it.
	 */
	void showSelectPage(){
		Log.d(TAG,"[Called] showSelectPage");

		ArrayList<SiteData> siteListView = new ArrayList<SiteData>();

		for(SiteData siteData : siteList){
			siteListView.add(siteData);
		}


		Collections.sort(siteListView,new MyComporator());

		siteAdapter = new SitedataAdapter(this,R.layout.selectpage,siteListView);
		siteView.setAdapter(siteAdapter);
		selectPageLayout.setVisibility(View.VISIBLE);
		selectPageLayout.bringToFront();


		// エントリページの登録確認
		if(!existsEntryPage){
			EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_NOT_SET_ENTRYPAGE, "エラー","ページが登録されていません。", 1);
			emDialog.postShowDialog();
		}

		//音声入力の停止
		stopVoiceTranslation();

	}

	/**
	 * Hides the edit toolbar and shows the edit button. Data is reread from storage on every call,
	 * and each item gets its page name and URL from siteList before the adapter sees it.
	 */
	void showPushInfoListPage(){
		Log.d(TAG,"[Called] showPushInfoListPage");

        findViewById(R.id.pushinfo_list_toolbar).setVisibility(View.GONE);
		findViewById(R.id.push_notification_edit).setVisibility(View.VISIBLE);

		//Push通知データを取得してadapterに渡す
		PushNotificationDataManager manager = new PushNotificationDataManager();
		List<PushNotificationData> rowDataList = manager.getPushNotificationDataAll();
		setPageInfoPushNotificationData(rowDataList);
		ListView pushInfoListView = (ListView) pushInfoListPageLayout.getTag();
		PushNotificationAdapter pushNotificationAdapter = new PushNotificationAdapter(this,R.layout.push_notification_rowdata,rowDataList);
		pushInfoListView.setAdapter(pushNotificationAdapter);

		pushInfoListPageLayout.setVisibility(View.VISIBLE);
		pushInfoListPageLayout.bringToFront();

		//音声入力の停止
		stopVoiceTranslation();
	}

	/**
	 * Same data flow as showPushInfoListPage with the toolbar and edit button visibility swapped
	 * and the delete adapter, whose rows hold the selection that onClickPushNotificationDelete
	 * removes.
	 */
	void showPushInfoDeletePage(){
		Log.d(TAG,"[Called] showPushInfoDeletePage");

		findViewById(R.id.pushinfo_list_toolbar).setVisibility(View.VISIBLE);
		findViewById(R.id.push_notification_edit).setVisibility(View.INVISIBLE);

		//Push通知データを取得してadapterに渡す
		PushNotificationDataManager manager = new PushNotificationDataManager();
		List<PushNotificationData> rowDataList = manager.getPushNotificationDataAll();
		setPageInfoPushNotificationData(rowDataList);
		ListView pushInfoListView = (ListView) pushInfoListPageLayout.getTag();

		//X削除ボタンの押しのリスナーはadapterで設定
		PushNotificationDeleteAdapter pushNotificationDeleteAdapter = new PushNotificationDeleteAdapter(this,R.layout.push_notification_delete_rowdata,rowDataList);
		pushInfoListView.setAdapter(pushNotificationDeleteAdapter);

		pushInfoListPageLayout.setVisibility(View.VISIBLE);
		pushInfoListPageLayout.bringToFront();

		//音声入力の停止
		stopVoiceTranslation();
	}

	/**
	 * Opens PrintSettings only when isPrintableBrother is 1 and, in secure-print mode, PrintUtil
	 * reports a printable file. If the preference read throws, the defaults 0, 1 and 0 lead to the
	 * first error dialog.
	 */
	void showPrintPage(){
		Log.d(TAG,"[Called] showPrintPage");
		int isPrintableEnabled = 0;
		int isSecPrint = 1;
		int isPrintableFile = 0;

		try{
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			isPrintableEnabled = sp.getInt("isPrintableBrother",0);
			isSecPrint = sp.getInt("isSecurePrint",1);
			isPrintableFile = PrintUtil.getIsPrintableFile();
		}catch (Exception e) {
			Log.e(TAG, "WVA0013", e.toString());
		}
		// Order matters: printing disabled is reported before the secure-print file check, so only
		// one dialog appears.
		if(isPrintableEnabled==0){
			//印刷エラー
			String errmsg = getString(R.string.error_msg3);
			Log.e(TAG,"WVA0014",errmsg);
			EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー",errmsg, 1);
			emDialog.postShowDialog();
		}else if(isSecPrint == 1 && isPrintableFile == 0) {
			//印刷エラー(Fileの印刷機能)
			String errmsg = getString(R.string.error_msg5);
			Log.e(TAG,"WVA0015",errmsg);
			EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー",errmsg, 1);
			emDialog.postShowDialog();
		}else{
			Intent intent = new Intent(this, PrintSettings.class);
			startActivity(intent);
		}
	}
	//アプリ制御[printByPrintService]
	void printByPrintService(){
		// Same gate as showPrintPage but on isPrintableAirprint and on a per-WebView check keyed
		// by webView.hashCode(); when both pass, the Android print framework prints the page
		// through the WebView's own PrintDocumentAdapter.
		Log.d(TAG,"[Called] printByPrintService");
		int isPrintableEnabled = 0;
		int isSecPrint = 1;
		boolean isPrintableFile = false;

		try{
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			isPrintableEnabled = sp.getInt("isPrintableAirprint",0);
			isSecPrint = sp.getInt("isSecurePrint",1);
			isPrintableFile = PrintUtil.isPrintableFile(webView.hashCode());
		}catch (Exception e) {
			Log.e(TAG, "WVA0013", e.toString());
		}

		if(isPrintableEnabled==0){
			//印刷エラー
			String errmsg = getString(R.string.error_msg3);
			Log.e(TAG,"WVA0014",errmsg);
			EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー",errmsg, 1);
			emDialog.postShowDialog();
		}else if(isSecPrint == 1 && !isPrintableFile) {
			//印刷エラー(Fileの印刷機能)
			String errmsg = getString(R.string.error_msg5);
			Log.e(TAG,"WVA0015",errmsg);
			EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー",errmsg, 1);
			emDialog.postShowDialog();
		}else{
			try{
				PrintManager printManager =
						(PrintManager) getBaseContext().getSystemService(Context.PRINT_SERVICE);
				// The quoted title names both the document and the print job; for a page titled
				// Report the job is named "Report" with the quotes.
				String currentTitle="\""+webView.getTitle()+"\"";
				PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(currentTitle);

				// Default attributes leave paper size and other choices to the system print
				// dialog.
				PrintAttributes printAttributes = new PrintAttributes.Builder().build();
				printManager.print(currentTitle, adapter, printAttributes);
			}catch (Exception e) {
				Log.e(TAG, "WVA0052", e.toString());
			}
		}
	}


	/**
	 * Raises the overlay above the WebView; its touch listener consumes touches while it is shown.
	 */
	public void showDataSendPage(){
    	Log.d(TAG,"[Called] showDataSendPage");
		dataSendLayout.setVisibility(View.VISIBLE);
  		dataSendLayout.bringToFront();
	};

	/**
	 * INVISIBLE rather than GONE: onKeyDown opens the menu only when this layout is exactly
	 * INVISIBLE, so GONE would keep the MENU key from opening it.
	 */
	public void hideDataSendPage(){
    	Log.d(TAG,"[Called] hideDataSendPage");
		dataSendLayout.setVisibility(View.INVISIBLE);
	};



	/**
	 * URLの表示処理
	 * @param url_str URL文字列
	 */
	void loadUrl(String url_str){
		// Decides how to open a URL. A URL not on the ignore list that ends in .pdf or has an
		// allowed download extension, and that URLChecker accepts, goes to the PDF viewer or the
		// download dialog; any other URL loads in the WebView at once when a session exists, or
		// after connectSessionLoadUrl opens one. Example: an accepted .pdf on Android 5 or later
		// with a live session starts PdfRendererActivity, and without a session goes through
		// connectSessionLoadPDF.
		Log.d(TAG,"[Called] loadUrl url_str:" + url_str);
		// The web layout is raised before deciding, so even a PDF or download request leaves it on
		// top of the overlays.
		WebPageLayout.setVisibility(View.VISIBLE);
		WebPageLayout.bringToFront();

        // isIgnoreUrl and allowFileExtension both go through eMFileDownloader, so this needs
        // onCreate to have created it.
        if(!isIgnoreUrl(url_str) && url_str != null && (url_str.endsWith(".pdf") || allowFileExtension(url_str))){
			// hasContents, isAccept or isAllowedExtPage must accept the URL for it to be handled
			// as a file; a rejected file URL falls to the ordinary load branches below.
			if(URLChecker.hasContents(url_str) || URLChecker.isAccept(url_str) || URLChecker.isAllowedExtPage(url_str)){
				if(url_str.endsWith(".pdf")){
					// PDFファイルは、可能な場合はRendererを使って表示する。
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						//Rendererが使えないため、外部アプリで表示
						Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url_str));
						// Below Android 5 no in-app renderer is used, so the URL goes to whatever
						// app handles ACTION_VIEW for it.
						activity.startActivity(searchAddress);
					} else {
						// A live session lets the viewer activity fetch at once; without one the
						// session is opened first on a worker thread.
						if(URLChecker.checkSession(url_str)){
							//PdfRendererActivity遷移
							Intent intent = new Intent(activity,PdfRendererActivity.class);
							intent.putExtra(PdfRendererActivity.INTENT_EXTRA_DATA_PDF_RENDERER_URL, url_str);
							activity.startActivity(intent);
						}else{
							connectSessionLoadPDF(url_str);
						}
					}
		        }else if(allowFileExtension(url_str)) {
					// A non-PDF file is fetched only after the user answers
					// DIALOG_ID_FILE_DOWNLOAD.
					confirmFileDownload(url_str);
				}
			} else if (URLChecker.checkSession(url_str)){	//接続されてる状態なのでセッションのみを
				// Posted through runOnUiThread so callers off the UI thread can use loadUrl; on
				// the UI thread it runs at once.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(url_str);
					}
				});
		    }else{
		        // No session yet, so the load waits until the worker thread has opened one.
		        connectSessionLoadUrl(url_str);	//セッションが接続されてない場合は接続から行う。
		    }
        }else if(URLChecker.checkSession(url_str)){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(url_str);
				}
			});
		}else{
			//セッションの接続
			connectSessionLoadUrl(url_str);
		}

	}

	/**
	 * On a new thread: with a network it waits up to 600000 ms, ten minutes, for
	 * BackgroundChangeThread to report true and then loads the URL on the UI thread. A false
	 * result, a timeout or any exception re-enables request cancel on the page's EventNotice;
	 * exceptions and no network also post an error dialog.
	 */
	public void connectSessionLoadUrl(final String url) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (checkNetWorkConnected()) {
					try {
						// shutdown right after submit lets the single worker thread end once the
						// task finishes, without cancelling the task.
						ExecutorService e = Executors.newSingleThreadExecutor();
						Future<Boolean> future = e
								.submit(new BackgroundChangeThread());
						e.shutdown();

						// get blocks only this worker thread. A timeout throws TimeoutException,
						// which the catch below turns into the error dialog; the task itself is
						// not cancelled.
						if (future.get(600000, TimeUnit.MILLISECONDS)) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WebViewActivity.webView.loadUrl(url);
								}
							});
						} else {
							// A false result re-enables cancel without showing any dialog.
							enableRequestCancel();
						}
					} catch (Exception e) {
						Log.e("WebViewActivity", "WVA0001", "[msg] Exception:"
								+ e.toString());
						enableRequestCancel();

						EMDialog d = new EMDialog(activity, handler, activity,
								DIALOG_ID_ERROR, "エラー",
								"ページ遷移中にエラーが発生しました。",
								1);
						d.postShowDialog();
					}
				} else {
					enableRequestCancel();
					EMDialog dialog = new EMDialog(activity, handler, activity,
							DIALOG_ID_ERROR, "接続エラー",
							"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
							1);
					dialog.postShowDialog();
				}
			}
		};
		// A plain thread, so the UI thread is free while the session opens.
		new Thread(r).start();
	}

	/**
	 * Same flow as connectSessionLoadUrl, but on success starts PdfRendererActivity with the URL,
	 * calling startActivity from the worker thread.
	 */
	public void connectSessionLoadPDF(final String url) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (checkNetWorkConnected()) {
					try {
						ExecutorService e = Executors.newSingleThreadExecutor();
						Future<Boolean> future = e
								.submit(new BackgroundChangeThread());
						e.shutdown();

						if (future.get(600000, TimeUnit.MILLISECONDS)) {
							Intent intent = new Intent(activity,
									PdfRendererActivity.class);
							intent.putExtra(PdfRendererActivity.INTENT_EXTRA_DATA_PDF_RENDERER_URL, url);
							activity.startActivity(intent);
						} else {
							enableRequestCancel();
						}
					} catch (Exception e) {
						Log.e("WebViewActivity", "WVA0001", "[msg] Exception:"
								+ e.toString());
						enableRequestCancel();

						EMDialog d = new EMDialog(activity, handler, activity,
								DIALOG_ID_ERROR, "エラー",
								"ページ遷移中にエラーが発生しました。",
								1);
						d.postShowDialog();
					}
				} else {
					enableRequestCancel();
					EMDialog dialog = new EMDialog(activity, handler, activity,
							DIALOG_ID_ERROR, "接続エラー",
							"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
							1);
					dialog.postShowDialog();
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Static so it can run without an instance; activity is needed only as a Context, and before
	 * the first onCreate the call just logs.
	 */
	public static void clearHttpAuthUsernamePassword() {

		if (activity != null) {
			WebViewDatabase wvdb = WebViewDatabase.getInstance(activity);
			wvdb.clearHttpAuthUsernamePassword();
		} else {
			Log.i("WebViewActivity", "activity is null.");
		}
	}

	/**
	 * Static so other classes can end voice input without a reference to this screen; does nothing
	 * when no voice object is stored.
	 */
	public static void cancelVoiceTranslationNotification() {
		if (activity != null && activity.voiceTranslation != null) {
			activity.voiceTranslation.onFinish();
		}
	}

	/**
	 * レイアウトWebPage生成
	 * 
	 */
	private void setLayoutWebPage() {

		// Reads pl, ms, kt, hm and cr from preferences, inflates the matching layout into
		// mainLayout, sets the shared webView and configures it. If the read throws, the flags
		// keep their earlier values, which start at 0 and give the default layout with back and
		// forward buttons.
		Log.d("WebViewActivity", "[Called] setWebPage()");
		int resource = 0;

		try {
			EMSharedPreference sp = SharedPreferencesManager
					.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
			// Stored in the static fields, so every instance and setMainMenu see the values read
			// here.
			pl = sp.getInt("e_pl", 0);
			ms = sp.getInt("e_ms", 0);
			kt = sp.getInt("e_kt", 0);
			hm = sp.getInt("e_hm", 0);
			cr = sp.getInt("e_cr", 0);
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0002", e.toString());
		}

		// pl 1 selects main_top; every other value, including 2, uses main.
		switch (pl) {
			case 1:
				resource = R.layout.main_top;
				break;
			default:
				resource = R.layout.main;
				break;
		}

		// レイアウトの取得
		WebPageLayout = getLayoutInflater().inflate(resource, null);

		// MainLayoutへ追加
		mainLayout.addView(WebPageLayout);

		// FrameLayoutの取得
		webPageFrameLayout = findViewById(R.id.container_main);

		// WebViewの取得
		webView = findViewById(R.id.web_view);
		((MainApplication) getApplication()).setWebView(webView);

		// 必ずHTTP認証情報を破棄
		clearHttpAuthUsernamePassword();

		// セッションCookieの削除
		CookieManager cookieManager = CookieManager.getInstance();
		// Together with clearing HTTP auth above, each new web page layout starts without session
		// cookies or saved HTTP credentials, so the session must be set up again.
		cookieManager.removeSessionCookie();

		// findViewById finds these views because the inflated layout was just added to the content
		// view.
		LinearLayout baseLayout = findViewById(R.id.menubar_base);
		findViewById(R.id.webview).setVisibility(View.VISIBLE);

		// レイアウト制御
		if (ms == 0) {
			findViewById(R.id.back_button).setVisibility(View.VISIBLE);
			findViewById(R.id.forword_button).setVisibility(View.VISIBLE);
		} else {
			// Removing the containers rather than hiding the buttons takes them out of the bar's
			// layout; setMenuBarOnClickListener then leaves them alone when ms is not 0.
			baseLayout.removeView(findViewById(R.id.back_layout));
			baseLayout.removeView(findViewById(R.id.forword_layout));
		}

		// Same pattern for the page-list button, kept for hm 0 or 1.
		if (hm == 0 || hm == 1) {
			findViewById(R.id.page_button).setVisibility(View.VISIBLE);
		} else {
			baseLayout.removeView(findViewById(R.id.page_layout));
		}

		// The tab button is kept only in multi-window mode.
		if (!KaisakuBrowserActivity.isMultiWindow) {
			baseLayout.removeView(findViewById(R.id.tab_layout));
		}

		// pl 2 skips making the top bar visible here; showToolbar and hideToolbar change it later.
		if (pl != 2) {
			findViewById(R.id.menubar_top).setVisibility(View.VISIBLE);
		}

		// Listeners are attached after the removals, and only to buttons whose flags kept them.
		this.setMenuBarOnClickListener();

		// WebViewプロパティの設定
		setWebViewSetting(webView);
	}

	/**
	 * Configures a WebView with this activity's clients, settings, listeners and JavaScript
	 * bridges. It is static and reads activity, handler and addonManager, so it must run after
	 * onCreate set them. Each WebView gets its own EventNotice stored under its hashCode.
	 */
	static void setWebViewSetting(WebView webView) {
		// WebViewプロパティの設定
		EMWebViewClient emWebViewClient = null;

		// Below API 21 the base client is used with no download listener; from 21 the Lollipop
		// client and EMDownloadListener are installed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			emWebViewClient = new EMWebViewClient(activity, handler);
		} else {
			emWebViewClient = new EMWebViewClientLollipop(activity, handler);
			webView.setDownloadListener(new EMDownloadListener(activity));
		}
		webView.setWebViewClient(emWebViewClient);

		// clearCache(true) also removes files on disk; done only for the first WebView of the
		// process.
		if (!isClearCache) {
			webView.clearCache(true);
			isClearCache = true;
		}

		webView.setVerticalScrollbarOverlay(true);

		WebSettings webSettings = webView.getSettings();
		EMWebSettings.setWebSetting(activity, webSettings);

		// The notice shares the client created above and is stored by hash code so getEventNotice
		// can find it for this WebView.
		EventNotice eventNotice = new EventNotice(activity, webView,
				emWebViewClient);
		addEventNotice(webView.hashCode(), eventNotice);

		// Multi-window tabs need multiple-window support so new windows go through the tab chrome
		// client; on KITKAT the single-window client is used even in multi-window mode.
		if (KaisakuBrowserActivity.isMultiWindow
				&& Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
			webView.setWebChromeClient(new EMWebTabChromeClient());
			webSettings.setSupportMultipleWindows(true);
		} else {
			webView.setWebChromeClient(new EMWebChromeClient());
		}

		// プロキシ設定
		setProxy(webView);

		// The long press is consumed after restarting the lock timer, so the WebView's own
		// long-press handling, such as text selection, does not run.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startScreenLock();
				return true;
			}
		});
		// Touch and key listeners return false so the WebView still handles the event; they only
		// reapply the proxy and restart the lock timer through startScreenLock.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				startScreenLock();
				return false;
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				startScreenLock();
				return false;
			}
		});

		// Gives the WebView focus so key events reach its key listener.
		webView.requestFocus(View.FOCUS_DOWN);

		// add Javascript Interface
		webView.addJavascriptInterface(KaisakuWebSqlDatabase.getInstance(activity, webView), "_kaisaku");

		// Each object is exposed to page scripts under the given name; on Android 4.2 and later
		// only methods marked with @JavascriptInterface can be called. The database and A3B
		// bridges come from getInstance, the others are new objects for each WebView.
		webView.addJavascriptInterface(new KaisakuCamera(activity, webView), "_kaisaku_camera");
		webView.addJavascriptInterface(new KaisakuBluetooth(activity, webView, handler), "_kaisaku_ble");

		webView.addJavascriptInterface(new AppliCall(activity, webView), "_appli_call");
		webView.addJavascriptInterface(new FileSelector(activity, webView), "_file_select");
		webView.addJavascriptInterface(new ImageEditor(activity, webView), "_image_edit");

		webView.addJavascriptInterface(new KaisakuSenderJavascriptInterface(activity, webView, handler), "_kaisaku_sender");
		webView.addJavascriptInterface(new MediaManagerIF(activity, webView), "_kaisaku_mm");
		webView.addJavascriptInterface(KaisakuA3BJavascriptInterface.getInstance(), "_kaisaku_a3b");

		// The same BrotherPrint object is registered with PrintUtil under this WebView, so the
		// DIALOG_ID_PRINTER_LIST case can later find it with getBrotherPrintInstance.
		BrotherPrint ojbBrother = new BrotherPrint(webView, activity, handler);
		PrintUtil.addBrotherPrintInstance(webView, ojbBrother);
		webView.addJavascriptInterface(ojbBrother, "_brother_print");

		webView.addJavascriptInterface(new CopyPaste(), "_copy_paste");
		webView.addJavascriptInterface(new DefaultBrowserCommunication(activity), "_default_browser");
		webView.addJavascriptInterface(new MenuManipulation(activity, webView), "_menu_mani");

		webView.addJavascriptInterface(new WindowOperater(activity, webView), "_window_operater");
		webView.addJavascriptInterface(new WebViewUtil(webView), "_window_util");

		webView.addJavascriptInterface(new KaisakuCameraV2(activity, webView), "_kaisaku_cameraV2");

		webView.addJavascriptInterface(new FileSelectorV2(activity, webView), "_file_selectV2");
		webView.addJavascriptInterface(new FileImport(activity, webView), "_file_import");
		webView.addJavascriptInterface(new FileDownload(activity, webView), "_file_download");

		webView.addJavascriptInterface(new ImageEditorV2(activity, webView), "_image_editV2");
		webView.addJavascriptInterface(new KaisakuSenderJavascriptInterfaceV2(activity, webView, handler), "_kaisaku_senderV2");
		webView.addJavascriptInterface(new BarcodeReader(activity, webView), "_barcode_reader");

		webView.addJavascriptInterface(new KaisakuCameraV3(activity, webView), "_kaisaku_cameraV3");
		webView.addJavascriptInterface(new ImageEditorV3(activity, webView), "_image_editV3");
		webView.addJavascriptInterface(new BarcodeReaderV3(activity, webView), "_barcode_readerV3");

		webView.addJavascriptInterface(new VoiceTranslation(activity, webView), "_voice_translation");

		webView.addJavascriptInterface(new KaisakuGPS(activity, webView), "_kaisaku_GPS");
		// Add-on bridges are registered after the built-in ones.
		addonManager.addJavascriptInterface(webView);

		// WebView content debugging follows the app's debuggable flag; this setting applies to all
		// WebViews in the process.
		WebView.setWebContentsDebuggingEnabled((webView.getContext()
				.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

	}

	/**
	 * Wires the toolbar buttons setLayoutWebPage kept. Back and forward start disabled here. Each
	 * click reapplies the proxy first, acts, and then restarts the lock timer.
	 */
	private void setMenuBarOnClickListener() {
		if (ms == 0) {
			findViewById(R.id.back_button).setEnabled(false);
			findViewById(R.id.back_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Log.d("WebViewActivity",
									"[Called] webView.goBack()");

							// The proxy is set before navigating so the history load goes through
							// the local agent.
							setProxy();
							webView.goBack();
							stopVoiceTranslation();
							startScreenLock();
						}
					});

			findViewById(R.id.forword_button).setEnabled(false);
			findViewById(R.id.forword_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Log.d("WebViewActivity",
									"[Called] webView.goForward()");

							setProxy();
							webView.goForward();
							stopVoiceTranslation();

							startScreenLock();
						}
					});
		}

		if (hm == 0 || hm == 1) {
			findViewById(R.id.page_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Log.d("WebViewActivity",
									"[Called] showSelectPage()");

							setProxy();
							showSelectPage();
							startScreenLock();
						}
					});
		}

		findViewById(R.id.menu_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Log.d("WebViewActivity", "[Called] menu botton");

						setProxy();

						// From Android 13 the MENU key is handled by calling onKeyDown directly
						// with a null event. Earlier versions inject a real key press through
						// KeyEventSender, because Instrumentation.sendKeyDownUpSync cannot run on
						// the main thread.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							onKeyDown(KeyEvent.KEYCODE_MENU, null);
						} else {
							KeyEventSender sender = new KeyEventSender();
							sender.execute(KeyEvent.KEYCODE_MENU);
						}

						stopVoiceTranslation();
						startScreenLock();
					}
				});
	}

	/**
	 * Safe to call with no voice object: it then only logs.
	 */
	public void stopVoiceTranslation() {
		Log.d("WebViewActivity", "[Called] stopVoiceTranslation()");

		if (voiceTranslation != null) {
			voiceTranslation.stop();
		}
	}

	/**
	 * レイアウトSelectPage生成
	 * 
	 */
	private void setLayoutSelectPage() {

		// Builds siteList from visible entries and creates the selection overlay. It reads
		// menuList_str.length, so setUpdateData must have filled the arrays first.
		// updateUserSetting calls it again after a refresh; each call adds a fresh overlay to
		// mainLayout and the fields then point to it.
		Log.d("WebViewActivity", "[Called] setSelectPage()");
		int menuList_length = menuList_str.length;

		// メニューリスト登録ページ
		selectPageLayout = new LinearLayout(this);
		siteView = new ListView(this);
		siteList = new ArrayList<SiteData>();

		if (existsEntryPage) {
			for (int count = 0; count < menuList_length; count++) {
				// Incomplete entries are null here and skipped; only the exact string "1" counts
				// as visible.
				if (menuVisible_str[count] != null) {
					if (menuVisible_str[count].equals(VISIBLE)) {
						SiteData siteData = new SiteData();
						siteData.setTitle(menuList_str[count]);
						siteData.setUrl(menuUrl_str[count]);
						siteData.setPageId(pageId_str[count]);
						siteList.add(siteData);
					}
				}
			}
		}

		// A new adapter over the unsorted list; showSelectPage replaces it with a sorted one
		// before showing.
		siteAdapter = new SitedataAdapter(this, R.layout.selectpage, siteList);
		siteView.setAdapter(siteAdapter);
		siteView.setDividerHeight(1);

		// レイアウトの取得
		selectPageLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.selectpage, null);
		
		// Returning true consumes touches on the overlay so they do not reach the WebView
		// underneath.
		selectPageLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				startScreenLock();
				return true;
			}
		});

		/* リストをレイアウトに貼り付け */
		selectPageLayout.addView(siteView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		mainLayout.addView(selectPageLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Starts hidden; showSelectPage shows it, and onKeyDown, onResume and the push handlers
		// hide it.
		selectPageLayout.setVisibility(View.INVISIBLE);

	}

	/**
	 * 通知ページレイアウト生成
	 * 
	 */
	private void setPushInfoListPage() {

		// Inflates the push list overlay, finds its ListView among the direct children by id, and
		// stores it as the layout's tag. The search looks one level deep, so the list must be a
		// direct child of the root in push_info_list.
		Log.d("WebViewActivity", "[Called] setPushInfoListPage()");
		PushNotificationDataManager dm = new PushNotificationDataManager();
		List<PushNotificationData> rowDataList = dm
				.getPushNotificationDataAll();

		// レイアウトの取得
		pushInfoListPageLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.push_info_list, null);

		pushInfoListPageLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				startScreenLock();

				return true;
			}
		});

		// レイアウトからListView取得

		ListView pushInfoListView = null;
		// Searching stops at the first child with the list id.
		final int count = pushInfoListPageLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = pushInfoListPageLayout.getChildAt(i);

			if (v.getId() == R.id.pushinfo_list) {
				pushInfoListView = (ListView) v;
				break;
			}
		}

		// These first rows are not passed through setPageInfoPushNotificationData;
		// showPushInfoListPage fills names and URLs each time it rebuilds the list.
		PushNotificationAdapter pushNotificationAdapter = new PushNotificationAdapter(this,
				R.layout.push_notification_rowdata, rowDataList);
		pushInfoListView.setAdapter(pushNotificationAdapter);
		pushInfoListView.setDividerHeight(1);

		mainLayout.addView(pushInfoListPageLayout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

		// Stored as the tag so later pages can get the list with getTag.
		pushInfoListPageLayout.setTag(pushInfoListView);
		pushInfoListPageLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Finds the index whose page id equals the chosen site's, stores it as defaultId and persists
	 * it. A null site or no match stores -1, clearing the home. Example: pageId_str {"p1", "p2"}
	 * and site id "p2" give defaultId 1.
	 */
	void setHomeId(SiteData siteData) {
		defaultId = -1;

		if (siteData != null) {
			String setPageId = siteData.getPageId();
			int length = pageId_str.length;
			for (int count = 0; count < length; count++) {
				// The first match wins, so duplicate page ids resolve to the lower index.
				if (pageId_str[count].equals(setPageId)) {
					defaultId = count;
					break;
				}
			}
		}
		// Persisted even when -1, so a cleared home survives a restart.
		setDefoultPage(defaultId);
	}

    int getHomeId() {
        return defaultId;
    }

    //データ送信画面設定
    private void setDataSendPage() {
        // Adds the data-send overlay above the selection overlay and wires its cancel button.
        // Touches are consumed so the page underneath cannot be used while data is sent; they only
        // reapply the proxy.
        Log.d("WebViewActivity", "setDataSendPage()");
        dataSendLayout = getLayoutInflater().inflate(R.layout.datasend, null);
        dataSendLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                //データ送信中は操作無効とする
                setProxy();
                // Returning true swallows the touch.
                return true;
            }
        });
        mainLayout.addView(dataSendLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        dataSendLayout.setVisibility(View.INVISIBLE);
        //キャンセルボタンリスナーセット
        setDataSendCancelOnClickListener();

    }

    //データ送信キャンセルメソッド
    private void setDataSendCancelOnClickListener(){
        // findViewById finds the cancel button because the overlay was just added to mainLayout.
        findViewById(R.id.datasendcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("WebViewActivity", "[Called] dataSendCancel");
                setProxy();

                //データ送信をキャンセルさせる
                if(datasendcancellistener != null) datasendcancellistener.onDataSendCancel();
                // Hidden after notifying the listener; with no listener set the overlay still
                // closes.
                dataSendLayout.setVisibility(View.INVISIBLE);

                //強制画面ロックさせる
                startScreenLock();
            }
        });
    }

    //データ送信キャンセルリスナーセット
    public void setDataSendCancelListener(DataSendCancelListener datasendcancellistener){
        // Only one listener is kept; a later call replaces the earlier one.
        this.datasendcancellistener = datasendcancellistener;
    }

    //設定メニュー作成（メインメニュー作成）
      private void setMainMenu() {
          // Builds the top menu labels once, in onCreate; later preference changes do not rebuild
          // them. Order: entry setting, user setting update, file download, then optional back and
          // forward, reload and stop, print and push list, then other and finish.
          menuList = new ArrayList<>();

          menuList.add(getString(R.string.menu_entry_setting));
          menuList.add(getString(R.string.menu_user_setting_update));
          menuList.add(getString(R.string.menu_file_download));

          // Back and forward move into the menu only when ms is 1, the case where setLayoutWebPage
          // removed the toolbar buttons.
          if (ms == 1) {
              menuList.add(getString(R.string.menu_back));
              menuList.add(getString(R.string.menu_forward));
          }
          if (kt == 0 || kt == 1) {
              menuList.add(getString(R.string.menu_reload));
              menuList.add(getString(R.string.menu_stop));
          }

          //印刷可能な端末
          int airPrint = 0;
          int isPrintMenu = 0;

          boolean isDataRenew = false;
          boolean isAppRenew = false;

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
          // Print needs isPrintableAirprint 1 and isVisiblePrintMenu other than 2 or 3; for
          // example 1 and 0 show it. A failed read leaves airPrint 0 and hides it.
          if (airPrint == 1) {
              if (isPrintMenu != 2 && isPrintMenu != 3) {
                  menuList.add(getString(R.string.menu_print));
              }
          }

          // Push情報一覧
          if (PushUtil.isPush()) {
              // Added only when push is enabled.
              menuList.add(getString(R.string.menu_phshinfo_list));
          }

          //その他
          menuList.add(getString(R.string.menu_other));
          menuList.add(getString(R.string.menu_finish));

          //アイコンの表示制御
          if (isDataRenew || isAppRenew) {
              // The new-data icon is shown here when either renew flag is set; checkUserSetting
              // and updateUserSetting hide it again.
              setNewIconVisibility(View.VISIBLE);
          }
      }

    //選択時処理
      void selectMainMenu(String menu) {
          // Dispatches on the label text, comparing with the string resources the menu builders
          // use, for labels from the top menu and every submenu; the first matching branch wins.
          // Submenus are built in a posted runnable that runs after this method returns, so the
          // dismiss at the end closes the list that was tapped, not the new one.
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
                  // preUpload reads the typed password from this dialog when OK is pressed.
                  emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_LOG_PREUPLOAD,
                          "ログファイル送信", "ログファイル送信用パスワードを入力してください。", 6);
              } else {
                  // Raw id 9 equals DIALOG_ID_NO_UPDATE, whose case only logs.
                  emDialog = new EMDialog(activity, handler, activity, 9,
                          "ログファイル送信", "現在この機能は利用できません。\n(ログファイルの送信が許可されていません。)", 2);
              }
              emDialog.postShowDialog();

          } else if (menu.equals(activity.getString(R.string.menu_log_delete))) {
              emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_LOG_DELETE,
                      "確認", "ログファイルを削除しますか？", 3);
              emDialog.postShowDialog();

          } else if (menu.equals(activity.getString(R.string.menu_user_setting_refresh))) {
              // checkRefreshUserSettingPassword reads the entry from this dialog on OK.
              emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_REFRESH_USER_SETTING_PASSWORD_CHECK, "データリフレッシュ", "データリフレッシュ用パスワードを入力してください。", 6);
              emDialog.postShowDialog();
          } else if (menu.equals(activity.getString(R.string.menu_send_push_info))) {
              // Registration runs on its own thread because sendPushInfo talks to the server;
              // results 0 to 3 each post a dialog, and any other value shows nothing.
              Runnable r = new Runnable() {

                  @Override
                  public void run() {
                      EMAgentDialog pushInfoProgressDialog = new EMAgentDialog();
                      try {
                          //プログレスダイアログ表示
                          pushInfoProgressDialog.showProgressDialog("", "Push情報を登録しています。");

                          //kb登録
                          Authentication authentication = Authentication.getAuthentication();
                          // Blocking call; the progress dialog stays up until the finally block
                          // closes it.
                          int result = authentication.sendPushInfo();

                          // All dialogs here use raw id 26, DIALOG_ID_CLIENT_CER_INFO, whose case
                          // only logs.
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
                          // Status 6 shows the account lock message on another thread instead of
                          // an error dialog.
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
              // Defaults to true, so the certificate info stays available if the preference cannot
              // be read.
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
                  // The message text comes from ClientCertificateActivity and is shown as is.
                  String message = ClientCertificateActivity.getClientCerInfo(this);
                  emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO, "証明書情報",
                          message, 1);
                  emDialog.postShowDialog();
              } else {
                  emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO, "証明書情報",
                          "現在この機能は利用できません。\n（クライアント認証が無効になっています）", 1);
                  emDialog.postShowDialog();
              }
          } else if (menu.equals(activity.getString(R.string.menu_client_cer_delete))) {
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
              // Read before the flag check; a null store means there is no certificate to delete.
              KeyStore keyStore = SslSocketFactory.getKeyStore();
              if (!cliCerValidFlag) {
                  emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_DELETE_NO_EXEC, "証明書削除",
                          "現在この機能は利用できません。\n（クライアント認証が無効になっています）", 1);
                  emDialog.postShowDialog();
              } else {
                  // Only an enabled feature with a stored certificate reaches the confirmation,
                  // whose OK deletes it.
                  if (keyStore == null) {
                      emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_DELETE_NO_EXEC, "証明書削除",
                              "クライアント証明書が存在しません。", 1);
                      emDialog.postShowDialog();
                  } else {
                      emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_DELETE, "確認",
                              "クライアント証明書を削除しますか？", 3);
                      emDialog.postShowDialog();
                  }
              }
          } else if (menu.equals(activity.getString(R.string.menu_aes_key_input))) {
              // The DIALOG_ID_AES_KEY case stores the typed key as upAESKeyUserInput when it is
              // not empty.
              emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_AES_KEY, "パスワード暗号化キー入力", "パスワード暗号化キーを入力してください。", 11);
              emDialog.postShowDialog();

          } else if (menu.equals(activity.getString(R.string.initialize_label_userid))) {
              //ユーザID確認
              emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_USERID_CHECK, getString(R.string.initialize_label_userid), Authentication.getAuthentication().getUserId(), 1);
              emDialog.postShowDialog();
          } else if (menu.equals(activity.getString(R.string.menu_connect_routing_check))) {
              emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_ROUTING_CHECK, "現在の中継サーバ", controler.getRelayDomain(), 1);
              emDialog.postShowDialog();
          } else if (menu.equals(activity.getString(R.string.menu_application_version))) {
              // appVer stays null if the package is not found, and the dialog is still shown.
              String appVer = null;
              PackageInfo packageInfo;
              try {
                  packageInfo = activity.getPackageManager().getPackageInfo("jp.privatra.kb.client", PackageManager.GET_META_DATA);
                  appVer = packageInfo.versionName;
              } catch (PackageManager.NameNotFoundException e) {
                  Log.e("WebViewActivity", "WVA0003", e.toString());
              }
              emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_APPLICATION_VERSION_CHECK, "現在のアプリバージョン", appVer, 1);
              // Below Android 6 a long press on the positive button shows whether
              // TerminalID.checkTakeOverFile returned true.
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
              // Both label variants of the ON row turn confirmation on, so choosing the current
              // state again changes nothing.
              SharedPreferencesManager.putBoolean("windowCloseConfirm_enabled", true);
          } else if (menu.equals(activity.getString(R.string.menu_windowclose_confirm_off_check_on)) || menu.equals(activity.getString(R.string.menu_windowclose_confirm_off_check_off))) {
              SharedPreferencesManager.putBoolean("windowCloseConfirm_enabled", false);
          }

          // Closes the list that was tapped, for every label including those that match no branch.
          mainMenuDialog.dismiss();
      }

    // 履歴の1つ前の画面に戻る
    private void goBack() {
        // Unlike the toolbar button, does not reapply the proxy or stop voice input.
        webView.goBack();
    }

    // 履歴の1つ後の画面に進む
    private void goForward() {
        webView.goForward();
    }

	/**
	 * リロード.
	 */
	private void reload() {
		// Reloads by sending the current URL through loadUrl rather than WebView.reload, so the
		// session and file checks run again; with no URL yet nothing is loaded.
		String url = webView.getUrl();
		if (url != null) {
			loadUrl(url);
		}
		// 音声認識の停止
		stopVoiceTranslation();
	}

	/**
	 * ロード停止.
	 */
	private void stopLoading() {
		webView.stopLoading();
	}

	/***
	 * アプリ終了処理
	 */
	public void appFinish() {
		// Only asks; the DIALOG_ID_APPLICATION_MENU_FINISH case calls finishApplication on OK and
		// reports code 90 to MenuManipulation on cancel.
		EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_APPLICATION_MENU_FINISH,
				"終了確認", "アプリケーションを終了しますか？",
				3);
		emDialog.postShowDialog();
	}

	/***
	 * その他メニューを表示する
	 * */
	private void showOtherMenu() {
		// The flags are read in the posted runnable, on the UI thread, and decide the rows. Order:
		// update, optional password change, info, routing, certificates, optional push
		// registration, optional AES key input, log upload, log delete, settings refresh, optional
		// window-close setting.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						// 認証設定を取得
						boolean useAuthDialog = false;
						// push使用時
						boolean isPush = false;

						// LDAP認証使用時
						boolean isLdap = false;

						// AES解析暗号化KEY Download後
						String upAesKey = null;
						// If the read fails the defaults apply: no auth dialog, no push, LDAP on
						// and an empty upAesKey, which together add the AES key entry.
						try {
							String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
							EMSharedPreference sp = SharedPreferencesManager
									.getSharedPreferences(sp_name);
							useAuthDialog = sp.getBoolean(
									"e_afl", false);
							isPush = sp.getBoolean("pushEnable",
									false);

							isLdap = sp.getBoolean("ldapEnable",
									true);

							upAesKey = sp.getString("upAESKey", "");
						} catch (Exception e) {
							Log.e("WebViewActivity", "WVA0011", e.toString());
						}
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();

						// アプリケーションのアップデート
						menuList.add(getString(R.string.menu_application_update));
						// 認証有効の場合は、再認証パスワード変更
						if (useAuthDialog && !isLdap) {
							// Password change appears only when e_afl is true and LDAP is off.
							menuList.add(getString(R.string.menu_renew_password));
						}
						// 情報
						menuList.add(getString(R.string.menu_info));

						// 接続ルーティング情報
						menuList.add(getString(R.string.menu_connect_routing_info));
						// クライアント証明書管理
						menuList.add(getString(R.string.menu_client_cer_manager));
						// プッシュ情報送信
						if (isPush) {
							menuList.add(activity
									.getString(R.string.menu_send_push_info));
						}

						// ユーザ設定画面(AES解析時)
						if (upAesKey.length() == 0) {
							// AES key input needs an empty upAESKey and LDAP on.
							if (isLdap) {
								menuList.add(getString(R.string.menu_aes_key_input));
							}
						}


						// 操作ログアップロード
						menuList.add(getString(R.string.menu_log_upload));
						// ログ削除
						menuList.add(getString(R.string.menu_log_delete));
						// ユーザ設定再取得
						menuList.add(getString(R.string.menu_user_setting_refresh));
						// マルチウィンドウONの場合に有効になる
						if (KaisakuBrowserActivity.isMultiWindow) {
							// ウィンドウ切り替え確認
							menuList.add(getString(R.string.menu_windowclose_confirm));
						}

						// Rows are routed back through selectMainMenu by MainMenuAdapter's
						// handling of taps.
						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/***
	 * 情報メニューを表示する
	 * */
	private void showInfo() {
		// Three fixed rows; it uses the same thread-then-post pattern as showOtherMenu although
		// nothing is read from storage.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {

						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();

						// 自分のユーザID
						menuList.add(getString(R.string.initialize_label_userid));
						// 接続中の接続ルーティング情報
						menuList.add(getString(R.string.menu_connect_routing_check));
						// アプリケーションのバージョン
						menuList.add(getString(R.string.menu_application_version));
						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * 接続ルーティング情報
	 */
	private void connectRoutingRenew() {
		// Renew and disconnect always appear; switching server appears only when cr is 1.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						menuList.add(getString(R.string.menu_connect_routing_renew));
						menuList.add(getString(R.string.menu_connect_disconnect));
						if (1 == cr) {
							menuList.add(getString(R.string.menu_connect_change));
						}
						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * クライアント証明書管理
	 */
	private void clientCerManager() {
		// Two fixed rows, certificate info and certificate delete, each checked against the enable
		// flag in selectMainMenu.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						// 証明書情報
						menuList.add(getString(R.string.menu_client_cer_info));
						// 証明書削除
						menuList.add(getString(R.string.menu_client_cer_delete));
						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * 画面遷移確認
	 */
	private void windowcloseConfirm() {
		// Shows an ON row and an OFF row, each with the label variant that marks the current
		// setting; with confirmation on, the ON row gets its checked label and the OFF row its
		// unchecked one. selectMainMenu treats both variants of a row the same.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						ListView menu = new ListView(activity);
						ArrayList<String> menuList = new ArrayList<String>();
						// 確認ダイアログ出力ON
						boolean isWindowCloseConfirm = SharedPreferencesManager
								.getBoolean(
										"windowCloseConfirm_enabled",
										false);
						// 現在の設定に応じてチェック状態の異なる項目を表示する
						String confirmON = (isWindowCloseConfirm)
								? getString(R.string.menu_windowclose_confirm_on_check_on)
								: getString(R.string.menu_windowclose_confirm_on_check_off);
						menuList.add(confirmON);

						String confirmOFF = (isWindowCloseConfirm)
								? getString(R.string.menu_windowclose_confirm_off_check_off)
								: getString(R.string.menu_windowclose_confirm_off_check_on);
						menuList.add(confirmOFF);

						menu.setAdapter(new MainMenuAdapter(activity,
								R.layout.mainmenu, menuList));
						mainMenuDialog = new AlertDialog.Builder(activity)
								.setView(menu).create();
						mainMenuDialog.show();
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	/**
	 * キー押下時の処理.
	 * 
	 * @param keyCode
	 *            キーコード.
	 * @return false:スーパークラスへ反映させる。true:ここ以降へ反映させない。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key restarts the lock timer. BACK closes the selection list, else the push list,
		// else goes back in history or sends the task to the background, the last two only when
		// e_backkey is "1" and the data-send overlay is hidden. MENU opens the top menu only when
		// all three overlays are INVISIBLE. BACK and MENU always return true, so system handling
		// never runs for them.
		Log.d("WebViewActivity", "[Called] onKeyDown(keyCode=" + keyCode + ", event=" + event
				+ ")");
		boolean result = true;
		startScreenLock();

		// 戻るキーの使用設定を取得
		boolean useBackKey = true;
		// If the read fails useBackKey stays true.
		try {
			String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
			useBackKey = SharedPreferencesManager.getSharedPreferences(sp_name)
					.getString("e_backkey", "1").equals(
							"1");
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0021", e.toString());
		}
		// 戻るボタン押下
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// ページ一覧が表示されている場合、閉じる。
			if (selectPageLayout.getVisibility() == View.VISIBLE) {
				// One press closes only the topmost open list; the selection list is checked
				// before the push list.
				selectPageLayout.setVisibility(View.INVISIBLE);
			}
			// プッシュ情報一覧が表示されている場合、閉じる。
			else if (pushInfoListPageLayout.getVisibility() == View.VISIBLE) {
				pushInfoListPageLayout.setVisibility(View.INVISIBLE);
			}
			// 戻れる設定がOnの場合。
			else if (useBackKey
					// 送信データ一覧が表示されていない場合
					&& dataSendLayout.getVisibility() != View.VISIBLE) {
				// 履歴があるなら、前の履歴へ戻る。
				if (webView.canGoBack()) {
					// 音声認識の停止
					stopVoiceTranslation();
					webView.goBack();
				} else {
					// Both the base activity's static helper and this activity's moveTaskToBack
					// run; true moves the task even when this is not its root activity.
					KaisakuBrowserBaseActivity.moveTaskToBack();
					moveTaskToBack(true);
				}
			}
		}
		// Menuが押下した場合
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			stopVoiceTranslation();

			// ページ一覧と送信済データ一覧ではない場合
			if (selectPageLayout.getVisibility() == View.INVISIBLE
					&& dataSendLayout.getVisibility() == View.INVISIBLE
					&& pushInfoListPageLayout.getVisibility() == View.INVISIBLE) {
				// メインメニューを表示する。
				ListView mainMenuList = new ListView(this);
				// Uses menuList built once in setMainMenu.
				mainMenuList.setAdapter(new MainMenuAdapter(this,
						R.layout.mainmenu, menuList));
				mainMenuDialog = new AlertDialog.Builder(this)
						.setView(mainMenuList).create();
				mainMenuDialog.show();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only sees touches that no child consumed; the overlays and the WebView restart the timer
		// in their own listeners.
		Log.d("WebViewActivity", "[Called] onTouchEvent(event=" + event + ")");
		startScreenLock();
		return super.onTouchEvent(event);
	}

	/**
	 * 画面ロックの開始.
	 */
	public static void startScreenLock() {
		// Static so WebView listeners can call it. Reapplies the local proxy to the shared webView
		// on each interaction, then restarts the lock timer when KaisakuBrowserActivity has one.
		Log.d("WebViewActivity", "[Called] startScreenLock");
		// プロキシを設定する。
		setProxy(webView);
		// 画面ロックのタイマーを再開する。
		if (KaisakuBrowserActivity.timerControler != null) {
			KaisakuBrowserActivity.timerControler.restart();
		}

	}

	@Override
	protected void onStart() {
		// Warns about certificate expiry at most once per calendar day: the feature must be on,
		// clientCerExpiredDialogViewFlag false, the expiry 1 to 10 days away, and today not yet
		// recorded. Today is recorded before the dialog is posted. Any exception is logged and no
		// dialog appears.
		Log.d("WebViewActivity", "[Called] onStart");
		super.onStart();

		boolean cliCerValidFlag = true; // クライアント証明書機能有効
		try {
			EMSharedPreference sp = SharedPreferencesManager
					.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
			cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);
			boolean clientCerExpiredViewFlag = sp.getBoolean("clientCerExpiredDialogViewFlag", false);
			if (cliCerValidFlag && !clientCerExpiredViewFlag) {
				String msg = getClientCerExpiredMsg();
				if (msg.length() != 0) {
					if(checkClientCerExpiredMsgDay()) {
						setClientCerExpiredMsgDay();
						EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_EXPIRED,
								"証明書有効期限警告", msg, 10);
						d.postShowDialog();
					}
				}
			}
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0026", e.toString());
		}

	}

	/**
	 * クライアント証明書有効期限　当日表示内容
	 */
	private void setClientCerExpiredMsgDay() {
		// Stores today as an eight-digit year, month, day string in the default time zone, the
		// same format checkClientCerExpiredMsgDay compares against.
		try {
			Calendar now = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String day = format.format(now.getTime());
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(
					"SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
			EMSharedPreference.EMEditer editor = sp.edit();
			editor.putString("clientCerExpiredDialogShowDay", day);
			editor.commit();
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0027", e.toString());
		}
	}

	/**
	 * クライアント証明書無効期限　当日　判定
	 * @return true:当日ではない　false:当日
	 */
	private boolean checkClientCerExpiredMsgDay() {
		// Returns false only when the stored string equals today's, so a missing value or a failed
		// read leaves it true and the warning may show.
		boolean isShow = true;
		try {
			String showDay = SharedPreferencesManager.getSharedPreferences(
					"SHAREDPREFERENCE_NAME_KAISAKUBROWSER")
					.getString("clientCerExpiredDialogShowDay", "");
			Calendar now = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String nowDay = format.format(now.getTime());
			if (nowDay.equals(showDay)) {
				isShow = false;
			}
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0028", e.toString());
		}
		return isShow;
	}

	/**************************************************************************
	 * 画面を再開する。
	 *************************************************************************/
	@Override
	protected void onResume() {
		// Order: check the top activity, run lock and session timeouts, reapply the proxy, then
		// super.onResume. A remote URL that passes getRemoteURL closes one list and is loaded.
		// Push registration and push function codes are handled on each resume, and a screen-off
		// seen by the receiver leads to one foreground callback.
		Log.d("WebViewActivity", "[Called] onResume()");
		checkTopActivity(activity, handler);
		checkWakeUpTime();
		setProxy();

		super.onResume();
		String remoteURL = getRemoteURL();
		if ((remoteURL != null) && (0 < remoteURL.length())) {
			// ページ一覧が表示されている場合、閉じる。
			if (selectPageLayout.getVisibility() == View.VISIBLE) {
				selectPageLayout.setVisibility(View.INVISIBLE);
			}
			else if (pushInfoListPageLayout.getVisibility() == View.VISIBLE) {
				pushInfoListPageLayout.setVisibility(View.INVISIBLE);
			}

			loadUrl(remoteURL);
		}
		// PUSH開始操作
		requestPushID();
		execPushFunction();
		if (voiceTranslation != null) {
			voiceTranslation.notice();
		}
		if (screenOffReceiver.isOff) {
			screenOffReceiver.isOff = false;
			callbackForeground();
		}

	}

	/**
	 * 画面ロック・セッションの経過時間を確認する
	 */
	private void checkWakeUpTime() {
		// Both checks use one timestamp. An overdue screensaver timer starts the screensaver; an
		// overdue session drops the relay session ID and restarts the session timer, so the next
		// load must reconnect.
		Log.d("WebViewActivity", "[Called] checkWakeUpTime()");
		long wakeUpTime = System.currentTimeMillis();
		if (EMScreensaverTimerControler.isOverTime(wakeUpTime)) {
			Authentication.getAuthentication().execScreenSaver();
		}

		if(SessionControler.isOverTime(wakeUpTime)) {
			Log.e("WebViewActivity", "[msg] sessionID clear.");
			RelayServerControler controler = RelayServerControler.getRelayServerControler();
			controler.deleteSessionID();
			Authentication.getAuthentication().startSessionTimer();
		}
	}

	@Override
	protected void onRestart() {
		Log.d("WebViewActivity", "[Called] onRestart()");

		super.onRestart();
	}

	/***
	 * ユーザ設定情報を更新する
	 */
	public void checkUserSetting() {
		// Manual check that shows the completion dialog; the one-argument form below lets the
		// caller choose the dialog and is also manual.
		checkUserSetting(true, false);
	}

	public void checkUserSetting(final boolean showFinishDialog) {
		checkUserSetting(showFinishDialog, false);
	}

	/***
	 * ユーザ設定情報を更新する
	 * @param showFinishDialog
	 * 完了ﾀﾞｲｱﾛｸﾞ表示・非表示
	 * @param isAutoUpdate
	 * ユーザ自動設定更新
	 * true:自動更新
	 * false:手動更新(ﾃﾞﾌｫﾙﾄ)
	 */
	public void checkUserSetting(final boolean showFinishDialog,
			final boolean isAutoUpdate) {
		// On a new thread. Online: asks Authentication for changes, clears app_renew when e_appvup
		// is not "1", and when items changed sets app_data_renew, shows the new icon and either
		// asks the user or, in auto mode, updates at once. With no changes it clears
		// app_data_renew and reports. The icon is then hidden if neither flag is set. Offline it
		// reports and clears isMenuUpdate.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (checkNetWorkConnected()) {
					ArrayList<String> updateInfo = Authentication
							.getAuthentication().checkUserSetting(null, true,
									showFinishDialog);
					try {
						String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
						EMSharedPreference sp = SharedPreferencesManager
								.getSharedPreferences(sp_name);
						EMSharedPreference.EMEditer editor = sp.edit();
						// e_appvup defaults to "1", so a missing value leaves app updates allowed.
						String e_appv = sp.getString(
								"e_appvup", "1");
						// ｱﾌﾟﾘｹｰｼｮﾝﾊﾞｰｼﾞｮﾝｱｯﾌﾟﾃﾞｰﾄ不可の場合
						if (!e_appv.equals("1")) {
							editor.putBoolean(
									"app_renew", false);
							editor.commit();
						}

					} catch (Exception e) {
						Log.e("WebViewActivity", "WVA0018", e.toString());
					}
					// A null result leaves app_data_renew untouched; only the icon refresh below
					// runs.
					if (updateInfo != null) {
						// 更新有り
						if (updateInfo.size() > 0) {
							// app_data_renewにtrueを設定する
							try {
								String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
								EMSharedPreference sp = SharedPreferencesManager
										.getSharedPreferences(sp_name);
								EMSharedPreference.EMEditer editor = sp.edit();
								editor
								.putBoolean(
										"app_data_renew",
										true);
								editor.commit();
							} catch (Exception e) {
								Log.e("WebViewActivity", "WVA0017", e.toString());
							}
							// ﾆｭｰｱｲｺﾝ表示
							setNewIconVisibility(View.VISIBLE);

							// 自動更新でない場合
							if (!isAutoUpdate) {
								String message = "";
								// Joins items with newlines and none after the last; [A, B] gives
								// "A\nB" before the question is appended.
								for (int count = 0; count < updateInfo.size(); count++) {
									message += updateInfo.get(count);
									if (count < updateInfo.size() - 1) {
										message += "\n";
									}
								}
								message += "\n\n直ちに更新しますか？";
								// The dialog ID depends on whether the completion dialog was
								// requested.
								int dialogID = DIALOG_ID_UPDATE;
								// DIALOG_ID_UPDATE_NOT_FINISH_DIALOG later updates without a
								// completion dialog.
								if (!showFinishDialog) {
									dialogID = DIALOG_ID_UPDATE_NOT_FINISH_DIALOG;
								}
								EMDialog dialog = new EMDialog(activity,
										handler, activity, dialogID, "データ更新確認",
										message, 3);
								dialog.postShowDialog();
							} else {
								// Auto mode updates without forced mode and without a completion
								// dialog.
								updateUserSetting(false, false);
							}

						}
						// 更新無し
						else {
							try {
								String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
								EMSharedPreference sp = SharedPreferencesManager
										.getSharedPreferences(sp_name);
								EMSharedPreference.EMEditer editor = sp.edit();
								editor
								.putBoolean(
										"app_data_renew",
										false);
								editor.commit();
							} catch (Exception e) {
								Log.e("WebViewActivity", "WVA0019", e.toString());
							}
							// 完了ダイアログを表示する場合
							if (showFinishDialog) {
								// 更新なしダイアログを表示
								new EMDialog(activity, handler, activity,
										DIALOG_ID_NO_UPDATE,
										"更新なし",
										"ページ一覧・設定データは最新です。",
										1).postShowDialog();
							}
							// 画面ﾒﾆｭｰからの実行
							else {
								// When no completion dialog is wanted, the result goes to
								// MenuManipulation as code 0 instead.
								MenuManipulation
								.updateCallBack(0);
							}
						}
					}
					// 更新アイコンの表示を更新する
					try {
						String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
						EMSharedPreference sp = SharedPreferencesManager
								.getSharedPreferences(sp_name);
						// ｱﾌﾟﾘｹｰｼｮﾝﾃﾞｰﾀ・ｱﾌﾟﾘｹｰｼｮﾝのどちらも更新がない場合はｱｲｺﾝを非表示
						boolean appDataRenew = sp.getBoolean(
								"app_data_renew", false);
						boolean appRenew = sp.getBoolean(
								"app_renew", false);
						if (!appDataRenew && !appRenew) {
							// ﾆｭｰｱｲｺﾝ非表示設定
							setNewIconVisibility(View.INVISIBLE);
						}
					} catch (Exception e) {
						Log.e("WebViewActivity", "WVA0020", e.toString());
					}
				} else {
					// 完了ダイアログを表示する場合
					if (showFinishDialog) {
						new EMDialog(activity, handler, activity,
								DIALOG_ID_NO_UPDATE, "接続エラー",
								"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
								1).postShowDialog();
					}
					// 画面ﾒﾆｭｰ機能実行
					else {
						// Offline without a completion dialog reports code 91 to MenuManipulation.
						MenuManipulation
						.updateCallBack(91);
					}

					// Cleared only on the offline path here; updateUserSetting clears it after an
					// update.
					isMenuUpdate = false;
				}
			}
		};
		new Thread(r).start();
	}

	/***
	 * ユーザ設定情報を更新する
	 */
	public void updateUserSetting(boolean isForced) {
		// Shows the completion dialog by default.
		updateUserSetting(isForced, true);
	}

    /**
     * ユーザ設定更新処理を行う。
     *
     * @param isForced
     *            true:強制更新に切り替える、false:強制更新に切り替えない
     */
    public void updateUserSetting(final boolean isForced, final boolean showFinishDialog) {

        // On a new thread: runs the update, reloads the entry arrays with setUpdateData, then
        // rebuilds the selection overlay on the UI thread. On success app_data_renew is cleared
        // and the icon hidden unless an app update is pending. Each failure type posts its own
        // dialog, and isMenuUpdate is cleared in every case.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if(isForced){
                        Log.d("WebViewActivity", "WVA0022",
                                "データリフレッシュ 開始");
                    }
                    final boolean isSuccess = Authentication
                            .getAuthentication().updateUserSetting(isForced, showFinishDialog);

                    // ユーザ設定へリフレッシュ
                    setUpdateData();
                    // setLayoutSelectPage touches views, so it is posted; it runs after
                    // setUpdateData has replaced the arrays.
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            setLayoutSelectPage();
                        }
                    };
                    handler.post(r);
                    if (isSuccess) {
                        final String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
                        final EMSharedPreference sp = SharedPreferencesManager
                                .getSharedPreferences(sp_name);
                        final EMSharedPreference.EMEditer editor = sp.edit();
                        editor.putBoolean("app_data_renew", false);
                        editor.commit();
                        final boolean newAppIconVisuble = sp.getBoolean("app_renew", false);
                        // The icon stays while an app update is still pending.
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
                    // The dialog text is the exception message, which may be null.
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity, DIALOG_ID_ERROR, "エラー",
                            e.getMessage(), 1);
                    dialog.postShowDialog();
                } catch (final InterruptedException e) {
                    Log.e("WebViewActivity", "WVA0005", e.toString());
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity, DIALOG_ID_ERROR, "エラー",
                            e.getMessage(), 1);
                    dialog.postShowDialog();
                } catch (final IOException e) {
                    Log.e("WebViewActivity", "WVA0006", e.toString());
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity, DIALOG_ID_ERROR, "通信エラー",
                            "通信中にエラーが発生しました。", 1);
                    dialog.postShowDialog();
                } catch (final Exception e) {
                    // 汎用エラー
                    Log.e("WebViewActivity", "WVA0009", e.toString());
                    final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                            WebViewActivity.activity, DIALOG_ID_ERROR, "エラー",
                            e.getMessage(), 1);
                    dialog.postShowDialog();
                } finally {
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
            // Reads e_appvup on the worker thread; a failed read leaves "1". With updates allowed
            // and a network, Authentication.updateApplication does the work; with updates disabled
            // the message uses raw id 9, whose case only logs.
            @Override
            public void run() {
                // セッティングからアプリバージョンUP許可設定を取得
                String appVersionUP = "1";
                try {
                    appVersionUP = SharedPreferencesManager
                            .getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").getString("e_appvup", "1");
                } catch (final Exception e) {
                }
                if (appVersionUP.equals("1")) {
                    // The update is attempted only with a connection. Offline, DIALOG_ID_NO_UPDATE
                    // is shown, and its handler only logs.
                    if (checkNetWorkConnected()) {
                        Authentication.getAuthentication().updateApplication();
                    } else {
                        // エラーダイアログ表示
                        final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                                WebViewActivity.activity,
                                DIALOG_ID_NO_UPDATE, "接続エラー",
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

        // Persists id under default_Id, including -1. A failure to open the store posts a dialog
        // whose OK ends the activity.
        Log.d("WebViewActivity", "[Called] setDefoultPage() id:" + id);
        try{
            EMSharedPreference sp = SharedPreferencesManager
                    .getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            EMSharedPreference.EMEditer editor = sp.edit();
            if (editor != null) {
                editor.putInt("default_Id", id);
                editor.commit();
            }
        }catch (final Exception e) {
            // 汎用エラー
            // インストール状態がおかしいのでKaisakuシステム終了
            Log.e("WebViewActivity", "WVA0007", e.toString());
            // This dialog's case in onDialogButtonClicked ends the activity with RESULT_APP_FINISH.
            final EMDialog dialog = new EMDialog(WebViewActivity.activity, handler,
                    WebViewActivity.activity, DIALOG_ID_APPFINISH, "エラー",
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
        // Receives the buttons of every EMDialog created with this activity as listener. Many
        // cases only log; most others act only on the positive button. The server-switch worker
        // also calls it directly with a null dialog and which 0, so cases reached that way must
        // not use those arguments.
        Log.d("WebViewActivity", "[Called] onDialogButtonClicked()");
        switch (dialogid) {
            case DIALOG_ID_ROUTING_CHECK:
                // 接続先更新
                Log.d("WebViewActivity", "[Called] DIALOG_ID_ROUTING_CHECK");

                break;

            case DIALOG_ID_ERROR:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_ERROR");
                break;

            case DIALOG_ID_APPFINISH:
                // アプリ終了
                Log.d("WebViewActivity", "[Called] DIALOG_ID_APPFINISH");
                final Intent intent_appfinish = activity.getIntent();
                // finishApplication also uses this result code for an application exit. The
                // caller must treat both the same way.
                setResult(KaisakuBrowserActivity.RESULT_APP_FINISH, intent_appfinish);
                // Finishing here runs the overridden finish, which stops voice input first.
                finish();
                break;

            case DIALOG_ID_ROUTING_RENEW_NO_INPUT:
                //接続先更新時、未入力で進む時にも設定更新
                Log.d("WebViewActivity", "[Called] DIALOG_ID_ROUTING_RENEW_NO_INPUT");
                // Pressing the no-input dialog's button retries the renewal.
                renewConnectRouting();
                break;

            case DIALOG_ID_NOT_SET_HOME:
                // ホームページ未設定.次の画面遷移へ進めない。
                Log.d("WebViewActivity", "[Called] DIALOG_ID_NOT_SET_HOME");
                break;

            case DIALOG_ID_NOT_SET_ENTRYPAGE:
                // 第二階層ページ未設定.次の画面遷移へ進めない。
                Log.d("WebViewActivity", "[Called] DIALOG_ID_NOT_SET_ENTRYPAGE");
                break;

            case DIALOG_ID_UPDATE:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_UPDATE");
                // Manual update with the completion dialog, reached from checkUserSetting with
                // showFinishDialog true.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    updateUserSetting(false);
                }
                break;

            case DIALOG_ID_NO_UPDATE:
                // オフラインの時は読み込ませない。
                Log.d("WebViewActivity", "[Called] DIALOG_ID_DISCONNECT_NO_UPDATE");
                break;

            case DIALOG_ID_RESTART:
                // Starts a new KaisakuBrowserActivity with request code 0.
                startActivityForResult(new Intent(this,
                        KaisakuBrowserActivity.class), 0);
                break;

            case DIALOG_ID_USERID_CHECK:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_USERID_CHECK");
                break;


            case DIALOG_ID_APPLICATION_VERSION_CHECK:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_ROUTING_CHECK");
                break;

            // renewConnectRouting uses DIALOG_ID_SERVERERROR for status 7, so closing that dialog
            // posts a second, generic failure dialog.
            case DIALOG_ID_SERVERERROR:
                // 接続エラー
                final EMDialog emdialog = new EMDialog(activity, handler,
                        activity, DIALOG_ID_ERROR, "エラー", "接続更新に失敗しました。",
                        2);
                emdialog.postShowDialog();
                break;
            case DIALOG_ID_APPLICATION_MENU_FINISH:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finishApplication();

                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Cancel reports code 90 to MenuManipulation.
                    MenuManipulation.closeApplicationCallBack(90);
                }
                break;
            case DIALOG_ID_LOG_PREUPLOAD:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    preUpload();
                }
                break;

            case DIALOG_ID_LOG_UPLOAD:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    upload();
                }
                break;

            case DIALOG_ID_LOG_DELETE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // ログファイルを削除
                    final KaisakuLogger logger = new KaisakuLogger();
                    // Deletes the log files and then confirms with raw id 9, whose case only logs.
                    logger.deleteAll();
                    final EMDialog d = new EMDialog(activity, handler, activity,
                            9, "",
                            "ログファイルを削除しました。", 1);
                    d.postShowDialog();
                }
                break;
            case DIALOG_ID_PRINTER_LIST: // ブラザー印刷処理
                // BrotherPrintインスタンスを取得
                final BrotherPrint obj = PrintUtil
                        .getBrotherPrintInstance(WebViewActivity.webView);
                // Looks up the print object registered for the current webView; without one an
                // error is shown and neither print nor the cancel callback runs.
                if (obj == null) {
                    final String errMsg = getString(R.string.error_msg6);
                    // エラーログ出力
                    Log.e("WebViewActivity", "WVA0016", "WebViewに対応するBrotherPrintクラスのインスタンスを取得出来ませんでした。");
                    // ダイアログ表示
                    final EMDialog dlg = new EMDialog(activity, handler,
                            activity, DIALOG_ID_ERROR, "エラー", errMsg, 1);
                    dlg.postShowDialog();
                    break;
                }
                // The positive button goes on to printer detection; any other button sends "11" to
                // the page's callback.
                if (which == DialogInterface.BUTTON_POSITIVE) { // ブラザー印刷処理からの呼び出し
                    Log.d("WebViewActivity", "[Called] DIALOG_ID_PRINTER_LIST");
                    // プリンタ検出処理へ進む
                    obj.print();
                } else {
                    // ブラウザ印刷処理へキャンセル通知
                    obj.jsCallback("11");
                }
                break;

            case DIALOG_ID_REFRESH_USER_SETTING:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // true makes it a forced refresh; the worker logs start and end markers.
                    updateUserSetting(true);
                }
                break;

            case DIALOG_ID_REFRESH_USER_SETTING_PASSWORD_CHECK:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    checkRefreshUserSettingPassword();
                }
                break;

            case DIALOG_ID_UPDATE_NOT_FINISH_DIALOG:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_UPDATE_NOT_FINISH_DIALOG");
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    updateUserSetting(false, false);
                }
                break;

            case DIALOG_ID_CLIENT_CER_DELETE:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_CLIENT_CER_DELETE");
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Deletes the app's stored certificate, then SslSocketFactory's object, in
                    // that order.
                    ClientCertificateActivity.deleteAppCer(this);
                    SslSocketFactory.deleteCerObj();
                }
                break;

            case DIALOG_ID_CLIENT_CER_INFO:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_CLIENT_CER_INFO");
                break;

            case DIALOG_ID_CLIENT_CER_EXPIRED:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_CLIENT_CER_EXPIRED");
                break;

            // AESキー入力ダイアログ
            case DIALOG_ID_AES_KEY:
                Log.d("WebViewActivity", "[Called] DIALOG_ID_AES_KEY");
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Reads from whatever emDialog holds now, which selectMainMenu set to the key
                    // dialog; an empty entry is ignored.
                    final String aesKey = emDialog.getUserPassword();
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
                        editer.commit();
                    } catch (final Exception e) {
                        // 汎用エラー
                        Log.e("WebViewActivity", "WVA0033", e.toString());
                    }
                }
                break;
            case DIALOG_ID_PUSH_LOADURL:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Loads the notification stored by actionPushNotification.
                    loadUrlPushNotification(pushNotificationData);
                }
                // Cleared on either button, so a later dialog cannot reuse it.
                pushNotificationData = null;
                break;
            case DIALOG_ID_CHANGE_CONNECT_ROUTING:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The error path passes this same EditText to a new dialog so the typed text
                    // is kept.
                    String changeCR = ChangeCRDialog.getChangeCREditText().getText().toString();
                    if (changeCR != null && !changeCR.isEmpty()) {
                        // Switching to the domain already in use is rejected. This dialog's case
                        // then reopens the switch dialog so the user can re-enter it.
                        if (controler.getControllerDomain().equals(changeCR)) {
                            EMDialog emdSameDomain = new EMDialog(activity, handler, activity,
                                    DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR, "エラー", "切替先のサーバドメインには現在接続中のサーバドメインと異なるサーバドメインを入力してください。", 2);
                            emdSameDomain.postShowDialog();
                            break;
                        }
                        // The new domain is set before the update so updateConnectRoute uses it;
                        // every result except 0, 6 and 8 restores the previous domain from the
                        // user-info store.
                        controler.setControllerDomain(changeCR);
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                int res = controler.updateConnectRoute();

                                // If the store cannot be opened sp_userInfo stays null, and
                                // restoring the domain then fails into the logged catch below.
                                EMSharedPreference sp_userInfo = null;
                                try {
                                    sp_userInfo = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO");
                                } catch (Exception e) {
                                    Log.e("WebViewActivity", "WVA0039", e.toString());
                                }

                                if (res == 0) {
                                    // 接続先切替ダイアログを破棄する
                                    ChangeCRDialog = null;
                                    // Raw id 12 goes through EMAgentDialog, not this activity's
                                    // dialog switch.
                                    new EMAgentDialog().showDialog(12, "接続先切替完了", "接続先の切替に成功しました。\n接続先切替画面で、「現在接続中のサーバドメイン」が切り替わったことを確認してください。", 1);
                                } else if (res == 8) {
                                    // 有効期限切れ
                                    Log.i("WebViewActivity",
                                            "UPDATE_STATUS_EXPIRATION_DATE_ERROR");
                                    // Expired password: marks a pending switch and shows the
                                    // password change, keeping the new domain set.
                                    controler.isChangeCRAndPassword(true);
                                    controler.showChangePassword(true);
                                } else if (res == 6) {
                                    // Account lock is only logged here, and the new domain stays
                                    // set.
                                    Log.i("WebViewActivity", "UPDATE_STATUS_ACCOUNT_LOCK");
                                } else {
                                    // 変更前の設定情報に戻す
                                    try {
                                        controler.setControllerDomain(sp_userInfo.getString("controller", null));
                                    } catch (Exception e) {
                                        Log.e("WebViewActivity", "WVA0041", e.toString());
                                    }

                                    switch (res) {
                                        case 1: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_LOCK");
                                            // Called directly from the worker thread; that case
                                            // reopens the switch dialog with the text the user
                                            // typed.
                                            onDialogButtonClicked(null, 0, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR);
                                            break;
                                        }
                                        case 2: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_FALSE");
                                            EMDialog errorDialog = new EMDialog(activity, handler, activity,
                                                    DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR, "エラー", "接続更新に失敗しました。", 2);
                                            errorDialog.postShowDialog();
                                            break;
                                        }
                                        case 3: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_USER_CANSEL");
                                            break;
                                        }
                                        case 4: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_NO_INPUT");
                                            // Same as status 1: reopen the switch dialog with the
                                            // typed text.
                                            onDialogButtonClicked(null, 0, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR);
                                            break;
                                        }
                                        case 5: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_SYSTEMERROR");
                                            EMDialog errorDialog = new EMDialog(activity, handler, activity,
                                                    DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR, "サーバエラー", "サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。", 2);
                                            errorDialog.postShowDialog();
                                            break;
                                        }
                                        case 7: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_TIERROR");
                                            EMDialog errorDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR, "認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
                                            errorDialog.postShowDialog();
                                            break;
                                        }
                                        case 9: {
                                            Log.i("WebViewActivity", "UPDATE_STATUS_NOTHING_CONNECTION");
                                            EMDialog errorDialog = new EMDialog(activity, handler, activity,
                                                    DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR,
                                                    "エラー",
                                                    "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。", 2);
                                            errorDialog.postShowDialog();
                                            break;
                                        }
                                    }
                                }
                            }
                        };

                        // Runs off the UI thread because updateConnectRoute talks to the server.
                        new Thread(r).start();
                    } else {
                        EMDialog emdNoInput = new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR, "エラー", "新しい接続先を入力してください。", 2);
                        emdNoInput.postShowDialog();
                    }
                }
                break;
            case DIALOG_ID_CHANGE_CONNECT_ROUTING_ERROR:
                // Opens a fresh switch dialog carrying the previous EditText; ChangeCRDialog is
                // only cleared on success, which posts no error dialog.
                showChangeConnectRouting(ChangeCRDialog.getChangeCREditText());
                break;
            case DIALOG_ID_FILE_DOWNLOAD:   // ファイルダウンロード
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Positive downloads only; neutral downloads and then shows the file.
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
        // On a worker thread: logs out from the server when online, flags a menu-driven exit and
        // finishes with RESULT_APP_FINISH. A failed disconnect is logged and the exit continues;
        // offline skips the logout.
        Log.d("WebViewActivity", "[Called] finishApplication()");
        // 以下の処理はスレッドで行う
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (checkNetWorkConnected()) {
                    // 端末のログアウト処理
                    if (!controler.disconnect(true)) {
                        Log.d("WebViewActivity", "[msg] disconnect error");
                    }
                }
                // 強制終了フラグ設定
                isApplicationMenuFinish=true;

                // Uses the same result as DIALOG_ID_APPFINISH, so the caller sees one exit signal.
                final Intent intent_appfinish = activity.getIntent();
                setResult(KaisakuBrowserActivity.RESULT_APP_FINISH, intent_appfinish);
                // finish runs from the worker thread; the override below ends voice input first.
                finish();
            }
        };
        new Thread(r).start();
    }

    @Override
    public void finish() {
        // Each call to finish ends voice input before the activity finishes.
        Log.d("WebViewActivity", "[Called] finish()");
        if (voiceTranslation != null) {
            voiceTranslation.onFinish();
        }
        super.finish();
    }

	/**
	 * 接続経路を別スレッドで更新し、結果に応じてダイアログを表示する。
	 */
	private void renewConnectRouting(){
		// Offline posts a connection error. Online, isCalledMenu(true) brackets updateConnectRoute
		// and is reset right after. Statuses 2, 5, 7 and 9 post dialogs, 8 shows the password
		// change, and 1, 3, 4 and 6 only log.
		Log.d("WebViewActivity", "[Called] renewConnectRouting()");
		Runnable r = new Runnable() {
			public void run() {
				// ネットワークの状態を確認
				if( checkNetWorkConnected() ){

					// 接続経路更新
					controler.isCalledMenu(true);
					int updateStatus = controler.updateConnectRoute();
					controler.isCalledMenu(false);

					// 戻り値により分岐
					switch(updateStatus){
					case 6:
						Log.i("WebViewActivity", "UPDATE_STATUS_ACCOUNT_LOCK");
						break;
					case 8:
						Log.i("WebViewActivity", "UPDATE_STATUS_EXPIRATION_DATE_ERROR");
						controler.showChangePassword(true);
						break;
					case 2:
						Log.i("WebViewActivity", "UPDATE_STATUS_FALSE");
						// 処理失敗（通信失敗）
						EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー", "接続更新に失敗しました。", 2);
						dialog.postShowDialog();
						break;
					case 1:
						Log.i("WebViewActivity", "UPDATE_STATUS_LOCK");
						break;
					case 4:
						Log.i("WebViewActivity", "UPDATE_STATUS_NO_INPUT");
						break;
					case 9:
						Log.i("WebViewActivity", "UPDATE_STATUS_NOTHING_CONNECTION");
						// dialog was declared in case 2; switch cases share one scope, so later
						// cases assign to it.
						dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー", "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。", 2);
						dialog.postShowDialog();
						break;
					case 5:
						Log.i("WebViewActivity", "UPDATE_STATUS_SYSTEMERROR");
						dialog = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "サーバエラー", "サーバでエラーが発生しました。また"
								+ "はサーバメンテナンス中の可能性があります。\n"
								+ "管理者に問い合わせてください。", 2);
						dialog.postShowDialog();
						break;
					case 7:
						Log.i("WebViewActivity", "UPDATE_STATUS_TIERROR");
						dialog = new EMDialog(activity, handler, activity, DIALOG_ID_SERVERERROR, "認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
						dialog.postShowDialog();
						break;
					case 3:
						Log.i("WebViewActivity", "UPDATE_STATUS_USER_CANSEL");
						break;
					}
				}else{
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE, "接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。", 1);
					dialog.postShowDialog();
				}
			}
		};
		new Thread( r ).start();
	}

	private void disconnectRouting(){
		// Disconnects on a worker thread; success and failure both use
		// DIALOG_ID_DISCONNECT_ROUTING, which has no case and so does nothing when closed.
		Log.d("WebViewActivity", "[Called] disconnectRouting()");
		Runnable r = new Runnable() {
			// ネットワーク接続先の切断
			public void run() {
				if( checkNetWorkConnected() ){
					// 接続経路切断
					if( controler.disconnect(true) ){
						// 処理成功
						EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_DISCONNECT_ROUTING, "切断完了", "接続切断に成功しました。", 1);
						dialog.postShowDialog();
					}else{
						// 切断失敗
						EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_DISCONNECT_ROUTING, "エラー", "接続経路の切断に失敗しました。", 1);
						dialog.postShowDialog();
					}
				}else{
					EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE, "接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。", 1);
					dialog.postShowDialog();
				}
			}
		};
		new Thread( r ).start();
	}

	public void showChangeConnectRouting(){
		// Type 13 dialog with an input field; its OK is handled by the
		// DIALOG_ID_CHANGE_CONNECT_ROUTING case.
		Log.d("WebViewActivity", "[Called] showChangeConnectRouting()");
		ChangeCRDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING, "接続先切替", "接続切替先のサーバドメインを入力してください。", 13);
		ChangeCRDialog.postShowDialog();
	}

	public void showChangeConnectRouting(EditText changeCREditText){
		// Same dialog, but seeded with an earlier EditText so the user's text is kept after an
		// error.
		Log.d("WebViewActivity", "[Called] showChangeConnectRouting(EditText)");
		ChangeCRDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CHANGE_CONNECT_ROUTING, "接続先切替", "接続切替先のサーバドメインを入力してください。", 13);
		ChangeCRDialog.setChangeCREditText(changeCREditText);
		ChangeCRDialog.postShowDialog();
	}

	private void setUpdateData(){
		// Copies the current entry page list into new parallel arrays and sets existsEntryPage. An
		// entry is kept only when title, URL and visible flag are all non-null; its page id may
		// still be null. The default page then comes from the server when it gives 0 or more,
		// otherwise the old home is found again by URL.
		Log.d("WebViewActivity", "[Called] setUpdateData()");
		EntryPageList currentEPList = Authentication.getAuthentication().getCurrentEPList();

		String[] IDList = currentEPList.getEntryPageList();
		// Arrays are sized by count() and indexed like the id list.
		int entryPageList_len = currentEPList.count();
		String[] title = new String[entryPageList_len];
		String[] url =  new String[entryPageList_len];
		String[] pageId =  new String[entryPageList_len];
		String[] visible =  new String[entryPageList_len];

		// Reset before the loop so a list with no visible entry leaves it false.
		existsEntryPage = false;

		for(int count = 0; count < entryPageList_len; count++){
			EntryPageInfo info =  currentEPList.getEntryPageInfo(IDList[count]);
			String title_tmp = info.getTitle();
			String url_tmp = info.getUrl();
			String pageId_tmp = info.getId();
			String visible_tmp = info.getVisible();
			if(title_tmp != null && url_tmp != null &&  visible_tmp != null){
				title[count] = title_tmp;
				url[count] = url_tmp;
				pageId[count] = pageId_tmp;
				visible[count] = visible_tmp;
				if (visible[count].equals(VISIBLE)){
					existsEntryPage = true;
				}
			}
		}

		// デフォルトページＩＤの変更
		int newDefaultId =  Authentication.getAuthentication().getDefaultPage();
		if (newDefaultId >= 0){
			defaultId = newDefaultId;
		} else if (defaultId >= 0){
			// Reads the old arrays, which are replaced only at the end, so the old URL can be
			// matched in the new list. Example: an old home now listed at index 1 gives defaultId
			// 1, which is persisted; if the URL is gone defaultId becomes -1 and is not persisted.
			String oldDefaultURL = menuUrl_str[defaultId];
			int url_length = url.length;
			defaultId = -1;
			for(int count = 0; count < url_length; count++){
				// 不完全な項目は設定されずnullのまま残る
				if (url[count] != null && url[count].equalsIgnoreCase(oldDefaultURL)){
					Log.d("WebViewActivity", "[msg] defaultID old:" + defaultId + ", new:" + count);
					defaultId = count;
					setDefoultPage(defaultId);
					break;
				}
			}
		}

		// All four arrays are replaced together so indexes stay aligned.
		menuList_str = title;
		menuUrl_str = url;
		pageId_str = pageId;
		menuVisible_str = visible;
	}

	public boolean checkNetWorkConnected(){
		// Uses the active network only; no active network counts as offline. It reports
		// connectivity, not whether the server answers.
		Log.d("WebViewActivity", "[Called] checkNetWorkConnected()");
    	boolean result = false;
    	ConnectivityManager cm  = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		 NetworkInfo nInfo = cm.getActiveNetworkInfo();
		 if(nInfo != null) {
			 result =  nInfo.isConnected();
		 }
		return result;
	}

	/**
	 * These setters store add-on objects so onActivityResult and onRequestPermissionsResult can
	 * hand results back; a later call replaces the earlier object.
	 */
	public void setKaisakuCamera(KaisakuCamera aKaisakuCamera) {
		this.kaisakuCamera = aKaisakuCamera;
	}

	public void setAppliCall(AppliCall aAppliCall) {
		this.appliCall = aAppliCall;
	}

	public void setFileSelector(FileSelector aFileSelector) {
		this.fileSelector = aFileSelector;
	}

	public void setImageEditor(ImageEditor imageEditor) {
		this.imageEditor = imageEditor;
	}

	public void setKaisakuCameraV2(KaisakuCameraV2 kaisakuCameraV2) {
		this.kaisakuCameraV2 = kaisakuCameraV2;
	}

	public void setImageEditorV2(ImageEditorV2 imageEditorV2) {
		this.imageEditorV2 = imageEditorV2;
	}

	public void setImageEditorV3(ImageEditorV3 imageEditorV3) {
		this.imageEditorV3 = imageEditorV3;
	}

	public void setFileSelectorV2(FileSelectorV2 fileSelectorV2) {
		this.fileSelectorV2 = fileSelectorV2;
	}

	public void setBarcodeReader(BarcodeReader barcodeReader) {
		this.barcodeReader = barcodeReader;
	}

	public void setBarcodeReaderV3(BarcodeReaderV3 barcodeReaderV3) {
		this.barcodeReaderV3 = barcodeReaderV3;
	}

	public void setVoiceTranslation(VoiceTranslation voiceTranslation) {
		this.voiceTranslation = voiceTranslation;
	}

	/**
	 * Separate from voiceTranslation: this one only receives permission results for request code
	 * 5.
	 */
	public void setKaisakuVoice(VoiceTranslation kaisakuVoice) {
		this.kaisakuVoice = kaisakuVoice;
	}

	public void setKaisakuCameraPermission(KaisakuCamera aKaisakuCameraPermission) {
		this.kaisakuCameraPermission = aKaisakuCameraPermission;
	}

	public void setKaisakuCameraV2Permission(KaisakuCameraV2 aKaisakuCameraPermission) {
		this.kaisakuCameraV2Permission = aKaisakuCameraPermission;
	}

	public void setBarcodeReaderPermission(BarcodeReader barcodeReaderPermission) {
		this.barcodeReaderPermission = barcodeReaderPermission;
	}

	public void setBarcodeReaderV3Permission(BarcodeReaderV3 barcodeReaderV3Permission) {
		this.barcodeReaderV3Permission = barcodeReaderV3Permission;
	}

	public void setBrotherPrint(BrotherPrint brotherPrint) {
		this.brotherPrint = brotherPrint;
	}

	public void setKaisakuBluetooth(KaisakuBluetooth kaisakuBluetooth) {
		this.kaisakuBluetooth = kaisakuBluetooth;
	}

	public void setKaisakuGPS(KaisakuGPS kaisakuGPS) {
		this.kaisakuGPS = kaisakuGPS;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// File chooser results use request code 1234567895; otherwise each stored add-on is asked
    	// in a fixed order and the first returning true takes the result, so two add-ons must not
    	// both accept one request code.
    	Log.d("WebViewActivity", "onActivityResult()");
 		// ファイル選択の結果
        if (requestCode == 1234567895){
    		if(filePathCallback != null) {
    			if (resultCode == Activity.RESULT_OK) {
    				// parseResult turns the result intent into the Uri array the WebView expects;
    				// a cancel sends null, which the WebView takes as no file chosen.
    				Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
    				filePathCallback.onReceiveValue(result);
    			} else {
    				filePathCallback.onReceiveValue(null);
    			}
				// Cleared after one answer, so a second result with that code is ignored.
				filePathCallback = null;
			}
        }


        else if(kaisakuCamera != null && this.kaisakuCamera.onActivityResult(requestCode, resultCode, data)) {


        }else if (appliCall != null && this.appliCall.onActivityResult(requestCode, resultCode, data)) {


        } else if(this.fileSelector != null && this.fileSelector.onActivityResult(requestCode, resultCode, data)) {

        } else if (imageEditor != null && this.imageEditor.onActivityResult(requestCode, resultCode, data)) {

        } else if (kaisakuCameraV2 != null && this.kaisakuCameraV2.onActivityResult(requestCode, resultCode, data)) {

    	} else if (fileSelectorV2 != null && this.fileSelectorV2.onActivityResult(requestCode, resultCode, data)) {

        } else if(this.imageEditorV2 != null && this.imageEditorV2.onActivityResult(requestCode, resultCode, data)) {

        } else if (imageEditorV3 != null && this.imageEditorV3.onActivityResult(requestCode, resultCode, data)) {

        } else if(barcodeReader != null && this.barcodeReader.onActivityResult(requestCode, resultCode, data)) {

        } else if (barcodeReaderV3 != null && this.barcodeReaderV3.onActivityResult(requestCode, resultCode, data)) {
        }


    }

	/**
	 * Posts to the UI thread a javascript: URL calling HBS.DB.<callback> with the result as one
	 * single-quoted string. Backslashes are escaped first so those added later are not doubled;
	 * for example C:\a'b becomes C:\\a\'b, which the script reads back as C:\a'b.
	 */
	public void callJavascript(final String callback, final String result) {
		Runnable r = new Runnable() {
			public void run() {

				// JavaScriptの文字列リテラルに埋め込むためにエスケープする
				String tmp = result.replaceAll( "\\\\", "\\\\\\\\");	// 以降の置換で追加される\を二重にしないよう先に変換する
				tmp = tmp.replaceAll("\"", "\\\\\"");
				tmp = tmp.replaceAll( "\b", "\\\\b");
				tmp = tmp.replaceAll( "\f", "\\\\f");
				tmp = tmp.replaceAll( "\n", "\\\\n");
				tmp = tmp.replaceAll( "\r", "\\\\r");
				tmp = tmp.replaceAll( "\t", "\\\\t");
				tmp = tmp.replaceAll( "'", "\\\\'");

				String execCallbackJavascript = "javascript:HBS.DB." + callback + "('" + tmp + "');";
				webView.loadUrl(execCallbackJavascript);
			}
		};
		handler.post( r );
	}

	/**
	 * 画面が完全に読み込まれたか。
	 * @return true : 完全に読み込まれた
	 */
	public boolean isLoadUrlFinished() {
		// Reports the flag set by the overload below.
		return this.isFinished;
	}

	public void isLoadUrlFinished(final boolean isFinished) {
		this.isFinished = isFinished;
	}

	/**
	 * webViewにローカルエージェント経由のプロキシを設定する
	 */
	public void setProxy(){
		// Routes this WebView's traffic through the local agent on the port from EMAgentSettings;
		// the static form uses the shared activity as context.
		EMAgentSettings.setProxy(this, "localhost", EMAgentSettings.getAgentSocketPort(), webView);
	}

	public static void setProxy(WebView webView){
		EMAgentSettings.setProxy(activity, "localhost", EMAgentSettings.getAgentSocketPort(), webView);
	}

    /**
     * ログアップロード処理
     *
     */
    private void preUpload() {
        // Reads the password typed in the dialog held by emDialog and compares
        // HeaderUtil.makeHashString of it with LOG_PASSWORD, then checks the network. After both
        // pass, a worker thread runs KaisakuLogger.presend under a progress dialog; a size above 0
        // leads to the upload confirmation and otherwise an error is posted.
        String userPassword = emDialog.getUserPassword();
        String md5 = HeaderUtil.makeHashString(userPassword);

        if (!md5.equals(LOG_PASSWORD)) {
            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u9001\u4fe1\u7528\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u7570\u306a\u308a\u307e\u3059\u3002", 2);
            emDialog.postShowDialog();
            return;
        }

        if (!checkNetWorkConnected()) {
            emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE, "\u63a5\u7d9a\u30a8\u30e9\u30fc", "\u570f\u5916\u306e\u305f\u3081\u901a\u4fe1\u3067\u304d\u307e\u305b\u3093\u3002\n\u96fb\u6ce2\u72b6\u6cc1\u306e\u826f\u3044\u5834\u6240\u3067\u3054\u5229\u7528\u4e0b\u3055\u3044\u3002", 2);
            emDialog.postShowDialog();
            return;
        }

        Thread pipThread = new Thread(
                new Runnable() {
                    public void run() {
                        EMAgentDialog agentDialog = new EMAgentDialog();
                        agentDialog.showProgressDialog("", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u3092\u5727\u7e2e\u3057\u3066\u3044\u307e\u3059\u3002");

                        KaisakuLogger kaisakuLogger = new KaisakuLogger();
                        long logFileSize = kaisakuLogger.presend();
                        // The progress dialog closes before the next dialog is posted.
                        agentDialog.deleteProgressDialog();
                        if (0 < logFileSize) {
                            emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_LOG_UPLOAD, "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u9001\u4fe1", "\u9001\u4fe1\u3057\u3066\u3082\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f", 3);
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
        // Sends the logs on a worker thread and picks a dialog by result: the three known codes
        // have their own messages and any other value gets the generic failure. Each uses raw id
        // 9, which only logs.
        Thread pipThread = new Thread(
                new Runnable() {
                    public void run() {
                        EMAgentDialog agentDialog = new EMAgentDialog();
                        agentDialog.showProgressDialog("", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u3092\u9001\u4fe1\u4e2d\u3067\u3059\u3002");

                        KaisakuLogger kaisakuLogger = new KaisakuLogger();
                        String sendError = kaisakuLogger.send();

                        if (sendError.equals(KaisakuLogger.RES_LOG_SEND_OK)) {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u6210\u529f", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u306e\u9001\u4fe1\u306b\u6210\u529f\u3057\u307e\u3057\u305f\u3002", 1);
                        } else if (sendError.equals(KaisakuLogger.RES_LOG_DELETE_ERROR)) {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u306e\u9001\u4fe1\u306b\u306f\u6210\u529f\u3057\u307e\u3057\u305f\u304c\u3001\u7aef\u672b\u5185\u306e\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u524a\u9664\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", 2);
                        } else if (sendError.equals(KaisakuLogger.RES_SEND_SYSTEM_ERROR)) {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u30b5\u30fc\u30d0\u30a8\u30e9\u30fc", "\u30b5\u30fc\u30d0\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\n\u7ba1\u7406\u8005\u306b\u554f\u3044\u5408\u308f\u305b\u3066\u304f\u3060\u3055\u3044\u3002", 2);
                        } else {
                            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u306e\u9001\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", 2);
                        }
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
        // A null store or any exception gives false.
        int e_ls = 0;
        boolean sendFlag = false;
        try {

            // 共有プリファレンス読込
            EMSharedPreference pref = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            if (pref != null) {
                // e_lsが1か判断
                e_ls = pref.getInt("e_ls", 0);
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
        // Static and callable from any thread; it always hops through a new thread and then the
        // handler so the change lands on the UI thread. A layout without newImage is ignored, and
        // bringToFront keeps the icon above its siblings.
        Runnable r = new Runnable() {
            public void run() {
                Runnable run = new Runnable() {
                    public void run() {
                        View view = activity.findViewById(R.id.newImage);
                        if (view != null) {
                            view.setVisibility(visibility);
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
        // windowName is only logged; the single shared WebView comes back for any name.
        Log.d("WebViewActivity", "[Called] getWebView(windowName" + windowName + ")");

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
        // Ignores its argument and returns the layout with id webview.
        Log.d("WebViewActivity", "[Called] getLinearLayout()");

        return findViewById(R.id.webview);
    }

    private void checkRefreshUserSettingPassword() {
        // After the password check, the network is checked; then a worker thread lists each
        // getAllDataName entry in a confirm dialog whose OK starts a forced refresh.
        String userPassword = emDialog.getUserPassword();
        String md5 = HeaderUtil.makeHashString(userPassword);

        // The refresh goes ahead only when the hash of the entered password equals
        // REFRESH_USER_SETTING_PASSWORD.
        if (!md5.equals(REFRESH_USER_SETTING_PASSWORD)) {
            emDialog = new EMDialog(activity, handler, activity, 9, "\u30a8\u30e9\u30fc", "\u30c7\u30fc\u30bf\u30ea\u30d5\u30ec\u30c3\u30b7\u30e5\u7528\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u7570\u306a\u308a\u307e\u3059\u3002", 2);
            emDialog.postShowDialog();
            return;
        }

        if (!checkNetWorkConnected()) {
            emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_NO_UPDATE, "\u63a5\u7d9a\u30a8\u30e9\u30fc", "\u570f\u5916\u306e\u305f\u3081\u901a\u4fe1\u3067\u304d\u307e\u305b\u3093\u3002\n\u96fb\u6ce2\u72b6\u6cc1\u306e\u826f\u3044\u5834\u6240\u3067\u3054\u5229\u7528\u4e0b\u3055\u3044\u3002", 2);
            emDialog.postShowDialog();
            return;
        }

        Thread pipThread = new Thread(
                new Runnable() {

                    @Override
                    public void run() {
                        String message = "\u4ee5\u4e0b\u306e\u30c7\u30fc\u30bf\u3092\u66f4\u65b0\u3057\u307e\u3059\u3002\n";
                        List<String> dataNameList = Authentication.getAuthentication().getAllDataName();
                        // Each name goes on its own line after the heading.
                        for (String dataName : dataNameList) {
                            message = message + "\n" + dataName;
                        }

                        emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_REFRESH_USER_SETTING, "\u30c7\u30fc\u30bf\u30ea\u30d5\u30ec\u30c3\u30b7\u30e5", message, 3);
                        emDialog.postShowDialog();
                    }
                });
        pipThread.start();
    }

    String getRemoteURL() {
        // Returns null or empty when there is no remote URL, the stripped target when it passes
        // checkRemoteURL, and null when it fails.
        String remoteURL = KaisakuBrowserBaseActivity.getRemoteURL();

        if (remoteURL != null && remoteURL.length() > 0) {
            remoteURL = checkRemoteURL(remoteURL);
        }

        return remoteURL;
    }

    private String checkRemoteURL(String remoteUrl) {
        String checkedUrl = null;

        String lowercaseUrl = remoteUrl.toLowerCase();
        String remoteURLScheme = activity.getString(R.string.remote_url_scheme) + "://?url=";

        // Only the copy used for the test is lower-cased; substring uses the original so the
        // target keeps its case.
        if (lowercaseUrl.startsWith(remoteURLScheme)) {
            checkedUrl = remoteUrl.substring(remoteURLScheme.length());
        }

        if (checkedUrl == null) {
            Runnable r = new Runnable() {
                public void run() {
                    emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_REMOTE_URL_ERROR_DIALOG, "\u30a8\u30e9\u30fc", "\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044URL\u306e\u305f\u3081\u3001\u30da\u30fc\u30b8\u3092\u8868\u793a\u3067\u304d\u307e\u305b\u3093\u3002", 2);
                    emDialog.postShowDialog();
                }
            };
            Thread thread = new Thread(r);
            thread.start();
        } else if (checkedUrl.length() != 0 && !URLChecker.hasContents(checkedUrl) && !URLChecker.isAccept(checkedUrl)) {
            Runnable r = new Runnable() {
                public void run() {
                    emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_REMOTE_URL_ERROR_DIALOG, "\u30a8\u30e9\u30fc", "\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044URL\u306e\u305f\u3081\u3001\u30da\u30fc\u30b8\u3092\u8868\u793a\u3067\u304d\u307e\u305b\u3093\u3002", 2);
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
        // Finds the first menu entry whose URL up to its last slash matches the start of the
        // current URL, ignoring case, and returns its info. Example: current a/b/x and menu a/b/y
        // both cut to a/b, so they match.
        if (menuList_str != null) {
            int menuList_length = menuList_str.length;
            String currentUrl = webView.getUrl();
            int currentUrlPageEndPosition = currentUrl.lastIndexOf("/");

            for (int loop = 0; loop < menuList_length; loop++) {
                int menuUrlPageEndPosition = menuUrl_str[loop].lastIndexOf("/");
                // Skips menu URLs whose last slash lies beyond the current URL's, so substring
                // stays within the current URL.
                if (currentUrlPageEndPosition >= menuUrlPageEndPosition) {
                    // URLのページ部分を比較
                    if (currentUrl.substring(0, menuUrlPageEndPosition).equalsIgnoreCase(menuUrl_str[loop].substring(0, menuUrlPageEndPosition))) {
                        // 一致したページをEPリストから検索
                        EntryPageList entryPageList = Authentication.getAuthentication().getCurrentEPList();
                        return entryPageList.getEntryPageInfo(pageId_str[loop]);
                    }
                }

            }
        }
        return null;
    }

    /**
     * クライアント証明書の有効期限のチェック
     * @return クライアント証明書があと何日で切れるかのメッセージ。1～10日後に切れる場合のみ空文字ではないメッセージが返る。
     */
    private String getClientCerExpiredMsg() {
        // Both dates are cut to midnight in the default time zone and their difference divided by
        // one day, so only the count of days counts. Example: expiry at 23:00 three days ahead
        // gives 3 and the three-day message. Zero, negative and values above 10 give the empty
        // string.
        Log.d("WebViewActivity", "getClientCerExpiredMsg");
        ClientCertificateActivity clientCertificateActivity = new ClientCertificateActivity();

        Date date = clientCertificateActivity.getClientCerExpiredDate(this);
        Date now = new Date(System.currentTimeMillis());

        // クライアント証明書の期限日時をCalendarインスタンスに設定
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        // 期限日時の時刻部分は全て0に
        target.set(Calendar.HOUR_OF_DAY, 0);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        // 現在日時をCalendarインスタンスに設定
        Calendar today = Calendar.getInstance();
        today.setTime(now);
        // 現在日時の時刻部分は全て0に
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        String msg = "";
        long oneDayTime = 24 * 60 * 60 * 1000;
        long diff = (target.getTimeInMillis() - today.getTimeInMillis());
        // The cast to int is fine for day counts; each case 1 to 10 sets its own message.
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
        // Acts only when push is enabled and no request was sent yet, time 0, or more than a day
        // has passed. Online it registers for push events and, on a worker thread, deletes and
        // then requests the registration id; onPushEvent handles the answer. Offline, an error
        // appears only when no new id is stored.
        String registrationId = null;

        try {
            if(PushUtil.isPush()) {
                long time = PushUtil.getPushIDRequestSendTime();
                long now = System.currentTimeMillis();
                long diff = now - time;
                long oneDayTime = 24 * 60 * 60 * 1000;
                // oneDayTime is 86400000 ms; diff must exceed it, so exactly one day later is not
                // enough.
                if (time == 0 || diff > oneDayTime) {
                    // ネットワークに接続されているか判断
                    if(checkNetWorkConnected()) {
                        // The listener is added before the request starts so the event cannot
                        // arrive first.
                        FCMService.addPushEventListener(this);
                        Log.d("WebViewActivity", "getRegistrationId");
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                PushUtil.deleteRegistrationId();

                                PushUtil.getRegistrationId();
                            }
                        };
                        Thread thread = new Thread(r);
                        thread.start();
                    } else {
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

        // Handles the function code left by a push, then clears both code and data. Code 1 runs an
        // auto user-setting check, 2 a manual check, 3 only notifies the page, 4 opens the push
        // list or the notified page, 99 requests an account lock; other codes are only cleared. An
        // exception skips the clearing.
        try {
            String functionCode = PushUtil.getPushFunctionCode();

            PushNotificationData pushSendData = PushUtil.getPushSendData();
            if (functionCode == null || functionCode.equals("")) {
                return;
            }
            switch (functionCode) {
            case "1":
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
                // In multi-window mode activity is cast to WebViewTabActivity and its tab view
                // hidden first.
                if (KaisakuBrowserActivity.isMultiWindow) {
                    ((WebViewTabActivity) activity).hideTabView();
                }
                // A list-view flag of "0" shows the push list; any other value opens the notified
                // page.
                if (pushSendData.getPushNotificationListView().equals("0")) {
                    showPushInfoListPage();
                } else {
                    final PushNotificationData pushNotificationData = pushSendData;
                    // The thread only posts back to the UI thread, so the page opens after this
                    // resume has finished.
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

            // Cleared after handling so the next resume does not run the same code again.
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
            // Passes null as the text; exceptions are logged here.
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
            // Uses the EventNotice stored for the current webView's hash code; a WebView without
            // one gets no notice.
            EventNotice eventNotice = getEventNotice(webView.hashCode());
            if (eventNotice != null) {
                eventNotice.pushNotification(functionCode, dataText);
            }
        } catch (Exception e) {
            Log.e("WebViewActivity", "WVA0035", e.toString());
        }
    }

    /**
     * Injects a key press from a background thread, since Instrumentation's synchronous send
     * cannot run on the main thread; the key then reaches onKeyDown like a hardware press.
     */
    private class KeyEventSender extends AsyncTask<Integer, Void, Void> {
        @Override
		protected Void doInBackground(Integer... params) {
			Instrumentation ist = new Instrumentation();
			ist.sendKeyDownUpSync(params[0]);
			return null;
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Routes by request code: 1 camera, 2 barcode, 3 GPS, 4 Bluetooth then print, 5 voice. For
		// 1, 2 and 4 the first non-null holder in the listed order receives the result.
		switch (requestCode) {
			// PermissionKEY番号が1の時の処理
			case 1:
				if (kaisakuCameraPermission != null) {
					// 権限選択後にカメラ処理を進める
					kaisakuCameraPermission.onRequestPermissionsResult(grantResults);
				}
				else if (kaisakuCameraV2Permission != null) {
					// 権限選択後にカメラ処理を進める
					kaisakuCameraV2Permission.onRequestPermissionsResult(grantResults);
				}
				return;
			// PermissionKEY番号が2の時の処理
			case 2:
				if (barcodeReaderPermission != null) {
					//権限選択後にバーコード読み込み処理を進める
					barcodeReaderPermission.onRequestPermissionsResult(grantResults);
				}
				else if (barcodeReaderV3Permission != null) {
					//権限選択後にバーコード読み込み処理を進める
					barcodeReaderV3Permission.onRequestPermissionsResult(grantResults);
				}
				return;
			case 3:
				if (kaisakuGPS != null) {
					kaisakuGPS.onRequestPermissionsResult(grantResults);
				}
				return;
			case 4:
				if (kaisakuBluetooth != null) {
					// 権限選択後にBluetooth処理を進める
					kaisakuBluetooth.onRequestPermissionsResult(grantResults);
				}
				else if (brotherPrint != null) {
					// 権限選択後に印刷処理を進める
					brotherPrint.onRequestPermissionsResult(grantResults);
				} else {
					// Code 4 with no Bluetooth or print holder is the print-page request: empty
					// results count as a denial, and every permission must be granted before
					// showPrintPage runs.
					if (grantResults.length > 0) {
						boolean allGranted = true;
						for (int r : grantResults) {
							if (r != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
						if (allGranted) {
							// 権限付与されたので実行
							showPrintPage();
						} else {
							// 権限付与されなかったので
							final String errMsg = getString(R.string.error_msg9);
							Log.e("WebViewActivity", "WVA0050", errMsg);
							final EMDialog dlg = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー", errMsg, 1);
							dlg.postShowDialog();
						}
					} else {
						// 権限付与されなかったので
						final String errMsg = getString(R.string.error_msg9);
						Log.e("WebViewActivity", "WVA0051", errMsg);
						final EMDialog dlg = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー", errMsg, 1);
						dlg.postShowDialog();
					}
				}
				return;
			case 5:
				if (kaisakuVoice != null) {
					// 権限選択後に音声処理を進める
					kaisakuVoice.onRequestPermissionsResult(grantResults);
				}
				return;
		}
	}

	@Override
	public void onPushEvent(PushEvent event) {
		try {
			// Action 0 means registration finished; a new id that differs from the stored one asks
			// the user to register from the menu. Actions 4 and 5 mean failure, with an error only
			// when no new id exists. Other actions leave the listener registered.
			int action = event.getAction();
	
			switch (action) {
			case 0:
				FCMService.removePushEventListener(this);
	
				String newID = PushUtil.getNewPushID();
				String oldID = PushUtil.getPushID();
	
				if (newID != null && newID.length() != 0) {
					if (!newID.equals(oldID)) {
						emDialog = new EMDialog(activity, handler, activity, 26,
								"登録", "メニューからPush情報登録を行ってください。", 1);
						emDialog.postShowDialog();
					}
				}
				break;
			case 4:
			case 5:
				FCMService.removePushEventListener(this);
				newID = PushUtil.getNewPushID();
				if (newID == null || newID.length() == 0) {
					emDialog = new EMDialog(activity, handler, activity, 26, "エラー",
							"Push情報の登録に失敗しました。Push通知を有効にするにはアプリの再起動が必要となります。", 1);
					emDialog.postShowDialog();
				}
	
				break;
	
			}
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0032", e.toString());
		}
	}

	public static void enableRequestCancel() {
		try {
			// Static and called from worker threads in the connect methods; does nothing when the
			// current WebView has no EventNotice, and any exception is logged.
			EventNotice eventNotice = getEventNotice(webView.hashCode());
			if (eventNotice != null) {
				eventNotice.enableRequestCancel();
			}
		} catch ( Exception e ) {
			Log.e("WebViewActivity", "WVA0031", e.toString());
		}
	}

	/**
	 * EventNoticeを登録する
	 * 
	 * @param eventNotice
	 *            EventNoticeのインスタンス
	 */
	static void addEventNotice(int key, EventNotice eventNotice) {
		// Adding for an existing key replaces the earlier notice.
		eventNoticeMap.put(key, eventNotice);
	}

	/**
	 * EventNoticeを削除する
	 */
	static void deleteEventNotice(int key) {
		eventNoticeMap.remove(key);
	}

	/**
	 * EventNoticeを取得する
	 * @return EventNotice
	 */
	static EventNotice getEventNotice(int key) {
		return eventNoticeMap.get(key);
	}

	public void showToolbar(){
		// Like setNewIconVisibility, hops through a thread and the handler so it can be called
		// from any thread; GONE in hideToolbar also frees the bar's space.
		Runnable r = new Runnable() {
			@Override public void run() {
				final Runnable run = new Runnable(){
					@Override public void run(){
						findViewById(R.id.menubar_top).setVisibility(View.VISIBLE);
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	public void hideToolbar(){
		Runnable r = new Runnable() {
			@Override public void run() {
				final Runnable run = new Runnable(){
					@Override public void run(){
						findViewById(R.id.menubar_top).setVisibility(View.GONE);
					}
				};
				handler.post(run);
			}
		};
		new Thread(r).start();
	}

	@Override
    protected void onPause() {
        // Pausing cancels the voice notification through the static helper.
        super.onPause();
        cancelvoiceNotification();
    }

    public static void cancelvoiceNotification() {
		// Static; does nothing before onCreate or when no voice object is stored.
		if (activity != null) {
			if (activity.voiceTranslation != null) {
				// ボイス読み込みを終了
				activity.voiceTranslation.cancelvoiceNotification();
			}
		}
	}

	@Override
    protected void onDestroy() {
		// Unregisters the receiver that onCreate registered; statics such as activity and webView
		// are left as they are.
		super.onDestroy();
		if (screenOffReceiver != null) {
			// ブロードキャストレシーバー登録解除
			unregisterReceiver(screenOffReceiver);
		}
	}

	/**
	 * The try/catch inside the script keeps pages without HBS.Event from raising a script error;
	 * callbackForeground below does the same.
	 */
	protected void callbackBackground() {
		// バックグランドコールバック
		String execJavaScriptStr ="javascript:try{HBS.Event.didEnterBackground();}catch(e){}";
		webView.loadUrl(execJavaScriptStr);
	}

	protected void callbackForeground() {
		// フォアグランドコールバック
		String execJavaScriptStr ="javascript:try{HBS.Event.didEnterForeground();}catch(e){}";
		webView.loadUrl(execJavaScriptStr);
	}

	public  void  loadUrlPushNotification(final PushNotificationData pushInfo){
		// Closes both lists, fills page name and URL from siteList when the push names a page, and
		// loads nothing when no URL results. In multi-window mode it first opens a tab when the
		// push asks for a new window, "0", or none is open, then tells the page the function code
		// and text and loads through loadUrl.
		this.selectPageLayout.setVisibility(View.INVISIBLE);
		this.pushInfoListPageLayout.setVisibility(View.INVISIBLE);
		this.setPageInfoPushNotificationData(pushInfo);
		String url = pushInfo.getPushNotificationPageURL();
		if (url != null) {
			// マルチウィンドウがON、かつ、新規ウィンドウを開く、または、ウィンドウが1つも開かれていない場合、新規ウィンドウを開く
			if (KaisakuBrowserActivity.isMultiWindow
					&& (pushInfo.getPushNotificationWindow().equals("0")
							|| ((WebViewTabActivity) activity).getWebViewListSize() == 0)) {
				((WebViewTabActivity) activity).addTabCommon();
			}
			// 機能コード
			final String functionCode = pushInfo.getPushNotificationFunctionCode();
			// テキストデータ
			final String textData = pushInfo.getPushNotificationTextData();
			// 機能コード実行
			noticePushFunctionCode(functionCode, textData);

			loadUrl(url);
		}
	}

	/**
	 * プッシュ通知で指定されたページを開くか確認する
	 *
	 * @param pushInfo 対象となるPushNotificationData
	 */
	public static void actionPushNotification(PushNotificationData pushInfo) {
		// Stores the notification in the static field, then asks; the DIALOG_ID_PUSH_LOADURL case
		// loads it on OK. A second call before the answer replaces the stored notification.
		pushNotificationData = pushInfo;

		String message = "";
		String title = "";
		if (pushInfo.getPushNotificationWindow().equals("0")) {
			title = "新規ウィンドウでPush通知を開きますか？";
    	} else {
			title = "現在表示中のウィンドウでPush通知を開きますか？";
    	}
		if (pushInfo.getPushNotificationPageID() != null) {
			message = "指定された登録ページを開きます。";
		} else {
			message = "指定されたURLを開きます。";
		}
		EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_PUSH_LOADURL,
				title, message, 3);
		dialog.postShowDialog();
	}

	public void callShowPushInfoListPage() {
		// Lets other threads open the push list on the UI thread; exceptions are logged.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					showPushInfoListPage();
				} catch (Exception e) {
					Log.e("WebViewActivity", "WVA0036", e.toString());
				}
			}
		});
	}

	/**
	 * 選択したPush情報を削除し、削除操作用画面を表示する
	 * @param v
	 */
	public void onClickPushNotificationDelete(View v) {
		// The cast needs the delete page to be showing, since only it sets the delete adapter;
		// afterwards the page is rebuilt from stored data.
		ListView pushListView = (ListView) pushInfoListPageLayout.getTag();
		PushNotificationDeleteAdapter pushNotificationDeleteAdapter =
				(PushNotificationDeleteAdapter) pushListView.getAdapter();

		// 選択したものを削除
		pushNotificationDeleteAdapter.deletePushNotificationData();

		showPushInfoDeletePage();
	}

	/**
	 * PushInfo一覧リストの表示用画面に遷移する
	 * @param v
	 */
	public void onClickPushNotificationDone(View v) {
		// Both list pages reread stored data, so changes made on the delete page appear here.
		showPushInfoListPage();
	}

	/**
	 * PushInfo一覧リストの編集操作用画面を表示する
	 * @param v
	 */
	public void onClickPushNotificationEdit(View v) {
		showPushInfoDeletePage();
	}

	public  void  setPageInfoPushNotificationData(final List<PushNotificationData> data){
		// Applies the single-item form to each item, changing the items in place.
		for(PushNotificationData pushInfo:data){
			setPageInfoPushNotificationData(pushInfo);
		}
	}

	public  void  setPageInfoPushNotificationData(PushNotificationData pushInfo){
		// A page id found in siteList overwrites name and URL with the site's; if the URL is then
		// null or empty, the name becomes the not-registered text. Since siteList has only visible
		// entries, a hidden page with no URL of its own also gets that text.
		String pageID = pushInfo.getPushNotificationPageID();
		if (pageID != null && pageID.length() > 0) {
			for (SiteData siteData: this.siteList ) {
				if (pageID.equals(siteData.getPageId())) {
					pushInfo.setPushNotificationPageName(siteData.getTitle());
					pushInfo.setPushNotificationPageURL(siteData.getUrl());
					break;
				}
			}
		}
		if (pushInfo.getPushNotificationPageURL() == null || pushInfo.getPushNotificationPageURL().isEmpty()) {
			String message = activity.getString(R.string.push_notification_page_not_registered);
			pushInfo.setPushNotificationPageName(message);
		}
	}

	/**
	 * Waits 100 ms on a new thread and then loads on the UI thread, so the load starts after
	 * onCreate has returned and every view and the downloader exist.
	 */
	private void loadUrlAppStart(final String url) {
		// 0.1秒スリープしてからロードする
		final Thread thread = new Thread(
	        new Runnable() {
	            @Override
				public void run() {
	            	try {
	    				// An interruption of the sleep is logged and nothing is loaded.
	    				Thread.sleep(100L);
						// UIスレッド
	            		activity.runOnUiThread(
	            			new Runnable() {
	            				@Override
			    				public void run() {
	            					loadUrl(url);
			    				}
	            			}
	            		);
	    			} catch (Exception e) {
	    				Log.e("WebViewActivity", "WVA0037", e.toString());
	    			}
	            }
	        }
	   	);
	   	thread.start();
	}

	// ファイルアップロード
	public static void showFileChooser(ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
		// Keeps the callback for onActivityResult and opens the system picker for any MIME type
		// with request code 1234567895.
		filePathCallback = filePath;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		activity.startActivityForResult(intent, 1234567895);
	}

    /**
    * ダウンロードの確認ダイアログの表示
    * 
    * @param url download url
     * @param userAgent user agent
     * @param contentDisposition content disposition
     * @param mimetype mime type
     * @param contentLength content length
     */
    public void confirmFileDownload ( String url, String userAgent
    								, String contentDisposition,  String mimetype
    								, long contentLength ) {
		// Records the download details for the dialog; octet-stream content gets dialog type 15,
		// others 14. The DIALOG_ID_FILE_DOWNLOAD case maps positive to download and neutral to
		// download and show.
		int type = 14;
    	eMFileDownloadInfo = new EMFileDownloadInfo().setUrl(url)
    												 .setUserAgent(userAgent)
    												 .setContentDisposition(contentDisposition)
    												 .setMimetype(mimetype)
    												 .setContentLength(contentLength);
		if (mimetype.equals("application/octet-stream")) {
			type = 15;
		}
		emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_FILE_DOWNLOAD,
				"", "ファイルをダウンロードしますか？", type);
		emDialog.postShowDialog();
    }

    /**
    * ダウンロードの確認ダイアログの表示
    * 
    * @param url download url
     */
    public void confirmFileDownload ( String url ) {
		// URL-only form used by loadUrl for file links; it uses type 14 and leaves the other
		// details unset.
		int type = 14;
    	eMFileDownloadInfo= new EMFileDownloadInfo().setUrl(url);
		emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_FILE_DOWNLOAD,
				"", "ファイルをダウンロードしますか？", type);
		emDialog.postShowDialog();
    }

	/**
	 * ファイルダウンロード / 許可拡張子チェック
	 * 
     * @param url download url
     */
	public boolean allowFileExtension(String url) {
		// Delegates to the downloader, so it needs onCreate to have created it.
		return eMFileDownloader.allowFileExtension(url);
	}

	/**
	 * ファイルダウンロード / サーバーへファイルダウンロードの実行
	 * 
	 * @param isShow ダウンロード完了後にファイルを表示する場合 true 
	 */
	private void downloadFile(boolean isShow) {
		// Uses the info stored by the last confirmFileDownload.
		eMFileDownloader.downloadFile(eMFileDownloadInfo, isShow);
	}

	/**
	 * ファイルダウンロード / サーバーへファイルダウンロードの実行
	 * @param eMFileDownloadInfo ダウンロード情報を格納するEMFileDownloadInfo
	 * @param isShow ダウンロード完了後にファイルを表示する場合 true 
	 */
	public void downloadFile(EMFileDownloadInfo eMFileDownloadInfo, boolean isShow) {
		eMFileDownloader.downloadFile(eMFileDownloadInfo, isShow);
	}

	/**
	 * ファイルダウンロード / ダウンロード対象外URL設定
	 * @param url ダウンロード対象外URL
	 */
	public void setIgnoreUrl(String url) {
		// URLs set here make loadUrl skip its file handling for them.
		eMFileDownloader.setIgnoreUrl(url);
	}

	/**
	 * ファイルダウンロード / ダウンロード対象外URLか調べる
	 * @param url ダウンロード対象外URL
	 * 
	 * @return true ダウンロード対象外URLの場合
	 */
	public boolean isIgnoreUrl(String url) {
		return eMFileDownloader.isIgnoreUrl(url);
	}

	/*************************************************************************
	 * User Agent 取得処理
	 ************************************************************************/
	public static String getUserAgentString () {
		// Holds the default user agent read in onCreate; null before then.
		return userAgentString;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu comes entirely from the add-on manager; the app's own menus use dialogs
		// instead.
		return addonManager.onCreateOptionsMenu(menu, getMenuInflater());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return addonManager.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return addonManager.onOptionsItemSelected(item);
	}
}
