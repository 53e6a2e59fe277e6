/*
 * Each way carries a lower-case id read through getId, e.g. KEY gives "key".
 */
package com.letv.tracker2.enums;

/**
 * How an operation was made.
 */
public enum Operation {

    CLICK("click"),    //NON-NLS
    DRAG("drag"),      //NON-NLS
    KEY("key");        //NON-NLS

    private String id = "";

    private Operation(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
