/*
 * onStartCommand reads the URL, MD5 and expected size from the intent and moves the work to a new
 * thread, which keeps the network call off the main thread. The thread either finds the file
 * already there through CommonUtils.isApkExist or downloads it. It installs only when one of those
 * succeeds, then stops the service for that start.
 */
package com.tornero.biz.customer.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.Constant;
import com.tornero.biz.customer.utils.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an app update in the background to AppConsts.DOWNLOAD_PATH + md5 + ".apk" (unless a
 * file of the right size is there already), then opens the installer on it.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra(Constant.APK_DOWNLOAD_URL);
        final String md5 = intent.getStringExtra(Constant.APK_MD5);
        final long fileSize = intent.getLongExtra(Constant.APK_FILESIZE, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = new File(AppConsts.DOWNLOAD_PATH + md5 + ".apk");
                // The || skips the download when isApkExist is true. Otherwise the saved byte
                // count must equal fileSize exactly, and the -1 of a failed download never does.
                if (CommonUtils.isApkExist(fileSize, md5) || download(url, apk) == fileSize) {
                    install(apk);
                }
                // stopSelf(startId) ends the service only if no later start has arrived, so
                // overlapping downloads each finish.
                stopSelf(startId);
            }
        }).start();
        // A killed service is not restarted, so an interrupted download is not resumed.
        return START_NOT_STICKY;
    }

    /**
     * Saves url to file; returns the number of bytes saved, or -1 when the download failed.
     */
    private long download(String url, File file) {
        file.getParentFile().mkdirs();
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute();
             InputStream in = response.body().byteStream();
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            return total;
        } catch (IOException e) {
            Log.e(TAG, "download failed: " + url, e);
            // Deletes the partial file so that a later check cannot take it for a finished one.
            file.delete();
            return -1;
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(UriUtils.getUri(this, apk), "application/vnd.android.package-archive");
        // NEW_TASK is required to start an activity from a service, and the read grant lets the
        // installer open the URI that UriUtils returned.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
