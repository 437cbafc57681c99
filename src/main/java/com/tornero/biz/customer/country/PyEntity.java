/*
 * Contract for pinyin-indexed items: implementers must return non-null pinyin text.
 */
package com.tornero.biz.customer.country;

import android.support.annotation.NonNull;

/**
 * 需要根据拼音索引的类需要继承该类
 */

public interface PyEntity {
    @NonNull
    String getPinyin();
}
