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
import com.tornero.biz.customer.fragment.CloudBuReFragment;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;

public class CloudBuyRecordActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TextView tv_paying, tv_paid, tv_all;
    private ImageView mTabLineIv;
    private int offset = 0;// 动画图片偏移量
    private int currIndex = 0;// 当前页卡编号
    private int bmpW;// 动画图片宽度
    /**
     * Pages are kept in these fields so getItem returns the same instance for a position.
     */
    private CloudBuReFragment payingPage;
    private CloudBuReFragment paidPage;
    private CloudBuReFragment allPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_buy_record);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.purchase_records);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
        InitImage();
    }

    private void init() {
        viewPager = findViewById(R.id.viewpager);
        tv_paying = findViewById(R.id.tv_paying);
        tv_paid = findViewById(R.id.tv_paid);
        tv_all = findViewById(R.id.tv_all);
        mTabLineIv = findViewById(R.id.iv_scrollbar);

        ViewPageAdapter myAdapter = new ViewPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
        tv_paying.setOnClickListener(this);
        tv_paid.setOnClickListener(this);
        tv_all.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_paying:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_paid:
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_all:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    /**
     * 当ViewPager中页面的状态发生改变时调用
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageSelected(int i) {
            // one is the distance between tab centers: the gap on both sides plus the line width,
            // which equals one tab's width. With offset 120 and bmpW 100, one is 340, so moving
            // from tab 0 to tab 2 animates x from 0 to 680.
            int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

            // The start point uses currIndex before it is updated, so the line slides from the old
            // tab; the x values are added on top of the offset already set in the image matrix.
            Animation animation = new TranslateAnimation(currIndex * one, one * i, 0, 0);
            currIndex = i;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(200);
            mTabLineIv.startAnimation(animation);
            setTabTextColor(i);
        }
    }

    /**
     * The selected tab's label uses translucent_white and the other two use gray4; any position
     * other than 1 or 2 highlights the paying tab.
     */
    private void setTabTextColor(int position) {
        if (position == 1) {
            tv_paying.setTextColor(ContextCompat.getColor(this, R.color.gray4));
            tv_paid.setTextColor(ContextCompat.getColor(this, R.color.translucent_white));
            tv_all.setTextColor(ContextCompat.getColor(this, R.color.gray4));
        } else if (position == 2) {
            tv_paying.setTextColor(ContextCompat.getColor(this, R.color.gray4));
            tv_paid.setTextColor(ContextCompat.getColor(this, R.color.gray4));
            tv_all.setTextColor(ContextCompat.getColor(this, R.color.translucent_white));
        } else {
            tv_paying.setTextColor(ContextCompat.getColor(this, R.color.translucent_white));
            tv_paid.setTextColor(ContextCompat.getColor(this, R.color.gray4));
            tv_all.setTextColor(ContextCompat.getColor(this, R.color.gray4));
        }
    }

    class ViewPageAdapter extends FragmentPagerAdapter {
        ViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Position picks the filter: 1 gives "PAID", 2 gives an empty filter for all records, and
         * 0 or any other value gives "PAYING".
         */
        @Override
        public Fragment getItem(int position) {
            CloudBuReFragment fragment;
            switch (position) {
                case 1:
                    if (paidPage == null) {
                        paidPage = CloudBuReFragment.newInstance("PAID");
                    }

                    fragment = paidPage;
                    break;
                case 2:
                    if (allPage == null) {
                        allPage = CloudBuReFragment.newInstance("");
                    }
                    fragment = allPage;
                    break;
                default:
                    if (payingPage == null) {
                        payingPage = CloudBuReFragment.newInstance("PAYING");
                    }

                    fragment = payingPage;
                    break;
            }
            return fragment;
        }
    }

    public void InitImage() {
        bmpW = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_line).getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        int margin = QMUIDisplayHelper.dpToPx(20);   //计算margin值
        // Centers the line within the first tab, since each tab is (screenW - margin) / 3 wide.
        // For a 1080 px screen, a 60 px margin and a 100 px line: (1020 / 3 - 100) / 2 = 120.
        offset = ((screenW - margin) / 3 - bmpW) / 2;   // 计算偏移量

        Matrix matrix = new Matrix();
        // This starting translation puts the line under the first tab before any animation runs.
        matrix.postTranslate(offset, 0);
        mTabLineIv.setImageMatrix(matrix);// 设置动画初始位置
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
