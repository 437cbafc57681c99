/*
 * Carries the banner answer as a status code and a list of picture strings, which stay 0 and null
 * until the setters fill them.
 */
package com.tornero.biz.customer.entities;

import java.util.List;

/**
 * The banner pictures (advertisement answer).
 */
public class AdPictureBean {
    private int code;
    private List<String> list;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }
}
