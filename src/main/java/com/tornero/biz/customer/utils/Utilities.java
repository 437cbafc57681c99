package com.tornero.biz.customer.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * File, time and app helpers of the media, message and cloud screens.
 */
public class Utilities {

    /**
     * Whole days from start to end, both "yyyy-MM-dd" (a time after the day is ignored); 0 when
     * either can't be read.
     */
    public static int daysBetween(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            long ms = format.parse(end).getTime() - format.parse(start).getTime();
            return (int) TimeUnit.MILLISECONDS.toDays(ms);
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The picture at path, scaled down to at most 1024 pixels a side.
     */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > 1024 || options.outHeight / sample > 1024) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The first frame of the video at path, or null when it can't be read.
     */
    public static Bitmap getVideoThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    public static int getPackageCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * True when none of the app's screens is in the foreground.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * Every snapshot (.jpg) in the capture folders, or null when there are none.
     */
    public static ArrayList<String> loadPhotoList() {
        return loadFiles(AppConsts.CAPTURE_PATH, ".jpg");
    }

    /**
     * Every recording (.mp4) in the video folders, or null when there are none.
     */
    public static ArrayList<String> loadVideoList() {
        return loadFiles(AppConsts.VIDEO_PATH, ".mp4");
    }

    private static ArrayList<String> loadFiles(String root, String suffix) {
        ArrayList<String> paths = new ArrayList<>();
        File[] days = new File(root).listFiles();
        if (days != null) {
            for (File day : days) {
                File[] files = day.isDirectory() ? day.listFiles() : new File[]{day};
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(suffix)) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        }
        return paths.isEmpty() ? null : paths;
    }

    /**
     * Saves the picture as a .jpg in the capture folder of today and tells the gallery of it.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        File dir = new File(AppConsts.CAPTURE_PATH + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Seconds as "hh:mm:ss" (the video list shows "00:00:00" for a clip it can't read).
     */
    public static String secToTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * A time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * A time's day as "yyyy-MM-dd".
     */
    public static String formatDateTime2(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }
}
