/*
 * Models a named group of sites, each site a WebDetail with a code, a display name and an active
 * flag. Values are set and read through plain accessors with no checks.
 */
package com.zalsalio.oldfix.entity;

import java.util.List;

/**
 * A group of sites from the site list.
 */
public class WebSitEntity {
    private String displayName;
    /**
     * Null until setSiteLists is called, so a caller must check before iterating.
     */
    private List<WebDetail> siteLists;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<WebDetail> getSiteLists() {
        return siteLists;
    }

    public void setSiteLists(List<WebDetail> siteLists) {
        this.siteLists = siteLists;
    }

    /**
     * One site in a group; active starts false.
     */
    public static class WebDetail {
        private String code;
        private String displayName;
        private boolean active;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
