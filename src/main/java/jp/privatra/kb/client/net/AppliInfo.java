/*
 * Holds a version string and the list of allowed app entries, appended in call order with
 * duplicates kept; getAllowedApp returns them as a new array, empty if none were added.
 */
package jp.privatra.kb.client.net;

import java.util.ArrayList;

import jp.privatra.kb.client.util.Log;

/**
 * 外部アプリ起動情報
 * 
 */
public class AppliInfo {
	/** ログ タグ */
	private static final String TAG = "AppliInfo";

	private String version = null;

	private ArrayList<String> allowedAppList = null;

	public AppliInfo(String version) {
		this.version = version;
		allowedAppList = new ArrayList<String>();
	}

	/**
	 * 許可リストを追加する
	 * 
	 * @param app
	 */
	public void addAllowedApp(String app) {
		Log.d(TAG, "[Called] addAllowedApp(app=" + app + ")");
		// There is no check for null or repeats, so every call adds exactly one entry.
		allowedAppList.add(app);
	}

	/**
	 * ホワイトリスト
	 * 
	 * @return
	 */
	public String[] getAllowedApp() {
		Log.d(TAG, "[Called] getAllowedApp()");
		return allowedAppList.toArray(new String[0]);
	}

	/**
	 * バージョンを取得する
	 * 
	 * @return
	 */
	public String getVersion() {
		Log.d(TAG, "[Called] getVersion()");
		return version;
	}
}
