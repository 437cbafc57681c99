/*
 * Draws a ring or partial-ring progress indicator: a background arc, a foreground arc covering
 * progressNum/maxNum of the configured sweep, a centered number or percentage, and an optional
 * label above it. Colors, angles, bar width, text and sizes come from XML attributes read in init.
 * onMeasure makes the view square and computes the arc rectangle that onDraw uses. setProgressNum
 * accepts -1 as a cancel state, and reaching maxNum is the finished state; each can replace the
 * number with its own text at a smaller size.
 */
package com.tornero.biz.customer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.tornero.biz.customer.R;

/**
 * 带进度的圆形背景展示控件
 */
public class CircleBarView extends View {

    /**
     * Progress value meaning canceled; onDraw shows cancelText for it when that text is set.
     */
    private static final int STATUS_CANCEL = -1;

    //view的宽高
    private int defaultSize;
    //弧形宽度
    private float barWidth;

    private Paint progressPaint;
    private Paint bgPaint;
    private Paint textPaint;

    //绘制弧形的矩形
    private RectF mRectF;

    //起始角度
    private float startAngle;
    //扫过的角度
    private float sweepAngle;
    //当前进度
    private int progressNum;
    //弧形颜色
    private int progressColor;
    //弧形背景颜色
    private int bgColor;
    //文字颜色
    private int textColor;
    //显示文字
    private String text;

    private float textSize;

    //当前扫过的弧形角度
    private float progressSweepAngle;
    //最大进度条
    private int maxNum;

    //百分比进度样式
    private boolean percentProgress;
    //进度的文字大小
    private float progressTextSize;
    //进度取消文字
    private String cancelText;
    //完成文字
    private String finishText;

    public CircleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default maximum; it also bounds which values setProgressNum accepts.
        maxNum = 100;

        //初始参数
        init(context, attrs);
    }

    /**
     * 初始参数
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs) {
        //获取自定义参数
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleBarView);
        progressColor = typedArray.getColor(R.styleable.CircleBarView_cbv_progressColor, Color.GREEN); // Default to green.
        bgColor = typedArray.getColor(R.styleable.CircleBarView_cbv_bgColor, Color.GRAY); // Default to gray.
        startAngle = typedArray.getFloat(R.styleable.CircleBarView_cbv_startAngle, 0);
        sweepAngle = typedArray.getFloat(R.styleable.CircleBarView_cbv_sweepAngle, 360);
        // The default of 10dp is converted to pixels for this screen's density.
        barWidth = typedArray.getDimension(R.styleable.CircleBarView_cbv_barWidth, dip2px(context, 10));
        textColor = typedArray.getColor(R.styleable.CircleBarView_cbv_textColor, Color.GRAY);
        int resourceId = typedArray.getResourceId(R.styleable.CircleBarView_cbv_text, 0);
        // An id of 0 means the attribute is absent; text stays null and drawText skips the label.
        if (resourceId != 0) {
            text = context.getResources().getString(resourceId);
        }
        textSize = typedArray.getDimension(R.styleable.CircleBarView_cbv_textSize, sp2px(context, 10));
        progressTextSize = typedArray.getDimension(R.styleable.CircleBarView_cbv_progressTextSize, sp2px(context, 10));
        percentProgress = typedArray.getBoolean(R.styleable.CircleBarView_cbv_progressPercent, false);
        // Recycled after every read; the TypedArray must not be touched afterwards.
        typedArray.recycle();

        defaultSize = dip2px(context, 100);
        mRectF = new RectF();

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(barWidth);
        progressPaint.setColor(progressColor);
        // Round caps extend each arc end by half the stroke width beyond its angle.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setAntiAlias(true);
        bgPaint.setStrokeWidth(barWidth);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setColor(bgColor);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //绘制弧形背景
        canvas.drawArc(mRectF, startAngle, sweepAngle, false, bgPaint);

        // Skips the progress arc at 0 and in the cancel state -1.
        if (progressNum > 0) {
            //绘制进度变化
            progressSweepAngle = progressNum * 1f / maxNum * sweepAngle;
            canvas.drawArc(mRectF, startAngle, progressSweepAngle, false, progressPaint);
        }

        //绘制进度文字
        String topText;
        if (percentProgress) {
            // Truncated to an int; with no cancelText the cancel state shows "-1%" here, or "-1"
            // in the plain-number branch.
            topText = (int) (100f * progressNum / maxNum) + "%";
        } else {
            topText = String.valueOf(progressNum);
        }
        float numTextSize = progressTextSize;
        if (STATUS_CANCEL == progressNum) {
            if (!TextUtils.isEmpty(cancelText)) {
                topText = cancelText;
                // The replacement text is drawn smaller; e.g. a 30px progress size becomes 12px.
                numTextSize = progressTextSize / 2.5f;
            }
        } else if (progressNum == maxNum) {
            if (!TextUtils.isEmpty(finishText)) {
                topText = finishText;
                numTextSize = progressTextSize / 2.5f;
            }
        }
        drawText(canvas, mRectF.centerX(), mRectF.centerY(), progressColor, numTextSize, topText, true);

        //绘制进度上方的文字
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // textPaint still holds the number's size from the drawText call above, so the label's
        // center sits half the number's line height plus 20px above the ring center.
        float baseline = mRectF.centerY() - (fontMetrics.bottom - fontMetrics.top) / 2.0f - 20;
        drawText(canvas, mRectF.centerX(), baseline, textColor, textSize, text, false);
    }

    /**
     * 绘制文字
     *
     * @param canvas
     * @param cx
     * @param cy
     * @param textColor
     * @param size
     */
    private void drawText(Canvas canvas, float cx, float cy, int textColor, float size, String text, boolean strong) {
        if (!TextUtils.isEmpty(text)) {
            textPaint.setTextSize(size);
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(strong);
            textPaint.setStrokeWidth(0);
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            // Converts the vertical center cy into a text baseline; e.g. with top -30 and bottom
            // 8, (38)/2 + cy - 8 gives cy + 11.
            float baseline = (fontMetricsInt.bottom - fontMetricsInt.top) / 2 + cy - fontMetricsInt.bottom;
            canvas.drawText(text, cx, baseline, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = measureSize(defaultSize, heightMeasureSpec);
        int width = measureSize(defaultSize, widthMeasureSpec);
        // The smaller side is used for both dimensions, so the arc is drawn as a circle.
        int min = Math.min(width, height);

        setMeasuredDimension(min, min);

        float left = barWidth / 2f;
        float top = barWidth / 2f;
        // The rectangle is inset by half the stroke on every side, so the stroke stays inside the
        // view; e.g. min 200 and barWidth 20 give (10, 10, 190, 190).
        mRectF.set(left, top, left - barWidth + min, top - barWidth + min);
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the default at the spec size, and UNSPECIFIED
     * keeps the default (100dp from the constructor).
     */
    private int measureSize(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }

        return result;
    }

    /**
     * 设置最大进度条
     *
     * @param maxNum
     */
    public void setMaxNum(int maxNum) {
        // Neither redraws nor re-checks the stored progress; the new maximum applies from the next
        // draw on.
        this.maxNum = maxNum;
    }

    /**
     * 设置进度
     *
     * @param progressNum 进度 ，若为-1表示取消
     */
    public void setProgressNum(int progressNum) {
        // Accepts -1 through maxNum inclusive, since -2 is excluded by the strict comparison;
        // rejected values keep the old progress, but a redraw is still posted.
        if (progressNum > (STATUS_CANCEL - 1) && progressNum <= maxNum) {
            this.progressNum = progressNum;
        }
        postInvalidate();
    }

    /**
     * 设置取消展示文字
     *
     * @param cancelText
     */
    public void setCanelText(String cancelText) {
        this.cancelText = cancelText;
    }

    /**
     * 完成文字提示
     *
     * @param finishText
     */
    public void setFinishText(String finishText) {
        this.finishText = finishText;
    }

    /**
     * 是否完成
     *
     * @return
     */
    public boolean isFinish() {
        // The cancel state -1 counts as not finished.
        return progressNum >= maxNum;
    }

    /**
     * dp转为px
     *
     * @param context
     * @param dpValue
     * @return
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * sp转为px
     *
     * @param context
     * @param spValue
     * @return
     */
    private int sp2px(Context context, float spValue) {
        Resources r;
        // With no context, system resources and their display metrics are used.
        if (context == null)
            r = Resources.getSystem();
        else
            r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, r.getDisplayMetrics());
    }
}
