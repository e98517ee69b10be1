/*
 * Exercises push handling under Robolectric. FCMService is set up directly and handed tokens and
 * RemoteMessages, while notifications, started activities, preferences and the stored push list
 * are read back. Tests either log in fully with openWebView or only seed preferences with
 * registered, as an earlier login would leave them. A notification tap is replayed by sending its
 * intent to the launcher, and pageLoaded fires the WebView client's callbacks so queued page calls
 * go out. Started activities are drained before a push so that nextStarted sees only what that
 * push started.
 */
package jp.privatra.kb.client;

import static jp.privatra.kb.client.ScreenSteps.await;
import static jp.privatra.kb.client.ScreenSteps.awaitLoaded;
import static jp.privatra.kb.client.ScreenSteps.idle;
import static jp.privatra.kb.client.ScreenSteps.idleUntil;
import static jp.privatra.kb.client.ScreenSteps.menu;
import static jp.privatra.kb.client.ScreenSteps.ok;
import static jp.privatra.kb.client.ScreenSteps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.push.PushDialogActivity;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDataManager;

/** Push token and registration, receive, open from the notification, push list. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public final AppLogin app = new AppLogin();
	/**
	 * Kept so tests can pause and resume the screen, as when the app goes to the background and
	 * back.
	 */
	private ActivityController<? extends WebViewActivity> web;

	/** Logs in and keeps the controller of the screen the login started. */
	private WebViewActivity openWebView() throws Exception {
		web = app.open();
		// the token request that resume starts once a day, and the first page
		idleUntil(() -> prefs("KAISAKUBROWSER").getLong("pushIdRequestTime", 0) > 0
				&& shadowOf(WebViewActivity.webView).getLastLoadedUrl() != null);
		return web.get();
	}

	/** A push as Firebase hands it to the app: functioncode, message and then key, value pairs. */
	private static RemoteMessage push(String code, String message, String... more) {
		return new RemoteMessage(data(code, message, more));
	}

	private static Bundle data(String code, String message, String... more) {
		Bundle data = new Bundle();
		data.putString("functioncode", code);
		data.putString("message", message);
		// Extras are read two at a time, key then value: data("4", "m", "pageid", "2") gives
		// functioncode 4, message m and pageid 2; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < more.length; i += 2) {
			data.putString(more[i], more[i + 1]);
		}
		return data;
	}

	private static Intent nextStarted() {
		// Removes and returns the oldest activity started through the application, or null once
		// none are left, which the drain loops rely on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<PushNotificationData> listed() {
		// Reads the stored push list through a new manager each time.
		return new PushNotificationDataManager().getPushNotificationDataAll();
	}

	/** The user taps the notification of this push: the launcher gets it, then the app comes back. */
	private void tap(Intent notified) throws Exception {
		// Pausing first and resuming afterwards mirrors the app losing focus to the tap; the
		// launch in between delivers the tapped intent.
		web.pause();
		ScreenSteps.launch(notified);
		web.resume();
		idle();
	}

	private static Intent notificationIntent(String code, String... more) {
		// Built the same way as a notification's intent: the base activity, action KAISAKU_PUSH
		// and the push data as extras, with the message always m.
		return new Intent(RuntimeEnvironment.getApplication(), KaisakuBrowserBaseActivity.class)
				.setAction("KAISAKU_PUSH").putExtras(data(code, "m", more));
	}

	/** The page finishes loading: queued HBS.Event calls run. Answers what the page was told last. */
	private static String pageLoaded() throws Exception {
		WebViewClient client = shadowOf(WebViewActivity.webView).getWebViewClient();
		// No real page loads here, so both callbacks are called by hand with the web view and a
		// page URL.
		client.onPageStarted(WebViewActivity.webView, "http://intra.example/", null);
		client.onPageFinished(WebViewActivity.webView, "http://intra.example/");
		idle();
		// After the finish this is the javascript: call made last, if any.
		return shadowOf(WebViewActivity.webView).getLastLoadedUrl();
	}

	/** What an earlier login leaves: push setting, terminal ID and login token. */
	private static void registered(boolean pushEnable) throws Exception {
		// Writes two preference files: the push setting goes to KAISAKUBROWSER, and the terminal
		// ID and token go to USERINFO.
		EMSharedPreference.EMEditer editor = prefs("KAISAKUBROWSER").edit();
		editor.putBoolean("pushEnable", pushEnable);
		editor.commit();
		editor = prefs("USERINFO").edit();
		editor.putString("terminalId", "T01");
		editor.putString("token", "TOKEN");
		editor.commit();
	}

	private static String token() throws Exception {
		// Null after an account lock, which several tests wait for.
		return prefs("USERINFO").getString("token", null);
	}

	// token and registration
	@Test
	public void newTokenAsksToRegisterAndMenuRegistersItOnce() throws Exception {
		WebViewActivity screen = openWebView();

		// setupService creates the service so onNewToken can be called as Firebase would call it.
		Robolectric.setupService(FCMService.class).onNewToken("inst:token1");

		// The new token stays pending until it is registered; getPushID changes only after
		// registration through the menu, and a second registration finds nothing new.
		assertEquals("inst:token1", PushUtil.getNewPushID());
		await("メニューからPush情報登録を行ってください。");
		menu(screen, screen.getString(R.string.menu_other), screen.getString(R.string.menu_send_push_info));
		await("Push情報登録が完了しました。");
		assertEquals("inst:token1", PushUtil.getPushID());
		menu(screen, screen.getString(R.string.menu_other), screen.getString(R.string.menu_send_push_info));
		await("Push情報は最新です。");
	}

	@Test
	public void tokenIsRequestedOnResumeOnceADayAndOfflineWithoutOneSaysSo() throws Exception {
		openWebView();
		Robolectric.setupService(FCMService.class).onNewToken("inst:token1");
		// Time of the request made on the first resume, used to show that the next resume does not
		// ask again.
		long asked = PushUtil.getPushIDRequestSendTime();

		web.pause().resume();
		// Sleeps briefly so that a new request, if one were made, would have time to change the
		// values checked next.
		Thread.sleep(300);
		assertEquals("inst:token1", PushUtil.getNewPushID());
		assertEquals(asked, PushUtil.getPushIDRequestSendTime());

		EMSharedPreference.EMEditer editor = prefs("KAISAKUBROWSER").edit();
		// Moves the last request back by one day plus 1 ms (86,400,001 ms), so the next resume
		// must ask again, clearing the pending token and storing a newer time.
		editor.putLong("pushIdRequestTime", asked - 24 * 60 * 60 * 1000L - 1);
		editor.commit();
		web.pause().resume();
		idleUntil(() -> PushUtil.getNewPushID() == null && prefs("KAISAKUBROWSER").getLong("pushIdRequestTime", 0) >= asked);

		// With the network off, the token request on resume fails and the failure message appears.
		ScreenSteps.offline(RuntimeEnvironment.getApplication());
		web.pause().resume();
		await("Push情報の登録に失敗しました。Push通知を有効にするにはアプリの再起動が必要となります。");
	}

	// receive
	@Test
	public void pushInForegroundOpensDialogPostsNotificationAndListsCode4() throws Exception {
		openWebView();
		while (nextStarted() != null) ;

		// After the drain, code 4 with pageid 2 and listview 1 starts the dialog screen, posts a
		// notification and is stored in the list.
		Robolectric.setupService(FCMService.class).onMessageReceived(push("4", "資料が更新されました", "pageid", "2", "listview", "1"));

		Intent shown = nextStarted();
		assertEquals(PushDialogActivity.class.getName(), shown.getComponent().getClassName());
		PushDialogActivity pushDialog = Robolectric.buildActivity(PushDialogActivity.class, shown).setup().get();
		// The dialog's layout root: child 0 is the message text and child 1 is the view that
		// closes the dialog.
		ViewGroup content = (ViewGroup) ((ViewGroup) pushDialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("資料が更新されました", ((TextView) content.getChildAt(0)).getText().toString());
		content.getChildAt(1).performClick();
		assertTrue(pushDialog.isFinishing());
		Notification posted = shadowOf(notifications()).getNotification(0);
		assertEquals("資料が更新されました", shadowOf(posted).getContentText().toString());
		// The notification's channel must exist, as Android requires from version 8.0 on.
		assertNotNull(notifications().getNotificationChannel(posted.getChannelId()));
		assertEquals("2", listed().get(0).getPushNotificationPageID());
	}

	@Test
	public void foregroundCodes1To3OpenDialogAndNotificationOnly() throws Exception {
		// Seeds an earlier login without opening the web view.
		registered(true);
		FCMService service = Robolectric.setupService(FCMService.class);
		for (String code : new String[] {"1", "2", "3"}) {
			while (nextStarted() != null) ;
			service.onMessageReceived(push(code, "code" + code));
			assertEquals(code, nextStarted().getStringExtra("functioncode"));
			// Notifications are posted under id 0, so each push's text replaces the previous one.
			assertEquals("code" + code, shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
		}
		// Codes 1 to 3 are never stored in the push list.
		assertEquals(0, listed().size());
	}

	@Test
	public void backgroundPushOnlyPostsNotification() throws Exception {
		registered(true);
		// Pausing the login screen puts the app in the background.
		app.login.pause();
		while (nextStarted() != null) ;
		FCMService service = Robolectric.setupService(FCMService.class);
		for (String code : new String[] {"1", "2", "3", "4"}) {
			service.onMessageReceived(push(code, "code" + code));
			assertEquals("code" + code, shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
		}
		assertNull(nextStarted());
		// No screen is started in the background, and only code 4 is stored, so the list holds one
		// entry.
		assertEquals(1, listed().size());
	}

	@Test
	public void code99LocksTheAccountAndIsShownOnlyInBackground() throws Exception {
		registered(true);
		while (nextStarted() != null) ;
		FCMService service = Robolectric.setupService(FCMService.class);

		service.onMessageReceived(push("99", "ロック"));
		// In the foreground code 99 shows the lock message, clears the token and posts nothing.
		await("アカウントがロックされました。\nアプリを終了します。管理者に問い合わせてください。");
		assertNull(token());
		assertNull(nextStarted());
		assertEquals(0, shadowOf(notifications()).size());

		registered(true);
		app.login.pause();
		service.onMessageReceived(push("99", "ロック"));
		// After seeding again, the same push in the background clears the token through posted
		// work and shows the message as a notification instead.
		idleUntil(() -> token() == null);
		assertEquals("ロック", shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
	}

	@Test
	public void unknownCodeOrPushOffShowsNothingButCode99StillLocks() throws Exception {
		registered(true);
		while (nextStarted() != null) ;
		FCMService service = Robolectric.setupService(FCMService.class);
		service.onMessageReceived(push("5", "?"));
		// A message with no data at all is ignored without throwing.
		service.onMessageReceived(new RemoteMessage(new Bundle()));
		assertEquals(0, listed().size());

		// With push turned off, code 4 is still stored and code 99 still clears the token, but
		// neither starts a screen or posts a notification.
		registered(false);
		service.onMessageReceived(push("4", "off"));
		service.onMessageReceived(push("99", "off"));
		idleUntil(() -> token() == null);
		assertEquals(1, listed().size());
		assertNull(nextStarted());
		assertEquals(0, shadowOf(notifications()).size());
	}

	// open from the notification
	@Test
	public void notificationTapOpensTheNotifiedPageAfterLoginAndTellsIt() throws Exception {
		openWebView();
		Robolectric.setupService(FCMService.class).onMessageReceived(
				push("4", "資料", "pageid", "2", "listview", "1", "window", "1", "textdata", "it's\n50%"));
		// The saved intent is what a tap on notification 0 sends.
		Intent notified = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();

		// the app has been closed; the tap starts the launcher, which shows the login
		assertEquals(KaisakuBrowserActivity.class.getName(), ScreenSteps.launch(notified).getComponent().getClassName());
		// A second AppLogin on the same server port logs in again, as after a restart, and returns
		// the intent for the web view.
		Intent next = new AppLogin("localhost:" + app.server.getPort()).logIn("user01", "pass01");
		Robolectric.buildActivity(WebViewActivity.class, next).setup();

		// The notified page, pageid 2, is the one loaded.
		awaitLoaded("http://intra.example/docs.html");
		// the text stays one string literal, and the page's URL decoding gives back its %
		assertEquals("javascript:try{HBS.Event.pushNotification(\"4\",\"it's\\n50%25\");}catch(e){}", pageLoaded());
		// The stored function code is reset to an empty string once handled.
		assertEquals("", PushUtil.getPushFunctionCode());
	}

	@Test
	public void notificationTapReachesTheRunningLauncherAndOpensTheNotifiedPage() throws Exception {
		openWebView();
		Robolectric.setupService(FCMService.class).onMessageReceived(push("4", "資料", "pageid", "2", "listview", "1", "window", "1"));
		Intent notified = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();

		// the launcher (singleTask) still runs in the background: Android hands it the tap
		ActivityController<KaisakuBrowserBaseActivity> launcher = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class).setup().pause().stop();
		// newIntent, then restart and resume, deliver the tap to the stopped launcher as Android
		// does.
		launcher.newIntent(notified).restart().resume();
		Intent next = new AppLogin("localhost:" + app.server.getPort()).logIn("user01", "pass01");
		Robolectric.buildActivity(WebViewActivity.class, next).setup();

		awaitLoaded("http://intra.example/docs.html");
	}

	@Test
	public void codes1And2CheckTheUserDataAutomaticallyOrAsking() throws Exception {
		openWebView();
		// Raising the server's menu version to 2 gives the data check newer user data to find.
		app.server.getSettings().getJSONObject("menu").put("version", "2");

		tap(notificationIntent("2"));
		// Code 2 asks before updating; here the question is dismissed unanswered.
		await("\n\n直ちに更新しますか？").dismiss();
		tap(notificationIntent("1"));
		// Code 1 updates without asking, which shows as dataVersion_menu reaching 2, and then
		// tells the page with code 1.
		idleUntil(() -> "2".equals(prefs("KAISAKUBROWSER").getString("dataVersion_menu", null)));
		assertEquals("javascript:try{HBS.Event.pushNotification('1');}catch(e){}", pageLoaded());
	}

	@Test
	public void code4ListOpensTheListCode3TellsThePageCode99Locks() throws Exception {
		WebViewActivity screen = openWebView();

		// Code 4 with listview 0 opens the push list screen instead of a page, and the list then
		// has one row.
		tap(notificationIntent("4", "listview", "0"));
		assertEquals(View.VISIBLE, screen.pushInfoListPageLayout.getVisibility());
		assertEquals(1, ((ListView) screen.findViewById(R.id.pushinfo_list)).getAdapter().getCount());

		tap(notificationIntent("3"));
		assertEquals("javascript:try{HBS.Event.pushNotification('3');}catch(e){}", pageLoaded());

		// A tapped code 99 shows the lock message and still tells the page.
		tap(notificationIntent("99"));
		await("アカウントがロックされました。\nアプリを終了します。管理者に問い合わせてください。");
		assertEquals("javascript:try{HBS.Event.pushNotification('99');}catch(e){}", pageLoaded());
	}

	// push list
	@Test
	public void pushListEditsDeletesAndOpensAPage() throws Exception {
		WebViewActivity screen = openWebView();
		FCMService service = Robolectric.setupService(FCMService.class);
		service.onMessageReceived(push("4", "古い", "pageid", "9", "listview", "1", "window", "1"));
		// Rows are newest first, so row 1 is the older push, whose pageid 9 has no matching page
		// and gets a note.
		service.onMessageReceived(push("4", "新しい", "pageid", "2", "listview", "1", "window", "1"));
		ListView list = screen.findViewById(R.id.pushinfo_list);

		menu(screen, screen.getString(R.string.menu_phshinfo_list));
		assertEquals(View.VISIBLE, screen.pushInfoListPageLayout.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("古い\n通知されたページは登録されていません。", ((TextView) ScreenSteps.row(list, 1)).getText().toString());

		screen.findViewById(R.id.push_notification_edit).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pushinfo_list_toolbar).getVisibility());
		ScreenSteps.row(list, 1).performClick();
		// Edit mode shows the toolbar; selecting row 1 and pressing delete removes it from storage
		// and from the adapter.
		screen.findViewById(R.id.push_notification_delete).performClick();
		assertEquals(1, listed().size());
		assertEquals(1, list.getAdapter().getCount());

		screen.findViewById(R.id.push_notification_done).performClick();
		// Done hides the toolbar and brings back the edit button.
		assertEquals(View.GONE, screen.findViewById(R.id.pushinfo_list_toolbar).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.push_notification_edit).getVisibility());
		ScreenSteps.row(list, 0).performClick();
		// Tapping the remaining row asks whether to open it in the current window; OK loads page 2
		// and hides the list.
		AlertDialog ask = await("指定された登録ページを開きます。");
		assertEquals("現在表示中のウィンドウでPush通知を開きますか？", shadowOf(ask).getTitle().toString());
		ok(ask);
		awaitLoaded("http://intra.example/docs.html");
		assertEquals(View.INVISIBLE, screen.pushInfoListPageLayout.getVisibility());
	}
}
