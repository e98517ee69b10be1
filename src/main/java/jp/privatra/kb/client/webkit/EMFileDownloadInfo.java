/*
 * Holds the details of one download request, filled through setters that return the instance so
 * calls can be chained. getFileName works out a name on each call from the stored
 * Content-Disposition, preferring an extended filename* value over a plain filename= value. It
 * falls back to the last path segment of the URL when neither yields a name.
 */
package jp.privatra.kb.client.webkit;

import java.net.URLDecoder;

/**
 * ファイルダウンロード情報
 */
public class EMFileDownloadInfo
{
    /** リクエストURL */
    private String url;
    /** UA */
    private String userAgent;
    /** ContentDisposition */
    private String contentDisposition;
    /** タイプ */
    private String mimetype;
    /** ファイルサイズ */
    private long contentLength;
    /** ファイル名 */
    private String fileName;

    /**
     * URL
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * URLをセット
     * @param url URL
     * @return 当インスタンス
     */
    public EMFileDownloadInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * UA
     * @return UA
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * UA
     * @param userAgent UA
     * @return 当インスタンス
     */
    public EMFileDownloadInfo setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * ContentDispositionを取得
     * @return ContentDisposition
     */
    public String getContentDisposition() {
        return contentDisposition;
    }

    /**
     * ContentDispositionを設定
     * @param contentDisposition ContentDisposition
     * @return 当インスタンス
     */
    public EMFileDownloadInfo setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
        return this;
    }

    /**
     * タイプを取得
     * @return タイプ
     */
    public String getMimetype() {
        return mimetype;
    }

    /**
     * タイプを設定
     * @param mimetype タイプ
     * @return 当インスタンス
     */
    public EMFileDownloadInfo setMimetype(String mimetype) {
        this.mimetype = mimetype;
        return this;
    }

    /**
     * ファイルサイズを取得
     * @return ファイルサイズ
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * ファイルサイズを設定
     * @param contentLength ファイルサイズ
     * @return 当インスタンス
     */
    public EMFileDownloadInfo setContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    /**
     * ファイル名を取得
     * @return ファイル名
     */
    public String getFileName() {

        //　ContentDispositionからファイル名を分離（デフォルト）
        String file_name = null;
        String searchKey = "filename=";
        // Each ';'-separated part containing filename= is split on '=', and only parts giving
        // exactly two pieces count, so a value containing '=' is skipped and a later match
        // overwrites an earlier one. For example, attachment; filename="a%20b.pdf" yields
        // "a%20b.pdf" after trimming and quote removal, then "a b.pdf" after URL decoding; if
        // decoding throws, the undecoded text is kept.
        if (contentDisposition != null && contentDisposition.indexOf(searchKey) != -1) {
            String[] tmp = contentDisposition.split(";");
            for (int i=0;i<tmp.length;i++) {
                if (tmp[i].indexOf(searchKey) != -1) {
                    String[] tmp2 = tmp[i].split("=");
                    if (tmp2.length == 2) {
                        file_name = tmp2[1].trim().replace("\"", "");
                        try {
                            // URLDecoder also turns '+' into a space, so filename=a+b.pdf becomes
                            // "a b.pdf".
                            file_name = URLDecoder.decode(file_name, "UTF-8");
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Runs second so an extended filename* overrides filename=. The "utf-8''" prefix matches
        // in any case, e.g. filename*=UTF-8''a%2Bb.pdf gives "a+b.pdf"; other charsets keep the
        // earlier name.
        searchKey = "filename*=";
        if (contentDisposition != null && contentDisposition.indexOf(searchKey) != -1) {
            String[] tmp = contentDisposition.split(";");
            for (int i=0;i<tmp.length;i++) {
                if (tmp[i].indexOf(searchKey) != -1) {
                    String[] tmp2 = tmp[i].split("(?i)=utf-8''");
                    // A value holding the utf-8'' marker twice splits into three pieces and is
                    // skipped as well.
                    if (tmp2.length == 2) {
                        file_name = tmp2[1].trim().replace("\"", "");
                        try {
                            file_name = URLDecoder.decode(file_name, "UTF-8");
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        }
        if (file_name == null) {
            String tmpUrl = url;
            int pos = tmpUrl.indexOf("?");
            if (pos != -1) {
                tmpUrl = tmpUrl.substring(0, pos);
            }
            pos = tmpUrl.indexOf("#");
            if (pos != -1) {
                tmpUrl = tmpUrl.substring(0, pos);
            }
            pos = tmpUrl.lastIndexOf("/");
            if (pos != -1) {
                tmpUrl = tmpUrl.substring(pos + 1);
            }
            file_name = tmpUrl;
        }

        return file_name;
    }
}
