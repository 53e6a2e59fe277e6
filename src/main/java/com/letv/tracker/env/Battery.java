/*
 * Holds battery level, charging flag and temperature as plain mutable fields that read 0, false
 * and null until a caller sets them.
 */
package com.letv.tracker.env;

/**
 * Battery state from the last battery-changed broadcast.
 */
public class Battery {

    private int status;
    private boolean charging;
    /**
     * Kept as text, so any arithmetic on it needs parsing first.
     */
    private String temperature;

    /**
     * @param status charge in percent
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public boolean isCharging() {
        return charging;
    }

    /**
     * @param temperature degrees Celsius, e.g. "31.5"
     */
    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTemperature() {
        return temperature;
    }
}
