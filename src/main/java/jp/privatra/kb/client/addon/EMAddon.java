/*
 * Base class for add-ons. The constructor stores the manager and then calls init, which runs
 * before any subclass field initializers.
 */
package jp.privatra.kb.client.addon;

/**
 * アドオンの基底クラス
 */
public abstract class EMAddon {

	/**
	 * このアドオンを生成したアドオンマネージャ
	 */
	protected EMAddonManager manager;

	public EMAddon(EMAddonManager manager) {
		this.manager = manager;
		init();
	}

	/**
	 * アドオンの初期化処理
	 */
	protected abstract void init();
}
