/*
 * Measures how far a touch lies from a recorded stroke after mapping both into one frame viewW
 * wide, then leaves the distance itself to PathScaler.distanceToPoints; a null or empty rect
 * leaves its side unmapped.
 */
package com.talverio.util;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class StrokeDistanceUtil {

	/**
	 * Distance from the touch (x, y) to a stroke. The stroke's points were recorded under
	 * strokeRect and the touch under displayRect; both are mapped to a frame viewW wide first, as
	 * PathRenderer.drawScaledPaths maps them when drawing.
	 */
	public static double getDistance(ArrayList<PointF> points, RectF strokeRect, float x, float y,
			RectF displayRect, int viewW) {
		ArrayList<PointF> mapped = points;
		if (points != null && isUsable(strokeRect)) {
			// Both axes share the width-derived scale: strokeRect left 100, top 50, width 200 and
			// viewW 400 give 2, so (150, 80) becomes (100, 60).
			float scale = viewW / strokeRect.width();
			mapped = new ArrayList<PointF>();
			for (PointF p : points) {
				mapped.add(new PointF((p.x - strokeRect.left) * scale, (p.y - strokeRect.top) * scale));
			}
		}
		float tx = x;
		float ty = y;
		if (isUsable(displayRect)) {
			float scale = viewW / displayRect.width();
			tx = (x - displayRect.left) * scale;
			ty = (y - displayRect.top) * scale;
		}
		return PathScaler.distanceToPoints(mapped, tx, ty);
	}

	private static boolean isUsable(RectF rect) {
		return rect != null && rect.width() > 0 && rect.height() > 0;
	}
}
