/*
 * Static geometry for recorded strokes: rebuilding a smoothed Path from points, and measuring how
 * far a point lies from a stroke.
 */
package com.talverio.util;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

public class PathScaler {

	/**
	 * Rebuilds a stroke's path from its recorded points the way the paint views draw it live: a
	 * point that moves less than minStep on both axes adds no curve, otherwise the last kept point
	 * is the control and the midpoint the end.
	 */
	public static Path scalePath(ArrayList<PointF> points, float minStep) {
		Path path = new Path();
		if (points == null || points.isEmpty()) {
			return path;
		}
		float lastX = points.get(0).x;
		float lastY = points.get(0).y;
		path.moveTo(lastX, lastY);
		for (int i = 1; i < points.size(); i++) {
			PointF p = points.get(i);
			// With minStep 3 and a start at (0,0), a point at (2,2) is skipped. A point at (4,1)
			// adds quadTo(0, 0, 2, 0.5).
			if (Math.abs(p.x - lastX) >= minStep || Math.abs(p.y - lastY) >= minStep) {
				// The path ends at the last midpoint, half a step short of the final kept point.
				path.quadTo(lastX, lastY, (lastX + p.x) / 2, (lastY + p.y) / 2);
				lastX = p.x;
				lastY = p.y;
			}
		}
		return path;
	}

	/**
	 * Shortest distance from (x, y) to the polyline through the points. An empty stroke is
	 * infinitely far away.
	 */
	public static double distanceToPoints(ArrayList<PointF> points, float x, float y) {
		if (points == null || points.isEmpty()) {
			return Double.MAX_VALUE;
		}
		PointF first = points.get(0);
		// Starting from the first point's distance lets a single-point stroke measure to that
		// point.
		double min = GeometryUtil.distance(first.x, first.y, x, y);
		for (int i = 1; i < points.size(); i++) {
			PointF a = points.get(i - 1);
			PointF b = points.get(i);
			// triangleHeight gives the distance from its third point to the segment of the first two.
			min = Math.min(min, GeometryUtil.triangleHeight(a.x, a.y, b.x, b.y, x, y));
		}
		return min;
	}
}
