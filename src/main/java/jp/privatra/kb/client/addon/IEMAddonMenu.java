/*
 * Implemented by add-ons that join the options menu. EMAddonManager calls every one and ORs their
 * results.
 */
package jp.privatra.kb.client.addon;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * オプションメニューを扱うアドオンのインターフェース
 */
public interface IEMAddonMenu {

	boolean onCreateOptionsMenu(Menu menu, MenuInflater menuinflater);

	boolean onPrepareOptionsMenu(Menu menu);

	boolean onOptionsItemSelected(MenuItem item);
}
