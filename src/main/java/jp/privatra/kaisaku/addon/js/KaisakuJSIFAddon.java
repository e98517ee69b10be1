/*
 * Exposes one Java object to WebView JavaScript under the name KaisakuJavaScriptIF, through the
 * host's IEMAddonJavaScript contract. The constructor fills two static one-element arrays, one of
 * names and one of objects, which are matched by index. The host asks getJavaScritCount how many
 * interfaces to register, then fetches each name and object with the same index. The exposed
 * JavaScriptIF offers a single call, showMessage, which only writes an info log line.
 */
package jp.privatra.kaisaku.addon.js;

import android.webkit.JavascriptInterface;

import jp.privatra.kb.client.addon.EMAddon;
import jp.privatra.kb.client.addon.EMAddonManager;
import jp.privatra.kb.client.addon.IEMAddonJavaScript;
import jp.privatra.kb.client.util.Log;

/**
 * JavaScriptインターフェース追加アドオンサンプルクラス.
 * <p>{@link jp.privatra.kb.client.addon.IEMAddonJavaScript} を実装し、JavaScriptから呼び出せる関数群を定義したクラスを公開する</p>
 */
public class KaisakuJSIFAddon extends EMAddon  implements IEMAddonJavaScript {
    /**
     * Log用のTAG
     */
    private static final String TAG = "KaisakuJSIFAddon";

    /**
     * JavaScriptインターフェース名
     */
    private static String[] INTERFACE_NAME = { "KaisakuJavaScriptIF" };
    /**
     * JavaScriptインターフェースオブジェクト
     * <p>INTERFACE_NAMEの0番目に対応するオブジェクトとして、JavaScriptIFクラスのインスタンスを保持する</p>
     */
    private static Object[] INTERFACE_OBJECT = null;
	
	/**
	 * アドオンのコンストラクター.
	 * @param agentManager アドオンマネージャ
	 */
	public KaisakuJSIFAddon(EMAddonManager agentManager) {
		super(agentManager);
		// Both arrays are static, so each new addon instance replaces the name and the object that
		// all instances share.
		INTERFACE_NAME = new String[1];
		INTERFACE_NAME[0] = "KaisakuJavaScriptIF";
		INTERFACE_OBJECT = new Object[1];
		INTERFACE_OBJECT[0] = new JavaScriptIF();
	}

	/**
	 * アドオン初期化処理.
	 */
	@Override
	protected void init() {
	}

	/**
	 * 登録するJavaScriptインターフェースの数を返す
	 * @return インターフェース数
	 * @see jp.privatra.kb.client.addon.IEMAddonJavaScript#getJavaScritCount()
	 */
	@Override
	public int getJavaScritCount() {
		// The count is taken from the object array, which stays null until a constructor has run,
		// so the addon must be constructed before the host asks.
		return INTERFACE_OBJECT.length;
	}

	/**
	 * JavaScriptから見えるインターフェース名を返す
	 * @param interfaceCount 0〜(インターフェース数-1)
	 * @return インターフェース名
	 * @see jp.privatra.kb.client.addon.IEMAddonJavaScript#getJavaScritInterfaceName(int)
	 */
	@Override
	public String getJavaScritInterfaceName(int interfaceCount) {
		// Only the upper bound is checked. With one entry, index 0 gives "KaisakuJavaScriptIF" and
		// index 1 gives null, while a negative index throws ArrayIndexOutOfBoundsException.
		return interfaceCount < INTERFACE_NAME.length ? INTERFACE_NAME[interfaceCount] : null;
	}

	/**
	 * JavaScriptにアタッチするオブジェクトを返す
	 * @param interfaceCount 0〜(インターフェース数-1)
	 * @return インターフェースオブジェクト
	 * @see jp.privatra.kb.client.addon.IEMAddonJavaScript#getJavaScritObject(int)
	 */
	@Override
	public Object getJavaScritObject(int interfaceCount) {
		return interfaceCount < INTERFACE_OBJECT.length ? INTERFACE_OBJECT[interfaceCount] : null;
	}
	
	/**
	 * JavaScriptに公開するクラス. JavaScriptから showMessage()を呼び出すと、メッセージをログに出力する
	 */
	private class JavaScriptIF {
		
		/**
		 * JavaScript から呼び出される関数. 「画面連携」のメッセージをログに出力する
		 */
		@JavascriptInterface
		public void showMessage(){
			// The @JavascriptInterface annotation on this method is what lets a WebView expose it
			// to page scripts on API 17 and later.
			Log.i(TAG, "[info] 画面連携Add-onの実装を呼び出しました。");
		}
	}

}
