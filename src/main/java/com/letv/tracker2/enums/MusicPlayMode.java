/*
 * toString returns the lower-case id, e.g. "random", while valueOf still needs the name "RANDOM".
 */
package com.letv.tracker2.enums;

/**
 * Play mode of a music play.
 */
public enum MusicPlayMode {

    ORDER("order"),      //NON-NLS
    RANDOM("random"),    //NON-NLS
    SINGLE("single");    //NON-NLS

    private String id = "";

    private MusicPlayMode(String pid) {
        id = pid;
    }

    @Override
    public String toString() {
        return id;
    }
}
