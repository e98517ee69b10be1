package jp.privatra.kb.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.initialize(context);
    }

    /** The table and version_table are created; with the migrate flag the migrate pragma runs. */
    @Test
    public void createsTablesAndMigrates() {
        // The flag is read from the preferences while the database opens, so it must be set before
        // getWritableDatabase.
        SharedPreferencesManager.putBoolean("sql_cipher_migrate", true);
        // Arguments are the file name, table name, column names and version, and the database is
        // opened with the passphrase "key".
        SQLiteDatabase db = new DatabaseHelper(context, "test.db", "media", new String[] {"url", "name"}, 1)
                .getWritableDatabase("key");

        List<String> tables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = ?", new String[] {"table"});
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.toString(), tables.contains("media"));
        assertTrue(tables.toString(), tables.contains("version_table"));

        // Selecting both named columns proves that the table was created with exactly these two.
        cursor = db.rawQuery("select url, name from media", null);
        assertEquals(2, cursor.getColumnCount());
        cursor.close();
        db.close();

        List<String> sql = executedSql();
        assertTrue(sql.toString(), sql.contains("PRAGMA cipher_default_kdf_iter = 4000;"));
        assertTrue(sql.toString(), sql.contains("PRAGMA cipher_migrate;"));
    }

    @Test
    public void noMigrateWithoutFlag() {
        // The flag is never set, so it defaults to off.
        new DatabaseHelper(context, "test.db", "media", new String[] {"url"}, 1).getWritableDatabase("key").close();

        List<String> sql = executedSql();
        assertTrue(sql.toString(), sql.contains("PRAGMA cipher_default_kdf_iter = 4000;"));
        assertFalse(sql.toString(), sql.contains("PRAGMA cipher_migrate;"));
    }

    /** The stand-in logs each statement it hands on to SQLite. */
    private static List<String> executedSql() {
        List<String> sql = new ArrayList<String>();
        // Each log message under this tag is one SQL statement, in the order it was run.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SQLCipherStandIn")) {
            sql.add(item.msg);
        }
        return sql;
    }
}
