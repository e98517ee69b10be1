/*
 * Renders each menu string as a row from the mainmenu layout. Touching a row sets the activity's
 * proxy and starts the screen lock, and the click that follows passes the menu text to
 * selectMainMenu. Three specific menus can show a "new" image when a stored preference flag is
 * true, which also moves the label to the right of that image.
 */
package jp.privatra.kb.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

public class MainMenuAdapter extends ArrayAdapter<String> {

    private static final String TAG = "MainMenuAdapter";

    private LayoutInflater inflater = null;
    private ArrayList<String> list = null;
    private WebViewActivity activity = null;

    public MainMenuAdapter(WebViewActivity activity, int textViewResourceId, ArrayList<String> list) {
        super(activity, textViewResourceId, list);

        this.list = list;
        this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled rows are reused as they are, so the icon visibility, padding and layout params
        // are reset on both branches below so that no earlier row's state shows.
        if(view == null) {
            view = this.inflater.inflate(R.layout.mainmenu, null);
        }

        try {
            boolean isNewIconMenu = this.checkNewIconMenu(position);

            //テキストビューにメニュー名をセットする
            final TextView textView = view.findViewById(R.id.menu);
            final String menu = this.list.get(position);
            textView.setText(menu);

            // Listeners are attached again on each call, so a recycled view acts on its current
            // menu, which the final local captures.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.selectMainMenu(menu);
                }
            });
            // Runs for each touch event before the click is delivered, so the proxy and screen
            // lock are set before selectMainMenu runs.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    activity.setProxy();
                    WebViewActivity.startScreenLock();
                    return false;       //trueにするとonClickが呼ばれなくなる
                }

            });

            // Stays false for menus outside the three, and also when reading the preferences
            // throws.
            boolean isNewIcon = false;
            if (isNewIconMenu) {
                try {
                    String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
                    EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
                    // The other menu and the application update menu both read app_renew, so one
                    // flag drives the icon for both. The user setting update menu reads
                    // app_data_renew. A missing key gives false.
                    if(menu.equals(this.activity.getString(R.string.menu_user_setting_update))) {
                        isNewIcon = sp.getBoolean("app_data_renew", false);
                    } else if(menu.equals(this.activity.getString(R.string.menu_other))) {
                        isNewIcon = sp.getBoolean("app_renew", false);
                    } else if(menu.equals(this.activity.getString(R.string.menu_application_update))) {
                        isNewIcon = sp.getBoolean("app_renew", false);
                    }

                } catch(Exception e) {
                    Log.d(TAG, "MMA0001", e.toString());
                }
            }

            // Without the icon, the label aligns to the layout's left edge with 20 px of left
            // padding. With the icon, it sits right of the image with no padding. Both cases use a
            // 100 px row height.
            if (isNewIcon == false) {
                ((ImageView)view.findViewById(R.id.newImage)).setVisibility(ImageView.INVISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 100);
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.mainmenulayout);
                textView.setPadding(20, 0, 0, 0);
                textView.setLayoutParams(lp);
            } else {
                ((ImageView)view.findViewById(R.id.newImage)).setVisibility(ImageView.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 100);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.newImage);
                textView.setPadding(0, 0, 0, 0);
                textView.setLayoutParams(lp);
            }
        } catch(Exception e) {
            Log.d(TAG, "MMA0002", e.toString());
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    /**
     * True only when the string at position equals one of the three localized menu titles, which
     * gates the preference lookup in getView.
     */
    private boolean checkNewIconMenu(int position) {
        boolean result = false;
        String menu = this.list.get(position);
        if(menu.equals(this.activity.getString(R.string.menu_user_setting_update)) ||
           menu.equals(this.activity.getString(R.string.menu_other)) ||
           menu.equals(this.activity.getString(R.string.menu_application_update)))
        {
            result = true;
        }

        return result;
    }
}
