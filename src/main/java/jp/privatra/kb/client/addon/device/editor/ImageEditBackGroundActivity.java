/*
 * Editor screen that decodes the image file named in the intent, scales it to fit a frame and
 * overlays a drawing surface of the same displayed size. In V3 mode a type selector and a preview
 * sit above the frame, and one CanvasState and one SubMenus are shared by the selector, the
 * preview, the surface and the shape code here. Drags in a shape mode become Rectangle, Oval or
 * TextBox objects drawn on both the screen and the surface's retained bitmap. Save stretches that
 * bitmap over a full-size copy of the image, writes a JPEG and returns its path under
 * EXTRA_IMAGE_PATH.
 */
package jp.privatra.kb.client.addon.device.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.FileOutputStream;

import jp.privatra.kb.client.CommonMinimumActivity;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.addon.device.editor.draw.DrawObject;
import jp.privatra.kb.client.addon.device.editor.draw.DrawObjectSettings;
import jp.privatra.kb.client.addon.device.editor.draw.Oval;
import jp.privatra.kb.client.addon.device.editor.draw.Rectangle;
import jp.privatra.kb.client.addon.device.editor.draw.TextBox;
import jp.privatra.kb.client.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client.util.Log;

/**
 * 画像編集画面。インテントの画像を表示し、その上に重ねたImageEditorViewForMultiTouchに描く。
 * V3ではプレビューと描画種別（フリーハンド・矩形・楕円・テキスト）の選択を表示する。
 * 保存で描画を画像に重ねて新しいファイルに書き出し、そのパスを結果として返す。
 */
public class ImageEditBackGroundActivity extends CommonMinimumActivity
        implements ImageEditorActivityIF, ImageEditorViewMultiTouchListener {

    private static final String TAG = "ImageEditBackGroundActivity";

    /** 編集する画像のファイルパス（結果では保存した画像のファイルパス） */
    public static final String EXTRA_IMAGE_PATH = "image_path";
    /** V3の編集画面で開くか */
    public static final String EXTRA_V3 = "image_editor_v3";

    /** フリーハンドの線の太さ（V3以外） */
    private static final int LINE_WIDTH = 10;

    /**
     * Kept in parallel with TYPE_LABELS: index i becomes radio id i + 1, and the chosen string
     * goes into CanvasState, so entries must match the strings that CanvasState and drawShape
     * compare against.
     */
    private static final String[] TYPES = {"FreeHand", "Rectangle", "Oval", "TextBox"};
    private static final String[] TYPE_LABELS = {"フリーハンド", "矩形", "楕円", "テキスト"};

    /**
     * Read once from EXTRA_V3 in onCreate; decides whether the selector, preview and shape touch
     * handling are built.
     */
    private boolean isV3 = false;

    /** 編集する画像 */
    private Bitmap image = null;

    /** 画像と描画面を重ねるレイアウト */
    private FrameLayout canvasLayout = null;

    private ImageEditorViewForMultiTouch editorView = null;

    /**
     * Single instances handed to the preview and the drawing surface by reference, so a change
     * made here is seen by both.
     */
    private final CanvasState canvasState = new CanvasState();
    private final SubMenus subMenus = new SubMenus();
    /**
     * Stays null outside V3; only the selector listener dereferences it, and that listener exists
     * only in V3.
     */
    private Preview preview = null;

    /** 図形を描き始めた座標 */
    private float startX = 0;
    private float startY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[Called] onCreate()");
        super.onCreate(savedInstanceState);

        // A missing or undecodable file leaves image null, which cancels the screen before any
        // view is built, so the other methods may assume image is set.
        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        isV3 = getIntent().getBooleanExtra(EXTRA_V3, false);
        image = BitmapFactory.decodeFile(imagePath);
        if (image == null) {
            Log.e(TAG, "IEBG0001", "decode failed: " + imagePath);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        if (isV3) {
            // The selector is built before preview is assigned; its listener fires only on later
            // taps, by which time preview exists.
            root.addView(createTypeSelector());
            preview = new Preview(this, null);
            preview.setCanvasState(canvasState);
            preview.setDrawObjectSettings(subMenus.getSettings());
            // プレビューは画面の高さの1/4
            root.addView(preview, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 4));
        }

        // Height 0 with weight 1 makes the frame take whatever vertical space the selector,
        // preview and buttons leave.
        canvasLayout = new FrameLayout(this);
        root.addView(canvasLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Save and cancel each get width 0 and weight 1, splitting the row evenly.
        LinearLayout buttons = new LinearLayout(this);
        Button saveButton = new Button(this);
        saveButton.setText("保存");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttons.addView(saveButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button cancelButton = new Button(this);
        cancelButton.setText("キャンセル");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);

        // 表示枠の大きさが決まってから画像と描画面を置く
        canvasLayout.post(new Runnable() {
            @Override
            public void run() {
                // Before the first layout the frame reports 0 by 0, so setCanvas runs from this
                // posted task rather than directly in onCreate.
                setCanvas();
            }
        });
    }

    /**
     * 描画種別の選択
     */
    private View createTypeSelector() {
        // Builds the V3 type selector; the radio ids double as 1-based indexes into TYPES.
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < TYPES.length; i++) {
            RadioButton button = new RadioButton(this);
            // Id i + 1 maps back through checkedId - 1 in the listener; the third button, id 3,
            // selects TYPES[2], "Oval".
            button.setId(i + 1);
            button.setText(TYPE_LABELS[i]);
            group.addView(button);
        }
        // Checking id 1 before the listener is attached selects "FreeHand" without a callback,
        // matching CanvasState's initial type.
        group.check(1);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                canvasState.setType(TYPES[checkedId - 1]);
                // Redraws the preview so it reflects the new type at once.
                preview.invalidate();
            }
        });
        return group;
    }

    /**
     * 画像を表示枠に収まる大きさで表示し、同じ大きさの描画面を重ねる
     */
    private void setCanvas() {
        // Fits the image inside the frame keeping its aspect ratio: a 4000x3000 image in a
        // 1080x1200 frame gives scale min(0.27, 0.4) = 0.27, so it shows centred at 1080x810.
        float scale = Math.min((float) canvasLayout.getWidth() / image.getWidth(),
                (float) canvasLayout.getHeight() / image.getHeight());
        // Math.max keeps both sizes at least 1 even when rounding or a zero-size frame gives 0.
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(image);
        // The image view is added first, so the surface added later lies above it with the same
        // size and centre, and touch positions on the surface line up with the displayed image.
        canvasLayout.addView(imageView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

        editorView = new ImageEditorViewForMultiTouch(this, isV3);
        // The surface gets the displayed size, not the image size; save scales its bitmap back up.
        editorView.setScreenSize(width, height);
        editorView.setMultiTouchListener(this);
        // 透過した描画面を画像の上に表示する
        editorView.setZOrderOnTop(true);
        if (isV3) {
            editorView.setCanvasState(canvasState);
            editorView.setSubMenus(subMenus);
            // This listener runs before the surface's own touch handling, and its return value
            // decides whether that handling still sees the event.
            editorView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    return onShapeTouch(e);
                }
            });
        }
        canvasLayout.addView(editorView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    /**
     * V3でフリーハンド以外の種別のとき、なぞった範囲に図形を描く
     * @return フリーハンドの場合 false（描画面のフリーハンド処理に任せる）
     */
    private boolean onShapeTouch(MotionEvent e) {
        // Returning false in free-hand mode hands every event to the surface's own drawing; any
        // other mode returns true and so consumes all events, moves included.
        if (canvasState.isFreeHandMode()) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = e.getX();
                startY = e.getY();
                WebViewActivity.startScreenLock();
                break;
            case MotionEvent.ACTION_UP:
                // Normalises the drag to a top-left corner and a positive size whatever its
                // direction: down at (300, 200) and up at (100, 250) yields x 100, y 200, width
                // 200, height 50. ACTION_CANCEL and other actions draw nothing.
                drawShape(Math.min(startX, e.getX()), Math.min(startY, e.getY()),
                        Math.abs(e.getX() - startX), Math.abs(e.getY() - startY));
                break;
        }
        return true;
    }

    private void drawShape(final float x, final float y, final float width, final float height) {
        // Settings are read when the drag ends, so the current sub-menu values apply.
        final DrawObjectSettings settings = subMenus.getSettings();
        String type = canvasState.getType();
        if ("TextBox".equals(type)) {
            // 入力された文字をなぞった範囲に描く
            final EditText editText = new EditText(this);
            // The text box is created and drawn only when OK is pressed, using the rectangle held
            // in the final parameters; cancel discards it.
            new AlertDialog.Builder(this)
                    .setTitle("テキスト入力")
                    .setView(editText)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TextBox textBox = new TextBox(editorView, settings.getFormat(), x, y, width, height);
                            textBox.setText(editText.getText().toString());
                            drawObject(textBox);
                        }
                    })
                    .setNegativeButton("キャンセル", null)
                    .show();
            return;
        }

        // Oval extends Rectangle, so both take the same stroke colour, width and fill; any type
        // other than Oval and TextBox draws a rectangle.
        Rectangle shape;
        if ("Oval".equals(type)) {
            shape = new Oval(x, y, width, height, editorView);
        } else {
            shape = new Rectangle(x, y, width, height, editorView);
        }
        shape.setStrokeColor(settings.getRectangleOvalColor());
        shape.setLineWidth(settings.getRectangleOvalWidth());
        shape.setFillColor(settings.getRectangleOvalBackground());
        drawObject(shape);
    }

    /**
     * 描画オブジェクトを描画面とその画像（保存される描画）に描く
     */
    private void drawObject(DrawObject obj) {
        Canvas canvas = editorView.holder.lockCanvas();
        // Holding WRITE_LOCK keeps save from reading the retained bitmap while an object is being
        // added to it.
        synchronized (ImageEditorView.WRITE_LOCK) {
            if (canvas != null) {
                // A locked surface canvas is not guaranteed to keep earlier frames, so the bitmap
                // from getBitmap is painted first and the new object is drawn over it, on screen
                // and into tmpCanvas in one call.
                canvas.drawBitmap(editorView.getBitmap(), 0, 0, null);
                obj.draw(canvas, editorView.tmpCanvas);
                editorView.holder.unlockCanvasAndPost(canvas);
            } else {
                // 描画面が未準備の場合は画像にだけ描く
                obj.draw(editorView.tmpCanvas, null);
            }
        }
    }

    /**
     * 描画を画像に重ねて画像フォルダに書き出し、そのパスを結果として終了する
     */
    private void save() {
        Log.d(TAG, "[Called] save()");
        // A bitmap decoded from a file cannot be drawn on directly, so a mutable ARGB_8888 copy at
        // full image size receives the drawing and image itself stays unchanged.
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Read under WRITE_LOCK so a shape being drawn is not read half-written; with the 1080x810
        // display above and a 4000x3000 image, each surface pixel covers about 3.7 image pixels.
        synchronized (ImageEditorView.WRITE_LOCK) {
            // 描画面は表示の大きさなので、画像の大きさに拡大して重ねる
            canvas.drawBitmap(editorView.getBitmap(), null,
                    new Rect(0, 0, result.getWidth(), result.getHeight()), null);
        }

        // Names the file by the current time in milliseconds, inside the image directory that
        // ImageUtil.getPhotoFileName resolves media URLs into, so ImageEditor can register it by
        // file name.
        String path = MediaManagerUtil.getImageDirectryPath(this) + "/" + System.currentTimeMillis() + ".jpg";
        // Any exception while opening or writing cancels the result; finish runs in both cases, so
        // the caller always gets a result.
        try (FileOutputStream out = new FileOutputStream(path)) {
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
            Intent data = new Intent();
            data.putExtra(EXTRA_IMAGE_PATH, path);
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            Log.e(TAG, "IEBG0002", e.toString());
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public int getLineWedth() {
        return LINE_WIDTH;
    }

    @Override
    public boolean onMultiTouch(MotionEvent e) {
        // 2本指の操作では描かない（描画面が描画を止める）。ここで行う処理は無い
        return false;
    }
}
