/*
 * Builds and shows one AlertDialog whose buttons and content depend on the type code.
 * postShowDialog posts the build to the Handler, so the dialog is created on that handler's
 * thread. Setters called before the build runs are seen by show. The input fields for types 6, 11
 * and 13 live on the instance, so a listener reads them through the getters inside its click
 * callback.
 */
package jp.privatra.kb.client.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.privatra.kb.client.security.SharedPreferencesManager;
import jp.privatra.kb.client.util.Log;

/**
 * 共通ダイアログ
 * 種別: 1,2 メッセージ+OK / 3 はい・いいえ / 6 パスワード入力+OK・キャンセル / 10 警告+今後表示しない+OK /
 * 11 文字入力+OK・キャンセル / 13 接続先ドメイン入力+OK・キャンセル / 14 保存・開く・キャンセル / 15 保存・キャンセル
 * どのボタンもリスナーのonDialogButtonClicked(dialog, which, id)を呼ぶ
 */
public class EMDialog {

    private static final String TAG = "EMDialog";

    private Activity activity;
    private Handler handler;
    private EMOnClickListener listener;
    private int id;
    private String title;
    private String message;
    private int type;

    /** 種別6,11の入力欄 */
    private EditText passwordEditText = null;
    /** 種別13の入力欄 */
    private EditText changeCREditText = null;
    /**
     * This takes effect only if it is set before show runs; it adds a toast when the positive
     * button is long-pressed.
     */
    private String positiveButtonLongClickMessage = null;

    public EMDialog(Activity activity, Handler handler, EMOnClickListener listener, int id,
                    String title, String message, int type) {
        this.activity = activity;
        this.handler = handler;
        this.listener = listener;
        this.id = id;
        this.title = title;
        this.message = message;
        this.type = type;
    }

    /**
     * ハンドラ経由でダイアログを表示する
     */
    public void postShowDialog() {
        Log.d(TAG, "[Called] postShowDialog() id=" + id);
        handler.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    /**
     * @return 種別6,11で入力された文字列（表示前はnull）
     */
    public String getUserPassword() {
        // Returns null before show runs and for types that have no input field.
        if (passwordEditText == null) {
            return null;
        }
        return passwordEditText.getText().toString();
    }

    public EditText getChangeCREditText() {
        return changeCREditText;
    }

    /**
     * 種別13で使う入力欄（前回の入力を引き継ぐ場合）
     */
    public void setChangeCREditText(EditText editText) {
        changeCREditText = editText;
    }

    /**
     * 肯定ボタン長押し時に表示するメッセージ
     */
    public void setPositiveButtonLongClickMessage(String message) {
        positiveButtonLongClickMessage = message;
    }

    private void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // The back key and taps outside cannot close the dialog, so it closes through one of its
        // buttons.
        builder.setCancelable(false);

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves all the plain buttons, and the receiver tells them apart by
                // which, e.g. BUTTON_NEUTRAL for the open button in type 14.
                listener.onDialogButtonClicked(dialog, which, id);
            }
        };

        switch (type) {
            case 3:
                builder.setPositiveButton("はい", onClick);
                builder.setNegativeButton("いいえ", onClick);
                break;
            case 6:
            case 11:
                // A new field is made on every show, so text typed in an earlier dialog from this
                // instance is not kept.
                passwordEditText = new EditText(activity);
                // Type 6 masks the text as a password; type 11 shows it plainly.
                passwordEditText.setInputType(type == 6
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
                builder.setView(passwordEditText);
                builder.setPositiveButton("OK", onClick);
                builder.setNegativeButton("キャンセル", onClick);
                break;
            case 10:
                final CheckBox checkBox = new CheckBox(activity);
                checkBox.setText("今後表示しない");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setView(checkBox);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The check box state is saved before the listener runs, so the listener
                        // already sees the updated flag.
                        SharedPreferencesManager.putBoolean("clientCerExpiredDialogViewFlag", checkBox.isChecked());
                        listener.onDialogButtonClicked(dialog, which, id);
                    }
                });
                break;
            case 13:
                builder.setView(makeChangeCRView());
                builder.setPositiveButton("OK", onClick);
                builder.setNegativeButton("キャンセル", onClick);
                break;
            case 14:
                builder.setPositiveButton("保存", onClick);
                builder.setNeutralButton("開く", onClick);
                builder.setNegativeButton("キャンセル", onClick);
                break;
            case 15:
                builder.setPositiveButton("保存", onClick);
                builder.setNegativeButton("キャンセル", onClick);
                break;
            // Types 1 and 2 and any unknown code get a single OK button.
            default:
                builder.setPositiveButton("OK", onClick);
                break;
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only after the dialog is shown, so the long-click handler
        // is attached here and not on the builder.
        if (positiveButtonLongClickMessage != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(activity, positiveButtonLongClickMessage, Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
    }

    /**
     * 現在接続中のサーバドメインと、切替先ドメインの入力欄
     */
    private View makeChangeCRView() {
        // The current controller is read each time the view is built, so the label reflects the
        // latest saved value.
        String current = SharedPreferencesManager.getString("SHAREDPREFERENCE_NAME_USERINFO", "controller", "");
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView currentView = new TextView(activity);
        currentView.setText("現在接続中のサーバドメイン：" + current);
        layout.addView(currentView);

        // A field given through setChangeCREditText keeps its text across dialogs. A View can have
        // only one parent, so the field is removed from its old layout first; otherwise addView
        // would throw.
        if (changeCREditText == null) {
            changeCREditText = new EditText(activity);
            changeCREditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else if (changeCREditText.getParent() != null) {
            // 前回のダイアログから引き継いだ入力欄を付け替える
            ((ViewGroup) changeCREditText.getParent()).removeView(changeCREditText);
        }
        layout.addView(changeCREditText);
        return layout;
    }
}
