/*
 * Static helpers that read and rewrite EXIF metadata of image files in place: copy a fixed tag
 * list from one file to another, map the orientation tag to a rotation in degrees, stamp the real
 * pixel size into the width and length tags, and reset orientation to normal. Each method opens
 * the file afresh and saves before returning, so one method's changes are on disk before the next
 * reads them. Every method catches any exception, logs it under its own code and returns normally,
 * so callers never see a failure; getOrientationRotate then answers 0.
 */
package jp.privatra.kb.client.addon.device.util;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import jp.privatra.kb.client.util.Log;

/**
 * 画像ファイルのExif情報の処理
 */
public class ExifUtil {

    private static final String TAG = "ExifUtil";

    /**
     * 複写するExifのタグ. 画像の大きさは複写先の画像のものを使うので含めない
     */
    private static final String[] COPY_TAGS = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
    };

    /**
     * Exif情報を複写する
     * @param from 複写元の画像ファイル
     * @param to 複写先の画像ファイル
     */
    public static void copyExifData(String from, String to) {
        Log.d(TAG, "[Called] copyExifData()");
        try {
            ExifInterface src = new ExifInterface(from);
            ExifInterface dst = new ExifInterface(to);
            // Tags missing in the source are skipped rather than cleared, so the destination keeps
            // its own value for them.
            for (String tag : COPY_TAGS) {
                String value = src.getAttribute(tag);
                if (value != null) {
                    dst.setAttribute(tag, value);
                }
            }
            // Writes all copied tags back into the destination file in one save.
            dst.saveAttributes();
        } catch (Exception e) {
            Log.e(TAG, "EXUT0001", e.toString());
        }
    }

    /**
     * Exifの向きから回転角度を得る
     * @return 90, 180, 270, それ以外は0
     */
    public static int getOrientationRotate(String path) {
        Log.d(TAG, "[Called] getOrientationRotate()");
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag defaults to normal, which falls through to 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Any other value, mirrored orientations included, gives 0.
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "EXUT0002", e.toString());
            // An unreadable file also yields 0, the same as no rotation.
            return 0;
        }
    }

    /**
     * Exifの画像の幅と高さを、画像の実際の大きさにする
     */
    public static void setDefaultExifData(String path) {
        Log.d(TAG, "[Called] setDefaultExifData()");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the size, without decoding pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // A file that cannot be decoded leaves non-positive sizes, so the tags are left
            // untouched.
            if (options.outWidth > 0 && options.outHeight > 0) {
                ExifInterface exif = new ExifInterface(path);
                // Sizes are written as decimal strings, for example "4000" and "3000" for a
                // 4000x3000 image.
                exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(options.outWidth));
                exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(options.outHeight));
                exif.saveAttributes();
            }
        } catch (Exception e) {
            Log.e(TAG, "EXUT0003", e.toString());
        }
    }

    /**
     * Exifの向きを回転なしにする
     */
    public static void setOrientationNormal(String path) {
        Log.d(TAG, "[Called] setOrientationNormal()");
        try {
            ExifInterface exif = new ExifInterface(path);
            // The numeric constant is written as a string because setAttribute takes only strings.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
        } catch (Exception e) {
            Log.e(TAG, "EXUT0004", e.toString());
        }
    }
}
