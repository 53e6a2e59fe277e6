/*
 * Holds the identity and pending properties of one tracked widget inside an app, and turns them
 * into a protobuf WidgetRequest. The package-private constructor fixes the app id, run id,
 * version, widget id and a creation timestamp. Callers then add properties and may create Event,
 * VideoPlay and MusicPlay objects that carry those same identifiers, and finally call bldMsg.
 * bldMsg consumes the property map, so each batch of properties belongs to a single request.
 * getMsglen reports the Java-serialized size of the whole object, and getMAXLEN exposes a fixed
 * limit of 4096.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker2.enums.EventType;
import com.letv.tracker2.enums.Key;
import com.letv.tracker2.msg.bean.Version;
import com.letv.tracker2.util.TrackerLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Widget implements Serializable {
    
    private static final String TAG = "AgnesTracker_Widget"; //NON-NLS

    private static final int    MAXLEN  = 4096;

    private String id;
    private String        appRunId;
    private Version  appVer;
    private long  timestamp;
    /**
     * Pending properties for the next bldMsg call; a repeated name overwrites the earlier value,
     * and bldMsg empties the map after copying it.
     */
    private Map<String, String> props = new HashMap<String, String>();
    private String        appId;

    private int           msglen=0;

    Widget(String appId, String runId, Version version, String wid) {
        this.appId  = appId;
        this.appVer = version;
        this.id     = wid;
        this.appRunId  = runId;

        // Creation time in milliseconds. bldMsg sends this value as the current time, so it stays
        // the same however late the request is built.
        this.timestamp = System.currentTimeMillis();
    }


    /**
     * return id of this widget
     * @return widget id
     */
    public String getId() {
        return id;
    }

    /**
     * return id of the app
     * @return app id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * return version of this app
     * @return the version;
     */
    public String getAppVersion() {
        // Without the required version fields this returns null, and bldMsg then leaves out the
        // app_version property.
        if(appVer.hasRequiredFields()) {
            return  appVer.toString();
        }else
        {
            return null;
        }
    }

    /**
     * add a property for this widget.
     * @param propName props name
     * @param propValue props value
     */
    public void addProp(String propName, String propValue) {

        // A name that Key.isExsited accepts is stored with an "ERR:" prefix instead, so a reserved
        // name "x" becomes "ERR:x" and free-form names cannot silently replace predefined keys; a
        // null value is stored as an empty string.
        if(!Key.isExsited(propName))
        {
            props.put(propName, propValue!=null ? propValue : "");
        }else
        {
            props.put("ERR:"+propName, propValue!=null ? propValue : "");		//NON-NLS
         }
    }

    public void addProp(Key propName, String propValue) {
        // No reserved-name check here: the enum's key id is used directly as the map key, with
        // null values stored as an empty string.
        props.put(propName.getKeyId(), propValue!=null ? propValue : "");
    }

    /**
     * get all props for this widget
     * @return the props list
     */
    public Map<String, String> getProps() {
        return props;
    }

    /**
     * create app event
     * @param evtType event type
     * @return event
     */
    public Event createEvent(EventType evtType)
    {
        Event evt = new Event(appId, appRunId, appVer, this.id, evtType);
        return evt;
    }

    /**
     * Creates a event with name
     * @param customEventType name of event
     * @return event
     */
    public Event createEvent(String customEventType)
    {
        // Custom names equal to a built-in EventType get an "ERR:" prefix, so they stay
        // distinguishable from the typed events made by the other overload.
        if(!EventType.isExsited(customEventType))
        {
            Event evt = new Event(appId, appRunId, appVer, this.id, customEventType);
            return evt;
        }else
        {
            Event evt = new Event(appId, appRunId, appVer, this.id, "ERR:"+customEventType); //NON-NLS
            return evt;
        }
    }


    public VideoPlay createVideoPlay()
    {
        VideoPlay vPlay = new VideoPlay(appId, appRunId, appVer, this.id);
        return vPlay;
    }


    public MusicPlay createMusicPlay()
    {
        MusicPlay music = new MusicPlay(appId, appRunId, appVer, this.id);
        return music;
    }


    public int  getMsglen()
    {
        // Stays 0 when serialization fails, so callers get 0 instead of an exception.
        int ilen = 0;
        ByteArrayOutputStream bs=null;
        ObjectOutputStream os=null;


        try {
            bs = new ByteArrayOutputStream();
            os = new ObjectOutputStream(bs);
            // Serializes the whole widget, including pending props, so the reported size grows
            // with every property added.
            os.writeObject(this);
            os.flush();
            ilen = bs.size();
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "can't get widget size", ex);     //NON-NLS
        } finally {
            try {
                if (bs != null)
                    bs.close();
                if (os != null)
                    os.close();
            } catch (Exception ex) {
                TrackerLog.error(TAG, "", "close output stream err", ex);     //NON-NLS
            }
        }

        return ilen;

    }


    public WidgetRequestProto.WidgetRequest bldMsg() {
        WidgetRequestProto.WidgetRequest wr=null;

        try {
            WidgetRequestProto.WidgetRequest.Builder wb = WidgetRequestProto.WidgetRequest.newBuilder();

            wb.setCurrentTime(timestamp);
            wb.setAppId(appId);
            wb.setWidgetId(this.id);

            String startid = RequestBuilder.getStartId();
            String type = Agnes.getInstance().getHardwareType();
            wb.setStartId(startid);
            wb.setHardwareType(type);


            // These two entries go into props just before sending, so they travel with the user
            // properties and are removed by the clear below.
            if( this.getAppVersion()!=null)
                props.put("app_version",this.getAppVersion());//NON-NLS

            props.put("app_run_id", appRunId); //NON-NLS

            for (Map.Entry<String, String> prop : props.entrySet()) {

                CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property.newBuilder();
                cp.setKey(prop.getKey());
                cp.setValue(prop.getValue());
                wb.addProps(cp);
            }
            // After this, a second bldMsg call sends only app_version and app_run_id; properties
            // must be added again for each request.
            props.clear();

            wr = wb.build();
            wr = RequestBuilder.addAgnesFields(wr, false);

        } catch (Exception e) {
            TrackerLog.error(TAG, "", "Failed to build widget request", e);         //NON-NLS

        }

        // Null if anything fails up to wb.build(); if only addAgnesFields throws, the plain built
        // request without those fields is returned.
        return wr;

    }


    public static int getMAXLEN() {
        return MAXLEN;
    }


}
