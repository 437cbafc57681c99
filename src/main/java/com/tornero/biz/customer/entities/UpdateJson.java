/*
 * Public-field holder with int version and mode, URL, text, size and md5.
 */
package com.tornero.biz.customer.entities;

public class UpdateJson {
    public int version;
    public int updateMode;
    public String appUrl;
    public String dsp;
    public long fileSize;
    public String md5;
}
