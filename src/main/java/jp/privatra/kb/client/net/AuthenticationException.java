/*
 * Authentication failure that carries an int status telling which case occurred, taken from the
 * constants below, which run from 1 through 23 with no constant for 0. The message goes to the
 * EMException constructor and the status is written into the inherited status field, so callers
 * read the case from there. Several constants name close cases, such as ACCOUNTLOCK (4) and
 * ACCOUNTLOCKED (6), or TERMINALIDERROR (7), TERMINALID_NO_SEND (22) and TERMINALID_OUTPUT_ERROR
 * (23), so match on the constant itself rather than on what its name suggests.
 */
package jp.privatra.kb.client.net;

/**
 * 認証例外
 * 
 */
public class AuthenticationException extends EMException {

    /** シリアルID **/
    private static final long serialVersionUID = 1L;

    /** 入力情報が不正な場合のエラーステータス */
    public static final int INVALIDINPUT = 1;

    /**
     * ユーザー情報が不正な場合のエラーステータス
     * */
    public static final int INVALIDUSER = 2;

    /**
     * サーバ障害の場合のエラーステータス
     */
    public static final int SERVERERROR = 3;

    /**
     * ロックがかかった場合のエラーステータス
     */
    public static final int ACCOUNTLOCK = 4;

    /**
     * サービスエラーステータス
     */
    public static final int SYSTEMERROR = 5;

    /**
     * 端末ロックステータス
     */
    public static final int ACCOUNTLOCKED = 6;

    /**
     * 端末ロック以外ステータス
     */
    public static final int TERMINALIDERROR = 7;

    /**
     * 対象のデータがないステータス
     */
    public static final int NO_CONTENT = 8;

    /**
     * CIDが一致しないステータス
     */
    public static final int CID_ERROR = 9;

    /**
     * CpassのCRCが一致しないステータス
     */
    public static final int CPASS_ERROR = 10;

    /**
     * UIDが一致しないステータス
     */
    public static final int UID_ERROR = 11;

    /**
     * UpassのCRCが一致しないステータス
     */
    public static final int UPASS_ERROR = 12;

    /**
     *ステータス:パスワード有効期限エラー
     */
    public static final int EXPIRATION_DATE_ERROR = 13;

    /**
     *ステータス:パスワードポリシーエラー
     */
    public static final int PASSWORD_POLICY_ERROR = 14;

    /**
     *ステータス:使用中の端末IDエラー
     */
    public static final int TERMINALIDERROR_USE_ATHER_USER = 15;

    /**
     *ステータス:クライアント証明書発行されていないエラー
     */
    public static final int CLIENT_CER_NOT_ISSUE = 16;

    /**
     *ステータス:クライアント証明書を設定してない接続エラー
     */
    public static final int CLIENT_CER_NOT_SET_CONNECTION = 17;

    /**
     *ステータス:クライアント証明書の異なるエラー
     */
    public static final int CLIENT_CER_DIFFERENT = 18;

    /**
     *ステータス:PUSH IDが送れないエラー
     */
    public static final int SEND_PUSH_ID_ERROR = 19;

    /**
     *ステータス:クライアント証明書がない場合の接続エラー
     */
    public static final int CLIENT_CER_NOTHING_CONNECTION = 20;

    /**
     *ステータス:クライアントでの復号化処理エラー
     */
    public static final int AES_ERROR = 21;

    /**
     *ステータス:terminalIDが送って無い場合のエラー
     */
    public static final int TERMINALID_NO_SEND = 22;

    /**
     *ステータス:TerminalIDが不正の場合
     */
    public static final int TERMINALID_OUTPUT_ERROR = 23;


    /**
     * コンストラクタ
     * 
     * @param msg
     *            メッセージ
     * @param status
     *            ステータス
     */
    public AuthenticationException(String msg, int status) {
        // Only the message is passed up; no cause exception is attached.
        super(msg);
        // The value is stored unchecked, so any int, including one outside 1 to 23, is kept as
        // given.
        this.status = status;
    }
}
