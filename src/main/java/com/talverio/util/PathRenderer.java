/*
 * Draws freehand strokes onto an Android Canvas. Each stored region supplies its colour, stroke
 * width and point data, is turned into a Path by PathScaler with factor 2.0, and is painted with
 * one shared round-capped paint. Regions whose enabled flag is set erase pixels with CLEAR instead
 * of painting over them. drawScaledPaths also maps each region, and an optional extra path, from
 * its clip rectangle to the canvas width.
 */
package com.talverio.util;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;

public class PathRenderer {
	/**
	 * Shared transfer modes, built once in the static block and reused for every stroke.
	 */
	private static PorterDuffXfermode SRC_OVER_MODE;
	private static PorterDuffXfermode CLEAR_MODE;
	
	static {
		SRC_OVER_MODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	    CLEAR_MODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	}
	
	public static void drawStrokes(Canvas paramCanvas, ArrayList<ScalableRegion> paramArrayList) {
		if (paramCanvas != null) {
		  Paint localPaint = newPaint();
		  if ((paramArrayList != null) && (!paramArrayList.isEmpty())) {
		    Iterator localIterator = paramArrayList.iterator();
		    while (localIterator.hasNext()) {
		      ScalableRegion region = (ScalableRegion) localIterator.next();
		      // The paint is reused across regions, so colour, width and mode are set on every
		      // pass; otherwise the previous region's values would carry over.
		      localPaint.setColor(region.getIndex());
		      localPaint.setStrokeWidth(region.getScale());
		      localPaint.setXfermode(region.enabled ? CLEAR_MODE : SRC_OVER_MODE);
		      Path localPath3 = PathScaler.scalePath(region.getPoints(), 2.0F);
		      paramCanvas.drawPath(localPath3, localPaint);
		    }
		  }
		}
	}

	public static void drawScaledPaths(Canvas paramCanvas, ArrayList<ClippedRegion> paramArrayList, Path paramPath,
			RectF paramRectF, int paramInt1, int paramInt2) {
		if (paramCanvas != null) {
		    Paint localPaint = newPaint();
		    if ((paramArrayList != null) && (!paramArrayList.isEmpty())) {
		      Iterator localIterator = paramArrayList.iterator();
		      while (localIterator.hasNext()) {
		        ClippedRegion localClippedRegion = (ClippedRegion)localIterator.next();
		        localPaint.setColor(localClippedRegion.getIndex());
		        localPaint.setStrokeWidth(localClippedRegion.getScale());
		        localPaint.setXfermode(localClippedRegion.enabled ? CLEAR_MODE : SRC_OVER_MODE);
		        Path localPath2 = PathScaler.scalePath(localClippedRegion.getPoints(), 2.0F);
		        RectF localRectF1 = localClippedRegion.getClipRect();
		        if ((localRectF1 != null) && (localRectF1.width() > 0.0F) && (localRectF1.height() > 0.0F)) {
		          // Translating by the clip's top-left corner and then scaling uniformly fits the
		          // clip width to the canvas width. For example, a 200-wide clip on an 800-wide
		          // canvas gives a factor of 4, so a point 50 right of and 10 below the clip
		          // corner lands at (200, 40). Height uses the same factor, so shapes keep their
		          // aspect.
		          float f3 = paramCanvas.getWidth() / localRectF1.width();
		          Matrix localMatrix2 = new Matrix();
		          localMatrix2.postTranslate(-localRectF1.left, -localRectF1.top);
		          localMatrix2.postScale(f3, f3);
		          localPath2.transform(localMatrix2);
		        }
		        paramCanvas.drawPath(localPath2, localPaint);
		      }
		    }
		    if ((paramPath != null) && (!paramPath.isEmpty())) {
		      Path localPath3 = new Path();
		      localPaint.setColor(paramInt1);
		      localPaint.setStrokeWidth(paramInt2);
		      localPaint.setXfermode(SRC_OVER_MODE);
		      if ((paramRectF != null) && (paramRectF.width() > 0.0F) && (paramRectF.height() > 0.0F)) {
		        float f1 = paramCanvas.getWidth() / paramRectF.width();
		        Matrix localMatrix1 = new Matrix();
		        localMatrix1.postTranslate(-paramRectF.left, -paramRectF.top);
		        localMatrix1.postScale(f1, f1);
		        // Writing into a new Path leaves the caller's path untouched, whereas the region
		        // paths above are transformed in place.
		        paramPath.transform(localMatrix1, localPath3);
		        paramCanvas.drawPath(localPath3, localPaint);
		      } else {
		        paramCanvas.drawPath(paramPath, localPaint);
		      }
		    }
		  }
		
	}
	public static void clearCanvas(Canvas paramCanvas){
		if (paramCanvas != null) {
		  Paint localPaint = new Paint();
		  localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		  paramCanvas.drawPaint(localPaint);
		}
	}
	private static Paint newPaint() {
		Paint localPaint = new Paint();
		localPaint.setStyle(Paint.Style.STROKE);
		localPaint.setAntiAlias(true);
		localPaint.setStrokeCap(Paint.Cap.ROUND);
		return localPaint;
	}
}
