/*
 * Shows a push message in a small activity: the text from the launching intent's message extra,
 * above an OK button that finishes the activity. The layout is built in code rather than from a
 * resource, with 40-pixel padding on each side.
 */
package jp.privatra.kb.client.push;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.privatra.kb.client.CommonMinimumActivity;
import jp.privatra.kb.client.R;
import jp.privatra.kb.client.util.Log;

/**
 * アプリがフォアグラウンドのときに受信したプッシュメッセージを表示する(FCMService.onReceivePush)。
 * OKで閉じる。
 */
public class PushDialogActivity extends CommonMinimumActivity {
	private static final String TAG = "PushDialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);

		TextView message = new TextView(this);
		// A missing extra yields null, which leaves the text view empty.
		message.setText(getIntent().getStringExtra("message"));
		layout.addView(message);

		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes this activity; no result is set for the caller.
				finish();
			}
		});
		layout.addView(ok);

		setContentView(layout);
	}
}
