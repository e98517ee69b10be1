/*
 * Draws a text box: fills its rectangle with the format's background, then draws the text line by
 * line from the top-left corner, clipped to that rectangle.
 */
package jp.privatra.kb.client.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * テキストボックス. 書式の背景色で塗り、書式の色と大きさで文字を行ごとに描く
 */
public class TextBox extends DrawObject {

    private final EditTextFormat format;

    /**
     * Empty until setText is called; an empty text draws only the background.
     */
    private String text = "";

    public TextBox(View view, EditTextFormat format, float x, float y, float width, float height) {
        super("TextBox", x, y, width, height);
        this.format = format;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected void drawOn(Canvas canvas) {
        Paint background = new Paint();
        background.setStyle(Paint.Style.FILL);
        background.setColor(format.getBackgroundColor());
        canvas.drawRect(x, y, x + width, y + height, background);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(format.getTextColor());
        paint.setTextSize(format.getTextSize());

        // 枠からはみ出す部分は描かない
        canvas.save();
        // save and restore scope the clip to this box, so later drawing on the same canvas is not
        // cut.
        canvas.clipRect(x, y, x + width, y + height);
        float lineHeight = paint.getFontSpacing();
        // ascent is negative, so subtracting it moves the first baseline down by the font's ascent
        // and the tops of the first line meet y.
        float baseline = y - paint.ascent();
        // Each newline starts a line lineHeight lower; split drops trailing empty strings, so
        // "a\n\n" draws a single line.
        for (String line : text.split("\n")) {
            canvas.drawText(line, x, baseline, paint);
            baseline += lineHeight;
        }
        canvas.restore();
    }
}
