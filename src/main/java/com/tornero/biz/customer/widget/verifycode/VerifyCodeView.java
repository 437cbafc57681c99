/*
 * The transparent EditText holds the code. Each change to it passes through its TextWatcher into
 * showDigits, which copies one character into each box, gives filled boxes a darker border and
 * reports to the listener whether the code is complete. setText follows the same path, so a code
 * set from outside fills the boxes and fires the listener just as typing does. The EditText is
 * added after the row of boxes, so it lies on top and receives the touches.
 */
package com.tornero.biz.customer.widget.verifycode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 验证码输入框
 * Six boxes, each showing one digit of the code. The digits are typed into one EditText that lies
 * transparent over the boxes, so a tap anywhere on them focuses it.
 */
public class VerifyCodeView extends FrameLayout {

    /**
     * Sets both the number of boxes and the EditText's length limit, so changing it changes both
     * together.
     */
    private static final int MAX = 6;

    private final EditText editText;
    private final TextView[] textViews = new TextView[MAX];
    private InputCompleteListener inputCompleteListener;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout boxes = new LinearLayout(context);
        boxes.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < MAX; i++) {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView.setTextColor(Color.BLACK);
            textView.setBackground(boxBackground(false));
            // Width 0 with weight 1 shares the row equally among the six boxes; each box is 44dp
            // tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dip2px(44), 1f);
            params.setMargins(dip2px(4), 0, dip2px(4), 0);
            boxes.addView(textView, params);
            textViews[i] = textView;
        }
        addView(boxes, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setBackgroundColor(Color.TRANSPARENT);
        // With transparent text and background and no cursor, only the boxes are visible.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.setPadding(0, 0, 0, 0);
        // The number input type brings up the numeric keypad for typing.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the text at six characters, so showDigits never receives more characters than there
        // are boxes.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX)});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, deletions included, so removing a digit empties its box
                // again.
                showDigits(s.toString());
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Fills the boxes and tells the listener whether all six digits are there.
     */
    private void showDigits(String content) {
        for (int i = 0; i < MAX; i++) {
            // Boxes past the text's length are blanked: "123" fills boxes 0 to 2 and clears boxes
            // 3 to 5.
            boolean filled = i < content.length();
            textViews[i].setText(filled ? String.valueOf(content.charAt(i)) : "");
            // Each call builds a fresh background: a filled box gets a dark grey border, an empty
            // box a light grey one.
            textViews[i].setBackground(boxBackground(filled));
        }
        if (inputCompleteListener != null) {
            // Every change fires exactly one of the two callbacks, so invalidContent also fires
            // for partial or emptied input.
            if (content.length() == MAX) {
                inputCompleteListener.inputComplete();
            } else {
                inputCompleteListener.invalidContent();
            }
        }
    }

    /**
     * Replaces the code, e.g. with one read from an SMS; a text of six digits completes the input.
     */
    public void setText(String text) {
        editText.setText(text);
        // Moves the cursor to the end, so further typing appends after the digits that were set.
        editText.setSelection(editText.length());
    }

    public String getEditContent() {
        return editText.getText().toString();
    }

    public void setInputCompleteListener(InputCompleteListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
    }

    private GradientDrawable boxBackground(boolean filled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dip2px(4));
        drawable.setStroke(dip2px(1), filled ? Color.DKGRAY : Color.LTGRAY);
        return drawable;
    }

    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounded to nearest: 44dp at density 1.5 gives 66.5, which
        // truncates to 66.
        return (int) (dpValue * scale + 0.5f);
    }

    public interface InputCompleteListener {
        /**
         * All six digits are entered.
         */
        void inputComplete();

        /**
         * The code changed and has fewer than six digits.
         */
        void invalidContent();
    }
}
