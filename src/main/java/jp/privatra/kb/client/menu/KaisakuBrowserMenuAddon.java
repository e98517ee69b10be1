/*
 * Menu addon that fills the options menu from R.menu.main_menu and handles clicks on its items.
 * onPrepareOptionsMenu changes nothing and returns true so the menu is shown. In
 * onOptionsItemSelected, the connect and entry-setting items are reported as handled without
 * further action, and the finish item asks the addon manager to finish. Any other ID returns
 * false, so that selection stays unhandled.
 */
package jp.privatra.kb.client.menu;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.addon.EMAddon;
import jp.privatra.kb.client.addon.EMAddonManager;
import jp.privatra.kb.client.addon.IEMAddonMenu;
import jp.privatra.kb.client.util.Log;

/**
 * メニューのアドオンクラス
 *
 */
public class KaisakuBrowserMenuAddon extends EMAddon implements IEMAddonMenu {

	static final String TAG = "KaisakuBrowserMenuAddon";

	public KaisakuBrowserMenuAddon(EMAddonManager manager) {
		super(manager);
	}

	@Override
	protected void init() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        
		Log.d(TAG, "[Called] onCreateOptionsMenu(menu=" + menu + ")");
        
		menuinflater.inflate(R.menu.main_menu, menu);
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        
		Log.d(TAG, "[Called] onPrepareOptionsMenu(menu=" + menu + ")");
       
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        
		Log.d(TAG, "[Called] onOptionsItemSelected(item=" + item + ")");
        
		// Stays false for IDs not listed below, so the item is left for other handlers.
		boolean result = false;

		// クリックされたメニュー項目のIDを取得
		int itemID = item.getItemId();

		// メニューIDで条件分岐
		switch (itemID) {

		// 回線接続
		case R.id.menu_connect_routing_info:
			result = true;
			break;

		// 回線登録・変更
		case R.id.menu_entry_setting:
			result = true;
			break;

		// 終了
		case R.id.menu_finish:
			manager.finish();
			result = true;
			break;
		}
		return result;
	}
}
