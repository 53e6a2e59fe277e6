/*
 * Pairs each area with a report host held in a static map. buildUrls fills the map, and getUrl is
 * a plain lookup into it.
 */
package com.letv.tracker2.enums;

import java.util.EnumMap;

/**
 * Areas a tracker reports for; each has its report host. NONE means the area is derived from the
 * build id.
 */
public enum Area {

    CN("CN"),       //NON-NLS
    US("US"),       //NON-NLS
    IN("IN"),       //NON-NLS
    HK("HK"),       //NON-NLS
    RU("RU"),       //NON-NLS
    NONE("NONE");   //NON-NLS

    private String areaId = "";

    private Area(String aid) {
        areaId = aid;
    }

    /*
     @return area id
     */
    public String getAreaId() {
        // For every constant the id equals its name, e.g. CN gives "CN".
        return areaId;
    }

    /**
     * Null until buildUrls runs, so calling getUrl before that throws NullPointerException.
     */
    private static EnumMap<Area, String> murl;

    /**
     * Must run before getUrl. Each call replaces the map.
     */
    public static void buildUrls() {
        murl = new EnumMap<Area, String>(Area.class);
        murl.put(Area.CN, "cn.report.example");     //NON-NLS
        murl.put(Area.US, "us.report.example");     //NON-NLS
        murl.put(Area.IN, "in.report.example");     //NON-NLS
        murl.put(Area.HK, "hk.report.example");     //NON-NLS
        murl.put(Area.RU, "ru.report.example");     //NON-NLS
        murl.put(Area.NONE, "log.report.example");  //NON-NLS
    }

    /**
     * @return the report host of the area
     */
    public static String getUrl(Area area) {
        // A null area returns null, because EnumMap treats null as an absent key.
        return murl.get(area);
    }
}
