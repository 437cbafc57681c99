/*
 * Small working replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which
 * can't be had here: Maven Central doesn't serve it. Only the members this app calls, written from
 * its callers. It hosts the content given in the layout and, when the content can scroll no further,
 * lets it be pulled down to refresh or up to load more: past the header's (or footer's) height a
 * release calls the listener and a spinner stays until finishRefresh() / finishLoadMore().
 * autoRefresh() does the same without a pull. Header and footer are plain spinners, no text.
 */
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;
    // the content moves half as far as the finger
    private static final float DRAG_RATE = 0.5f;

    private final ProgressBar header;
    private final ProgressBar footer;
    // height of the band the header or footer shows in; a pull this far triggers
    private final int bandHeight;
    private final int spinnerSize;
    private final int touchSlop;

    private OnRefreshListener refreshListener;
    private OnRefreshLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private boolean noMoreData;
    private int state = IDLE;
    private float offset;
    private ValueAnimator animator;

    private float downY;
    private float dragStartY;
    // +1 while pulling down (refresh), -1 while pulling up (load more), 0 otherwise
    private int dragDirection;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        bandHeight = (int) (60 * density);
        spinnerSize = (int) (32 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new ProgressBar(context);
        footer = new ProgressBar(context);
        addView(header);
        addView(footer);
        setOffset(0);
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    /**
     * The footer here shows no "no more data" line, so there is nothing to follow the content.
     */
    @Override
    public void setEnableFooterFollowWhenLoadFinished(boolean enabled) {
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        refreshListener = listener;
        loadMoreListener = listener;
    }

    @Override
    public void finishRefresh() {
        finishRefresh(true);
    }

    /**
     * Success or not, the header goes away; there is no text to tell them apart.
     */
    @Override
    public void finishRefresh(boolean success) {
        finish(REFRESHING);
    }

    @Override
    public void finishLoadMore() {
        finishLoadMore(true);
    }

    @Override
    public void finishLoadMore(boolean success) {
        // The success flag is ignored here too, whereas the library's classic footer shows a
        // failure line when it is false; this plain spinner just slides away either way.
        finish(LOADING);
    }

    private void finish(int busyState) {
        if (state == busyState) {
            state = IDLE;
            animateTo(0);
        }
    }

    @Override
    public void autoRefresh() {
        if (state == IDLE) {
            startRefresh();
        }
    }

    private void startRefresh() {
        state = REFRESHING;
        animateTo(bandHeight);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        state = LOADING;
        animateTo(-bandHeight);
        loadMoreListener.onLoadMore(this);
    }

    private boolean canLoadMore() {
        return enableLoadMore && !noMoreData && loadMoreListener != null;
    }

    /**
     * Drags are found only by intercepting touch events here; unlike the library, this layout
     * takes no part in nested scrolling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (state != IDLE) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragDirection = 0;
                break;
        }
        return dragDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != IDLE) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0) {
                    checkDragStart(ev.getY());
                }
                if (dragDirection != 0) {
                    float pulled = (ev.getY() - dragStartY) * DRAG_RATE * dragDirection;
                    // The pull is capped at twice the band height, while the library's default cap
                    // is 2.5 header heights.
                    setOffset(dragDirection * Math.max(0, Math.min(pulled, 2 * bandHeight)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (released && dragDirection > 0 && offset >= bandHeight) {
                    startRefresh();
                } else if (released && dragDirection < 0 && -offset >= bandHeight) {
                    startLoadMore();
                } else {
                    animateTo(0);
                }
                dragDirection = 0;
                return true;
        }
        return true;
    }

    /**
     * A drag starts once the finger has moved past the touch slop towards an end the content can't
     * scroll past.
     */
    private void checkDragStart(float y) {
        float dy = y - downY;
        if (dy > touchSlop && !canContentScroll(-1)) {
            dragDirection = 1;
            dragStartY = downY + touchSlop;
        } else if (dy < -touchSlop && canLoadMore() && !canContentScroll(1)) {
            dragDirection = -1;
            dragStartY = downY - touchSlop;
        }
    }

    private boolean canContentScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer && canScroll(child, direction)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canScroll(View view, int direction) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        if (offset == target) {
            return;
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Moves the content and the header/footer band by the given distance; positive pulls down.
     */
    private void setOffset(float value) {
        offset = value;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(value);
        }
        header.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
        footer.setVisibility(value < 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer && child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }
        int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The content fills the layout.
        int contentWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int contentHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        int spinner = MeasureSpec.makeMeasureSpec(spinnerSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == header || child == footer) {
                child.measure(spinner, spinner);
            } else if (child.getVisibility() != GONE) {
                child.measure(contentWidth, contentHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int spinnerLeft = (width - spinnerSize) / 2;
        int spinnerTop = (bandHeight - spinnerSize) / 2;
        // Header and footer wait just outside the top and bottom edges.
        header.layout(spinnerLeft, spinnerTop - bandHeight, spinnerLeft + spinnerSize, spinnerTop - bandHeight + spinnerSize);
        footer.layout(spinnerLeft, height + spinnerTop, spinnerLeft + spinnerSize, height + spinnerTop + spinnerSize);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer && child.getVisibility() != GONE) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}
