/*
 * Records saved media items as rows in a SQLCipher table and checks whether a URL has already been
 * recorded. getInstance hands out one shared instance and rebuilds it whenever the application
 * context changes. That instance owns the DatabaseHelper, which opens the database with the key
 * from DatabaseHelper.getDatabaseKey. Both operations catch every exception, log it with a code
 * and return false, so a caller cannot tell a failure from a missing row.
 */
package jp.privatra.kb.client.addon.mediamanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.privatra.kb.client.database.DatabaseHelper;
import jp.privatra.kb.client.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 端末内に保存したメディアの情報をデータベースで管理する
 */
public class MediaManager {

    private static final String TAG = "MediaManager";

    private static final String DB_NAME = "mediamanager.db";

    private static final String TABLE_NAME = "media_table";

    /**
     * These are the column names passed to DatabaseHelper; insertData fills all of them, while
     * existsData reads only url.
     */
    private static final String[] COLUMNS = {"url", "width", "height", "date", "encrypted", "name", "type"};

    private static MediaManager instance = null;

    private final Context context;

    private final DatabaseHelper helper;

    private MediaManager(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context, DB_NAME, TABLE_NAME, COLUMNS, 1);
    }

    /**
     * インスタンスが既にある場合は取得、無い場合は生成
     */
    public static synchronized MediaManager getInstance(Activity activity) {
        Context appContext = activity.getApplicationContext();
        // Contexts are compared by identity, so a different application context replaces the
        // instance and its helper.
        if (instance == null || instance.context != appContext) {
            instance = new MediaManager(appContext);
        }
        return instance;
    }

    /**
     * メディアの情報を登録する
     * @return 登録できればtrue
     */
    public boolean insertData(String url, int width, int height, long date, boolean encrypted, String name, int type) {
        Log.d(TAG, "[Called] insertData(url=" + url + ")");
        try {
            ContentValues values = new ContentValues();
            values.put("url", url);
            // Numbers and the flag are stored as their string forms, e.g. width 640 becomes "640"
            // and encrypted true becomes "true".
            values.put("width", String.valueOf(width));
            values.put("height", String.valueOf(height));
            values.put("date", String.valueOf(date));
            values.put("encrypted", String.valueOf(encrypted));
            values.put("name", name);
            values.put("type", String.valueOf(type));
            SQLiteDatabase db = helper.getWritableDatabase(DatabaseHelper.getDatabaseKey());
            // SQLiteDatabase.insert returns -1 when the row is not written, which becomes false.
            return db.insert(TABLE_NAME, null, values) != -1;
        } catch (Exception e) {
            Log.e(TAG, "MDMG0001", e.toString());
            return false;
        }
    }

    /**
     * URLのメディアが登録されているか
     */
    public boolean existsData(String url) {
        Log.d(TAG, "[Called] existsData(url=" + url + ")");
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase(DatabaseHelper.getDatabaseKey());
            cursor = db.query(TABLE_NAME, new String[] {"url"}, "url = ?", new String[] {url}, null, null, null);
            // Several rows with the same URL still count as present; only an empty result gives
            // false.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e(TAG, "MDMG0002", e.toString());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
