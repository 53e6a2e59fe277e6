/*
 * toString returns the lower-case id, e.g. "fhd", while valueOf still needs "FHD".
 */
package com.letv.tracker2.enums;

/**
 * Bit stream of a video play.
 */
public enum StreamType {

    SD("sd"),      //NON-NLS
    HD("hd"),      //NON-NLS
    FHD("fhd");    //NON-NLS

    private String id = "";

    private StreamType(String pid) {
        id = pid;
    }

    @Override
    public String toString() {
        return id;
    }
}
