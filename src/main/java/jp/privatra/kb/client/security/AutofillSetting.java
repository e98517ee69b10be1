/*
 * Excludes a view and all of its descendants from autofill on Android 8.0 and later; on older
 * releases it does nothing.
 */
package jp.privatra.kb.client.security;

import android.os.Build;
import android.view.View;

/**
 * オートフィル設定
 */
public class AutofillSetting {

    /**
     * 指定のViewとその子Viewのオートフィルを無効にする（Android8.0以降）
     * @param view 対象View
     */
    public static void disableAutofill(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }
}
