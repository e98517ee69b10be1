/*
 * Inherits Rectangle's inset bounds, its fill-then-stroke order and its settings; only the
 * primitive changes, to an oval inscribed in those bounds.
 */
package jp.privatra.kb.client.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 楕円. 矩形と同じ設定で、矩形に内接する楕円を描く
 */
public class Oval extends Rectangle {

    public Oval(float x, float y, float width, float height, View view) {
        super("Oval", x, y, width, height);
    }

    @Override
    protected void drawShape(Canvas canvas, RectF bounds, Paint paint) {
        // Called twice per draw by Rectangle.drawOn, once with the fill paint and once with the
        // stroke paint.
        canvas.drawOval(bounds, paint);
    }
}
