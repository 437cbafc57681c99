/*
 * init remembers the previous default handler and installs this one. On a crash, uncaughtException
 * writes crash-yyyyMMdd-HHmmss.log, with the package, device model and API level on the first line
 * and the stack trace below. It then calls the saved handler.
 */
package com.tornero.biz.customer.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack of an uncaught exception to a file under AppConsts.LOG_PATH, then hands the
 * exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // Skips a second registration, which would otherwise save this handler as its own
        // predecessor and make the chain call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File dir = new File(AppConsts.LOG_PATH);
        try {
            dir.mkdirs();
            // Two crashes in the same second get the same name, and FileWriter then overwrites the
            // earlier file.
            try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")))) {
                pw.println(mContext.getPackageName() + " " + Build.MODEL + " API " + Build.VERSION.SDK_INT);
                ex.printStackTrace(pw);
            }
        } catch (Exception e) {
            // A failure to write is only logged, so the exception still reaches the previous
            // handler.
            Log.e(TAG, "cannot write the crash log", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
