/*
 * toString returns the lower-case id, so string concatenation gives "official", while valueOf
 * still needs "OFFICIAL".
 */
package com.letv.tracker2.enums;

/**
 * App market channels.
 */
public enum AppStore {

    OFFICIAL("official"),          //NON-NLS
    THIRD_PARTY("third_party");    //NON-NLS

    private String id = "";

    private AppStore(String pid) {
        id = pid;
    }

    @Override
    public String toString() {
        return id;
    }
}
