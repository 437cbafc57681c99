/*
 * Holds one cloud video's name, URL, size and snapshot string through plain getters and setters.
 */
package com.tornero.biz.customer.entities;

/**
 * A cloud video (cloudFile "video" items); size is in bytes.
 */
public class VideoBean {
    private String name;
    private String url;
    /**
     * An int, so the largest size it can hold is 2,147,483,647 bytes, just under 2 GiB.
     */
    private int size;
    /**
     * A string that stays null until it is set.
     */
    private String snapShot;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getSnapShot() {
        return snapShot;
    }

    public void setSnapShot(String snapShot) {
        this.snapShot = snapShot;
    }
}
