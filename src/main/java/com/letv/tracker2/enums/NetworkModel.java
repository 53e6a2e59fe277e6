/*
 * Each model carries a lower-case id read through getId, e.g. ETHERNET gives "ethernet".
 */
package com.letv.tracker2.enums;

/**
 * Network model of a play.
 */
public enum NetworkModel {

    WIFI("wifi"),            //NON-NLS
    MOBILE("mobile"),        //NON-NLS
    ETHERNET("ethernet");    //NON-NLS

    private String id = "";

    private NetworkModel(String pid) {
        id = pid;
    }

    public String getId() {
        return id;
    }
}
