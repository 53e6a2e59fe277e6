/*
 * Mutable description of the operating system. The Version is a final, eagerly built object that
 * callers fill in place. Type, branch and baseband are plain fields that stay null until set, and
 * root defaults to false.
 */
package com.letv.tracker.env;

import com.letv.tracker2.msg.bean.Version;

/**
 * The operating system: type, version, release branch, baseband version and root state.
 */
public class OS {

    public enum Type {
        Android
    }

    private Type type;
    private final Version version = new Version();
    private String releaseBranch;
    private String baseBandVersion;
    /**
     * Stays false until setIsRoot is called, so an unset state reads as not rooted.
     */
    private boolean isRoot;

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * @return the type's name, e.g. "Android", or null when unset
     */
    public String getType() {
        // Returns name(), the constant's Java identifier, so renaming the constant changes this
        // text.
        return type == null ? null : type.name();
    }

    public Version getVersion() {
        return version;
    }

    public Version getKernelVersion() {
        return null;
    }

    public Version getUIVersion() {
        return null;
    }

    public void setReleaseBranch(String releaseBranch) {
        this.releaseBranch = releaseBranch;
    }

    public String getReleaseBranch() {
        return releaseBranch;
    }

    public void setBaseBandVersion(String baseBandVersion) {
        this.baseBandVersion = baseBandVersion;
    }

    public String getBaseBandVersion() {
        return baseBandVersion;
    }

    public void setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    public boolean getIsRoot() {
        return isRoot;
    }
}
