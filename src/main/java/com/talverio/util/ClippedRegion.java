/*
 * Extends ScalableRegion with a clip rectangle; setClipRect stores a copy of the given RectF, so
 * later changes to the caller's rectangle do not reach this region.
 */
package com.talverio.util;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class ClippedRegion extends ScalableRegion {
    protected RectF clipRect;

    public ClippedRegion(ArrayList<PointF> points, RectF bounds, int index, float scale, boolean enabled) {
        super(points, bounds, index, scale, enabled);
    }

    public void setClipRect(RectF clip){
        clipRect = new RectF(clip);
    }

    public RectF getClipRect() {
        return clipRect;
    }
}
