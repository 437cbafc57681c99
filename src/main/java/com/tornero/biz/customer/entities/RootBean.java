/*
 * Wraps one camera's state one level down, so readers call getRoot() and then the Root getters;
 * getRoot() returns null until setRoot runs.
 */
package com.tornero.biz.customer.entities;

/**
 * An item of getDeviceStatus's list.
 */
public class RootBean {
    private Root root;

    public Root getRoot() {
        return root;
    }

    public void setRoot(Root root) {
        this.root = root;
    }

    /**
     * A camera's state: online (0 offline, 1 online, 2 asleep) and its unread messages.
     */
    public static class Root {
        private int did;
        /**
         * A plain int; values other than 0, 1 and 2 are not rejected here.
         */
        private int online;
        /**
         * Stays 0 when it is never set.
         */
        private int unReadCount;

        public int getDid() {
            return did;
        }

        public void setDid(int did) {
            this.did = did;
        }

        public int getOnline() {
            return online;
        }

        public void setOnline(int online) {
            this.online = online;
        }

        public int getUnReadCount() {
            return unReadCount;
        }

        public void setUnReadCount(int unReadCount) {
            this.unReadCount = unReadCount;
        }
    }
}
