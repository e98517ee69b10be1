package jp.privatra.kb.client;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.privatra.kb.client.addon.device.AppliCall;
import jp.privatra.kb.client.addon.device.BrotherPrint;
import jp.privatra.kb.client.addon.device.KaisakuBluetooth;
import jp.privatra.kb.client.addon.device.KaisakuCamera;
import jp.privatra.kb.client.addon.device.KaisakuCameraV2;
import jp.privatra.kb.client.addon.device.KaisakuGPS;
import jp.privatra.kb.client.addon.device.barcode.BarcodeReader;
import jp.privatra.kb.client.addon.device.barcode.BarcodeReaderV3;
import jp.privatra.kb.client.addon.device.editor.ImageEditor;
import jp.privatra.kb.client.addon.device.editor.ImageEditorV2;
import jp.privatra.kb.client.addon.device.editor.ImageEditorV3;
import jp.privatra.kb.client.addon.device.file.FileSelector;
import jp.privatra.kb.client.addon.device.file.FileSelectorV2;
import jp.privatra.kb.client.addon.device.voice.VoiceTranslation;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.event.EventNotice;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.push.notificationlist.PushNotificationAdapter;
import jp.privatra.kb.client.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDeleteAdapter;
import jp.privatra.kb.client.security.AutofillSetting;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;
import jp.privatra.kb.client.util.PrintUtil;
import jp.privatra.kb.client.webkit.EMFileDownloadInfo;
import jp.privatra.kb.client.webkit.EMFileDownloader;

public class WebViewActivity extends CommonActivity
implements EMOnClickListener, PushEventListener{
	private static final String TAG = "WebViewActivity";

	// ダイアログID
	public static final int DIALOG_ID_AES_KEY = 28;
	/**
	 * Keep these IDs distinct. Each one is passed to EMDialog together with this activity as its
	 * listener.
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

	private static ValueCallback<Uri[]> filePathCallback;

	//サイト選択ページ
	static FrameLayout webPageFrameLayout;

	protected static WebView webView = null;

	protected static WebViewActivity activity = null;
	static Handler handler = null;

	//サイト情報
	private SitedataAdapter siteAdapter = null;
	private ArrayList<SiteData> siteList = null;
	private ListView siteView = null;

	//ブックマークメニュー
	private AlertDialog mainMenuDialog = null;


	private RelayServerControler controler = null;

	private boolean isFinished = true;

	// 音声入力
	private VoiceTranslation voiceTranslation;
	private VoiceTranslation kaisakuVoice;

	private BrotherPrint brotherPrint;

	private BarcodeReader barcodeReader;
	private BarcodeReader barcodeReaderPermission;
	private BarcodeReaderV3 barcodeReaderV3;
	private BarcodeReaderV3 barcodeReaderV3Permission;
	private KaisakuGPS kaisakuGPS;

	private AppliCall appliCall;
	private DataSendCancelListener datasendcancellistener;
	private FileSelector fileSelector;
	private FileSelectorV2 fileSelectorV2;
	private ImageEditor imageEditor;
	private ImageEditorV2 imageEditorV2;
	private ImageEditorV3 imageEditorV3;
	private KaisakuBluetooth kaisakuBluetooth;
	private KaisakuCamera kaisakuCamera;
	private KaisakuCamera kaisakuCameraPermission;
	private KaisakuCameraV2 kaisakuCameraV2;
	private KaisakuCameraV2 kaisakuCameraV2Permission;

	// 画面レイアウト
	FrameLayout mainLayout = null;
	LinearLayout pushInfoListPageLayout = null;
	LinearLayout selectPageLayout = null;
	private View dataSendLayout = null;
	View WebPageLayout = null;

	boolean existsEntryPage = false;
	private EMDialog emDialog = null;
	private EMDialog ChangeCRDialog = null;

	public static final String INTENT_EXTRA_DATA_MENU_TITLE = "menu_title";
	public static final String INTENT_EXTRA_DATA_DEFAULT_ID = "menu_default_Id";
	public static final String INTENT_EXTRA_DATA_MENU_URL = "menu_url";
	public static final String INTENT_EXTRA_DATA_SELECT_ID = "menu_select_Id";
	public static final String INTENT_EXTRA_DATA_VISIBLE = "menu_visible";

	private static final String VISIBLE ="1";

	/**
	 * Sorts sites for the selection page with the home URL placed first.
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
            // Without a home entry (defaultId -1) no menu URL is looked up. With one, defaultId
            // must be a valid index into menuUrl_str.
            if(defaultId != -1){
            	homeUrl = menuUrl_str[defaultId];
            }

            // A site whose URL equals the home URL, ignoring case, sorts before the other site.
            // The length check runs before the string comparison.
            if( (site1Url.length() == homeUrl.length()) && (site1Url.equalsIgnoreCase(homeUrl))){
            	result = -1;
            }else if((site2Url.length() == homeUrl.length()) && (site2Url.equalsIgnoreCase(homeUrl))){
            	result = 1;
            }else {
            	if(site1Id < site2Id){
            		result = -1;
            	}else{
            		result = 1;
            	}
            }
            return result;
        }
	}

	public EMDialog getChangeCRDialog(){
		return ChangeCRDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"[Called] onCreate()");
		super.onCreate(savedInstanceState);
		if(isProcessKill()){
			// プロセスキルの場合は画面表示を行わない
		}else{
			activity = this;
			handler = new Handler();

			controler = RelayServerControler.getRelayServerControler();

			// 選択IDが指定されている場合は、選択画面を表示せず、
			// urlを指定してwebPageを表示
			Intent intent = this.getIntent();
			// When the extra is absent this defaults to 0, not -1, so a plain launch loads the
			// first menu URL. Only an explicit negative value reaches the selection page.
			int selectId = intent.getIntExtra(INTENT_EXTRA_DATA_SELECT_ID,0);

			setUpdateData();


			mainLayout = new FrameLayout(this);
			//Android8.0以上ではWebViewのAutofillが有効になっている為、Autofill無効化対応
			if(Build.VERSION.SDK_INT < 26){
				setContentView(mainLayout);
			}else{
				AutofillSetting.disableAutofill(mainLayout);
				setContentView(mainLayout);
			}

			setLayoutWebPage();
			setLayoutSelectPage();
			setDataSendPage();
			setMainMenu();
	    	setPushInfoListPage();

	    	EMAgentDialog.initialize(this, new Handler());

	    	String functionCode = PushUtil.getPushFunctionCode();
	    	// A null function code counts as "not 4", so the initial page is shown. Only code "4"
	    	// skips loading any page here.
	    	if(functionCode == null || !functionCode.equals("4")){
	    		//業務アプリでない場合のみ初期ページを表示

		    	String remoteURL = getRemoteURL();

				// A non-empty remote URL wins over the intent's select ID. A null or empty one
				// falls through to the select ID.
				if(remoteURL != null && remoteURL.length() > 0){
					loadUrlAppStart(remoteURL);
		        }else if(selectId >= 0){
		        	// Any non-negative select ID is used directly as an index, so it must be below
		        	// menuUrl_str.length or this throws.
		        	loadUrlAppStart(menuUrl_str[selectId]);
		        }else{
		        	// selectPage表示
		        	showSelectPage();
		        }
	    	}

			// 画面サイズから印字用のフォント倍率を設定
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = this.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			// scaledDensity is the display density times the user's font scale. For example, a
			// density of 2.0 with a font scale of 1.15 gives 2.3.
			float scale = metrics.scaledDensity;
			PrintUtil.setScaledDensity(scale);
			PrintUtil.setIsPrinting(false);

			eMFileDownloader = new EMFileDownloader(activity);

			// This reads from the static webView, so webView must already be non-null when this
			// line runs.
			userAgentString=webView.getSettings().getUserAgentString();

		}

		// 画面オフを検知するレシーバーの登録
		screenOffReceiver = new ScreenOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(screenOffReceiver, filter);

	}
	public class ScreenOffReceiver extends BroadcastReceiver {
		public boolean isOff = false;

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Log.d(TAG,"ScreenOffReceiver.onReceive is called.");
			isOff = true;

			// 音声入力を終了
			stopVoiceTranslation();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbackBackground();
				}
			});
		}
	}
	private ScreenOffReceiver screenOffReceiver;



	//ポップアップメニュー
	private String[] menuList_str = null;
	private String[] menuUrl_str = null;
	private String[] pageId_str = null;
	private ArrayList<String> menuList = null;

	private LinearLayout layout = null;

	private int defaultId = -1;

	private String[] menuVisible_str = null;

	// 前回起動時のパネルコード
	public static int pl = 0;
	public static int ms = 0;
	public static int kt = 0;
	public static int hm = 0;
	public static int cr = 0;

	public static boolean isMenuUpdate = false;			//サイトデータ更新判定(true:更新)
	private static Map<Integer, EventNotice> eventNoticeMap = new HashMap<Integer, EventNotice>();		//イベント実行保持
	/** メニューボタン押下によるアプリケーション終了*/
	public static boolean isApplicationMenuFinish = false;			//メニューボタンによる終了判定
	private static String userAgentString =null;
	private static boolean isClearCache =false;

	private static PushNotificationData pushNotificationData = null;
	public EMFileDownloadInfo eMFileDownloadInfo;
	public EMFileDownloader eMFileDownloader;

	// ログファイル送信画面用ダイアログのパスワード
	private final String LOG_PASSWORD = "56a8a53be044cbecd4e68caf98b500ac";
	// ユーザ設定画面呼出用ダイアログのパスワード
	private final String REFRESH_USER_SETTING_PASSWORD = "d635b8b293c67323d757a4105e7412dc";


	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";


	/**
	 * Shows the site selection page on top and stops any voice input.
	 */
	void showSelectPage(){
		Log.d(TAG,"[Called] showSelectPage");

		// The list is copied so that sorting reorders only what is displayed, never siteList
		// itself. siteList must be non-null here.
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

	void showPushInfoListPage(){
		Log.d(TAG,"[Called] showPushInfoListPage");

        // The list page hides the delete toolbar with GONE, so it takes no space. The delete page
        // below shows it and uses INVISIBLE for the edit button, which keeps its space.
        findViewById(R.id.pushinfo_list_toolbar).setVisibility(View.GONE);
		findViewById(R.id.push_notification_edit).setVisibility(View.VISIBLE);

		//Push通知データを取得してadapterに渡す
		PushNotificationDataManager manager = new PushNotificationDataManager();
		List<PushNotificationData> rowDataList = manager.getPushNotificationDataAll();
		setPageInfoPushNotificationData(rowDataList);
		// The layout's tag must hold the ListView; any other tag type makes this cast throw.
		ListView pushInfoListView = (ListView) pushInfoListPageLayout.getTag();
		PushNotificationAdapter siteAdapter = new PushNotificationAdapter(this,R.layout.push_notification_rowdata,rowDataList);
		pushInfoListView.setAdapter(siteAdapter);

		pushInfoListPageLayout.setVisibility(View.VISIBLE);
		pushInfoListPageLayout.bringToFront();

		//音声入力の停止
		stopVoiceTranslation();
	}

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
		PushNotificationDeleteAdapter siteAdapter = new PushNotificationDeleteAdapter(this,R.layout.push_notification_delete_rowdata,rowDataList);
		pushInfoListView.setAdapter(siteAdapter);

		pushInfoListPageLayout.setVisibility(View.VISIBLE);
		pushInfoListPageLayout.bringToFront();

		//音声入力の停止
		stopVoiceTranslation();
	}

	/**
	 * Opens the print settings screen only when printing is enabled and the secure-print file rule
	 * allows it.
	 */
	void showPrintPage(){
		Log.d(TAG,"[Called] showPrintPage");
		int isPrintableEnabled = 0;
		int isSecPrint = 1;
		int isPrintableFile = 0;

		try{
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			// The defaults are chosen so that a failed preference read leaves printing disabled
			// (0) and secure printing on (1). Either way an error dialog is shown instead of the
			// print screen.
			isPrintableEnabled = sp.getInt("isPrintableBrother",0);
			isSecPrint = sp.getInt("isSecurePrint",1);
			isPrintableFile = PrintUtil.getIsPrintableFile();
		}catch (Exception e) {
			Log.e(TAG, "WVA0013", e.toString());
		}
		// The checks run in this order: printing must be enabled at all before the secure-print
		// file rule is checked.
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
		Log.d(TAG,"[Called] printByPrintService");
		int isPrintableEnabled = 0;
		int isSecPrint = 1;
		boolean isPrintableFile = false;

		try{
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			// This reads its own enable key, separate from the one used by showPrintPage. The two
			// print paths are switched on independently.
			isPrintableEnabled = sp.getInt("isPrintableAirprint",0);
			isSecPrint = sp.getInt("isSecurePrint",1);
			// Printability is looked up by the WebView's hash code, so it is tied to this WebView
			// instance.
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
				// The page title is wrapped in double quotes. For example, Report becomes
				// "Report", and a null title becomes "null" in quotes through string
				// concatenation.
				String currentTitle="\""+webView.getTitle()+"\"";
				PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(currentTitle);

				PrintAttributes printAttributes = new PrintAttributes.Builder().build();
				printManager.print(currentTitle, adapter, printAttributes);
			}catch (Exception e) {
				Log.e(TAG, "WVA0052", e.toString());
			}
		}
	}


	public void showDataSendPage(){
    	Log.d(TAG,"[Called] showDataSendPage");
		dataSendLayout.setVisibility(View.VISIBLE);
  		dataSendLayout.bringToFront();
	};

	public void hideDataSendPage(){
    	Log.d(TAG,"[Called] hideDataSendPage");
		// The data-send page is hidden with INVISIBLE, so it keeps its place in the frame layout.
		dataSendLayout.setVisibility(View.INVISIBLE);
	};



	/**
	 * URLの表示処理
	 * @param url_str URL文字列
	 */
	void loadUrl(String url_str){
		Log.d(TAG,"[Called] loadUrl url_str:" + url_str);
		WebPageLayout.setVisibility(View.VISIBLE);
		WebPageLayout.bringToFront();

        // Only URLs ending in ".pdf" (case-sensitive, so ".PDF" does not match) or with an allowed
        // file extension take the file path. Every other URL is loaded in the WebView.
        if(!isIgnoreUrl(url_str) && url_str != null && (url_str.endsWith(".pdf") || allowFileExtension(url_str))){
			// When none of the URLChecker tests pass, a file URL is treated like a normal page and
			// goes through the session check below.
			if(URLChecker.hasContents(url_str) || URLChecker.isAccept(url_str) || URLChecker.isAllowedExtPage(url_str)){
				if(url_str.endsWith(".pdf")){
					// PDFファイルは、可能な場合はRendererを使って表示する。
					if (Build.VERSION.SDK_INT < 21) {
						//Rendererが使えないため、外部アプリで表示
						Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url_str));
						activity.startActivity(searchAddress);
					} else {
						// The PDF screen is opened directly only when a session already exists.
						// Otherwise the session is connected first.
						if(URLChecker.checkSession(url_str)){
							//PdfRendererActivity遷移
							Intent intent = new Intent(activity,PdfRendererActivity.class);
							intent.putExtra("pdf_renderer_url", url_str);
							activity.startActivity(intent);
						}else{
							connectSessionLoadPDF(url_str);
						}
					}
		        }else if(allowFileExtension(url_str)) {
					confirmFileDownload(url_str);
				}
			} else if (URLChecker.checkSession(url_str)){	//接続されてる状態なのでセッションのみを
				// WebView calls must run on the UI thread, and loadUrl may be called from
				// elsewhere. url_str is captured here, so it must not be reassigned in this
				// method.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(url_str);
					}
				});
		    }else{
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


}
