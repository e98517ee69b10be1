/*
 * Runs RelayServerControler against a local StandInServer loaded from a settings file, after
 * logging in as user01. The tests check connect-route updates, session connect and disconnect, and
 * password change through dialogs. setUp initialises the preferences manager, the dialog and lock
 * helpers and the current activity before storing a terminal id and authenticating, so that the
 * controller's calls find these in place. The results are read from the user-info preferences. The
 * password flow answers the input dialogs one after another and then polls for the result dialog
 * that a sending thread raises.
 */
package jp.privatra.kb.client.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;

import jp.privatra.kb.client.StandInServer;
import jp.privatra.kb.client.agent.EMAgentDialog;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.security.AccountLock;
import jp.privatra.kb.client.security.Authentication;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.HeaderUtil;

@RunWith(RobolectricTestRunner.class)
public class RelayServerControlerTest {

    private static final String UI = "SHAREDPREFERENCE_NAME_USERINFO";

    private final RelayServerControler controler = RelayServerControler.getRelayServerControler();
    private StandInServer server;
    private String controller;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/server/settings.json"));
        // The controller address used at login; later tests check whether it survives a route
        // update.
        controller = "localhost:" + server.getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferencesManager.initialize(activity);
        Handler handler = new Handler(Looper.getMainLooper());
        EMAgentDialog.initialize(activity, handler);
        AccountLock.initialize(activity, handler);
        Authentication.setActivity(activity);
        RelayServerControler.setCurrentActivity(activity);
        EMSharedPreference.EMEditer editor = ui().edit();
        editor.putString("terminalId", "T01");
        editor.commit();
        // Login must come after the terminal id is stored, because the later session and route
        // calls start from this logged-in state.
        Authentication.getAuthentication().authenticate(controller, "user01", "pass01");
    }

    @After
    public void tearDown() {
        // Stops the server so its port is freed between tests.
        server.stop();
    }

    private static EMSharedPreference ui() throws Exception {
        return SharedPreferencesManager.getSharedPreferences(UI);
    }

    @Test
    public void routeUpdateKeepsRelayPortAndNewController() throws Exception {
        // The same server under another host string, so a stored controller can be told apart from
        // the one used at login.
        String other = "127.0.0.1:" + server.getPort();
        controler.setControllerDomain(other);

        // Return value 0 here goes with the relay host and agent port being stored from the
        // server's reply.
        assertEquals(0, controler.updateConnectRoute());

        assertEquals("localhost", ui().getString("relay", null));
        assertEquals(server.getPort(), ui().getInt("agentPort", 0));
        assertEquals(other, ui().getString("controller", null));
        assertEquals(other, controler.getControllerDomain());
        assertEquals("localhost", controler.getRelayDomain());
    }

    @Test
    public void unreachableControllerFailsAndKeepsTheOldOne() throws Exception {
        // Binds port 0 to get a free port, then closes it so nothing is listening there when the
        // controller tries to connect.
        ServerSocket free = new ServerSocket(0);
        int closedPort = free.getLocalPort();
        free.close();
        controler.setControllerDomain("127.0.0.1:" + closedPort);

        assertEquals(2, controler.updateConnectRoute());

        // After a failed update the stored controller is still the login one, and no relay was
        // ever written.
        assertEquals(controller, ui().getString("controller", null));
        assertNull(ui().getString("relay", null));
    }

    @Test
    public void sessionIsConnectedThenDisconnected() throws Exception {
        // A successful connect stores a session id, and disconnect(true) removes it.
        assertTrue(controler.connectSession());
        assertNotNull(ui().getString("sessionId", null));

        assertTrue(controler.disconnect(true));
        assertNull(ui().getString("sessionId", null));
    }

    @Test
    public void passwordChangeTakesEffect() throws Exception {
        // Opens the first input dialog; the two answers then fill in the current password and the
        // new password, in that order.
        controler.showChangePassword(false);
        answer("pass01");
        answer("newpass01");
        String message = waitForMessage();

        assertTrue(message, message.contains("変更しました"));
        // The stored hash is HeaderUtil's hash of the new password, and logging in with it
        // succeeds.
        assertEquals(HeaderUtil.makeHashString("newpass01"), ui().getString("passwordHash", null));
        assertTrue(Authentication.getAuthentication().authenticate(controller, "user01", "newpass01").isAuth());
    }

    @Test
    public void wrongCurrentPasswordIsRefused() throws Exception {
        controler.showChangePassword(true);
        answer("wrong");
        answer("newpass01");
        String message = waitForMessage();

        assertTrue(message, message.contains("正しくありません"));
        // After the refusal the stored hash still matches the old password.
        assertEquals(HeaderUtil.makeHashString("pass01"), ui().getString("passwordHash", null));
    }

    /** 表示中の入力ダイアログに入力してOKを押す */
    private static void answer(String text) {
        // Idles first so that a dialog posted by the previous step is showing before it is filled
        // in.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 送信スレッドの結果ダイアログを待つ */
    private static String waitForMessage() throws Exception {
        // Notes the input dialog so that any later dialog can be recognised as the result.
        Dialog input = ShadowDialog.getLatestDialog();
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, because the result is posted
        // from another thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != input) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                return shadowOf(dialog).getMessage().toString();
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below it is never reached.
        fail("no result dialog");
        return null;
    }
}
