/*
 * Checks the path that turns a JPEG whose EXIF marks it as rotated into an upright copy that keeps
 * its other EXIF data. A 40x20 JPEG gets an orientation of 90 and a timestamp. The test then reads
 * the rotation, writes a rotated copy, copies the EXIF over and resets the orientation. The order
 * matters: the copied tags still carry the 90 from the source, so the orientation must be reset
 * after the copy, or the upright pixels would be marked for rotation again.
 */
package jp.privatra.kb.client.addon.device.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifUtilTest {

    @Test
    public void rotatedCopyKeepsExifAndIsUpright() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String from = new File(dir, "from.jpg").getPath();
        String to = new File(dir, "to.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(from)) {
            // A 40 wide by 20 tall image, so the swap of width and height after rotation can be
            // seen.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(from);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:01:02 03:04:05");
        exif.saveAttributes();

        int degrees = ExifUtil.getOrientationRotate(from);
        assertEquals(90, degrees);
        // Rotating by the 90 degrees read above turns the 40x20 pixels into 20x40.
        assertTrue(ImageUtil.outputRotateImegeFile(from, to, degrees));
        ExifUtil.copyExifData(from, to);
        ExifUtil.setOrientationNormal(to);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(to)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // Only the bounds are decoded, which is enough to confirm that the dimensions were
        // swapped.
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
        assertEquals(0, ExifUtil.getOrientationRotate(to));
        ExifInterface copied = new ExifInterface(to);
        assertEquals("2024:01:02 03:04:05", copied.getAttribute(ExifInterface.TAG_DATETIME));
        // The copy's EXIF width is 20, the rotated width rather than the source's 40.
        assertEquals("20", copied.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
    }
}
