/*
 * Represents one tracked event and turns it into a protobuf EventRequest. The constructors stamp
 * the current time and fix the app, run id, version, optional widget and event id. Callers then
 * attach a push id, a result and free-form properties, with reserved key names guarded by Key.
 * bldMsg copies everything into the request, adds app_version and app_run_id as properties,
 * fetches the start id and extra fields from RequestBuilder, and empties the property map.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker2.enums.EventResult;
import com.letv.tracker2.enums.EventType;
import com.letv.tracker2.enums.Key;
import com.letv.tracker2.enums.Operation;
import com.letv.tracker2.enums.TriggerSourceType;
import com.letv.tracker2.msg.bean.Version;
import com.letv.tracker2.util.TrackerLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 事件类文件
 */
public final class Event implements Serializable {
	private static final String TAG = "AgnesTracker_Event";
	
    /**
	 * 最大长度为4k
	 */
	private static final int MAXLEN = 4 * 1024;
	
	private String id;
	private long timestamp;
	private String appId;
	private String widgetId;
	private String appRunId;
	private Version appVer;
	private String pushId;
    private EventResult result;
	
	/**
	 * Free-form properties, sent as key/value pairs; bldMsg clears them after each build.
	 */
	private Map<String, String> props = new HashMap<String, String>();

	private int msglen = 0;
	
	/**
	 * @param: appId 应用id
	 * @param: appRunId 应用运行id
     * @param: version 应用版本
     * @param: type 事件类型
	 */
	Event(String appId, String appRunId, Version version, EventType type) {
		// The timestamp is taken when the event is constructed, not when the message is built.
		this.appId = appId;
		this.appVer = version;
		this.id = type.getEventId();
		this.timestamp = System.currentTimeMillis();
        this.appRunId = appRunId;
	}
	
	/**
     * @param: appId 应用id
     * @param: appRunId 应用运行id
     * @param: version 应用版本
     * @param: eventId 事件id
     */
	Event(String appId, String appRunId, Version version, String eventId) {
		this.appId = appId;
		this.appVer = version;
		this.id = eventId;
		this.timestamp = System.currentTimeMillis();
        this.appRunId = appRunId;
	}
	
	/**
     * @param: appId 应用id
     * @param: appRunId 应用运行id
     * @param: version 应用版本
     * @param: widgetId 窗口id
     * @param: type 事件类型
     */
	Event(String appId, String appRunId, Version version, String widgetId, EventType type) {
		this.appId = appId;
		this.appVer = version;
		this.widgetId = widgetId;
		this.id = type.getEventId();
		this.timestamp = System.currentTimeMillis();
        this.appRunId = appRunId;
	}
	
	/**
     * @param: appId 应用id
     * @param: appRunId 应用运行id
     * @param: version 应用版本
     * @param: widgetId 窗口id
     * @param: eventId 事件id
     */
	Event(String appId, String appRunId, Version version, String widgetId, String eventId) {
		this.appId = appId;
		this.appVer = version;
		this.widgetId = widgetId;
		this.id = eventId;
		this.timestamp = System.currentTimeMillis();
        this.appRunId = appRunId;
	}
	
	/* --- Getter --- */
	public long getTimestamp() {
		return timestamp;
	}

	public String getId() {
		return id;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppVersion() {
		// Returns null when the version lacks required fields, and bldMsg then sends no
		// app_version property.
		if(this.appVer.hasRequiredFields()) {
			return this.appVer.toString();
		} else {
			return null;
		}
	}
	
	public String getWidgetId() {
		return widgetId;
	}
	
	/**
	 * @param: 推送消息pushId
	 * @return: void
	 */
	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public String getPushId() {
		return pushId;
	}
    
    public void setResult(EventResult res) {
        this.result = res;
    }
    
    /**
     * Returns the result's id string, or null when no result has been set.
     */
    public String getResult() {
        if(this.result != null) {
            return this.result.getId();
        } else {
            return null;
        }
    }
    
    public void setOperationMethod(Operation op) {
        props.put("op", op.getId());
    }

	public void setTriggerSource(TriggerSourceType trsrc) {
		props.put("agnes_triggersource", trsrc.getId());
	}

	public void addProp(String propName, String propValue) {
        // A name that collides with a reserved Key is stored with an ERR: prefix, so reserved keys
        // can only be set through the Key overload. A null value is stored as an empty string, and
        // a repeated name overwrites the earlier value.
        if (!Key.isExsited(propName)) {
            props.put(propName, (propValue != null) ? propValue : "");
        } else {
            props.put("ERR:" + propName, (propValue != null) ? propValue : "");
        }
    }
    
    public void addProp(Key propName, String propValue) {
        props.put(propName.getKeyId(), (propValue != null) ? propValue : "");
    }

	/**
	 * Returns the live map, so changes made by callers affect what bldMsg sends.
	 */
	public Map<String, String> getProps() {
		return props;
	}

	/**
	 * Serializes the whole event into memory, props included, and returns the byte count; any
	 * serialization failure yields 0.
	 */
	public int getMsglen() {
        int ilen = 0;

        ByteArrayOutputStream bs = null;
        ObjectOutputStream os = null;

        try {
            try {
                bs = new ByteArrayOutputStream();
                os = new ObjectOutputStream(bs);
                os.writeObject(this);
                os.flush();

                ilen = bs.size();
            } catch(Exception ex) {
                TrackerLog.error(TAG, "", "can't get event size", ex);
            }
        } finally {
            try {
                if (bs != null) {
                    bs.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception ex) {
                TrackerLog.error(TAG, "", "close output stream err", ex);
            }
        }
        return ilen;
    }

    /**
     * 构造事件消息
     * @param: void
     * @return: EventRequest　事件消息
     */
    public EventRequestProto.EventRequest bldMsg() {
        // Stays null, and is returned as null, if any step throws, including the RequestBuilder
        // calls.
        EventRequestProto.EventRequest er = null;
        EventRequestProto.EventRequest.Builder eb;
        try {
            eb = EventRequestProto.EventRequest.newBuilder();

            eb.setCurrentTime(timestamp);
            eb.setEventId(id);
            eb.setAppId(appId);
            
            String startid = RequestBuilder.getStartId();

            String type = Agnes.getInstance().getHardwareType();
            eb.setStartId(startid);
            eb.setHardwareType(type);

            if (widgetId != null) {
                eb.setWidgetId(widgetId);
            }
            if (pushId != null) {
                eb.setPushId(pushId);
            }
            if (getResult() != null) {
                eb.setResult(getResult());
            }

            // These two go into props so they are sent as ordinary properties, overwriting any
            // earlier entries under the same keys.
            if (getAppVersion() != null) {
                props.put("app_version", getAppVersion());
            }
            props.put("app_run_id", appRunId);

            for (Map.Entry<String, String> prop : props.entrySet()) {
                CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property.newBuilder();
                cp.setKey(prop.getKey());
                cp.setValue(prop.getValue());
                eb.addProps(cp);
            }
            // Because props is cleared here, a second call sends only app_version and app_run_id,
            // not the properties added before the first call.
            props.clear();

            er = eb.build();

            // The built request is replaced by the one that RequestBuilder.addAgnesFields returns.
            er = RequestBuilder.addAgnesFields(er, false);

        } catch (Exception e) {
            TrackerLog.error(TAG, "", "Failed to build event request", e);
        }

        return er;
    }

    public static int getMAXLEN() {
        return MAXLEN;
    }
}
