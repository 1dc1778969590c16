/*
 * Adds one rule to the zoom-and-pan attacher: touches on a CorrectPaintView in edit mode are not
 * handled here, so drawing never moves the matrix. release detaches the attacher from its view.
 */
package com.talverio.correctview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talverio.photoview.PhotoViewAttacher;
import com.talverio.widget.CorrectPaintView;

/**
 * Zoom and pan over the correcting paint view (PhotoViewAttacher's work). While the paint view is
 * in edit mode every touch goes to it for drawing, and the zoom stays where it is.
 */
public class ImageMatrixHelper extends PhotoViewAttacher {

    public ImageMatrixHelper(ImageView view) {
        super(view);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof CorrectPaintView && ((CorrectPaintView) v).isEditMode()) {
            // Returning false leaves the event unconsumed, so the view's own touch handling gets
            // it for drawing, and the detectors never see it.
            return false;
        }
        return super.onTouch(v, event);
    }

    public void release() {
        cleanup();
    }
}
