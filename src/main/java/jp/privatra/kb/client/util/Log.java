/*
 * Thin wrappers over android.util.Log. The two-argument d, e and i only write to logcat. The
 * three-argument d and e put the code before the message in logcat and also pass level letter,
 * tag, code and message to KaisakuLogger.output.
 */
package jp.privatra.kb.client.util;

/**
 * ログ出力クラス
 * android.util.Logへ出力し、エラーコード付きの呼び出しはログファイルにも追記する
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String code, String msg) {
        android.util.Log.d(tag, code + " " + msg);
        KaisakuLogger.output("D", tag, code, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String code, String msg) {
        android.util.Log.e(tag, code + " " + msg);
        KaisakuLogger.output("E", tag, code, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
