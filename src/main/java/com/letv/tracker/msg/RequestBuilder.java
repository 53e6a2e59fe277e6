/*
 * Turns the tracker's environment objects and beans into protobuf messages. SIM cards, versions
 * and actions become CommonMsg parts, a full or delta EnvironmentRequest is assembled, and App,
 * Widget, Event, Play and MusicPlay requests get extra "agnes_" properties read from the Agnes
 * singleton. Every addAgnesFields overload copies its request through toBuilder, appends
 * properties and rebuilds it. The input message is never changed, and any failure hands it back
 * undecorated. The boolean flag picks one of two property sets: device and identity details when
 * false, or send-time, area and operator details when true. The static startId is shared state
 * written into every environment request, so setStartId must run before build or buildUpdate for
 * the right id to be sent.
 */
package com.letv.tracker.msg;

import com.letv.tracker.env.Bootup;
import com.letv.tracker.env.CameraBean;
import com.letv.tracker.env.ExternalStorage;
import com.letv.tracker.env.Hardware;
import com.letv.tracker.env.Network;
import com.letv.tracker.env.OS;
import com.letv.tracker.env.Phone;
import com.letv.tracker.env.Screen;
import com.letv.tracker.env.SimCard;
import com.letv.tracker.env.Storage;
import com.letv.tracker.error.TrackerException;
import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.CommonMsgProto.CommonMsg.Property;
import com.letv.tracker.msg.proto.EnvironmentRequestProto.EnvironmentRequest;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;
import com.letv.tracker.msg.proto.PlayRequestProto;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker.util.Algorithm;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.agnes.Environment;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.CrOpr;
import com.letv.tracker2.msg.bean.Action;
import com.letv.tracker2.msg.bean.Version;
import com.letv.tracker2.util.TrackerLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

/**
 * Holds no instance state; every builder is static and reads the environment through
 * Agnes.getInstance() at call time instead of caching it, so each message reflects the values
 * current when it is built.
 */
public class RequestBuilder {

    /**
     * Log tag passed to every TrackerLog call in this class.
     */
    private static final String TAG = "AgnesTracker_RequestBuilder";

    /**
     * Messages given to TrackerException when a builder wraps a failure; buildSimCard and
     * buildVersion use the simcard and version texts here.
     */
    protected static final String BUILD_VERSION_FAILED = "Fail to build version";
    protected static final String BUILD_SIMCARD_FAILED = "Fail to build simcard";
    protected static final String BUILD_ACTION_FAILED = "Fail to build action";
    protected static final String BUILD_AD_FAILED = "Fail to build ad";

    /**
     * Starts empty and is copied into every EnvironmentRequest by build and buildUpdate, so the
     * value at build time is what gets sent; protobuf setters reject null, so a null id makes both
     * builders fail and return null.
     */
    private static String startId = "";

    /**
     * Affects only requests built afterwards; messages already built keep the old id because
     * protobuf messages are immutable.
     */
    public static void setStartId(String startId) {
        RequestBuilder.startId = startId;
    }

    public static String getStartId() {
        return startId;
    }

    private static boolean firstError = true;

    private static void setFirstError(boolean value) {
        firstError = value;
    }

    /**
     * Copies only the SIM fields that carry a value and wraps any failure, including a null card,
     * in a TrackerException; build() catches that, so one bad card makes the whole environment
     * request come back as null.
     */
    public static CommonMsgProto.CommonMsg.SimCard buildSimCard(SimCard sc) {
        try {
            CommonMsgProto.CommonMsg.SimCard.Builder es = CommonMsgProto.CommonMsg.SimCard.newBuilder();

            // IMEI, number and operator are skipped when null or empty, so an empty string never
            // reaches the message for these three fields.
            if ((sc.getIMEI() != null) && (!sc.getIMEI().equals(""))) {
                es.setImei(sc.getIMEI());
            }

            if ((sc.getNumber() != null) && (!sc.getNumber().equals(""))) {
                es.setNumber(sc.getNumber());
            }

            if ((sc.getOperator() != null) && (!sc.getOperator().equals(""))) {
                es.setCarrierOperator(sc.getOperator());
            }

            // Only null is filtered here, so an empty network type is still written, unlike the
            // three fields above.
            if (sc.getNetworkType() != null) {
                es.setNetworkType(sc.getNetworkType());
            }
            return es.build();

        } catch (Exception e) {
            throw new TrackerException(BUILD_SIMCARD_FAILED, e);
        }
    }

    /**
     * Writes either the whole version string or its numeric parts, never both. A Version whose
     * getVersion() is non-null sets only that field; one with a null string and parts 5, 8 and 1
     * sets major 5, minor 8 and patch 1, plus build only if getBuild() is non-null.
     */
    public static CommonMsgProto.CommonMsg.Version buildVersion(Version ver) {
        try {
            CommonMsgProto.CommonMsg.Version.Builder evb = CommonMsgProto.CommonMsg.Version.newBuilder();

            if (ver.getVersion() != null) {
                evb.setVersion(ver.getVersion());
            } else {
                evb.setMajor(ver.getMajor());
                evb.setMinor(ver.getMinor());
                evb.setPatch(ver.getPatch());
                if (ver.getBuild() != null) {
                    evb.setBuild(ver.getBuild());
                }
            }
            return evb.build();

        } catch (Exception e) {
            throw new TrackerException(BUILD_VERSION_FAILED, e);
        }
    }

    /**
     * Has no try/catch, so a null action, a null name or a null key or value in the props map
     * throws straight to the caller instead of being wrapped in a TrackerException.
     */
    public static CommonMsgProto.CommonMsg.Action buildAction(Action ac) {
        CommonMsgProto.CommonMsg.Action.Builder cab = CommonMsgProto.CommonMsg.Action.newBuilder();
        cab.setCurrentTime(ac.getTime());
        cab.setActionName(ac.getAction());

        if (ac.getDes() != null) {
            cab.setActionDes(ac.getDes());
        }

        Map<String, String> props = ac.getProps();
        // A null map adds nothing; otherwise each entry becomes one Property in the map's
        // iteration order, so a two-entry map yields exactly two props.
        if (props != null) {
            for (Entry<String, String> prop : props.entrySet()) {
                Property.Builder cp = Property.newBuilder();
                cp.setKey(prop.getKey());
                cp.setValue(prop.getValue());
                cab.addProps(cp);
            }
        }

        CommonMsgProto.CommonMsg.Action ca = cab.build();

        return ca;
    }

    // DES key used to encrypt the IMEI before it is reported
    private final static String key = "CHANGEME";

    /**
     * Always returns a map with the keys imei, fuuid and uuid. imei holds the hex form of the
     * DES-encrypted IMEI of the first SIM card, or "" when no phone, card or IMEI is available or
     * encryption fails. Lookup errors are logged, not thrown, and values read before the failure
     * are kept: with an empty card list, get(0) throws after fuuid and uuid were already read, so
     * those survive while imei stays "".
     */
    public static Map<String, String> getIMEIs() {
        String sIMEI = "";
        String senc = "";
        String sfuuid = "";
        String suuid = "";
        try {
            Environment env = Agnes.getInstance().getEnv();
            Phone phone = env.getPhone();
            // With no phone, all three values stay "". If the phone returns null for fuuid or
            // uuid, that null is put in the map and later makes a protobuf setValue throw in the
            // callers.
            if (phone != null) {
                sfuuid = phone.getFuuid();
                suuid = phone.getUuid();
                List<SimCard> scs = phone.getCards();
                // Only the first card's IMEI is ever used; other cards are ignored.
                SimCard card1 = scs.get(0);
                sIMEI = card1.getIMEI();
            }
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "getIMEI err:" + ex);
        }

        // A missing or empty IMEI skips encryption entirely, so the reported value stays ""
        // instead of the cipher of empty input.
        if (sIMEI != null && !sIMEI.equals("")) {
            try {
                // Both the key and the IMEI are turned into UTF-8 bytes before desEncrypt; the hex
                // string from byteArr2HexStr is what callers report under agnes_jnfj.
                byte[] rawKeydata = key.getBytes("UTF-8");
                byte[] enc = Algorithm.desEncrypt(sIMEI.getBytes("UTF-8"),
                        rawKeydata);
                senc = Algorithm.byteArr2HexStr(enc);

            } catch (Exception ex) {
                TrackerLog.error(TAG, "", "encode imei error:" + ex);
            }
        }
        // Keys are put even after a failure above, so callers can read them without checking
        // containsKey.
        Map<String, String> mimei = new HashMap<String, String>();
        mimei.put("imei", senc);
        mimei.put("fuuid", sfuuid);
        mimei.put("uuid", suuid);
        return mimei;
    }

    /**
     * Returns a copy of the AppRequest with properties appended, or the original unchanged if any
     * step throws: a null phone, an empty SIM list on a mobile connection, or a null value passed
     * to a protobuf setter. rr is replaced only after every property was added, so the result
     * carries either the whole chosen set or none of it. Props are appended, not replaced, so
     * calling twice with the same flag duplicates every key.
     */
    public static AppRequestProto.AppRequest addAgnesFields(
            AppRequestProto.AppRequest ar,
            boolean blnsend) {
        AppRequestProto.AppRequest rr = ar;

        try {
            AppRequestProto.AppRequest.Builder ab = ar
                    .toBuilder();
            // false adds the device and identity snapshot; true adds only the properties that
            // depend on the moment of sending.
            if (!blnsend) {
                Map<String, String> mimei = getIMEIs();

                // The encrypted IMEI from getIMEIs is sent under the key agnes_jnfj; fuuid and
                // uuid follow and throw here if the phone returned null for them.
                ab.addProps(Property.newBuilder().setKey("agnes_jnfj")
                        .setValue(mimei.get("imei")));

                ab.addProps(Property.newBuilder().setKey("agnes_fuuid")
                        .setValue(mimei.get("fuuid")));

                ab.addProps(Property.newBuilder().setKey("agnes_uuid")
                        .setValue(mimei.get("uuid")));

                // Region has no null check, so a null region makes setValue throw and the request
                // comes back undecorated.
                String sregion = Agnes.getInstance().getRegion();
                ab.addProps(Property.newBuilder().setKey("agnes_region")
                        .setValue(sregion));

                String sver = Agnes.getInstance().getConfig().getAgnesVersion();
                // String concatenation turns version "3.2.1" into "agnes_tracker_3.2.1", and a
                // null version into "agnes_tracker_null", so this step never throws on its own.
                sver = "agnes_tracker_" + sver;
                ab.addProps(Property.newBuilder().setKey("agnes_version")
                        .setValue(sver));

                // The phone is dereferenced without the null check getIMEIs uses, so a null phone
                // ends the decoration here; letv_uid itself is optional and added only when an
                // account exists.
                String suid = Agnes.getInstance().getEnv().getPhone()
                        .getUserAccount();

                if (suid != null) {
                    ab.addProps(Property.newBuilder().setKey("letv_uid")
                            .setValue(suid));
                }

                // Passing false asks for the standard-time short name, so a zone in daylight
                // saving still reports its standard name.
                TimeZone tz = TimeZone.getDefault();
                String stzone = tz.getDisplayName(false, TimeZone.SHORT);
                if (stzone != null) {
                    ab.addProps(Property.newBuilder().setKey("agnes_timezone")
                            .setValue(stzone));
                }

                Environment env = Agnes.getInstance()
                        .getEnv();
                Network network = env.getNetwork();
                // Chooses the reported network type. A null type gives "NONE". A mobile connection
                // gives the first SIM card's type, or "MOBILE" when the card has none. Any other
                // connection reports the network's own type unchanged.
                if (network.getNetworkType() != null) {
                    if (network.isMobileConnected()) {
                        Phone phone = env.getPhone();
                        List<SimCard> lstcards = phone.getCards();
                        // Only the first card is consulted; an empty card list throws here and the
                        // entire decoration is dropped.
                        SimCard sc = lstcards.get(0);
                        if (sc.getNetworkType() != null) {
                            ab.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue(sc.getNetworkType()));
                        } else {
                            ab.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue("MOBILE"));
                        }
                    } else {
                        ab.addProps(Property.newBuilder()
                                .setKey("agnes_networktype")
                                .setValue(network.getNetworkType()));
                    }
                } else {
                    ab.addProps(Property
                            .newBuilder()
                            .setKey("agnes_networktype")
                            .setValue("NONE"));
                }

                // MAC, vendor, model, OS type and SSID fall back to "" so each key is always
                // present, since protobuf setValue would throw on null.
                String smac = network.getMacAddress();
                if (smac == null) {
                    smac = "";
                }
                ab.addProps(Property.newBuilder().setKey("agnes_mac")
                        .setValue(smac));

                Hardware hardware = env.getHardware();
                // The vendor build version is written as its toString() only when
                // hasRequiredFields() holds; otherwise an empty value keeps the key present.
                if (hardware.getVendor().getVersion().hasRequiredFields()) {
                    ab.addProps(Property
                            .newBuilder()
                            .setKey("agnes_build_version")
                            .setValue(
                                    hardware.getVendor().getVersion()
                                            .toString()));
                } else {
                    ab.addProps(Property.newBuilder()
                            .setKey("agnes_build_version").setValue(""));
                }

                String svendor = hardware.getVendor().getName();
                if (svendor == null) {
                    svendor = "";
                }
                ab.addProps(Property.newBuilder()
                        .setKey("agnes_product_vendor").setValue(svendor));

                String smodel = hardware.getModel();
                if (smodel == null) {
                    smodel = "";
                }
                ab.addProps(Property.newBuilder().setKey("agnes_product_model")
                        .setValue(smodel));

                OS os = env.getOS();
                String sostype = os.getType();
                if (sostype == null) {
                    sostype = "";
                }
                ab.addProps(Property.newBuilder().setKey("agnes_os_type")
                        .setValue(sostype));

                // Same rule as the build version: the OS version text only when complete, else an
                // empty value under the same key.
                if (os.getVersion().hasRequiredFields()) {
                    ab.addProps(Property.newBuilder()
                            .setKey("agnes_os_version")
                            .setValue(os.getVersion().toString()));
                } else {
                    ab.addProps(Property.newBuilder()
                            .setKey("agnes_os_version").setValue(""));
                }

                String ssid = network.getWifiName();
                if (ssid == null) {
                    ssid = "";
                }
                ab.addProps(Property.newBuilder().setKey("agnes_wifi_ssid")
                        .setValue(ssid));
            } else {
                // send_time is the current epoch time in milliseconds as a decimal string, for
                // example 1500000000000 becomes "1500000000000".
                ab.addProps(Property.newBuilder().setKey("send_time")
                        .setValue(Long.toString(System.currentTimeMillis())));
                // A null area adds neither key. agnes_domain is "0" only for Area.NONE and "1" for
                // every other area.
                Area area = Agnes.getInstance().getArea();
                if (area != null) {
                    String sarea = area.getAreaId();
                    ab.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                    if (area == Area.NONE) {
                        ab.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("0"));
                    } else {
                        ab.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("1"));
                    }
                }

                // The operator adds its own agnes_area after the one above, so when both area and
                // operator are set the request carries two agnes_area properties, the area's first
                // and the operator's second.
                CrOpr copr = Agnes.getInstance().getCopr();
                if (copr != null) {
                    String sopr = copr.getOprId();
                    ab.addProps(Property.newBuilder().setKey("agnes_cropr")
                            .setValue(sopr));
                    String sarea = copr.getArea();
                    ab.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                }
            }
            // Reached only if every property above was added; any exception leaves rr pointing at
            // the untouched input.
            rr = ab.build();
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "apprq add agnes field error:" + ex);
        }

        return rr;
    }

    /**
     * Adds to a WidgetRequest the same two property sets, in the same order and with the same
     * fallbacks, as the AppRequest overload. On any exception the original message is returned
     * unchanged.
     */
    public static WidgetRequestProto.WidgetRequest addAgnesFields(
            WidgetRequestProto.WidgetRequest wr,
            boolean blnsend) {
        WidgetRequestProto.WidgetRequest rr = wr;

        try {
            WidgetRequestProto.WidgetRequest.Builder wb = wr
                    .toBuilder();
            if (!blnsend) {
                // Each call recomputes the IMEI cipher, so decorating many widgets repeats the DES
                // work each time.
                Map<String, String> mimei = getIMEIs();

                wb.addProps(Property.newBuilder().setKey("agnes_jnfj")
                        .setValue(mimei.get("imei")));

                wb.addProps(Property.newBuilder().setKey("agnes_fuuid")
                        .setValue(mimei.get("fuuid")));

                wb.addProps(Property.newBuilder().setKey("agnes_uuid")
                        .setValue(mimei.get("uuid")));

                String sregion = Agnes.getInstance().getRegion();
                wb.addProps(Property.newBuilder().setKey("agnes_region")
                        .setValue(sregion));

                String sver = Agnes.getInstance().getConfig().getAgnesVersion();
                sver = "agnes_tracker_" + sver;
                wb.addProps(Property.newBuilder().setKey("agnes_version")
                        .setValue(sver));

                // The phone is assumed non-null here; without one the catch returns wr as it was.
                String suid = Agnes.getInstance().getEnv().getPhone()
                        .getUserAccount();

                if (suid != null) {
                    wb.addProps(Property.newBuilder().setKey("letv_uid")
                            .setValue(suid));
                }

                TimeZone tz = TimeZone.getDefault();
                String stzone = tz.getDisplayName(false, TimeZone.SHORT);
                if (stzone != null) {
                    wb.addProps(Property.newBuilder().setKey("agnes_timezone")
                            .setValue(stzone));
                }

                Environment env = Agnes.getInstance()
                        .getEnv();
                Network network = env.getNetwork();
                // Network type: "NONE" when unknown, the first SIM's type or "MOBILE" on a mobile
                // link, otherwise the network's own type.
                if (network.getNetworkType() != null) {
                    if (network.isMobileConnected()) {
                        Phone phone = env.getPhone();
                        List<SimCard> lstcards = phone.getCards();
                        SimCard sc = lstcards.get(0);
                        if (sc.getNetworkType() != null) {
                            wb.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue(sc.getNetworkType()));
                        } else {
                            wb.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue("MOBILE"));
                        }
                    } else {
                        wb.addProps(Property.newBuilder()
                                .setKey("agnes_networktype")
                                .setValue(network.getNetworkType()));
                    }
                } else {
                    wb.addProps(Property
                            .newBuilder()
                            .setKey("agnes_networktype")
                            .setValue("NONE"));
                }

                // Null MAC, vendor, model, OS type and SSID become "" so their keys are always
                // sent.
                String smac = network.getMacAddress();
                if (smac == null) {
                    smac = "";
                }
                wb.addProps(Property.newBuilder().setKey("agnes_mac")
                        .setValue(smac));

                Hardware hardware = env.getHardware();
                if (hardware.getVendor().getVersion().hasRequiredFields()) {
                    wb.addProps(Property
                            .newBuilder()
                            .setKey("agnes_build_version")
                            .setValue(
                                    hardware.getVendor().getVersion()
                                            .toString()));
                } else {
                    wb.addProps(Property.newBuilder()
                            .setKey("agnes_build_version").setValue(""));
                }

                String svendor = hardware.getVendor().getName();
                if (svendor == null) {
                    svendor = "";
                }
                wb.addProps(Property.newBuilder()
                        .setKey("agnes_product_vendor").setValue(svendor));

                String smodel = hardware.getModel();
                if (smodel == null) {
                    smodel = "";
                }
                wb.addProps(Property.newBuilder().setKey("agnes_product_model")
                        .setValue(smodel));

                OS os = env.getOS();
                String sostype = os.getType();
                if (sostype == null) {
                    sostype = "";
                }
                wb.addProps(Property.newBuilder().setKey("agnes_os_type")
                        .setValue(sostype));

                if (os.getVersion().hasRequiredFields()) {
                    wb.addProps(Property.newBuilder()
                            .setKey("agnes_os_version")
                            .setValue(os.getVersion().toString()));
                } else {
                    wb.addProps(Property.newBuilder()
                            .setKey("agnes_os_version").setValue(""));
                }

                String ssid = network.getWifiName();
                if (ssid == null) {
                    ssid = "";
                }
                wb.addProps(Property.newBuilder().setKey("agnes_wifi_ssid")
                        .setValue(ssid));
            } else {
                // Send-time branch: timestamp, then area and domain, then operator and its area,
                // exactly as in the AppRequest overload.
                wb.addProps(Property.newBuilder().setKey("send_time")
                        .setValue(Long.toString(System.currentTimeMillis())));
                Area area = Agnes.getInstance().getArea();
                if (area != null) {
                    String sarea = area.getAreaId();
                    wb.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                    if (area == Area.NONE) {
                        wb.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("0"));
                    } else {
                        wb.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("1"));
                    }
                }

                // With both area and operator present, two agnes_area properties are appended.
                CrOpr copr = Agnes.getInstance().getCopr();
                if (copr != null) {
                    String sopr = copr.getOprId();
                    wb.addProps(Property.newBuilder().setKey("agnes_cropr")
                            .setValue(sopr));
                    String sarea = copr.getArea();
                    wb.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                }

            }

            // Built only when every step succeeded; otherwise wr is returned.
            rr = wb.build();
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "evtrq add agnes field error:" + ex);
        }

        return rr;
    }

    /**
     * Decorates an EventRequest with the same two property sets as the AppRequest overload, using
     * the flag the same way. Any failure yields the unmodified input.
     */
    public static EventRequestProto.EventRequest addAgnesFields(
            EventRequestProto.EventRequest er,
            boolean blnsend) {
        EventRequestProto.EventRequest rr = er;

        try {
            EventRequestProto.EventRequest.Builder eb = er
                    .toBuilder();
            if (!blnsend) {
                // The identity keys come first, so fuuid or uuid being null stops the decoration
                // before region and version are read.
                Map<String, String> mimei = getIMEIs();

                eb.addProps(Property.newBuilder().setKey("agnes_jnfj")
                        .setValue(mimei.get("imei")));

                eb.addProps(Property.newBuilder().setKey("agnes_fuuid")
                        .setValue(mimei.get("fuuid")));

                eb.addProps(Property.newBuilder().setKey("agnes_uuid")
                        .setValue(mimei.get("uuid")));

                String sregion = Agnes.getInstance().getRegion();
                eb.addProps(Property.newBuilder().setKey("agnes_region")
                        .setValue(sregion));

                String sver = Agnes.getInstance().getConfig().getAgnesVersion();
                sver = "agnes_tracker_" + sver;
                eb.addProps(Property.newBuilder().setKey("agnes_version")
                        .setValue(sver));

                String suid = Agnes.getInstance().getEnv().getPhone()
                        .getUserAccount();

                if (suid != null) {
                    eb.addProps(Property.newBuilder().setKey("letv_uid")
                            .setValue(suid));
                }

                // The short standard-time name of the default zone is reported, whatever the
                // current daylight state.
                TimeZone tz = TimeZone.getDefault();
                String stzone = tz.getDisplayName(false, TimeZone.SHORT);
                if (stzone != null) {
                    eb.addProps(Property.newBuilder().setKey("agnes_timezone")
                            .setValue(stzone));
                }

                Environment env = Agnes.getInstance()
                        .getEnv();
                Network network = env.getNetwork();
                // A mobile connection reads the first SIM card; an empty card list throws and the
                // event is returned undecorated.
                if (network.getNetworkType() != null) {
                    if (network.isMobileConnected()) {
                        Phone phone = env.getPhone();
                        List<SimCard> lstcards = phone.getCards();
                        SimCard sc = lstcards.get(0);
                        if (sc.getNetworkType() != null) {
                            eb.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue(sc.getNetworkType()));
                        } else {
                            eb.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue("MOBILE"));
                        }
                    } else {
                        eb.addProps(Property.newBuilder()
                                .setKey("agnes_networktype")
                                .setValue(network.getNetworkType()));
                    }
                } else {
                    eb.addProps(Property
                            .newBuilder()
                            .setKey("agnes_networktype")
                            .setValue("NONE"));
                }

                String smac = network.getMacAddress();
                if (smac == null) {
                    smac = "";
                }
                eb.addProps(Property.newBuilder().setKey("agnes_mac")
                        .setValue(smac));

                Hardware hardware = env.getHardware();
                // Build and OS versions are sent as text only when hasRequiredFields() holds, else
                // as "".
                if (hardware.getVendor().getVersion().hasRequiredFields()) {
                    eb.addProps(Property
                            .newBuilder()
                            .setKey("agnes_build_version")
                            .setValue(
                                    hardware.getVendor().getVersion()
                                            .toString()));
                } else {
                    eb.addProps(Property.newBuilder()
                            .setKey("agnes_build_version").setValue(""));
                }

                String svendor = hardware.getVendor().getName();
                if (svendor == null) {
                    svendor = "";
                }
                eb.addProps(Property.newBuilder()
                        .setKey("agnes_product_vendor").setValue(svendor));

                String smodel = hardware.getModel();
                if (smodel == null) {
                    smodel = "";
                }
                eb.addProps(Property.newBuilder().setKey("agnes_product_model")
                        .setValue(smodel));

                OS os = env.getOS();
                String sostype = os.getType();
                if (sostype == null) {
                    sostype = "";
                }
                eb.addProps(Property.newBuilder().setKey("agnes_os_type")
                        .setValue(sostype));

                if (os.getVersion().hasRequiredFields()) {
                    eb.addProps(Property.newBuilder()
                            .setKey("agnes_os_version")
                            .setValue(os.getVersion().toString()));
                } else {
                    eb.addProps(Property.newBuilder()
                            .setKey("agnes_os_version").setValue(""));
                }

                String ssid = network.getWifiName();
                if (ssid == null) {
                    ssid = "";
                }
                eb.addProps(Property.newBuilder().setKey("agnes_wifi_ssid")
                        .setValue(ssid));
            } else {
                // Adds the millisecond send timestamp, then area, domain and operator properties.
                eb.addProps(Property.newBuilder().setKey("send_time")
                        .setValue(Long.toString(System.currentTimeMillis())));
                Area area = Agnes.getInstance().getArea();
                if (area != null) {
                    String sarea = area.getAreaId();
                    eb.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                    // Only Area.NONE maps to domain "0"; every other area, including unknown ones,
                    // maps to "1".
                    if (area == Area.NONE) {
                        eb.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("0"));
                    } else {
                        eb.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("1"));
                    }
                }

                CrOpr copr = Agnes.getInstance().getCopr();
                if (copr != null) {
                    String sopr = copr.getOprId();
                    eb.addProps(Property.newBuilder().setKey("agnes_cropr")
                            .setValue(sopr));
                    String sarea = copr.getArea();
                    eb.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                }

            }

            // eb.build() runs only after all properties succeeded; otherwise er is returned.
            rr = eb.build();
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "evtrq add agnes field error:" + ex);
        }

        return rr;
    }

    /**
     * Decorates a PlayRequest with the same two property sets as the other overloads. It returns
     * the original request unchanged if any environment part is missing or a value is null.
     */
    public static PlayRequestProto.PlayRequest addAgnesFields(
            PlayRequestProto.PlayRequest pr,
            boolean blnsend) {
        PlayRequestProto.PlayRequest rr = pr;

        try {
            PlayRequestProto.PlayRequest.Builder pb = pr
                    .toBuilder();
            if (!blnsend) {
                // The identity block: encrypted IMEI, fuuid and uuid from a fresh getIMEIs call.
                Map<String, String> mimei = getIMEIs();

                pb.addProps(Property.newBuilder().setKey("agnes_jnfj")
                        .setValue(mimei.get("imei")));

                pb.addProps(Property.newBuilder().setKey("agnes_fuuid")
                        .setValue(mimei.get("fuuid")));

                pb.addProps(Property.newBuilder().setKey("agnes_uuid")
                        .setValue(mimei.get("uuid")));

                String sregion = Agnes.getInstance().getRegion();
                pb.addProps(Property.newBuilder().setKey("agnes_region")
                        .setValue(sregion));

                // For example, version "1.0" is reported as "agnes_tracker_1.0".
                String sver = Agnes.getInstance().getConfig().getAgnesVersion();
                sver = "agnes_tracker_" + sver;
                pb.addProps(Property.newBuilder().setKey("agnes_version")
                        .setValue(sver));

                String suid = Agnes.getInstance().getEnv().getPhone()
                        .getUserAccount();

                if (suid != null) {
                    pb.addProps(Property.newBuilder().setKey("letv_uid")
                            .setValue(suid));
                }

                TimeZone tz = TimeZone.getDefault();
                String stzone = tz.getDisplayName(false, TimeZone.SHORT);
                if (stzone != null) {
                    pb.addProps(Property.newBuilder().setKey("agnes_timezone")
                            .setValue(stzone));
                }

                Environment env = Agnes.getInstance()
                        .getEnv();
                Network network = env.getNetwork();
                // Same network-type choice as the other overloads; "MOBILE" appears only when a
                // mobile link's first SIM card has no type of its own.
                if (network.getNetworkType() != null) {
                    if (network.isMobileConnected()) {
                        Phone phone = env.getPhone();
                        List<SimCard> lstcards = phone.getCards();
                        SimCard sc = lstcards.get(0);
                        if (sc.getNetworkType() != null) {
                            pb.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue(sc.getNetworkType()));
                        } else {
                            pb.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue("MOBILE"));
                        }
                    } else {
                        pb.addProps(Property.newBuilder()
                                .setKey("agnes_networktype")
                                .setValue(network.getNetworkType()));
                    }
                } else {
                    pb.addProps(Property
                            .newBuilder()
                            .setKey("agnes_networktype")
                            .setValue("NONE"));
                }

                String smac = network.getMacAddress();
                if (smac == null) {
                    smac = "";
                }
                pb.addProps(Property.newBuilder().setKey("agnes_mac")
                        .setValue(smac));

                // Hardware and its vendor are dereferenced without null checks, so a missing
                // vendor aborts the decoration.
                Hardware hardware = env.getHardware();
                if (hardware.getVendor().getVersion().hasRequiredFields()) {
                    pb.addProps(Property
                            .newBuilder()
                            .setKey("agnes_build_version")
                            .setValue(
                                    hardware.getVendor().getVersion()
                                            .toString()));
                } else {
                    pb.addProps(Property.newBuilder()
                            .setKey("agnes_build_version").setValue(""));
                }

                String svendor = hardware.getVendor().getName();
                if (svendor == null) {
                    svendor = "";
                }
                pb.addProps(Property.newBuilder()
                        .setKey("agnes_product_vendor").setValue(svendor));

                String smodel = hardware.getModel();
                if (smodel == null) {
                    smodel = "";
                }
                pb.addProps(Property.newBuilder().setKey("agnes_product_model")
                        .setValue(smodel));

                OS os = env.getOS();
                String sostype = os.getType();
                if (sostype == null) {
                    sostype = "";
                }
                pb.addProps(Property.newBuilder().setKey("agnes_os_type")
                        .setValue(sostype));

                if (os.getVersion().hasRequiredFields()) {
                    pb.addProps(Property.newBuilder()
                            .setKey("agnes_os_version")
                            .setValue(os.getVersion().toString()));
                } else {
                    pb.addProps(Property.newBuilder()
                            .setKey("agnes_os_version").setValue(""));
                }

                String ssid = network.getWifiName();
                if (ssid == null) {
                    ssid = "";
                }
                pb.addProps(Property.newBuilder().setKey("agnes_wifi_ssid")
                        .setValue(ssid));
            } else {
                // Send-time properties; calling with true twice would append a second send_time.
                pb.addProps(Property.newBuilder().setKey("send_time")
                        .setValue(Long.toString(System.currentTimeMillis())));
                Area area = Agnes.getInstance().getArea();
                if (area != null) {
                    String sarea = area.getAreaId();
                    pb.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                    if (area == Area.NONE) {
                        pb.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("0"));
                    } else {
                        pb.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("1"));
                    }
                }

                // Operator id and operator area are both sent, the area as an additional
                // agnes_area entry.
                CrOpr copr = Agnes.getInstance().getCopr();
                if (copr != null) {
                    String sopr = copr.getOprId();
                    pb.addProps(Property.newBuilder().setKey("agnes_cropr")
                            .setValue(sopr));
                    String sarea = copr.getArea();
                    pb.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                }
            }

            // Replaces the return value only after all properties were added.
            rr = pb.build();
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "apprq add agnes field error:" + ex);
        }

        return rr;
    }

    /**
     * Decorates a MusicPlayRequest with the same flag-selected property sets as the other
     * overloads. On any exception the original message is returned.
     */
    public static MusicPlayRequestProto.MusicPlayRequest addAgnesFields(
            MusicPlayRequestProto.MusicPlayRequest mpr,
            boolean blnsend) {
        MusicPlayRequestProto.MusicPlayRequest rr = mpr;

        try {
            MusicPlayRequestProto.MusicPlayRequest.Builder mb = mpr
                    .toBuilder();
            if (!blnsend) {
                // A fresh getIMEIs call supplies the encrypted IMEI and the two phone ids.
                Map<String, String> mimei = getIMEIs();

                mb.addProps(Property.newBuilder().setKey("agnes_jnfj")
                        .setValue(mimei.get("imei")));

                mb.addProps(Property.newBuilder().setKey("agnes_fuuid")
                        .setValue(mimei.get("fuuid")));

                mb.addProps(Property.newBuilder().setKey("agnes_uuid")
                        .setValue(mimei.get("uuid")));

                String sregion = Agnes.getInstance().getRegion();
                mb.addProps(Property.newBuilder().setKey("agnes_region")
                        .setValue(sregion));

                String sver = Agnes.getInstance().getConfig().getAgnesVersion();
                sver = "agnes_tracker_" + sver;
                mb.addProps(Property.newBuilder().setKey("agnes_version")
                        .setValue(sver));

                // letv_uid is optional, but getPhone() must not be null or the request comes back
                // undecorated.
                String suid = Agnes.getInstance().getEnv().getPhone()
                        .getUserAccount();

                if (suid != null) {
                    mb.addProps(Property.newBuilder().setKey("letv_uid")
                            .setValue(suid));
                }

                TimeZone tz = TimeZone.getDefault();
                String stzone = tz.getDisplayName(false, TimeZone.SHORT);
                if (stzone != null) {
                    mb.addProps(Property.newBuilder().setKey("agnes_timezone")
                            .setValue(stzone));
                }

                Environment env = Agnes.getInstance()
                        .getEnv();
                Network network = env.getNetwork();
                // The "NONE", SIM type, "MOBILE" or network type choice is repeated here
                // unchanged.
                if (network.getNetworkType() != null) {
                    if (network.isMobileConnected()) {
                        Phone phone = env.getPhone();
                        List<SimCard> lstcards = phone.getCards();
                        SimCard sc = lstcards.get(0);
                        if (sc.getNetworkType() != null) {
                            mb.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue(sc.getNetworkType()));
                        } else {
                            mb.addProps(Property
                                    .newBuilder()
                                    .setKey("agnes_networktype")
                                    .setValue("MOBILE"));
                        }
                    } else {
                        mb.addProps(Property.newBuilder()
                                .setKey("agnes_networktype")
                                .setValue(network.getNetworkType()));
                    }
                } else {
                    mb.addProps(Property
                            .newBuilder()
                            .setKey("agnes_networktype")
                            .setValue("NONE"));
                }

                String smac = network.getMacAddress();
                if (smac == null) {
                    smac = "";
                }
                mb.addProps(Property.newBuilder().setKey("agnes_mac")
                        .setValue(smac));

                Hardware hardware = env.getHardware();
                if (hardware.getVendor().getVersion().hasRequiredFields()) {
                    mb.addProps(Property
                            .newBuilder()
                            .setKey("agnes_build_version")
                            .setValue(
                                    hardware.getVendor().getVersion()
                                            .toString()));
                } else {
                    mb.addProps(Property.newBuilder()
                            .setKey("agnes_build_version").setValue(""));
                }

                String svendor = hardware.getVendor().getName();
                if (svendor == null) {
                    svendor = "";
                }
                mb.addProps(Property.newBuilder()
                        .setKey("agnes_product_vendor").setValue(svendor));

                String smodel = hardware.getModel();
                if (smodel == null) {
                    smodel = "";
                }
                mb.addProps(Property.newBuilder().setKey("agnes_product_model")
                        .setValue(smodel));

                OS os = env.getOS();
                String sostype = os.getType();
                if (sostype == null) {
                    sostype = "";
                }
                mb.addProps(Property.newBuilder().setKey("agnes_os_type")
                        .setValue(sostype));

                if (os.getVersion().hasRequiredFields()) {
                    mb.addProps(Property.newBuilder()
                            .setKey("agnes_os_version")
                            .setValue(os.getVersion().toString()));
                } else {
                    mb.addProps(Property.newBuilder()
                            .setKey("agnes_os_version").setValue(""));
                }

                // The SSID falls back to "" like the other optional device fields.
                String ssid = network.getWifiName();
                if (ssid == null) {
                    ssid = "";
                }
                mb.addProps(Property.newBuilder().setKey("agnes_wifi_ssid")
                        .setValue(ssid));
            } else {
                // The send-time block: timestamp, area with domain flag, operator with its own
                // area.
                mb.addProps(Property.newBuilder().setKey("send_time")
                        .setValue(Long.toString(System.currentTimeMillis())));
                Area area = Agnes.getInstance().getArea();
                if (area != null) {
                    String sarea = area.getAreaId();
                    mb.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                    if (area == Area.NONE) {
                        mb.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("0"));
                    } else {
                        mb.addProps(Property.newBuilder()
                                .setKey("agnes_domain").setValue("1"));
                    }
                }

                CrOpr copr = Agnes.getInstance().getCopr();
                if (copr != null) {
                    String sopr = copr.getOprId();
                    mb.addProps(Property.newBuilder().setKey("agnes_cropr")
                            .setValue(sopr));
                    String sarea = copr.getArea();
                    mb.addProps(Property.newBuilder().setKey("agnes_area")
                            .setValue(sarea));
                }
            }

            // Reached only when every property was added; otherwise mpr is returned.
            rr = mb.build();
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "apprq add agnes field error:" + ex);
        }

        return rr;
    }

    /**
     * Assembles a full environment snapshot as an EnvironmentRequest. Any exception inside the
     * try, including a TrackerException from buildSimCard or buildVersion, is logged and turned
     * into a null return, so callers must check for null. The environment parts are read before
     * the try, so a null env throws straight to the caller.
     */
    public static EnvironmentRequest build(Environment env) {
        Bootup bootup = env.getBootup();
        Hardware hardware = env.getHardware();
        OS os = env.getOS();
        Network network = env.getNetwork();
        Phone phone = env.getPhone();
        String appInfo = env.getAppInfo();

        try {
            EnvironmentRequest.Builder eb = EnvironmentRequest.newBuilder();
            // Current time, startId and hardware type are always set; a null hardware type or
            // startId throws and the result is null.
            String type = Agnes.getInstance().getHardwareType();
            eb.setCurrentTime(System.currentTimeMillis()).setStartId(startId)
                    .setHardwareType(type);
            // A null bootup or a time of -1 leaves the start time unset.
            if (null != bootup && bootup.getTime() != -1) {
                eb.setStartTime(bootup.getTime());
            }

            if (hardware.getVendor().getName() != null) {
                eb.setProductVendor(hardware.getVendor().getName());
            }

            // buildVersion is called only for versions with their required fields, so an
            // incomplete version is omitted rather than sent half-filled.
            if (hardware.getVendor().getVersion().hasRequiredFields()) {
                eb.setBuildVersion(buildVersion(hardware.getVendor()
                        .getVersion()));
            }

            if (hardware.getModel() != null) {
                eb.setProductModel(hardware.getModel());
            }

            if (hardware.getVersion().hasRequiredFields()) {
                eb.setHardwareVersion(buildVersion(hardware.getVersion()));
            }

            if (network.getMacAddress() != null) {
                eb.setMacAddress(network.getMacAddress());
            }

            if (os.getType() != null) {
                eb.setOsType(os.getType());
            }

            // Root status is always written, with no availability check.
            eb.setIsRoot(os.getIsRoot());

            if (os.getVersion().hasRequiredFields()) {
                eb.setOsVersion(buildVersion(os.getVersion()));
            }

            if (os.getBaseBandVersion() != null) {
                eb.setCpVersion(os.getBaseBandVersion());
            }

            // Kernel and UI versions may be absent, so they are null-checked before
            // hasRequiredFields, unlike the OS and hardware versions above.
            if ((os.getKernelVersion() != null)
                    && (os.getKernelVersion().hasRequiredFields())) {
                eb.setKernelVersion(buildVersion(os.getKernelVersion()));
            }

            if ((os.getUIVersion() != null)
                    && (os.getUIVersion().hasRequiredFields())) {
                eb.setUiVersion(buildVersion(os.getUIVersion()));
            }

            if (os.getReleaseBranch() != null) {
                eb.addProps(Property.newBuilder().setKey("letv_release_branch")
                        .setValue(os.getReleaseBranch()));
            }

            if (network.getIpAddress() != null) {
                eb.setIpAddress(network.getIpAddress());
            }

            if (network.getWifiName() != null) {
                eb.addProps(Property.newBuilder().setKey("wifi_ssid")
                        .setValue(network.getWifiName()));
            }

            if (network.getNetworkType() != null) {
                eb.setNetworkType(network.getNetworkType());
            }

            // A null phone skips location, cards, uid, fuuid and uuid; the network block below
            // still reads the phone on a mobile connection.
            if (phone != null) {
                if (phone.getLocation() != null) {
                    eb.setLocation(phone.getLocation());
                }

                // Every card is added through buildSimCard, so one failing card turns the whole
                // result into null.
                for (SimCard sc : phone.getCards()) {
                    eb.addCards(buildSimCard(sc));
                }

                if (phone.getUserAccount() != null) {
                    eb.addProps(Property.newBuilder()
                            .setKey("letv_uid")
                            .setValue(phone.getUserAccount()));
                }

                // fuuid and uuid are sent without null checks; a null value makes setValue throw
                // and build returns null.
                eb.addProps(Property.newBuilder().setKey("agnes_fuuid")
                        .setValue(phone.getFuuid()));

                eb.addProps(Property.newBuilder().setKey("agnes_uuid")
                        .setValue(phone.getUuid()));
            }

            if (hardware.getCpu().getArchit() != null) {
                eb.addProps(Property.newBuilder().setKey("cpu_version")
                        .setValue(hardware.getCpu().getArchit()));
            }

            // Core count goes into the integer field of the property and is skipped when zero or
            // negative.
            if (hardware.getCpu().getCoreNum() > 0) {
                eb.addProps(Property.newBuilder().setKey("cpu_cores")
                        .setIntValue(hardware.getCpu().getCoreNum()));
            }

            // The unit is appended as text: a max frequency of "1800000" is sent as "1800000KHz".
            if (hardware.getCpu().getMaxfreq() != null) {
                eb.addProps(Property
                        .newBuilder()
                        .setKey("cpu_maxFrequency")
                        .setValue(hardware.getCpu().getMaxfreq() + "KHz"));
            }

            List<Screen> scList = hardware.getScreenList();
            int scListSize = scList.size();
            // The list index becomes part of the key, so the second screen reports
            // screen_1_widthPixel and screen_1_heightPixel.
            for (int i = 0; i < scListSize; i++) {
                Screen scObj = scList.get(i);

                if (scObj.getWidthPixel() != null) {
                    eb.addProps(Property
                            .newBuilder()
                            .setKey("screen_" + i + "_widthPixel")
                            .setValue(scObj.getWidthPixel()));
                }

                if (scObj.getHeightPixel() != null) {
                    eb.addProps(Property
                            .newBuilder()
                            .setKey("screen_" + i + "_heightPixel")
                            .setValue(scObj.getHeightPixel()));
                }
            }

            Storage sto = hardware.getStorage();
            // Capacities and usage get a "KB" suffix: a memory capacity of "2048" is sent as
            // "2048KB".
            if (sto.getMemory().getCapacity() != null) {
                eb.addProps(Property
                        .newBuilder()
                        .setKey("memory_capacity")
                        .setValue(
                                sto.getMemory().getCapacity() + "KB"));
            }

            if (sto.getInnerStorage().getCapacity() != null) {
                eb.addProps(Property
                        .newBuilder()
                        .setKey("innerStorage_capacity")
                        .setValue(
                                sto.getInnerStorage().getCapacity()
                                        + "KB"));
            }

            if (sto.getInnerStorage().getTotalUsed() != null) {
                eb.addProps(Property
                        .newBuilder()
                        .setKey("innerStorage_totalUsed")
                        .setValue(
                                sto.getInnerStorage().getTotalUsed()
                                        + "KB"));
            }

            List<ExternalStorage> esList = sto.getExternalStorage();
            int esListSize = esList.size();
            // External storages are keyed by list position, for example externalStorage_0_capacity
            // for the first one.
            for (int i = 0; i < esListSize; i++) {
                ExternalStorage esObj = esList.get(i);
                if (esObj.getCapacity() != null) {
                    eb.addProps(Property
                            .newBuilder()
                            .setKey("externalStorage_" + i + "_capacity")
                            .setValue(esObj.getCapacity() + "KB"));
                }

                if (esObj.getTotalUsed() != null) {
                    eb.addProps(Property
                            .newBuilder()
                            .setKey("externalStorage_" + i + "_totalUsed")
                            .setValue(esObj.getTotalUsed() + "KB"));
                }
            }

            List<CameraBean> cmList = hardware.getCameraList();
            int cmListSize = cmList.size();
            // Cameras are keyed by list position; the pixel value gets a "WPixel" suffix, so "800"
            // becomes "800WPixel".
            for (int i = 0; i < cmListSize; i++) {
                CameraBean cmObj = cmList.get(i);
                if (cmObj.getCameraLoc() != null) {
                    eb.addProps(Property
                            .newBuilder()
                            .setKey("camera_" + i + "_Loc")
                            .setValue(cmObj.getCameraLoc()));
                }

                if (cmObj.getPixel() != null) {
                    eb.addProps(Property
                            .newBuilder()
                            .setKey("camera_" + i + "_Pixel")
                            .setValue(cmObj.getPixel() + "WPixel"));
                }
            }

            // Battery status is always set; the battery object itself is assumed present.
            eb.setBatteryStatus(hardware.getBattery().getStatus());

            if (hardware.getBattery().getTemperature() != null) {
                eb.addProps(Property
                        .newBuilder()
                        .setKey("battery_temperature")
                        .setValue(hardware.getBattery().getTemperature()));
            }

            // The boolean is turned into "true" or "false" by concatenation with an empty string.
            eb.addProps(Property
                    .newBuilder()
                    .setKey("battery_charging")
                    .setValue(hardware.getBattery().isCharging() + ""));

            // appInfo is not null-checked, so a null value makes setValue throw and the method
            // returns null.
            eb.addProps(Property.newBuilder().setKey("app_info")
                    .setValue(appInfo));
            TrackerLog.log(TAG, "", "environment request build,appInfo:"
                    + appInfo);

            String sver = Agnes.getInstance().getConfig().getAgnesVersion();
            sver = "agnes_tracker_" + sver;
            eb.addProps(Property.newBuilder().setKey("agnes_version")
                    .setValue(sver));

            // Short standard-time zone name, as in the addAgnesFields overloads.
            TimeZone tz = TimeZone.getDefault();
            String stzone = tz.getDisplayName(false, TimeZone.SHORT);
            if (stzone != null) {
                eb.addProps(Property.newBuilder().setKey("agnes_timezone")
                        .setValue(stzone));
            }

            // Same network-type choice as addAgnesFields but under the key networktype; here phone
            // has no null check, so a mobile connection without a phone ends in a null result.
            if (network.getNetworkType() != null) {
                if (network.isMobileConnected()) {
                    List<SimCard> lstcards = phone.getCards();
                    SimCard sc = lstcards.get(0);
                    if (sc.getNetworkType() != null) {
                        eb.addProps(Property.newBuilder().setKey("networktype")
                                .setValue(sc.getNetworkType()));
                    } else {
                        eb.addProps(Property
                                .newBuilder()
                                .setKey("networktype")
                                .setValue("MOBILE"));
                    }
                } else {
                    eb.addProps(Property.newBuilder().setKey("networktype")
                            .setValue(network.getNetworkType()));
                }
            } else {
                eb.addProps(Property
                        .newBuilder()
                        .setKey("networktype")
                        .setValue("NONE"));
            }

            // Region is sent without a null check; a null region makes the whole build return
            // null.
            String sregion = Agnes.getInstance().getRegion();
            eb.addProps(Property.newBuilder().setKey("agnes_region")
                    .setValue(sregion));

            // The send condition is sent as its decimal text, for example 2 becomes "2".
            int isc = env.getSendCond();
            eb.addProps(Property.newBuilder().setKey("agnes_sendcond")
                    .setValue(String.valueOf(isc)));
            return eb.build();

        } catch (Exception e) {
            TrackerLog.error(TAG, "", "Failed to build environment request", e);
            // Null signals failure; the error is already logged above.
            return null;
        }
    }

    /**
     * Builds a delta EnvironmentRequest holding only the current time, startId, a send_time
     * property and one property per update entry; none of the hardware, OS or phone fields are
     * set. A null update map leaves only send_time. A null key or value in the map makes a setter
     * throw, and the method returns null.
     */
    public static EnvironmentRequest buildUpdate(Environment env) {
        try {
            EnvironmentRequest.Builder eb = EnvironmentRequest.newBuilder();
            eb.setCurrentTime(System.currentTimeMillis()).setStartId(startId);

            eb.addProps(Property
                    .newBuilder()
                    .setKey("send_time")
                    .setValue(Long.toString(System.currentTimeMillis())));

            // Entries are added in the map's iteration order, each key and value copied unchanged.
            Map<String, String> props = env.getUpdateInfo();
            if (props != null) {
                for (Entry<String, String> er : props.entrySet()) {
                    eb.addProps(Property.newBuilder().setKey(er.getKey())
                            .setValue(er.getValue()));
                }
            }
            return eb.build();
        } catch (Exception e) {
            TrackerLog.error(TAG, "",
                    "Failed to build environment update request", e);
            return null;
        }
    }

    /**
     * Refreshes only the networkType field of an existing request from the current environment,
     * leaving every other field and property as it was. When the current type is null, the same
     * instance is returned, so the old type is kept rather than cleared. There is no try/catch, so
     * a null request or network throws to the caller.
     */
    public static EnvironmentRequest updateNetWorkType(EnvironmentRequest envreq) {
        Environment env = Agnes.getInstance().getEnv();
        EnvironmentRequest.Builder evb = envreq.toBuilder();
        Network network = env.getNetwork();
        if (network.getNetworkType() != null) {
            evb.setNetworkType(network.getNetworkType());
            return evb.build();
        } else {
            return envreq;
        }
    }

    /**
     * Appends only the send-time properties to an environment request: timestamp, area with its
     * domain flag, and operator with its area. There is no flag because device details are already
     * part of build(). On any exception the input is returned unchanged.
     */
    public static EnvironmentRequest addAgnesFields(EnvironmentRequest envreq) {
        EnvironmentRequest enr = envreq;
        EnvironmentRequest.Builder enb;
        try {
            enb = enr.toBuilder();

            enb.addProps(Property
                    .newBuilder()
                    .setKey("send_time")
                    .setValue(Long.toString(System.currentTimeMillis())));
            // A null area adds neither agnes_area nor agnes_domain; Area.NONE gives domain "0",
            // any other area "1".
            Area area = Agnes.getInstance().getArea();
            if (area != null) {
                String sarea = area.getAreaId();
                enb.addProps(Property.newBuilder().setKey("agnes_area")
                        .setValue(sarea));
                if (area == Area.NONE) {
                    enb.addProps(Property.newBuilder().setKey("agnes_domain")
                            .setValue("0"));
                } else {
                    enb.addProps(Property.newBuilder().setKey("agnes_domain")
                            .setValue("1"));
                }
            }

            // An operator adds agnes_cropr and a further agnes_area, so both sources can appear
            // side by side.
            CrOpr copr = Agnes.getInstance().getCopr();
            if (copr != null) {
                String sopr = copr.getOprId();
                enb.addProps(Property.newBuilder().setKey("agnes_cropr")
                        .setValue(sopr));
                String sarea = copr.getArea();
                enb.addProps(Property.newBuilder().setKey("agnes_area")
                        .setValue(sarea));
            }

            // enr is replaced only when the rebuilt message completes; otherwise the original
            // envreq is returned.
            enr = enb.build();
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "apprq addAgnesFields error:" + ex);
        }

        return enr;
    }
}
