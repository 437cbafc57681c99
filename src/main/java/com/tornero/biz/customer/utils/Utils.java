package com.tornero.biz.customer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tornero.biz.customer.country.Country;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Account checks (phone, e-mail, the resend timer), the password digest and a few phone queries.
 */
public class Utils {
    /**
     * A new verification code may be asked for this long after the last one was sent.
     */
    public static final long VERIFY_CODE_INTERVAL = 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * Lower-case hex MD5 of the UTF-8 text, as the cloud expects passwords.
     */
    public static String md5(String text) {
        return Md5Utils.getBytesMD5(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The phone's country: the SIM's, else the network's, else the language setting's.
     */
    public static Country getCountryZipCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(region) && tm != null) {
            region = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return getCountryZipCode(context, region);
    }

    public static Country getCountryZipCode(Context context, String region) {
        if (TextUtils.isEmpty(region)) {
            return null;
        }
        return Country.fromRegion(region);
    }

    /**
     * Whether number (with its "+code" in front) is a valid phone number of a country with that
     * calling code.
     */
    public static boolean isPhoneNumberValid(Context context, String number, String countryCode) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
            return util.isValidNumber(util.parse(number, region));
        } catch (NumberParseException | NumberFormatException e) {
            return false;
        }
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /**
     * True when no code was sent to this account in the last minute, so a new one may be asked for.
     */
    public static boolean isStartTimer(String account) {
        long sent = PreferenceUtil.getInstance().getLongShareData(account);
        return System.currentTimeMillis() - sent >= VERIFY_CODE_INTERVAL;
    }

    /**
     * The bullet cameras (model BCAMERA-...), which detect motion on the picture instead of by PIR.
     */
    public static boolean isGun(String model) {
        return model != null && model.startsWith("BCAMERA");
    }

    public static boolean isApplicationAvilible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWeChatAppInstalled(Context context) {
        return isApplicationAvilible(context, "com.tencent.mm");
    }

    /**
     * Opens the location settings, where the user can switch location on.
     */
    public static void openGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
