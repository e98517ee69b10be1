/*
 * Works like the first menu add-on but uses its own resources. onCreateOptionsMenu inflates
 * keitaikaisaku2_menu into the host's options menu. onPrepareOptionsMenu, called before each
 * display, disables keitaikasisaku_menu2 so that it appears but cannot be chosen. A selection is
 * acknowledged without doing anything.
 */
package jp.privatra.kaisaku.addon.menu;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.addon.EMAddon;
import jp.privatra.kb.client.addon.EMAddonManager;
import jp.privatra.kb.client.addon.IEMAddonMenu;

/**
 * WebViewメニュー拡張アドオンサンプルクラス.
 * <p>
 * {@link IEMAddonMenu}を実装し、WebViewのメニューを追加したり、標準のメニューを使用不可にしたりする
 * </p>
 */
public class KaisakuMenuAddon2 extends EMAddon implements IEMAddonMenu {
	/**
	 * Log用のTAG
	 */
	static final String TAG = "KaisakuMenuAddon2";

	/**
	 * アドオンのコンストラクター .
	 * 
	 * @param addonManager
	 *            アドオンマネージャ
	 */
	public KaisakuMenuAddon2(EMAddonManager addonManager) {
		super(addonManager);
	}

	/**
	 * アドオンの初期化処理.
	 */
	@Override
	protected void init() {
	}

	/**
	 * KB内の標準メニュー（現在開いているURLの更新等のメニュー）の表示の前に呼び出し、
	 * ここでアドオンのメニュー等を追加する。
	 * <p>
	 * メニューの項目を追加する場合は以下のように処理する
	 * <code><pre>  menuinflater.inflate(R.menu.XXXXX, menu);</pre></code>
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 * @see jp.privatra.kb.client.addon.IEMAddonMenu#onCreateOptionsMenu(android.view.Menu,
	 *      android.view.MenuInflater)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
		// Entries from this resource join whatever the host and any other add-ons have already
		// placed in the same menu.
		menuinflater.inflate(R.menu.keitaikaisaku2_menu, menu);
		return true;
	}

	/**
	 * KB標準メニューを押下した時にさらに呼び出され、
	 * KB標準メニューやアドオンメニューの有効化/無効化の処理を行う。
	 * <p>
	 * アドオンのメニューを無効化したりするには以下のように処理する
	 * <code><pre>  menu.findItem(R.id.XXXXXX_menu).setEnabled(false);</pre></code>
	 * </p>
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This depends on the keitaikaisaku2_menu inflation having put the item in this menu,
		// since a missing item makes findItem return null.
		menu.findItem(R.id.keitaikasisaku_menu2).setEnabled(false);
		return true;
	}

	/**
	 * アドオンのメニューを選択した時に呼び出され、各種処理を行う
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 * @see jp.privatra.kb.client.addon.IEMAddonMenu#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// By the Activity menu convention, true marks the selection as consumed, although nothing
		// is done with it.
		return true;
	}

}
