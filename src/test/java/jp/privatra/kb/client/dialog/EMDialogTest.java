/*
 * Shows EMDialog variants, chosen by dialog id and type, in a resumed activity and presses their
 * buttons. The tests record what reaches the EMOnClickListener: the button constant, the dialog id
 * and any typed password. postShowDialog only posts the work to the main-looper handler, so each
 * show and click idles that looper before looking at the result. The tests also check that an
 * input field can be carried over to a re-created dialog, and that ticking the checkbox stores a
 * preference flag.
 */
package jp.privatra.kb.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class EMDialogTest {

    private Activity activity;
    private Handler handler;
    private EMDialog dialog;
    /** "which/id/typed text" of each call */
    private final List<String> calls = new ArrayList<String>();
    private final EMOnClickListener listener = new EMOnClickListener() {
        @Override
        public void onDialogButtonClicked(DialogInterface d, int which, int dialogid) {
            // Reads the dialog field at click time, so it reports the dialog most recently built
            // by show.
            calls.add(which + "/" + dialogid + "/" + dialog.getUserPassword());
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().resume().get();
        handler = new Handler(Looper.getMainLooper());
        SharedPreferencesManager.initialize(activity);
    }

    private AlertDialog show(int id, int type) {
        dialog = new EMDialog(activity, handler, listener, id, "title", "message", type);
        // Showing is posted to the handler, so nothing is visible until the main looper runs the
        // posted work.
        dialog.postShowDialog();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog alert, int which) {
        alert.getButton(which).performClick();
        // Listener calls may also be posted, so the looper is idled before calls is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first matching view, or null if the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void eachButtonReachesTheListener() {
        click(show(32, 14), DialogInterface.BUTTON_POSITIVE);
        click(show(32, 14), DialogInterface.BUTTON_NEUTRAL);
        click(show(32, 14), DialogInterface.BUTTON_NEGATIVE);
        click(show(15, 3), DialogInterface.BUTTON_NEGATIVE);
        // Dialogs without an input field report a null password.
        assertEquals("[-1/32/null, -3/32/null, -2/32/null, -2/15/null]", calls.toString());
    }

    @Test
    public void typedTextIsHandedOn() {
        AlertDialog alert = show(16, 6);
        // This dialog's first EditText holds the password that getUserPassword returns to the
        // listener.
        find(alert.getWindow().getDecorView(), EditText.class).setText("secret");
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[-1/16/secret]", calls.toString());

        alert = show(30, 13);
        EditText domain = find(alert.getWindow().getDecorView(), EditText.class);
        domain.setText("new.example:8080");
        // Keeps the field object itself, text included, so that a new dialog can reuse it.
        EditText kept = dialog.getChangeCREditText();
        click(alert, DialogInterface.BUTTON_POSITIVE);
        // 再表示では前回の入力欄を引き継ぐ
        dialog = new EMDialog(activity, handler, listener, 30, "title", "message", 13);
        // Must be set before postShowDialog so that the new dialog shows the carried-over field
        // rather than an empty one.
        dialog.setChangeCREditText(kept);
        dialog.postShowDialog();
        shadowOf(Looper.getMainLooper()).idle();
        alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("new.example:8080", find(alert.getWindow().getDecorView(), EditText.class).getText().toString());
    }

    @Test
    public void doNotShowAgainIsStored() {
        AlertDialog alert = show(27, 10);
        // Ticking the box and pressing OK must both reach the listener and set the
        // clientCerExpiredDialogViewFlag preference.
        find(alert.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[-1/27/null]", calls.toString());
        assertTrue(SharedPreferencesManager.getBoolean("clientCerExpiredDialogViewFlag", false));
    }
}
