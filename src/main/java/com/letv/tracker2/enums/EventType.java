/*
 * Each constant holds an event id. isExsited tells whether a string is one of them, so "click"
 * passes and "Click" does not.
 */
package com.letv.tracker2.enums;

/**
 * Predefined events.
 */
public enum EventType {

    CLICK("click"),    //NON-NLS
    SHOW("show");      //NON-NLS

    private String id = "";

    private EventType(String pid) {
        id = pid;
    }

    public String getEventId() {
        return id;
    }

    /**
     * Matching is exact and case-sensitive; null returns false.
     */
    public static boolean isExsited(String sid) {
        for (EventType item : EventType.values()) {
            if (item.getEventId().equals(sid))
                return true;
        }
        return false;
    }
}
