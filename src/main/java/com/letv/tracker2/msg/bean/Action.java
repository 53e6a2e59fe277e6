/*
 * A mutable record whose time is read from the clock when it is constructed, not when it is sent.
 * Props go into a HashMap, so their iteration order is unspecified.
 */
package com.letv.tracker2.msg.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One user or player action: its name, the time it was made, an optional description and props.
 */
public class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;
    private long time;
    private String des;
    private HashMap<String, String> props = new HashMap<String, String>();

    public Action(String action) {
        this.action = action;
        // The time of creation in epoch milliseconds; there is no setter, so it can't be changed
        // later.
        this.time = System.currentTimeMillis();
    }

    public String getAction() {
        return action;
    }

    public long getTime() {
        return time;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getDes() {
        return des;
    }

    /**
     * A later value replaces an earlier one; null is stored as "" because protobuf setters reject null.
     */
    public void addProp(String key, String value) {
        props.put(key, value == null ? "" : value);
    }

    /**
     * Returns the live map; changes made through it bypass addProp's rule that turns null into "".
     */
    public Map<String, String> getProps() {
        return props;
    }
}
