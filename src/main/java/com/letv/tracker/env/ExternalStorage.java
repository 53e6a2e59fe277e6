/*
 * Mutable record of one volume's path, capacity and used space. Sizes stay strings, so arithmetic
 * on them needs parsing first, and any field not yet set reads as null.
 */
package com.letv.tracker.env;

/**
 * A storage volume; sizes are KB strings.
 */
public class ExternalStorage {

    private String path;
    private String capacity;
    private String totalUsed;

    public void setPath(String path) {
        this.path = path;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setTotalUsed(String totalUsed) {
        this.totalUsed = totalUsed;
    }

    public String getTotalUsed() {
        return totalUsed;
    }
}
