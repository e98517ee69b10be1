/*
 * Immutable holder for one menu page's id, title, url and visible flag. EntryPageList builds one
 * from each element of the menu data's pages array and keeps the values exactly as received, nulls
 * included.
 */
package jp.privatra.kb.client.net;

/**
 * エントリーページ（メニューの1ページ）情報
 */
public class EntryPageInfo {

    private String id;
    private String title;
    private String url;
    /** "1":表示 */
    private String visible;

    public EntryPageInfo(String id, String title, String url, String visible) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getVisible() {
        return visible;
    }
}
