/*
 * Draws a sample shape of the currently chosen kind in the middle of the view, showing the current
 * drawing settings. Each onDraw takes the type from the focused object if there is one, otherwise
 * from canvasState. It then builds a fresh Rectangle, Oval or TextBox from drawObjectSettings and
 * draws it. Nothing is drawn until setCanvasState is called, and drawObjectSettings must be set by
 * then.
 */
package jp.privatra.kb.client.addon.device.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import jp.privatra.kb.client.addon.device.editor.draw.DrawObject;
import jp.privatra.kb.client.addon.device.editor.draw.DrawObjectSettings;
import jp.privatra.kb.client.addon.device.editor.draw.EditTextFormat;
import jp.privatra.kb.client.addon.device.editor.draw.Oval;
import jp.privatra.kb.client.addon.device.editor.draw.Rectangle;
import jp.privatra.kb.client.addon.device.editor.draw.TextBox;
import jp.privatra.kb.client.util.Log;

public class Preview extends View {

    private static final String TAG = "Preview";

    private CanvasState canvasState;

    /**
     * A Canvas with no bitmap attached, passed as the second canvas to each shape's draw call.
     */
    private final Canvas tmpCanvas = new Canvas();

    private DrawObjectSettings drawObjectSettings;


    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasState != null) {
            Log.d(TAG, "onDraw() is called. " +
                    "type = " + canvasState.getType() + ", " +
                    "focusedObj = " + canvasState.getFocusedObj() + ", " +
                    "(width, height) = (" + getWidth() + ", " + getHeight() + ")");
            float centerX = getWidth() / 2.0f;
            float centerY = getHeight() / 2.0f;

            String type = getType();

            // Types other than these three draw nothing, and switching on a String throws
            // NullPointerException if the type is null.
            switch (type) {
                case "Rectangle":
                    Rectangle rect = createRectangle(centerX, centerY);
                    rect.draw(canvas, tmpCanvas);
                    break;
                case "Oval":
                    Oval oval = createOval(centerX, centerY);
                    oval.draw(canvas, tmpCanvas);
                    break;
                case "TextBox":
                    TextBox textBox = createTextBox(centerX, centerY);
                    textBox.draw(canvas, tmpCanvas);
                    break;
            }
        }
    }

    private String getType() {
        // A focused object's own type wins over the type chosen in canvasState.
        DrawObject focusedObj = canvasState.getFocusedObj();
        return focusedObj == null
                ? canvasState.getType()
                : focusedObj.getType();
    }

    private TextBox createTextBox(float centerX, float centerY) {
        EditTextFormat format = drawObjectSettings.getFormat();
        // For a 600 by 400 view, the center (300, 200) gives an 800 by 400 box starting at (-100,
        // 0), wider than the view itself.
        int initialLength = 400;
        TextBox textBox = new TextBox(
                this, //レイアウトを更新するViewを指定する
                format,
                // 画面の中心座標を引いて、それを始点の座標にする
                centerX - initialLength,
                centerY - initialLength / 2.0f,
                // new sizes
                initialLength * 2,
                initialLength);
        // Fixed sample text so the chosen format can be seen.
        textBox.setText("abcde");
        return textBox;
    }

    private Rectangle createRectangle(float centerX, float centerY) {
        int initialLength = 200;
        int color = drawObjectSettings.getRectangleOvalColor();
        int lineWidth = drawObjectSettings.getRectangleOvalWidth();
        int fillColor = drawObjectSettings.getRectangleOvalBackground();

        // With the center at (300, 200), the 200-pixel square starts at (200, 100) and spans to
        // (400, 300).
        Rectangle rect = new Rectangle(
                // 画面の中心座標を引いて、それを始点の座標にする
                centerX - initialLength / 2.0f,
                centerY - initialLength / 2.0f,
                initialLength,
                initialLength,
                null /* null for preview */);
        rect.setStrokeColor(color);
        rect.setLineWidth(lineWidth);
        rect.setFillColor(fillColor);
        return rect;
    }

    private Oval createOval(float centerX, float centerY) {
        int initialLength = 200;
        int color = drawObjectSettings.getRectangleOvalColor();
        int lineWidth = drawObjectSettings.getRectangleOvalWidth();
        int fillColor = drawObjectSettings.getRectangleOvalBackground();

        // Same placement as createRectangle, so the oval fills the same 200-pixel square.
        Oval oval = new Oval(
                // 画面の中心座標を引いて、それを始点の座標にする
                centerX - initialLength / 2.0f,
                centerY - initialLength / 2.0f,
                initialLength,
                initialLength,
                null /* null for preview */);
        oval.setStrokeColor(color);
        oval.setLineWidth(lineWidth);
        oval.setFillColor(fillColor);
        return oval;
    }

    public void setCanvasState(CanvasState canvasState) {
        this.canvasState = canvasState;
    }

    public void setDrawObjectSettings(DrawObjectSettings drawObjectSettings) {
        this.drawObjectSettings = drawObjectSettings;
    }
}
