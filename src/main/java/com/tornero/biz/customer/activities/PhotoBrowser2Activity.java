/*
 * Shows a list of image file paths as swipeable full-screen pages and lets the user share or
 * delete the current one. The paths come from the intent, and initDatas builds one PinchImageView
 * per path into viewList, which MyViewPagerAdapter serves to the ViewPager. dataList, viewList and
 * index are shared by the adapter, the page listener and the button handlers: the two lists must
 * keep the same length and order, and index tracks the page on screen. Deleting removes the file,
 * both list entries and the page, then moves to a neighbouring photo or closes the screen when
 * none is left.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.utils.UriUtils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.PinchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoBrowser2Activity extends BaseActivity {

    /**
     * Each page is the ImageView itself, so isViewFromObject compares by identity, and
     * instantiateItem and destroyItem just add it to or remove it from the container.
     */
    class MyViewPagerAdapter extends PagerAdapter {
        @Override
        public int getItemPosition(Object object) {
            // 重写这个方法，如果增加了页面，在viewPager调用 notifyDataSetChanged时候，会刷新每一个page
            int index = viewList.indexOf(object);
            // A view no longer in viewList was deleted, and POSITION_NONE tells the pager to drop
            // its page.
            if (index == -1) {
                index = POSITION_NONE;
            }
            return index;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = viewList.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList.get(position));
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Removing the adapter and setting it again makes the pager rebuild every page from the
         * shortened list. The position comes back unchanged, and the caller picks the page to show
         * afterwards.
         */
        int removeView(ViewPager pager, int position) {
            pager.setAdapter(null);
            viewList.remove(position);
            pager.setAdapter(this);
            return position;
        }
    }

    private boolean showMenu;
    private List<String> dataList;
    /**
     * Position of the page on screen; share and delete use it to pick the path in dataList.
     */
    private int index;
    /**
     * Holds one view per path, in the same order as dataList, so each removal must hit both lists
     * at the same position.
     */
    private ArrayList<ImageView> viewList = new ArrayList<>();
    private ViewPager container;
    private RelativeLayout bottomMenu;
    private ImageButton shareButton, infoButton, delButton;
    private TextView title;
    private MyViewPagerAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_photo_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.page_photo_browser);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
        initSettings();
        initUi();
    }

    private void initSettings() {
        showMenu = true;
        // initSettings must run before initUi, since initDatas reads dataList; index defaults to
        // the first photo.
        index = getIntent().getIntExtra("index", 0);
        dataList = getIntent().getStringArrayListExtra("imgs");
    }

    private void initUi() {
        initDatas();
        bottomMenu = findViewById(R.id.bottomMenu);
        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The current file is shared through a Uri built by UriUtils, offered in a chooser
                // for image targets.
                Uri uri = UriUtils.getUri(PhotoBrowser2Activity.this, new File(dataList.get(index)));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
            }
        });
        infoButton = findViewById(R.id.info);
        infoButton.setVisibility(View.INVISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        delButton = findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final File file = new File(dataList.get(index));
                new CustomDialog(PhotoBrowser2Activity.this)
                        .setContentText(getResources().getString(R.string.delete) + file.getName())
                        .setConfirmText(android.R.string.ok).setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        // The lists and pages change only when the file was really deleted;
                        // otherwise nothing moves.
                        if (file.delete()) {
                            dataList.remove(index);
                            int removeIndex = adapter.removeView(container, index);
                            // With no photo left there is nothing to browse.
                            if (adapter.getCount() == 0) {
                                finishPage();
                                return;
                            }
                            // Deleting the last page moves to the new last page; at any other
                            // position, the next photo now sits there. Example: with 5 photos,
                            // deleting index 4 shows index 3 as "4/4", while deleting index 1
                            // shows the former third photo as "2/4".
                            if (removeIndex == adapter.getCount()) {
                                removeIndex = adapter.getCount() - 1;
                            }
                            // The pager may report no page change, so index is set here.
                            index = removeIndex;
                            container.setCurrentItem(removeIndex, true);
                            title.setText(String.format(Locale.getDefault(),"%d/%d", (removeIndex+1) , adapter.getCount()));
                        }
                    }
                }).setCancelText(android.R.string.cancel).show();
            }
        });

        // The field is bound to the same title view onCreate set, and the "n/m" counter written
        // below replaces that heading.
        title = findViewById(R.id.title);

        adapter = new MyViewPagerAdapter();
        container = findViewById(R.id.container);
        container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                index = position;
                // The counter is one-based, so page 0 of 3 reads "1/3".
                title.setText(String.format(Locale.getDefault(),"%d/%d", (position+1), dataList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        container.setAdapter(adapter);
        container.setCurrentItem(index);
        title.setText(String.format(Locale.getDefault(),"%d/%d",(index+1), dataList.size()));
    }

    private void initDatas() {
        for (int i = 0; i < dataList.size(); i++) {
            PinchImageView full_image = new PinchImageView(this);
            full_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu = !showMenu;
                    if (showMenu) {
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            full_image.setLayoutParams(params);
            // FIT_XY stretches each image to fill the page; a path that fails to load shows the
            // ic_no_image placeholder.
            full_image.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(this).load(dataList.get(i)).error(R.mipmap.ic_no_image).into(full_image);
            viewList.add(full_image);
        }
    }

    /**
     * top菜单动画绘制 y轴方向上移动距离
     */
    private TranslateAnimation moveViewInY(float fromYValue, float toYValue) {
        // fromYValue and toYValue are fractions of the view's own height, so going from 0 to -1
        // slides the view up by its full height over 300 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromYValue, Animation.RELATIVE_TO_SELF, toYValue
        );

        translateAnimation.setDuration(300L);

        return translateAnimation;
    }


    @Override
    public void onBackPressed() {
        // Back and the toolbar arrow both leave through finishPage, so the fade transition is used
        // either way.
        finishPage();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishPage();
        return super.onSupportNavigateUp();
    }

    private void finishPage() {
        finish();
        // Called right after finish so the fade replaces the default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
