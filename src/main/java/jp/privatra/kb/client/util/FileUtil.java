/*
 * Small file helpers: copy streams or files, take the extension from a path, and build a two-way
 * lookup between extensions and Content-Types from CONTENT_TYPES.
 */
package jp.privatra.kb.client.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * ファイル操作ユーティリティ
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * 拡張子とContent-Typeの組。先に書いた拡張子がContent-Typeから引く拡張子になる
     */
    private static final String[][] CONTENT_TYPES = {
            {"pdf", "application/pdf"},
            {"jpg", "image/jpeg"},
            {"jpeg", "image/jpeg"},
            {"png", "image/png"},
            {"gif", "image/gif"},
            {"bmp", "image/bmp"},
            {"txt", "text/plain"},
            {"csv", "text/csv"},
            {"html", "text/html"},
            {"htm", "text/html"},
            {"xml", "text/xml"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"zip", "application/zip"},
            {"mp3", "audio/mpeg"},
            {"wav", "audio/wav"},
            {"mp4", "video/mp4"},
    };

    /**
     * ファイルをコピーする
     * @param from コピー元パス
     * @param to コピー先パス
     * @return 成功時true
     */
    public static boolean copyFile(String from, String to) {
        Log.d(TAG, "[Called] copyFile()");
        // The destination is created or truncated. A failure partway through returns false and may
        // leave a partial file.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "FLUT0001", e.toString());
            return false;
        }
    }

    /**
     * 入力を終わりまで出力に書き、入力を閉じる
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the input is closed; the output stays open for the caller, which lets presend keep
        // adding zip entries after each copy.
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 only at end of stream, so every byte up to the end is written.
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * ファイルパスから拡張子（ドットなし）を取得する
     * @param path ファイルパス
     * @return 拡張子。無い場合は空文字
     */
    public static String getFileExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory name, so "a.d/file" gives "". "file."
        // gives "" through substring, and ".bashrc" gives "bashrc".
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1);
    }

    /**
     * Content-Typeと拡張子の対応表。Content-Typeから拡張子、拡張子からContent-Typeの両方を引ける
     * @return 対応表（キーは小文字）
     */
    public static HashMap<String, String> getContentTypeMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String[] pair : CONTENT_TYPES) {
            map.put(pair[0], pair[1]);
            // Only the first extension for a type becomes its reverse entry, so "image/jpeg" maps
            // to "jpg" and "text/html" to "html". Keys of the two directions cannot clash, because
            // types contain "/" and extensions do not.
            if (!map.containsKey(pair[1])) {
                map.put(pair[1], pair[0]);
            }
        }
        return map;
    }
}
