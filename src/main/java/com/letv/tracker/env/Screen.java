/*
 * Mutable pair of width and height kept as strings, null until set; Hardware keeps one instance
 * per display, in insertion order.
 */
package com.letv.tracker.env;

/**
 * A display of the device, sizes in pixels.
 */
public class Screen {

    private String widthPixel;
    private String heightPixel;

    public void setWidthPixel(String widthPixel) {
        this.widthPixel = widthPixel;
    }

    public String getWidthPixel() {
        return widthPixel;
    }

    public void setHeightPixel(String heightPixel) {
        this.heightPixel = heightPixel;
    }

    public String getHeightPixel() {
        return heightPixel;
    }
}
