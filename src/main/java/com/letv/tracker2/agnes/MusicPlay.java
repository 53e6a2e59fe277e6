/*
 * Records one music play session as a serializable object and turns it into MusicPlayRequest
 * protobuf messages. Session details come in through setters, playback events are queued as Action
 * objects, and custom properties are kept in a map. Each bldMsg call drains whatever is pending:
 * it clears one-shot fields, the action list and the property map, so the next call carries only
 * what changed since. The song id is the exception: it is kept and sent once after each startPlay.
 * getMsglen measures the Java-serialized size of the pending state.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;
import com.letv.tracker2.enums.BufferCause;
import com.letv.tracker2.enums.Key;
import com.letv.tracker2.enums.MusicPlayMode;
import com.letv.tracker2.enums.NetworkModel;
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
 * Implements Serializable so that getMsglen can write the whole object with ObjectOutputStream;
 * every field type, including Action and Version, must also be serializable or getMsglen returns
 * 0.
 */
public final class MusicPlay implements Serializable {
	private static final String TAG = "AgnesTracker_MusicPlay";
	/**
	 * Only returned by getMAXLEN; nothing in this class compares against it.
	 */
	private static final int MAXLEN = 4096;

	private String id;
	private String songId;
	private String albumId;
	private int heartCount;
	private int musicLength;
	private String bitStream;
	private String from;
	private String station;
	private NetworkModel networkModel;
	private long timestamp;
	private String appId;
	private Version appVer;
	private String appRunId;
	private String widgetId;
	private String preMusicId;

	/**
	 * Set by bldMsg once songId has gone out, and reset by startPlay so the next play sends it
	 * again.
	 */
	private boolean songIdReported = false;
	/**
	 * Holds custom properties and the play mode. It is emptied after each built message, and a
	 * non-empty map alone is enough for bldMsg to build one.
	 */
	private Map<String, String> props = new HashMap<String, String>();
	private int msglen = 0;

	/**
	 * Event queue kept in call order; bldMsg converts it to protobuf actions and then clears it.
	 */
	private List<Action> acts = new ArrayList<Action>();

	/**
	 * 
	 * @param appId
	 *            app id
	 * @param runId
	 *            每次应用启动的唯一识别id
	 * @param version
	 *            app版本信息
	 */
	MusicPlay(String appId, String runId, Version version) {
		this.appId = appId;
		this.appVer = version;
		this.appRunId = runId;

		// A random UUID with its dashes removed gives 32 hex characters. It is sent as playId in
		// every message and read by the next play's setPreMusic.
		id = UUID.randomUUID().toString().replace("-", "");
		// Fixed at construction and sent as currentTime in every message, so all messages from one
		// object share it.
		timestamp = System.currentTimeMillis();
	}

	/**
	 * 
	 * @param appId
	 *            app id
	 * @param runId
	 *            每次应用启动的唯一识别id
	 * @param version
	 *            app版本信息
	 * @param widgetId
	 *            小部件id
	 */
	MusicPlay(String appId, String runId, Version version, String widgetId) {
		this.appId = appId;
		this.appVer = version;
		this.appRunId = runId;
		this.widgetId = widgetId;

		// Same id and timestamp setup as the three-argument constructor; only widgetId is added.
		id = UUID.randomUUID().toString().replace("-", "");
		timestamp = System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}

	/**
	 * 获取版本信息，如果版本缺少必需字段，方法直接返回null
	 * 
	 * @return 版本字符串或null
	 */
	public String getAppVersion() {
		// bldMsg calls this and leaves out app_version when it returns null.
		if (appVer.hasRequiredFields())
			return appVer.toString();
		return null;
	}

	/**
	 * 上一首播放的id，这个id是这个类随机生成的播放id
	 * 
	 * @param preOne
	 */
	public void setPreMusic(MusicPlay preOne) {
		// Only the other play's id is kept; bldMsg sends it once as prePlayId and then clears it.
		this.preMusicId = preOne.getId();
	}

	/**
	 * 设置当前歌曲id
	 * 
	 * @param songId
	 */
	public void setSongId(String songId) {
		this.songId = songId;
	}

	/**
	 * 设置专辑id
	 * 
	 * @param albumId
	 */
	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	/**
	 * 设置播放模式
	 * 
	 * @param mode
	 */
	public void setPlayMode(MusicPlayMode mode) {
		// A null mode is ignored. The mode is stored as a property rather than a field, so it goes
		// out with the next message and is then dropped like any other property.
		if (mode != null) {
			props.put("playMode", mode.toString());
		}
	}

	/**
	 * 设置歌曲时长
	 * 
	 * @param musicLength
	 */
	public void setMusicLength(int musicLength) {
		this.musicLength = musicLength;
	}

	/**
	 * 设置当前码流信息
	 * 
	 * @param bitStream
	 */
	public void setBitStream(String bitStream) {
		this.bitStream = bitStream;
	}

	/**
	 * 设置歌曲来源
	 * 
	 * @param from
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * 设置当前播放电台id
	 * 
	 * @param station
	 */
	public void setStation(String station) {
		this.station = station;
	}

	/**
	 * 设置网络状态
	 * 
	 * @param networkModel
	 */
	public void setNetworkModel(NetworkModel networkModel) {
		this.networkModel = networkModel;
	}

	/**
	 * add a custom property with a string value; names already defined by
	 * {@link com.letv.tracker2.enums.Key} are stored with an "ERR:" prefix
	 * 
	 * @param propName
	 *            the custom property name
	 * @param propValue
	 *            if value is null, "" is using
	 */
	public void addProp(String propName, String propValue) {
		// A name that Key recognises gets an "ERR:" prefix, so it cannot overwrite a predefined
		// key. A null value is stored as "".
		if (!Key.isExsited(propName))
			props.put(propName, propValue != null ? propValue : "");
		else
			props.put("ERR:" + propName, propValue != null ? propValue : "");
	}

	/**
	 * add a custom property which is defined by the
	 * {@link com.letv.tracker2.enums.Key} with a string value
	 * 
	 * @param propName
	 *            the property name of Key
	 * @param propValue
	 *            if value is null, "" is using
	 */
	public void addProp(Key propName, String propValue) {
		// Stored under the key's id from getKeyId, not under its enum name.
		props.put(propName.getKeyId(), propValue != null ? propValue : "");
	}

	/**
	 * 应用启动
	 */
	public void launch() {
		Action action = new Action("launch");
		acts.add(action);
	}

	/**
	 * 开始初始化播放器
	 */
	public void startInit() {
		Action action = new Action("start_init");
		acts.add(action);
	}

	/**
	 * 结束初始化播放器
	 */
	public void endInit() {
		Action action = new Action("end_init");
		acts.add(action);
	}

	/**
	 * 开始加载播放源
	 */
	public void startLoad() {
		Action action = new Action("start_load");
		acts.add(action);
	}

	/**
	 * 结束加载播放源
	 */
	public void endLoad() {
		Action action = new Action("end_load");
		acts.add(action);
	}

	/**
	 * 应用开始播放
	 */
	public void startPlay() {
		Action action = new Action("start_play");
		acts.add(action);
		// Clearing the flag makes the next bldMsg resend songId, even when the song has not
		// changed.
		songIdReported = false;
	}

	/**
	 * 码流变化
	 * 
	 * @param bitStream
	 */
	public void switchBitStream(String bitStream) {
		Action action = new Action("switch_bit_stream");
		action.addProp("bitStream", bitStream);
		acts.add(action);
	}

	/**
	 * 切换电台
	 * 
	 * @param stationId
	 *            电台id
	 */
	public void switchStation(String stationId) {
		Action action = new Action("switch_station");
		action.addProp("stationId", stationId);
		acts.add(action);
	}

	/**
	 * 切换网络状态
	 * 
	 * @param networkModel
	 */
	public void switchNetworkModel(NetworkModel networkModel) {
		Action action = new Action("switch_network_model");
		// A null model still records the event, only without a networkModel property.
		if (networkModel != null) {
			action.addProp("networkModel",
					networkModel.getId());
		}
		acts.add(action);
	}

	/**
	 * 发送本次播放周期内的心跳
	 * 
	 * @param prg
	 *            播放进度
	 * @param interval
	 *            距上一次心跳的时间
	 */
	public void sendHeartbeat(int prg, int interval) {
		Action action = new Action("heartbeat");
		action.addProp("prg", String.valueOf(prg));
		action.addProp("interval", String.valueOf(interval));
		// Pre-increment numbers heartbeats from 1. The counter is not reset by bldMsg or
		// startPlay, so it keeps counting across messages and plays.
		action.addProp("heartCount",
				String.valueOf(++heartCount));
		acts.add(action);
	}

	/**
	 * 切换播放模式
	 * 
	 * @param playMode
	 */
	public void switchPlayMode(MusicPlayMode playMode) {
		Action action = new Action("switch_play_mode");
		if (playMode != null) {
			action.addProp("playMode", playMode.toString());
		}
		acts.add(action);
	}

	/**
	 * 移动播放进度
	 * 
	 * @param prg
	 *            当前
	 * @param moment
	 *            移动到
	 */
	public void moveTo(int prg, int moment) {
		Action action = new Action("move_to");
		action.addProp("from", String.valueOf(prg));
		action.addProp("to", String.valueOf(moment));
		acts.add(action);
	}

	/**
	 * 缓冲开始
	 * 
	 * @param prg
	 *            缓冲开始时的播放点
	 * @param cause
	 *            缓冲原因
	 */
	public void beginBuffer(int prg, BufferCause cause) {
		Action action = new Action("begin_buffer");
		action.addProp("prg", String.valueOf(prg));
		if (cause != null) {
			action.addProp("cause", cause.getId());
		}
		acts.add(action);
	}

	/**
	 * 缓冲结束
	 */
	public void endBuffer() {
		Action action = new Action("end_buffer");
		acts.add(action);
	}

	/**
	 * 手动/主动停止播放
	 * 
	 * @param prg
	 *            停止时的播放点
	 */
	public void cancel(int prg) {
		Action action = new Action("cancel");
		action.addProp("prg", String.valueOf(prg));
		acts.add(action);
	}

	/**
	 * 正常播放结束
	 */
	public void finish() {
		Action action = new Action("finish");
		acts.add(action);
	}

	/**
	 * 非正常播放结束
	 * 
	 * @param prg
	 *            结束时的播放点
	 * @param errorMessage
	 *            错误信息
	 */
	public void failed(int prg, String errorMessage) {
		Action action = new Action("failed");
		action.addProp("prg", String.valueOf(prg));
		action.addProp("errMsg", errorMessage);
		acts.add(action);
	}

	/**
	 * 暂停
	 * 
	 * @param prg
	 *            暂停时的播放点
	 */
	public void pause(int prg) {
		Action action = new Action("pause");
		action.addProp("prg", String.valueOf(prg));
		acts.add(action);
	}

	/**
	 * 恢复播放
	 * 
	 * @param prg
	 *            恢复时的播放点
	 */
	public void resume(int prg) {
		Action action = new Action("resume");
		action.addProp("prg", String.valueOf(prg));
		acts.add(action);
	}

	/**
	 * 扩展操作，操作名会加上"ext_"前缀
	 * 
	 * @param prg
	 *            操作发生的播放点
	 * @param acName
	 *            操作名
	 * @param duration
	 *            持续时间
	 */
	public void addAction(int prg, String acName, int duration) {
		// The prefix marks caller-defined actions; for example, acName "share" is recorded as
		// "ext_share".
		Action action = new Action("ext_" + acName);
		action.addProp("prg", String.valueOf(prg));
		action.addProp("duration", String.valueOf(duration));
		acts.add(action);
	}

	/**
	 * 扩展操作，操作名会加上"ext_"前缀
	 * 
	 * @param prg
	 *            操作发生的播放点
	 * @param acName
	 *            操作名
	 * @param duration
	 *            持续时间
	 * @param props
	 *            额外的属性
	 */
	public void addAction(int prg, String acName, int duration,
			HashMap<String, String> props) {
		Action action = new Action("ext_" + acName);
		action.addProp("prg", String.valueOf(prg));
		action.addProp("duration", String.valueOf(duration));
		// The caller's entries are added after prg and duration on the same action.
		for (Map.Entry<String, String> entry : props.entrySet()) {
			action.addProp(entry.getKey(), entry.getValue());
		}
		acts.add(action);
	}

	/**
	 * 获取消息大小（序列化后的字节数）
	 * 
	 * @return 字节数，失败时为0
	 */
	public int getMsglen() {
		ByteArrayOutputStream bs = null;
		ObjectOutputStream os = null;
		int ilen = 0;
		// Serializes the whole object, queued actions and properties included, so the size grows
		// as events pile up and drops after bldMsg drains them.
		try {
			bs = new ByteArrayOutputStream();
			os = new ObjectOutputStream(bs);
			os.writeObject(this);
			os.flush();
			ilen = bs.size();
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "can't get musicplay size", e);
		} finally {
			try {
				// Close failures are only logged; ilen has already been taken at that point, so
				// the size is still returned.
				if (bs != null)
					bs.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				TrackerLog.error(TAG, "", "close output stream err", e);
			}
		}
		return ilen;
	}

	/**
	 * 创建消息
	 * 
	 * @return 消息，没有可上报内容或失败时为null
	 */
	public MusicPlayRequestProto.MusicPlayRequest bldMsg() {
		// Stays null when nothing is pending, for example on a second bldMsg call with no new
		// events, fields or properties.
		MusicPlayRequestProto.MusicPlayRequest mr = null;
		try {
			MusicPlayRequestProto.MusicPlayRequest.Builder mpb = MusicPlayRequestProto.MusicPlayRequest.newBuilder();

			boolean anyUpdate = false;

			// songId is not cleared like the other fields; the flag alone keeps it from being
			// resent.
			if (songId != null && !songIdReported) {
				mpb.setSongId(songId);
				songIdReported = true;
				anyUpdate = true;
			}
			if (albumId != null) {
				mpb.setAlbumId(albumId);
				albumId = null;
				anyUpdate = true;
			}
			// Setting -1 after sending means the greater-than-zero check skips it until
			// setMusicLength is called again. A length of 0 or less is never sent.
			if (musicLength > 0) {
				mpb.setLength(musicLength);
				musicLength = -1;
				anyUpdate = true;
			}
			if (bitStream != null) {
				mpb.setBitStream(bitStream);
				bitStream = null;
				anyUpdate = true;
			}
			if (from != null) {
				mpb.setFrom(from);
				from = null;
				anyUpdate = true;
			}
			if (station != null) {
				mpb.setStationId(station);
				station = null;
				anyUpdate = true;
			}
			if (networkModel != null) {
				mpb.setNetwork(networkModel.getId());
				networkModel = null;
				anyUpdate = true;
			}
			if (preMusicId != null) {
				mpb.setPrePlayId(preMusicId);
				preMusicId = null;
				anyUpdate = true;
			}
			// Actions are converted in the order they were queued, then the queue is cleared so
			// none is sent twice.
			if (!acts.isEmpty()) {
				for (Action ac : acts) {
					CommonMsgProto.CommonMsg.Action ca = RequestBuilder
							.buildAction(ac);
					mpb.addActions(ca);
				}
				acts.clear();
				anyUpdate = true;
			}

			// Properties alone can trigger a message. Either way, app_version (when valid) and
			// app_run_id are put into the same map, so every built message carries them.
			if (anyUpdate || !props.isEmpty()) {
				if (getAppVersion() != null)
					props.put("app_version", getAppVersion());
				props.put("app_run_id", appRunId);

				for (Map.Entry<String, String> prop : props.entrySet()) {
					CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property.newBuilder();
					cp.setKey(prop.getKey());
					cp.setValue(prop.getValue());
					mpb.addProps(cp);
				}
				// Clearing here makes the play mode and custom properties one-shot, like the
				// fields above.
				props.clear();
				mpb.setCurrentTime(timestamp);
				// playId and currentTime are the same in every message built from this object,
				// whatever else changes.
				mpb.setPlayId(id);
				if (appId != null)
					mpb.setAppId(appId);
				if (widgetId != null)
					mpb.setWidgetId(widgetId);
				// The start id and hardware type are fetched again on each build rather than
				// stored in the object.
				String startid = RequestBuilder.getStartId();
				String type = Agnes.getInstance().getHardwareType();
				mpb.setStartId(startid);
				mpb.setHardwareType(type);
				mr = mpb.build();
				// What is returned is the result of RequestBuilder.addAgnesFields, not the message
				// built just above.
				mr = RequestBuilder.addAgnesFields(mr, false);
			}
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to build music play request", e);
		}
		return mr;
	}

	/**
	 * Returns the constant 4096.
	 */
	public static int getMAXLEN() {
		return MAXLEN;
	}
}
