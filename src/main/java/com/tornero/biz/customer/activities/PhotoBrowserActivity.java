/*
 * Shows a set of image files, passed as paths in the launching Intent, as swipeable full-screen
 * pages, with actions to share or delete the image on screen. initSettings reads the paths and
 * start position, initDatas decodes one image view per path, and initUi wires the buttons and
 * attaches MyViewPagerAdapter to the pager. The field index follows the visible page and picks the
 * file that share and delete act on. Deleting removes the file, the path and the view at that same
 * index, rebuilds the pager and moves to a neighbouring page, closing the screen once none remain.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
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

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.utils.UriUtils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.PinchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoBrowserActivity extends BaseActivity {
    private RelativeLayout bottomMenu;
    private ImageButton shareButton;
    private ImageButton infoButton;
    private ImageButton delButton;
    private TextView title;

    /**
     * Position of the page on screen, kept equal to the pager's current item and to the matching
     * slot in dataList; share and delete act on the file at this position.
     */
    private int index;
    private boolean showMenu;
    /**
     * One image view per path, in the same order as dataList; the adapter pages straight from this
     * list, so the two must be changed together at the same index.
     */
    private ArrayList<ImageView> viewList = new ArrayList<>();
    private ViewPager container;
    private MyViewPagerAdapter adapter;
    private List<String> dataList;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_photo_browser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.page_photo_browser);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initSettings must run before initUi, because initDatas and the title text read dataList
        // and index from the launching Intent.
        initSettings();
        initUi();
    }

    private void initSettings() {
        //默认bottomMenu是显示的
        showMenu = true;
        //从Intent获取传递过来的数据
        index = getIntent().getIntExtra("index", 0);
        // The "imgs" extra holds file system paths, each later opened with new File and
        // BitmapFactory.decodeFile.
        dataList = getIntent().getStringArrayListExtra("imgs");
    }

    private void initUi() {
        // Views are built before the adapter is attached, so getCount already counts every path
        // when the pager first lays out.
        initDatas();

        bottomMenu = findViewById(R.id.bottomMenu);

        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);
                // Shares the file behind the visible page, turned into a Uri by UriUtils; the
                // chooser title comes from the share string resource.
                Uri uri = UriUtils.getUri(PhotoBrowserActivity.this, new File(dataList.get(index)));
                share_intent.putExtra(Intent.EXTRA_STREAM, uri);

                share_intent.setType("image/*");
                startActivity(Intent.createChooser(share_intent, PhotoBrowserActivity.this.getResources().getString(R.string.share)));
            }
        });
        infoButton = findViewById(R.id.info);
        infoButton.setVisibility(View.INVISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        delButton = findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建文件对象
                final File file = new File(dataList.get(index));
                CustomDialog customDialog = new CustomDialog(PhotoBrowserActivity.this);
                customDialog.setContentText(getResources().getString(R.string.delete) + file.getName());
                customDialog.setConfirmText(android.R.string.ok);
                customDialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        // Lists and pages change only when the file is really gone; if delete
                        // returns false the confirm action leaves everything as it was.
                        if (file.delete()) {
                            // 文件删除成功
                            dataList.remove(index);
                            int pageIndex = adapter.removeView(container, index);
                            // With no image left there is nothing to browse.
                            if (adapter.getCount() == 0) {
                                finishPage();
                                return;
                            }
                            // Deleting the last page leaves pageIndex one past the end, so it
                            // steps back. Example: with 3 images and index 2 deleted, count
                            // becomes 2, pageIndex 2 becomes 1 and the title reads 2/2; deleting
                            // index 0 keeps pageIndex 0 and shows 1/2.
                            if (pageIndex == adapter.getCount()) {
                                pageIndex--;
                            }
                            // The pager may report no page change, so index is set here.
                            index = pageIndex;
                            container.setCurrentItem(pageIndex, true);
                            title.setText(String.format(Locale.getDefault(), "%d/%d", pageIndex + 1, adapter.getCount()));

                        }
                    }
                });
                customDialog.setCancelText(android.R.string.cancel);
                customDialog.show();
            }
        });

        title = findViewById(R.id.title);
        adapter = new MyViewPagerAdapter();
        //设置ViewPager
        container = findViewById(R.id.container);
        //添加View滑动监听
        container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            /**
             * 设置当前页面位置，并更新标题
             */
            @Override
            public void onPageSelected(int position) {
                index = position;
                // Title is 1-based over the current path count: position 0 of 5 shows 1/5.
                title.setText(String.format(Locale.getDefault(), "%d/%d", index + 1, dataList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });
        //绑定适配器
        container.setAdapter(adapter);
        //默认显示被启动时所点击的图片位置
        container.setCurrentItem(index);
        // Opens on the image tapped in the launching screen, with index 0 when the extra is
        // absent.
        title.setText(String.format(Locale.getDefault(), "%d/%d", index + 1, dataList.size()));
    }


    /**
     * 初始化图片数据
     */
    private void initDatas() {

        // Every bitmap is decoded here in full, up front, one view per path;
        // BitmapFactory.decodeFile returns null for a file it cannot read, which leaves that page
        // empty.
        for (int i = 0; i < dataList.size(); i++) {
            PinchImageView full_image = new PinchImageView(this);
            full_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showMenu = !showMenu;
                    if (showMenu) {
                    }
                }
            });
            LinearLayout.LayoutParams photoViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            full_image.setLayoutParams(photoViewParams);
            // FIT_XY stretches the bitmap to the view's full size in both directions without
            // keeping its aspect ratio.
            full_image.setScaleType(ImageView.ScaleType.FIT_XY);

            full_image.setImageBitmap(BitmapFactory.decodeFile(dataList.get(i)));

            viewList.add(full_image);
        }
    }

    /**
     * y轴平移动画设置
     */
    private TranslateAnimation moveViewInY(float fromYValue, float toYValue) {
        //params1~4是指定动画内容的相对于自身的坐标
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromYValue,
                Animation.RELATIVE_TO_SELF, toYValue);
        // Values are fractions of the view's own height: 0 to 1 slides it down by its full height,
        // 1 to 0 slides it back, each over 300 ms.
        translateAnimation.setDuration(300);
        return translateAnimation;
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar's up arrow both leave through finishPage, so both get the same fade
        // transition.
        finishPage();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishPage();
        return super.onSupportNavigateUp();
    }

    private void finishPage() {
        this.finish();
        // Called right after finish so the closing uses the platform fade animations in place of
        // the default one.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager where a page object now sits; an object no longer in viewList
            // returns POSITION_NONE so the pager drops it.
            int index = viewList.indexOf(object);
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
            // Looks the view up by position in viewList, which is why removeView detaches the
            // adapter before shrinking the list.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getCount() {

            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Page objects are the views themselves, so identity comparison is enough.
            return view == object;
        }

        int removeView(ViewPager pager, int position) {
            // Detaching first lets the pager tear down its pages while viewList still matches the
            // positions it used; re-attaching then rebuilds every page from the shortened list.
            // The position comes back unchanged and the caller chooses which page to show.
            pager.setAdapter(null);
            viewList.remove(position);
            pager.setAdapter(this);
            return position;
        }
    }


}
