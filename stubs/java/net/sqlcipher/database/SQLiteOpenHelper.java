package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's SQLiteOpenHelper (SQLCipher's native library cannot load here).
 * It hands on to android.database.sqlite.SQLiteOpenHelper: the password is taken and ignored,
 * nothing is encrypted, and the hook's preKey and postKey run each time a database is opened.
 */
public abstract class SQLiteOpenHelper {

    private final SQLiteDatabaseHook hook;

    private final Helper helper;

    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                            int version, SQLiteDatabaseHook hook) {
        this.hook = hook;
        // The factory argument is ignored and Helper passes null, so Android's default cursors are
        // used, whereas SQLCipher's helper opens with the given factory.
        this.helper = new Helper(context, name, version);
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
    }

    private class Helper extends android.database.sqlite.SQLiteOpenHelper {

        Helper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        /** Runs on every open, before onCreate and onUpgrade: where SQLCipher keys the database. */
        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase database) {
            if (hook != null) {
                SQLiteDatabase wrapped = new SQLiteDatabase(database);
                // Both hooks run back to back with no key set between them, whereas SQLCipher keys
                // the database between preKey and postKey.
                hook.preKey(wrapped);
                hook.postKey(wrapped);
            }
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase database) {
            SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(database));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase database, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(database), oldVersion, newVersion);
        }
    }
}
