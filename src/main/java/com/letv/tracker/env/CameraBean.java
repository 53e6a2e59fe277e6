/*
 * Read-only camera record: it exposes getters only, and both values are kept as strings rather
 * than numbers.
 */
package com.letv.tracker.env;

/**
 * A camera of the device: where it sits and its resolution in units of 10,000 pixels.
 */
public class CameraBean {

    private String cameraLoc;
    private String pixel;

    public String getCameraLoc() {
        return cameraLoc;
    }

    public String getPixel() {
        return pixel;
    }
}
