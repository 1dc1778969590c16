/*
 * Holds a region's outline points, bounding rectangle and recorded scale, and rescales them in
 * place. The constructor keeps the caller's list and rectangle without copying, so scale changes
 * those same objects.
 */
package com.talverio.util;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class ScalableRegion {
    protected ArrayList<PointF> points;
    protected RectF bounds;
    protected int index;
    protected float scale;
    protected boolean enabled;

    public ScalableRegion(ArrayList<PointF> points, RectF bounds, int index, float scale, boolean enabled) {
        this.points = points;
        this.bounds = bounds;
        this.index = index;
        this.scale = scale;
        this.enabled = enabled;
    }

    /**
     * Multiplies bounds and every point by rate and records newScale separately: rate 2 turns
     * bounds (10, 20, 30, 40) into (20, 40, 60, 80).
     */
    public void scale(float rate, float newScale){
        scale = newScale;
        bounds.set(bounds.left * rate, bounds.top * rate, bounds.right * rate, bounds.bottom  * rate);
        if (points != null && !points.isEmpty()) {
            for (PointF p : points) {
                p.set(p.x * rate, p.y * rate);
            }
        }
    }


    public ArrayList<PointF> getPoints() {
        return points;
    }

    public int getIndex() {
        return index;
    }

    public float getScale() {
        return scale;
    }
}
