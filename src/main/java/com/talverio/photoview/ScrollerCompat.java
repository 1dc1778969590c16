/*
 * Wraps a platform scroller behind one fling-and-poll interface, using Scroller below Gingerbread
 * and OverScroller from Gingerbread on. A caller starts a fling, then keeps calling computeScroll.
 * While it returns true, the caller reads getCurrentX and getCurrentY for the new position.
 * stopScroll ends the animation early. Each subclass forwards every call to its single wrapped
 * scroller, so the two differ only in the class they wrap and in overscroll support.
 */
package com.talverio.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

public abstract class ScrollerCompat {
    public static ScrollerCompat create(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                ? new BasicScrollerCompat(context) : new OverScrollerCompat(context);
    }

    public abstract boolean computeScroll();

    public abstract int getCurrentX();

    public abstract int getCurrentY();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX,
                               int maxX, int minY, int maxY, int overX, int overY);

    public abstract void stopScroll(boolean animationSuspended);

    private static class BasicScrollerCompat extends ScrollerCompat {
        private Scroller scroller;

        public BasicScrollerCompat(Context context) {
            this.scroller = new Scroller(context);
        }


        @Override
        public boolean computeScroll() {
            // Advances the animation to the current time and returns false once it has finished,
            // which tells the caller to stop polling.
            return scroller.computeScrollOffset();
        }

        @Override
        public int getCurrentY() {
            return scroller.getCurrY();
        }

        @Override
        public int getCurrentX() {
            return scroller.getCurrX();
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX
                , int minY, int maxY, int overX, int overY) {
            // Scroller has no overscroll, so overX and overY are dropped and the fling stops hard
            // at the min and max bounds.
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        @Override
        public void stopScroll(boolean animationSuspended) {
            // The flag is passed as forceFinished's finished value: true ends the scroll where it
            // is, and false leaves it marked as running.
            scroller.forceFinished(animationSuspended);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static class OverScrollerCompat extends ScrollerCompat {
        private OverScroller scroller;

        public OverScrollerCompat(Context context) {
            this.scroller = new OverScroller(context);
        }


        @Override
        public boolean computeScroll() {
            return scroller.computeScrollOffset();
        }

        @Override
        public int getCurrentY() {
            return scroller.getCurrY();
        }

        @Override
        public int getCurrentX() {
            return scroller.getCurrX();
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                          int minY, int maxY, int overX, int overY) {
            // overX and overY let the fling travel that many pixels past each bound before it
            // springs back.
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX,
                    overY);
        }

        @Override
        public void stopScroll(boolean animationSuspended) {
            scroller.forceFinished(animationSuspended);
        }

    }
}
