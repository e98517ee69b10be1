/*
 * Turns the contents URL list from the menu data into ContentsPath entries placed under the app's
 * files/contents folder.
 */
package jp.privatra.kb.client.common;

import org.json.JSONArray;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * メニューデータの静的コンテンツ(端末に保存し、端末から返すファイル)
 */
public class EntryPage {
    private static final String TAG = "EntryPage";

    private ArrayList<ContentsPath> pathList = new ArrayList<ContentsPath>();

    /**
     * @param contents メニューデータの contents（URLの配列、null可）
     */
    public EntryPage(JSONArray contents) {
        if (contents == null) {
            return;
        }
        File dir = new File(SharedPreferencesManager.getContext().getFilesDir(), "contents");
        for (int i = 0; i < contents.length(); i++) {
            // An entry that does not parse as a URL is logged and skipped, so the list can be
            // shorter than contents.
            String url = contents.optString(i);
            try {
                // <files>/contents/<host>/<path>
                URL u = new URL(url);
                pathList.add(new ContentsPath(url, new File(dir, u.getHost() + u.getPath()).getPath()));
            } catch (Exception e) {
                Log.e(TAG, "ENTP0001", e.toString());
            }
        }
    }

    public ArrayList<ContentsPath> getPathList() {
        return pathList;
    }
}
