/*
 * Two outcomes, each with a lower-case id read through getId, e.g. FAIL gives "fail".
 */
package com.letv.tracker2.enums;

/**
 * Result of an event.
 */
public enum EventResult {

    SUCCESS("success"),    //NON-NLS
    FAIL("fail");          //NON-NLS

    private String id = "";

    private EventResult(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
