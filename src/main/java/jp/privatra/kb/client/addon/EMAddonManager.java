/*
 * Creates the add-ons listed in EMAddonSetting by reflection and passes work to them. Menu
 * callbacks go to every add-on implementing IEMAddonMenu. JavaScript objects from every
 * IEMAddonJavaScript add-on are registered on a given WebView, and add-ons reach the activity
 * through finish.
 */
package jp.privatra.kb.client.addon;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * EMAddonSettingに記載されたアドオンを生成し、メニューとJavaScriptインターフェースの処理を各アドオンに渡す
 */
public class EMAddonManager {

	private static final String TAG = "EMAddonManager";

	/**
	 * Used only by finish.
	 */
	private Activity activity;

	/**
	 * Holds only the add-ons that were created, in the order of ADDON_CLASS_NAMES.
	 */
	private List<EMAddon> addons = new ArrayList<EMAddon>();

	public EMAddonManager(Activity activity) {
		Log.d(TAG, "[Called] EMAddonManager()");
		this.activity = activity;
		// Each name must be a class extending EMAddon with a public constructor taking
		// EMAddonManager. A missing class, wrong type or failing constructor is logged and
		// skipped, so the remaining add-ons still load.
		for (String className : EMAddonSetting.ADDON_CLASS_NAMES) {
			try {
				// アドオンはEMAddonManagerを引数に取るコンストラクタで生成する
				EMAddon addon = (EMAddon) Class.forName(className)
						.getConstructor(EMAddonManager.class).newInstance(this);
				addons.add(addon);
			} catch (Exception e) {
				Log.e(TAG, "EMAM0001", className + " " + e.toString());
			}
		}
	}

	/**
	 * アクティビティを終了する
	 */
	public void finish() {
		Log.d(TAG, "[Called] finish()");
		// WebViewActivityはメニューの終了と同じく、確認・切断・結果9999で終了する
		if (activity instanceof WebViewActivity) {
			((WebViewActivity) activity).appFinish();
		} else {
			activity.finish();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
		Log.d(TAG, "[Called] onCreateOptionsMenu()");
		// The non-short-circuit |= calls every add-on even after one returns true. The result is
		// true if any add-on returned true, and false when none implements the menu.
		boolean result = false;
		for (EMAddon addon : addons) {
			if (addon instanceof IEMAddonMenu) {
				result |= ((IEMAddonMenu) addon).onCreateOptionsMenu(menu, menuinflater);
			}
		}
		return result;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "[Called] onPrepareOptionsMenu()");
		boolean result = false;
		for (EMAddon addon : addons) {
			if (addon instanceof IEMAddonMenu) {
				result |= ((IEMAddonMenu) addon).onPrepareOptionsMenu(menu);
			}
		}
		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "[Called] onOptionsItemSelected()");
		boolean result = false;
		for (EMAddon addon : addons) {
			if (addon instanceof IEMAddonMenu) {
				result |= ((IEMAddonMenu) addon).onOptionsItemSelected(item);
			}
		}
		return result;
	}

	/**
	 * 各アドオンのJavaScriptインターフェースをWebViewに登録する
	 * @param webView 対象のWebView
	 */
	public void addJavascriptInterface(WebView webView) {
		Log.d(TAG, "[Called] addJavascriptInterface()");
		for (EMAddon addon : addons) {
			if (addon instanceof IEMAddonJavaScript) {
				IEMAddonJavaScript js = (IEMAddonJavaScript) addon;
				// Each add-on registers objects 0 to getJavaScritCount() - 1 under the matching
				// names, so a count of 0 registers nothing.
				for (int i = 0; i < js.getJavaScritCount(); i++) {
					webView.addJavascriptInterface(js.getJavaScritObject(i), js.getJavaScritInterfaceName(i));
				}
			}
		}
	}
}
