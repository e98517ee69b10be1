/*
 * Tests the image editor that the page starts through the _image_edit and _image_editV3 JavaScript
 * interfaces. setUp saves a white 200x160 PNG in the media directory and registers it with
 * MediaManager under MEDIA_URL. openEditor calls editImage with that URL, takes the intent the web
 * screen started for a result and builds ImageEditBackGroundActivity from it. surface gives the
 * drawing view a holder that draws onto an in-memory bitmap, touch builds multi-pointer events,
 * and count and near measure pixels close to a colour. Saving sets the editor's result; fed back
 * to the web screen, it makes the page load javascript:HBS.DB.edited('<url>').
 */
package jp.privatra.kb.client.addon.device.editor;

import static jp.privatra.kb.client.ScreenSteps.find;
import static jp.privatra.kb.client.ScreenSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import jp.privatra.kb.client.AppLogin;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.addon.EMAddonSetting;
import jp.privatra.kb.client.addon.device.util.ImageUtil;
import jp.privatra.kb.client.addon.mediamanager.MediaManager;
import jp.privatra.kb.client.addon.mediamanager.MediaManagerUtil;

/** The image editor opened by the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {

	/**
	 * The file name matches the photo.png written in setUp, so the registered URL and the file
	 * agree.
	 */
	private static final String MEDIA_URL = EMAddonSetting.LOCAL_IMAGE_PATH + "photo.png";

	@Rule
	public final AppLogin app = new AppLogin();
	private WebViewActivity web;
	private WebView page;

	@Before
	public void setUp() throws Exception {
		web = app.openWebView();
		page = WebViewActivity.getCurrentWebView();
		// a white 200x160 photo kept by MediaManager
		Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		// Written into the directory MediaManagerUtil gives, where the editor reads the file.
		try (FileOutputStream out = new FileOutputStream(MediaManagerUtil.getImageDirectryPath(web) + "/photo.png")) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers MEDIA_URL with the photo's 200x160 size, so editImage takes it as a kept
		// image.
		MediaManager.getInstance(web).insertData(MEDIA_URL, 200, 160, 0L, false, "photo", 1);
	}

	/** Calls the page API and opens the editor that it starts. */
	private Activity openEditor(String jsName) {
		((ImageEditor) shadowOf(page).getJavascriptInterface(jsName)).editImage(MEDIA_URL, "edited");
		idle();
		// peek leaves the intent queued, so the later getNextStartedActivityForResult still
		// returns it when the result is fed back.
		Intent intent = shadowOf(web).peekNextStartedActivityForResult().intent;
		Activity editor = Robolectric.buildActivity(ImageEditBackGroundActivity.class, intent).setup().get();
		// The second idle runs what the editor posted while it was set up.
		idle();
		return editor;
	}

	/** The drawing surface of the editor, with a screen as a device gives (Robolectric's has no canvas). */
	private ImageEditorViewForMultiTouch surface(Activity editor) {
		ImageEditorViewForMultiTouch view = find(editor.getWindow().getDecorView(), ImageEditorViewForMultiTouch.class, v -> true);
		// The screen bitmap takes the view's tmpWidth and tmpHeight, so every drawing done through
		// the holder lands inside it.
		final Bitmap screen = Bitmap.createBitmap(view.tmpWidth, view.tmpHeight, Bitmap.Config.ARGB_8888);
		// A dynamic proxy whose lockCanvas returns a Canvas on the screen bitmap; every other call
		// returns null and does nothing else.
		view.holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
		return view;
	}

	/** Taps 保存. */
	private static void save(View decor) {
		ArrayList<View> found = new ArrayList<>();
		// Finds views by their visible text and clicks the first match; with no match, get(0)
		// throws.
		decor.findViewsWithText(found, "保存", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** A touch event with one pointer per (x, y) pair. */
	private static MotionEvent touch(int action, float... xy) {
		// Values are read in (x, y) pairs: (120, 100, 200, 200) gives pointer 0 at (120, 100) and
		// pointer 1 at (200, 200), with ids 0 and 1. An odd last value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times 0, no meta or button state, precision 1 in x and y, and device id,
		// edge flags, source and flags all 0.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Pixels of about the given colour. */
	private static int count(Bitmap bitmap, int color) {
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (near(bitmap.getPixel(x, y), color)) {
					count++;
				}
			}
		}
		return count;
	}

	private static boolean near(int pixel, int color) {
		// A pixel is near when its alpha is over 128 and its red, green and blue distances add up
		// to under 100: (30,30,30) is near black (sum 90), (40,40,40) is not (sum 120).
		return Color.alpha(pixel) > 128 && Math.abs(Color.red(pixel) - Color.red(color))
				+ Math.abs(Color.green(pixel) - Color.green(color)) + Math.abs(Color.blue(pixel) - Color.blue(color)) < 100;
	}

	@Test
	public void fingerStrokeIsSavedAndItsUrlReturnedToThePage() {
		// a URL that MediaManager does not keep is answered ''
		((ImageEditor) shadowOf(page).getJavascriptInterface("_image_edit")).editImage("http://intra.example/a.png", "edited");
		idle();
		// A URL that MediaManager does not keep gets the page's callback with '' and no editor.
		assertEquals("javascript:HBS.DB.edited('');", shadowOf(page).getLastLoadedUrl());

		Activity editor = openEditor("_image_edit");
		ImageEditorViewForMultiTouch view = surface(editor);

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 20));
		// The default pen draws in black, so the stroke shows as black pixels.
		assertTrue(count(view.getBitmap(), Color.BLACK) > 0);

		save(editor.getWindow().getDecorView());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Hands the editor's result to the web screen with the intent that started the editor, as
		// Android would on return.
		shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		idle();

		String url = shadowOf(page).getLastLoadedUrl();
		// Cuts off the call's prefix and the closing "');" to leave the saved URL.
		String saved = url.substring("javascript:HBS.DB.edited('".length(), url.length() - "');".length());
		assertTrue(saved.startsWith(EMAddonSetting.LOCAL_IMAGE_PATH));
		// The saved file must contain the black stroke too, not only the screen.
		assertTrue(count(BitmapFactory.decodeFile(ImageUtil.getPhotoFileName(Uri.parse(saved), web)), Color.BLACK) > 0);
	}

	@Test
	public void twoFingersDrawNothingAndRestoreTheImageAndEraserClears() {
		ImageEditorViewForMultiTouch view = surface(openEditor("_image_edit"));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 20));
		int stroke = count(view.getBitmap(), Color.BLACK);

		// a second finger joins a stroke: the gesture leaves the image as it was before it
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 100));
		// The single-finger move has drawn more black before the second finger joins.
		assertTrue(count(view.getBitmap(), Color.BLACK) > stroke);
		// Pointer index 1 is shifted into the action bits, so this is the second finger going
		// down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 100, 200, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 150, 250, 250));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 250, 250));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 150));
		// After the two-finger gesture, the black count is back to the first stroke's, so the
		// second stroke's start was undone.
		assertEquals(stroke, count(view.getBitmap(), Color.BLACK));

		// the eraser clears what the first stroke drew
		view.isWrite(false);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 20));
		// Erasing along the first stroke's path leaves no black, since only that stroke remained.
		assertEquals(0, count(view.getBitmap(), Color.BLACK));
	}

	@Test
	public void v3PreviewFollowsTheChosenShapeWhichIsDrawnAndSaved() {
		Activity editor = openEditor("_image_editV3");
		View decor = editor.getWindow().getDecorView();
		Preview preview = find(decor, Preview.class, v -> true);
		ViewGroup shapes = find(decor, RadioGroup.class, v -> true);

		// Child 1 of the group chooses a shape whose preview is red at the point tested below.
		shapes.getChildAt(1).performClick();
		// the 200x200 sample square is centred: its left side at x 60 (Robolectric's screen is 320 wide)
		int y = preview.getHeight() / 2 - 50;
		assertTrue(near(render(preview).getPixel(60, y), Color.RED));
		shapes.getChildAt(2).performClick();
		// The shape of child 2 is not red at that point but is red at the same x on the vertical
		// centre.
		assertTrue(!near(render(preview).getPixel(60, y), Color.RED) && near(render(preview).getPixel(60, y + 50), Color.RED));

		ImageEditorViewForMultiTouch view = surface(editor);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 40, 40));
		// A press at (40, 40) and a release at (140, 120), with no move between, is enough to draw
		// the chosen shape in red.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 120));
		assertTrue(count(view.getBitmap(), Color.RED) > 0);

		save(decor);
		// Uses the code the editor set rather than assuming RESULT_OK.
		shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent,
				shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:HBS.DB.edited('" + EMAddonSetting.LOCAL_IMAGE_PATH));
	}

	private static Bitmap render(View view) {
		// The bitmap takes the view's laid-out size; a view with zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
