/*
 * Adds multiple windows to the single-WebView screen it extends. Each window is a LinearLayout
 * wrapping one WebView, stacked in webPageFrameLayout and kept in webViewList in opening order.
 * showWindow makes one window visible, raises it and points the inherited webView field at it, so
 * inherited code acts on the active window. The tab button opens a preview list from which a
 * window is chosen or closed, and closing may first ask for confirmation. Once every window is
 * closed the page list is shown, and the next loadUrl opens a new window.
 */
package jp.privatra.kb.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.privatra.kb.client.dialog.EMDialog;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;
import jp.privatra.kb.client.webkit.EMWebViewClient;
import jp.privatra.kb.client.webkit.WindowPreviewListAdapter;

/**
 * マルチウィンドウ(KB e_mw が 1)のWebViewActivity.
 * WebViewを1つずつLinearLayoutに入れてcontainer_mainに重ね、アクティブな1つだけを表示する。
 */
public class WebViewTabActivity extends WebViewActivity {
	private static final String TAG = "WebViewTabActivity";

	/** ウィンドウを閉じる確認ダイアログ(WebViewActivityのIDと重ならないこと) */
	private static final int DIALOG_ID_WINDOW_CLOSE = 40;

	/**
	 * Set before super.onCreate so that code run during the parent's setup can already find this
	 * instance.
	 */
	private static WebViewTabActivity tabActivity = null;

	/** ウィンドウ一覧(各LinearLayoutの子0がWebView) */
	private List<LinearLayout> webViewList = new ArrayList<LinearLayout>();
	/** 確認ダイアログで閉じる対象 */
	private int closePosition = -1;

	/**
	 * Kept so that hideTabView can dismiss it.
	 */
	private AlertDialog tabDialog = null;
	/**
	 * Kept so that closeWindow can refresh the open preview list.
	 */
	private WindowPreviewListAdapter previewAdapter = null;

	public static WebViewTabActivity getWebViewTabActivity() {
		return tabActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		tabActivity = this;
		super.onCreate(savedInstanceState);
		// The parent may finish during its own onCreate, and in that case the window setup below
		// is skipped.
		if (isFinishing()) {
			return;
		}
		// レイアウトのWebViewを1つ目のウィンドウにする
		webPageFrameLayout.removeView(webView);
		// The WebView from the layout is taken out of the frame and rewrapped, so it becomes
		// window 0 like every later window.
		addWindow(webView);

		findViewById(R.id.tab_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "[Called] showTabView()");
				setProxy();
				showTabView();
				startScreenLock();
			}
		});
	}

	/**
	 * 新しいウィンドウを開いてアクティブにする
	 * @return 追加したWebView
	 */
	public WebView addTabCommon() {
		Log.d(TAG, "[Called] addTabCommon()");
		// addWindow runs first, so webView already points at the new view when the settings are
		// applied.
		WebView newWebView = new WebView(this);
		addWindow(newWebView);
		setWebViewSetting(newWebView);
		return newWebView;
	}

	private void addWindow(WebView view) {
		// webViewList holds this wrapper, and the wrapper is what gets shown, hidden or removed.
		// The WebView stays its child 0.
		LinearLayout layout = new LinearLayout(this);
		layout.addView(view, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webPageFrameLayout.addView(layout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webViewList.add(layout);
		// The new window is last in the list and becomes the active one.
		showWindow(webViewList.size() - 1);
	}

	/**
	 * 指定位置のウィンドウだけを表示し、webViewをそのWebViewにする
	 */
	private void showWindow(int position) {
		for (int i = 0; i < webViewList.size(); i++) {
			// Hidden windows are made INVISIBLE rather than GONE, so they stay laid out at full
			// size, which getWebViewPreview needs to draw them.
			webViewList.get(i).setVisibility(i == position ? View.VISIBLE : View.INVISIBLE);
		}
		LinearLayout layout = webViewList.get(position);
		// Moves the chosen wrapper to the top of the frame's drawing order.
		layout.bringToFront();
		// Every inherited method that uses webView now works on this window.
		webView = (WebView) layout.getChildAt(0);
		((MainApplication) getApplication()).setWebView(webView);

		// 戻る・進むボタンをこのウィンドウの履歴に合わせる
		EMWebViewClient.setHistoryButtons(this, webView);
	}

	private void showTabView() {
		ListView listView = new ListView(this);
		// A new adapter is built over the live list each time, so it always reflects the current
		// windows.
		previewAdapter = new WindowPreviewListAdapter(this, R.layout.window_preview_list_item, webViewList);
		listView.setAdapter(previewAdapter);
		tabDialog = new AlertDialog.Builder(this).setView(listView).create();
		tabDialog.show();
	}

	public void hideTabView() {
		Log.d(TAG, "[Called] hideTabView()");
		if (tabDialog != null && tabDialog.isShowing()) {
			tabDialog.dismiss();
		}
	}

	/**
	 * WebViewの画像(プレビュー用)。大きさが未確定の場合はnull
	 */
	public Bitmap getWebViewPreview(WebView view) {
		// A view not yet laid out has zero size, and a bitmap cannot be created with a zero
		// dimension.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return null;
		}
		// ARGB_8888 takes four bytes per pixel, so a 1080 by 1920 window makes a bitmap of
		// 8,294,400 bytes.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void onClickWindowPreview(int position) {
		Log.d(TAG, "[Called] onClickWindowPreview(" + position + ")");
		showWindow(position);
		hideTabView();
	}

	public void onClickWindowClose(int position) {
		Log.d(TAG, "[Called] onClickWindowClose(" + position + ")");
		// The preference is off by default. When it is on, the position is saved and closing waits
		// for a positive answer in onDialogButtonClicked.
		if (SharedPreferencesManager.getBoolean("windowCloseConfirm_enabled", false)) {
			closePosition = position;
			EMDialog dialog = new EMDialog(activity, handler, activity, DIALOG_ID_WINDOW_CLOSE,
					"確認", "ウィンドウを閉じますか？", 3);
			dialog.postShowDialog();
		} else {
			closeWindow(position);
		}
	}

	private void closeWindow(int position) {
		// The window is removed from the list and the frame before its WebView is destroyed. Its
		// event notices are deleted using the WebView's hash code.
		LinearLayout layout = webViewList.remove(position);
		WebView closeWebView = (WebView) layout.getChildAt(0);
		webPageFrameLayout.removeView(layout);
		deleteEventNotice(closeWebView.hashCode());
		closeWebView.destroy();

		if (webViewList.isEmpty()) {
			// ウィンドウが無くなったらページ一覧を表示する(次のloadUrlで新しいウィンドウを開く)
			hideTabView();
			showSelectPage();
			// Returns before showWindow, which would fail on an empty list.
			return;
		}
		if (closeWebView == webView) {
			// This runs only when the active window closed. The window that moved into its index
			// becomes active, or the new last one if there is none. Closing index 2 of 3 gives
			// min(2, 1) = 1, and closing index 0 gives index 0, formerly window 1.
			showWindow(Math.min(position, webViewList.size() - 1));
		}
		if (previewAdapter != null) {
			previewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 表示中のウィンドウの位置(ウィンドウが無い場合-1)
	 */
	public int getActiveWindowPosition() {
		// The active WebView's parent is its wrapper, so the wrapper's index is the window's
		// position. A wrapper no longer in the list gives -1.
		return webViewList.indexOf(webView.getParent());
	}

	public int getWebViewListSize() {
		return webViewList.size();
	}

	@Override
	void loadUrl(String url_str) {
		// 全ウィンドウを閉じた後は新しいウィンドウに表示する
		if (webViewList.isEmpty()) {
			// After all windows were closed a new one is opened first, so the inherited load has a
			// live webView to use.
			addTabCommon();
		}
		super.loadUrl(url_str);
	}

	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		// Only the close confirmation is handled here. A negative answer leaves the window open,
		// and all other dialog ids go to the parent.
		if (dialogid == DIALOG_ID_WINDOW_CLOSE) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				closeWindow(closePosition);
			}
		} else {
			super.onDialogButtonClicked(dialog, which, dialogid);
		}
	}
}
