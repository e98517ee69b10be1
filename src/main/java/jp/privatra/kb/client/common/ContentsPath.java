/*
 * Pairs a content URL with its file path on the device; EntryPage builds these, and nothing here
 * changes them after construction.
 */
package jp.privatra.kb.client.common;

/**
 * 静的コンテンツのURLと端末内ファイルの組
 */
public class ContentsPath {

    /** URL */
    private String path;
    /** 端末内のファイルパス */
    private String localPath;

    public ContentsPath(String path, String localPath) {
        this.path = path;
        this.localPath = localPath;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return localPath;
    }
}
