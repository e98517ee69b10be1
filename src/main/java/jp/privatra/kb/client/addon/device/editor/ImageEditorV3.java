/*
 * Reuses ImageEditor's flow unchanged except for the V3 flag, its own request code and registering
 * through setImageEditorV3 instead of setImageEditor.
 */
package jp.privatra.kb.client.addon.device.editor;

import android.webkit.WebView;

import jp.privatra.kb.client.WebViewActivity;

/**
 * 画像加工の拡張 V3（_image_editV3）。ImageEditorと同じAPIで、編集画面を
 * プレビューと描画種別（フリーハンド・矩形・楕円・テキスト）の選択付きで開く。
 */
public class ImageEditorV3 extends ImageEditor {

    /**
     * Must differ from ImageEditor's code so the two editors' results are told apart.
     */
    private static final int REQUEST_CODE_IMAGE_EDIT_V3 = 2003;

    public ImageEditorV3(WebViewActivity activity, WebView webView) {
        super(activity, true, REQUEST_CODE_IMAGE_EDIT_V3);
    }

    @Override
    protected void setToActivity() {
        activity.setImageEditorV3(this);
    }
}
