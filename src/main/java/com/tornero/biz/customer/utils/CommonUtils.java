/*
 * Static helpers with no state of their own. They cover password rules built from five regexes, an
 * 11-digit mobile number pattern, system language normalised to zh or en, a translationY
 * animation, and starting DownloadService for an APK. They also find running services, check for a
 * phone call and wake the screen. downloadApk relies on isServiceRunning so a second
 * DownloadService start is not made while one is listed. The language helpers can store their
 * result under key_language through PreferenceUtil.
 */
package com.tornero.biz.customer.utils;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.View;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.MainApplication;
import com.tornero.biz.customer.update.DownloadService;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    public static final String password_reg_1 = "^.*[a-zA-Z]+.*$"; //-1 至少包含一个英文字母
    public static final String password_reg_2 = "^.*[0-9]+.*$"; //-2 至少包含一个数字
    /**
     * Matches when the string holds at least one character from the bracketed set. The '/'
     * characters sit inside the set as literal members, so a slash alone satisfies this rule. \\-
     * reaches the regex as \- so the hyphen is literal and not a range.
     */
    public static final String password_reg_3 = "^.*[" +
            "/^" +
            "/$" +
            "/." +
            "//" +
            ",;:'!@#%&\\-—_" +
            "/" +
            "*" +
            "/" +
            "|" +
            "/" +
            "?" +
            "/+" +
            "/(" +
            "/)" +
            "/[" +
            "/]" +
            "/{" +
            "/}" +
            "]+.*$"; //-3 至少包含一个特殊字符
    public static final String password_reg_4 = "^.{8,}$"; //-4 长度至少8位
    public static final String password_reg_5 = "^.*[\\s]+.*$"; //-5 禁止空白字符


    /**
     * Looks for DOWNLOAD_PATH + md5 + ".apk" and accepts it only when its byte length equals
     * filesize; the content is never hashed.
     */
    public static boolean isApkExist(long filesize, String md5) {
        boolean exists = false;
        File file = new File(AppConsts.DOWNLOAD_PATH + md5 + ".apk");
        exists = file.exists();
        if (exists) {
            // Only the size is compared. Example: a cached 1024-byte file with filesize 2048
            // returns false, and any file of exactly 2048 bytes under that name returns true.
            exists = file.length() == filesize;
        }
        return exists;
    }

    /**
     * The four positive rules must all match and rule 5 must not. Example: "abc12345!" passes
     * (letter, digit, '!', 9 chars, no space), while "abc 1234!" fails on the space. A null
     * argument throws NullPointerException.
     */
    public static boolean isCorrectPassword(String editable) {
        if (editable.matches(password_reg_1)
                && editable.matches(password_reg_2)
                && editable.matches(password_reg_3)
                && editable.matches(password_reg_4)
                && !editable.matches(password_reg_5)) {
            return true;
        }
        return false;
    }

    public static void RequestPermission(Activity activity, String[] permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }

    /*
         *  验证手机格式
         */
    public static boolean isChinaMobile(String mobiles) {
        // Requires exactly 11 digits: 1, then 3/5/8 with any digit, or 14[5-9], 16[56], 17[3-8] or
        // 19[89], then 8 more. Example: 13812345678 passes and 12012345678 fails. Null or empty
        // input returns false without compiling the pattern.
        String NETWORK = "^[1](([358][\\d])|([4][56789])|([6][56])|([7][345678])|([9][89]))[\\d]{8}$";
        boolean state = false;
        if (!TextUtils.isEmpty(mobiles)) {
            Pattern p = Pattern.compile(NETWORK);
            Matcher m = p.matcher(mobiles);
            state = m.matches();
        }
        return state;
    }

    public static String getLanguageCode(Context context) {
        final Locale currentLocale;
        // On API 24 and later this takes the first entry of the default locale list; older
        // versions read the locale from the resources configuration.
        if (Build.VERSION.SDK_INT >= 24) {
            currentLocale = LocaleList.getDefault().get(0);
        } else {
            currentLocale = context.getResources().getConfiguration().locale;
        }

        return currentLocale.getLanguage();
    }

    public static String getAdjustLanguageCode(Context context) {
        return getAdjustLanguageCode(context, true);
    }

    public static String getAdjustLanguageCode(Context context, boolean isSave) {
        String languageCode = getLanguageCode(context);
        // Only the language part is compared, so every Chinese variant gives zh. Any other
        // language, e.g. fr, becomes en.
        if (!"zh".equals(languageCode) && !"en".equals(languageCode)) {
            languageCode = "en";
        }
        if (isSave) {
            // Each saving call overwrites key_language. The one-argument overload always saves.
            PreferenceUtil.getInstance().putShareData("key_language", languageCode);
        }
        return languageCode;
    }

    public static void upRoad(View view, float roadHegit) {
        ObjectAnimator objectAnimator = new ObjectAnimator();
        // Single-value ofFloat starts from the view's current translationY and moves to roadHegit
        // over the 500 ms set below.
        objectAnimator = ObjectAnimator.ofFloat(view , "translationY" , roadHegit);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    public static void downloadApk(Activity mcontext, String download_url, String md5 , long mFileSize) {
        // The application context is used for the lookup. If DownloadService is already listed,
        // only the trying_download toast is shown and no intent is sent.
        boolean isServiceRunning = isServiceRunning(MainApplication.getInstance().getApplicationContext(), DownloadService.class);

        if(!isServiceRunning){
            isApkExist(mFileSize , md5);
            ToastUtil.showLongToast(mcontext , R.string.background_download);
            // URL, md5 and size reach DownloadService as extras under the Constant keys.
            Intent intent = new Intent(mcontext, DownloadService.class);
            intent.putExtra(Constant.APK_DOWNLOAD_URL, download_url);
            intent.putExtra(Constant.APK_MD5, md5);
            intent.putExtra(Constant.APK_FILESIZE, mFileSize);
            if(!isServiceRunning){
                mcontext.startService(intent);
            }
        }else{
            ToastUtil.showLongToast(mcontext , R.string.trying_download);
        }
    }

    public static boolean isServiceRunning(Context context, Class<? extends Service> targetServiceClass) {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries and compares fully qualified class names,
        // stopping at the first match. On newer platform versions this list holds only the
        // caller's own services.
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> iterator = list.iterator();
        while (iterator.hasNext()){
            ActivityManager.RunningServiceInfo runningServiceInfo = iterator.next();
            ComponentName service = runningServiceInfo.service;
            String className = service.getClassName();
            if(className.equals(targetServiceClass.getName())){
                isServiceRunning = true;
                break;
            }
        }
        return isServiceRunning;
    }

    public static boolean phoneIsInUse(Context context){
        boolean phoneInUseFlag = false;
        // Returns false below API 21 or without READ_PHONE_STATE, so false does not prove that no
        // call is active.
        if ((Build.VERSION.SDK_INT >= 21)
                && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)) {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            phoneInUseFlag = tm.isInCall();
        }
        return phoneInUseFlag;
    }

    /**
     * 唤醒屏幕并解锁；若屏幕已处于交互状态则不做操作。返回调用前屏幕是否处于交互状态
     */
    public static boolean wakeUpAndUnlock(Context context){
        boolean isInteractive = false;
        // Below API 20 nothing is done and false is returned.
        if(Build.VERSION.SDK_INT >= 20){
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isInteractive = powerManager.isInteractive();
            if(!isInteractive){
                KeyguardManager.KeyguardLock km = ((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("unLock");
                //解锁屏幕锁屏 
                km.disableKeyguard();
                //申请WakeLock
                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. Releasing right away means
                // the lock only triggers the wake and does not keep the screen on.
                wl.acquire();
                //释放 
                wl.release();
            }
        }
        return isInteractive;
    }

}
