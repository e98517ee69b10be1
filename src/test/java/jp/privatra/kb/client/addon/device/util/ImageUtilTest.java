/*
 * Checks that ImageUtil.getPhotoFileName resolves a local image URI to a file path only after
 * MediaManager has a record for it. The same URI gives an empty string before registration and the
 * image directory path plus the file name afterwards; a remote URL with the same file name still
 * gives an empty string.
 */
package jp.privatra.kb.client.addon.device.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client.addon.EMAddonSetting;
import jp.privatra.kb.client.addon.mediamanager.MediaManager;
import jp.privatra.kb.client.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void mediaRegisteredWithMediaManagerIsFoundAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shared preferences manager is initialised before MediaManager is first used.
        SharedPreferencesManager.initialize(activity);
        Uri uri = Uri.parse(EMAddonSetting.LOCAL_IMAGE_PATH + "1700000000000.jpg");

        // Not yet registered, so there is no file name.
        assertEquals("", ImageUtil.getPhotoFileName(uri, activity));
        assertTrue(MediaManager.getInstance(activity).insertData(uri.toString(), 640, 480,
                1700000000000L, false, "photo", 1));

        // The result is built from the image directory and the last path segment of the URI.
        assertEquals(MediaManagerUtil.getImageDirectryPath(activity) + "/1700000000000.jpg",
                ImageUtil.getPhotoFileName(uri, activity));
        // Only URIs under the local image path are resolved; a remote one with the same name is
        // not.
        assertEquals("", ImageUtil.getPhotoFileName(
                Uri.parse("http://intra.example/1700000000000.jpg"), activity));
    }
}
