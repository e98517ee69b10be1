/*
 * Mutable holder for the selected drawing type and the focused object; the editor activity writes
 * the type from its selector, and the preview and drawing surface are given this same instance to
 * read.
 */
package jp.privatra.kb.client.addon.device.editor;

import jp.privatra.kb.client.addon.device.editor.draw.DrawObject;

/**
 * 画像編集画面の状態. 選択中の描画種別とフォーカス中の描画オブジェクトを保持する
 */
public class CanvasState {

    /**
     * "FreeHand", "Rectangle", "Oval", "TextBox" のいずれか
     */
    private String type = "FreeHand";

    private DrawObject focusedObj = null;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public DrawObject getFocusedObj() {
        return focusedObj;
    }

    public void setFocusedObj(DrawObject focusedObj) {
        this.focusedObj = focusedObj;
    }

    /**
     * フリーハンドで描く状態か
     */
    public boolean isFreeHandMode() {
        // Compares against the literal, so any other string, including null, counts as a shape
        // mode.
        return "FreeHand".equals(type);
    }
}
