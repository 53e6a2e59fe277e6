package com.letv.tracker2.enums;

/**
 * What triggered the data.
 */
public enum TriggerSourceType {

    USER("user"),
    PUSH("push"),
    SYSTEM("system");

    private String id = "";

    private TriggerSourceType(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
