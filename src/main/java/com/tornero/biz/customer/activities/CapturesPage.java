/*
 * Hosts a zxing CaptureFragment that scans a QR code with the camera, or decodes one from an image
 * picked from storage, and returns the decoded text to the caller before finishing. Both paths end
 * in analyzeResult, so the caller gets RESULT_OK either way and must read result_type to tell
 * success (1) from failure (2). The flash button flips isFlashOn and passes the new value to
 * CodeUtils.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.utils.UriUtils;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class CapturesPage extends BaseActivity implements View.OnClickListener{

    /**
     * 打开相册
     */
    private static final int REQUEST_IMAGE = 1002;
    private ImageView flash,fileqr;
    private boolean isFlashOn;
    /**
     * Callback for camera scans; onActivityResult repeats the same success and failure mapping for
     * picked images.
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            analyzeResult(result,1);
        }

        @Override
        public void onAnalyzeFailed() {
            analyzeResult("",2);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_scan_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setTitle(R.string.store_qr);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        flash= findViewById(R.id.flash);
        fileqr=findViewById(R.id.fileqr);
        flash.setOnClickListener(this);
        fileqr.setOnClickListener(this);

        // 必须传入参数,改为自己的布局文件
        CaptureFragment captureFragment = new CaptureFragment();
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // The camera layout id travels in the fragment's arguments; both it and the callback are
        // set before the fragment is added to fl_my_container.
        CodeUtils.setFragmentArgs(captureFragment, R.layout.layout_my_camera);

        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
    }

    /**
     * 处理二维码扫描结果
     */
    private void analyzeResult(String result,int resultSuccess) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("result_type",resultSuccess);
        bundle.putString("result_string", result);
        resultIntent.putExtras(bundle);
        this.setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fileqr:
                //图片扫描
                 Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                 intent.setType("image/*");
                startActivityForResult(intent, REQUEST_IMAGE);
                break;
                //闪光按钮
            case R.id.flash:
                toggleFlash();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE:

                // When no data comes back, nothing is decoded and the scanner page stays open.
                if (data != null) {
                    Uri uri = data.getData();
                    try {

                        // The content Uri is turned into a file path before decoding. Any
                        // exception here is only printed, which leaves the page open without a
                        // result.
                        CodeUtils.analyzeBitmap(UriUtils.getRealPathFromUri(this, uri), new CodeUtils.AnalyzeCallback() {
                            @Override
                            public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                                analyzeResult(result,1);
                            }

                            @Override
                            public void onAnalyzeFailed() {
                                analyzeResult("",2);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void toggleFlash() {
        // The state is flipped before the icon and the light are updated, so both follow the new
        // value; the field starts false, so the first tap turns the light on.
        isFlashOn = !isFlashOn;
        flash.setImageResource(isFlashOn ? R.mipmap.ic_light_off_pressed : R.mipmap.ic_light_off_normal);
        CodeUtils.isLightEnable(isFlashOn);

    }
}
