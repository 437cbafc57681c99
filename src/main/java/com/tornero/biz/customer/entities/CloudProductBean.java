/*
 * Holds one cloud plan's price, period, file type and discount fields, plus a checked flag that
 * belongs to the screen rather than to the plan.
 */
package com.tornero.biz.customer.entities;

/**
 * A cloud storage plan (cloudProduct list); checked marks the one picked on screen.
 */
public class CloudProductBean {
    private int price_id;
    private double price;
    private int loop_day;
    private String file_type;
    /**
     * An int flag compared as a number; discount_price is a separate double kept next to price.
     */
    private int isDiscount;
    private double discount_price;
    /**
     * Starts false on each new object, and nothing here unchecks the other items, so keeping only
     * one plan checked is up to the caller.
     */
    private boolean checked;

    public int getPrice_id() {
        return price_id;
    }

    public void setPrice_id(int price_id) {
        this.price_id = price_id;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getLoop_day() {
        return loop_day;
    }

    public void setLoop_day(int loop_day) {
        this.loop_day = loop_day;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public int getIsDiscount() {
        return isDiscount;
    }

    public void setIsDiscount(int isDiscount) {
        this.isDiscount = isDiscount;
    }

    public double getDiscount_price() {
        return discount_price;
    }

    public void setDiscount_price(double discount_price) {
        this.discount_price = discount_price;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
