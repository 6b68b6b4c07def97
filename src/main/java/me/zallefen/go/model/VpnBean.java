/*
 * Wraps a list of VpnDetail server entries, each a mutable holder with plain getters and setters,
 * plus a ping value and a ping status. Callers store a list with setList and read the same list
 * back with getList.
 */
package me.zallefen.go.model;

import java.io.Serializable;
import java.util.List;

public class VpnBean implements Serializable {

    private List<VpnDetail> serverList;

    /**
     * Returns the stored reference itself, so changes made through it alter this bean's list; it
     * is null until setList is called.
     */
    public List<VpnDetail> getList() {
        return serverList;
    }

    public void setList(List<VpnDetail> serverList) {
        this.serverList = serverList;
    }

    public static class VpnDetail {

        /**
         * The three values that pingStatus is meant to hold; nothing in this class limits it to
         * them.
         */
        public final static int PING_NO = 0;
        public final static int PING_ING = 1;
        public final static int PING_ED = 2;
        private String ssurl;
        private String address_name;
        private String country;
        private int is_vip;
        private int server_id;
        /**
         * Both ping and pingStatus start at 0, and 0 equals PING_NO.
         */
        private int ping = 0;
        private int pingStatus;

        public void setSsurl(String ssurl) {
            this.ssurl = ssurl;
        }

        public String getSsurl() {
            return ssurl;
        }


        public void setServer_id(int server_id) {
            this.server_id = server_id;
        }

        public int getServer_id() {
            return server_id;
        }

        public void setIs_vip(int is_vip) {
            this.is_vip = is_vip;
        }

        public int getIs_vip() {
            return is_vip;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCountry() {
            return country;
        }

        public void setAddress_name(String address_name) {
            this.address_name = address_name;
        }

        public String getAddress_name() {
            return address_name;
        }

        public void setPing(int ping) {
            this.ping = ping;
        }

        public int getPing() {
            return ping;
        }

        /**
         * Stores any int as given, without checking it against the PING_ constants.
         */
        public void setPingStatus(int pingStatus) {
            this.pingStatus = pingStatus;
        }

        public int getPingStatus() {
            return pingStatus;
        }
    }

}
