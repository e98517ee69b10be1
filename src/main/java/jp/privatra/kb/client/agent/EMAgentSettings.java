/*
 * Reads relay settings from the preferences: the agent port, and the entry page built from stored
 * menu data. It also sets a process-wide HTTP proxy.
 */
package jp.privatra.kb.client.agent;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

import jp.privatra.kb.client.common.EntryPage;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * 中継(ローカルエージェント)の設定
 */
public class EMAgentSettings {
	private static final String TAG = "EMAgentSettings";

	/**
	 * 中継のHTTPプロキシポート(route の port、UIの agentPort)
	 */
	public static int getAgentSocketPort() {
		return SharedPreferencesManager.getInt("SHAREDPREFERENCE_NAME_USERINFO", "agentPort", 0);
	}

	/**
	 * 保存されたメニューデータの静的コンテンツ
	 */
	public static EntryPage getEntryPage() {
		JSONObject menu = new JSONObject();
		try {
			// A missing or unparsable menu falls back to an empty object; optJSONArray then
			// returns null and EntryPage stays empty.
			menu = new JSONObject(SharedPreferencesManager.getString("SHAREDPREFERENCE_NAME_KAISAKUBROWSER", "data_menu", "{}"));
		} catch (Exception e) {
			Log.e(TAG, "EMAS0002", e.toString());
		}
		return new EntryPage(menu.optJSONArray("contents"));
	}

	/**
	 * WebViewの通信をプロキシへ向ける(システムプロパティで設定する)
	 */
	public static void setProxy(Activity activity, String host, int port, WebView webView) {
		Log.d(TAG, "[Called] setProxy() " + host + ":" + port);
		// System properties affect every HTTP client in the process that reads them, not only this
		// WebView.
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
}
