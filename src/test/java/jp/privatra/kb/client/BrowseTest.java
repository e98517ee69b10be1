/*
 * Robolectric tests of the web screen's browsing features, each logging in through the AppLogin
 * rule: links from other apps with the kaisaku scheme, importing a client certificate file and
 * then viewing and deleting it through menus, the page list with its home choice, history buttons,
 * reload and stop, and the main menu as it follows the server's settings. ScreenSteps helpers
 * launch intents, open menus by label, tap rows and answer dialogs. Results are read from views,
 * shared preferences and the ShadowWebView.
 */
package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.answer;
import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.awaitLoaded;
import static jp.privatra.kb.client.ScreenSteps.idleUntil;
import static jp.privatra.kb.client.ScreenSteps.labels;
import static jp.privatra.kb.client.ScreenSteps.launch;
import static jp.privatra.kb.client.ScreenSteps.menu;
import static jp.privatra.kb.client.ScreenSteps.ok;
import static jp.privatra.kb.client.ScreenSteps.row;
import static jp.privatra.kb.client.ScreenSteps.shownMenu;
import static jp.privatra.kb.client.ScreenSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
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

import jp.privatra.kb.client.net.SslSocketFactory;
import jp.privatra.kb.client.security.ClientCertificateActivity;
import jp.privatra.kb.client.security.SharedPreferencesManager;

/** Link from another app, client certificate, page list, browse, main menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * INDEX is the first page after a plain login and DOCS is another allowed page. REFUSED is the
	 * message shown for a URL that is not allowed.
	 */
	private static final String INDEX = "http://intra.example/index.html";
	private static final String DOCS = "http://intra.example/docs.html";
	private static final String REFUSED = "許可されていないURLのため、ページを表示できません。";

	@Rule
	public final AppLogin app = new AppLogin();

	@Test
	public void linkFromAnotherAppLoadsAllowedUrlAndRefusesOthers() throws Exception {
		// The link is launched before login, so its URL is held until the web screen opens and is
		// then loaded in place of the first page.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kaisaku://?url=" + DOCS)));
		app.openWebView();
		awaitLoaded(DOCS);

		// A URL outside the allowed set shows REFUSED, and the usual first page loads instead.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kaisaku://?url=http://outside.example/a.html")));
		app.openWebView();
		await(REFUSED);
		awaitLoaded(INDEX);
	}

	@Test
	public void remoteUrlNeedsTheSchemeKeepsItsCaseAndIsReadOnce() throws Exception {
		WebViewActivity web = app.openWebView();

		// The scheme is matched in upper case too, and the URL keeps its capital letter. The
		// second read returns null because a read clears the stored URL.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("KAISAKU://?url=http://intra.example/Docs.html")));
		assertEquals("http://intra.example/Docs.html", web.getRemoteURL());
		assertNull(web.getRemoteURL());

		// A plain http intent has no kaisaku scheme, so no remote URL is stored and the refusal is
		// shown.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse(DOCS)));
		assertNull(web.getRemoteURL());
		await(REFUSED);
	}

	@Test
	public void certificateFromLauncherIsShownAndDeletedThroughTheMenu() throws Exception {
		// Starts with no certificate stored, so the import below is the only one.
		SslSocketFactory.deleteCerObj();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.kmpcc");
		try (InputStream in = getClass().getResourceAsStream("/client-test.kmpcc")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Robolectric only records started intents, so the certificate activity is built by hand
		// from the intent the launch returned.
		Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertEquals(ClientCertificateActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(ClientCertificateActivity.class, next).setup();
		// The password is typed into the dialog and its positive button submits it.
		answer(await("パスワードを入力"), "testpass", DialogInterface.BUTTON_POSITIVE);
		ok(await("取り込みました"));

		// The setting is put on the server before login, so the web screen opened next receives
		// it.
		app.epl().put("clientCertificateEnable", true);
		WebViewActivity web = app.openWebView();
		String info = shadowOf(openCertificateMenu(web, "証明書情報")).getMessage().toString();
		assertTrue(info, info.contains("CN=Test Client") && info.contains("有効期間"));

		ok(openCertificateMenu(web, "証明書削除"));
		// Deleting removes the client.p12 file and clears the key store held in memory. A second
		// delete then finds nothing and says so.
		assertFalse(new File(web.getFilesDir(), "client.p12").exists());
		assertNull(SslSocketFactory.getKeyStore());
		openCertificateMenu(web, "証明書削除");
		assertEquals("クライアント証明書が存在しません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pageListShowsVisiblePagesTapLoadsLongTapMakesHome() throws Exception {
		WebViewActivity web = app.openWebView();
		awaitLoaded(INDEX);
		// The page button shows the list panel, whose first child is the list of pages in display
		// order.
		web.findViewById(R.id.page_button).performClick();
		assertEquals(View.VISIBLE, web.selectPageLayout.getVisibility());
		ListView pages = (ListView) web.selectPageLayout.getChildAt(0);
		assertEquals(Arrays.asList("ポータル", "資料"), titles(pages));

		// A tap loads the page of that row and hides the panel.
		row(pages, 1).performClick();
		assertEquals(View.INVISIBLE, web.selectPageLayout.getVisibility());
		assertEquals(DOCS, shadowOf(WebViewActivity.webView).getLastLoadedUrl());

		// A long tap makes that row the home: the stored default_Id becomes 1, and the rebuilt
		// list puts it first with a home mark.
		row(pages, 1).performLongClick();
		assertEquals(1, SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").getInt("default_Id", -1));
		pages = (ListView) web.selectPageLayout.getChildAt(0);
		assertEquals(Arrays.asList("[ホーム] 資料", "ポータル"), titles(pages));

		// 次のログインではホームが最初に開かれ、一覧の先頭にある
		web = app.openWebView();
		awaitLoaded(DOCS);
		web.findViewById(R.id.page_button).performClick();
		assertEquals(Arrays.asList("[ホーム] 資料", "ポータル"), titles((ListView) web.selectPageLayout.getChildAt(0)));
	}

	@Test
	public void backForwardButtonsFollowHistoryAndMenuReloadsAndStops() throws Exception {
		WebViewActivity web = app.openWebView();
		awaitLoaded(INDEX);
		// a secure page loads no plain HTTP content
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, WebViewActivity.webView.getSettings().getMixedContentMode());
		ShadowWebView shadow = shadowOf(WebViewActivity.webView);
		View back = web.findViewById(R.id.back_button);
		View forward = web.findViewById(R.id.forword_button);
		// The first page has no history, so back starts disabled.
		assertFalse(back.isEnabled());
		shadow.pushEntryToHistory(INDEX);
		shadow.pushEntryToHistory(DOCS);
		// The buttons refresh only in onPageFinished, so the test calls it after changing the
		// history.
		shadow.getWebViewClient().onPageFinished(WebViewActivity.webView, DOCS);
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		back.performClick();
		shadow.getWebViewClient().onPageFinished(WebViewActivity.webView, INDEX);
		assertEquals(1, shadow.getGoBackInvocations());
		// After going back to INDEX, back is disabled and forward is enabled.
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		forward.performClick();
		assertEquals(1, shadow.getGoForwardInvocations());

		// The goBack and goForward calls leave the WebView at DOCS, so reload loads DOCS again.
		assertEquals(DOCS, WebViewActivity.webView.getUrl());
		menu(web, "再読み込み");
		assertEquals(DOCS, shadow.getLastLoadedUrl());

		final int[] stops = {0};
		// The menu acts on whatever the static WebViewActivity.webView holds, so a subclass that
		// counts stopLoading calls is put there.
		WebViewActivity.webView = new WebView(web) {
			@Override
			public void stopLoading() {
				stops[0]++;
			}
		};
		menu(web, "中止");
		assertEquals(1, stops[0]);
	}

	@Test
	public void mainMenuListsItemsWithNewIconsAndRunsThem() throws Exception {
		// The server reports appVersion 2.0, and the test expects this to mark the update item as
		// new, and with it the other submenu and the bar icon.
		app.server.getSettings().put("appVersion", "2.0");
		// an earlier check found new data: the login fetches it all, so it is not new any more
		SharedPreferencesManager.putBoolean("app_data_renew", true);
		WebViewActivity web = app.openWebView();
		final View barIcon = web.findViewById(R.id.newImage);
		// The bar icon may turn visible only after the screen opens, so the test idles until it is
		// visible.
		idleUntil(() -> barIcon.getVisibility() == View.VISIBLE);

		// With the default settings the menu shows all of these items in this order, and labels
		// reads the row texts in order.
		ListView menu = menu(web);
		assertEquals(Arrays.asList("ページ一覧", "ユーザ設定更新", "ファイルダウンロード", "再読み込み", "中止",
				"印刷", "Push情報一覧", "その他", "終了"), labels(menu));
		assertFalse(hasNewIcon(menu, "ユーザ設定更新"));
		assertTrue(hasNewIcon(menu, "その他"));

		tap(menu, "その他");
		ListView other = shownMenu(menu);
		assertEquals(Arrays.asList("アプリケーション更新", "情報", "接続経路", "クライアント証明書", "Push情報登録",
				"ログ送信", "ログ削除", "データリフレッシュ"), labels(other));
		assertTrue(hasNewIcon(other, "アプリケーション更新"));

		menu(web, "ページ一覧");
		assertEquals(View.VISIBLE, web.selectPageLayout.getVisibility());
	}

	@Test
	public void menuFollowsSettingsAndItsBackForwardItemsDriveTheWebView() throws Exception {
		// With these settings the bar has no back button, and the menu trades reload, stop, print
		// and the push list for back and forward items.
		app.epl().put("e_ms", 1).put("e_kt", 2).put("isPrintableAirprint", 0).put("pushEnable", false);
		WebViewActivity web = app.openWebView();
		awaitLoaded(INDEX);
		assertNull(web.findViewById(R.id.back_button));

		ListView menu = menu(web);
		assertEquals(Arrays.asList("ページ一覧", "ユーザ設定更新", "ファイルダウンロード", "戻る", "進む",
				"その他", "終了"), labels(menu));
		ShadowWebView shadow = shadowOf(WebViewActivity.webView);
		shadow.pushEntryToHistory(INDEX);
		shadow.pushEntryToHistory(DOCS);
		// The back and forward menu items move the WebView through its history just as the bar
		// buttons do.
		tap(menu, "戻る");
		assertEquals(INDEX, WebViewActivity.webView.getUrl());
		menu(web, "進む");
		assertEquals(DOCS, WebViewActivity.webView.getUrl());
	}

	/** Main menu → other → client certificate → item; returns the dialog the item shows. */
	private static AlertDialog openCertificateMenu(WebViewActivity web, String item) throws Exception {
		menu(web, "その他", "クライアント証明書", item);
		// Waits for a showing alert without a custom view, which is the item's message dialog and
		// not the menu list.
		idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() == null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Reads each row's first child as a TextView, in adapter order.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) ((ViewGroup) row(list, i)).getChildAt(0)).getText().toString());
		}
		return titles;
	}

	private static boolean hasNewIcon(ListView list, String label) {
		// Finds the row by its label and reports whether the newImage view inside that row is
		// visible.
		return row(list, labels(list).indexOf(label)).findViewById(R.id.newImage).getVisibility() == View.VISIBLE;
	}
}
