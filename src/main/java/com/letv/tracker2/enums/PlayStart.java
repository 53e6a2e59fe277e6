/*
 * toString gives the id, e.g. "auto", while valueOf needs "AUTO".
 */
package com.letv.tracker2.enums;

/**
 * How a play started.
 */
public enum PlayStart {

    AUTO("auto"),    //NON-NLS
    USER("user");    //NON-NLS

    private String id = "";

    private PlayStart(String pid) {
        id = pid;
    }

    @Override
    public String toString() {
        return id;
    }
}
