package com.letv.tracker2.enums;

/**
 * Result of an event.
 */
public enum EventResult {

    SUCCESS("success"),
    FAIL("fail");

    private String id = "";

    private EventResult(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
