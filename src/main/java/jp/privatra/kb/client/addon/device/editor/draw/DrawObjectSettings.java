/*
 * Mutable settings shared within one editor screen: the rectangle/oval stroke colour, width and
 * fill are read each time a shape is created, and the text format is handed to each TextBox.
 */
package jp.privatra.kb.client.addon.device.editor.draw;

import android.graphics.Color;

/**
 * 描画オブジェクトの設定 (フリーハンド、矩形・楕円、テキストボックス)
 */
public class DrawObjectSettings {

    /**
     * One format instance is returned to every caller, so all text boxes share it.
     */
    private final EditTextFormat format = new EditTextFormat();

    private int rectangleOvalColor = Color.RED;

    private int rectangleOvalWidth = 10;

    private int rectangleOvalBackground = Color.TRANSPARENT;

    /**
     * Free-hand colour and width have getters only, so they keep these initial values.
     */
    private int freeHandColor = Color.BLACK;

    private int freeHandWidth = 10;

    public EditTextFormat getFormat() {
        return format;
    }

    public int getRectangleOvalColor() {
        return rectangleOvalColor;
    }

    public void setRectangleOvalColor(int rectangleOvalColor) {
        this.rectangleOvalColor = rectangleOvalColor;
    }

    public int getRectangleOvalWidth() {
        return rectangleOvalWidth;
    }

    public void setRectangleOvalWidth(int rectangleOvalWidth) {
        this.rectangleOvalWidth = rectangleOvalWidth;
    }

    public int getRectangleOvalBackground() {
        return rectangleOvalBackground;
    }

    public void setRectangleOvalBackground(int rectangleOvalBackground) {
        this.rectangleOvalBackground = rectangleOvalBackground;
    }

    public int getFreeHandColor() {
        return freeHandColor;
    }

    public int getFreeHandWidth() {
        return freeHandWidth;
    }
}
