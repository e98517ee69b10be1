/*
 * List adapter for the push notification list. Each row shows the message and the page name, and
 * tapping a row hands that notification to WebViewActivity.actionPushNotification. The row layout
 * must contain push_notification_text.
 */
package jp.privatra.kb.client.push.notificationlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * Push情報一覧の行。タップで通知のページを開くか確認する。
 */
public class PushNotificationAdapter extends ArrayAdapter<PushNotificationData> {
	private static final String TAG = "PushNotificationAdapter";

	public PushNotificationAdapter(WebViewActivity activity, int resource, List<PushNotificationData> list) {
		super(activity, resource, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView inflates a new row or reuses one. The click listener is set again every
		// time, so a recycled row never opens a previous item.
		View view = super.getView(position, convertView, parent);
		final PushNotificationData data = getItem(position);
		TextView textView = view.findViewById(R.id.push_notification_text);
		textView.setText(getRowText(data));

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "[Called] onClick");
				WebViewActivity.actionPushNotification(data);
			}
		});
		return view;
	}

	/**
	 * 行の表示内容(メッセージとページ名)
	 */
	static String getRowText(PushNotificationData data) {
		// Shared with the delete adapter. A page name that was never set appears as the text null
		// on the second line.
		return data.getPushNotificationMessage() + "\n" + data.getPushNotificationPageName();
	}
}
