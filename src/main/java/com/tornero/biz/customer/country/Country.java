package com.tornero.biz.customer.country;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A country with its calling code, as the country picker lists it and hands it back (as JSON).
 */
public class Country implements PyEntity {
    public int code;
    public String name;
    public String locale;

    public Country(int code, String name, String locale) {
        this.code = code;
        this.name = name;
        this.locale = locale;
    }

    /**
     * The country of an ISO 3166 region code such as "CN", or null when it has no calling code.
     */
    public static Country fromRegion(String region) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
        if (code == 0) {
            return null;
        }
        return new Country(code, new Locale("", region).getDisplayCountry(), region.toUpperCase(Locale.US));
    }

    /**
     * Every country that has a calling code, named in the phone's language.
     */
    public static ArrayList<Country> getAll() {
        ArrayList<Country> countries = new ArrayList<>();
        for (String region : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            countries.add(fromRegion(region));
        }
        return countries;
    }

    public static Country fromJson(String json) {
        JSONObject object = JSONObject.parseObject(json);
        return new Country(object.getIntValue("code"), object.getString("name"), object.getString("locale"));
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("name", name);
        object.put("locale", locale);
        return object.toJSONString();
    }

    @NonNull
    @Override
    public String getPinyin() {
        return PinyinUtil.getPingYin(name);
    }
}
