/*
 * Small working replacement for WaveProgressView (cn.fanrunqi.waveprogress), which can't be had
 * here: Maven Central doesn't serve it. Only the members this app calls, written from its caller
 * (MemoryActivity): a round gauge filled to current/max by a moving wave, with a line of text in
 * the middle. Sizes and speeds are in pixels.
 */
package cn.fanrunqi.waveprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

public class WaveProgressView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circlePath = new Path();
    private final Path wavePath = new Path();

    private int maxProgress = 100;
    private int current;
    private String text;
    // crest height and length of one wave, px
    private float waveHeight;
    private float waveWidth;
    // how far the wave moves sideways, px per second
    private float waveSpeed;

    public WaveProgressView(Context context) {
        this(context, null);
    }

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        waveHeight = 6 * density;
        waveWidth = 40 * density;
        waveSpeed = 20 * density;
        backgroundPaint.setColor(0xFF37474F);
        wavePaint.setColor(0xFF57BFC2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // keeps light text readable over the light wave
        textPaint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    /**
     * Text colour ("#rrggbb") and size in px.
     */
    public void setText(String color, int size) {
        textPaint.setColor(Color.parseColor(color));
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setWaveColor(String color) {
        wavePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /**
     * Crest height and wave length, px.
     */
    public void setWave(int height, int width) {
        waveHeight = height;
        waveWidth = Math.max(1, width);
        invalidate();
    }

    /**
     * Sideways speed of the wave, px per second; 0 holds it still.
     */
    public void setmWaveSpeed(int speed) {
        waveSpeed = speed;
        invalidate();
    }

    /**
     * Fills the gauge to current/max and shows the text.
     */
    public void setCurrent(int current, String text) {
        this.current = Math.max(0, Math.min(current, maxProgress));
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float radius = Math.min(width, height) / 2f;
        float cx = width / 2f;
        float cy = height / 2f;
        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        if (current > 0 && maxProgress > 0) {
            int save = canvas.save();
            circlePath.reset();
            circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(circlePath);
            float level = cy + radius - 2 * radius * current / maxProgress;
            float shift = (AnimationUtils.currentAnimationTimeMillis() * waveSpeed / 1000f) % waveWidth;
            float x = -waveWidth + shift;
            wavePath.reset();
            wavePath.moveTo(x, level);
            while (x < width) {
                wavePath.rQuadTo(waveWidth / 4, -waveHeight, waveWidth / 2, 0);
                wavePath.rQuadTo(waveWidth / 4, waveHeight, waveWidth / 2, 0);
                x += waveWidth;
            }
            wavePath.lineTo(x, height);
            wavePath.lineTo(-waveWidth + shift, height);
            wavePath.close();
            canvas.drawPath(wavePath, wavePaint);
            canvas.restoreToCount(save);
            if (waveSpeed != 0) {
                // next frame; drawing stops by itself once the view is gone
                postInvalidateDelayed(30);
            }
        }

        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }
}
