package jp.privatra.kb.client;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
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
import jp.privatra.kb.client.agent.EMAgentSettings;
import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.dialog.EMOnClickListener;
import jp.privatra.kb.client.net.EntryPageInfo;
import jp.privatra.kb.client.net.EntryPageList;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.push.PushEventListener;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.util.Log;

public class WebViewActivity extends CommonActivity implements EMOnClickListener, PushEventListener {

	/**
	 * Static, so every static helper here works on the most recently stored WebView and activity.
	 */
	protected static WebView webView = null;

	protected static WebViewActivity activity = null;

	static Handler handler = null;
	private EMDialog ChangeCRDialog;

	// ファイル選択用
	private static ValueCallback<Uri[]> filePathCallback;
	private BrotherPrint brotherPrint;
	private KaisakuBluetooth kaisakuBluetooth;
	private KaisakuGPS kaisakuGPS;

	private String[] menuList_str = null;
	private String[] menuUrl_str = null;
	private String[] pageId_str = null;
	private int defaultId = -1;
	private String[] menuVisible_str = null;

	private RelayServerControler controler = null;

	boolean existsEntryPage = false;

	/**
	 * Starts as true, so callers see the page as finished until loading clears this flag.
	 */
	private boolean isFinished = true;

	/**
	 * 接続経路を別スレッドで更新し、結果に応じてダイアログを表示する。
	 */
	private void renewConnectRouting(){
		Log.d("WebViewActivity", "[Called] renewConnectRouting()");
		// This runs on a new thread because updating the route goes over the network. Dialogs are
		// therefore posted, not shown directly.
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
					// Status codes 6, 1, 4 and 3 are only logged and show no dialog. Only 8 opens
					// the password change screen.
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
						EMDialog dialog = new EMDialog(activity, handler, activity, 3, "エラー", "接続更新に失敗しました。", 2);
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
						dialog = new EMDialog(activity, handler, activity, 3, "エラー", "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。", 2);
						dialog.postShowDialog();
						break;
					case 5:
						Log.i("WebViewActivity", "UPDATE_STATUS_SYSTEMERROR");
						dialog = new EMDialog(activity, handler, activity, 3, "サーバエラー", "サーバでエラーが発生しました。また"
								+ "はサーバメンテナンス中の可能性があります。\n"
								+ "管理者に問い合わせてください。", 2);
						dialog.postShowDialog();
						break;
					case 7:
						Log.i("WebViewActivity", "UPDATE_STATUS_TIERROR");
						dialog = new EMDialog(activity, handler, activity, 14, "認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
						dialog.postShowDialog();
						break;
					case 3:
						Log.i("WebViewActivity", "UPDATE_STATUS_USER_CANSEL");
						break;
					}
				}else{
					// When there is no connection, updateConnectRoute is never called.
					EMDialog dialog = new EMDialog(activity, handler, activity, 9, "接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。", 1);
					dialog.postShowDialog();
				}
			}
		};
		new Thread( r ).start();
	}

	/**
	 * Disconnects on a background thread and reports success or failure in a posted dialog. When
	 * offline, it shows the same no-signal dialog as renewConnectRouting.
	 */
	private void disconnectRouting(){
		Log.d("WebViewActivity", "[Called] disconnectRouting()");
		Runnable r = new Runnable() {
			// ネットワーク接続先の切断
			public void run() {
				if( checkNetWorkConnected() ){
					// 接続経路切断
					if( controler.disconnect(true) ){
						// 処理成功
						EMDialog dialog = new EMDialog(activity, handler, activity, 7, "切断完了", "接続切断に成功しました。", 1);
						dialog.postShowDialog();
					}else{
						// 切断失敗
						EMDialog dialog = new EMDialog(activity, handler, activity, 7, "エラー", "接続経路の切断に失敗しました。", 1);
						dialog.postShowDialog();
					}
				}else{
					EMDialog dialog = new EMDialog(activity, handler, activity, 9, "接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。", 1);
					dialog.postShowDialog();
				}
			}
		};
		new Thread( r ).start();
	}

	public void showChangeConnectRouting(){
		Log.d("WebViewActivity", "[Called] showChangeConnectRouting()");
		ChangeCRDialog = new EMDialog(activity, handler, activity, 30, "接続先切替", "接続切替先のサーバドメインを入力してください。", 13);
		ChangeCRDialog.postShowDialog();
	}

	/**
	 * Same dialog as the overload without arguments, but it reuses the given input field.
	 */
	public void showChangeConnectRouting(EditText changeCREditText){
		Log.d("WebViewActivity", "[Called] showChangeConnectRouting(EditText)");
		ChangeCRDialog = new EMDialog(activity, handler, activity, 30, "接続先切替", "接続切替先のサーバドメインを入力してください。", 13);
		ChangeCRDialog.setChangeCREditText(changeCREditText);
		ChangeCRDialog.postShowDialog();
	}

	private void setUpdateData(){
		Log.d("WebViewActivity", "[Called] setUpdateData()");
		EntryPageList currentEPList = Authentication.getAuthentication().getCurrentEPList();

		String[] IDList = currentEPList.getEntryPageList();
		int entryPageList_len = currentEPList.count();
		String[] title = new String[entryPageList_len];
		String[] url =  new String[entryPageList_len];
		String[] pageId =  new String[entryPageList_len];
		String[] visible =  new String[entryPageList_len];
		final String VISIBLE = "1";

		existsEntryPage = false;

		// The arrays keep the list's indexes. An entry missing its title, URL or visibility stays
		// null in every array, so later readers must expect null slots.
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
				// Only the value "1" counts as visible. existsEntryPage is true if at least one
				// complete entry is visible.
				if (visible[count].equals(VISIBLE)){
					existsEntryPage = true;
				}
			}
		}

		// デフォルトページＩＤの変更
		int newDefaultId =  Authentication.getAuthentication().getDefaultPage();
		// A default page from the server always wins. Otherwise the previous default is found
		// again by its URL, since its index can move when the list changes.
		if (newDefaultId >= 0){
			defaultId = newDefaultId;
		} else if (defaultId >= 0){
			// This still reads the old menu, so it must run before menuUrl_str is replaced below.
			// If no URL matches, defaultId stays at -1.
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

		menuList_str = title;
		menuUrl_str = url;
		pageId_str = pageId;
		menuVisible_str = visible;
	}
	
	/**
	 * Returns false when there is no active network, and also when a network exists but is not
	 * connected.
	 */
	public boolean checkNetWorkConnected(){
		Log.d("WebViewActivity", "[Called] checkNetWorkConnected()");
    	boolean result = false;
    	ConnectivityManager cm  = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		 NetworkInfo nInfo = cm.getActiveNetworkInfo();
		 if(nInfo != null) {
			 result =  nInfo.isConnected();
		 }
		return result;
	}

	private KaisakuCamera kaisakuCamera;			// カメラ
	private KaisakuCamera kaisakuCameraPermission;
	public void setKaisakuCamera(KaisakuCamera aKaisakuCamera) {
		this.kaisakuCamera = aKaisakuCamera;
	}

	private AppliCall appliCall;	// 外部アプリの起動
	public void setAppliCall(AppliCall aAppliCall) {
		this.appliCall = aAppliCall;
	}

	private FileSelector fileSelector;				// ファイル選択
	private FileSelectorV2 fileSelectorV2;
	public void setFileSelector(FileSelector aFileSelector) {
		this.fileSelector = aFileSelector;
	}

	private ImageEditor imageEditor;			// 画像加工
	public void setImageEditor(ImageEditor imageEditor) {
		this.imageEditor = imageEditor;
	}

	private KaisakuCameraV2 kaisakuCameraV2;
	private KaisakuCameraV2 kaisakuCameraV2Permission;
	public void setKaisakuCameraV2(KaisakuCameraV2 kaisakuCameraV2) {
		this.kaisakuCameraV2 = kaisakuCameraV2;
	}

	private ImageEditorV2 imageEditorV2;
	public void setImageEditorV2(ImageEditorV2 imageEditorV2) {
		this.imageEditorV2 = imageEditorV2;
	}
	private ImageEditorV3 imageEditorV3;
	public void setImageEditorV3(ImageEditorV3 imageEditorV3) {
		this.imageEditorV3 = imageEditorV3;
	}

	public void setFileSelectorV2(FileSelectorV2 fileSelectorV2) {
		this.fileSelectorV2 = fileSelectorV2;
	}

	private BarcodeReader barcodeReader;		// バーコードリーダ
	private BarcodeReader barcodeReaderPermission;
	public void setBarcodeReader(BarcodeReader barcodeReader) {
		this.barcodeReader = barcodeReader;
	}

	private BarcodeReaderV3 barcodeReaderV3;
	private BarcodeReaderV3 barcodeReaderV3Permission;
	public void setBarcodeReaderV3(BarcodeReaderV3 barcodeReaderV3) {
		this.barcodeReaderV3 = barcodeReaderV3;
	}

	private VoiceTranslation voiceTranslation;	// 音声認識
	private VoiceTranslation kaisakuVoice;
	public void setVoiceTranslation(VoiceTranslation voiceTranslation) {
		this.voiceTranslation = voiceTranslation;
	}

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
    	Log.d("WebViewActivity", "onActivityResult()");
 		// ファイル選択の結果
        if (requestCode == 1234567895){
    		// The chooser callback is completed exactly once and then cleared. A cancelled or
    		// failed pick sends null, so the page is not left waiting. Any other request code goes
    		// to the device add-ons in order, and the first one that returns true consumes the
    		// result.
    		if(filePathCallback != null) {
    			if (resultCode == Activity.RESULT_OK) {
    				Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
    				filePathCallback.onReceiveValue(result);
    			} else {
    				filePathCallback.onReceiveValue(null);
    			}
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

				// The result is placed inside a single-quoted JavaScript string, so both quote
				// kinds and control characters must be escaped. For example, the input it's "ok"
				// becomes it\'s \"ok\". A null result throws before anything is loaded.
				String execCallbackJavascript = "javascript:HBS.DB." + callback + "('" + tmp + "');";
				webView.loadUrl(execCallbackJavascript);
			}
		};
		// Posted to the handler so that the WebView is only touched from the handler's thread,
		// never from the calling thread.
		handler.post( r );
	}

	/**
	 * 画面が完全に読み込まれたか。
	 * @return true : 完全に読み込まれた
	 */
	public boolean isLoadUrlFinished() {
		return this.isFinished;
	}

	public void isLoadUrlFinished(final boolean isFinished) {
		this.isFinished = isFinished;
	}

	/**
	 * webViewにローカルエージェント経由のプロキシを設定する
	 */
	public void setProxy(){
		// WebView traffic goes through the local agent on this device, using the agent's current
		// socket port.
		EMAgentSettings.setProxy(this, "localhost", EMAgentSettings.getAgentSocketPort(), webView);
	}

	public static void setProxy(WebView webView){
		// Uses the static activity, so this only works after an instance has been stored there.
		EMAgentSettings.setProxy(activity, "localhost", EMAgentSettings.getAgentSocketPort(), webView);
	}

}
