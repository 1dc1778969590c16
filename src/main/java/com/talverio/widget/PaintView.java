/*
 * A drawing view that turns finger touches, dot-pen samples and JSON pen events into strokes,
 * keeps them as ScalableRegion lists for undo and redo, and paints an optional background bitmap
 * under them. Every input source follows the same steps: down calls startStroke, move calls
 * moveStroke to extend currentPath and dirtyRect, and up calls finishStroke to store the stroke
 * and reset the path. In eraser mode, down only records lastX/lastY and up tries to delete the
 * nearest stroke instead. onDraw and saveBitmap both render through drawContent: background first,
 * then stored strokes, then the path in progress.
 */
package com.talverio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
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

import com.midera.tqlpencomm.Dot;
import com.talverio.bean.JsonLauncherPenDot;
import com.talverio.util.PathRenderer;
import com.talverio.util.PathScaler;
import com.talverio.util.ScalableRegion;
import com.talverio.util.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 自定义绘图画布
 * @ClassName: PaintView
 */
public class PaintView extends View {

    /**
     * What code of the Message sent by notifyStrokeChanged; nothing is sent while handler is null.
     */
    private int messageWhat;
    private Handler handler;

    /**
     * When false, onTouchEvent, onPenDot and onJsonPenDot ignore all input; init sets it true.
     */
    private boolean editMode;

    /**
     * Type 0 draws opaque strokes. setPaintType gives alpha 95 only for type 1, while
     * createStrokePaint uses 95 for any nonzero type.
     */
    private int paintType;
    private int paintWidth;
    private int paintColor;

    /**
     * Offscreen target that saveBitmap builds and releases after a save with strokes; clearCache
     * wipes it only while it still exists.
     */
    private Canvas cacheCanvas;
    private Bitmap cacheBitmap;

    private PorterDuffXfermode clearXfermode;
    /**
     * bgImage is drawn under the strokes. fitMatrix chooses its transform from bgFitCenter, and
     * bgMatrix is the fallback when fitMatrix returns null.
     */
    private Bitmap bgImage;
    private Matrix bgMatrix;
    private boolean bgFitCenter;


    /**
     * Stroke in progress, built from quadratic segments between down and up; drawContent draws it
     * last, so it sits above the saved strokes.
     */
    private Path currentPath;

    private Paint strokePaint;

    private Paint bitmapPaint;
    private Paint erasePaint;
    private float lastX;
    private float lastY;
    /**
     * eraserMode turns the up event into tap-to-delete. newEraserMode is stored with each finished
     * stroke and makes the live path draw with CLEAR.
     */
    private boolean eraserMode;
    private boolean newEraserMode;
    private PorterDuffXfermode srcOverXfermode;

    private float startX;
    private float startY;
    /**
     * Area repainted during moves: the path bounds grown by dirtyPadding on each side.
     * setPaintWidth keeps the padding equal to the stroke width, so the half-width that a stroke
     * extends past its path is covered.
     */
    private Rect dirtyRect;
    private RectF pathBounds;
    private int dirtyPadding = 16;

    /**
     * strokes holds finished strokes in drawing order; redoStrokes holds undone ones, with the
     * most recently undone first.
     */
    private ArrayList<ScalableRegion> strokes;
    private ArrayList<ScalableRegion> redoStrokes;

    /**
     * Raw samples of the current stroke, one per move event, including samples too close to extend
     * the path.
     */
    private ArrayList<PointF> currentPoints;

    /**
     * Largest value returned by PathScaler.distanceToPoints at which an eraser tap may still
     * delete a stroke; 64 by default.
     */
    private int deleteCheckDistance;

    public PaintView(Context context) {
        super(context);
        init();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Alpha follows the type, e.g. type 1 gives 95 of 255, about 37% opacity.
     */
    public void setPaintType(int paintType) {
        this.paintType = paintType;

        switch (this.paintType) {
            case 1:
                this.strokePaint.setAlpha(95);
                break;
            default:
                this.strokePaint.setAlpha(255);
                break;
        }

        postInvalidate();
    }

    public int getPaintType() {
        return this.paintType;
    }

    public void setPaintWidth(int paintWidth) {
        // Non-positive widths fall back to 16; the same value becomes dirtyPadding.
        this.paintWidth = (paintWidth <= 0) ? 16 : paintWidth;
        dirtyPadding = this.paintWidth;
        this.strokePaint.setStrokeWidth(this.paintWidth);
        postInvalidate();
    }

    public int getPaintWidth() {
        return this.paintWidth;
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
        this.strokePaint.setColor(this.paintColor);
        // Paint.setColor also replaces the alpha with the color's own, so the type's alpha is
        // applied again afterwards; e.g. opaque blue with type 1 ends at alpha 95.
        setPaintType(this.paintType);
        postInvalidate();
    }

    public int getPaintColor() {
        return this.paintColor;
    }

    public void setEraserMode(boolean eraserMode) {
        this.eraserMode = eraserMode;
    }

    public boolean isEraserMode() {
        return eraserMode;
    }

    public void setNewEraserMode(boolean newEraserMode) {
        this.newEraserMode = newEraserMode;
    }

    /**
     * Wipes any offscreen cache and drops the background and stored strokes; redoStrokes is left
     * untouched.
     */
    public void clear() {
        clearCache();
        this.bgImage = null;

        if (this.strokes != null && !this.strokes.isEmpty()) {
            this.strokes.clear();
        }

        postInvalidate();
    }

    public void setDeleteCheckDistance(int deleteCheckDistance) {
        this.deleteCheckDistance = deleteCheckDistance;
    }

    public int getDeleteCheckDistance() {
        return this.deleteCheckDistance;
    }

    /**
     * Copies the entries into the view's own list, so later changes to the caller's list do not
     * reach the view; null or empty input leaves no strokes.
     */
    public void setStrokeData(ArrayList<ScalableRegion> strokes) {
        if (this.strokes != null && !this.strokes.isEmpty()) {
            this.strokes.clear();
        }

        if (strokes != null && !strokes.isEmpty()) {
            this.strokes.addAll(strokes);
        }

        postInvalidate();
    }

    public ArrayList<ScalableRegion> getStrokeData() {
        return strokes;
    }

    /**
     * Adopts the caller's list itself as the redo stack after emptying the previous one. It must
     * not be null if undo may run later, because undo adds to it directly.
     */
    public void setRedoStrokeData(ArrayList<ScalableRegion> redoStrokes) {
        if (this.redoStrokes != null && !this.redoStrokes.isEmpty()) {
            this.redoStrokes.clear();
        }

        this.redoStrokes = redoStrokes;

        postInvalidate();
    }

    public ArrayList<ScalableRegion> getRedoStrokeData() {
        return redoStrokes;
    }

    /**
     * Moves the newest stroke to the front of redoStrokes; e.g. strokes [A,B,C] after two undos
     * become [A] with redo [B,C]. Returns false when there is nothing to undo.
     */
    public boolean undo() {
        boolean ret = false;

        if (strokes != null && !strokes.isEmpty()) {
            ScalableRegion curRegion = strokes.remove(strokes.size() - 1);
            redoStrokes.add(0, curRegion);

            postInvalidate();
            notifyStrokeChanged();

            ret = true;
        }

        return ret;
    }

    /**
     * Takes the front of redoStrokes, which is the last undone stroke, and appends it, so redo
     * replays undos in reverse; continuing the example, redo restores B first.
     */
    public boolean redo() {
        boolean ret = false;
        if (redoStrokes != null && !redoStrokes.isEmpty()) {
            ScalableRegion curRegion = redoStrokes.remove(0);
            strokes.add(curRegion);
            postInvalidate();
            notifyStrokeChanged();
            ret = true;
        }

        return ret;
    }

    /**
     * Renders into a fresh view-sized ARGB_8888 bitmap rather than reading the screen: the
     * background through fitMatrix or bgMatrix, then drawContent. Returns true only when strokes
     * exist and StorageUtils reports success; a zero-sized view writes nothing and returns false.
     */
    public boolean saveBitmap(String fileName) {
        boolean ret = false;
        if ((getWidth() > 0) && (getHeight() > 0)) {
            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);


            if (bgImage != null) {
                Matrix matrix = fitMatrix(bgImage);
                if (matrix != null) {
                    cacheCanvas.drawBitmap(bgImage, matrix, this.bitmapPaint);
                } else {
                    cacheCanvas.drawBitmap(bgImage, bgMatrix, this.bitmapPaint);
                }

                if (strokes != null && !strokes.isEmpty()) {
                    drawContent(cacheCanvas, false);
                    ret = StorageUtils.saveBitmap(cacheBitmap, fileName);
                    // The bitmap is recycled after writing, so cacheBitmap and cacheCanvas are
                    // nulled; otherwise clearCache would draw into a canvas whose bitmap is
                    // recycled.
                    if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                        cacheBitmap.recycle();
                    }

                    cacheBitmap = null;
                    cacheCanvas = null;

                } else {
                    StorageUtils.saveBitmap(cacheBitmap, fileName);
                }
            } else {
                cacheCanvas.drawColor(Color.TRANSPARENT);

                if (strokes != null && !strokes.isEmpty()) {
                    drawContent(cacheCanvas, false);
                    ret = StorageUtils.saveBitmap(cacheBitmap, fileName);
                    if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                        cacheBitmap.recycle();
                    }

                    cacheBitmap = null;
                    cacheCanvas = null;
                }
            }
        }
        return ret;
    }

    /**
     * Stretch mode: fitMatrix scales each axis to the view separately, so the aspect ratio changes
     * when the proportions differ.
     */
    public void setBgImage(Bitmap image) {
        bgImage = image;
        bgFitCenter = false;
        postInvalidate();
    }

    /**
     * Fit-center mode: the whole image is shown at its own aspect ratio, centered in the view.
     */
    public void setBgImageNew(Bitmap image) {
        bgImage = image;
        bgFitCenter = true;
        postInvalidate();
    }

    public Bitmap getBgImage() {
        return bgImage;
    }

    /**
     * A CLEAR paint over the whole canvas sets every pixel to transparent.
     */
    private void clearCache() {
        if (cacheCanvas != null) {
            Paint clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cacheCanvas.drawPaint(clearPaint);
        }
    }

    /**
     * Forces a software layer first, so the CLEAR transfer modes used for erasing clear pixels of
     * the view's own layer. It then sets the defaults: an opaque blue 16-pixel pen, editing on,
     * delete distance 64 and empty stroke lists.
     */
    private void init() {
        // 软件离屏缓存
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // 背景处理变量
        bgMatrix = new Matrix();

        // 绘制设置
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        // 绘图设置
        currentPath = new Path();
        currentPoints = new ArrayList<PointF>();
        strokes = new ArrayList<>();
        redoStrokes = new ArrayList<>();
        editMode = true;

        paintType = 0;
        paintWidth = 16;
        paintColor = 0xFF0000FF;

        eraserMode = false;
        deleteCheckDistance = 64;

        // Must come after the defaults above, because createStrokePaint reads paintType,
        // paintWidth and paintColor.
        strokePaint = createStrokePaint();
        erasePaint = createErasePaint();

        // 脏矩形定义
        dirtyRect = new Rect();
        pathBounds = new RectF();

        srcOverXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    /**
     * Round caps give stroke ends and single-point taps a round shape.
     */
    private Paint createStrokePaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);

        int alpha = 255;
        if (this.paintType != 0) {
            alpha = 95;
        }
        paint.setAlpha(alpha);

        paint.setStrokeWidth(paintWidth);
        paint.setColor(paintColor);

        return paint;
    }

    /**
     * Same geometry as the stroke paint, but with CLEAR, so anything drawn with it becomes
     * transparent.
     */
    private Paint createErasePaint() {
        Paint paint = createStrokePaint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // save and restore bracket drawContent, so canvas state it changes does not carry over to
        // later drawing.
        synchronized (this) {
            canvas.save();
            drawContent(canvas, false);
            canvas.restore();
        }
    }

    /**
     * Returns true for every event while editing, so the view keeps receiving the rest of the
     * gesture; with editing off it returns false and the touch goes elsewhere.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        if (!editMode) {
            return ret;
        }

        ret = true;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isEraserMode()) {
                    // 添加写或涂画
                    clearRedo();
                    startStroke(x, y);
                    invalidate();
                } else {
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isEraserMode()) {
                    // 添加写或涂画
                    moveStroke(x, y);
                    // Only the padded path bounds are repainted during a move, not the whole view.
                    invalidateRect(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isEraserMode()) {
                    eraseAt(x, y);
                } else {
                    finishStroke();
                    invalidateRect(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
                }
                // Sent after both drawing and erasing, telling the handler whether any strokes
                // remain.
                notifyStrokeChanged();
                break;
            // A cancelled gesture discards the stroke in progress without storing it.
            case MotionEvent.ACTION_CANCEL:
                currentPath.reset();
                currentPoints.clear();
                invalidate();
                break;
        }
        return ret;
    }

    /**
     * lastX/lastY also serve as the previous sample for moveStroke's distance check.
     */
    private void startStroke(float x, float y) {
        currentPath.reset();
        currentPath.moveTo(x, y);
        startX = x;
        lastX = x;
        startY = y;
        lastY = y;

        currentPoints.add(new PointF(x, y));
    }

    /**
     * Each accepted sample adds a quadratic curve whose control point is the previous sample and
     * whose end is the midpoint to the new one, which rounds off corners. Samples under 2 pixels
     * away on both axes do not extend the path but are still kept in currentPoints. Example: last
     * (100,100) and new (110,104) give quadTo(100,100,105,102).
     */
    private void moveStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 2 || dy >= 2) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }

        currentPoints.add(new PointF(x, y));

        currentPath.computeBounds(pathBounds, false);
        // e.g. bounds (100,100)-(200,150) with padding 16 give a dirty rect (84,84)-(216,166).
        dirtyRect.set((int) pathBounds.left - dirtyPadding, (int) pathBounds.top
                        - dirtyPadding, (int) pathBounds.right + dirtyPadding,
                (int) pathBounds.bottom + dirtyPadding);
    }

    /**
     * Stores the points, a copy of the bounds, the paint's current color and width, and the
     * newEraserMode flag, so later paint changes do not alter finished strokes.
     */
    private void finishStroke() {
        currentPath.computeBounds(pathBounds, false);
        dirtyRect.set((int) pathBounds.left - dirtyPadding, (int) pathBounds.top
                        - dirtyPadding, (int) pathBounds.right + dirtyPadding,
                (int) pathBounds.bottom + dirtyPadding);

        // 保存书写或者涂画路径
        strokes.add(new ScalableRegion(currentPoints, new RectF(pathBounds), strokePaint.getColor(),
                strokePaint.getStrokeWidth(), newEraserMode));

        // The path is reset only after its bounds were taken above. A new point list is then
        // allocated instead of cleared, so the list just handed to ScalableRegion is left intact.
        currentPath.reset();

        // 重置临时变量
        currentPoints = new ArrayList<>();
    }

    /**
     * Runs at every stroke start, so once the user draws again, undone strokes can no longer be
     * redone.
     */
    public void clearRedo() {
        // 清除可重做的操作列表
        if (redoStrokes != null && !redoStrokes.isEmpty()) {
            redoStrokes.clear();
        }
    }

    /**
     * Fit-center example: a 1000x800 view and a 500x500 image give factor 2, but 500x2 exceeds
     * 800, so the factor becomes 1.6. The image center (250,250) is moved to (500,400), then
     * scaled 1.6 about that point, giving an 800x800 image centered in the view. Returns null
     * while the view has no size.
     */
    private Matrix fitMatrix(Bitmap bitmap) {
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        Matrix matrix = null;
        if (bgFitCenter) {
            if (viewWidth > 0 && viewHeight > 0) {
                float factor = (float) viewWidth / (float) imageWidth;
                if (imageHeight * factor > viewHeight) {
                    factor = (float) viewHeight / (float) imageHeight;
                }

                Point screenCenter = new Point(viewWidth / 2, viewHeight / 2);
                Point imageCenter = new Point(imageWidth / 2, imageHeight / 2);

                matrix = new Matrix();
                matrix.postTranslate(screenCenter.x - imageCenter.x, screenCenter.y - imageCenter.y);
                matrix.postScale(factor, factor, screenCenter.x, screenCenter.y);
            }
        } else {
            // Returns null when the sizes already match, and callers then fall back to bgMatrix.
            if (viewWidth > 0 && viewHeight > 0 && (imageWidth != viewWidth || imageHeight != viewHeight)) {
                float xS = (float) viewWidth / imageWidth;
                float yS = (float) viewHeight / imageHeight;

                matrix = new Matrix();
                matrix.setScale(xS, yS);
            }
        }
        return matrix;
    }

    /**
     * Draw order sets the layering: background, stored strokes, then the live path. The live
     * path's transfer mode follows newEraserMode, so a stroke in that mode previews as cleared
     * pixels.
     */
    private void drawContent(Canvas canvas, boolean clear) {
        if (clear) {
            PathRenderer.clearCanvas(canvas);
        }

        // 绘制背景图
        if (bgImage != null) {
            Matrix matrix = fitMatrix(bgImage);
            if (matrix != null) {
                canvas.drawBitmap(bgImage, matrix, this.bitmapPaint);
            } else {
                canvas.drawBitmap(bgImage, this.bgMatrix, this.bitmapPaint);
            }
        }

        // 绘制已经保存的Path
        PathRenderer.drawStrokes(canvas, strokes);

        this.strokePaint.setXfermode(newEraserMode ? clearXfermode : srcOverXfermode);
        // 绘制当前正在写或涂画的路径Path
        canvas.drawPath(currentPath, this.strokePaint);
    }

    /**
     * Counts the gesture as a tap only if the up point is within 2 pixels on both axes of the down
     * point held in lastX/lastY; drags in eraser mode delete nothing.
     */
    private void eraseAt(float x, float y) {
        boolean deleted = false;
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // 抬笔位置接近落笔位置时删除最近的笔画
        if (dx <= 2 && dy <= 2) {
            deleted = deleteStrokeAt(x, y);
            if (deleted) {
                invalidate();
            }
        }
    }

    /**
     * Measures each stroke's distance to the point, sorts the distances in ascending order, and
     * removes the nearest stroke only if it is within deleteCheckDistance. With limit 64,
     * distances 30 and 90 remove the first stroke, while 70 and 90 remove none.
     */
    private boolean deleteStrokeAt(float x, float y) {
        boolean ret = false;

        if (this.strokes == null || this.strokes.isEmpty()) {
            return ret;
        }

        ArrayList<IndexedDistance> strokeDistances = new ArrayList<>();
        int index = 0;
        for (ScalableRegion stroke : strokes) {
            double distance = PathScaler.distanceToPoints(stroke.getPoints(), x, y);
            strokeDistances.add(new IndexedDistance(index, distance));
            index++;
        }

        if (strokeDistances == null || strokeDistances.isEmpty()) {
            return ret;
        }

        if (strokeDistances.size() > 1) {
            Collections.sort(strokeDistances, distanceComparator);
        }

        int checkDistance = deleteCheckDistance;
        if (checkDistance >= strokeDistances.get(0).distance) {
            // Removes by position in strokes, the index recorded before sorting.
            strokes.remove(strokeDistances.get(0).index);
            ret = true;
        }

        return ret;
    }

    private void invalidateRect(int left, int top, int right, int bottom) {
        invalidate(left, top, right, bottom);
    }

    /**
     * Copies the values into bgMatrix, which drawContent uses only when fitMatrix returns null.
     */
    private void setMatrix(Matrix matrix) {
        bgMatrix.set(matrix);
        postInvalidate();
    }

    // 将点阵笔坐标换算为视图坐标
    private PointF dotToPoint(Dot dot) {
        // Computes dot.x times 100 plus dot.fx (and the same for y), then maps the fixed extents
        // 13800 and 19500 onto the view's width and height. e.g. dot.x 69 and dot.fx 0 on a
        // 1000-pixel-wide view give x 500. Returns null while the view has no size, so such dots
        // are dropped.
        int width = getWidth();
        int height = getHeight();

        PointF point = null;
        if (width > 0 && height > 0) {
            int dotX = dot.x * 100 + dot.fx;
            int dotY = dot.y * 100 + dot.fy;
            float realX = ((float) width) * ((float) dotX) / 13800f;
            float realY = ((float) dotY) * ((float) height) / 19500f;
            point = new PointF(realX, realY);
        }

        return point;
    }

    /**
     * Follows onTouchEvent's down, move and up handling for pen dots; it sends no stroke-change
     * message, and any other dot type is ignored.
     */
    public void onPenDot(Dot dot) {
        if (dot == null || !editMode) {
            return;
        }

        PointF point = dotToPoint(dot);
        if (point == null) {
            return;
        }
        float x = point.x;
        float y = point.y;
        switch (dot.type) {
            case PEN_DOWN:
                if (!isEraserMode()) {
                    // 添加写或涂画
                    clearRedo();
                    startStroke(x, y);
                    invalidate();
                } else {
                    lastX = x;
                    lastY = y;
                }
                break;
            case PEN_MOVE:
                if (!isEraserMode()) {
                    // 添加写或涂画
                    moveStroke(x, y);
                    invalidateRect(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
                }
                break;
            case PEN_UP:
                if (isEraserMode()) {
                    eraseAt(x, y);
                } else {
                    finishStroke();
                    invalidateRect(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
                }
                break;
        }
    }

    /**
     * getXper and getYper are fractions of the view size; e.g. 0.25 on an 800-pixel height gives y
     * 200.
     */
    private PointF jsonDotToPoint(JsonLauncherPenDot dot) {
        int width = getWidth();
        int height = getHeight();

        PointF point = null;
        if (width > 0 && height > 0) {
            float realX = ((float) width) * ((float) dot.getXper());
            float realY = ((float) height) * ((float) dot.getYper());
            point = new PointF(realX, realY);
        }

        return point;
    }

    /**
     * Same flow as onPenDot; type strings other than touchstart, touchmove and touchend are
     * ignored.
     */
    public void onJsonPenDot(JsonLauncherPenDot dot) {
        if (dot == null || !editMode) {
            return;
        }

        PointF point = jsonDotToPoint(dot);
        if (point == null) {
            return;
        }
        float x = point.x;
        float y = point.y;
        if ("touchstart".equals(dot.getType())) {
            if (!isEraserMode()) {
                // 添加写或涂画
                clearRedo();
                startStroke(x, y);
                invalidate();
            } else {
                lastX = x;
                lastY = y;
            }
        } else if ("touchmove".equals(dot.getType())) {
            if (!isEraserMode()) {
                // 添加写或涂画
                moveStroke(x, y);
                invalidateRect(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
            }
        } else if ("touchend".equals(dot.getType())) {
            if (isEraserMode()) {
                eraseAt(x, y);
            } else {
                finishStroke();
                invalidateRect(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
            }
        }


    }

    private boolean hasStrokes() {
        return strokes != null && !strokes.isEmpty();
    }

    /**
     * The Message obj is the Boolean from hasStrokes, telling the receiver whether the canvas
     * still holds strokes.
     */
    private void notifyStrokeChanged() {
        if (handler != null) {
            Message msg = handler.obtainMessage(messageWhat, hasStrokes());
            handler.sendMessage(msg);
        }
    }

    /**
     * Orders by ascending distance, so index 0 after sorting is the nearest stroke.
     */
    Comparator<IndexedDistance> distanceComparator = new Comparator<IndexedDistance>() {
        @Override
        public int compare(IndexedDistance obj1, IndexedDistance obj2) {
            return compareIndexed(obj1, obj2);
        }

        public int compareIndexed(IndexedDistance obj1, IndexedDistance obj2) {
            return obj1.distance > obj2.distance ? 1 : -1;
        }

    };

    /**
     * Pairs a stroke's list position with its distance, so after sorting by distance the code
     * still knows which stroke to remove.
     */
    private class IndexedDistance {
        public int index;
        public double distance;

        public IndexedDistance(int index, double distance) {
            this.index = index;
            this.distance = distance;
        }
    }
}
