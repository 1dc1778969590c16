/*
 * The constructor switches the view to MATRIX scale type and installs this object as its touch and
 * layout listener. baseMatrix fits the drawable into the padded content area, and suppMatrix
 * collects gestures. Their product is what the view draws with. Every change to suppMatrix ends in
 * applyMatrix, which corrects the translation, sets the matrix and notifies the listener. Touches
 * feed a TouchGestureDetector, which calls back onDrag, onFling and onScale2, and a
 * GestureDetector for taps. A fling runs as a FlingRunnable posted on the view. A resize or a new
 * drawable rebuilds the base and drops the zoom, and cleanup undoes the setup.
 */
package com.talverio.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Adds pinch zoom, drag and fling to an ImageView by driving its image matrix. The image is first
 * fitted into the view (centred); zoom stays between 1 and 4 times that fit, and the image is kept
 * from leaving a gap at the view's edges. A tap is reported to the OnViewTapListener and each
 * matrix change to the OnMatrixChangeListener with the rectangle the image is shown in.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener,
        TouchGestureDetector.GestureListener {

    /**
     * These limits are relative to the fitted size; onScale2 clamps pinch zoom into this range.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public interface OnMatrixChangeListener {
        void onMatrixChanged(RectF displayRect);
    }

    protected ImageView imageView;
    /**
     * The view's scale type from before attaching, restored by cleanup.
     */
    private ImageView.ScaleType oldScaleType;

    // 适配视图的基础矩阵 + 手势产生的矩阵
    private final Matrix baseMatrix = new Matrix();
    /**
     * The gesture transform, applied after baseMatrix. It is reset whenever the base is rebuilt.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * A reused buffer holding base then supp; getDrawMatrix overwrites it on each call.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * A scratch rectangle for getDisplayRect. Callers get a fresh copy, so later calls never
     * change a rectangle they hold.
     */
    private final RectF displayRect = new RectF();
    /**
     * A scratch array for reading suppMatrix in getScale.
     */
    private final float[] matrixValues = new float[9];

    private TouchGestureDetector dragDetector;
    private GestureDetector tapDetector;
    private FlingRunnable flingRunnable;
    /**
     * The drawable the base matrix was built for; onLayoutChange compares against it to notice a
     * new image.
     */
    private Drawable baseDrawable;

    private OnViewTapListener viewTapListener;
    private OnMatrixChangeListener matrixChangeListener;

    public PhotoViewAttacher(ImageView view) {
        imageView = view;
        oldScaleType = view.getScaleType();
        view.setOnTouchListener(this);
        view.addOnLayoutChangeListener(this);
        // With MATRIX scale type the view draws with the image matrix that applyMatrix sets.
        view.setScaleType(ImageView.ScaleType.MATRIX);

        // The detector reports drag, fling and scale gestures back to this object.
        dragDetector = TouchGestureDetector.create(view.getContext(), this);
        tapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                }
                return true;
            }
        });

        // Fits the drawable already set. With no size yet, the base stays identity until the first
        // layout change.
        updateBaseMatrix();
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    /**
     * The listener gets the current rectangle at once, then every change.
     */
    public void setOnMatrixChangeListener(OnMatrixChangeListener listener) {
        matrixChangeListener = listener;
        // This is null while the view has no drawable, and then the listener is not called now.
        RectF rect = getDisplayRect();
        if (listener != null && rect != null) {
            listener.onMatrixChanged(rect);
        }
    }

    /**
     * Zooms to scale times the fitted size around the view point (focusX, focusY).
     */
    public void zoomTo(float scale, float focusX, float focusY) {
        cancelFling();
        // setScale replaces the whole gesture matrix, so any earlier pan is dropped. applyMatrix
        // then centres the image or clamps its edges.
        suppMatrix.setScale(scale, scale, focusX, focusY);
        applyMatrix();
    }

    /**
     * Detaches from the view and shows the image as it was before.
     */
    public void cleanup() {
        cancelFling();
        imageView.setOnTouchListener(null);
        imageView.removeOnLayoutChangeListener(this);
        // A null matrix resets the image matrix before the old scale type takes over.
        imageView.setImageMatrix(null);
        imageView.setScaleType(oldScaleType);
        viewTapListener = null;
        matrixChangeListener = null;
    }

    /**
     * The image's rectangle in view content coordinates, or null without a drawable.
     */
    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        // Intrinsic bounds mapped through base then supp give the shown rectangle. For example, a
        // 200x100 image fitted into a 400x400 view is scaled by 2 and centred, giving (0, 100,
        // 400, 300).
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return new RectF(displayRect);
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies supp after base, so gesture translations and focus points are in view
        // content coordinates.
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private float getScale() {
        // The scale is the length of the first column (scaleX, skewY), which stays correct even if
        // the matrix holds a rotation.
        suppMatrix.getValues(matrixValues);
        return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
    }

    private int getViewWidth() {
        // Matrix positions are relative to the padded content area, so padding is excluded here
        // and in getViewHeight.
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int getViewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    private void updateBaseMatrix() {
        Drawable d = imageView.getDrawable();
        baseDrawable = d;
        // Both matrices are reset, so zoom and pan are lost whenever the base is rebuilt.
        baseMatrix.reset();
        suppMatrix.reset();
        // Without a drawable, a laid-out view or a positive intrinsic size, the base stays
        // identity.
        if (d != null && getViewWidth() > 0 && getViewHeight() > 0
                && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getViewWidth(), getViewHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Every suppMatrix change ends here. It computes the translation correction from the current
     * rectangle, folds it into suppMatrix, sets the combined matrix on the view and notifies the
     * listener.
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            // 图片小于视图时居中，否则不留空边
            float dx = 0, dy = 0;
            int viewW = getViewWidth(), viewH = getViewHeight();
            // A narrow image is centred: in a 400-wide view, a rectangle from 50 to 250 gives dx =
            // (400 - 200) / 2 - 50 = 50. A wider image only closes a gap: a rectangle from 20 to
            // 820 gives dx = -20.
            if (rect.width() <= viewW) {
                dx = (viewW - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewW) {
                dx = viewW - rect.right;
            }
            if (rect.height() <= viewH) {
                dy = (viewH - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewH) {
                dy = viewH - rect.bottom;
            }
            // The correction goes into suppMatrix, so the next gesture starts from the clamped
            // position.
            suppMatrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(getDrawMatrix());
        if (matrixChangeListener != null && rect != null) {
            // The rectangle is read again because rect was measured before the correction.
            matrixChangeListener.onMatrixChanged(getDisplayRect());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the event is left to the view, and nothing zooms.
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new touch stops any running fling so the finger takes over.
            cancelFling();
            ViewParent parent = v.getParent();
            if (parent != null) {
                // Keeps parents such as scrolling containers from taking over the rest of this
                // gesture.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Both detectors see every event; the tap detector reports only confirmed taps.
        dragDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // Consuming the DOWN event is what keeps the following MOVE and UP events coming to this
        // listener.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of size or of drawable rebuilds the base; a plain move keeps the user's
        // zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop
                || imageView.getDrawable() != baseDrawable) {
            updateBaseMatrix();
        }
    }

    @Override
    public void onDrag(float dx, float dy) {
        // While two fingers scale, drag deltas are ignored so a pan does not fight the focus-point
        // scale.
        if (dragDetector.isScaling()) {
            return;
        }
        // The translation is added in view space; applyMatrix then pulls back any edge the drag
        // exposed.
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        cancelFling();
        flingRunnable = new FlingRunnable();
        // start returns false when the image fits the view on both axes, and then nothing is
        // posted.
        if (flingRunnable.start(rect, (int) velocityX, (int) velocityY)) {
            imageView.post(flingRunnable);
        }
    }

    @Override
    public void onScale2(float scaleFactor, float focusX, float focusY) {
        // The resulting scale is clamped. At 3.5 a factor of 1.5 would give 5.25, so the target is
        // 4 and the applied factor is 4 / 3.5, about 1.14.
        float scale = getScale();
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
        // scale > 0 avoids dividing by zero. A target equal to the scale means a limit has been
        // reached, and nothing changes.
        if (scale > 0 && target != scale) {
            float factor = target / scale;
            suppMatrix.postScale(factor, factor, focusX, focusY);
            applyMatrix();
        }
    }

    private void cancelFling() {
        if (flingRunnable != null) {
            flingRunnable.cancel();
            flingRunnable = null;
        }
    }

    /**
     * Moves the image along a fling. Positions are the scroll offsets of the view over the image
     * (minus the image's left and top).
     */
    private class FlingRunnable implements Runnable {
        private final ScrollerCompat scroller = ScrollerCompat.create(imageView.getContext());
        private int currentX, currentY;

        /**
         * The scroll position is -left, so a rectangle whose left edge is at -100 gives startX
         * 100. An axis wider than the view scrolls over 0..(width - view): a 1000-wide image in a
         * 400 view scrolls X over 0..600. An axis that fits is pinned by min = max = start.
         */
        boolean start(RectF rect, int velocityX, int velocityY) {
            int viewW = getViewWidth(), viewH = getViewHeight();
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int maxX = rect.width() > viewW ? Math.round(rect.width() - viewW) : startX;
            int minX = rect.width() > viewW ? 0 : startX;
            int maxY = rect.height() > viewH ? Math.round(rect.height() - viewH) : startY;
            int minY = rect.height() > viewH ? 0 : startY;
            currentX = startX;
            currentY = startY;
            // Nothing can move on either axis.
            if (minX == maxX && minY == maxY) {
                return false;
            }
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            return true;
        }

        void cancel() {
            scroller.stopScroll(true);
            // Removes any posted frame so run does not continue after cancel.
            imageView.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Frames keep being posted while computeScroll returns true; the loop stops once it
            // returns false.
            if (scroller.computeScroll()) {
                int newX = scroller.getCurrentX();
                int newY = scroller.getCurrentY();
                // The offset grows as the image moves left, so the image is moved by the old
                // offset minus the new one. Going from 100 to 130 moves it 30 to the left.
                suppMatrix.postTranslate(currentX - newX, currentY - newY);
                applyMatrix();
                currentX = newX;
                currentY = newY;
                imageView.postOnAnimation(this);
            }
        }
    }
}
