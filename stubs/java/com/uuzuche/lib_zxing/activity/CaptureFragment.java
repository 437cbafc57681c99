/*
 * Plain stand-in for lib_zxing's CaptureFragment (com.uuzuche.lib_zxing), which can't be had here:
 * Maven Central doesn't serve lib_zxing. Written from its caller (CapturesPage). The live camera
 * preview and scanning are a device and are not rebuilt: this fragment only shows the layout given
 * through CodeUtils.setFragmentArgs and holds the callback a scan would report to. No camera is
 * opened, so no scan happens and the callback is never called from here; picking an image file
 * (CodeUtils.analyzeBitmap) is the working way to read a code.
 */
package com.uuzuche.lib_zxing.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CaptureFragment extends Fragment {

    private CodeUtils.AnalyzeCallback analyzeCallback;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(CodeUtils.LAYOUT_ID), container, false);
    }
}
