/*
 * Draws a filled and outlined rectangle from DrawObject's position and size. drawOn computes inset
 * bounds and calls drawShape twice, and Oval overrides drawShape to reuse the whole routine.
 */
package jp.privatra.kb.client.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 矩形. 塗りつぶし色で塗り、線の色と太さで枠を描く
 */
public class Rectangle extends DrawObject {

    /**
     * These defaults apply until the setters are called; ImageEditBackGroundActivity sets all
     * three from the settings.
     */
    private int strokeColor = Color.BLACK;

    private int lineWidth = 1;

    private int fillColor = Color.TRANSPARENT;

    public Rectangle(float x, float y, float width, float height, View view) {
        this("Rectangle", x, y, width, height);
    }

    protected Rectangle(String type, float x, float y, float width, float height) {
        super(type, x, y, width, height);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    protected void drawOn(Canvas canvas) {
        // 枠線の中心が外形に乗るので、線の太さの半分だけ内側に描いて外形に収める
        float half = lineWidth / 2.0f;
        // With x 100, y 200, width 200, height 50 and lineWidth 10, half is 5 and the bounds run
        // from 105,205 to 295,245; the 10-pixel stroke centred there spans exactly 100..300 by
        // 200..250.
        RectF bounds = new RectF(x + half, y + half, x + width - half, y + height - half);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(fillColor);
        // Fill is drawn before the stroke so the outline stays on top.
        drawShape(canvas, bounds, fill);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(strokeColor);
        stroke.setStrokeWidth(lineWidth);
        drawShape(canvas, bounds, stroke);
    }

    /**
     * Overridable primitive; each call gets the same bounds and a fresh paint.
     */
    protected void drawShape(Canvas canvas, RectF bounds, Paint paint) {
        canvas.drawRect(bounds, paint);
    }
}
