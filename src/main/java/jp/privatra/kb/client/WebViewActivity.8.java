package jp.privatra.kb.client;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.privatra.kb.client.addon.device.BrotherPrint;
import jp.privatra.kb.client.addon.device.KaisakuBluetooth;
import jp.privatra.kb.client.addon.device.KaisakuCamera;
import jp.privatra.kb.client.addon.device.KaisakuCameraV2;
import jp.privatra.kb.client.addon.device.KaisakuGPS;
import jp.privatra.kb.client.addon.device.barcode.BarcodeReader;
import jp.privatra.kb.client.addon.device.barcode.BarcodeReaderV3;
import jp.privatra.kb.client.addon.device.voice.VoiceTranslation;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.event.EventNotice;
import jp.privatra.kb.client.push.PushEvent;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDeleteAdapter;
import jp.privatra.kb.client.util.Log;
import jp.privatra.kb.client.webkit.EMFileDownloadInfo;
import jp.privatra.kb.client.webkit.EMFileDownloader;

/** メイン */
public class WebViewActivity extends CommonActivity implements EMOnClickListener, PushEventListener {

    private class KeyEventSender extends AsyncTask<Integer, Void, Void> {
        @Override
		protected Void doInBackground(Integer... params) {
			// sendKeyDownUpSync cannot run on the main application thread, so it runs in
			// doInBackground. Only params[0] is sent, as the key code.
			Instrumentation ist = new Instrumentation();
			ist.sendKeyDownUpSync(params[0]);
			return null;
		}
    }

	// Kaisaku Extensionsで使うWebViewのいれもの
    protected static WebView webView = null;

    protected static WebViewActivity activity = null;

	/** ハンドラ */
	static Handler handler = null;
	
	/** EventNoticeの管理用 Map */
	private static Map<Integer, EventNotice> eventNoticeMap = new HashMap<Integer, EventNotice>();

	/* UserAgent文字列 */
	private static String userAgentString = null;

	/** BluetoothCommのカイサク拡張 */
	private KaisakuBluetooth kaisakuBluetooth;
	
	/** GPSのカイサク拡張 */
	private KaisakuGPS kaisakuGPS;
	
	/** BarCodeReaderV3のKaisakuExtensionsのPermission保存用 */
	private BarcodeReaderV3 barcodeReaderV3Permission;

	/** VoiceTranslationのKaisakuExtensionsのPermission保存用 */
	private VoiceTranslation kaisakuVoice;

	/** KaisakuCameraのKaisakuExtensionsのPermission保存用 */
	private KaisakuCamera kaisakuCameraPermission;

	/** KaisakuCameraV2のKaisakuExtensionsのPermission保存用 */
	private KaisakuCameraV2 kaisakuCameraV2Permission;
	
	/** BarCodeReaderのKaisakuExtensionsのPermission保存用 */
	private BarcodeReader barcodeReaderPermission;

	/** Brother印刷のKaisakuExtensionsのPermission保存用 */
	private BrotherPrint brotherPrint;
	
	/** FileDownload管理用クラス */
	public	EMFileDownloader eMFileDownloader;
	
	public	EMFileDownloadInfo eMFileDownloadInfo;
	
	/** プッシュ通知対応 */
	private static PushNotificationData pushNotificationData = null;
	LinearLayout pushInfoListPageLayout = null;

	LinearLayout selectPageLayout = null;
	private String[] menuUrl_str = null;
	private ArrayList<SiteData> siteList = null;

	private int defaultId = -1;
	
	private EMDialog emDialog = null;

	/** 画面消灯監視・通知用 */
	private ScreenOffReceiver screenOffReceiver;

	// ファイルアップロード用コールバック
	private static ValueCallback<Uri[]> filePathCallback = null;

	public class MyComporator implements Comparator<SiteData> {
		@Override
		public int compare(SiteData arg0, SiteData arg1) {
			String arg0url =  arg0.getUrl();
			String arg1url =  arg1.getUrl();
			int flag = 0;
			String defaultSite = "";
			// When defaultId is -1, menuUrl_str is not read at all.
			if (defaultId != -1) {
				defaultSite = menuUrl_str[defaultId];
			}


			// An entry whose URL equals the default site, ignoring case, sorts ahead of the other
			// one. The length test is only a quick filter before the full comparison.
			if (arg0url.length() == defaultSite.length() && arg0url.equalsIgnoreCase(defaultSite)) {
				flag = -1;
			}
			else if (arg1url.length() == defaultSite.length() && arg1url.equalsIgnoreCase(defaultSite)) {
				flag = 1;
			}
			else if (flag < 0) {
				flag = -1;
			}
			else {
				flag = 1;
			}


			return  flag;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Each request code is shared by several extensions. Only the first non-null holder in
		// each case gets the result. Unknown codes are ignored.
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
					// An empty grantResults array counts as a denial, the same as any result that
					// is not PERMISSION_GRANTED. Android returns an empty array when the request
					// is cancelled.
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
							final EMDialog dlg = new EMDialog(activity, handler, activity, 3, "エラー", errMsg, 1);
							dlg.postShowDialog();
						}
					} else {
						// 権限付与されなかったので
						final String errMsg = getString(R.string.error_msg9);
						Log.e("WebViewActivity", "WVA0051", errMsg);
						final EMDialog dlg = new EMDialog(activity, handler, activity, 3, "エラー", errMsg, 1);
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
			int action = event.getAction();
	
			// Action 0 compares the new push ID with the stored one. The registration prompt
			// appears only when a non-empty new ID differs from the old one.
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
			// Actions 4 and 5 show the failure dialog only when no new push ID was obtained. The
			// listener is removed first, so it is not called again.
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
			// The notice is keyed by the WebView's hash code. If webView is null, this line
			// throws, and the exception is caught and logged below.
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
		// A second put with the same key replaces the earlier notice.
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

	public class ScreenOffReceiver extends BroadcastReceiver {
		public boolean isOff = false;

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Log.d("WebViewActivity", "ScreenOffReceiver.onReceive is called.");

			isOff = true;
			// ボイス読み込みを終了
			stopVoiceTranslation();
			// The page callback touches the WebView, so it is posted to the UI thread. Voice
			// reading is stopped first.
			activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						// バックグランドコールバック
						callbackBackground();
					}
				}
			);
		}
	}

	public void showToolbar(){
		// The extra thread only posts to handler, and the visibility change runs where handler
		// runs. handler must already be set.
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
        super.onPause();
        cancelvoiceNotification();
    }

    public static void cancelvoiceNotification() {
		// This does nothing when no activity instance exists yet.
		if (activity != null) {
			if (activity.voiceTranslation != null) {
				// ボイス読み込みを終了
				activity.voiceTranslation.cancelvoiceNotification();
			}
		}
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the null check is needed.
		if (screenOffReceiver != null) {
			// ブロードキャストレシーバー登録解除
			unregisterReceiver(screenOffReceiver);
		}
	}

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

	public  void  loadUrlPushNotification(final PushNotificationData index){
		// Both overlay layouts are hidden before loading, so the web page is visible.
		this.selectPageLayout.setVisibility(View.INVISIBLE);
		this.pushInfoListPageLayout.setVisibility(View.INVISIBLE);
		// This resolves the URL from siteList by page ID. The URL is read only after this call.
		this.setPageInfoPushNotificationData(index);
		String url = index.getPushNotificationPageURL();
		if (url != null) {
			// マルチウィンドウがON、かつ、新規ウィンドウを開く、または、ウィンドウが1つも開かれていない場合、新規ウィンドウを開く
			if (KaisakuBrowserActivity.isMultiWindow
					&& (index.getPushNotificationWindow().equals("0")
							|| ((WebViewTabActivity) activity).getWebViewListSize() == 0)) {
				((WebViewTabActivity) activity).addTabCommon();
			}
			// 機能コード
			final String functionCode = index.getPushNotificationFunctionCode();
			// テキストデータ
			final String textData = index.getPushNotificationTextData();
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
		// The selected notification is kept in a static field while the confirmation dialog is
		// shown.
		pushNotificationData = pushInfo;

		String message = "";
		String title = "";
		// Window "0" means a new window; any other value means the current one.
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
		EMDialog dialog = new EMDialog(activity, handler, activity, 29,
				title, message, 3);
		dialog.postShowDialog();
	}

	public void callShowPushInfoListPage() {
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
		for(PushNotificationData index:data){
			setPageInfoPushNotificationData(index);
		}
	}

	public  void  setPageInfoPushNotificationData(PushNotificationData index){
		String pageID = index.getPushNotificationPageID();
		if (pageID != null && pageID.length() > 0) {
			// The first site whose page ID matches supplies both the title and the URL.
			for (SiteData siteDataIndex: this.siteList ) {
				if (pageID.equals(siteDataIndex.getPageId())) {
					index.setPushNotificationPageName(siteDataIndex.getTitle());
					index.setPushNotificationPageURL(siteDataIndex.getUrl());
					break;
				}
			}
		}
		// If there is still no URL, the display name becomes the "not registered" message and the
		// URL stays empty.
		if (index.getPushNotificationPageURL() == null || index.getPushNotificationPageURL().isEmpty()) {
			String message = activity.getString(R.string.push_notification_page_not_registered);
			index.setPushNotificationPageName(message);
		}
	}

	private void loadUrlAppStart(final String url) {
		// 0.1秒スリープしてからロードする
		final Thread thread = new Thread(
	        new Runnable() {
	            @Override
				public void run() {
	            	try {
	    				// The load waits 100 ms, then runs on the UI thread. If the sleep is
	    				// interrupted, the exception is logged and nothing is loaded.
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
		int type = 14;
    	// The download info is kept in a field so that the private downloadFile(boolean) can use
    	// it after the dialog.
    	eMFileDownloadInfo = new EMFileDownloadInfo().setUrl(url)
    												 .setUserAgent(userAgent)
    												 .setContentDisposition(contentDisposition)
    												 .setMimetype(mimetype)
    												 .setContentLength(contentLength);
		// Only the exact, case-sensitive string "application/octet-stream" selects dialog type 15;
		// anything else uses 14. A null mimetype throws here.
		if (mimetype.equals("application/octet-stream")) {
			type = 15;
		}
		emDialog = new EMDialog(activity, handler, activity, 32,
				"", "ファイルをダウンロードしますか？", type);
		emDialog.postShowDialog();
    }
    
    /**
    * ダウンロードの確認ダイアログの表示
    * 
    * @param url download url
     */
    public void confirmFileDownload ( String url ) {
		// This overload always uses dialog type 14, because no MIME type is known.
		int type = 14;
    	eMFileDownloadInfo= new EMFileDownloadInfo().setUrl(url);
		emDialog = new EMDialog(activity, handler, activity, 32,
				"", "ファイルをダウンロードしますか？", type);
		emDialog.postShowDialog();
    }
    

	/**
	 * ファイルダウンロード / 許可拡張子チェック
	 * 
     * @param url download url
     */
	public boolean allowFileExtension(String url) {
		return eMFileDownloader.allowFileExtension(url);
	}
	
	/**
	 * ファイルダウンロード / サーバーへファイルダウンロードの実行
	 * 
	 * @param isShow ダウンロード完了後にファイルを表示する場合 true 
	 */
	private void downloadFile(boolean isShow) {
		// This uses the info from the last confirmFileDownload call, so that call must come first.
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
		return userAgentString;
	}

}
