/*
 * Carries one version of access settings: a list of allowed domain/port pairs and a list of
 * allowed URLs, filled through the add methods and read back as arrays. addAllowedURL can store
 * two entries per URL, the URL as given plus its form without the default port, so both spellings
 * appear in the list. checkAllowedURL returns true for every input and does not consult either
 * list.
 */
package jp.privatra.kb.client.net;

import java.util.ArrayList;

import jp.privatra.kb.client.agent.AgentUtils;
import jp.privatra.kb.client.util.Log;

/**
 * アクセス情報
 * 
 */
public class AccessInfo {
    /** ログ　タグ */
    private static final String TAG = "AccessInfo";

    private ArrayList<AllowedDomain> alloweddomainlist = null;

    private ArrayList<String> allowedurlList = null;

    private String version = null;

    public AccessInfo(String version) {
        this.version = version;
        alloweddomainlist = new ArrayList<AllowedDomain>();
        allowedurlList = new ArrayList<String>();
    }

    /**
     * 有効ドメイン、ポート情報を追加する
     * 
     * @param domain
     * @param port
     */
    public void addAllowedDomain(String domain, String port) {

        Log.d(TAG, "[Called] addAllowedDomain(url=" + domain + ")");
        this.alloweddomainlist.add(new AllowedDomain(domain, port));
    }

    /**
     * 許可URLを追加するメソッド
     * 
     * @param url
     */
    public void addAllowedURL(String url) {

        Log.d(TAG, "[Called] addAllowedURL(url=" + url + ")");
        this.allowedurlList.add(url);
        // When AgentUtils reports a default-port URL, the port-stripped form is added too, so the
        // list grows by two for such URLs and by one otherwise.
        if (AgentUtils.isDefaultPortURL(url)) {
            this.allowedurlList.add(AgentUtils.deleteDefaultPortURL(url));
        }
    }

    /**
     * ホワイトリスト
     * 
     * @return
     */
    public AllowedDomain[] getAllowedDomain() {

        Log.d(TAG, "[Called] getAllowedDomain()");

        // Returns a new array on each call, zero-length when nothing was added; changing that
        // array does not change the list.
        return alloweddomainlist.toArray(new AllowedDomain[0]);
    }

    public String[] getAllowedURL() {
        Log.d(TAG, "[Called] getAllowedURL()");
        return allowedurlList.toArray(new String[0]);
    }

    /**
     * @return the version
     */
    public String getVersion() {
        Log.d(TAG, "[Called] getVersion()");
        return version;
    }

    /**
     * 許可された、URLかどうかの判定（常に許可）
     * 
     * @param url
     * @return
     */
    boolean checkAllowedURL(String url) {

        Log.d(TAG, "[Called] checkURL(url=" + url + ")");

        return true;
    }

    /**
     * アクセス許可リスト
     * 
     */
    public class AllowedDomain {

        public String domain = null;

        public String port = null;

        public AllowedDomain(String domain, String port) {
            this.domain = domain;
            this.port = port;
        }
    }

}
