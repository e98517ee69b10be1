/*
 * Implemented by add-ons whose objects EMAddonManager registers on a WebView, by index from zero.
 */
package jp.privatra.kb.client.addon;

/**
 * JavaScriptインターフェースを公開するアドオンのインターフェース
 */
public interface IEMAddonJavaScript {

	int getJavaScritCount();

	String getJavaScritInterfaceName(int interfaceCount);

	Object getJavaScritObject(int interfaceCount);
}
