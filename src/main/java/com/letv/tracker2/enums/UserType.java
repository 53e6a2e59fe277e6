/*
 * getId and toString both return the lower-case id, e.g. "vip"; valueOf still needs "VIP".
 */
package com.letv.tracker2.enums;

/**
 * Type of the user of a video play.
 */
public enum UserType {

    NORMAL("normal"),    //NON-NLS
    VIP("vip");          //NON-NLS

    private String id = "";

    private UserType(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
