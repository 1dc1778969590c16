/*
 * Draws a rose chart: the circle is split into equal angular sectors, one per percents entry, and
 * each sector's radius grows from innerRadius at 0% to radius at 100%. For each sector a leader
 * line runs out along the sector's mid-angle and then horizontally to the left or right view edge,
 * where the label and the formatted percent are drawn. setPercent, setPercentLabel and setColor
 * must each supply a non-empty array before anything draws. Labels and colors are read by the same
 * index, so they must be at least as long as percents.
 */
package com.talverio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.talverio.R;
import com.talverio.util.GeometryUtil;
import com.talverio.util.TextFormatUtils;

public class PanelRoseChart extends View{
    int screenHeight;
    int screenWidth;

    Paint linePaint;
    Paint fillPaint;

    Paint textPaint;
    private float startAngle;
    private int radius;
    private int innerRadius;
    private int labelLineLength;
    private int lineWidth;

    private float textSize;

    private String[] percentLabels;

    private float[] percents;

    private int centerColor;

    private int textColor;

    private final float[] defaultPercents = {100,30,10.8f,80};

    private final String[] defaultLabels = {"优秀", "良好", "及格", "其它"};

    private final int[] defaultColors = {0xFFFE8081,0xFFAFA9FF,0xFF33D5C5,0xFFFFC65D};

    private int[] colors;

    /**
     * Reads angle, sizes and colors before initPaints, which needs lineWidth, textSize and
     * textColor already set.
     */
    public PanelRoseChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanelRoseChart);

        startAngle = a.getFloat(R.styleable.PanelRoseChart_startAngle, 0);
        radius = a.getDimensionPixelSize(R.styleable.PanelRoseChart_radius, 200);
        innerRadius = a.getDimensionPixelSize(R.styleable.PanelRoseChart_innerRadius, 40);

        labelLineLength = a.getDimensionPixelSize(R.styleable.PanelRoseChart_labelLineLength, 40);

        textSize = a.getDimensionPixelSize(R.styleable.PanelRoseChart_labelTextSize, 32);
        centerColor = a.getColor(R.styleable.PanelRoseChart_centerColor, 0xFFFFFFFF);
        textColor = a.getColor(R.styleable.PanelRoseChart_labelTextColor, 0xFF000000);
        lineWidth = a.getDimensionPixelSize(R.styleable.PanelRoseChart_labelLineWidth, 2);

        initPaints();
    }

    public PanelRoseChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Without attributes, radius, innerRadius, labelLineLength, textSize and lineWidth keep Java's
     * default 0, and textColor is 0, which is transparent.
     */
    public PanelRoseChart(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        DisplayMetrics dM = getResources().getDisplayMetrics();

        screenHeight = dM.heightPixels;
        screenWidth = dM.widthPixels;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
    }

    /**
     * Values are expected as 0 to 100. The array is kept as given and no redraw is requested, so
     * callers must invalidate the view themselves.
     */
    public void setPercent(float[] percents) {
        this.percents = percents;
    }

    public void setPercentLabel(String[] percentLabels) {
        this.percentLabels = percentLabels;
    }

    public void setColor(int[] colors){
        this.colors = colors;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (percents == null || percents.length <= 0) {
            return ;
        }

        if (percentLabels == null || percentLabels.length <= 0) {
            return ;
        }

        if(colors == null || colors.length <= 0){
            return ;
        }

        int width = this.getWidth();
        int height = this.getHeight();

        float cx = width / 2;
        float cy = height / 2;

        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        float curAngle = startAngle;
        // 360 divided by the sector count, rounded to two decimals; e.g. 7 sectors give 51.43
        // degrees each.
        float sweepAngle = (Math.round(360f/percents.length*100))/100f;
        float halfAngle = sweepAngle / 2f;

        int temp = (radius - innerRadius);

        PointF cPoint = new PointF(cx, cy);
        for (int i = 0; i < percents.length; i++) {
            // 扇区半径随百分比在内外半径之间变化
            float percentRadius = innerRadius + temp * (percents[i] / 100f);

            // Rounded to two decimals; e.g. radius 200, innerRadius 40 and 30% give 40 + 160 x 0.3
            // = 88.0.
            percentRadius = (Math.round(percentRadius * 100)) / 100f;

            oval = new RectF(cx - percentRadius, cy - percentRadius, cx + percentRadius, cy + percentRadius);

            fillPaint.setColor(colors[i]);
            linePaint.setColor(colors[i]);

            // useCenter true fills a wedge from the center, starting curAngle degrees clockwise
            // from the 3 o'clock direction, as Canvas.drawArc defines angles.
            canvas.drawArc(oval, curAngle, sweepAngle, true, fillPaint);

            // The leader starts half a labelLineLength outside the wedge and ends two lengths out,
            // both along the sector's mid-angle.
            PointF oPoint = GeometryUtil.offsetPointPolar(cPoint, curAngle + halfAngle, (percentRadius + labelLineLength / 2));
            PointF lPoint = GeometryUtil.offsetPointPolar(cPoint, curAngle + halfAngle, (percentRadius + labelLineLength * 2));

            canvas.drawLine(oPoint.x, oPoint.y, lPoint.x, lPoint.y, linePaint);

            // The mid-angle brought into [180,540), whatever the start angle.
            double midAngle = ((curAngle + halfAngle) % 360 + 540) % 360 + 180;
            // Mid-angles exactly on 180, 270, 360 or 450 yield an empty rect, so the horizontal
            // segment shrinks to a point at the origin.
            RectF lineRect = lineEndpoint(midAngle, lPoint);

            canvas.drawLine(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom, linePaint);

            // The label is drawn just under the horizontal line and the percent just above it,
            // both aligned to the same view edge.
            PointF tPoint = labelPosition(midAngle, lPoint, percentLabels[i], false);
            canvas.drawText(percentLabels[i], tPoint.x, tPoint.y, textPaint);

            String percent = TextFormatUtils.formatScore(percents[i]) + "%";
            tPoint = labelPosition(midAngle, lPoint, percent, true);
            canvas.drawText(percent, tPoint.x, tPoint.y, textPaint);

            curAngle = curAngle + sweepAngle;
        }

        // The hub disc is 90% of innerRadius, so a thin ring of each wedge stays visible around
        // it; it is skipped below 1 pixel, e.g. when innerRadius is 0.
        float cirR = innerRadius * 0.9f;

        if (cirR >= 1) {
            fillPaint.setColor(centerColor);
            canvas.drawCircle(cx, cy, cirR, fillPaint);
        }
    }

    /**
     * Angles are in degrees in [180,540), as onDraw passes them. Mid-angles in (270,450) extend
     * right to the view edge; (180,270) and (450,540) extend left to x=0. Other angles, including
     * exactly 360, yield an empty rect.
     */
    private RectF lineEndpoint(double curAngle, PointF p) {
        RectF rectF = new RectF();

        int width = this.getWidth();

        if (curAngle > 270 && curAngle < 360) {
            rectF.set(p.x, p.y, width, p.y);
        } else if (curAngle > 360 && curAngle < 450) {
            rectF.set(p.x, p.y, width, p.y);
        } else if (curAngle > 180 && curAngle < 270) {
            rectF.set(0, p.y, p.x, p.y);
        } else if (curAngle > 450 && curAngle < 540) {
            rectF.set(0, p.y, p.x, p.y);
        }

        return rectF;
    }

    /**
     * Right-side text ends at the view's right edge (x = width - textWidth), and left-side text
     * starts at x = 0. With ascent -30 and descent 8, isBottom true puts the baseline 8 above p.y,
     * so the text sits on the line; false puts it 30 below, so the text hangs under the line.
     * Boundary angles return (0,0).
     */
    private PointF labelPosition(double curAngle, PointF p, String label, boolean isBottom) {
        PointF tp = new PointF();

        int width = this.getWidth();

        float textWidth = textPaint.measureText(label);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        int topYOffset = (int) fontMetrics.descent;

        int bottomYOffset = (int) (fontMetrics.descent - fontMetrics.ascent);

        int yOffset = isBottom ? -topYOffset : bottomYOffset - topYOffset;

        if (curAngle > 270 && curAngle < 360) {
            tp.set(width - textWidth, yOffset + p.y);
        } else if (curAngle > 360 && curAngle < 450) {
            tp.set(width - textWidth, yOffset + p.y);
        } else if (curAngle > 180 && curAngle < 270) {
            tp.set(0, yOffset + p.y);
        } else if (curAngle > 450 && curAngle < 540) {
            tp.set(0, yOffset + p.y);
        }

        return tp;
    }

}
