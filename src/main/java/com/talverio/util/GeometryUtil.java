/*
 * Plane geometry helpers on screen coordinates: distance between points, the height from a point
 * in a triangle, and moving a point by an angle and a length with y growing downward.
 */
package com.talverio.util;

import android.graphics.PointF;

public class GeometryUtil {

	/**
	 * <pre>
	 * 功能描述：计算点A到线段BC的距离（三角形的高）
	 * </pre>
	 */
	public static double triangleHeight(float ax, float ay, float bx, float by,
			float cx, float cy) {

		// Lengths at or below this tolerance count as coincident points.
		double m = 0.000001;

		double height = 0.0;

		double ab = distance(ax, ay, bx, by);
		double ac = distance(ax, ay, cx, cy);
		double bc = distance(bx, by, cx, cy);

		// c与b同点或者，c与a统计如果小于m，则认为C与B点同或者C与A点同
		if ((bc <= m) || (ac <= m)) {
			return height;
		}

		// 如果ab小于m，则认为A与B点同，高就为AC
		if (ab <= m) {
			return ac;
		}

		// BC的平方大于AB和AC的平方和，高为AC
		if (bc * bc >= ab * ab + ac * ac) {
			return ac;
		}

		// AC的平方大于AB和BC的平方和，高为BC
		if (ac * ac >= ab * ab + bc * bc) {
			return bc;
		}

		// 海伦公式
		double pp = (ab + ac + bc) / 2;
		// Heron's formula gives the area, and twice the area over ab is the height on side AB; for
		// A(0,0), B(4,0), C(2,2): p≈4.828, product≈16, area 4, height 2*4/4 = 2.
		height = 2 * Math.sqrt(pp * (pp - ab) * (pp - ac) * (pp - bc)) / ab;

		return height;

	}

	/**
	 * <pre>
	 * 功能描述：计算两点之间的距离
	 * </pre>
	 */
	public static double distance(float x0, float y0, float x1, float y1) {

		return Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
	}

	/**
	 * 用极坐标偏移一个点(极坐标系：坐标系水平向右为x轴正方向，坐标系垂直向下为y轴正方向，角度旋转方向：顺时针为正角度，逆时针为负角度)
	 * 
	 * @param p
	 *            源点
	 * @param aDegrees
	 *            偏移角度
	 * @param aLength
	 *            偏移距离
	 * @return 偏移后的点
	 */
	public static PointF offsetPointPolar(PointF p, double aDegrees,
			double aLength) {
		PointF result = new PointF();
		double rY = aDegrees * Math.PI / 180;
		// With y pointing down, positive angles turn clockwise: p(10,10), 90°, length 5 gives
		// about (10,15).
		result.x = (float) (Math.cos(rY) * aLength) + p.x;
		result.y = (float) (Math.sin(rY) * aLength) + p.y;
		return result;
	}
}
