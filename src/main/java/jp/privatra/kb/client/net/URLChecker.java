/*
 * Answers URL policy questions for the browser from data saved in the KAISAKUBROWSER preferences:
 * the access list of allowed host/port pairs and URL prefixes, the extPageWl prefix list, locally
 * stored static contents, and whether a relay session is live. Access data is parsed again from
 * the preferences on every isAccept call, so stored updates apply immediately. Malformed JSON is
 * logged and treated as empty, which accepts nothing.
 */
package jp.privatra.kb.client.net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;

import jp.privatra.kb.client.agent.AgentUtils;
import jp.privatra.kb.client.agent.EMAgentSettings;
import jp.privatra.kb.client.common.ContentsPath;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * URLの判定(保存された access / extPageWl データと静的コンテンツによる)
 */
public class URLChecker {
	private static final String TAG = "URLChecker";

	/**
	 * 端末に保存された静的コンテンツのURLか
	 */
	public static boolean hasContents(String url) {
		for (ContentsPath path : EMAgentSettings.getEntryPage().getPathList()) {
			// The path comparison ignores case, and an entry counts only if its local file exists
			// as a regular file.
			if (path.getPath().equalsIgnoreCase(url) && new File(path.getLocalPath()).isFile()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 中継経由で表示できるURLか(許可ドメインとポート、または許可URLで始まる)
	 */
	public static boolean isAccept(String url) {
		Log.d(TAG, "[Called] isAccept() url=" + url);
		AccessInfo info = getAccessInfo();
		try {
			URL u = new URL(url);
			// ポート指定の無いURLは既定のポート(80、443)
			String port = String.valueOf(u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
			for (AccessInfo.AllowedDomain domain : info.getAllowedDomain()) {
				// The host match ignores case, but the port must equal the stored string exactly.
				if (u.getHost().equalsIgnoreCase(domain.domain) && port.equals(domain.port)) {
					return true;
				}
			}
		} catch (Exception e) {
			// An unparsable URL skips the domain check but still gets the prefix check below.
			Log.d(TAG, "[msg] not URL:" + url);
		}
		// Each allowed prefix is tried on the URL as given and on the form returned by
		// AgentUtils.deleteDefaultPortURL; a match on either accepts.
		String noPortUrl = AgentUtils.deleteDefaultPortURL(url);
		for (String allowed : info.getAllowedURL()) {
			if (url.startsWith(allowed) || noPortUrl.startsWith(allowed)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 中継を通さずに表示できる外部ページか(extPageWl のURLで始まる)
	 */
	public static boolean isAllowedExtPage(String url) {
		Log.d(TAG, "[Called] isAllowedExtPage() url=" + url);
		JSONArray urls = null;
		try {
			urls = new JSONObject(getString("data_extPageWl", "{}")).optJSONArray("urls");
		} catch (Exception e) {
			Log.e(TAG, "URLC0003", e.toString());
		}
		// Matching is a case-sensitive prefix test; a missing urls array gives false.
		for (int i = 0; urls != null && i < urls.length(); i++) {
			if (url.startsWith(urls.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 中継セッションが接続済み(有効時間内)か
	 */
	public static boolean checkSession(String url) {
		Log.d(TAG, "[Called] checkSession() url=" + url);
		String sessionId = SharedPreferencesManager.getString("SHAREDPREFERENCE_NAME_USERINFO", "sessionId", null);
		// Connected means a non-empty stored sessionId whose timer has not passed e_st; the url
		// argument is only logged.
		return sessionId != null && sessionId.length() != 0 && !SessionControler.isOverTime(System.currentTimeMillis());
	}

	private static AccessInfo getAccessInfo() {
		JSONObject data = new JSONObject();
		// The access data version is kept in AccessInfo next to the lists.
		AccessInfo info = new AccessInfo(getString("dataVersion_access", null));
		try {
			data = new JSONObject(getString("data_access", "{}"));
		} catch (Exception e) {
			Log.e(TAG, "URLC0002", e.toString());
		}
		JSONArray domains = data.optJSONArray("domains");
		// Each domains entry is an object with domain and port; each urls entry is a prefix
		// string. optString gives an empty string for a missing field.
		for (int i = 0; domains != null && i < domains.length(); i++) {
			JSONObject domain = domains.optJSONObject(i);
			info.addAllowedDomain(domain.optString("domain"), domain.optString("port"));
		}
		JSONArray urls = data.optJSONArray("urls");
		for (int i = 0; urls != null && i < urls.length(); i++) {
			info.addAllowedURL(urls.optString(i));
		}
		return info;
	}

	private static String getString(String key, String defValue) {
		return SharedPreferencesManager.getString("SHAREDPREFERENCE_NAME_KAISAKUBROWSER", key, defValue);
	}
}
