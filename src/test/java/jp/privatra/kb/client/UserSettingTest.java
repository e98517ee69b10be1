package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.answer;
import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.idleUntil;
import static jp.privatra.kb.client.ScreenSteps.menuKey;
import static jp.privatra.kb.client.ScreenSteps.ok;
import static jp.privatra.kb.client.ScreenSteps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client.push.PushUtil;

/** Update of the user data, and the data refresh. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {

	@Rule
	public final AppLogin app = new AppLogin();
	private WebViewActivity web;

	@Before
	public void setUp() throws Exception {
		web = app.openWebView();
	}

	@Test
	public void changedMenuIsListedAndStoredOnceConfirmed() throws Exception {
		JSONObject menu = app.server.getSettings().getJSONObject("menu");
		// Raising the version from the stored "1" makes the menu count as changed; making page 2
		// visible is expected to give a list of 3 pages below.
		menu.put("version", "2");
		menu.getJSONObject("data").getJSONArray("pages").getJSONObject(2).put("visible", "1");

		menuKey(web, web.getString(R.string.menu_user_setting_update));
		AlertDialog ask = await("直ちに更新しますか？");
		assertEquals("ページ一覧\n\n直ちに更新しますか？", shadowOf(ask).getMessage().toString());
		// Nothing is stored while the question is on show.
		assertEquals("1", kb("dataVersion_menu"));

		ok(ask);
		await("ページ一覧・設定データを更新しました。");
		assertEquals("2", kb("dataVersion_menu"));
		menuKey(web, web.getString(R.string.menu_entry_setting));
		// Finds the shown list whose adapter is a SitedataAdapter, anywhere under the window's
		// decor view.
		ListView pages = ScreenSteps.find(web.getWindow().getDecorView(), ListView.class,
				list -> list.getAdapter() instanceof SitedataAdapter && list.isShown());
		assertTrue(pages != null);
		assertEquals(3, pages.getAdapter().getCount());
	}

	@Test
	public void nothingChangedSaysSo() throws Exception {
		menuKey(web, web.getString(R.string.menu_user_setting_update));
		assertEquals("更新なし", shadowOf(await("ページ一覧・設定データは最新です。")).getTitle().toString());
	}

	@Test
	public void offlineSaysSo() throws Exception {
		ScreenSteps.offline(web);
		menuKey(web, web.getString(R.string.menu_user_setting_update));
		assertEquals("接続エラー", shadowOf(await("圏外のため通信できません。")).getTitle().toString());
	}

	@Test
	public void pushCodeOneStoresWithoutAsking() throws Exception {
		app.server.getSettings().getJSONObject("lock").put("version", "2");
		PushUtil.setPushFunctionCode("1");
		// onResume with push code 1 starts the update, and the wait covers the background request
		// and the store.
		web.onResume();
		idleUntil(() -> "2".equals(kb("dataVersion_lock")));
	}

	@Test
	public void refreshRefusesWrongPassword() throws Exception {
		app.server.getSettings().getJSONObject("menu").put("version", "2");
		menuKey(web, web.getString(R.string.menu_other), web.getString(R.string.menu_user_setting_refresh));
		answer(await("データリフレッシュ用パスワードを入力してください。"), "pass01", DialogInterface.BUTTON_POSITIVE);

		assertEquals("エラー", shadowOf(await("データリフレッシュ用パスワードが異なります。")).getTitle().toString());
		// The refused refresh keeps the stored menu version at "1".
		assertEquals("1", kb("dataVersion_menu"));
	}

	private static String kb(String key) throws Exception {
		return prefs("KAISAKUBROWSER").getString(key, null);
	}
}
