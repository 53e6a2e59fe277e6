/*
 * Lists carrier operators, currently one, each with an id string, and resolves an operator to its
 * collector URL and area through two static maps. buildUrls fills those maps and must run before
 * getUrl or getArea, which otherwise dereference null maps.
 */
package com.letv.tracker2.enums;

import java.util.EnumMap;
import java.util.HashMap;

public enum CrOpr {

    GuoGuang("GuoGuang");


    private String oprId ="";

    private CrOpr(String oid) {

        oprId = oid;
    }

    /*
     @return operator id
     */
    public String getOprId() {

        return oprId;
    }

    /*
    @return area id of the operator
     */
    public String getArea() {
        Area area = marea.get(oprId);

        return area.getAreaId();

    }

    /**
     * Linear scan over operator ids; a null argument gives false because equals never matches
     * null.
     */
    public static boolean isExsited(String sopr) {
        for (CrOpr item : CrOpr.values()) {
            if (item.getOprId().equals(sopr))
                return true;
        }
        return false;

    }

    private static EnumMap<CrOpr, String> murl;
    private static HashMap<String, Area> marea;

    public static void buildUrls() {
        murl = new EnumMap<CrOpr, String>(CrOpr.class);
        murl.put(CrOpr.GuoGuang, "collector.operator.example");     //NON-NLS
        marea = new HashMap<String, Area>();
        marea.put(CrOpr.GuoGuang.getOprId(),Area.CN);

    }

    public static String getUrl(CrOpr opr) {
        String surl = murl.get(opr);
        return surl;
    }

}
