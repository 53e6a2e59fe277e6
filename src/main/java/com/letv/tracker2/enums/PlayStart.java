package com.letv.tracker2.enums;

/**
 * How a play started.
 */
public enum PlayStart {

    AUTO("auto"),
    USER("user");

    private String id = "";

    private PlayStart(String pid) {
        id = pid;
    }

    @Override
    public String toString() {
        return id;
    }
}
