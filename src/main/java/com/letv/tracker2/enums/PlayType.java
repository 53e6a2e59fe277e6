/*
 * Each type carries a lower-case id read through getId, e.g. LIVE gives "live".
 */
package com.letv.tracker2.enums;

/**
 * Type of a video play.
 */
public enum PlayType {

    VOD("vod"),      //NON-NLS
    LIVE("live");    //NON-NLS

    private String id = "";

    private PlayType(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
