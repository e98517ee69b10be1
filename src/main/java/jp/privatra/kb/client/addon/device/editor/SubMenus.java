/*
 * Owns one DrawObjectSettings, shared by reference with the preview, the drawing surface and shape
 * creation.
 */
package jp.privatra.kb.client.addon.device.editor;

import jp.privatra.kb.client.addon.device.editor.draw.DrawObjectSettings;

/**
 * 画像編集画面のサブメニュー. サブメニューで選んだ描画設定を保持する
 */
public class SubMenus {

    private final DrawObjectSettings settings = new DrawObjectSettings();

    public DrawObjectSettings getSettings() {
        return settings;
    }
}
