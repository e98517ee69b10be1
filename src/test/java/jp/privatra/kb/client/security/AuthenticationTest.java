/*
 * Drives Authentication against a StandInServer on localhost, loaded from
 * stubs/server/settings.json. The tests cover login, failure codes, user-setting checks and
 * updates, push ID sending and the application update check. setUp gives SharedPreferencesManager,
 * Authentication, EMAgentDialog and RelayServerControler the same Activity, and stores a
 * terminalId before any login. Some tests edit the server's settings JSON at runtime so the next
 * check sees a newer menu or app version. tearDown stops the server after every test.
 */
package jp.privatra.kb.client.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.StandInServer;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.net.AuthenticationException;
import jp.privatra.kb.client.net.AuthenticationInfo;
import jp.privatra.kb.client.net.RelayServerControler;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.push.PushUtil;
import jp.privatra.kb.client.util.HeaderUtil;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    private static final String UI = "SHAREDPREFERENCE_NAME_USERINFO";

    /**
     * Obtained through getAuthentication, so state from the login, such as the user ID, is seen by
     * later calls in the same test.
     */
    private final Authentication auth = Authentication.getAuthentication();
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/server/settings.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferencesManager.initialize(activity);
        Authentication.setActivity(activity);
        EMAgentDialog.initialize(activity, new Handler(Looper.getMainLooper()));
        RelayServerControler.setCurrentActivity(activity);
        EMSharedPreference.EMEditer editor = SharedPreferencesManager.getSharedPreferences(UI).edit();
        // Stored before any login; every test here logs in with a terminalId present.
        editor.putString("terminalId", "T01");
        editor.commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The controller is a host:port string, and the user is always user01.
     */
    private AuthenticationInfo login(String controller, String password) throws AuthenticationException {
        return auth.authenticate(controller, "user01", password);
    }

    private AuthenticationInfo login() throws AuthenticationException {
        return login("localhost:" + server.getPort(), "pass01");
    }

    @Test
    public void loginAnswersVersionsAndKeepsLogin() throws Exception {
        AuthenticationInfo info = login();

        assertTrue(info.isAuth());
        assertEquals("1", info.getMenuVersion());
        assertEquals("1", info.getAcessVersion());
        assertEquals("user01", auth.getUserId());
        EMSharedPreference ui = SharedPreferencesManager.getSharedPreferences(UI);
        // The stored passwordHash is HeaderUtil.makeHashString of the password, not the password
        // itself.
        assertEquals(HeaderUtil.makeHashString("pass01"), ui.getString("passwordHash", null));
        assertFalse(ui.getString("token", "").isEmpty());
    }

    @Test
    public void wrongPasswordIsInvalidUser() {
        try {
            login("localhost:" + server.getPort(), "wrong");
            fail();
        } catch (AuthenticationException e) {
            assertEquals(AuthenticationException.INVALIDUSER, e.getStaus());
        }
    }

    @Test
    public void unreachableServerIsServerError() throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves that port with no
        // listener. The login then cannot connect, and the test expects SERVERERROR rather than
        // INVALIDUSER.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        try {
            login("localhost:" + socket.getLocalPort(), "pass01");
            fail();
        } catch (AuthenticationException e) {
            assertEquals(AuthenticationException.SERVERERROR, e.getStaus());
        }
    }

    /** The login stores everything; a changed menu is named, stored, and its contents fetched through the relay. */
    @Test
    public void changedMenuIsListedAndStored() throws Exception {
        AuthenticationInfo info = login();
        // updateConnectRoute returns 0 here and runs before updateUserSetting, so the relay route
        // exists before contents are fetched.
        assertEquals(0, RelayServerControler.getRelayServerControler().updateConnectRoute());
        String js = activity.getString(R.string.hbs_js_url);
        // The hbs_js_url file has no local copy before the first update.
        assertFalse(URLChecker.hasContents(js));

        // The first check after login names 6 changed settings.
        assertEquals(6, auth.checkUserSetting(info, false, false).size());
        assertTrue(auth.updateUserSetting(true, false));
        assertTrue(URLChecker.hasContents(js));
        // The fetched file lands under filesDir/contents/contents.intra/hbs and must match the
        // server's copy byte for byte.
        File local = new File(activity.getFilesDir(), "contents/contents.intra/hbs/hbs.js");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/contents/contents.intra/hbs/hbs.js").toPath()),
                Files.readAllBytes(local.toPath()));
        assertEquals(3, auth.getCurrentEPList().count());
        // With a null info, the check after the update finds nothing changed.
        assertTrue(auth.checkUserSetting(null, false, false).isEmpty());

        JSONObject menu = server.getSettings().getJSONObject("menu");
        // Raising the menu version to 2 and adding page 4 makes the next check name exactly one
        // changed item.
        menu.put("version", "2");
        menu.getJSONObject("data").getJSONArray("pages").put(new JSONObject().put("id", "4")
                .put("title", "新着").put("url", "http://intra.example/new.html").put("visible", "1"));
        assertEquals(Collections.singletonList("ページ一覧"), auth.checkUserSetting(null, false, false));
        assertTrue(auth.updateUserSetting(false, false));

        // After the second update, the entry page list has 4 pages, including page 4 with its new
        // title.
        assertEquals(4, auth.getCurrentEPList().count());
        assertEquals("新着", auth.getCurrentEPList().getEntryPageInfo("4").getTitle());
        assertTrue(auth.checkUserSetting(null, false, false).isEmpty());
    }

    @Test
    public void pushIdIsSentThenNothingNew() throws Exception {
        login();
        PushUtil.setNewPushID("push-token-1");

        // The first send returns 0 and makes push-token-1 the current push ID; a second send with
        // nothing new returns 3.
        assertEquals(0, auth.sendPushInfo());
        assertEquals("push-token-1", PushUtil.getPushID());
        assertEquals(3, auth.sendPushInfo());
    }

    /** 1.10 is newer than 1.9 (by number): it sets app_renew and opens its URL; the same version says it is current. */
    @Test
    public void updateApplicationTellsNewerFromCurrent() throws Exception {
        // The installed versionName is set through the shadow package manager, so the comparison
        // starts from a known local version.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.9";
        login();
        // Compared part by part, 1 equals 1 and then 10 > 9; a plain text comparison would put
        // 1.10 before 1.9.
        server.getSettings().put("appVersion", "1.10");

        // Called with true as its second argument; its verdict is read back from the app_renew
        // flag.
        auth.checkUserSetting(null, true, false);
        assertTrue(SharedPreferencesManager.getBoolean("app_renew", false));
        auth.updateApplication();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // updateApplication starts an ACTION_VIEW intent for this URL.
        assertEquals("http://intra.example/app/client.apk", intent.getDataString());

        server.getSettings().put("appVersion", "1.9");
        auth.checkUserSetting(null, true, false);
        // The default of true shows that app_renew was really written as false, not just left
        // missing.
        assertFalse(SharedPreferencesManager.getBoolean("app_renew", true));
        auth.updateApplication();
        // No activity is started; idling the looper lets the posted dialog appear before its
        // message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("アプリケーションは最新です。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
