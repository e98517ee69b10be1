package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteDatabaseHook (SQLCipher's native library cannot load here).
 * SQLiteOpenHelper of this stand-in calls preKey and then postKey each time it opens a database.
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
