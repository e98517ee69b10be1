/*
 * Gives WebViewActivity a fixed set of hooks for the voice input add-on; each hook only writes a
 * debug log line naming itself, so it can be called in any order or repeatedly with no further
 * effect.
 */
package jp.privatra.kb.client.addon.device.voice;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * 音声入力の拡張（_voice_translation）。
 * ページ向けのAPI（音声入力の開始）は本プロジェクトに無く、WebViewActivityが呼ぶフックだけを持つ。
 * 音声入力を開始しないため、止めるもの・通知するものは無い。
 */
public class VoiceTranslation {

    private static final String TAG = "VoiceTranslation";

    /**
     * Both arguments are ignored and nothing is stored, so no hook can reach the activity or the
     * WebView.
     */
    public VoiceTranslation(WebViewActivity activity, WebView webView) {
    }

    /**
     * 音声入力を停止する
     */
    public void stop() {
        Log.d(TAG, "[Called] stop()");
    }

    /**
     * 画面の再開を通知する
     */
    public void notice() {
        Log.d(TAG, "[Called] notice()");
    }

    /**
     * 画面の終了時に音声入力を終了する
     */
    public void onFinish() {
        Log.d(TAG, "[Called] onFinish()");
    }

    /**
     * 音声入力中の通知を消す
     */
    public void cancelvoiceNotification() {
        Log.d(TAG, "[Called] cancelvoiceNotification()");
    }

    /**
     * 権限要求の結果を受け取る。この拡張は権限を要求しないため、何もしない。
     */
    public void onRequestPermissionsResult(int[] grantResults) {
        Log.d(TAG, "[Called] onRequestPermissionsResult()");
    }
}
