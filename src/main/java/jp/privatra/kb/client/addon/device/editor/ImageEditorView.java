/*
 * Renders free-hand drawing and erasing onto a SurfaceView while an off-screen ARGB bitmap
 * (tmpScreen, drawn through tmpCanvas) keeps the lasting copy of the picture. A touch down starts
 * a Path, and each move or up adds a smoothed point. drawFreeLine then paints the whole path both
 * on a locked surface canvas and into tmpScreen. Surface callbacks repaint tmpScreen into the
 * surface and rescale it after a configuration change. The static WRITE_LOCK guards drawing,
 * replacing and recycling of tmpScreen, and in V3 mode canvasState and subMenus must be set before
 * touches arrive, since touch gating, color and width come from them.
 */
package jp.privatra.kb.client.addon.device.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * ペイントツールの描画判定と描画主要処理を定義するクラスである.
 */
public class ImageEditorView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "ImageEditorView";

    /**
     * Static, so one lock is shared by every instance of this view and its subclass; it guards
     * tmpScreen while it is drawn, replaced or recycled.
     */
    static final Object WRITE_LOCK = new Object();

    /**
     * Values for isWrite: ERASER (false) makes strokes clear pixels, and WRITE (true) makes them
     * paint.
     */
    static final boolean ERASER = false;

    static final boolean WRITE = true;
    /**
     * SurfaceHolder
     */
    protected SurfaceHolder holder = null;

    /**
     * ペイントツールの横座標
     */
    protected float pos_x = 0;
    /**
     * ペイントツールの縦座標
     */
    protected float pos_y = 0;

    /**
     * path
     */
    protected Path path = null;
    /**
     * ペイントツールの色
     */
    protected int color = Color.BLACK;

    /**
     * ペイントツールの描画を判断するフラグ
     */
    protected boolean isWrite = WRITE;

    /**
     * イメージ編集Activity
     */
    protected ImageEditorActivityIF activity = null;

    /**
     * メイン画面ビットマップ
     */
    protected Bitmap tmpScreen = null;

    /**
     * メイン画面キャンパス
     */
    protected Canvas tmpCanvas = null;

    /**
     * View横サイズ
     */
    protected int tmpWidth = 0;
    /**
     * View縦サイズ
     */
    protected int tmpHeight = 0;

    /**
     * イメージリサイズ対応
     */
    protected Bitmap resizeBitmap = null;

    /**
     * Set by the caller through isConfigurationChanged(boolean); the next surfaceChanged then
     * rescales tmpScreen to the new surface size and resets the flag.
     */
    protected boolean isConfigurationChanged = false;

    /**
     * True once a stroke has been painted in write mode; clearView resets it, and erasing alone
     * never sets it.
     */
    protected boolean inputFlg = false;

    private CanvasState canvasState;

    protected SubMenus subMenus;

    /**
     * Selects V3 behaviour: touches are taken only in canvasState free-hand mode, and color and
     * width come from subMenus instead of the activity.
     */
    protected boolean isV3 = false;

    public ImageEditorView(Activity activity) {
        super(activity);

        holder = getHolder();
        holder.addCallback(this);
        // A translucent format lets the surface hold transparent pixels, which eraser strokes and
        // clearView produce.
        holder.setFormat(PixelFormat.TRANSLUCENT);

        setFocusable(true);

        // The cast throws ClassCastException unless the passed activity implements
        // ImageEditorActivityIF.
        this.activity = ((ImageEditorActivityIF)activity);
    }

    public ImageEditorView(Activity activity, boolean isV3) {
        this(activity);
        this.isV3 = isV3;
    }

    /**
     * Replaces tmpScreen with a new blank ARGB_8888 bitmap of the given size and records that
     * size, which clearView and surfaceChanged use.
     */
    public void setScreenSize(int width, int height) {
        tmpScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        tmpCanvas = new Canvas(tmpScreen);
        tmpWidth = width;
        tmpHeight = height;
    }

    /**
     * 初期描画処理
     *
     */
    public void init(Bitmap bitmap) {

        synchronized (WRITE_LOCK) {
            if (bitmap != null) {
                // A locked canvas may be a different back buffer that does not hold the last
                // posted frame, so the bitmap is posted five times to put it into the buffers
                // later frames start from.
                for(int count = 0; count < 5; count ++)
                {
                    Canvas canvas = holder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /*
     * サーフェス変更処理
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

        Log.d(TAG, "[Called] surfaceChanged()");
        synchronized (WRITE_LOCK) {
            // Only after a flagged configuration change is the old drawing stretched to the new
            // size: going from 800x1280 to 1280x800 gives scales 1.6 and 0.625.
            if (isConfigurationChanged && tmpScreen != null) {
                Matrix matrix = new Matrix();

                float scaleWidth = ((float)width) / tmpWidth;
                float scaleHeight = ((float)height) / tmpHeight;

                matrix.postScale(scaleWidth, scaleHeight);

                resizeBitmap = Bitmap.createBitmap(tmpScreen, 0, 0, tmpWidth, tmpHeight, matrix, true);
                init(resizeBitmap);
                tmpScreen = resizeBitmap;
                tmpCanvas = new Canvas(resizeBitmap);
                isConfigurationChanged = false;
            }

            // The new size is stored even without rescaling, so clearView and the next rescale use
            // the current surface dimensions.
            tmpWidth = width;
            tmpHeight = height;
        }
    }

    /*
     * サーフェス作成処理
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "[Called] surfaceCreated()");
        // Repaints the lasting drawing into the fresh surface and binds a new tmpCanvas to
        // whatever tmpScreen is now, since setBitmap may have swapped it.
        init(tmpScreen);
        tmpCanvas = new Canvas(tmpScreen);
        if (isV3) {
            // スクリーンの背景を透明にする。
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /*
     * サーフェス削除処理
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "[Called] surfaceDestroyed()");
    }

    /*
     * タッチイベント
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {

        boolean ret = false;

        // In V3 mode, touches outside free-hand mode return false so other views can handle them;
        // otherwise every event is consumed.
        if (!isV3 || canvasState.isFreeHandMode()) {

            ret = true;

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    //押された座標を基点座標とする。
                    path = new Path();

                    // pos_x and pos_y hold the smoothed pen position, which starts exactly at the
                    // touch point.
                    pos_x = e.getX();
                    pos_y = e.getY();
                    path.moveTo(e.getX(), e.getY());

                    //画面ロックを開始する。
                    WebViewActivity.startScreenLock();
                    break;
                }

                // UP is treated like MOVE, so lifting the finger adds one last smoothed point and
                // draws once more.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE: {
                    //現在の座標から前の座標を引き1.4で除して通常より小さい値にしている
                    float tmpX = (float) (pos_x + (e.getX() - pos_x) / 1.4);
                    // The point moves about 71% of the way toward the finger: from 100 toward a
                    // touch at 114 it lands at 110. If the value does not change, as when the
                    // finger rests at 100, it is nudged by one pixel to 101 so the segment is
                    // never empty.
                    if (tmpX == pos_x) {
                        pos_x += 1;
                    } else {
                        pos_x = tmpX;
                    }

                    float tmpY = (float) (pos_y + (e.getY() - pos_y) / 1.4);
                    if (tmpY == pos_y) {
                        pos_y += 1;
                    } else {
                        pos_y = tmpY;
                    }

                    // The path keeps every point since touch down, so each draw repaints the
                    // entire stroke rather than just the newest segment.
                    path.lineTo(pos_x, pos_y);

                    //描画用ペイント
                    Paint paint = new Paint();
                    drawFreeLine(paint);
                    break;
                }

            }
        }
        return ret;
    }

    /**
     * フリーハンドで描画線を描く動作を行う.
     * 
     * @param paint
     */
    private void drawFreeLine(Paint paint) {
        // If the surface is not available, the new point stays in path but nothing is drawn until
        // the next event.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return ;
        }

        synchronized (WRITE_LOCK) {
            //今回描画した線を消さない為にし、メインスクリーンをキャンパスに書き込む
            if (isWrite && tmpScreen != null) {
                canvas.drawBitmap(tmpScreen, 0, 0, null);
            }
        }
        
        //ペイントにペイントツールの色を設定する
        if (isWrite) {
            if (isV3) {
                // In V3 mode the color field is overwritten with the settings value, so getColor
                // afterwards returns the color last used for drawing.
                color = subMenus.getSettings().getFreeHandColor();
            }
            paint.setColor(color);
        } else {
            // CLEAR mode sets every covered pixel to fully transparent in both the surface and
            // tmpScreen, which is how erasing works.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setARGB(0, 0, 0, 0);
        }
        if (isV3) {
            paint.setStrokeWidth(subMenus.getSettings().getFreeHandWidth());
        } else {
            paint.setStrokeWidth(activity.getLineWedth());
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // 線を描く処理
        if (path != null) {
            canvas.drawPath(path, paint);
            // Drawing into tmpCanvas commits the stroke to tmpScreen, which later repaints and
            // getBitmap read.
            tmpCanvas.drawPath(path, paint);
        }

        holder.unlockCanvasAndPost(canvas);

        // 何故かタッチイベントでmoveが呼ばれないので、
        // 一応4回書き込みを行ってみる。
        if (!isWrite) {
            // Eraser frames are not refilled from tmpScreen, so the path is also cleared on four
            // further locked buffers.
            for(int count = 0; count < 4; count ++) {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    if (path != null) {
                        canvas.drawPath(path, paint);
                    }

                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        // 入力フラグをON
        if (isWrite) {
            inputFlg = true;
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void isWrite(boolean isWrite) {
        // Repaints tmpScreen onto the surface buffers before switching mode, so frames showing
        // only eraser marks are replaced by the committed picture.
        init(tmpScreen);
        this.isWrite = isWrite;
    }

    public boolean isWrite() {
        return this.isWrite;
    }

    public void isConfigurationChanged(boolean isConfigurationChanged) {
        this.isConfigurationChanged = isConfigurationChanged;
    }

    /**
     * Clears each surface buffer and tmpScreen to transparent over the stored tmpWidth by
     * tmpHeight area, then marks the picture as having no input.
     */
    public void clearView() {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setARGB(0, 0, 0, 0);

        // 何故かタッチイベントでmoveが呼ばれないので、
        // 一応5回書き込みを行ってみる。
        for(int count = 0; count < 5; count ++) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawRect(0, 0, tmpWidth, tmpHeight, paint);
                holder.unlockCanvasAndPost(canvas);
            }
        }

        if (tmpCanvas != null) {
            tmpCanvas.drawRect(0, 0, tmpWidth, tmpHeight, paint);
        }

        // 入力フラグOFF
        inputFlg = false;

    }

    /**
     * メイン画面ビットマップ
     */
    public Bitmap getBitmap() {
        return tmpScreen;
    }

    public void setBitmap(Bitmap bitmap) {
        tmpScreen = bitmap;
    }

    /**
     * Recycles both bitmaps under the lock and nulls them, so a second call finds both null and
     * does nothing.
     */
    public void freeBitmap() {
        synchronized (WRITE_LOCK) {
            if (tmpScreen != null) {
                tmpScreen.recycle();
                tmpScreen = null;
            }

            if (resizeBitmap != null) {
                resizeBitmap.recycle();
                resizeBitmap = null;
            }
        }
    }

    public boolean isInputFlg() {
        return inputFlg;
    }

    /**
     * Required in V3 mode, where onTouchEvent reads the free-hand mode from it.
     */
    public void setCanvasState(CanvasState canvasState) {
        this.canvasState = canvasState;
    }

    public void setSubMenus(SubMenus subMenus) {
        this.subMenus = subMenus;
    }
}
