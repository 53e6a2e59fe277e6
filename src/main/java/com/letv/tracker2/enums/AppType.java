/*
 * Each constant carries the id used as an app id. isExsited checks a string against these ids, so
 * "video" passes and "VIDEO" fails.
 */
package com.letv.tracker2.enums;

/**
 * Predefined apps.
 */
public enum AppType {

    VIDEO("video"),    //NON-NLS
    MUSIC("music");    //NON-NLS

    private String id = "";

    private AppType(String pid) {
        id = pid;
    }

    public String getAppId() {
        return id;
    }

    /**
     * Matching is exact and case-sensitive; null returns false.
     */
    public static boolean isExsited(String sid) {
        for (AppType item : AppType.values()) {
            if (item.getAppId().equals(sid))
                return true;
        }
        return false;
    }
}
