package jp.privatra.kb.client.dialog;

import android.content.DialogInterface;

/**
 * EMDialogのボタン押下通知
 */
public interface EMOnClickListener {

    /**
     * @param dialog 押されたダイアログ
     * @param which DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE / BUTTON_NEUTRAL
     * @param dialogid EMDialog生成時のID
     */
    void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid);
}
