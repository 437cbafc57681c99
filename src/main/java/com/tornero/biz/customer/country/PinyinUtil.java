/*
 * Converts text to pinyin with syllables joined without a separator; on any exception it prints
 * the stack trace and returns an empty string.
 */
package com.tornero.biz.customer.country;

import com.github.promeg.pinyinhelper.Pinyin;

/**
 * 拼音相关工具类
 */

public class PinyinUtil {
    public static String getPingYin(String inputString) {
       String pingyins = "";
        try {
            pingyins = Pinyin.toPinyin(inputString, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pingyins;
    }
}
