/*
 * Binds SiteData entries to rows of a page list owned by a WebViewActivity. getView builds or
 * reuses a row holding one TextView and labels the first row as home when the activity has a home
 * set. A tap hides the list and loads the entry's URL, and a long press makes the entry home and
 * rebuilds the list. Both handlers restart the screen lock.
 */
package jp.privatra.kb.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.privatra.kb.client.util.Log;

/**
 * ページ一覧の行。タップでページを開き、長押しでホームに設定する。
 * ホームが設定されている場合、一覧の先頭がホーム(WebViewActivity.MyComporator)。
 */
public class SitedataAdapter extends ArrayAdapter<SiteData> {
	private static final String TAG = "SitedataAdapter";

	/**
	 * Layout for each row. Its root must be a LinearLayout, since getView casts the inflated view.
	 */
	private int resource;
	private WebViewActivity activity = null;

	public SitedataAdapter(WebViewActivity activity, int resource, List<SiteData> list) {
		super(activity, resource, list);
		this.resource = resource;
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds the TextView added when it was created, always as child 0,
		// so only new rows get one.
		LinearLayout view = (LinearLayout) convertView;
		TextView textView;
		if (view == null) {
			view = (LinearLayout) LayoutInflater.from(activity).inflate(resource, parent, false);
			textView = new TextView(activity);
			textView.setPadding(30, 30, 30, 30);
			textView.setTextSize(18);
			view.addView(textView);
		} else {
			textView = (TextView) view.getChildAt(0);
		}

		final SiteData siteData = getItem(position);
		String title = siteData.getTitle();
		// Only position 0 can get the home label, which is correct only while the list is sorted
		// with the home entry first.
		if (position == 0 && activity.getHomeId() != -1) {
			title = "[ホーム] " + title;
		}
		textView.setText(title);

		// Listeners are set on every bind so that a recycled row acts on its current entry, not on
		// the one it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "[Called] onClick url:" + siteData.getUrl());
				activity.selectPageLayout.setVisibility(View.INVISIBLE);
				activity.loadUrl(siteData.getUrl());
				WebViewActivity.startScreenLock();
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d(TAG, "[Called] onLongClick pageId:" + siteData.getPageId());
				activity.setHomeId(siteData);
				// ホームを先頭にして一覧を作り直す
				activity.showSelectPage();
				WebViewActivity.startScreenLock();
				// Returning true consumes the long press, so the tap handler does not also run.
				return true;
			}
		});
		return view;
	}
}
