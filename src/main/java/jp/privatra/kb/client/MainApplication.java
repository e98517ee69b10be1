/*
 * Initializes the shared-preferences manager with the application context, then registers one
 * lifecycle-callbacks object that later receives the WebView through setWebView.
 */
package jp.privatra.kb.client;

import android.app.Application;
import android.webkit.WebView;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication";

    private KaisakuBrowserLifecycleCallbacks callbacks;

    @Override
    public void onCreate() {
        Log.d(TAG, "[Called] onCreate()");

        super.onCreate();
        SharedPreferencesManager.initialize(this);

        callbacks = new KaisakuBrowserLifecycleCallbacks();
        registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Valid only after onCreate has run, because callbacks is assigned there.
     */
    public void setWebView(WebView view) {
        callbacks.setWebView(view);
    }
}
