/*
 * Mutable record of one SIM. The three identity setters turn null into an empty string, so their
 * getters can be used without null checks. Operator and network type keep null to mean not set.
 */
package com.letv.tracker.env;

/**
 * A SIM card. IMEI, IMSI and number read as "" when unknown; the network type stays null.
 */
public class SimCard {

    private String imei = "";
    private String imsi = "";
    private String number = "";
    /**
     * Unlike the identity fields, operator has no null guard and no default.
     */
    private String operator;
    private String networkType;

    public void setIMEI(String imei) {
        this.imei = imei == null ? "" : imei;
    }

    public String getIMEI() {
        return imei;
    }

    public void setIMSI(String imsi) {
        this.imsi = imsi == null ? "" : imsi;
    }

    public String getIMSI() {
        return imsi;
    }

    public void setNumber(String number) {
        this.number = number == null ? "" : number;
    }

    public String getNumber() {
        return number;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * @param networkType e.g. "MOBILE_4G"
     */
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkType() {
        return networkType;
    }
}
