/*
 * Renders the Preview view into a 1080x600 bitmap and checks pixels to show that it draws a sample
 * of the chosen shape tool, or of the focused object's type, in the colours and stroke width held
 * by the shared DrawObjectSettings. setUp fixes those settings once per test. render then sets the
 * tool type on the shared CanvasState, builds a fresh Preview bound to that state and those
 * settings, and draws it.
 */
package jp.privatra.kb.client.addon.device.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.privatra.kb.client.addon.device.editor.draw.DrawObjectSettings;
import jp.privatra.kb.client.addon.device.editor.draw.Rectangle;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    /**
     * One CanvasState per test instance, so a focused object set during a test stays in place for
     * every later render call in that test.
     */
    private final CanvasState state = new CanvasState();
    private final SubMenus subMenus = new SubMenus();

    @Before
    public void setUp() {
        // Red stroke, blue fill and a 10 px stroke, so stroke, fill and background can be told
        // apart by colour alone.
        DrawObjectSettings settings = subMenus.getSettings();
        settings.setRectangleOvalColor(Color.RED);
        settings.setRectangleOvalBackground(Color.BLUE);
        settings.setRectangleOvalWidth(10);
    }

    /** 1080x600 の Preview: 見本の 200x200 は (440,200)-(640,400)、テキストボックスは (140,100) から */
    private Bitmap render(String type) {
        state.setType(type);
        Preview preview = new Preview(RuntimeEnvironment.getApplication(), null);
        preview.setCanvasState(state);
        preview.setDrawObjectSettings(subMenus.getSettings());
        // Without a layout the view has no size, and the sample could not sit at the fixed
        // position that the pixel checks assume.
        preview.layout(0, 0, 1080, 600);
        Bitmap bitmap = Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsTheChosenShapeInTheSettingsColours() {
        Bitmap rect = render("Rectangle");
        // (540,300) is the centre of the sample at (440,200)-(640,400), so it must be fill.
        assertEquals(Color.BLUE, rect.getPixel(540, 300));
        // x=442 is 2 px inside the left edge at 440, which falls within the 10 px stroke.
        assertEquals(Color.RED, rect.getPixel(442, 300));
        // (455,215) lies 15 px in from the top-left corner, past the stroke, so the rectangle
        // shows fill there.
        assertEquals(Color.BLUE, rect.getPixel(455, 215));
        // x=435 lies left of the sample, where nothing is drawn.
        assertEquals(Color.TRANSPARENT, rect.getPixel(435, 300));

        Bitmap oval = render("Oval");
        assertEquals(Color.BLUE, oval.getPixel(540, 300));
        assertEquals(Color.RED, oval.getPixel(442, 300));
        // Relative to the ellipse centre (540,300) with radius 100, this point is at dx=-85,
        // dy=-85, and 0.85²+0.85²=1.445>1, so it lies outside the oval and stays transparent.
        assertEquals(Color.TRANSPARENT, oval.getPixel(455, 215));

        // テキストボックスは書式の色 (黒) で見本の文字を描く
        Bitmap text = render("TextBox");
        // Counts black pixels over the 800x400 text box area; only their presence is checked, not
        // where the text lands.
        int black = 0;
        for (int x = 140; x < 940; x++) {
            for (int y = 100; y < 500; y++) {
                if (text.getPixel(x, y) == Color.BLACK) {
                    black++;
                }
            }
        }
        assertTrue(black > 0);
    }

    @Test
    public void focusedObjectTypeWinsOverTheChosenTool() {
        // FreeHand has no sample shape, so even the centre stays empty.
        assertEquals(Color.TRANSPARENT, render("FreeHand").getPixel(540, 300));

        // The focused Rectangle's own coordinates play no part: the sample is still drawn at its
        // fixed place, as a rectangle, although the chosen tool is still FreeHand.
        state.setFocusedObj(new Rectangle(0, 0, 1, 1, null));
        assertEquals(Color.BLUE, render("FreeHand").getPixel(455, 215));
    }
}
