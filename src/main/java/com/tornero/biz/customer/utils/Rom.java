/*
 * Detects the vendor ROM by probing system properties in a fixed order (MIUI, EMUI, OPPO, then
 * Vivo) and takes the first one that is set. The answer is worked out on the first call and kept
 * in a static field, so every is... check after that is only a string compare.
 */
package com.tornero.biz.customer.utils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells which vendor ROM the phone runs, from the system properties each vendor sets.
 */
public class Rom {
    public static final String ROM_MIUI = "MIUI";
    public static final String ROM_EMUI = "EMUI";
    public static final String ROM_OPPO = "OPPO";
    public static final String ROM_VIVO = "VIVO";

    private static String sName;

    public static boolean isEmui() {
        return ROM_EMUI.equals(getName());
    }

    public static boolean isMiui() {
        return ROM_MIUI.equals(getName());
    }

    public static boolean isOppo() {
        return ROM_OPPO.equals(getName());
    }

    public static boolean isVivo() {
        return ROM_VIVO.equals(getName());
    }

    /**
     * The ROM's name, or the upper-case manufacturer when the ROM is none of the four.
     */
    public static String getName() {
        if (sName == null) {
            if (!TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))) {
                sName = ROM_MIUI;
            } else if (!TextUtils.isEmpty(getProp("ro.build.version.emui"))) {
                sName = ROM_EMUI;
            } else if (!TextUtils.isEmpty(getProp("ro.build.version.opporom"))) {
                sName = ROM_OPPO;
            } else if (!TextUtils.isEmpty(getProp("ro.vivo.os.version"))) {
                sName = ROM_VIVO;
            } else {
                // String.valueOf turns a null manufacturer into "null" so toUpperCase cannot fail;
                // the upper case lets a match still happen, e.g. an OPPO phone without the opporom
                // property gives "OPPO", equal to ROM_OPPO.
                sName = String.valueOf(Build.MANUFACTURER).toUpperCase();
            }
        }
        return sName;
    }

    private static String getProp(String key) {
        try {
            // SystemProperties is not open to apps, so it is reached by reflection; any failure,
            // such as a missing class or method, gives null, which getName treats as an unset
            // property.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
