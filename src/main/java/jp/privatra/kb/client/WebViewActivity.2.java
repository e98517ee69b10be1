package jp.privatra.kb.client;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.event.EventNotice;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.push.notificationlist.PushNotificationAdapter;
import jp.privatra.kb.client.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;
import jp.privatra.kb.client.util.PrintUtil;
import jp.privatra.kb.client.util.WebViewUtil;
import jp.privatra.kb.client.webkit.EMDownloadListener;
import jp.privatra.kb.client.webkit.EMWebChromeClient;
import jp.privatra.kb.client.webkit.EMWebSettings;
import jp.privatra.kb.client.webkit.EMWebTabChromeClient;
import jp.privatra.kb.client.webkit.EMWebViewClient;
import jp.privatra.kb.client.webkit.EMWebViewClientLollipop;

public class WebViewActivity extends CommonActivity implements
		EMOnClickListener, PushEventListener {

	protected static WebView webView = null;
	protected static WebViewActivity activity = null;
	static Handler handler = null;
	public static int pl = 0;
	public static int ms = 0;
	public static int kt = 0;
	public static int hm = 0;
	public static int cr = 0;

	private static boolean isClearCache = false;

	private VoiceTranslation voiceTranslation;

	FrameLayout mainLayout = null;
	LinearLayout pushInfoListPageLayout = null;
	LinearLayout selectPageLayout = null;
	static FrameLayout webPageFrameLayout;
	View WebPageLayout = null;

	private String[] menuList_str = null;
	private String[] menuUrl_str = null;
	private String[] pageId_str = null;

	private SitedataAdapter siteAdapter = null;
	private ArrayList<SiteData> siteList = null;
	private ListView siteView = null;
	private LinearLayout layout = null;

	private int defaultId = -1;

	private String[] menuVisible_str = null;

	boolean existsEntryPage = false;

	private class KeyEventSender extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			Instrumentation ist = new Instrumentation();
			Integer integer = params[0];
			ist.sendKeyDownUpSync(integer);
			return null;
		}
	}

	void connectSessionLoadUrl(final String url) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (checkNetWorkConnected()) {
					try {
						ExecutorService e = Executors.newSingleThreadExecutor();
						Future<Boolean> future = e
								.submit(new BackgroundChangeThread());

						if (future.get(600000, TimeUnit.MILLISECONDS)) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WebViewActivity.webView.loadUrl(url);
								}
							});
						} else {
							enableRequestCancel();
						}
					} catch (Exception e) {
						Log.e("WebViewActivity", "WVA0001", "[msg] Exception:"
								+ e.toString());
						enableRequestCancel();

						EMDialog d = new EMDialog(activity, handler, activity,
								3, "エラー",
								"ページ遷移中にエラーが発生しました。",
								1);
						d.postShowDialog();
					}
				} else {
					enableRequestCancel();
					EMDialog dialog = new EMDialog(activity, handler, activity,
							3, "接続エラー",
							"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
							1);
					dialog.postShowDialog();
				}
			}
		};
		new Thread(r).start();
	}

	void connectSessionLoadPDF(final String url) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (checkNetWorkConnected()) {
					try {
						ExecutorService e = Executors.newSingleThreadExecutor();
						Future<Boolean> future = e
								.submit(new BackgroundChangeThread());

						if (future.get(600000, TimeUnit.MILLISECONDS)) {
							Intent intent = new Intent(activity,
									PdfRendererActivity.class);
							intent.putExtra("pdf_renderer_url", url);
							activity.startActivity(intent);
						} else {
							enableRequestCancel();
						}
					} catch (Exception e) {
						Log.e("WebViewActivity", "WVA0001", "[msg] Exception:"
								+ e.toString());
						enableRequestCancel();

						EMDialog d = new EMDialog(activity, handler, activity,
								3, "エラー",
								"ページ遷移中にエラーが発生しました。",
								1);
						d.postShowDialog();
					}
				} else {
					enableRequestCancel();
					EMDialog dialog = new EMDialog(activity, handler, activity,
							3, "接続エラー",
							"圏外のため通信できません。\n電波状況の良い場所でご利用下さい。",
							1);
					dialog.postShowDialog();
				}
			}
		};
		new Thread(r).start();
	}

	public static void clearHttpAuthUsernamePassword() {

		if (activity != null) {
			WebViewDatabase wvdb = WebViewDatabase.getInstance(activity);
			wvdb.clearHttpAuthUsernamePassword();
		} else {
			Log.i("WebViewActivity", "activity is null.");
		}
	}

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

		Log.d("WebViewActivity", "[Called] setWebPage()");
		int resource = 0;

		try {
			EMSharedPreference sp = SharedPreferencesManager
					.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
			pl = sp.getInt("e_pl", 0);
			ms = sp.getInt("e_ms", 0);
			kt = sp.getInt("e_kt", 0);
			hm = sp.getInt("e_hm", 0);
			cr = sp.getInt("e_cr", 0);
		} catch (Exception e) {
			Log.e("WebViewActivity", "WVA0002", e.toString());
		}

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
		webPageFrameLayout = (FrameLayout) findViewById(R.id.container_main);

		// WebViewの取得
		webView = (WebView) findViewById(R.id.web_view);
		((MainApplication) getApplication()).setWebView(webView);

		// 必ずHTTP認証情報を破棄
		clearHttpAuthUsernamePassword();

		// セッションCookieの削除
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();

		LinearLayout baseLayout = (LinearLayout) findViewById(R.id.menubar_base);
		findViewById(R.id.webview).setVisibility(View.VISIBLE);

		// レイアウト制御
		if (ms == 0) {
			findViewById(R.id.back_button).setVisibility(View.VISIBLE);
			findViewById(R.id.forword_button).setVisibility(View.VISIBLE);
		} else {
			baseLayout.removeView(findViewById(R.id.back_layout));
			baseLayout.removeView(findViewById(R.id.forword_layout));
		}

		if (hm == 0 || hm == 1) {
			findViewById(R.id.page_button).setVisibility(View.VISIBLE);
		} else {
			baseLayout.removeView(findViewById(R.id.page_layout));
		}

		if (!KaisakuBrowserActivity.isMultiWindow) {
			baseLayout.removeView(findViewById(R.id.tab_layout));
		}

		if (pl != 2) {
			findViewById(R.id.menubar_top).setVisibility(View.VISIBLE);
		}

		this.setMenuBarOnClickListener();

		// WebViewプロパティの設定
		setWebViewSetting(webView);
	}

	static void setWebViewSetting(WebView webView) {
		// WebViewプロパティの設定
		EMWebViewClient emWebViewClient = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			emWebViewClient = new EMWebViewClient(activity, handler);
		} else {
			emWebViewClient = new EMWebViewClientLollipop(activity, handler);
			webView.setDownloadListener(new EMDownloadListener(activity));
		}
		webView.setWebViewClient(emWebViewClient);

		if (!isClearCache) {
			webView.clearCache(true);
			isClearCache = true;
		}

		webView.setVerticalScrollbarOverlay(true);

		WebSettings webSettings = webView.getSettings();
		EMWebSettings.setWebSetting(activity, webSettings);

		EventNotice eventNotice = new EventNotice(activity, webView,
				emWebViewClient);
		addEventNotice(webView.hashCode(), eventNotice);

		if (KaisakuBrowserActivity.isMultiWindow
				&& Build.VERSION.SDK_INT != 19) {
			webView.setWebChromeClient(new EMWebTabChromeClient());
			webSettings.setSupportMultipleWindows(true);
		} else {
			webView.setWebChromeClient(new EMWebChromeClient());
		}

		// プロキシ設定
		setProxy(webView);

		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startScreenLock();
				return true;
			}
		});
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

		webView.requestFocus(View.FOCUS_DOWN);

		// add Javascript Interface
		webView.addJavascriptInterface(KaisakuWebSqlDatabase.getInstance(activity, webView), "_kaisaku");

		webView.addJavascriptInterface(new KaisakuCamera(activity, webView), "_kaisaku_camera");
		webView.addJavascriptInterface(new KaisakuBluetooth(activity, webView, handler), "_kaisaku_ble");

		webView.addJavascriptInterface(new AppliCall(activity, webView), "_appli_call");
		webView.addJavascriptInterface(new FileSelector(activity, webView), "_file_select");
		webView.addJavascriptInterface(new ImageEditor(activity, webView), "_image_edit");

		webView.addJavascriptInterface(new KaisakuSenderJavascriptInterface(activity, webView, handler), "_kaisaku_sender");
		webView.addJavascriptInterface(new MediaManagerIF(activity, webView), "_kaisaku_mm");
		webView.addJavascriptInterface(KaisakuA3BJavascriptInterface.getInstance(), "_kaisaku_a3b");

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

		WebView.setWebContentsDebuggingEnabled((webView.getContext()
				.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

	}

	private void setMenuBarOnClickListener() {
		if (ms == 0) {
			findViewById(R.id.back_button).setEnabled(false);
			findViewById(R.id.back_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Log.d("WebViewActivity",
									"[Called] webView.goBack()");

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

						if (Build.VERSION.SDK_INT >= 33) {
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

		Log.d("WebViewActivity", "[Called] setSelectPage()");
		int menuList_length = menuList_str.length;

		// メニューリスト登録ページ
		selectPageLayout = new LinearLayout(this);
		siteView = new ListView(this);
		siteList = new ArrayList<SiteData>();

		if (existsEntryPage) {
			for (int count = 0; count < menuList_length; count++) {
				if (menuVisible_str[count] != null) {
					if (menuVisible_str[count].equals("1")) {
						SiteData siteData = new SiteData();
						siteData.setTitle(menuList_str[count]);
						siteData.setUrl(menuUrl_str[count]);
						siteData.setPageId(pageId_str[count]);
						siteList.add(siteData);
					}
				}
			}
		}

		siteAdapter = new SitedataAdapter(this, R.layout.selectpage, siteList);
		siteView.setAdapter(siteAdapter);
		siteView.setDividerHeight(1);

		// レイアウトの取得
		selectPageLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.selectpage, null);
		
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

		selectPageLayout.setVisibility(View.INVISIBLE);

	}

	/**
	 * 通知ページレイアウト生成
	 * 
	 */
	private void setPushInfoListPage() {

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
		final int count = pushInfoListPageLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = pushInfoListPageLayout.getChildAt(i);

			if (v.getId() == R.id.pushinfo_list) {
				pushInfoListView = (ListView) v;
				break;
			}
		}

		PushNotificationAdapter siteAdapter = new PushNotificationAdapter(this,
				R.layout.push_notification_rowdata, rowDataList);
		pushInfoListView.setAdapter(siteAdapter);
		pushInfoListView.setDividerHeight(1);

		mainLayout.addView(pushInfoListPageLayout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

		pushInfoListPageLayout.setTag(pushInfoListView);
		pushInfoListPageLayout.setVisibility(View.INVISIBLE);
	}

	void setHomeId(SiteData siteData) {
		defaultId = -1;

		if (siteData != null) {
			String setPageId = siteData.getPageId();
			int length = pageId_str.length;
			for (int count = 0; count < length; count++) {
				if (pageId_str[count].equals(setPageId)) {
					defaultId = count;
					break;
				}
			}
		}
		setDefoultPage(defaultId);
	}

}
