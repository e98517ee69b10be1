package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

/**
 * Stand-in for SQLCipher's SQLiteDatabase (SQLCipher's native library cannot load here).
 * Every call is handed on to android.database.sqlite.SQLiteDatabase: nothing is encrypted, and
 * cipher pragmas reach plain SQLite, which ignores them. Statements run through execSQL and
 * rawExecSQL are logged under the tag "SQLCipherStandIn".
 */
public class SQLiteDatabase {

    private static final String TAG = "SQLCipherStandIn";

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String sql) {
        Log.d(TAG, sql);
        database.execSQL(sql);
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void close() {
        database.close();
    }
}
