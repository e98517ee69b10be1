/*
 * Checks that requestAccountLock clears the stored login credentials but keeps the user ID, then
 * shows a dialog whose positive button finishes the activity. AccountLock is given the activity
 * and a main-looper Handler through initialize. The main looper is idled after each step, so that
 * posted work runs before the asserts.
 */
package jp.privatra.kb.client.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.privatra.kb.client.crypto.EMSharedPreference;

@RunWith(RobolectricTestRunner.class)
public class AccountLockTest {

    @Test
    public void accountLockForgetsLoginAndOkClosesTheApp() throws Exception {
        // A started Activity gives AccountLock somewhere to show its dialog and something to
        // finish.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferencesManager.initialize(activity);
        AccountLock.initialize(activity, new Handler(Looper.getMainLooper()));
        EMSharedPreference ui = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO");
        EMSharedPreference.EMEditer editor = ui.edit();
        editor.putString("userId", "user01");
        editor.putString("token", "TOKEN");
        editor.putString("passwordHash", "HASH");
        editor.putString("sessionId", "SESSION");
        editor.commit();

        new AccountLock().requestAccountLock();
        // Runs the tasks posted to the main looper, so their effects are visible to the asserts
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ui.getString("token", null));
        assertNull(ui.getString("passwordHash", null));
        assertNull(ui.getString("sessionId", null));
        // Only token, passwordHash and sessionId are cleared; userId keeps its value.
        assertEquals("user01", ui.getString("userId", null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The activity stays open until the dialog's positive button is pressed.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
