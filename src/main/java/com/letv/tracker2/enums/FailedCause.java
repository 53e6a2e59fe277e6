package com.letv.tracker2.enums;

/**
 * Why a play failed.
 */
public enum FailedCause {

    NETWORK("network"),
    DECODE("decode"),
    SOURCE("source");

    private String id = "";

    private FailedCause(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
