/*
 * Each cause carries a lower-case id read through getId, e.g. SOURCE gives "source".
 */
package com.letv.tracker2.enums;

/**
 * Why a play failed.
 */
public enum FailedCause {

    NETWORK("network"),    //NON-NLS
    DECODE("decode"),      //NON-NLS
    SOURCE("source");      //NON-NLS

    private String id = "";

    private FailedCause(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
