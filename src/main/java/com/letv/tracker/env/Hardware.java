/*
 * Aggregates the device description. Every nested part (vendor, version, CPU, storage, battery and
 * the screen and camera lists) is created eagerly in a final field, so the getters never return
 * null. Callers fill the returned objects in place rather than replacing them. The lists are
 * handed out live, so items added through getScreenList or getCameraList land in this object.
 */
package com.letv.tracker.env;

import com.letv.tracker2.msg.bean.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The device: vendor, model, CPU, storage, screens, cameras and battery.
 */
public class Hardware {

    public enum Type {
        Phone
    }

    private Type type;
    private String model;
    private final Vendor vendor = new Vendor();
    private final Version version = new Version();
    private final Cpu cpu = new Cpu();
    private final Storage storage = new Storage();
    private final Battery battery = new Battery();
    /**
     * Screens keep insertion order and duplicates; addScreenList appends without checking.
     */
    private final List<Screen> screenList = new ArrayList<Screen>();
    /**
     * There is no add method for cameras, so they go in through the list that getCameraList
     * returns.
     */
    private final List<CameraBean> cameraList = new ArrayList<CameraBean>();

    public void setType(Type type) {
        this.type = type;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public Version getVersion() {
        return version;
    }

    public Cpu getCpu() {
        return cpu;
    }

    public Storage getStorage() {
        return storage;
    }

    public Battery getBattery() {
        return battery;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    /**
     * Adds one screen.
     */
    public void addScreenList(Screen screen) {
        screenList.add(screen);
    }

    public List<Screen> getScreenList() {
        return screenList;
    }

    public List<CameraBean> getCameraList() {
        return cameraList;
    }

    /**
     * Vendor name plus its own Version, separate from the device's Version.
     */
    public static class Vendor {

        private String name;
        private final Version version = new Version();

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Version getVersion() {
            return version;
        }
    }

    /**
     * CPU facts: architecture text, core count (0 until set) and maximum frequency kept as a
     * string.
     */
    public static class Cpu {

        private String archit;
        private int coreNum;
        private String maxfreq;

        public void setArchit(String archit) {
            this.archit = archit;
        }

        public String getArchit() {
            return archit;
        }

        public void setCoreNum(int coreNum) {
            this.coreNum = coreNum;
        }

        public int getCoreNum() {
            return coreNum;
        }

        /**
         * @param maxfreq kHz
         */
        public void setMaxfreq(String maxfreq) {
            this.maxfreq = maxfreq;
        }

        public String getMaxfreq() {
            return maxfreq;
        }
    }
}
