/*
 * Draws a Volley network image inside a circle. onDraw clips the canvas to the largest circle that
 * fits inside the padding, lets NetworkImageView draw into it, restores the canvas and then
 * strokes an optional ring. setBorderColor redraws only when the color really changes. A fully
 * transparent color draws no ring.
 */
package com.talverio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView drawn as a circle, with an optional ring in the border color
 * (transparent draws no ring).
 */
public class CircleNetworkImage extends NetworkImageView {

	private int borderColor = Color.TRANSPARENT;
	private float borderWidth;
	private Paint borderPaint;
	/**
	 * Reused and reset on every draw, so no new Path is made per frame.
	 */
	private Path clipPath = new Path();

	public CircleNetworkImage(Context context) {
		this(context, null);
	}

	public CircleNetworkImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleNetworkImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 2dp in pixels, for example 6px at density 3.0.
		borderWidth = 2 * getResources().getDisplayMetrics().density;
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	public void setBorderColor(int color) {
		if (borderColor != color) {
			borderColor = color;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn, not even the image, until the space inside the padding is positive.
		if (w <= 0 || h <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// The smaller side sets the circle: a 100 by 80 content area gives radius 40, centered in
		// it.
		float radius = Math.min(w, h) / 2f;

		clipPath.reset();
		clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		// The save count lets restoreToCount undo the clip, so the ring is drawn without it.
		int count = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(count);

		if (Color.alpha(borderColor) != 0) {
			borderPaint.setColor(borderColor);
			// The stroke is centered on its path, so an inset of half the width keeps the whole
			// ring inside the clipped circle. With width 6 it is drawn at radius 37 of 40.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2, borderPaint);
		}
	}
}
