/*
 * Checks an EMAddonManager on a plain Robolectric activity. It inflates its options menu into a
 * RoboMenu and, when preparing it, leaves the finish item enabled and the keitaikasisaku items
 * disabled. It finishes the activity only when the finish item is chosen. It also puts its
 * JavaScript interface on a WebView under the name KaisakuJavaScriptIF.
 */
package jp.privatra.kb.client.addon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import jp.privatra.kb.client.R;

@RunWith(RobolectricTestRunner.class)
public class EMAddonManagerTest {

    @Test
    public void addonMenusAreShownTheirOwnItemsDisabledAndFinishFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EMAddonManager manager = new EMAddonManager(activity);
        RoboMenu menu = new RoboMenu(activity);

        assertTrue(manager.onCreateOptionsMenu(menu, activity.getMenuInflater()));
        assertTrue(manager.onPrepareOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.menu_finish).isEnabled());
        assertFalse(menu.findItem(R.id.keitaikasisaku_menu1).isEnabled());
        assertFalse(menu.findItem(R.id.keitaikasisaku_menu2).isEnabled());

        // Another item, such as menu_entry_setting, leaves the activity running; its return value
        // is not checked.
        manager.onOptionsItemSelected(menu.findItem(R.id.menu_entry_setting));
        assertFalse(activity.isFinishing());
        assertTrue(manager.onOptionsItemSelected(menu.findItem(R.id.menu_finish)));
        assertTrue(activity.isFinishing());

        // The WebView's shadow records each interface added by name, which is what the assertion
        // reads.
        WebView webView = new WebView(activity);
        manager.addJavascriptInterface(webView);
        assertNotNull(shadowOf(webView).getJavascriptInterface("KaisakuJavaScriptIF"));
    }
}
