/*
 * Callback through which the multi-touch view passes each event with two or more pointers to the
 * activity.
 */
package jp.privatra.kb.client.addon.device.editor;

import android.view.MotionEvent;

/**
 *
 * ImageEditorViewForMultiTouchからタッチイベントと
 * ImageEditorActivityのonTouchEventとの橋渡しとなるクラスである.
 *
 */
public interface ImageEditorViewMultiTouchListener {
    
    public boolean onMultiTouch(MotionEvent e);
    
}
