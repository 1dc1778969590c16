/*
 * An ImageView that lets the user draw freehand strokes over a rotated base image and an optional
 * overlay, remove a stroke by tapping near it, and undo or redo strokes. composeLayers draws the
 * image and overlay once into strokeBitmap; drawContent then clears bgCanvas, copies strokeBitmap
 * and has PathRenderer draw the committed strokes plus the live path on top. bgBitmap is the
 * bitmap the view displays, and it must exist (from onSizeChanged or setViewWH) before setImages
 * can compose anything; images set earlier are replayed from onSizeChanged. Touch down, move and
 * up start, extend and commit a stroke into the strokes list, and each change is reported to an
 * optional Handler.
 */
package com.talverio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talverio.util.ClippedRegion;
import com.talverio.util.PathRenderer;
import com.talverio.util.LogUtil;
import com.talverio.util.StorageUtils;
import com.talverio.util.StrokeDistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CorrectPaintView extends ImageView {

	private final static String TAG = CorrectPaintView.class.getSimpleName();

	/**
	 * Clip bounds copied into every finished stroke and passed to PathRenderer and
	 * StrokeDistanceUtil; it stays null until setDisplayRect is called.
	 */
	private RectF displayRect;

	// 是否进入编辑状态
	private boolean editMode;
	// 画笔: 笔为0，荧光笔为1
	private int paintType;
	// 笔记宽度
	private int paintWidth;
	// 笔记颜色
	private int paintColor;
	// 是否为橡皮擦模式
	private boolean eraserMode;
	// 是否为新的橡皮擦
	private boolean newEraserMode;

	// 删除笔记时的检察距离
	private int deleteCheckDistance;
	// 各个笔记
	private ArrayList<ClippedRegion> strokes;
	// redo的笔记
	private ArrayList<ClippedRegion> redoStrokes;

	/**
	 * The bitmap the view shows. It is allocated only while it is null, so its size is fixed by
	 * whichever of onSizeChanged or setViewWH runs first.
	 */
	private Bitmap bgBitmap;
	private Canvas bgCanvas;

	/**
	 * Holds the composed base image and overlay, not the strokes; drawContent copies it under the
	 * strokes on every redraw.
	 */
	private Bitmap strokeBitmap;
	private Canvas strokeCanvas;
	private Paint bitmapPaint;
	/**
	 * Fallback matrix used when no fit or rotate matrix can be built because the view has no size
	 * yet.
	 */
	private Matrix matrix;

	// 笔迹画板
	private Path path;

	private Paint strokePaint;
	private Paint eraserPaint;

	/**
	 * Raw touch points of the stroke in progress. The list is handed to the ClippedRegion on
	 * commit, so finishStroke and discardStroke replace it rather than clearing it.
	 */
	private ArrayList<PointF> points;

	/**
	 * Measures the live path's length when a finger lifts or a second finger lands, to tell a real
	 * stroke from a tap.
	 */
	private PathMeasure pathMeasure;

	private Handler messageHandler;
	private int messageWhat;

	/**
	 * Bounds of the live path grown by dirtyPadding, used to invalidate only the area a stroke
	 * touched.
	 */
	private Rect dirtyRect;
	private RectF pathBounds;
	/**
	 * setPaintWidth makes this equal to the stroke width so the round caps at the path's edges
	 * stay inside the dirty area.
	 */
	private int dirtyPadding = 16;

	/**
	 * lastX/lastY is the last point that extended the path; in eraser mode it holds the down point
	 * for the tap test in eraseAt.
	 */
	private float downX, downY;
	private float lastX, lastY;

	private Bitmap imageBitmap;
	private Bitmap overlayBitmap;
	/**
	 * Rotation kept modulo 360; buildRotateMatrix handles only 0, 90, 180 and 270.
	 */
	private int degree = 0;

	/**
	 * Pointer id of the finger being tracked, or -1 when none is tracked.
	 */
	private int currentPointId = -1;

	public CorrectPaintView(Context context) {
		super(context);
		init();
	}

	public CorrectPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CorrectPaintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// 这里要初始化画布边界
	public void setDisplayRect(RectF rect) {
		// Copied so that later changes to the caller's rect do not move the clip bounds.
		displayRect = new RectF(rect);
	}

	public void setEditMode(boolean edit) {
		editMode = edit;
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Type 1 draws at alpha 95 (see-through); every other value draws opaque.
	 */
	public void setPaintType(int paintType) {
		this.paintType = paintType;

		switch (this.paintType) {
		case 1:
			strokePaint.setAlpha(95);
			break;
		default:
			strokePaint.setAlpha(255);
		}
		postInvalidate();
	}

	public int getPaintType() {
		return paintType;
	}

	public void setPaintWidth(int width) {
		// A width of zero or less falls back to 16, e.g. setPaintWidth(0) gives 16.
		paintWidth = width > 0 ? width : 16;
		dirtyPadding = paintWidth;
		strokePaint.setStrokeWidth(paintWidth);
		postInvalidate();
	}

	public int getPaintWidth() {
		return paintWidth;
	}

	public void setPaintColor(int color) {
		paintColor = color;
		strokePaint.setColor(paintColor);
		// Paint.setColor also overwrites the alpha, so the paint type's alpha is applied again
		// afterwards.
		setPaintType(paintType);
		postInvalidate();
	}

	public int getPaintColor() {
		return paintColor;
	}

	public void setEraserMode(boolean isEraser) {
		eraserMode = isEraser;
	}

	public boolean isEraserMode() {
		return eraserMode;
	}

	public void setNewEraserMode(boolean isEraser) {
		newEraserMode = isEraser;
	}

	/**
	 * Drops all strokes and the overlay, then recomposes the base image at the current rotation;
	 * the redo list is kept.
	 */
	public void resetImage() {
		if (strokes != null && !strokes.isEmpty()) {
			strokes.clear();
		}

		setImages(imageBitmap, null, degree);
	}

	public void clearStrokes() {
		if (strokes != null && !strokes.isEmpty()) {
			strokes.clear();
		}

		// The composed image layers are kept; only bgBitmap is redrawn from them.
		drawContent(bgCanvas, true);
		postInvalidate();
	}

	public void setDeleteCheckDistance(int distance) {
		deleteCheckDistance = distance;
	}

	public int getDeleteCheckDistance() {
		return deleteCheckDistance;
	}

	/**
	 * The given strokes are copied into the existing list, so later changes to the caller's list
	 * do not affect the view.
	 */
	public void setStrokeDataCr(ArrayList<ClippedRegion> newStrokes) {
		if (strokes != null && !strokes.isEmpty()) {
			strokes.clear();
		}

		if (newStrokes != null && !newStrokes.isEmpty()) {
			strokes.addAll(newStrokes);
		}

		drawContent(bgCanvas, true);
		postInvalidate();
	}

	/**
	 * Returns the live list, so changes made by the caller show up at the next redraw.
	 */
	public ArrayList<ClippedRegion> getStrokeData() {
		return strokes;
	}

	public void setRedoStrokeData(ArrayList<ClippedRegion> newStrokes) {
		if (redoStrokes != null && !redoStrokes.isEmpty()) {
			redoStrokes.clear();
		}

		redoStrokes = newStrokes;
		postInvalidate();
	}

	public ArrayList<ClippedRegion> getRedoStrokeData() {
		return redoStrokes;
	}

	/**
	 * The removed stroke goes to the front of the redo list and redo takes from the front, e.g.
	 * strokes [A,B,C], two undos leave [A] and redo [B,C], and one redo gives [A,B].
	 */
	public boolean undo() {
		boolean handled = false;
		if (strokes != null && !strokes.isEmpty()) {
			ClippedRegion region = strokes.remove(strokes.size() - 1);
			redoStrokes.add(0, region);

			drawContent(bgCanvas, true);
			postInvalidate();

			handled = true;
			notifyStrokeChanged();
		}

		return handled;
	}

	public boolean redo() {
		boolean handled = false;
		if (redoStrokes != null && !redoStrokes.isEmpty()) {
			ClippedRegion region = redoStrokes.remove(0);
			strokes.add(region);

			drawContent(bgCanvas, true);
			postInvalidate();

			handled = true;
			notifyStrokeChanged();
		}

		return handled;
	}

	/**
	 * Recomposes with no base image and at rotation 0, keeping only the overlay, then draws the
	 * strokes and saves bgBitmap, so the file holds overlay and strokes only. The displayed bitmap
	 * also lacks the image until setImages runs again. Returns false if the view has no size or
	 * bgBitmap does not exist yet.
	 */
	public boolean saveToFile(String fileName) {

		if (this.getWidth() > 0 && this.getHeight() > 0) {
			if (bgBitmap != null && bgCanvas != null) {
				composeLayers(null, overlayBitmap, bgBitmap.getWidth(), bgBitmap.getHeight(), 0);

				// 先把笔记作用到bgBitmap上
				drawContent(bgCanvas, true);

				return StorageUtils.saveBitmap(bgBitmap, fileName);
			}
		}

		return false;
	}

	/**
	 * Lets the caller size bgBitmap before layout; it has no effect once bgBitmap exists.
	 */
	public void setViewWH(Point p) {
		if (bgBitmap == null) {
			bgBitmap = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
			bgCanvas = new Canvas(bgBitmap);
		}
	}

	/**
	 * Composes only when bgBitmap exists; otherwise the images are stored and onSizeChanged
	 * composes them later. degree is reduced modulo 360, e.g. 450 becomes 90.
	 */
	public void setImages(Bitmap image, Bitmap overlay, int degree) {
		imageBitmap = image;
		overlayBitmap = overlay;
		this.degree = degree % 360;

		if (bgBitmap != null && bgCanvas != null) {
			// 先把image和overlay作用到bgBitmap上
			composeLayers(image, overlay, bgBitmap.getWidth(), bgBitmap.getHeight(), this.degree);

			drawContent(bgCanvas, true);

			// 重要：让bgBitmap显示出来
			this.setImageBitmap(bgBitmap);
		}
		postInvalidate();
	}

	/**
	 * Does nothing if the reduced angle is unchanged or no image is set; otherwise it recomposes
	 * through setImages.
	 */
	public void setDegree(int degree) {
		if (this.degree != (degree % 360)) {
			this.degree = degree % 360;
			if (imageBitmap != null) {
				// NOTE: 使用已有的缓冲bmp矫正图片.
				setImages(imageBitmap, overlayBitmap, this.degree);
				postInvalidate();
			}
		}
	}

	public void rotateCounterClockwise() {
		// Adding 270 turns back by a quarter, e.g. 0 becomes 270 and 90 becomes 0 (360 % 360).
		setDegree(degree + 270);
	}

	public void rotateClockwise() {
		setDegree(degree + 90);
	}

	public int getDegree() {
		return degree;
	}

	/**
	 * Builds a matrix that rotates the bitmap and fits it into the view, centered. setPolyToPoly
	 * with two point pairs maps the bitmap center to the view center and the bitmap's top-right
	 * corner to a target point, which sets rotation, uniform scale and shift together. Example:
	 * view 1000x800, bitmap 400x300 at 0 degrees gives ratio 2.5, a height of 750, deltaY 25 and
	 * corner (1000,25). Returns null before layout and an identity matrix for any other angle.
	 */
	private Matrix buildRotateMatrix(Bitmap bmp, int degree) {
		int displayWidth = this.getWidth();
		int displayHeight = this.getHeight();

		if (displayWidth > 0 && displayHeight > 0) {

			int srcWidth = bmp.getWidth();
			int srcHeight = bmp.getHeight();
			int translateW, translateH;
			translateW = srcWidth;
			translateH = srcHeight;
			// At 90 or 270 degrees the bitmap's width and height swap places on screen.
			if (degree % 180 != 0) {
				// 判断下是否横竖屏颠倒了，代表选择的图片方向与所展示的图片方向相反
				translateW = srcHeight;
				translateH = srcWidth;
			}

			float ratio = 1.0f * displayWidth / translateW;

			int deltaY = 0;
			// If fitting to the width would overflow the height, the image fits to the height
			// instead and no vertical margin is needed.
			if (ratio * translateH > displayHeight) {
				deltaY = 0;
				ratio = 1.0f * displayHeight / translateH;
			} else {
				deltaY = (int) ((float) displayHeight - ratio * translateH) / 2;
			}
			PointF offsetA = new PointF(displayWidth / 2, displayHeight / 2);

			Matrix rotateMatrix = new Matrix();

			float[] src;
			float[] dst;
			src = new float[] { srcWidth / 2, srcHeight / 2, srcWidth, 0 };
			switch (degree) {
			case 90:
				dst = new float[] { offsetA.x, offsetA.y,
									offsetA.x + ratio * srcHeight / 2, displayHeight - deltaY };
				rotateMatrix.setPolyToPoly(src, 0, dst, 0, 2);
				return rotateMatrix;
			case 180:
				dst = new float[] { offsetA.x, offsetA.y,
									offsetA.x - ratio * srcWidth / 2, displayHeight - deltaY };
				rotateMatrix.setPolyToPoly(src, 0, dst, 0, 2);
				return rotateMatrix;
			case 270:
				dst = new float[] { offsetA.x, offsetA.y,
									offsetA.x - ratio * srcHeight / 2, deltaY };
				rotateMatrix.setPolyToPoly(src, 0, dst, 0, 2);
				return rotateMatrix;
			case 0:
				dst = new float[] { offsetA.x, offsetA.y,
									offsetA.x + ratio * srcWidth / 2, deltaY };
				rotateMatrix.setPolyToPoly(src, 0, dst, 0, 2);
				return rotateMatrix;
			default:
				return rotateMatrix;
			}
		}

		return null;
	}

	/**
	 * strokeBitmap is created at the given size on the first call and only cleared afterwards, so
	 * later calls ignore the size arguments. The image is drawn rotated and fitted, then the
	 * overlay is drawn over it, stretched to the view size.
	 */
	private void composeLayers(Bitmap image, Bitmap mergeBitmap, int displayWidth, int displayHeight, int degree) {

		if (strokeBitmap == null) {
			strokeBitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
			strokeCanvas = new Canvas(strokeBitmap);
		} else {
			PathRenderer.clearCanvas(strokeCanvas);
		}

		if (image != null) {
			long s = System.currentTimeMillis();
			long e = System.currentTimeMillis();
			Matrix rotateMatrix = buildRotateMatrix(image, degree);
			if (rotateMatrix != null) {
				strokeCanvas.drawBitmap(image, rotateMatrix, bitmapPaint);
			} else {
				strokeCanvas.drawBitmap(image, matrix, bitmapPaint);
			}
			long e1 = System.currentTimeMillis();
			// The second figure covers both building the matrix and drawing the image.
			LogUtil.logError(TAG, "mergeBmp createBitmap:" + (e - s) + "  drawBitmap:" + (e1 - e));
		}

		// 合并overlay
		if (mergeBitmap != null) {
			Matrix fitMatrix = createFitMatrix(mergeBitmap, false);
			if (fitMatrix != null) {
				strokeCanvas.drawBitmap(mergeBitmap, fitMatrix, bitmapPaint);
			} else {
				strokeCanvas.drawBitmap(mergeBitmap, matrix, bitmapPaint);
			}
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		// Allocates bgBitmap only the first time the view gets a real size, then composes any
		// images set before layout.
		if (w > 0 && h > 0) {
			if (bgBitmap == null) {
				bgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bgCanvas = new Canvas(bgBitmap);

				if (imageBitmap != null) {
					setImages(imageBitmap, overlayBitmap, degree);
				}
			}
		}
	}

	public Bitmap getBgImage() {
		return bgBitmap;
	}

	/**
	 * Defaults: pen type, width 16, blue, edit mode off, and a delete distance of 64.
	 */
	private void init() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setBackgroundColor(Color.WHITE);

		matrix = new Matrix();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		bitmapPaint.setAntiAlias(true);

		bitmapPaint.setFilterBitmap(true);

		// 笔迹画板
		path = new Path();
		pathMeasure = new PathMeasure();
		points = new ArrayList<PointF>();

		// 笔记列表
		strokes = new ArrayList<ClippedRegion>();
		redoStrokes = new ArrayList<ClippedRegion>();

		// 是否编辑
		editMode = true;
		editMode = false;

		paintType = 0;
		paintWidth = 16;
		paintColor = Color.BLUE;
		eraserMode = false;

		deleteCheckDistance = 64;

		strokePaint = createStrokePaint();
		eraserPaint = createEraserPaint();

		dirtyRect = new Rect();
		pathBounds = new RectF();
	}

	/**
	 * Reads paintType, paintWidth and paintColor, so init must set those fields before calling it.
	 */
	private Paint createStrokePaint() {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAlpha(paintType == 0 ? 255 : 95);
		paint.setStrokeWidth(paintWidth);
		paint.setColor(paintColor);
		paint.setStrokeWidth(paintWidth);

		return paint;
	}

	/**
	 * A copy of the stroke paint whose CLEAR mode makes the pixels it covers transparent.
	 */
	private Paint createEraserPaint() {
		Paint paint = createStrokePaint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	private void resetCurrentPointId() {
		currentPointId = -1;
	}

	private int getCurrentPointId() {
		return currentPointId;
	}

	private void setCurrentPointId(int inputPointerId) {
		currentPointId = inputPointerId;
	}

	/**
	 * Returns the tracked finger's coordinates in this event, or null if no finger is tracked or
	 * that finger is not in the event.
	 */
	private PointF findCurrentPoint(MotionEvent event) {

		int pointerIndex = -1;
		int pointerCount = -1;
		if (currentPointId != -1) {
			pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; ++i) {
				if (currentPointId == event.getPointerId(i)) {
					PointF result = new PointF(0, 0);
					pointerIndex = event.findPointerIndex(currentPointId);
					result.x = event.getX(pointerIndex);
					result.y = event.getY(pointerIndex);

					return result;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (editMode) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					resetCurrentPointId();
					// The finger that starts the gesture is the only one tracked.
					setCurrentPointId(event.getPointerId(event.getActionIndex()));
					PointF downPoint = findCurrentPoint(event);
					if (downPoint == null) {
						LogUtil.logError(TAG, "discard ACTION_DOWN");
						break;
					}

					if (!isEraserMode()) {
						// Starting a new stroke makes the redo history invalid.
						clearRedoStrokes();
						startStroke(downPoint.x, downPoint.y);

						invalidate();
					} else {
						lastX = downPoint.x;
						lastY = downPoint.y;
					}

					break;
				case MotionEvent.ACTION_MOVE:
					// Moves made while two or more fingers are down are ignored so a second finger
					// never draws.
					if (event.getPointerCount() < 2) {
						PointF movePoint = findCurrentPoint(event);
						if (movePoint == null) {
							LogUtil.logError(TAG, "discard ACTION_MOVE");
							break;
						}

						if (!isEraserMode()) {
							extendStroke(movePoint.x, movePoint.y);

							invalidateRegion(dirtyRect.left, dirtyRect.top,
									dirtyRect.right, dirtyRect.bottom);
						}
					}

					break;
				case MotionEvent.ACTION_UP:

					// Measured before finishStroke resets the path, because this length decides
					// below whether a change is reported.
					pathMeasure.setPath(path, false);

					PointF upPoint = findCurrentPoint(event);
					if (upPoint == null) {
						LogUtil.logError(TAG, "discard ACTION_UP");
						break;
					}

					if (isEraserMode()) {
						eraseAt(upPoint.x, upPoint.y);
					} else {
						finishStroke();
						// 刷新画布指定脏区域
						invalidateRegion(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
					}

					resetCurrentPointId();

					LogUtil.logError(TAG, "time diff:" + (event.getEventTime() - event.getDownTime()) + " path " + pathMeasure.getLength());
					// A stroke of length 1 or less is still kept but sends no change notice.
					if (pathMeasure.getLength() > 1) {
						notifyStrokeChanged();
					}

					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// If a second finger lands within 100 ms of the first and something was drawn,
					// the stroke is thrown away; later it is kept. E.g. at 60 ms it is discarded
					// and at 300 ms it is committed. Resetting the pointer id then makes
					// findCurrentPoint return null, so the rest of the gesture is ignored.
					pathMeasure.setPath(path, false);
					if (event.getEventTime() - event.getDownTime() < 100
							&& pathMeasure.getLength() > 1) {
						discardStroke();
					} else {
						finishStroke();
						if (pathMeasure.getLength() > 1) {
							notifyStrokeChanged();
						}
					}
					invalidateRegion(dirtyRect.left, dirtyRect.top,
							dirtyRect.right, dirtyRect.bottom);

					resetCurrentPointId();

					break;
				case MotionEvent.ACTION_CANCEL:
					discardStroke();
					resetCurrentPointId();
					invalidate();
					break;
			}
		}

		return true; // true: 告诉系统，该触摸事件已经被消耗了。
	}

	/**
	 * Points are not cleared here; this relies on finishStroke or discardStroke having already
	 * replaced the list.
	 */
	private void startStroke(float x, float y) {
		path.reset();
		path.moveTo(x, y);

		downX = x;
		lastX = x;
		downY = y;
		lastY = y;

		points.add(new PointF(x, y));
	}

	/**
	 * Moves of less than 2 px on both axes are recorded as points but do not extend the path. Each
	 * accepted move draws a quadratic curve with the previous point as control and the midpoint as
	 * end, e.g. last (10,10) and new (14,10) give control (10,10) and end (12,10). The whole
	 * bgBitmap is redrawn on every move.
	 */
	private void extendStroke(float x, float y) {

		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);

		if (dx >= 2 || dy >= 2) {
			path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
			lastX = x;
			lastY = y;
		}

		points.add(new PointF(x, y));

		path.computeBounds(pathBounds, false);
		dirtyRect.set(((int) pathBounds.left) - dirtyPadding,
				((int) pathBounds.top) - dirtyPadding,
				((int) pathBounds.right) + dirtyPadding,
				((int) pathBounds.bottom) + dirtyPadding);

		if (bgBitmap != null && bgCanvas != null) {
			drawContent(bgCanvas, true);
		}
	}

	/**
	 * bgBitmap is redrawn while the stroke is still the live path, so it already shows the stroke
	 * and adding it to strokes afterwards needs no further redraw. The stroke keeps a copy of the
	 * bounds, the current color, the width and the newEraserMode flag.
	 */
	private void finishStroke() {
		path.computeBounds(pathBounds, false);
		dirtyRect.set(((int) pathBounds.left) - dirtyPadding,
				((int) pathBounds.top) - dirtyPadding,
				((int) pathBounds.right) + dirtyPadding,
				((int) pathBounds.bottom) + dirtyPadding);

		if (bgBitmap != null && bgCanvas != null) {
			drawContent(bgCanvas, true);
		}

		ClippedRegion srcStroke = new ClippedRegion(points, new RectF(pathBounds), strokePaint.getColor(),
				strokePaint.getStrokeWidth(), newEraserMode);
		srcStroke.setClipRect(displayRect);
		strokes.add(srcStroke);

		path.reset();
		points = new ArrayList<>();
	}

	/**
	 * dirtyRect is computed before the path is reset so the caller can invalidate the area the
	 * stroke covered.
	 */
	public void discardStroke() {
		path.computeBounds(pathBounds, false);
		dirtyRect.set(((int) pathBounds.left) - dirtyPadding,
				((int) pathBounds.top) - dirtyPadding,
				((int) pathBounds.right) + dirtyPadding,
				((int) pathBounds.bottom) + dirtyPadding);

		path.reset();
		points = new ArrayList<>();

		if (bgBitmap != null && bgCanvas != null) {
			drawContent(bgCanvas, true);
		}
	}

	public void clearRedoStrokes() {
		if (redoStrokes != null && !redoStrokes.isEmpty()) {
			redoStrokes.clear();
		}
	}

	/**
	 * With resize true, it scales uniformly and centers the bitmap in the view. With resize false,
	 * it stretches the bitmap to the view's exact size, e.g. a 500x400 bitmap in a 1000x800 view
	 * gets sx = sy = 2. Returns null before layout, and in stretch mode also when the sizes
	 * already match.
	 */
	private Matrix createFitMatrix(Bitmap mergeBitmap, boolean resize) {
		int displayWidth = this.getWidth();
		int displayHeight = this.getHeight();
		int bmpWidth = mergeBitmap.getWidth();
		int bmpHeight = mergeBitmap.getHeight();

		if (resize) {
			if (displayWidth > 0 && displayHeight > 0) {
				float ratio = 1.0f * displayWidth / bmpWidth;
				if (ratio * bmpHeight > displayHeight) {
					ratio = 1.0f * displayHeight / bmpHeight;
				}

				Point offsetA = new Point(displayWidth / 2, displayHeight / 2);
				Point offsetB = new Point(bmpWidth / 2, bmpHeight / 2);
				Matrix matrix = new Matrix();
				matrix.postTranslate(offsetA.x - offsetB.x, offsetA.y - offsetB.y); // 平移
				matrix.postScale(ratio, ratio, offsetA.x, offsetA.y); // 缩放

				return matrix;
			}
		} else {
			if (displayWidth > 0 && displayHeight > 0) {
				if (bmpWidth != displayWidth || bmpHeight != displayHeight) {
					float sx = 1.0f * displayWidth / bmpWidth;
					float sy = 1.0f * displayHeight / bmpHeight;
					Matrix matrix = new Matrix();
					matrix.setScale(sx, sy);
					return matrix;
				}
			}
		}

		return null;
	}

	/**
	 * Draw order is the composed layers first, then the committed strokes and the live path; with
	 * hasPainting false it draws over what is already there.
	 */
	private void drawContent(Canvas target, boolean hasPainting) {
		// 让可能改动的位置无痕回复成底图
		if (hasPainting) {
			PathRenderer.clearCanvas(target);
		}

		// 先应用底图
		if (strokeBitmap != null) {
			target.drawBitmap(strokeBitmap, 0, 0, bitmapPaint);
		}

		PathRenderer.drawScaledPaths(target, strokes, path, displayRect, paintColor, paintWidth);
	}

	/**
	 * lastX/lastY hold the point set at ACTION_DOWN in eraser mode, so a drag does not erase.
	 */
	private void eraseAt(float x, float y) {
		float deltaX = Math.abs(x - lastX);
		float deltaY = Math.abs(y - lastY);
		// Erases only when the up point is within 2 px of the down point on both axes.
		if (deltaX <= 2 && deltaY <= 2) {
			boolean removed = removeStrokeNear(x, y);
			if (removed) {
				drawContent(bgCanvas, true);
				invalidate();
			}
		}
	}

	/**
	 * Measures the distance from the tap to every stroke, sorts those distances in ascending order
	 * and removes only the nearest stroke, and only if it lies within deleteCheckDistance. E.g.
	 * distances 80 and 30 with a limit of 64 remove the stroke at index 1.
	 */
	private boolean removeStrokeNear(float x, float y) {
		boolean result = false;
		if (strokes == null || strokes.isEmpty()) {
			return result;
		}

		ArrayList<StrokeHit> targets = new ArrayList<>();
		int index = 0;
		int imageW = getWidth();
		for (ClippedRegion stroke : strokes) {
			targets.add(new StrokeHit(index, StrokeDistanceUtil.getDistance(
					stroke.getPoints(), stroke.getClipRect(), x, y, displayRect, imageW)));

			++index;
		}

		if (targets == null || targets.isEmpty()) {
			return result;
		}

		if (targets.size() > 1) {
			Collections.sort(targets, distanceComparator);
		}

		if (deleteCheckDistance >= targets.get(0).distance) {
			strokes.remove(targets.get(0).index);
			result = true;
		}

		return result;
	}

	/**
	 * Orders hits by ascending distance for removeStrokeNear.
	 */
	Comparator<StrokeHit> distanceComparator = new Comparator<StrokeHit>() {
		@Override
		public int compare(StrokeHit left, StrokeHit right) {
			return (left.distance > right.distance) ? 1 : -1;
		}
	};

	/**
	 * Pairs a stroke's position in strokes with its distance so the position survives sorting.
	 */
	private class StrokeHit {
		public StrokeHit(int index, double distance) {
			this.index = index;
			this.distance = distance;
		}

		public int index;
		public double distance;
	}

	private void invalidateRegion(int left, int top, int right, int bottom) {
		invalidate(left, top, right, bottom);
	}

	/**
	 * Copies the given values into the fallback matrix used by composeLayers.
	 */
	private void setMatrix(Matrix matrix) {
		this.matrix.set(matrix);
		postInvalidate();
	}

	public void setMessageHandler(Handler handler, int whatValue) {
		messageHandler = handler;
		messageWhat = whatValue;
	}

	private boolean hasStrokes() {
		if (strokes != null && !strokes.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * The message's obj is a Boolean that is true while at least one stroke remains.
	 */
	private void notifyStrokeChanged() {
		if (messageHandler != null) {
			Message msg = messageHandler.obtainMessage(messageWhat, hasStrokes());
			messageHandler.sendMessage(msg);
		}
	}
}
