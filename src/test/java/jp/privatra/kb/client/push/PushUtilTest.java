/*
 * Exercises three PushUtil behaviors: whether to show push messages, how a received push Bundle is
 * stored, and how a token request is recorded when no token can be fetched. Flags and IDs are
 * written through the put helper into the KAISAKUBROWSER and USERINFO preferences. The stored push
 * list is read back through PushNotificationDataManager.
 */
package jp.privatra.kb.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class PushUtilTest {

    @Before
    public void setUp() {
        SharedPreferencesManager.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes one value and commits at once. Any value that is not a Boolean is cast to String, so
     * only Boolean and String values may be passed.
     */
    private static void put(String name, String key, Object value) throws Exception {
        EMSharedPreference.EMEditer editor = SharedPreferencesManager.getSharedPreferences(name).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    @Test
    public void pushMessageNeedsPushOnAndATerminalId() throws Exception {
        put("SHAREDPREFERENCE_NAME_KAISAKUBROWSER", "pushEnable", true);
        // pushEnable alone is not enough, because no terminalId has been stored yet.
        assertFalse(PushUtil.isShowPushMessage());

        put("SHAREDPREFERENCE_NAME_USERINFO", "terminalId", "T01");
        assertTrue(PushUtil.isShowPushMessage());

        put("SHAREDPREFERENCE_NAME_KAISAKUBROWSER", "pushEnable", false);
        // Turning pushEnable off hides messages even though the terminalId is still stored.
        assertFalse(PushUtil.isShowPushMessage());
    }

    @Test
    public void samePushIsListedOnce() {
        Bundle bundle = new Bundle();
        bundle.putString("functioncode", "4");
        bundle.putString("message", "お知らせ");
        bundle.putString("pageid", "1");
        bundle.putString("listview", "1");

        // The same Bundle is handed over twice; the test expects the stored list to hold it only
        // once.
        PushUtil.setPushNotificationData(bundle);
        PushUtil.setPushNotificationData(bundle);

        assertEquals(1, new PushNotificationDataManager().getPushNotificationDataAll().size());
    }

    @Test
    public void tokenRequestWithoutFirebaseIsRetriedAtNextResume() {
        PushUtil.setNewPushID("old:token");
        PushUtil.deleteRegistrationId();
        // With the old ID deleted, this request yields no token. The new ID is left null, and the
        // send time stays 0 until setPushIDRequestEnd(true) stamps one.
        PushUtil.getRegistrationId();

        assertNull(PushUtil.getNewPushID());
        assertEquals(0, PushUtil.getPushIDRequestSendTime());
        PushUtil.setPushIDRequestEnd(true);
        assertTrue(PushUtil.getPushIDRequestSendTime() > 0);
    }
}
