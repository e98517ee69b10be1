/*
 * Base for shapes with a position and size: draw paints a subclass's drawOn output on the screen
 * canvas and, when one is given, on the retained canvas.
 */
package jp.privatra.kb.client.addon.device.editor.draw;

import android.graphics.Canvas;

/**
 * 位置と大きさを持つ描画オブジェクト
 */
public abstract class DrawObject {

    private final String type;

    protected float x;
    protected float y;
    protected float width;
    protected float height;

    protected DrawObject(String type, float x, float y, float width, float height) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getType() {
        return type;
    }

    /**
     * 画面のキャンバスと保持している画像のキャンバスの両方に描く
     * @param canvas 画面のキャンバス
     * @param tmpCanvas 保持している画像のキャンバス
     */
    public void draw(Canvas canvas, Canvas tmpCanvas) {
        // drawOn runs once per canvas, so it must leave the object's state unchanged; a null
        // tmpCanvas draws only on the first canvas.
        drawOn(canvas);
        if (tmpCanvas != null) {
            drawOn(tmpCanvas);
        }
    }

    protected abstract void drawOn(Canvas canvas);
}
