/*
 * Adapter for the edit mode of the push list. Each row is a checkbox labelled like the normal
 * list, and checked notifications are collected and removed in one pass by
 * deletePushNotificationData. The set holds the row objects themselves, so deletion uses the rowId
 * they got when they were read from the database.
 */
package jp.privatra.kb.client.push.notificationlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * Push情報一覧(編集)の行。チェックしたものを deletePushNotificationData で削除する。
 */
public class PushNotificationDeleteAdapter extends ArrayAdapter<PushNotificationData> {
	private static final String TAG = "PushNotificationDeleteAdapter";

	/** チェックされた行 */
	private Set<PushNotificationData> checkedData = new HashSet<PushNotificationData>();

	public PushNotificationDeleteAdapter(WebViewActivity activity, int resource, List<PushNotificationData> list) {
		super(activity, resource, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final PushNotificationData data = getItem(position);
		final CheckBox checkBox = view.findViewById(R.id.push_notification_check);
		checkBox.setText(PushNotificationAdapter.getRowText(data));
		// Restores the check state on recycled views, which would otherwise show another row's
		// state.
		checkBox.setChecked(checkedData.contains(data));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBox.isChecked()) {
					checkedData.add(data);
				} else {
					checkedData.remove(data);
				}
			}
		});
		return view;
	}

	/**
	 * チェックされたPush情報を削除する
	 */
	public void deletePushNotificationData() {
		Log.d(TAG, "[Called] deletePushNotificationData()");
		PushNotificationDataManager manager = new PushNotificationDataManager();
		for (PushNotificationData data : checkedData) {
			manager.deletePushNotificationData(data);
		}
		// The set is cleared even when some deletes failed. The adapter's own list is not changed
		// here.
		checkedData.clear();
	}
}
