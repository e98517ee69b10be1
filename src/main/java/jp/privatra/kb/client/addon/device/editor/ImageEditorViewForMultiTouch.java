/*
 * Extends the free-hand view so that a second finger hands the gesture to a listener instead of
 * drawing. A one-finger touch down snapshots tmpScreen's pixels into a ByteBuffer. While two or
 * more pointers are down, strokes stop and the surface is repainted from tmpScreen. On the last
 * finger's up after a multi-touch, the snapshot is copied back, undoing any line drawn before the
 * second finger landed. setBitmap also snapshots incoming images, and freeBitmap drops the
 * snapshot before the parent recycles the bitmaps.
 */
package jp.privatra.kb.client.addon.device.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.util.Log;

/**
 * タッチ処理, 特にmulti touch処理を専門に行うクラスである.<p />
 * 既存のImageEditorViewをmulti touchに特化したクラスに変更し, override範囲を狭めます.<br />
 */
public class ImageEditorViewForMultiTouch extends ImageEditorView implements SurfaceHolder.Callback {

    private static final String TAG = "ImageEditorViewForMultiTouch";
    private ImageEditorViewMultiTouchListener mListener = null;
    private boolean nowMultiTouch = false;

    // タッチ数
    private static final int TOUCH_NUM_ONE = 1;
    private static final int TOUCH_NUM_TWO = 2;
    private boolean changedSurface = false;

    /**
     * Raw pixel copy of tmpScreen taken by canvasSave or setBitmap, read back by canvasRestore and
     * then dropped.
     */
    private ByteBuffer mSavedBitmap = null;

    public ImageEditorViewForMultiTouch(Activity activity) {
        super(activity);
    }
    public ImageEditorViewForMultiTouch(Activity activity, boolean isV3) {
        super(activity, isV3);
    }

    public void setMultiTouchListener(ImageEditorViewMultiTouchListener listener) {
        // A null listener is ignored and keeps any listener already set.
        if(listener != null)
            mListener = listener;
    }

    /**
     * 取り込み画像を設定するmethod.<p />
     *
     * @param bitmap
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // The buffer holds exactly getByteCount bytes; copyPixelsToBuffer leaves its position
            // at the end, which the flip in canvasRestore turns into the readable range.
            mSavedBitmap = ByteBuffer.allocate(bitmap.getByteCount());

            bitmap.copyPixelsToBuffer(mSavedBitmap);
        }
        super.setBitmap(bitmap);
    }


    /*
     * タッチイベント
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {

        // Every event with two or more pointers goes to the listener and marks a multi-touch
        // before the action switch below runs.
        if(e.getPointerCount() >= TOUCH_NUM_TWO) {
            if(mListener != null) {
                mListener.onMultiTouch(e);
            }

            // touch数が2以上の時に画面と何も関係のないところをタッチすると線が消えてしまう為、画面を再描画する。
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                synchronized (WRITE_LOCK) {
                    if (tmpScreen != null) {
                        canvas.drawBitmap(tmpScreen, 0, 0, null);
                    }
                }
                holder.unlockCanvasAndPost(canvas);
            }

            nowMultiTouch = true ;
        }

        Log.d(TAG,"ImageEditorView getPointerCount == " + e.getPointerCount() + ". MotionEvent = " + e.getAction()+
                " nowMultiTouch : "+nowMultiTouch );

        // getAction is not masked here, so pointer-down and pointer-up events for extra fingers
        // match no case; only the first touch down, moves and the final up are handled.
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // The snapshot is taken on the first finger only, so it holds the picture as it was
            // before this gesture drew anything.
            if(e.getPointerCount() == TOUCH_NUM_ONE)
                canvasSave();

            //押された座標を基点座標とする。
            path = new Path();

            pos_x = e.getX();
            pos_y = e.getY();
            path.moveTo(e.getX(), e.getY());

            //画面ロックを開始する。
            WebViewActivity.startScreenLock();
            break;
        }

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE: {
            //現在の座標から前の座標を引き1.4で除して通常より小さい値にしている
            float tmpX = (float) (pos_x + (e.getX() - pos_x) / 1.4);
            // Same smoothing as the parent: a move from 100 toward 114 lands at 110, and no
            // movement bumps the position by one.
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

            // During a multi-touch the smoothed position keeps updating, but nothing is added to
            // the path or drawn.
            if(!nowMultiTouch) {
                path.lineTo(pos_x, pos_y);
                //描画用ペイント
                drawFreeLine();
            }

            // multi touch終了時に保存しておいた画面を復元する
            if(e.getPointerCount() == TOUCH_NUM_ONE && e.getAction() ==  MotionEvent.ACTION_UP) {
                // Restoring only after a multi-touch discards the partial stroke the first finger
                // drew; a plain one-finger stroke keeps its result, and the flag simply stays
                // false.
                if(nowMultiTouch)
                    canvasRestore();
                nowMultiTouch = false;
            }

            break;
        }
        }
        return true;
    }


    /**
     * Clears the surface and tmpScreen, then copies the saved pixels back into tmpScreen, shows
     * them and rebinds tmpCanvas.
     */
    private void canvasRestore() {
        // まずはクリアする
        clearView();
        Canvas canvas = holder.lockCanvas();
        if(canvas != null) {
            synchronized (WRITE_LOCK) {
                if (tmpScreen != null) {

                    try {
                        ((Buffer) mSavedBitmap).flip();

                        // copyPixelsFromBuffer throws when the buffer holds fewer bytes than the
                        // bitmap needs, as after a resize; that case, or a null snapshot, ends in
                        // the catch, which only logs and leaves the cleared picture.
                        tmpScreen.copyPixelsFromBuffer(mSavedBitmap);
                        // 5回書き込みを行って描画を安定させる
                        for (int count = 0; count < 5; count++) {
                            if (canvas != null) {
                                canvas.drawBitmap(tmpScreen, 0, 0, null);
                            }
                        }
                        tmpCanvas = new Canvas(tmpScreen);
                    } catch (Exception ex) {
                        Log.e(TAG, "Bitmap restore failed.");
                    }
                }
                holder.unlockCanvasAndPost(canvas);
                // The snapshot is released after one restore, so the next one-finger touch down
                // must take a new one.
                changedSurface = false;
                mSavedBitmap = null;

                // 入力フラグON
                if (isWrite) {
                    inputFlg = true;
                }
            }
        }
    }

    /*
     * サーフェス変更処理
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

        Log.d(TAG, "[Called] surfaceChanged()");
        // changedSurface flips on each call and is reset by canvasRestore.
        if(changedSurface) {
            changedSurface = false;
        } else {
            changedSurface = true;
        }
        super.surfaceChanged(holder,format,width,height);
    }

    private void canvasSave() {
        // HEAPはBitmapとByteBufferで圧迫.
        synchronized (WRITE_LOCK) {
            // This is a full copy of the bitmap: 1080 by 1920 ARGB_8888 is 8,294,400 bytes held
            // beside the bitmap itself. tmpScreen must be non-null here.
            mSavedBitmap = ByteBuffer.allocate(tmpScreen.getByteCount());
            tmpScreen.copyPixelsToBuffer(mSavedBitmap);
        }
    }

    /**
     * Builds the same paint as the parent's drawFreeLine: the color comes from settings or the
     * field when writing, CLEAR is used when erasing, the width comes from settings in V3 or from
     * the activity otherwise, and caps and joins are round.
     */
    private Paint getPaintSetting() {
        Paint paint = new Paint();

        if (isWrite) {
            if (isV3) {
                color = subMenus.getSettings().getFreeHandColor();
            }
            paint.setColor(color);
        } else {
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

        return paint;
    }

    /**
     * フリーハンドで描画線を描く動作を行う.
     */
    private void drawFreeLine() {
        // Unlike the parent, the surface is always refilled from tmpScreen, including in eraser
        // mode, and the post happens inside the lock.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return ;
        }
        synchronized (WRITE_LOCK) {
            //今回描画した線を消さない為にし、メインスクリーンをキャンパスに書き込む
            if (tmpScreen != null) {
                canvas.drawBitmap(tmpScreen, 0, 0, null);
            }

            Paint paint = getPaintSetting();
            // 線を描く処理
            if (path != null) {
                canvas.drawPath(path, paint);
                tmpCanvas.drawPath(path, paint);
            }
            holder.unlockCanvasAndPost(canvas);
        }

        // 入力フラグON
        if (isWrite) {
            inputFlg = true;
        }
    }

    @Override
    public void freeBitmap() {
        synchronized (WRITE_LOCK) {
            // Clears the snapshot under the lock, then lets the parent recycle tmpScreen and
            // resizeBitmap.
            mSavedBitmap = null;
        }
        super.freeBitmap();
    }
}
