/*
 * Round-trips a push notification through PushNotificationDataManager. A Bundle becomes
 * PushNotificationData, which is inserted, found again with existsPushNotificationData, read back
 * with getPushNotificationDataAll, and deleted. Two entries are inserted so the list order and the
 * effect of deleting one can be checked. A second manager instance reads the same stored data as
 * the first.
 */
package jp.privatra.kb.client.push.notificationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationDataManagerTest {

    /**
     * Builds a push Bundle with a url, window and listview but no pageid, so the page ID read back
     * is expected to be null.
     */
    private static Bundle push(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("functioncode", "4");
        bundle.putString("message", message);
        bundle.putString("url", "http://intra.example/index.html");
        bundle.putString("window", "0");
        bundle.putString("listview", "1");
        return bundle;
    }

    @Test
    public void storedPushIsReadBackNewestFirstAndDeleted() {
        SharedPreferencesManager.initialize(RuntimeEnvironment.getApplication());
        PushNotificationDataManager manager = new PushNotificationDataManager();
        PushNotificationData first = new PushNotificationData(push("first"));

        assertFalse(manager.existsPushNotificationData(first));
        assertTrue(manager.insertPushNotificationData(first));
        // A new object built from an equal Bundle is found, so existence is decided by content
        // rather than by the same instance.
        assertTrue(manager.existsPushNotificationData(new PushNotificationData(push("first"))));
        assertTrue(manager.insertPushNotificationData(new PushNotificationData(push("second"))));

        List<PushNotificationData> all = new PushNotificationDataManager().getPushNotificationDataAll();
        assertEquals(2, all.size());
        // Newest first: second was inserted last and sits at index 0, so first is at index 1.
        assertEquals("second", all.get(0).getPushNotificationMessage());
        PushNotificationData read = all.get(1);
        assertEquals("4", read.getPushNotificationFunctionCode());
        assertEquals("http://intra.example/index.html", read.getPushNotificationPageURL());
        assertEquals("0", read.getPushNotificationWindow());
        assertEquals("1", read.getPushNotificationListView());
        assertNull(read.getPushNotificationPageID());
        // The received time stored with first comes back unchanged.
        assertEquals(first.getPushNotificationReceivedTime(), read.getPushNotificationReceivedTime());

        // Deleting the entry that was read back removes first; the exists check on the original
        // object at the end confirms this.
        assertTrue(manager.deletePushNotificationData(read));
        all = manager.getPushNotificationDataAll();
        assertEquals(1, all.size());
        assertEquals("second", all.get(0).getPushNotificationMessage());
        assertFalse(manager.existsPushNotificationData(first));
    }
}
