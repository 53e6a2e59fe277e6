/*
 * Each constant holds an app id read through getId. isExsited checks a string against these ids,
 * so "launcher" matches and "Launcher" doesn't.
 */
package com.letv.tracker2.enums;

/**
 * Predefined LeUI apps.
 */
public enum LeUIApp {

    LAUNCHER("launcher"),    //NON-NLS
    SETTINGS("settings");    //NON-NLS

    private String id = "";

    private LeUIApp(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }

    /**
     * Matching is exact and case-sensitive; null returns false.
     */
    public static boolean isExsited(String sid) {
        for (LeUIApp item : LeUIApp.values()) {
            if (item.getId().equals(sid))
                return true;
        }
        return false;
    }
}
