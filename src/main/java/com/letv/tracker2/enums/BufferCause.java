package com.letv.tracker2.enums;

/**
 * Why a play buffers.
 */
public enum BufferCause {

    START("start"),
    DRAG("drag"),
    NETWORK("network");

    private String id = "";

    private BufferCause(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
