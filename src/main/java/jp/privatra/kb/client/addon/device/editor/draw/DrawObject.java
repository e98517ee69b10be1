package jp.privatra.kb.client.addon.device.editor.draw;

import android.graphics.Canvas;
import android.view.View;

/**
 * 位置と大きさを持つ描画オブジェクト
 */
public abstract class DrawObject {

    private final String type;

    protected float x;
    protected float y;
    protected float width;
    protected float height;

    /**
     * レイアウトを更新するView (プレビューではnull)
     */
    protected View view;

    protected DrawObject(String type, float x, float y, float width, float height, View view) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.view = view;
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
        drawOn(canvas);
        if (tmpCanvas != null) {
            drawOn(tmpCanvas);
        }
    }

    protected abstract void drawOn(Canvas canvas);
}
