package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.privatra.kb.client.net.SslSocketFactory;
import jp.privatra.kb.client.security.ClientCertificateActivity;
import jp.privatra.kb.client.security.SharedPreferencesManager;

/** J2 link from another app, J3 client certificate, J4 page list, J5 browse, J6 main menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	private static final String INDEX = "http://intra.example/index.html";
	private static final String DOCS = "http://intra.example/docs.html";
	private static final String REFUSED = "許可されていないURLのため、ページを表示できません。";

	private AppLogin app;

	@Before
	public void setUp() throws Exception {
		app = new AppLogin();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void linkFromAnotherAppLoadsAllowedUrlAndRefusesOthers() throws Exception {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kaisaku://?url=" + DOCS)));
		app.openWebView();
		waitLoaded(DOCS);

		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kaisaku://?url=http://outside.example/a.html")));
		nextLogin();
		app.openWebView();
		waitDialog(REFUSED);
		waitLoaded(INDEX);
	}

	@Test
	public void remoteUrlNeedsTheSchemeKeepsItsCaseAndIsReadOnce() throws Exception {
		WebViewActivity web = app.openWebView();

		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("KAISAKU://?url=http://intra.example/Docs.html")));
		assertEquals("http://intra.example/Docs.html", web.getRemoteURL());
		assertNull(web.getRemoteURL());

		launch(new Intent(Intent.ACTION_VIEW, Uri.parse(DOCS)));
		assertNull(web.getRemoteURL());
		waitDialog(REFUSED);
	}

	@Test
	public void certificateFromLauncherIsShownAndDeletedThroughTheMenu() throws Exception {
		SslSocketFactory.deleteCerObj();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.kmpcc");
		try (InputStream in = getClass().getResourceAsStream("/client-test.kmpcc")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertEquals(ClientCertificateActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(ClientCertificateActivity.class, next).setup();
		AlertDialog ask = waitDialog("パスワードを入力");
		((EditText) shadowOf(ask).getView()).setText("testpass");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitDialog("取り込みました").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		epl().put("clientCertificateEnable", true);
		WebViewActivity web = app.openWebView();
		String info = shadowOf(openCertificateMenu(web, "証明書情報")).getMessage().toString();
		assertTrue(info, info.contains("CN=Test Client") && info.contains("有効期間"));

		openCertificateMenu(web, "証明書削除").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(web.getFilesDir(), "client.p12").exists());
		assertNull(SslSocketFactory.getKeyStore());
		openCertificateMenu(web, "証明書削除");
		assertEquals("クライアント証明書が存在しません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pageListShowsVisiblePagesTapLoadsLongTapMakesHome() throws Exception {
		WebViewActivity web = app.openWebView();
		waitLoaded(INDEX);
		web.findViewById(R.id.page_button).performClick();
		assertEquals(View.VISIBLE, web.selectPageLayout.getVisibility());
		ListView pages = (ListView) web.selectPageLayout.getChildAt(0);
		assertEquals(Arrays.asList("ポータル", "資料"), titles(pages));

		row(pages, 1).performClick();
		assertEquals(View.INVISIBLE, web.selectPageLayout.getVisibility());
		assertEquals(DOCS, shadowOf(WebViewActivity.webView).getLastLoadedUrl());

		row(pages, 1).performLongClick();
		assertEquals(1, SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").getInt("default_Id", -1));
		pages = (ListView) web.selectPageLayout.getChildAt(0);
		assertEquals(Arrays.asList("[ホーム] 資料", "ポータル"), titles(pages));

		// 次のログインではホームが最初に開かれ、一覧の先頭にある
		nextLogin();
		web = app.openWebView();
		waitLoaded(DOCS);
		web.findViewById(R.id.page_button).performClick();
		assertEquals(Arrays.asList("[ホーム] 資料", "ポータル"), titles((ListView) web.selectPageLayout.getChildAt(0)));
	}

	@Test
	public void backForwardButtonsFollowHistoryAndMenuReloadsAndStops() throws Exception {
		WebViewActivity web = app.openWebView();
		waitLoaded(INDEX);
		ShadowWebView shadow = shadowOf(WebViewActivity.webView);
		View back = web.findViewById(R.id.back_button);
		View forward = web.findViewById(R.id.forword_button);
		assertFalse(back.isEnabled());
		shadow.pushEntryToHistory(INDEX);
		shadow.pushEntryToHistory(DOCS);
		shadow.getWebViewClient().onPageFinished(WebViewActivity.webView, DOCS);
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		back.performClick();
		shadow.getWebViewClient().onPageFinished(WebViewActivity.webView, INDEX);
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		forward.performClick();
		assertEquals(1, shadow.getGoForwardInvocations());

		assertEquals(DOCS, WebViewActivity.webView.getUrl());
		tap(openMenu(web), "再読み込み");
		assertEquals(DOCS, shadow.getLastLoadedUrl());

		final int[] stops = {0};
		WebViewActivity.webView = new WebView(web) {
			@Override
			public void stopLoading() {
				stops[0]++;
			}
		};
		tap(openMenu(web), "中止");
		assertEquals(1, stops[0]);
	}

	@Test
	public void mainMenuListsItemsWithNewIconsAndRunsThem() throws Exception {
		app.server.getSettings().put("appVersion", "2.0");
		WebViewActivity web = app.openWebView();
		final View barIcon = web.findViewById(R.id.newImage);
		waitFor("new icon", () -> barIcon.getVisibility() == View.VISIBLE);

		ListView menu = openMenu(web);
		assertEquals(Arrays.asList("ページ一覧", "ユーザ設定更新", "ファイルダウンロード", "再読み込み", "中止",
				"印刷", "Push情報一覧", "その他", "終了"), labels(menu));
		assertFalse(hasNewIcon(menu, "ユーザ設定更新"));
		assertTrue(hasNewIcon(menu, "その他"));

		tap(menu, "その他");
		ListView other = waitMenu(menu);
		assertEquals(Arrays.asList("アプリケーション更新", "情報", "接続経路", "クライアント証明書", "Push情報登録",
				"ログ送信", "ログ削除", "データリフレッシュ"), labels(other));
		assertTrue(hasNewIcon(other, "アプリケーション更新"));

		tap(openMenu(web), "ページ一覧");
		assertEquals(View.VISIBLE, web.selectPageLayout.getVisibility());
	}

	@Test
	public void menuFollowsSettingsAndItsBackForwardItemsDriveTheWebView() throws Exception {
		JSONObject epl = epl();
		epl.put("e_ms", 1).put("e_kt", 2).put("isPrintableAirprint", 0).put("pushEnable", false);
		WebViewActivity web = app.openWebView();
		waitLoaded(INDEX);
		assertNull(web.findViewById(R.id.back_button));

		ListView menu = openMenu(web);
		assertEquals(Arrays.asList("ページ一覧", "ユーザ設定更新", "ファイルダウンロード", "戻る", "進む",
				"その他", "終了"), labels(menu));
		ShadowWebView shadow = shadowOf(WebViewActivity.webView);
		shadow.pushEntryToHistory(INDEX);
		shadow.pushEntryToHistory(DOCS);
		tap(menu, "戻る");
		assertEquals(INDEX, WebViewActivity.webView.getUrl());
		tap(openMenu(web), "進む");
		assertEquals(DOCS, WebViewActivity.webView.getUrl());
	}

	// ---- helpers ----

	private JSONObject epl() throws Exception {
		return app.server.getSettings().getJSONObject("epl").getJSONObject("data");
	}

	/** Android starts the launcher with the intent; returns the screen it starts. */
	private static Intent launch(Intent intent) {
		KaisakuBrowserBaseActivity base = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class, intent).setup().get();
		return shadowOf(base).getNextStartedActivity();
	}

	/** Forgets the screen the login screen started, so that the next login is seen. */
	private void nextLogin() {
		shadowOf(app.login.get()).getNextStartedActivity();
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out: " + what);
	}

	private static void waitLoaded(String url) throws InterruptedException {
		waitFor(url, () -> WebViewActivity.webView != null
				&& url.equals(shadowOf(WebViewActivity.webView).getLastLoadedUrl()));
	}

	private static AlertDialog waitDialog(String text) throws InterruptedException {
		waitFor(text, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage() != null
					&& shadowOf(d).getMessage().toString().contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a menu dialog other than the one given and returns its list. */
	private static ListView waitMenu(ListView previous) throws InterruptedException {
		waitFor("menu", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getView() instanceof ListView
					&& shadowOf(d).getView() != previous;
		});
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private static ListView openMenu(WebViewActivity web) throws InterruptedException {
		web.findViewById(R.id.menu_button).performClick();
		return waitMenu(null);
	}

	/** Main menu → other → client certificate → item; returns the dialog the item shows. */
	private static AlertDialog openCertificateMenu(WebViewActivity web, String item) throws InterruptedException {
		ListView menu = openMenu(web);
		tap(menu, "その他");
		ListView other = waitMenu(menu);
		tap(other, "クライアント証明書");
		ListView cer = waitMenu(other);
		tap(cer, item);
		waitFor(item, () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() == null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add((String) list.getAdapter().getItem(i));
		}
		return labels;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) ((ViewGroup) row(list, i)).getChildAt(0)).getText().toString());
		}
		return titles;
	}

	private static void tap(ListView list, String label) {
		row(list, labels(list).indexOf(label)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean hasNewIcon(ListView list, String label) {
		return row(list, labels(list).indexOf(label)).findViewById(R.id.newImage).getVisibility() == View.VISIBLE;
	}
}
