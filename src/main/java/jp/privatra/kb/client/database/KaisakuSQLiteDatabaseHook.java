/*
 * Supplies SQLCipher hooks that run around setting a database key: preKey sets the default
 * key-derivation iteration count to 4000, and postKey runs cipher_migrate when the
 * sql_cipher_migrate preference flag is true.
 */
package jp.privatra.kb.client.database;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class KaisakuSQLiteDatabaseHook implements SQLiteDatabaseHook {
    static final String TAG = "KaisakuSQLiteDatabaseHook";
    /**
     * keyの設定後に呼び出すメソッド
     * @param sqLiteDatabase
     */
    @Override
    public void postKey(SQLiteDatabase sqLiteDatabase) {
        //データベース移行を実施するフラグがある場合は、マイグレーションを行う
        try{
            String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
            // A failure reading the flag is logged and treated like false, so this hook lets the
            // open continue without migrating.
            if(SharedPreferencesManager.getSharedPreferences(sp_name).getBoolean("sql_cipher_migrate", false)){
                sqLiteDatabase.rawExecSQL("PRAGMA cipher_migrate;");
            }
        }
        catch(Exception e){
            Log.e(TAG, "KSDH0001", "[msg] " + e.toString());
        }
    }
    @Override
    public void preKey(SQLiteDatabase sqLiteDatabase) {
        try{
            // Set in preKey so the iteration count is in place before the key is applied.
            sqLiteDatabase.execSQL("PRAGMA cipher_default_kdf_iter = 4000;");
        }
        catch(Exception e){
            Log.e(TAG, "KSDH0002", "[msg] " + e.toString());
        }
    }
}
