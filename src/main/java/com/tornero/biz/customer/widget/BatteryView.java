/*
 * Draws a battery icon. When not charging, it draws the empty battery bitmap and then a fill
 * clipped so its right edge tracks the 0–100 level, red below 20 and white otherwise. When
 * charging, it draws a fixed full red bitmap. setProgress stores the level and charge state and
 * schedules a redraw, and onMeasure sizes wrap_content to the background bitmap.
 */
package com.tornero.biz.customer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.tornero.biz.customer.R;

public class BatteryView extends View {

    private Bitmap batteryBg;  //电池背景
    private Bitmap batteryBg2;  //电池背景
    private Bitmap batteryLevel; //电池电量
    private Bitmap batteryLevel2; //电池电量
    /**
     * Starts at 100, so the fill is full until setProgress is called.
     */
    private int progress = 100;  //进度
    /**
     * 0 means not charging; any other value draws the charging bitmap instead of the level fill.
     */
    private int charge; //充电状态
    private int powerLeftPadding; //电量左padding
    private int powerRightPadding; //电量右padding
    private int powerWidth; //电量宽度

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        batteryBg = BitmapFactory.decodeResource(getResources(), R.mipmap.battery_empty);
        batteryLevel2 = BitmapFactory.decodeResource(getResources(), R.mipmap.battery_full_red);
        powerLeftPadding = dip2px(context, 2);
        powerRightPadding = dip2px(context, 4);
        // Fill width in pixels between the two paddings, taken from the decoded bitmap width; e.g.
        // a 40px bitmap at density 2 gives paddings 4 and 8 and a width of 28.
        powerWidth = batteryBg.getWidth() - powerLeftPadding - powerRightPadding;
    }

    /**
     * 设置电池电量
     *
     * @param p
     */
    public void setProgress(int p, int charge) {
        // Values outside 0..100 are ignored, and the previous level and charge state are kept.
        if (p < 0 || p > 100) {
            return;
        }
        this.progress = p;
        this.charge = charge;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (charge == 0) {
            canvas.drawBitmap(batteryBg, 0, 0, null);
            // The clip keeps a 4px inset on the left, top and bottom, so the drawColor below fills
            // only this rectangle, not the whole view.
            canvas.clipRect(4, 4, calculateClipRight(progress), getHeight() - 4);
            //改变bar颜色
            if (progress < 20) {
                canvas.drawColor(Color.RED);
            } else {
                canvas.drawColor(Color.WHITE);
            }
        } else {
            canvas.drawBitmap(batteryLevel2, 0, 0, null);
        }
        canvas.save();
        canvas.restore();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = widthSize;
        int height = heightSize;
        //wrap_content时，给定默认宽高
        if (MeasureSpec.AT_MOST == widthMode) {
            width = batteryBg.getWidth();
        }
        if (MeasureSpec.AT_MOST == heightMode) {
            height = batteryBg.getHeight();
        }
        setMeasuredDimension(width, height);
    }


    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 计算一个右边界
     *
     * @return
     */
    private int calculateClipRight(int progress) {
        // Integer math truncates; e.g. powerWidth 28 and progress 50 give 28*50/100 = 14, plus
        // left padding 4 = 18.
        return powerWidth * progress / 100 + powerLeftPadding;

    }
}
