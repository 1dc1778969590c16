/*
 * Draws a circular progress ring with optional centered text. Attributes are read once in the
 * constructor. onDraw reconfigures one shared Paint step by step and paints a filled background
 * disc, the ring outline, an optional center disc and the text chosen by mode; last comes the
 * progress arc, whose sweep is progress * 360 / max. Mode 0 shows a percentage, or a label above a
 * "progress/max" line when progressText is set; mode 1 shows progressText alone, shortened with
 * "..." when it is wider than the inner circle. setProgress clamps to max and schedules a redraw
 * from any thread; the other setters take effect on the next draw.
 */
package com.talverio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.talverio.R;
import com.talverio.util.TextFormatUtils;

/*
 * 自定义圆形进度条（空心）
 */
public class RoundProgressBar extends View {

	private Paint textPaint; // 画笔
	private int circleBgColor; // 圆环背景颜色
	private int circleColor; // 圆环颜色
	private int circleProgressColor; // 圆环进度颜色
	private int textColor; // 文字颜色
	private float textSize; // 文字大小
	private float textExt; // 文字间隔
	private String progressText; // 文字内容
	private float roundWidth; // 圆环宽度
	private float progressWidth; // 圆环进度宽度
	private float max; // 最大进度
	private float progress; // 当前进度
	private boolean showText; // 是否显示进度
	private int progressStyle; // 进度的风格，实心或者空心
	private int centerColor; // 中心色	

	private int startAngle; // 起始角度

	private int mode = 0; // 0-正常 百分比环形进度条 1-文字环形进度条
	private String percentStr = "%"; // 进度扩展，比如%、‰

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// 初始化 画笔
		textPaint = new Paint();

		// Attributes are read by position in the styleable array, each falling back to the second
		// argument; for example, max defaults to 100 and startAngle to -90.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);

		// 获取自定义属性和默认值
		circleBgColor = mTypedArray.getColor(4, 0);
		circleColor = mTypedArray.getColor(5, 0);
		circleProgressColor = mTypedArray.getColor(6, Color.GREEN);
		textColor = mTypedArray.getColor(10, Color.GREEN);
		textSize = mTypedArray.getDimension(11, 12);
		progressText = mTypedArray.getString(0);
		textExt = mTypedArray.getDimension(1, 4);
		roundWidth = mTypedArray.getDimension(7, 5);
		progressWidth = mTypedArray.getDimension(8, 1);
		max = mTypedArray.getInteger(2, 100);
		showText = mTypedArray.getBoolean(12, true);
		progressStyle = mTypedArray.getInt(13, 0);
		startAngle = mTypedArray.getInt(3, -90);
		centerColor = mTypedArray.getColor(9, 0);

		// Recycling hands the TypedArray back for reuse, so it must not be read after this line.
		mTypedArray.recycle();
	}

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/**
		 * 画最外层圆
		 */
		int centre = getWidth() / 2; // 获取圆心的x坐标
		// Example: width 200 and roundWidth 10 give centre 100 and radius 95, so the 10 px stroke
		// spans 90..100 and stays inside the view. The same centre value serves as both x and y.
		int radius = (int) (centre - roundWidth / 2); // 圆环的半径

		// 画笔宽度
		textPaint.setStrokeWidth(roundWidth);
		
		// 画圆环背景
		textPaint.setAntiAlias(true);
		textPaint.setColor(circleBgColor);
		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(centre, centre, radius, textPaint);
		
		// 画空心外圆
		textPaint.setColor(circleColor);
		textPaint.setStyle(Paint.Style.STROKE); // 设置空心
		canvas.drawCircle(centre, centre, radius, textPaint);

		// 画圆中心圆
		if (centerColor != 0) {
			textPaint.setAntiAlias(true);
			textPaint.setColor(centerColor);
			textPaint.setStyle(Paint.Style.FILL);
			// A center disc of radius centre - roundWidth stops at the inner edge of the ring
			// stroke. A centerColor of 0 skips it.
			canvas.drawCircle(centre, centre, (int) (centre - roundWidth), textPaint);
		}

		// 文字进度
		textPaint.setStrokeWidth(0);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// Text is drawn at y = centre + textHeight/2 - descent to center it vertically. With
		// ascent -10 and descent 3, the height is 13 and the baseline lands at centre + 6 - 3 =
		// centre + 3.
		int baseLine = (int) (fontMetrics.descent);
		int textHeight = (int) (fontMetrics.descent - fontMetrics.ascent);

		// 百分比或者文字进度
		switch (mode) {
		case 0: // 百分比
			float percentProgress;
			
			if (TextUtils.isEmpty(progressText)) { // 空字符串
				if (max == 100) {
					percentProgress = progress;
				} else {
					// Converts to a percentage when max is not 100: progress 30 of max 60 gives
					// 50.0.
					percentProgress = progress * 100 / max;
				}
				
				// Concatenating the float gives text such as "50.0%". With an empty suffix the
				// value is truncated to an int instead, giving "50".
				String progressStr = percentProgress + percentStr;
				
				
				if (TextUtils.isEmpty(percentStr)) {
					progressStr = (int)percentProgress + "";
				}
				
				float textWidth = textPaint.measureText(progressStr); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间
				if (showText && progressStyle == 0) {
					canvas.drawText(progressStr, centre - textWidth / 2, centre
							+ textHeight / 2 - baseLine, textPaint); // 画出进度百分比
				}
			} else {
				String progress = String.valueOf(this.progress);
				
				progress = TextFormatUtils.formatScore(this.progress) + "/" + TextFormatUtils.formatScore(max);
				
				float textWidth1 = textPaint.measureText(progressText);
				float textWidth2 = textPaint.measureText(progress);
				float offsetX1 = 0;
				float offsetX2 = 0;
				
				// Both lines are centered on the wider one. With centre 100, a label 60 wide and
				// numbers 80 wide, offsetX1 = 60 and offsetX2 = 70.
				if (textWidth2 > textWidth1) {
					offsetX1 = centre - textWidth2 / 2;
					offsetX2 = offsetX1 + (textWidth2 - textWidth1) / 2; //偏移量
				} else {
					offsetX2 = centre - textWidth1 / 2;
					offsetX1 = offsetX2 + (textWidth1 - textWidth2) / 2; //偏移量
				}
				
				if (showText && progressStyle == 0) {
					// The label sits above the center line and the numbers below it, with textExt
					// as the gap between them.
					canvas.drawText(progressText, offsetX2, centre - textExt / 2 - baseLine, textPaint);
					canvas.drawText(progress, offsetX1, centre
							+ textHeight + textExt / 2 - baseLine, textPaint);
				}
			}
			
			break;
		case 1: // 文字进度
			if (!TextUtils.isEmpty(progressText)) {
				float textWidth = textPaint.measureText(progressText);
				
				// The available width leaves out the ring on both sides: width 200 with roundWidth
				// 10 leaves 180.
				float circleWidth = getWidth() - roundWidth * 2;
				if (showText && progressStyle == 0) {
					if (circleWidth >= textWidth) {
						canvas.drawText(progressText, centre - textWidth / 2, centre
								+ textHeight / 2 - baseLine, textPaint); // 画出文字
					} else { //如果文字超出宽度，截断并加省略号
						
						String text = progressText;
						float ellipseWidth = textPaint.measureText("...");
						float cWidth; 
						// Removes one character at a time until the text plus "..." fits within
						// circleWidth or no text is left.
						while (true) {
							text = text.substring(0, text.length()-1); //去掉最后一个字符
							
							cWidth = textPaint.measureText(text);
							
							if (cWidth <= circleWidth - ellipseWidth || text.length() == 0) { //文字加上省略号的宽度不超出
								break;
							}
						}
						
						// The ellipsis is appended even when the loop emptied the text, so at
						// least "..." is drawn.
						text += "...";
						
						cWidth = textPaint.measureText(text);
						
						canvas.drawText(text, centre - cWidth / 2, centre
								+ textHeight / 2 - baseLine, textPaint); // 画出文字
					}
					
				}
			}
			
			break;
		default:
			break;
		}

		/**
		 * 画圆弧 ，画圆环的进度
		 */
		int arcRadius = (int) (centre - progressWidth / 2); // 圆环的半径

		textPaint.setStrokeCap(Paint.Cap.ROUND);
		// 设置进度是圆形表示
		textPaint.setStrokeWidth(progressWidth); // 设置圆环的宽度
		// 用于定义的圆弧的形状和大小的界限
		RectF oval = new RectF(centre - arcRadius, centre - arcRadius, centre
				+ arcRadius, centre + arcRadius);

		textPaint.setColor(circleProgressColor); // 设置进度的颜色
		switch (progressStyle) {
		case 0: // 空心
			textPaint.setStyle(Paint.Style.STROKE);
			// Sweep example: progress 25 of max 100 gives 90 degrees, drawn clockwise from
			// startAngle. The default of -90 starts the arc at the top.
			canvas.drawArc(oval, startAngle, progress * 360 / max, false, textPaint);

			break;
		case 1: // 实心
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The filled style draws a pie wedge through the center, because useCenter is true,
			// and skips zero progress.
			if (progress != 0)
				canvas.drawArc(oval, startAngle, progress * 360 / max, true, textPaint);

			break;
		default:
			break;
		}

	}

	public synchronized float getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(float max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized float getProgress() {
		return progress;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用invalidate()方法 线程安全的调用setProgress，用postInvalidate()方法
	 */
	public synchronized void setProgress(float progress) {
		// Negative progress is rejected only in mode 0; in other modes it is stored as given.
		// Values above max are clamped, so 120 with max 100 stores 100. postInvalidate lets this
		// be called off the UI thread.
		if (progress < 0 && mode == 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate(); // 刷新界面
		}

	}

	public int getCircleBgColor() {
		return circleBgColor;
	}

	public void setCircleBgColor(int circleBgColor) {
		this.circleBgColor = circleBgColor;
	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	public int getCircleProgressColor() {
		return circleProgressColor;
	}

	public void setCircleProgressColor(int circleProgressColor) {
		this.circleProgressColor = circleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getTextExt() {
		return textExt;
	}

	public void setTextExt(float textExt) {
		this.textExt = textExt;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	public float getProgressWidth() {
		return progressWidth;
	}

	public void setProgressWidth(float progressWidth) {
		this.progressWidth = progressWidth;
	}

	public String getProgressText() {
		return progressText;
	}

	public void setText(String text) {
		this.progressText = text;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Mode 0 and mode 1 pick the text branches in onDraw; any other value draws no text. No
	 * invalidate is issued, so the change appears on the next draw.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPercentStrExt(String percentStrExt) {
		this.percentStr = percentStrExt;
	}
}
