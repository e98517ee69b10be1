/*
 * Holds the results of one authentication: the pass/fail flag fixed at construction, plus optional
 * values filled in afterwards through setters. Those values are the offline permission flag, the
 * user password, several version strings and two log settings. Every field other than auth has its
 * own setter and getter and nothing links them, so a reader gets whatever was last set or else the
 * default. Defaults are false for the flags, null for the strings and -1 for logOutput and
 * logSend, so -1 there means the setter was not called or was called with -1.
 */
package jp.privatra.kb.client.net;

/**
 * 認証結果受け取りクラス
 * 
 */
public class AuthenticationInfo {

	/** ログ タグ */
	static final String TAG = "AuthenticationInfo";

	/**
	 * 認証／戻り値 NG:false OK:true
	 */
	private boolean auth = false;

	/**
	 * 機能制限／戻り値 NG:false OK:true
	 */
	private boolean permissionOffline = false;

	/**
	 * 利用者パスワード／戻り値
	 */
	private String userpassword = null;

	/**
	 * 暗号化設定／情報戻り値
	 */
	private String eplVersion = null;

	/**
	 * アクセスURLホワイトリストバージョン戻り値
	 */
	private String acessVersion = null;

	/**
	 * 制限中接続ロックアウトバージョン戻り値
	 */
	private String lockVersion = null;

	/**
	 * ログ出力情報戻り値
	 */
	private int logOutput = -1;

	/**
	 * ログ送信先情報戻り値
	 */
	private int logSend = -1;

	/**
	 * メニューバージョン戻り値
	 */
	private String menuVersion = null;

	/**
	 * 外部アプリ起動許可方法バージョン戻り値
	 */
	private String appWlVersion = null;

	/**
	 * 外部Webページ表示許可方法バージョン戻り値
	 */
	private String extPageWlVersion = null;

	/**
	 * コンストラクタ
	 * 
	 * @param auth
	 *            認証結果
	 */
	public AuthenticationInfo(boolean auth) {
		// auth is assigned only here and has no setter, so the result cannot change after
		// construction.
		this.auth = auth;
	}

	public boolean isAuth() {
		return auth;
	}

	/**
	 * @return the permissionOffline
	 */
	public boolean isPermissionOffline() {
		return permissionOffline;
	}

	/**
	 * @param permissionOffline
	 *            the permissionOffline to set
	 */
	public void setPermissionOffline(boolean permissionOffline) {
		this.permissionOffline = permissionOffline;
	}

	/**
	 * @return the userpassword
	 */
	public String getUserpassword() {
		// Returns the String as it was set, or null if setUserpassword was never called.
		return userpassword;
	}

	/**
	 * @param userpassword
	 *            the userpassword to set
	 */
	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}

	/**
	 * @return the eplVersion
	 */
	public String getEplVersion() {
		return eplVersion;
	}

	/**
	 * @param eplVersion
	 *            the eplVersion to set
	 */
	public void setEplVersion(String eplVersion) {
		this.eplVersion = eplVersion;
	}

	/**
	 * @return the acessVersion
	 */
	public String getAcessVersion() {
		return acessVersion;
	}

	/**
	 * @param acessVersion
	 *            the acessVersion to set
	 */
	public void setAcessVersion(String acessVersion) {
		this.acessVersion = acessVersion;
	}

	/**
	 * @return the lockVersion
	 */
	public String getLockVersion() {
		return lockVersion;
	}

	/**
	 * @param lockVersion
	 *            the lockVersion to set
	 */
	public void setLockVersion(String lockVersion) {
		this.lockVersion = lockVersion;
	}

	/**
	 * @return the logOutput
	 */
	public int getLogOutput() {
		// Returns -1 until setLogOutput is called; the same holds for getLogSend.
		return logOutput;
	}

	/**
	 * @param logOutput
	 *            the logOutput to set
	 */
	public void setLogOutput(int logOutput) {
		this.logOutput = logOutput;
	}

	/**
	 * @return the logSend
	 */
	public int getLogSend() {
		return logSend;
	}

	/**
	 * @param logSend
	 *            the logSend to set
	 */
	public void setLogSend(int logSend) {
		this.logSend = logSend;
	}

	/**
	 * @return the menuVersion
	 */
	public String getMenuVersion() {
		return menuVersion;
	}

	/**
	 * @param menuVersion
	 *            the menuVersion to set
	 */
	public void setMenuVersion(String menuVersion) {
		this.menuVersion = menuVersion;
	}

	/**
	 * @return the appWlVersion
	 */
	public String getAppWhiteListVersion() {
		// The accessor names use AppWhiteList while the field is appWlVersion; the same pattern
		// applies to extPageWlVersion below.
		return appWlVersion;
	}

	/**
	 * @param appWlVersion
	 *            the appWlVersion to set
	 */
	public void setAppWhiteListVersion(String appWlVersion) {
		this.appWlVersion = appWlVersion;
	}

	/**
	 * @return the extPageWlVersion
	 */
	public String getExtPageWhiteListVersion() {
		return extPageWlVersion;
	}

	/**
	 * @param extPageWlVersion
	 *            the extPageWlVersion to set
	 */
	public void setExtPageWhiteListVersion(String extPageWlVersion) {
		this.extPageWlVersion = extPageWlVersion;
	}
}
