/*
 * Opens SQLCipher databases through SQLiteOpenHelper with KaisakuSQLiteDatabaseHook attached, and
 * on first creation builds one table whose columns are all text, plus a version_table.
 * getDatabaseKey supplies a random key kept in the encrypted preference store, creating it on
 * first use.
 */
package jp.privatra.kb.client.database;

import android.content.Context;

import java.util.UUID;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.security.SharedPreferencesManager;

import jp.privatra.kb.client.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG ="DatabaseHelper";
    private String tableName;
    private String[] dataColums;

    public DatabaseHelper(Context context, String name, String tableName, String[] dataColums, int version) {
        super(context, name, null, version, new KaisakuSQLiteDatabaseHook());
        this.tableName = tableName;
        this.dataColums = dataColums;
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d(TAG, "[Called] onCreate()");

        // Nothing is created, not even version_table, when tableName is null or the column list is
        // empty. For table "hist" with columns {"url","title"} the loop builds "create table if
        // not exists hist(url text,title text);".
        if(tableName != null && dataColums.length > 0){
            String sql_str = "create table if not exists " + this.tableName + "(";
            for (int count = 0; count < this.dataColums.length; ++count) {
                sql_str += this.dataColums[count] + " text";
                if(count + 1 < this.dataColums.length){
                    sql_str += ",";
                }
            }
            sql_str = sql_str + ");";
            Log.d(TAG, "[msg] sql_str:" + sql_str);
            sqLiteDatabase.execSQL(sql_str);

            String sql_str2 = "create table if not exists version_table(version text);";
            sqLiteDatabase.execSQL(sql_str2);
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldversion, int newversion) {
        // Upgrades only log, so a higher version number changes no schema.
        Log.d(TAG, "[Called] onUpgrade()");
    }

    /**
     * データベースの鍵. 初回に作ってKBに保持する
     */
    public static String getDatabaseKey() throws Exception {
        EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
        String key = sp.getString("databaseKey", null);
        // The first call stores a new random UUID string; later calls return that stored value.
        if (key == null) {
            key = UUID.randomUUID().toString();
            EMSharedPreference.EMEditer editor = sp.edit();
            editor.putString("databaseKey", key);
            editor.commit();
        }
        return key;
    }
}
