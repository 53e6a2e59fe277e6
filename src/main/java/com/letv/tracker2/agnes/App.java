package com.letv.tracker2.agnes;

import android.util.Log;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker2.enums.AppStore;
import com.letv.tracker2.enums.AppType;
import com.letv.tracker2.enums.EventType;
import com.letv.tracker2.enums.Key;
import com.letv.tracker2.enums.LeUIApp;
import com.letv.tracker2.enums.TriggerSourceType;
import com.letv.tracker2.msg.bean.Action;
import com.letv.tracker2.msg.bean.Version;
import com.letv.tracker2.util.TrackerLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>Title: App</p>
 * <p>Description: 单一应用的会话信息
 */
public final class App implements Serializable {

	/**
	 * TAG
	 */
	private static final String TAG = "AgnesTracker_App";
	
	/**
	 * 消息合理最大长度，单位是字节
	 */
	private static final int MAXLEN = 4096;
	
	/**
	 * 应用id
	 */
	private String id;
	
	/**
	 * 本次运行的唯一标识
	 */
	private String runId;
	
	/**
	 * 消息大小
	 */
	private int msglen = 0;
	
	/**
	 * uid
	 */
	private String userId;
	
	/**
	 * uid是否需要上传
	 */
	private boolean userHolder = false;
	
	/**
	 * 应用版本
	 */
	private Version version;
	
	/**
	 * 应用市场渠道
	 */
	private AppStore appStore;
	
	/**
	 * 渠道信息是否需要上传
	 */
	private boolean storeHolder = false;
	
	/**
	 * app级别的属性变量
	 */
	private Map<String, String> props;
	
	/**
	 * 行为数据
	 */
	private List<Action> acts;
	
	/**
	 * 对象创建时间，毫秒值
	 */
	private long timestamp;
	
	/**
	 * 构造函数，预定义的应用id会被标记为 "ERR:"
	 * @param appid 应用id
	 */
	App(String appid) {
		this.props = new HashMap<String, String>();
		this.acts = new ArrayList<Action>();
		
		// Ids that match a predefined AppType or LeUIApp id get an "ERR:" prefix. This keeps them
		// apart from apps built through the enum constructors. Both branches are otherwise
		// identical.
		if (AppType.isExsited(appid) || LeUIApp.isExsited(appid)) {
			this.version = new Version();
			this.id = "ERR:" + appid;
			// The run id is a random UUID with its dashes removed, which gives 32 hex characters.
			// Every Event, Widget and play object created here shares it, and bldMsg sends it as
			// "app_run_id".
			this.runId = UUID.randomUUID().toString().replace("-", "");
		} else {
			this.version = new Version();
			this.id = appid;
			this.runId = UUID.randomUUID().toString().replace("-", "");
		}
		
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * 构造函数，针对预定义的应用类型
	 * @param apt 应用类型
	 */
	App(AppType apt) {
		this.props = new HashMap<String, String>();
		this.acts = new ArrayList<Action>();
		
		this.version = new Version();
		this.id = apt.getAppId();
		this.runId = UUID.randomUUID().toString().replace("-", "");
		
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * 构造函数，针对预定义的LeUI应用
	 * @param app LeUI应用
	 */
	App(LeUIApp app) {
		this.props = new HashMap<String, String>();
		this.acts = new ArrayList<Action>();
		
		this.version = new Version();
		this.id = app.getId();
		this.runId = UUID.randomUUID().toString().replace("-", "");
		
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * 设置用户ID
	 * @param uid 用户ID
	 */
	public void setSignedUserId(String uid) {
		this.userId = uid;
		
		// userHolder marks the uid as pending for the next bldMsg. Passing null clears the pending
		// flag, so no user id is sent.
		if (uid == null) {
			userHolder = false;
		} else {
			userHolder = true;
		}
	}
	
	/**
	 * 获取用户ID
	 * @return 用户ID
	 */
	public String getSignedUserId() {
		return userId;
	}
	
	/**
	 * 设置渠道标识
	 * @param apps 渠道标识
	 */
	public void setAppStore(AppStore apps) {
		this.appStore = apps;
		// The flag makes bldMsg send the store once and then reset it.
		this.storeHolder = true;
	}
	
	/**
	 * 返回渠道信息
	 * @return 渠道信息name
	 */
	public String getAppStore() {
		return this.appStore.toString();
	}
	
	/**
	 * 直接指定channel
	 * @param ch channel name
	 */
	public void setChannel(String ch) {
		if (ch != null) {
			props.put("channel", ch);
		}
	}
	
	/**
	 * 设置启动渠道
	 * @param from 启动渠道
	 */
	public void setStartFrom(String from) {
		if (from != null) {
			props.put("startFrom", from);
		}
	}
	
	/**
	 * 设置数据触发源
	 * @param trsrc 数据触发源类型
	 */
	public void setTriggerSource(TriggerSourceType trsrc) {
		props.put("agnes_triggersource", trsrc.getId());
	}
	
	/**
	 * 增加额外属性变量，与预定义Key重名时加 "ERR:" 前缀
	 * @param propName 属性变量名
	 * @param propValue 属性变量值
	 */
	public void addProp(String propName, String propValue) {
		// A name that matches a predefined Key is stored as "ERR:" plus the name, so free-form
		// props never overwrite predefined keys. Predefined keys go through the Key overload.
		if (!Key.isExsited(propName)) {
			// Null values are stored as "" because bldMsg passes every value to a protobuf setter,
			// and those setters reject null.
			props.put(propName, propValue != null ? propValue : "");
		} else {
			props.put("ERR:" + propName, propValue != null ? propValue : "");
		}
	}
	
	/**
	 * 增加预定义Key的属性变量
	 * @param propName 属性变量名
	 * @param propValue 属性变量值
	 */
	public void addProp(Key propName, String propValue) {
		props.put(propName.getKeyId(), propValue != null ? propValue : "");
	}
	
	/**
	 * 增加统计属性变量，与预定义Key重名时加 "ERR:" 前缀
	 * @param propName 统计属性变量名
	 * @param propValue 统计属性变量值
	 */
	public void addStats(String propName, String propValue) {
		if (!Key.isExsited(propName)) {
			// Names get a "stats_" prefix. For example, "fps" is stored as "stats_fps", and a name
			// that matches a Key is stored as "ERR:stats_fps".
			props.put("stats_" + propName, propValue != null ? propValue : "");
		} else {
			props.put("ERR:stats_" + propName, propValue != null ? propValue : "");
		}
	}
	
	/**
	 * addStats
	 * @param propName Key
	 * @param propValue String
	 */
	public void addStats(Key propName, String propValue) {
		props.put("stats_" + propName.getKeyId(), propValue != null ? propValue : "");
	}
	
	/**
	 * 获取所有的属性值
	 * @return 属性值
	 */
	public Map<String, String> getProps() {
		return props;
	}
	
	/**
	 * 记录 run 动作
	 */
	public void run() {
		Action a = new Action("run");
		acts.add(a);
	}
	
	/**
	 * 记录 ready 动作
	 */
	public void ready() {
		Action a = new Action("ready");
		acts.add(a);
	}
	
	/**
	 * 记录 deactive 动作
	 */
	public void deactive() {
		Action a = new Action("deactive");
		acts.add(a);
	}
	
	/**
	 * 记录 deactive 动作
	 * 
	 * @param location String
	 */
	public void deactive(String location) {
		Action a = new Action("deactive");
		a.setDes(location);
		acts.add(a);
	}
	
	/**
	 * 记录 exit 动作
	 * 
	 */
	public void exit() {
		Action a = new Action("exit");
		acts.add(a);
	}
	
	/**
	 * 记录 exit 动作
	 * @param location String
	 */
	public void exit(String location) {
		Action a = new Action("exit");
		a.setDes(location);
		acts.add(a);
	}
	
	/**
	 * login
	 * @param username String
	 */
	public void login(String username) {
		Action a = new Action("login");
		a.setDes(username);
		acts.add(a);

		setSignedUserId(username);
	}
	
	/**
	 * logout
	 */
	public void logout() {
		Action a = new Action("logout");
		// The description is read before the id is cleared, so the logout action carries the user
		// who logged out.
		a.setDes(this.getSignedUserId());
		acts.add(a);
		
		setSignedUserId(null);
	}
	
	/**
	 * 创建事件
	 * @param evtType 事件类型
	 * @return 事件对象
	 */
	public Event createEvent(EventType evtType) {
		Event evt = new Event(id, runId, version, evtType);
		return evt;
	}
	
	/**
	 * 创建事件，与预定义事件类型重名时加 "ERR:" 前缀
	 * @param evtType 事件类型
	 * @return 事件对象
	 */
	public Event createEvent(String evtType) {
		// Names that match a predefined EventType get an "ERR:" prefix, as addProp does.
		if (!EventType.isExsited(evtType)) {
			Event evt = new Event(id, runId, version, evtType);
			return evt;
		} else {
			Event evt = new Event(id, runId, version, "ERR:" + evtType);
			return evt;
		}
	}

	/**
	 * 创建组件
	 * @param wgtId 组件id
	 * @return Widget对象
	 */
	public Widget createWidget(String wgtId) {
		Widget wgt = new Widget(id, runId, version, wgtId);
		return wgt;
	}
	
	/**
	 * 创建视频播放对象
	 * @return 视频播放对象
	 */
	public VideoPlay createVideoPlay() {
		VideoPlay vPlay = new VideoPlay(id, runId, version);
		return vPlay;
	}
	
	/**
	 * 创建音频播放对象
	 * @return 音频播放对象
	 */
	public MusicPlay createMusicPlay(){
		MusicPlay music = new MusicPlay(id, runId, version);
		return music;
	}
	
	/**
	 * 获取该应用序列化后的大小
	 * @return 该应用序列化后的大小
	 */
	public int getMsglen() {
		// The size is that of Java serialization of the whole App, pending props and actions
		// included. It is 0 if serialization fails.
		int ilen = 0;
		
		ByteArrayOutputStream bs = null;
		ObjectOutputStream os = null;
		try {
			bs = new ByteArrayOutputStream();
			os = new ObjectOutputStream(bs);
			os.writeObject(this);
			os.flush();
			ilen = bs.size();
		} catch (Exception e) {
			Log.e(TAG,"can't get app size",e);
		} finally {
			try {
				if (bs != null) {
					bs.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				Log.e(TAG,"close output stream err",e);
			}
		}
		
		return ilen;
	}
	
	/**
	 * 构建应用信息消息
	 * @return 应用信息消息，无更新时为null
	 */
	public AppRequestProto.AppRequest bldMsg() {
		// Stays null when nothing is pending or when building throws.
		AppRequestProto.AppRequest ar = null;
		
		try {
			// check whether to build message
			AppRequestProto.AppRequest.Builder ab = AppRequestProto.AppRequest.newBuilder();
			
			// check properties whether to upload to server
			boolean anyUpdate = false;
			// bldMsg drains pending state. Flags are reset and lists cleared once their items are
			// added, so each item is sent once. A second call with nothing new returns null,
			// unless the version has its required fields.
			if (userHolder) {
				ab.setUserId(userId);
				anyUpdate = true;
				userHolder = false;
			}
			
			if (storeHolder) {
				ab.setAppStore(getAppStore());
				anyUpdate = true;
				storeHolder = false;
			}
			
			if (!acts.isEmpty()) {
				for (Action ac : acts) {
					CommonMsgProto.CommonMsg.Action ca = RequestBuilder.buildAction(ac);
					ab.addActions(ca);
				}
				
				acts.clear();
				anyUpdate = true;
			}
			
			if (!props.isEmpty()) {
				for (Map.Entry<String, String> prop : props.entrySet()) {
					CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property.newBuilder();
					cp.setKey(prop.getKey());
					cp.setValue(prop.getValue());
					ab.addProps(cp);
				}

				props.clear();
				anyUpdate = true;
			}
			
			// A version with its required fields counts as an update by itself. The version is
			// never reset here, so from then on every call builds a message.
			if (version.hasRequiredFields()) {
				anyUpdate = true;
			}
					
			// after properties process done, whole app message to send to server
			if (anyUpdate) {
				
				// if app version updated
				if (version.hasRequiredFields()) {
					CommonMsgProto.CommonMsg.Version ver = RequestBuilder.buildVersion(version);
					ab.setAppVersion(ver);
				}
				
				// This is the App's creation time, not the build time, so every message carries
				// the same value.
				ab.setCurrentTime(timestamp);
				ab.setAppId(id);
				
				// append run_id to end of every message
				CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property.newBuilder();
				// The run id is added after props is cleared, so it never stays in props but
				// appears in every message.
				cp.setKey("app_run_id");
				cp.setValue(runId);
				ab.addProps(cp);

				String startid=RequestBuilder.getStartId();
				String type=Agnes.getInstance().getHardwareType();
				
				ab.setStartId(startid);
				ab.setHardwareType(type);
				// build app message
				ar = ab.build();
				// false marks an app message. Batch passes true for its events.
				ar =RequestBuilder.addAgnesFields(ar, false);
			} else {
				TrackerLog.log(TAG, "", "app:" + id + ",empty message");
			}
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "failed to build app request", e);
		}
		
		return ar;
	}

	/**
	 * 获取消息最大长度
	 * @return 消息最大长度
	 */
	public static int getMAXLEN() {
		return MAXLEN;
	}

	/**
	 * 获取应用id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * 获取运行id
	 */
	public String getRunId() {
		return runId;
	}
	
	/**
	 * 获取应用版本
	 */
	public Version getVersion() {
		return this.version;
	}
}
