/*
 * Each constant's id equals its name, and isExsited compares exactly, so "auid" matches a reserved
 * key while "Auid" does not.
 */
package com.letv.tracker2.enums;

/**
 * Reserved property keys; free-form props with these names get an "ERR:" prefix.
 */
public enum Key {

    networkType("networkType"),     //NON-NLS
    auid("auid");                   //NON-NLS

    private String keyId = "";

    private Key(String kid) {
        keyId = kid;
    }

    public String getKeyId() {
        return keyId;
    }

    /**
     * Matching is exact and case-sensitive; null returns false.
     */
    public static boolean isExsited(String skey) {
        for (Key item : Key.values()) {
            if (item.getKeyId().equals(skey))
                return true;
        }
        return false;
    }
}
