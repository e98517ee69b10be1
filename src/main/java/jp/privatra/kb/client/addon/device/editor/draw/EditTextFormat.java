/*
 * Fixed text-box format: every getter returns a final constant, so each TextBox draws black
 * 48-pixel text on a transparent background.
 */
package jp.privatra.kb.client.addon.device.editor.draw;

import android.graphics.Color;

/**
 * テキストボックスの書式
 */
public class EditTextFormat {

    private final int textColor = Color.BLACK;

    private final int textSize = 48;

    private final int backgroundColor = Color.TRANSPARENT;

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
