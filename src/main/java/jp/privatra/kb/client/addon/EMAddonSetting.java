package jp.privatra.kb.client.addon;

/**
 * アドオンの設定
 */
public class EMAddonSetting {

	/**
	 * 端末内に保存したメディアのURLの接頭辞
	 */
	public static final String LOCAL_IMAGE_PATH = "http://localhost/kaisakuImageDir/";

	/**
	 * EMAddonManagerが生成するアドオンのクラス名
	 */
	public static final String[] ADDON_CLASS_NAMES = {
		"jp.privatra.kb.client.menu.KaisakuBrowserMenuAddon",
		"jp.privatra.kaisaku.addon.menu.KaisakuMenuAddon1",
		"jp.privatra.kaisaku.addon.menu.KaisakuMenuAddon2",
		"jp.privatra.kaisaku.addon.js.KaisakuJSIFAddon",
	};
}
