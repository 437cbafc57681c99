/*
 * Holds one alarm message together with copies of its camera's password, admin flag, cloud switch
 * and model (the same kinds of values DeviceInfo holds) and a cloud picture path, all through
 * plain getters and setters.
 */
package com.tornero.biz.customer.entities;

/**
 * An alarm message of the message centre (msgList rows); time is in epoch seconds.
 */
public class NewsBean {
    /**
     * The message id is an int, while deviceId is text.
     */
    private int id;
    private String deviceId;
    private String name;
    private String type;
    /**
     * A plain int; this class defines no values for it.
     */
    private int status;
    /**
     * Text, so converting it needs Long.parseLong and, for millisecond APIs such as Date, a
     * multiplication by 1000: "1500000000" becomes 1500000000000.
     */
    private String time;
    private String password;
    private int isAdmin;
    private int cloudSwitch;
    private String model;
    private String cloudPicPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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

    public int getCloudSwitch() {
        return cloudSwitch;
    }

    public void setCloudSwitch(int cloudSwitch) {
        this.cloudSwitch = cloudSwitch;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCloudPicPath() {
        return cloudPicPath;
    }

    public void setCloudPicPath(String cloudPicPath) {
        this.cloudPicPath = cloudPicPath;
    }
}
