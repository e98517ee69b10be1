/*
 * Turns the menu data's pages array into a map keyed by page id that keeps arrival order. Callers
 * can then list page ids in that order and look up each page's EntryPageInfo by id.
 */
package jp.privatra.kb.client.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * エントリーページ一覧（メニューデータのpages）
 */
public class EntryPageList {

    /** ページID → ページ情報（受信順） */
    private LinkedHashMap<String, EntryPageInfo> pages = new LinkedHashMap<String, EntryPageInfo>();

    /**
     * メニューデータのpagesから作成する
     * @param pageArray [{id, title, url, visible}, ...]
     */
    public EntryPageList(JSONArray pageArray) throws JSONException {
        // A missing id makes getString throw JSONException, which aborts the whole constructor. A
        // duplicate id replaces the earlier value but keeps the first position, since
        // LinkedHashMap preserves first insertion order.
        for (int i = 0; i < pageArray.length(); i++) {
            JSONObject page = pageArray.getJSONObject(i);
            String id = page.getString("id");
            pages.put(id, new EntryPageInfo(id, page.optString("title", null),
                    page.optString("url", null), page.optString("visible", null)));
        }
    }

    /**
     * @return ページIDの配列（受信順）
     */
    public String[] getEntryPageList() {
        // Builds a new array on each call; it is empty when pages was empty.
        return pages.keySet().toArray(new String[0]);
    }

    public int count() {
        return pages.size();
    }

    public EntryPageInfo getEntryPageInfo(String id) {
        return pages.get(id);
    }
}
