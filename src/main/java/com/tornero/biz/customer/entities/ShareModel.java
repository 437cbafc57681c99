package com.tornero.biz.customer.entities;

/**
 * An account a camera is shared with (getDeviceBinder rows).
 */
public class ShareModel {
    private String phonenumber;

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }
}
