package com.letv.tracker2.enums;

/**
 * Network model of a play.
 */
public enum NetworkModel {

    WIFI("wifi"),
    MOBILE("mobile"),
    ETHERNET("ethernet");

    private String id = "";

    private NetworkModel(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
