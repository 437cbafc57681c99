/*
 * Stores one purchase record field for field through plain getters and setters, with no checks and
 * no conversions.
 */
package com.tornero.biz.customer.entities;

/**
 * A purchase record (billRecord rows).
 */
public class CloudBuyRecordBean {
    private int billId;
    /**
     * A double, so amounts such as 0.1 are not held exactly; round when formatting for display.
     */
    private double money;
    /**
     * An int here, while DeviceInfo keeps did as a String.
     */
    private int did;
    private int priceId;
    /**
     * loopDay and days are separate ints; nothing in this class ties one to the other.
     */
    private int loopDay;
    private String fileType;
    /**
     * Kept as the server's text and never parsed in this class, as are fileType and createTime.
     */
    private String payStatus;
    private int days;
    private String createTime;

    public int getBillId() {
        return billId;
    }

    public void setBillId(int billId) {
        this.billId = billId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public int getPriceId() {
        return priceId;
    }

    public void setPriceId(int priceId) {
        this.priceId = priceId;
    }

    public int getLoopDay() {
        return loopDay;
    }

    public void setLoopDay(int loopDay) {
        this.loopDay = loopDay;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
