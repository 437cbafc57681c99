/*
 * Holds one camera entry with its name, password and admin flag, plus a nested CloudMapBean with
 * its cloud file counts; all values move only through the getters and setters.
 */
package com.tornero.biz.customer.entities;

/**
 * A camera with cloud storage (cloudDevice rows).
 */
public class CloudDeviceBean {
    private int did;
    private String name;
    private String password;
    /**
     * An int flag, not a boolean, so callers compare it to a number.
     */
    private int isAdmin;
    /**
     * Null until setCloudMap runs, so code that reads the counts must check it first.
     */
    private CloudMapBean cloudMap;

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public CloudMapBean getCloudMap() {
        return cloudMap;
    }

    public void setCloudMap(CloudMapBean cloudMap) {
        this.cloudMap = cloudMap;
    }

    /**
     * How many pictures and videos the camera has in the cloud.
     */
    public static class CloudMapBean {
        private int picNumber;
        /**
         * Both counts stay 0 when their setters are never called.
         */
        private int videoNumber;

        public int getPicNumber() {
            return picNumber;
        }

        public void setPicNumber(int picNumber) {
            this.picNumber = picNumber;
        }

        public int getVideoNumber() {
            return videoNumber;
        }

        public void setVideoNumber(int videoNumber) {
            this.videoNumber = videoNumber;
        }
    }
}
