/*
 * Stores push notifications in push_notification_table of an SQLCipher database, reached through
 * DatabaseHelper and opened with DatabaseHelper.getDatabaseKey(). Each method opens the database,
 * performs one operation and closes the helper in finally, so no connection is held between calls.
 * All values are written as strings, including the received time. Rows are identified by SQLite's
 * implicit rowid, which also sets the list order.
 */
package jp.privatra.kb.client.push.notificationlist;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.privatra.kb.client.database.DatabaseHelper;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * プッシュ通知一覧をデータベースで管理する
 */
public class PushNotificationDataManager {

	private static final String TAG = "PushNotificationDataManager";

	private static final String DB_NAME = "pushnotification.db";

	private static final String TABLE_NAME = "push_notification_table";

	/**
	 * Order matters: insert writes by these indexes, and the read loop expects rowid at index 0
	 * followed by these columns in this order.
	 */
	private static final String[] COLUMNS = {"push_functioncode", "push_message", "push_pageid", "push_url",
			"push_window", "push_listview", "push_textdata", "push_receivedtime"};

	private final DatabaseHelper helper;

	public PushNotificationDataManager() {
		helper = new DatabaseHelper(SharedPreferencesManager.getContext(), DB_NAME, TABLE_NAME, COLUMNS, 1);
	}

	/**
	 * 保存しているプッシュ通知を新しい順にすべて返す
	 */
	public List<PushNotificationData> getPushNotificationDataAll() {
		Log.d(TAG, "[Called] getPushNotificationDataAll()");
		List<PushNotificationData> list = new ArrayList<PushNotificationData>();
		// Prepends rowid so each returned object can later be deleted by it; for example, 8
		// columns become 9, with rowid at index 0.
		String[] columns = new String[COLUMNS.length + 1];
		columns[0] = "rowid";
		System.arraycopy(COLUMNS, 0, columns, 1, COLUMNS.length);
		Cursor cursor = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase(DatabaseHelper.getDatabaseKey());
			// Descending rowid puts the most recently inserted rows first.
			cursor = db.query(TABLE_NAME, columns, null, null, null, null, "rowid desc");
			while (cursor.moveToNext()) {
				PushNotificationData data = new PushNotificationData();
				data.rowId = cursor.getLong(0);
				data.functionCode = cursor.getString(1);
				data.message = cursor.getString(2);
				data.pageId = cursor.getString(3);
				data.pageUrl = cursor.getString(4);
				data.window = cursor.getString(5);
				data.listView = cursor.getString(6);
				data.textData = cursor.getString(7);
				// A non-numeric stored time throws NumberFormatException, which ends the loop;
				// rows read so far are still returned.
				data.receivedTime = Long.parseLong(cursor.getString(8));
				list.add(data);
			}
		} catch (Exception e) {
			// Any failure returns the rows gathered so far, possibly an empty list, never null.
			Log.e(TAG, "PNDM0001", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The helper is closed after every call, so the next call reopens the database with
			// the key.
			helper.close();
		}
		return list;
	}

	/**
	 * プッシュ通知を保存する
	 * @return 保存できればtrue
	 */
	public boolean insertPushNotificationData(PushNotificationData data) {
		Log.d(TAG, "[Called] insertPushNotificationData()");
		ContentValues values = new ContentValues();
		values.put(COLUMNS[0], data.functionCode);
		values.put(COLUMNS[1], data.message);
		values.put(COLUMNS[2], data.pageId);
		values.put(COLUMNS[3], data.pageUrl);
		values.put(COLUMNS[4], data.window);
		values.put(COLUMNS[5], data.listView);
		values.put(COLUMNS[6], data.textData);
		values.put(COLUMNS[7], String.valueOf(data.receivedTime));
		try {
			SQLiteDatabase db = helper.getWritableDatabase(DatabaseHelper.getDatabaseKey());
			// The new rowid is written back into data so the same object can be deleted later;
			// insert returns -1 on failure.
			data.rowId = db.insert(TABLE_NAME, null, values);
			return data.rowId != -1;
		} catch (Exception e) {
			Log.e(TAG, "PNDM0002", e.toString());
			return false;
		} finally {
			helper.close();
		}
	}

	/**
	 * 同じ内容のプッシュ通知が保存されているか (受信時刻は比べない)
	 */
	public boolean existsPushNotificationData(PushNotificationData data) {
		Log.d(TAG, "[Called] existsPushNotificationData()");
		for (PushNotificationData stored : getPushNotificationDataAll()) {
			// Every payload field is compared with the null-safe Objects.equals, while
			// receivedTime and rowId are ignored. Every stored row is loaded, so the cost grows
			// with the table.
			if (Objects.equals(stored.functionCode, data.functionCode)
					&& Objects.equals(stored.message, data.message)
					&& Objects.equals(stored.pageId, data.pageId)
					&& Objects.equals(stored.pageUrl, data.pageUrl)
					&& Objects.equals(stored.window, data.window)
					&& Objects.equals(stored.listView, data.listView)
					&& Objects.equals(stored.textData, data.textData)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保存しているプッシュ通知を削除する
	 * @param data getPushNotificationDataAll()で得たプッシュ通知
	 * @return 削除できればtrue
	 */
	public boolean deletePushNotificationData(PushNotificationData data) {
		Log.d(TAG, "[Called] deletePushNotificationData()");
		try {
			SQLiteDatabase db = helper.getWritableDatabase(DatabaseHelper.getDatabaseKey());
			// Deletes by rowid only, so an object that was never stored (rowId -1) deletes nothing
			// and returns false.
			return db.delete(TABLE_NAME, "rowid = ?", new String[] {String.valueOf(data.rowId)}) > 0;
		} catch (Exception e) {
			Log.e(TAG, "PNDM0003", e.toString());
			return false;
		} finally {
			helper.close();
		}
	}
}
