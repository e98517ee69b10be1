/*
 * Applies one fixed WebView configuration, taken from the constants below, to the WebSettings the
 * activity passes in. Version checks add settings only where the API level offers them: the zoom
 * buttons are hidden, file-URL access and mixed content are blocked, and Safe Browsing is turned
 * off.
 */
package jp.privatra.kb.client.webkit;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebSettings;

import java.lang.reflect.Field;

/**
 * WebView の設定
 */
public class EMWebSettings {

    @SuppressWarnings("unused")
    static final String TAG = EMWebSettings.class.getSimpleName();

	// WebSetting
	private static final boolean AllowFileAccess = true;
	/**
	 * These constants are passed one-to-one to the setters of the same name in setWebSetting, so
	 * changing one changes every WebView configured through this class.
	 */
	private static final boolean BlockNetworkImage = false;
	private static final boolean BuiltInZoomControls = true;
	private static final boolean DomStorageEnabled = true;
	private static final boolean GeolocationEnabled = true;
	private static final boolean JavaScriptCanOpenWindowsAutomatically = true;
	private static final boolean JavaScriptEnabled = true;
	private static final boolean LoadWithOverviewMode = true;
	private static final boolean LoadsImagesAutomatically = true;
	private static final boolean NeedInitialFocus = true;
	private static final boolean SaveFormData = false;
	private static final boolean SavePassword = false;
	private static final boolean SupportMultipleWindows = false;
	private static final boolean SupportZoom = true;
	private static final WebSettings.TextSize TextSize = WebSettings.TextSize.NORMAL;
	private static final boolean UseWideViewPort = false;

	/**
	 * Webセッティングの設定
	 * @param webSettings WebSettings
	 */
	public static void setWebSetting(Activity activity, WebSettings webSettings) {
		webSettings.setAllowFileAccess(AllowFileAccess);
        webSettings.setBlockNetworkImage(BlockNetworkImage);
        webSettings.setBuiltInZoomControls(BuiltInZoomControls);
        webSettings.setDomStorageEnabled(DomStorageEnabled);
        webSettings.setGeolocationEnabled(GeolocationEnabled);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(JavaScriptCanOpenWindowsAutomatically);
        webSettings.setJavaScriptEnabled(JavaScriptEnabled);
        webSettings.setLoadsImagesAutomatically(LoadsImagesAutomatically);
        webSettings.setLoadWithOverviewMode(LoadWithOverviewMode);
        webSettings.setNeedInitialFocus(NeedInitialFocus);
        webSettings.setSaveFormData(SaveFormData);
        webSettings.setSavePassword(SavePassword);
        webSettings.setSupportMultipleWindows(SupportMultipleWindows);
        webSettings.setSupportZoom(SupportZoom);
        webSettings.setTextSize(TextSize);
        webSettings.setUseWideViewPort(UseWideViewPort);
        webSettings.setGeolocationEnabled(GeolocationEnabled);

        // Database を利用するためにパスを指定
        webSettings.setDatabasePath(activity.getFilesDir().getPath() + "/database");

		// ズーム倍率ボタンを表示しない
		int build = Build.VERSION.SDK_INT;
		// Pinch zoom stays enabled through setBuiltInZoomControls, but the on-screen zoom buttons
		// are hidden where this API exists.
		if (build >= Build.VERSION_CODES.HONEYCOMB) {
			//-- api level 11 =>
			webSettings.setDisplayZoomControls(false);
		}
		try {
			//-- zoomui を表示させないよう
			Class c = webSettings.getClass();
			Field BuiltInZoomControls_Field = c.getDeclaredField("mBuiltInZoomControls");
			if (BuiltInZoomControls_Field != null) {
				BuiltInZoomControls_Field.setAccessible(true);
				BuiltInZoomControls_Field.set(webSettings, false);
			}
		} catch (Exception ex) {
		}
		
		if (build >= Build.VERSION_CODES.JELLY_BEAN) {
			// Pages loaded from file URLs may not read other files or other origins, even though
			// plain file access is allowed above.
			webSettings.setAllowFileAccessFromFileURLs(false);
    		webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
		
		if (build >= Build.VERSION_CODES.LOLLIPOP) {
			// HTTPS pages may not load HTTP subresources.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		if (build >= Build.VERSION_CODES.O) {
			webSettings.setSafeBrowsingEnabled(false);
		}
	}
}
