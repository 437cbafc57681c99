/*
 * Builds a self-turning picture carousel from a ViewPager and a row of dots stacked in one
 * FrameLayout. Entries passed to update() are kept, and showImages() turns each one into a page
 * view through the image loader and a matching dot, so pages and dots always have the same count.
 * A single Runnable, posted on the view's own queue, moves on one page every three seconds and
 * posts itself again. Every path that may restart it removes it first, so at most one is queued.
 * Touch, window attach and detach pause or resume that loop.
 */
package com.tornero.biz.customer.widget.Banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图
 * A ViewPager of pictures that turns to the next one every few seconds, with a row of dots that
 * marks the picture shown. The image loader makes each page's view and loads its picture.
 * Nothing shows until start(); update() replaces the pictures.
 */
public class Banner extends FrameLayout {

    /**
     * Milliseconds between page turns, used both for the first turn and for each repost.
     */
    private static final long DELAY_TIME = 3000;

    /**
     * The entries as given to update(), kept even before start() so that start() can show them.
     */
    private final List<Object> imageUrls = new ArrayList<>();
    private final List<View> imageViews = new ArrayList<>();
    private final ViewPager viewPager;
    private final LinearLayout indicator;
    private ImageLoaderInterface imageLoader;
    private boolean started;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = imageViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // After an update every page is made again.
            return POSITION_NONE;
        }
    };

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            // With one page or none there is nothing to turn to, so the loop ends without posting
            // again. With three pages the order is 0, 1, 2, then (2 + 1) % 3 = 0 wraps back to the
            // first.
            if (imageViews.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size());
                postDelayed(this, DELAY_TIME);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = dip2px(8);
        addView(indicator, params);
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /**
     * Shows the pictures given so far and starts turning them.
     */
    public void start() {
        started = true;
        showImages();
    }

    /**
     * Replaces the pictures; each entry is handed to the image loader as it is.
     */
    public void update(List<?> imageUrls) {
        this.imageUrls.clear();
        if (imageUrls != null) {
            this.imageUrls.addAll(imageUrls);
        }
        if (started) {
            showImages();
        }
    }

    @SuppressWarnings("unchecked")
    private void showImages() {
        removeCallbacks(turnPage);
        imageViews.clear();
        indicator.removeAllViews();
        // Without a loader no page or dot is made, so the banner stays empty even when it has
        // entries.
        if (imageLoader != null) {
            for (Object url : imageUrls) {
                View view = imageLoader.createImageView(getContext());
                imageLoader.displayImage(getContext(), url, view);
                imageViews.add(view);
                View dot = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dip2px(6), dip2px(6));
                params.setMargins(dip2px(3), 0, dip2px(3), 0);
                indicator.addView(dot, params);
            }
        }
        adapter.notifyDataSetChanged();
        // Back to the first page without animation, matching the dot marked just below.
        viewPager.setCurrentItem(0, false);
        // A single picture shows no dots, as it never turns.
        indicator.setVisibility(imageViews.size() > 1 ? VISIBLE : GONE);
        markDot(0);
        startAutoPlay();
    }

    private void markDot(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            // Each dot gets a fresh drawable: white for the page shown, half-transparent white for
            // the rest, and a 1-pixel grey edge on all of them.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
            dot.setStroke(1, Color.GRAY);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private void startAutoPlay() {
        removeCallbacks(turnPage);
        // Runs only after start() and with at least two pages; removing first keeps a second copy
        // of the loop from being queued.
        if (started && imageViews.size() > 1) {
            postDelayed(turnPage, DELAY_TIME);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The pictures hold still while a finger is on them.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A press stops the loop; lifting or cancelling the touch restarts the full
            // three-second wait rather than resuming the old one.
            removeCallbacks(turnPage);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the loop again when the banner comes back into a window, since detaching stopped
        // it.
        startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to pixels, rounded to the nearest: at density 2.75, 6 dp gives 16.5 + 0.5 = 17,
     * and 3 dp gives 8.25 + 0.5 = 8.75, truncated to 8.
     */
    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
