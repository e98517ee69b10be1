/*
 * Plain mutable holder for one page entry; every field is null until set. SitedataAdapter shows
 * the title, loads the url on tap, and passes the whole entry to setHomeId.
 */
package jp.privatra.kb.client;

/**
 * ページ一覧の1サイト（タイトル、URL、ページID）
 */
public class SiteData {

    private String title;
    private String url;
    private String pageId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
