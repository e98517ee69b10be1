/*
 * Checks EMScreensaverTimerControler's screen lock. After e_sl minutes without a restart, a lock
 * dialog appears; while it shows, elapsed time does not count; the right password closes it. e_sl
 * lives in the KAISAKUBROWSER preferences, and the test stores makeHashString("pass01") as
 * passwordHash in USERINFO before typing pass01. Both values are committed before restart, and
 * setUp hands Authentication the activity.
 */
package jp.privatra.kb.client.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.util.HeaderUtil;

@RunWith(RobolectricTestRunner.class)
public class EMScreensaverTimerControlerTest {

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferencesManager.initialize(activity);
        Authentication.setActivity(activity);
    }

    /**
     * Sets the lock delay in minutes; the tests expect 0 to mean the screen never locks.
     */
    private static void putKb(int eSl) throws Exception {
        EMSharedPreference.EMEditer editor = SharedPreferencesManager
                .getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").edit();
        editor.putInt("e_sl", eSl);
        editor.commit();
    }

    @Test
    public void screenLocksAfterESlMinutesWithoutTouch() throws Exception {
        putKb(1);
        EMSharedPreference.EMEditer editor = SharedPreferencesManager
                .getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO").edit();
        editor.putString("passwordHash", HeaderUtil.makeHashString("pass01"));
        editor.commit();

        new EMScreensaverTimerControler().restart();
        long now = System.currentTimeMillis();
        // An e_sl of 1 means 60 s, so 50 s after restart is not over and 61 s is.
        assertFalse(EMScreensaverTimerControler.isOverTime(now + 50 * 1000));
        assertTrue(EMScreensaverTimerControler.isOverTime(now + 61 * 1000));

        // Advances the looper clock by 61 s and runs what falls due, which brings up the lock
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("画面ロック", shadowOf(dialog).getTitle().toString());
        // 画面ロック中は経過時間を数えない
        assertFalse(EMScreensaverTimerControler.isOverTime(now + 120 * 1000));

        // 正しいパスワードでロックが解ける
        ((EditText) shadowOf(dialog).getView()).setText("pass01");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the lock dialog, so no further dialog was shown after the
        // correct password.
        assertTrue(dialog == ShadowDialog.getLatestDialog());
    }

    @Test
    public void eSlZeroNeverLocks() throws Exception {
        putKb(0);
        new EMScreensaverTimerControler().restart();
        // With e_sl 0, even 24 hours later is not over time.
        assertFalse(EMScreensaverTimerControler.isOverTime(System.currentTimeMillis() + 24L * 3600 * 1000));
    }
}
