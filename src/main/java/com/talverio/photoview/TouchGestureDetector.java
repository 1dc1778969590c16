/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on a GestureListener, using
 * the richest detector the SDK level allows. The detectors stack by inheritance.
 * ScaleTouchDetector first feeds each event to a ScaleGestureDetector. MultiTouchDetector then
 * tracks which pointer is active and its index in the event. SingleTouchDetector finally turns
 * that pointer's movement into drags and, on release, a fling. Across events they keep the last
 * reported position, the drag flag, the current gesture's velocity tracker and the active pointer.
 */
package com.talverio.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchGestureDetector {
    GestureListener listener;

    public static TouchGestureDetector create(Context context, GestureListener listener) {
        TouchGestureDetector multiTouchDetector;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            multiTouchDetector = new SingleTouchDetector(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            multiTouchDetector = new MultiTouchDetector(context);
        } else {
            multiTouchDetector = new ScaleTouchDetector(context);
        }
        // The listener is set after construction; the scale callback reads this field only when it
        // fires, so it sees the value set here.
        multiTouchDetector.listener = listener;
        return multiTouchDetector;
    }

    public abstract boolean onTouchEvent(MotionEvent ev);

    public abstract boolean isScaling();


    public static interface GestureListener {
        public void onDrag(float dx, float dy);

        public void onFling(float startX, float startY, float velocityX, float velocityY);

        public void onScale2(float scaleFactor, float focusX, float focusY);
    }

    private static class SingleTouchDetector extends TouchGestureDetector {
        private VelocityTracker velocityTracker;

        float lastX;
        float lastY;
        private boolean dragging;

        final float touchSlop;
        final float minFlingVelocity;

        public SingleTouchDetector(Context context) {
            ViewConfiguration config = ViewConfiguration.get(context);
            minFlingVelocity = config.getScaledMinimumFlingVelocity();
            touchSlop = config.getScaledTouchSlop();
        }

        float getEventX(MotionEvent ev) {
            return ev.getX();
        }

        float getEventY(MotionEvent ev) {
            return ev.getY();
        }

        @Override
        public boolean isScaling() {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The raw action is compared, so pointer-down and pointer-up actions match no case
            // here and are handled by the subclass.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // A fresh tracker is made for each gesture. It is recycled on up or cancel and
                    // left null in between, hence the null checks below.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    lastX = getEventX(event);
                    lastY = getEventY(event);
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float x = getEventX(event);
                    float y = getEventY(event);
                    // Until a drag begins, lastX and lastY stay at the down point, so the slop
                    // test measures total travel. Example: with touchSlop 8, dx 6 and dy 8 give a
                    // distance of 10, which starts the drag, and that whole 6,8 becomes the first
                    // onDrag delta.
                    final float dx = x - lastX, dy = y - lastY;
                    if (!dragging) {
                        dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                    }
                    if (dragging) {
                        listener.onDrag(dx, dy);
                        lastX = x;
                        lastY = y;
                        // Only movement during a drag is added to the tracker, so the computed
                        // velocity leaves out the slop phase.
                        if (velocityTracker != null)
                            velocityTracker.addMovement(event);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        if (velocityTracker != null) {
                            lastX = getEventX(event);
                            lastY = getEventY(event);

                            velocityTracker.addMovement(event);
                            // Units of 1000 give velocity in pixels per second, the unit the
                            // minimum fling velocity is compared in.
                            velocityTracker.computeCurrentVelocity(1000);

                            final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
                                    .getYVelocity();

                            // The fling fires when either axis alone reaches the minimum. Example:
                            // vX -1200 and vY 300 with a minimum of 50 give onFling velocities of
                            // 1200 and -300, with the signs flipped from the finger's direction.
                            if ((Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity)) {

                                listener.onFling(lastX, lastY, -vX, -vY);
                            }
                        }
                    }
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }

                    break;
            }
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static class MultiTouchDetector extends SingleTouchDetector {
        /**
         * Holds the id of the followed pointer, or INVALID_POINTER_ID between gestures;
         * activePointerIndex is that pointer's position in the current event.
         */
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private int activePointerIndex = 0;

        public MultiTouchDetector(Context context) {
            super(context);
        }

        @Override
        float getEventX(MotionEvent ev) {
            float result;
            // If reading by index throws, such as for an index the event lacks, the first
            // pointer's coordinate is used instead.
            try {
                result = ev.getX(activePointerIndex);
            } catch (Exception e){
                result = ev.getX();
            }
            return result;

        }

        @Override
        float getEventY(MotionEvent ev) {
            float result;
            try {
                result = ev.getY(activePointerIndex);
            } catch (Exception e){
                result = ev.getY();
            }
            return result;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The mask strips the pointer index bits so that pointer-up is recognised for any
            // finger.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = ev.getPointerId(0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // When the followed finger lifts, tracking moves to the other of the first
                        // two pointers, so lifting index 0 moves it to index 1. Resetting lastX
                        // and lastY keeps the next drag delta from jumping by the gap between
                        // fingers.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = ev.getPointerId(newPointerIndex);
                        lastX = ev.getX(newPointerIndex);
                        lastY = ev.getY(newPointerIndex);
                    }
                    break;
            }
            // The index is recomputed on every event because a pointer's index can change as other
            // pointers come and go, while its id stays fixed.
            activePointerIndex = ev
                    .findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId
                            : 0);
            return super.onTouchEvent(ev);
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class ScaleTouchDetector extends MultiTouchDetector {
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning true makes the detector measure the next scale factor from this event,
                // so each callback reports the change since the previous one.
                listener.onScale2(detector.getScaleFactor(), detector.getFocusX(), detector
                        .getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Do nothing
            }
        };
        private final ScaleGestureDetector detector;

        public ScaleTouchDetector(Context context) {
            super(context);
            detector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isScaling() {
            // Drag callbacks still fire during a pinch, so callers can check this to tell the two
            // apart.
            return detector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            detector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }
}
