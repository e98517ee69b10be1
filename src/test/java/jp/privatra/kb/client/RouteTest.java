package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.menu;
import static jp.privatra.kb.client.ScreenSteps.ok;
import static jp.privatra.kb.client.ScreenSteps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jp.privatra.kb.client.crypto.EMSharedPreference;

/** Relay route from the menu: renew, disconnect, change controller. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	@Rule
	public final AppLogin app = new AppLogin();
	private WebViewActivity web;
	private String standIn;
	/** A controller whose every command is answered with {"status": status}. */
	private HttpServer other;
	/**
	 * Volatile because the server's handler thread reads it while the test thread changes it
	 * between requests.
	 */
	private volatile int status;

	@Before
	public void setUp() throws Exception {
		standIn = "localhost:" + app.server.getPort();
		// Put before openWebView, so the screen opens with this setting already in place.
		app.epl().put("e_cr", 1);
		web = app.openWebView();
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		other = HttpServer.create(new InetSocketAddress(0), 0);
		other.createContext("/", ex -> {
			// The body is built again on each request from the current status, so a new value
			// shows in the next answer: status 5 gives {"status":5}.
			byte[] body = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		other.start();
	}

	@After
	public void tearDown() {
		other.stop(0);
	}

	private String controller() throws Exception {
		return prefs("USERINFO").getString("controller", null);
	}

	private void route(String item) throws Exception {
		menu(web, web.getString(R.string.menu_other), web.getString(R.string.menu_connect_routing_info), item);
	}

	private void changeTo(String domain) throws Exception {
		route(web.getString(R.string.menu_connect_change));
		// The domain is typed only once the change dialog is on show; OK then sends it.
		AlertDialog dialog = await("接続切替先のサーバドメインを入力してください。");
		web.getChangeCRDialog().getChangeCREditText().setText(domain);
		ok(dialog);
	}

	@Test
	public void renewDisconnectAndChangeController() throws Exception {
		route(web.getString(R.string.menu_connect_routing_renew));
		ok(await("接続更新に成功しました。"));

		route(web.getString(R.string.menu_connect_disconnect));
		ok(await("接続切断に成功しました。"));
		// A successful disconnect leaves no session id stored.
		assertNull(prefs("USERINFO").getString("sessionId", null));

		String newDomain = "127.0.0.1:" + app.server.getPort();
		changeTo(newDomain);
		await("接続先の切替に成功しました。");
		assertEquals(newDomain, controller());
	}

	/** Each answer of the route command leads to its dialog; 8 asks for a new password. */
	@Test
	public void renewAnswersShowTheirDialogs() throws Exception {
		EMSharedPreference.EMEditer editor = prefs("USERINFO").edit();
		// Points the stored controller at the second server, so the renew commands below get its
		// chosen status.
		editor.putString("controller", "localhost:" + other.getAddress().getPort());
		editor.commit();
		String[][] dialogs = {
				{"2", "接続更新に失敗しました。"},
				{"5", "サーバでエラーが発生しました。"},
				{"9", "クライアント証明書をアプリに取り込み"},
				{"8", "パスワードの有効期限が切れました。"},
				{"7", "ご利用の端末はサーバで利用許可されていない可能性があります。"},
				{"6", "アカウントがロックされました。"}};
		for (String[] d : dialogs) {
			status = Integer.parseInt(d[0]);
			route(web.getString(R.string.menu_connect_routing_renew));
			// The dialog for 8 is closed with its negative button and every other dialog with the
			// positive one.
			ScreenSteps.press(await(d[1]), status == 8 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
			// Only answer 7 is followed by a second dialog, which must be closed before the next
			// round.
			if (status == 7) {
				// 確認後に接続更新の失敗を表示する
				ok(await("接続更新に失敗しました。"));
			}
		}

		app.stop();
		route(web.getString(R.string.menu_connect_disconnect));
		await("接続経路の切断に失敗しました。");
	}

	/** A refused or failed change keeps the old controller; 8 keeps the new one to change the password there. */
	@Test
	public void failedChangeKeepsTheOldController() throws Exception {
		// The current controller typed again is refused before any request is sent.
		changeTo(standIn);
		await("現在接続中のサーバドメインと異なるサーバドメインを入力してください。");

		String fake = "localhost:" + other.getAddress().getPort();
		status = 5;
		changeTo(fake);
		ok(await("サーバでエラーが発生しました。"));
		assertEquals(standIn, controller());
		// 入力した切替先を残したまま切替画面に戻る
		await("接続切替先のサーバドメインを入力してください。");
		assertEquals(fake, web.getChangeCRDialog().getChangeCREditText().getText().toString());

		// Answer 8 keeps the new controller, so the controller read below is the fake one.
		status = 8;
		changeTo(fake);
		assertNotNull(await("パスワードの有効期限が切れました。"));
		assertEquals(fake, controller());
	}
}
