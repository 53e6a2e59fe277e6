/*
 * Each cause carries a lower-case id, e.g. DRAG has "drag", read through getId rather than name().
 */
package com.letv.tracker2.enums;

/**
 * Why a play buffers.
 */
public enum BufferCause {

    START("start"),        //NON-NLS
    DRAG("drag"),          //NON-NLS
    NETWORK("network");    //NON-NLS

    private String id = "";

    private BufferCause(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
