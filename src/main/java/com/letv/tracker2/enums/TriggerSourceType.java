/*
 * Each source carries a lower-case id read through getId, e.g. PUSH gives "push".
 */
package com.letv.tracker2.enums;

/**
 * What triggered the data.
 */
public enum TriggerSourceType {

    USER("user"),        //NON-NLS
    PUSH("push"),        //NON-NLS
    SYSTEM("system");    //NON-NLS

    private String id = "";

    private TriggerSourceType(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
