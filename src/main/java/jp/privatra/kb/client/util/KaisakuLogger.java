/*
 * Appends log lines to one file per day in the log directory, then zips and uploads them. output
 * appends a line, presend packs every log file into log.zip in the cache directory, and send
 * uploads that zip, so presend must run before send. Appending, zipping and deleting all lock
 * KaisakuLogger.class, so a line is never written into a file while it is being zipped or deleted.
 */
package jp.privatra.kb.client.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.privatra.kb.client.agent.ConnectTo;
import jp.privatra.kb.client.security.SharedPreferencesManager;

/**
 * ログファイルの出力・圧縮・送信・削除
 * ログファイルは &lt;filesDir&gt;/log/ に日付ごとに作成する
 */
public class KaisakuLogger {

    private static final String TAG = "KaisakuLogger";

    /** 送信成功 */
    public static final String RES_LOG_SEND_OK = "0";
    /** 送信成功、ログファイル削除失敗 */
    public static final String RES_LOG_DELETE_ERROR = "1";
    /** サーバエラー */
    public static final String RES_SEND_SYSTEM_ERROR = "2";
    /** 送信失敗 */
    private static final String RES_SEND_ERROR = "3";

    private static final String LOG_DIR = "log";
    private static final String ZIP_NAME = "log.zip";
    private static final String NEW_LINE = "\r\n";

    /**
     * Paths are fixed at construction, which needs SharedPreferencesManager to be initialized;
     * with a null context the constructor throws.
     */
    private File logDir;
    private File zipFile;

    public KaisakuLogger() {
        Context context = SharedPreferencesManager.getContext();
        logDir = new File(context.getFilesDir(), LOG_DIR);
        zipFile = new File(context.getCacheDir(), ZIP_NAME);
    }

    /**
     * ログファイルに1行追記する（Logのエラーコード付き呼び出しから）
     * SharedPreferencesManager初期化前はファイルに出力しない
     */
    static synchronized void output(String level, String tag, String code, String msg) {
        Context context = SharedPreferencesManager.getContext();
        if (context == null) {
            // Lines logged before initialize are dropped without error.
            return;
        }
        File dir = new File(context.getFilesDir(), LOG_DIR);
        dir.mkdirs();
        Date now = new Date();
        // Locale.US keeps the date digits ASCII whatever the device locale; the pattern gives one
        // file per calendar day.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(now);
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(new File(dir, "kaisaku_" + day + ".log"), true), StandardCharsets.UTF_8)) {
            writer.write(time + " " + level + "/" + tag + " " + code + " " + msg + NEW_LINE);
        } catch (IOException e) {
            // ログ出力の失敗はファイルに書かない
            android.util.Log.e(TAG, "KLOG0001 " + e.toString());
        }
    }

    /**
     * ログファイルをすべて削除する
     */
    public void deleteAll() {
        Log.d(TAG, "[Called] deleteAll()");
        deleteLogFiles();
    }

    /**
     * ログファイルを1つのzipファイルにまとめる
     * @return zipファイルのサイズ。ログが無い場合は0
     */
    public long presend() {
        Log.d(TAG, "[Called] presend()");
        synchronized (KaisakuLogger.class) {
            // The old zip is removed first, so an empty or failed run never leaves a stale zip for
            // send.
            zipFile.delete();
            File[] files = logDir.listFiles();
            // listFiles returns null when the log directory does not exist yet.
            if (files == null || files.length == 0) {
                return 0;
            }
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                for (File file : files) {
                    // Entries take the bare file names, so the zip is flat.
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    // copy closes each log file but leaves the zip stream open for the next entry.
                    FileUtil.copy(new FileInputStream(file), zos);
                    zos.closeEntry();
                }
            } catch (IOException e) {
                Log.e(TAG, "KLOG0002", e.toString());
                return 0;
            }
            // Read after the try has closed the stream, so the size includes the finished zip
            // directory.
            return zipFile.length();
        }
    }

    /**
     * presendで作成したzipファイルをサーバへ送信し、成功したらログファイルを削除する
     * @return RES_LOG_SEND_OK, RES_LOG_DELETE_ERROR, RES_SEND_SYSTEM_ERROR, それ以外は送信失敗
     */
    public String send() {
        Log.d(TAG, "[Called] send()");
        String result = RES_SEND_ERROR;
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // A missing zip throws FileNotFoundException, and the result stays RES_SEND_ERROR.
            FileUtil.copy(new FileInputStream(zipFile), data);
            JSONObject response = ConnectTo.postBytes("log", data.toByteArray());
            // A reply without status counts as -1, so it is reported as a server error.
            if (response.optInt("status", -1) == 0) {
                zipFile.delete();
                result = deleteLogFiles() ? RES_LOG_SEND_OK : RES_LOG_DELETE_ERROR;
            } else {
                result = RES_SEND_SYSTEM_ERROR;
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "KLOG0003", e.toString());
        }
        return result;
    }

    private boolean deleteLogFiles() {
        boolean deleted = true;
        synchronized (KaisakuLogger.class) {
            File[] files = logDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // The &= keeps deleting after a failure, so every file is tried; the result is
                    // false if any delete failed.
                    deleted &= file.delete();
                }
            }
        }
        return deleted;
    }
}
