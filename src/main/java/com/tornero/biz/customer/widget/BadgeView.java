package com.tornero.biz.customer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * 数字角标
 * A count badge drawn over the top-right corner of its target view. It sits in the overlay of the
 * target's parent, so the target and the layout around it are left as they are, and setting the
 * same target again (as a recycled list row does on every bind) only moves the badge.
 */
public class BadgeView extends TextView {

    private boolean hideOnNull = true;
    // left, top, right, bottom, in dp
    private int[] badgeMargin = new int[4];
    private View targetView;
    private ViewGroup hostParent;

    private final View.OnLayoutChangeListener targetLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            attachToParent();
            placeBadge();
        }
    };

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding(dip2px(5), dip2px(1), dip2px(5), dip2px(1));
        setMinWidth(dip2px(16));
        setMinHeight(dip2px(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dip2px(8));
        setBackground(background);
        updateVisibility();
    }

    /**
     * With hideOnNull set, an empty text or a count of 0 hides the badge.
     */
    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        updateVisibility();
    }

    /**
     * Margins in dp between the badge and the target's edges. The badge keeps to the top-right
     * corner; where the margins leave it too little room, the bottom and left margins win, so a
     * large bottom margin lifts the badge above the target's top edge.
     */
    public void setBadgeMargin(int leftDipMargin, int topDipMargin, int rightDipMargin, int bottomDipMargin) {
        badgeMargin = new int[]{leftDipMargin, topDipMargin, rightDipMargin, bottomDipMargin};
        placeBadge();
    }

    public void setTargetView(View target) {
        if (targetView != target) {
            if (targetView != null) {
                targetView.removeOnLayoutChangeListener(targetLayoutListener);
            }
            targetView = target;
            if (target != null) {
                target.addOnLayoutChangeListener(targetLayoutListener);
            }
        }
        attachToParent();
        placeBadge();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // TextView's constructor sets the text before this class's fields exist.
        if (badgeMargin != null) {
            updateVisibility();
            placeBadge();
        }
    }

    private void updateVisibility() {
        CharSequence text = getText();
        boolean hide = hideOnNull && (TextUtils.isEmpty(text) || isZero(text.toString()));
        setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private static boolean isZero(String text) {
        try {
            return Integer.parseInt(text.trim()) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Moves the badge into the overlay of the target's current parent.
     */
    private void attachToParent() {
        ViewParent parent = targetView == null ? null : targetView.getParent();
        ViewGroup newParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (newParent == hostParent) {
            return;
        }
        if (hostParent != null) {
            hostParent.getOverlay().remove(this);
        }
        hostParent = newParent;
        if (hostParent != null) {
            hostParent.getOverlay().add(this);
        }
    }

    private void placeBadge() {
        if (targetView == null || hostParent == null) {
            return;
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int left = targetView.getRight() - dip2px(badgeMargin[2]) - width;
        left = Math.max(left, targetView.getLeft() + dip2px(badgeMargin[0]));
        int top = targetView.getTop() + dip2px(badgeMargin[1]);
        top = Math.min(top, targetView.getBottom() - dip2px(badgeMargin[3]) - height);
        layout(left, top, left + width, top + height);
        invalidate();
    }

    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
