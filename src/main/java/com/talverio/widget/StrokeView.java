/*
 * Shows a background bitmap with saved pen strokes drawn over it. The setters for pen width, color
 * and type update strokePaint and request a redraw. setStrokeData replaces the stroke list, and
 * setBgImageNew sets the background. onDraw lets the parent image view draw first, then holds the
 * view's monitor while it draws the background through a matrix from computeBgMatrix. It then
 * hands the strokes, the path, the canvas bounds, and the pen color and width to PathRenderer.
 */
package com.talverio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.talverio.util.ClippedRegion;
import com.talverio.util.PathRenderer;

import java.util.ArrayList;

/*
 * 笔记画布
 */
public class StrokeView extends RecyclerImageView {

	private Path path;
	private Paint bitmapPaint;

	private int paintType = 0;
	private int paintWidth = 0;
	private int paintColor = 0;

	private Bitmap bgImage;
	private boolean bgImageSet;
	
	private Matrix matrix;
	private boolean editMode;

	private ArrayList<ClippedRegion> strokes; //笔迹
	private ArrayList<ClippedRegion> redoStrokes; //重做的
	private ArrayList<PointF> points;

	private Paint strokePaint;
	private Paint eraserPaint;

	private PorterDuffXfermode srcOverMode;
	private PorterDuffXfermode clearMode;

	private int eraserWidth;

	private boolean dirty;
	
	private RectF dstRect;
	private Rect srcRect;

	public StrokeView(Context context) {
		super(context);

		init();
	}

	private void init() {
		setLayerType(LAYER_TYPE_SOFTWARE, null);

		matrix = new Matrix();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		path = new Path();
		points = new ArrayList<PointF>();
		strokes = new ArrayList<ClippedRegion>();
		redoStrokes = new ArrayList<ClippedRegion>();
		editMode = true;
		paintType = 0;
		paintWidth = 16;
		paintColor = 0xFF0000FF;
		dirty = false;
		
		eraserWidth = 64;
		strokePaint = createStrokePaint();
		eraserPaint = createEraserPaint();
		
		srcRect = new Rect();
		dstRect = new RectF();

		srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
		clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	}

	public StrokeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	public StrokeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * 编辑模式
	 * 
	 * @param enable
	 */
	public void setEditMode(boolean enable) {
		editMode = enable;
	}
	
	/**
	 * 设置画笔宽度
	 * 
	 * @param width
	 */
	public void setPaintWidth(int width) {
		// Widths of zero or less fall back to 16, the same default that init sets.
		paintWidth = (width > 0) ? width : 16;
		strokePaint.setStrokeWidth(paintWidth);
		
		this.postInvalidate();
	}

	/**
	 * 设置画笔颜色
	 * 
	 * @param color
	 */
	public void setPaintColor(int color) {
		paintColor = color;
		strokePaint.setColor(paintColor);
		
		// setColor replaces the paint's alpha with the color's own alpha, so the type is applied
		// again to restore the highlighter alpha of 95.
		setPaintType(paintType); //间接修改透明度
		
		this.postInvalidate();
	}
	
	/**
	 * 设置画笔类别（普通、荧光）
	 * 
	 * @param type 0-普通 1-荧光
	 */
	public void setPaintType(int type) {
		paintType = type;
		switch (paintType) {
		case 0:
			strokePaint.setAlpha(255);
			break;
		case 1:
			// An alpha of 95 out of 255 makes highlighter strokes translucent. Any unknown type is
			// treated as normal.
			strokePaint.setAlpha(95);
			break;
		default:
			strokePaint.setAlpha(255);
			break;
		}

		this.postInvalidate();
	}

	public void setStrokeData(ArrayList<ClippedRegion> clippedStrokes) {
		// The caller's list is copied first, so clearing strokes cannot empty it, even when the
		// caller passes back the list returned by getStrokeData.
		if (clippedStrokes != null) clippedStrokes = new ArrayList<ClippedRegion>(clippedStrokes);
		if (strokes != null && !strokes.isEmpty()) {
			strokes.clear();
		}

		if (clippedStrokes != null && !clippedStrokes.isEmpty()) {

			strokes.addAll(clippedStrokes);
		}

		this.postInvalidate();
	}

	public void setBgImageNew(Bitmap bitmap) {
		bgImage = bitmap;
		bgImageSet = true;
		this.postInvalidate();
	}
	
	/**
	 * Returns the live list, not a copy; changes the caller makes show on the next draw.
	 */
	public ArrayList<ClippedRegion> getStrokeData() {

		return strokes;
	}

	private Paint createStrokePaint() {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAlpha(paintType == 0 ? 255 : 95);
		paint.setStrokeWidth(paintWidth);
		paint.setColor(paintColor);

		return paint;
	}

	private Paint createEraserPaint() {
		Paint paint = createStrokePaint();

		// The eraser shares the stroke settings, but CLEAR makes what it draws clear the covered
		// pixels to transparent instead of painting them.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		synchronized (this) {
			canvas.save();
			drawContent(canvas, false);
			canvas.restore();
		}

	}

	public Bitmap getBgImage() {
		return bgImage;
	}
	
	private Matrix computeBgMatrix(Bitmap img) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bitmapWidth = img.getWidth();
		int bitmapHeight = img.getHeight();
		
		// 等比缩放并居中
		if (bgImageSet) {
			// In fit mode a view that has not been measured returns null, and drawContent then
			// falls back to the matrix field.
			if (!(viewWidth > 0 && viewHeight > 0)) {
				return null;
			}
			
			// Fit-center example with a 400x300 view. An 800x400 bitmap gives scale 0.5, and its
			// height 400 * 0.5 = 200 fits, so the width decides. A 400x800 bitmap starts at scale
			// 1, but 800 > 300, so the scale becomes 300/800 = 0.375.
			float scale = (float)viewWidth / bitmapWidth;
			
			if (bitmapHeight * scale > viewHeight) {
				scale = (float) viewHeight / bitmapHeight;
			}
			
			Point viewCenter = new Point(viewWidth / 2, viewHeight / 2);
			Point bitmapCenter = new Point(bitmapWidth / 2, bitmapHeight / 2);
			
			Matrix matrix = new Matrix();
			// Translating first moves the bitmap's center onto the view's center; scaling about
			// that point then keeps it centered.
			matrix.postTranslate(viewCenter.x - bitmapCenter.x, viewCenter.y - bitmapCenter.y);
			matrix.postScale(scale, scale, viewCenter.x, viewCenter.y);
			
			return matrix;
		}
		
		// 缩放至宽高和背景一样
		if ((viewWidth > 0 && viewHeight > 0)
				&& (bitmapWidth != viewWidth || bitmapHeight != viewHeight)) {
			float scaleX = (float) viewWidth / bitmapWidth;
			float scaleY = (float) viewHeight / bitmapHeight;
			
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY);
			
			return matrix;
		}
		
		return null;
	}

	private void drawContent(Canvas canvas, boolean clearBg) {
		if (clearBg) {
			PathRenderer.clearCanvas(canvas);
		}

		// 背景图
		if (bgImage != null) {
			Matrix m = computeBgMatrix(bgImage);
			
			if (m != null) {
				canvas.drawBitmap(bgImage, m, bitmapPaint);	
			} else {
				canvas.drawBitmap(bgImage, matrix, bitmapPaint);
			}
		}

		if (canvas != null) {
			// The pen color passed here includes the alpha set by setPaintType, because
			// Paint.getColor returns the full ARGB value.
			PathRenderer.drawScaledPaths(canvas, strokes, path, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), strokePaint.getColor(), paintWidth);
		}
	}
}
