/*
 * Keeps the version string as given. hasRequiredFields is true only for a non-null, non-empty
 * string. toString returns that same string, so it can return null.
 */
package com.letv.tracker2.msg.bean;

import java.io.Serializable;

/**
 * A version, given as one string such as "1.2.3". Reports measure their size by Java
 * serialization, so this class is Serializable.
 */
public class Version implements Serializable {

    /**
     * A fixed id keeps Java serialization from computing one from the shape of the class.
     */
    private static final long serialVersionUID = 1L;

    private String version;
    private int major;
    private int minor;
    private int patch;
    private String build;

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public String getBuild() {
        return build;
    }

    /**
     * @return true once a non-empty version string is set
     */
    public boolean hasRequiredFields() {
        return version != null && !version.isEmpty();
    }

    @Override
    public String toString() {
        return version;
    }
}
