/*
 * Shows short or long centered toasts from a resource id or a string, reusing one shared static
 * Toast. Each public method calls a getToast overload to create or update that instance and then
 * shows it. The resource-id overload resolves the string and passes it to the string overload, so
 * later calls update the same toast instead of creating new ones.
 */
package com.tornero.biz.customer.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * toast提示框工具类
 */

public class ToastUtil {
    /**
     * Created on the first call with that caller's Context and then kept; gravity is set only at
     * creation.
     */
    private static Toast toast = null;

    /**
     * 短时间显示Toast
     */
    public static void showShortToast(Context context, int resId) {
        getToast(context, resId, Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.show();
        }

    }

    /**
     * 短时间显示String
     */
    public static void showShortToastByString(Context context, String hint) {
        getToast(context, hint, Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 长时间显示Toast
     */
    public static void showLongToast(Context context, int resId) {
        getToast(context, resId, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 长时间显示String
     */
    public static void showLongToastByString(Context context, String hint) {
        getToast(context, hint, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    private static void getToast(Context context, String hint, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, hint, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            // An existing toast keeps its first Context and centered gravity; only the text and
            // the duration change.
            toast.setText(hint);
            toast.setDuration(duration);
        }
    }

    private static void getToast(Context context, int resId, int duration) {
        getToast(context, context.getString(resId), duration);
    }
}
