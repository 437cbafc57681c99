/*
 * Shows local photos and videos as two pages of a ViewPager, with tappable tab labels and an image
 * indicator that slides under the selected tab. Tapping a label selects its page. Any page change,
 * whether by tap or by swipe, reaches MyOnPageChangeListener, which animates the indicator from
 * the tab stored in currIndex to the new one and recolours the labels. InitImage runs once in
 * onCreate to work out the indicator width and offset that every later animation relies on.
 */
package com.tornero.biz.customer.activities;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.fragment.BaseFragment;
import com.tornero.biz.customer.fragment.FileListPage;
import com.tornero.biz.customer.fragment.VideoFragment;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;

public class LocalStorageActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;

    /**
     * Each fragment is created at most once and kept in these fields, so getItem returns the same
     * instance whenever it is called again for that page.
     */
    private VideoFragment videoFileListPage;
    private FileListPage photoFileListPage;

    private TextView tv_photo, tv_video;
    private ImageView mTabLineIv;
    /**
     * Index of the tab the indicator currently sits under. It is the start point of the next slide
     * animation.
     */
    private int currIndex;
    /**
     * Width in pixels of the ic_line bitmap. It is set by InitImage and used to work out the width
     * of a tab slot.
     */
    private int bmpW;
    private int offset;   // offset of the tab indicator line

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_storage);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.local_storage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // init must run first, because InitImage places mTabLineIv, which init looks up.
        init();
        InitImage();

    }

    private void init() {
        viewPager = findViewById(R.id.viewpager);
        tv_photo = findViewById(R.id.tv_photo);
        tv_video = findViewById(R.id.tv_video);
        mTabLineIv = findViewById(R.id.iv_scrollbar);

        ViewPageAdapter myAdapter = new ViewPageAdapter(getSupportFragmentManager());

        viewPager.setAdapter(myAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());

        tv_photo.setOnClickListener(this);
        tv_video.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Fixed two-page adapter: position 1 is the video page and every other position is the photo
     * page.
     */
    class ViewPageAdapter extends FragmentPagerAdapter {

        ViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            switch (position) {
                // Page indices must match onClick (0 photo, 1 video) and setTabTextColor.
                case 1:
                    if (videoFileListPage == null) {
                        videoFileListPage = VideoFragment.newInstance("video");
                    }
                    fragment = videoFileListPage;
                    break;
                default://0
                    if (photoFileListPage == null) {
                        photoFileListPage = FileListPage.newInstance("photo");
                    }
                    fragment = photoFileListPage;
                    break;
            }
            return fragment;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_photo:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_video:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            // one is the width of a single tab slot, offset + bitmap + offset. For example, with a
            // screen width of 1080, padding of 60 and bmpW of 100, offset is 205 and one is 510,
            // so moving from tab 0 to tab 1 slides the indicator from x 0 to x 510.
            int one = offset * 2 + bmpW;
            animation = new TranslateAnimation(one * currIndex, one * position, 0, 0);
            // currIndex is updated only after the animation's start point has been taken from the
            // old value.
            currIndex = position;
            animation.setDuration(200);
            // A TranslateAnimation does not move the view itself, so fillAfter keeps the indicator
            // drawn at its end position once the 200 ms slide finishes.
            animation.setFillAfter(true);
            mTabLineIv.startAnimation(animation);
            setTabTextColor(position);
        }
    }

    private void setTabTextColor(int position) {
        // Position 1 (video) and position 0 (photo) swap the two colours, so the selected tab
        // always gets translucent_white.
        if (position == 1) {
            tv_photo.setTextColor(ContextCompat.getColor(this, R.color.gray4));
            tv_video.setTextColor(ContextCompat.getColor(this, R.color.translucent_white));
        } else {
            tv_photo.setTextColor(ContextCompat.getColor(this, R.color.translucent_white));
            tv_video.setTextColor(ContextCompat.getColor(this, R.color.gray4));
        }

    }

    public void InitImage() {// initialize the tab indicator

        // The bitmap is decoded only to read its width.
        bmpW = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_line).getWidth();// indicator image width
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// screen width
        int padding = QMUIDisplayHelper.dpToPx(20);
        // The screen width minus 20dp is split into two tab slots, and offset is the gap on each
        // side that centres the bitmap within one slot.
        offset = (((screenW - padding) / 2) - bmpW) / 2; // compute the offset
        Matrix matrix = new Matrix();
        // Moves the indicator image right by offset, so it starts centred under the first tab.
        matrix.postTranslate(offset, 0);
        mTabLineIv.setImageMatrix(matrix);// set the initial indicator position
    }
}
