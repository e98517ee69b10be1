/*
 * One push notification, both as received and as stored: the payload fields from the FCM bundle,
 * the receipt time and, once saved, the database row id. Fields are package-private so
 * PushNotificationDataManager can fill them directly when reading rows. pageName is not stored and
 * is set separately for display.
 */
package jp.privatra.kb.client.push.notificationlist;

import android.os.Bundle;

/**
 * プッシュ通知一覧の1件
 */
public class PushNotificationData {

	/**
	 * データベースの行ID (保存前は-1)
	 */
	long rowId = -1;

	String functionCode;
	String message;
	String pageId;
	String pageUrl;
	String window;
	String listView;
	String textData;
	long receivedTime;

	/**
	 * 一覧に表示するページ名
	 */
	private String pageName;

	/**
	 * Used by the manager to build objects from database rows.
	 */
	PushNotificationData() {
	}

	/**
	 * プッシュのデータから作る. 受信時刻は現在時刻
	 * @param bundle プッシュのデータ
	 */
	public PushNotificationData(Bundle bundle) {
		// Bundle.getString returns null for absent keys, so any missing payload field stays null.
		functionCode = bundle.getString("functioncode");
		message = bundle.getString("message");
		pageId = bundle.getString("pageid");
		pageUrl = bundle.getString("url");
		window = bundle.getString("window");
		listView = bundle.getString("listview");
		textData = bundle.getString("textdata");
		receivedTime = System.currentTimeMillis();
	}

	public String getPushNotificationFunctionCode() {
		return functionCode;
	}

	public String getPushNotificationMessage() {
		return message;
	}

	public String getPushNotificationPageID() {
		return pageId;
	}

	public String getPushNotificationPageURL() {
		return pageUrl;
	}

	public void setPushNotificationPageURL(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getPushNotificationWindow() {
		return window;
	}

	public String getPushNotificationListView() {
		return listView;
	}

	public String getPushNotificationTextData() {
		return textData;
	}

	public String getPushNotificationPageName() {
		return pageName;
	}

	public void setPushNotificationPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * 受信時刻 (ミリ秒)
	 */
	public long getPushNotificationReceivedTime() {
		return receivedTime;
	}
}
