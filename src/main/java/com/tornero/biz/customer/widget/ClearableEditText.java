/*
 * Shows the clear mark only while the field has focus and holds text, and empties the field when a
 * touch is released over it. The constructor picks the mark once: the layout's right-hand drawable
 * if there is one, otherwise a drawn ClearMark. onTextChanged and onFocusChanged then put that
 * mark into the right slot or take it out through setClearDrawableVisible. onTouchEvent reads that
 * same slot to tell whether the mark is showing before it tests where the touch landed.
 */
package com.tornero.biz.customer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框
 * While the field has focus and holds text, a clear mark shows at its right end; tapping the mark
 * empties the field. A drawableRight set in the layout is used as the mark instead of the drawn one.
 */
public class ClearableEditText extends EditText {

    private Drawable clearDrawable;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 2 of getCompoundDrawables is the right-hand slot; a drawable set there in the
        // layout keeps its own bounds and becomes the mark.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = new ClearMark();
            // Converts 20dp to pixels, rounded to nearest: at density 2.0, 20*2+0.5 = 40.5
            // truncates to 40. setCompoundDrawables uses existing bounds, so without these the
            // drawn mark would have zero size.
            int size = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
            clearDrawable.setBounds(0, 0, size, size);
        }
        // Hides the mark at the start, so a field built with text but without focus shows none.
        setClearDrawableVisible(false);
    }

    public void setClearDrawableVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Slots are left, top, right and bottom, and only the right one changes, so drawables on
        // the other sides survive.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView's constructor sets the text before this class's fields exist.
        if (clearDrawable != null) {
            // For example, setText("") after a tap on the mark makes the length 0, which hides the
            // mark again.
            setClearDrawableVisible(hasFocus() && text.length() > 0);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus hides the mark even when text remains; gaining focus shows it only if
        // length() > 0.
        setClearDrawableVisible(focused && length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift is tested, and only while the mark is shown, so a hidden mark's
        // area behaves like ordinary text.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The band runs from width minus total right padding (drawable included) to width
            // minus plain right padding: width 300, total 56 and padding 16 give x in (244, 284).
            // The y position is not checked.
            boolean onMark = event.getX() > getWidth() - getTotalPaddingRight()
                    && event.getX() < getWidth() - getPaddingRight();
            if (onMark) {
                setText("");
            }
        }
        // The event still reaches EditText, so focus and cursor handling work as usual, even after
        // clearing.
        return super.onTouchEvent(event);
    }

    /**
     * A grey disc with a white cross.
     */
    private static class ClearMark extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The radius is half the shorter side, so the disc stays round in non-square bounds;
            // the cross arms reach 0.4r from the centre and are r/4 thick.
            float r = Math.min(b.width(), b.height()) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(r / 4);
            float d = r * 0.4f;
            canvas.drawLine(b.exactCenterX() - d, b.exactCenterY() - d, b.exactCenterX() + d, b.exactCenterY() + d, paint);
            canvas.drawLine(b.exactCenterX() - d, b.exactCenterY() + d, b.exactCenterX() + d, b.exactCenterY() - d, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
