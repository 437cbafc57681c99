/*
 * Shows a device's cloud files in two swipeable tabs, photos in page 0 and videos in page 1, each
 * backed by a fragment built from the device number, password and admin flag passed in the
 * launching intent. Tapping a tab label or swiping both end in the page-change listener, which
 * slides the line image under the chosen tab and swaps the two labels' colours. The line's start
 * offset and step size are computed once in InitImage and shared with the listener through the
 * offset and bmpW fields, so init must run before InitImage, since InitImage needs mTabLineIv.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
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
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.fragment.BaseFragment;
import com.tornero.biz.customer.fragment.CloudFileListFragment;
import com.tornero.biz.customer.fragment.CloudVideoFragment;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;

import java.util.Locale;

public class CloudFileActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "MainActivity";

    private ViewPager viewPager;// 对应的viewPager

    private CloudFileListFragment photoFileList;// Tab1
    private CloudVideoFragment videoFileList;// Tab2


    /**
     * These three intent values are handed unchanged to both tab fragments when the adapter first
     * builds them.
     */
    private int isAdmin;
    private int devNum;
    private String devPwd;


    /**
     * 界面控件
     */
    private TextView tv_photo, tv_video;

    /**
     * Tab的那个引导线
     */
    private ImageView mTabLineIv;

    /**
     * ViewPager的当前选中页
     */
    private int currIndex;

    /**
     * 动画图片偏移量
     */
    private int offset;
    /**
     * 动画图片宽度
     */
    private int bmpW;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_file);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        Intent intent = getIntent();
        // A missing devNum or isAdmin extra falls back to 0; a missing devPwd stays null.
        devNum = intent.getIntExtra("devNum", 0);
        devPwd = intent.getStringExtra("devPwd");
        isAdmin = intent.getIntExtra("isAdmin", 0);

        TextView textView = findViewById(R.id.title);
        // The title string's format takes the device number, so the heading names the device being
        // browsed.
        textView.setText(String.format(Locale.getDefault(), getString(R.string.cloud_storage2), devNum));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // init looks up mTabLineIv, and InitImage calls setImageMatrix on it, so swapping these
        // two calls would throw a NullPointerException.
        init();
        InitImage();
    }


    /**
     * 初始化动画
     */
    public void InitImage() {
        //初始化滚动条
        bmpW = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_line).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;

        int dp20 = QMUIDisplayHelper.dpToPx(20);
        // Each of the two tabs is half the screen width minus 20dp. For example, at 1080px wide
        // and density 3, dp20 is 60, so the tab width is (1080 - 60) / 2 = 510.
        screenW = (screenW - dp20) / 2;
        // This centres the line inside one tab. With a tab 510 wide and a line image 90 wide, the
        // offset is (510 - 90) / 2 = 210.
        offset = ((screenW - bmpW) / 2);// 计算偏移量
        Matrix matrix = new Matrix();
        // The matrix moves only the drawn image inside the ImageView, putting it under the first
        // tab. The page animation later translates the whole view on top of this start position.
        matrix.postTranslate(offset, 0);
        mTabLineIv.setImageMatrix(matrix);// 设置动画初始位置
    }


    /**
     * 初始化头标
     */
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

    /**
     * 头标点击监听
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_photo:
                // Changing the current item fires MyOnPageChangeListener.onPageSelected, which
                // moves the line and recolours the labels. Tapping the tab that is already shown
                // changes nothing.
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_video:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * 当页面滑动时，可以使用以下监听器监听页面的滑动事件，状态改变时的事件，以及页面切换 后的事件
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // one is the distance between the two tab centres: 2 * 210 + 90 = 510, which equals
            // one tab's width from the example in InitImage.
            int one = offset * 2 + bmpW;
            // The start position uses the old currIndex, so currIndex may only be updated after
            // the animation is built. Going from page 0 to page 1 slides from 0 to 510.
            TranslateAnimation animation = new TranslateAnimation(one * currIndex, one * position, 0, 0);
            currIndex = position;
            animation.setDuration(200);
            // Without fill-after the line would snap back to page 0's spot when the 200ms
            // animation ends.
            animation.setFillAfter(true);
            mTabLineIv.startAnimation(animation);
            setTabTextColor(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    class ViewPageAdapter extends FragmentPagerAdapter {

        public ViewPageAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            // The count is fixed at two, one page for each tab label.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {

            BaseFragment fragment;
            switch (position) {

                case 1:

                    // The fragments are kept in fields so later getItem calls for the same
                    // position hand back the same instance instead of building a new one.
                    if (videoFileList == null) {
                        videoFileList = CloudVideoFragment.newInstance("video", devNum, devPwd, isAdmin);
                    }
                    fragment = videoFileList;
                    break;

                case 0:
                // Any position other than 1 falls through to the photo list.
                default:
                    if (photoFileList == null) {
                        photoFileList = CloudFileListFragment.newInstance("photo", devNum, devPwd, isAdmin);
                    }
                    fragment = photoFileList;
                    break;
            }

            return fragment;
        }

    }


    private void setTabTextColor(int i) {
        // The label of the selected page gets translucent_white and the other label gets gray4.
        // Position 1 selects video, and any other value selects photo.
        if (i == 1) {
            tv_photo.setTextColor(ContextCompat.getColor(this, R.color.gray4));
            tv_video.setTextColor(ContextCompat.getColor(this, R.color.translucent_white));
        } else {

            tv_photo.setTextColor(ContextCompat.getColor(this, R.color.translucent_white));
            tv_video.setTextColor(ContextCompat.getColor(this, R.color.gray4));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity closes itself before the support library handles up navigation.
        finish();
        return super.onSupportNavigateUp();
    }

}
