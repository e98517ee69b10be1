/*
 * Sends commands to the controller and parses the reply. post puts the user, terminal and token
 * values in the JSON body, and postBytes puts them in the query string. Both paths go through
 * send, which allows 10 seconds to connect and 30 seconds to read. Every HTTP status other than
 * 200 becomes an IOException, so a caller gets either a parsed object or an exception.
 */
package jp.privatra.kb.client.agent;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.FileUtil;
import jp.privatra.kb.client.util.Log;

/**
 * 管理サーバ(コントローラ)への送信.
 * http://&lt;UIの controller&gt;/kb/&lt;command&gt; へPOSTし、JSONの応答を返す。
 */
public class ConnectTo {
	private static final String TAG = "ConnectTo";

	private static final String SP_USERINFO = "SHAREDPREFERENCE_NAME_USERINFO";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 通信は画面を使わないため、Activityは保持しない
	 */
	public static void setActivity(Activity act) {
		Log.d(TAG, "[Called] setActivity()");
	}

	/**
	 * JSONを送信する。uid, tid, token が無ければUIの値を加える
	 */
	public static JSONObject post(String command, JSONObject body) throws IOException, JSONException {
		Log.d(TAG, "[Called] post() command=" + command);
		// Each pair maps a body field to its preference key. Fields already in the body are kept,
		// and the body object passed in is modified in place. getString passes "" as the fallback
		// for a missing preference.
		String[][] keys = {{"uid", "userId"}, {"tid", "terminalId"}, {"token", "token"}};
		for (String[] key : keys) {
			if (!body.has(key[0])) {
				body.put(key[0], getString(key[1]));
			}
		}
		return send(command, "", "application/json; charset=UTF-8", body.toString().getBytes("UTF-8"));
	}

	/**
	 * バイト列を送信する(ログ送信)。uid, tid, token はクエリに付ける
	 */
	public static JSONObject postBytes(String command, byte[] data) throws IOException, JSONException {
		Log.d(TAG, "[Called] postBytes() command=" + command);
		// Each value is URL-encoded, e.g. a terminal id "a b" becomes tid=a+b.
		String query = "?uid=" + URLEncoder.encode(getString("userId"), "UTF-8")
				+ "&tid=" + URLEncoder.encode(getString("terminalId"), "UTF-8")
				+ "&token=" + URLEncoder.encode(getString("token"), "UTF-8");
		return send(command, query, "application/octet-stream", data);
	}

	private static JSONObject send(String command, String query, String contentType, byte[] data)
			throws IOException, JSONException {
		URL url = new URL("http://" + getString("controller") + "/kb/" + command + query);
		// コントローラへはプロキシを通さない
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int code = conn.getResponseCode();
			// The reply body is read only after a 200 response; any other code throws before
			// reading, with the code and command in the message.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + command);
			}
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			FileUtil.copy(conn.getInputStream(), res);
			// A reply that is not a JSON object throws JSONException. disconnect in the finally
			// block runs on the success path and on every exception.
			return new JSONObject(res.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	private static String getString(String key) {
		return SharedPreferencesManager.getString(SP_USERINFO, key, "");
	}
}
