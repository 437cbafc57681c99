/*
 * Builds the app's storage paths once, at class load, under the external storage root. For
 * example, with a root of /storage/emulated/0, LOG_PATH is /storage/emulated/0/VideoLan/Log/.
 * Every path ends with a separator so file names can be appended directly.
 */
package com.tornero.biz.customer.utils;

import android.os.Environment;

import java.io.File;

public class AppConsts {
    public static final String APP_MAIN_PATH = "VideoLan";
    /**
     * External storage root path
     */
    public static final String SDCARD_PATH = Environment
            .getExternalStorageDirectory().getPath() + File.separator;
    /**
     * APP Data Path
     */
    public static final String APP_PATH = SDCARD_PATH + APP_MAIN_PATH
            + File.separator;
    public static final String LOG_PATH = APP_PATH + "Log" + File.separator;
    public static final String CAPTURE_PATH = APP_PATH + "photo"
            + File.separator;
    public static final String VIDEO_PATH = APP_PATH + "video" + File.separator;
    public static final String DOWNLOAD_PATH = APP_PATH + "download" + File.separator;
    /**
     * Evaluates to 15000.
     */
    public static final int TIME_NEXT_CONNECT = 15 * 1000;
}
