/*
 * Detects and removes an explicit default port from http and https URLs by scanning the authority
 * that follows the scheme. Both public methods rely on the same index search.
 */
package jp.privatra.kb.client.agent;

import java.util.Locale;

/**
 * 中継用ユーティリティ
 */
public class AgentUtils {

    /**
     * URLが既定のポート（httpは80、httpsは443）を明示しているか
     * @param url 対象URL
     */
    public static boolean isDefaultPortURL(String url) {
        return defaultPortIndex(url) != -1;
    }

    /**
     * 既定のポート指定を除いたURLを返す（例: http://host:80/a → http://host/a）
     * @param url 対象URL
     */
    public static String deleteDefaultPortURL(String url) {
        int index = defaultPortIndex(url);
        if (index == -1) {
            return url;
        }
        return url.substring(0, index) + url.substring(index + defaultPort(url).length());
    }

    /**
     * @return 既定のポート指定（":80"等）の開始位置。無い場合は-1
     */
    private static int defaultPortIndex(String url) {
        String port = defaultPort(url);
        if (port == null) {
            return -1;
        }
        int start = url.indexOf("://") + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        if (url.substring(start, end).endsWith(port)) {
            return end - port.length();
        }
        return -1;
    }

    private static String defaultPort(String url) {
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://")) {
            return ":80";
        } else if (lower.startsWith("https://")) {
            return ":443";
        }
        return null;
    }
}
