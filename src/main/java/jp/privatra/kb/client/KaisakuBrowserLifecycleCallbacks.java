/*
 * Uses the pause, resume and stop callbacks of every app activity to tell a screen change apart
 * from the app leaving the foreground. A pause records the activity and clears
 * isStartedNextActivity. A resume between that pause and the matching stop sets it, so the stop
 * counts as navigation. The state is kept in instance fields, and setWebView supplies the WebView
 * that receives the script calls.
 */
package jp.privatra.kb.client;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.webkit.WebView;

import jp.privatra.kb.client.addon.device.editor.ImageEditBackGroundActivity;
import jp.privatra.kb.client.push.PushDialogActivity;
import jp.privatra.kb.client.util.Log;

/**
 * バックグラウンド化/フォアグラウンド復帰検出用クラス.
 * <p>
 * K-Browserの各Activityが次のActivityへの遷移以外で停止したとき、WebViewで<br>
 * HBS.Event.didEnterBackground()をコールする。<br>
 * その後K-Browserが再度フォアグランドに戻ったとき、WebViewで<br>
 * HBS.Event.didEnterForeground()をコールする。<br>
 * また、WebViewActivityが停止したときは音声認識を止める。
 * </p>
 */
public class KaisakuBrowserLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "KaisakuBrowserLifecycleCallbacks";
	
	/**
	 * 直前のフォアグランドのActivity
	 */
	private Activity pausedActivity = null;
	/**
	 * K-Browserがバックグランドにあるか否か。バックグランドの場合true
	 */
	private boolean isBackground = false;
	/**
	 * K-Browserの各Activityがバックグランド化するのが次のActivityによるものか否か。次のActivityによるバックグランド化の場合true
	 */
	private boolean isStartedNextActivity;
	/**
	 * バックグランド化/フォアグランド復帰を通知するWebView
	 */
	private WebView webView;
	/**
	 * 直前にPauseしたActivityがK-BrowserのWebViewActivityか否か
	 */
	private boolean isWebViewActivity = false;
	
	@Override
	public void onActivityCreated(Activity activity,
			Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated. " + activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.d(TAG, "onActivityStarted. " + activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.d(TAG, "onActivityResumed. " + activity);
		if(!isIgnoredActivity(activity)){
			// If A pauses and B resumes, the flag is true here, so A's later stop sends no
			// background event.
			if(pausedActivity != null){
				// 次のActivityへの遷移として扱う
				isStartedNextActivity = true;
				if(isWebViewActivity){
					isWebViewActivity = false;
				}
			}
			// isBackground is true only after a background event has been sent, so a resume after
			// a plain screen change sends nothing.
			if(isBackground && webView != null){
				// runOnUiThread runs the block at once when already on the UI thread, where
				// lifecycle callbacks arrive, and loadUrl needs that thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try{
							// The try/catch inside the script stops pages without HBS from raising
							// errors.
							String execJavaScriptStr = "javascript:try{" +
									"HBS.Event.didEnterForeground();" +
									"}catch(e){}";
							webView.loadUrl(execJavaScriptStr);
							// Cleared only once loadUrl has returned without throwing.
							isBackground = false;
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.d(TAG, "onActivityPaused. " + activity);
		if(!isIgnoredActivity(activity)){
			isStartedNextActivity = false;
			pausedActivity = activity;
			if(activity instanceof WebViewActivity){
				isWebViewActivity = true;
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.d(TAG, "onActivityStopped. " + activity);
		if(!isIgnoredActivity(activity)){
			// Voice translation stops only when a WebViewActivity is paused and then stopped with
			// no other activity resumed in between, because a resume clears isWebViewActivity.
			if(isWebViewActivity){
				((WebViewActivity) pausedActivity).stopVoiceTranslation();
				isWebViewActivity = false;
			}
			pausedActivity = null;
			// Pressing Home pauses and then stops A with the flag still false, so the background
			// script runs. A PushDialogActivity stopping never triggers it.
			if(!isStartedNextActivity && webView != null && !(activity instanceof PushDialogActivity)){
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try{
							Log.d(TAG, "onActivityStopped(new thread). didEnterBackground is called.");
							String execJavaScriptStr = "javascript:try{" +
									"HBS.Event.didEnterBackground();" +
									"}catch(e){}";
							webView.loadUrl(execJavaScriptStr);
                            // Set only after the script is sent, which is what makes the next
                            // resume call didEnterForeground.
                            isBackground = true;
                        }catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
		Log.d(TAG, "onActivitySaveInstanceState. " + activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.d(TAG, "onActivityDestroyed. " + activity);
	}
	
	/**
	 * 処理対象外のActivityか否か
	 * @param activity チェック対象のActivity
	 * @return 無視する場合true
	 */
	private boolean isIgnoredActivity(Activity activity){
		// Activities of this type never change the tracking state, so their pause, resume and stop
		// cannot count as navigation or as going to the background.
		if(activity instanceof ImageEditBackGroundActivity){
			return true;
		}
		return false;
	}
	
	/**
	 * WebViewを登録する
	 * @param wv 対象の{@link WebView}
	 */
	public void setWebView(WebView wv){
		webView = wv;
	}

}
