/*
 * Holds one camera of the account with its credentials, model, ids, admin flag, online state,
 * cloud switch and unread count, all through plain getters and setters; because it is
 * Serializable, it can be written to a cache or put into an Intent or Bundle.
 */
package com.tornero.biz.customer.entities;

import java.io.Serializable;

/**
 * A camera in the account's device list (deviceList rows); also cached and handed between screens.
 */
public class DeviceInfo implements Serializable {
    /**
     * did is a String here, while CloudDeviceBean and RootBean.Root carry it as an int. No
     * serialVersionUID is declared, so adding or changing fields changes the computed one, and
     * copies serialized before the change fail to read back.
     */
    private String did;
    private String name;
    private String password;
    private String model;
    private String id;
    private int isAdmin;
    private int isOnline;
    private int cloudSwitch;
    private int unReadCount;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public int getCloudSwitch() {
        return cloudSwitch;
    }

    public void setCloudSwitch(int cloudSwitch) {
        this.cloudSwitch = cloudSwitch;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }
}
