/*
 * Collects the tracking data for one video playback and turns it into play-request protobuf
 * messages. Callers set descriptive fields and record playback events, each event appended to a
 * pending action list, and then call bldMsg, which copies the pending state into a PlayRequest
 * builder. Video fields (id, length, type, stream, url) are sent on every build but count as news
 * only when they differ from the value last reported. Most other fields and all actions are sent
 * once and then cleared. bldMsg returns null when nothing new was recorded, so repeated builds
 * during a play carry only changes. getMsglen reports the object's Java-serialized size, and
 * getMAXLEN exposes the 4 KB constant.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.PlayRequestProto;
import com.letv.tracker2.enums.BufferCause;
import com.letv.tracker2.enums.FailedCause;
import com.letv.tracker2.enums.Key;
import com.letv.tracker2.enums.NetworkModel;
import com.letv.tracker2.enums.Operation;
import com.letv.tracker2.enums.PlayStart;
import com.letv.tracker2.enums.PlayType;
import com.letv.tracker2.enums.StreamType;
import com.letv.tracker2.enums.UserType;
import com.letv.tracker2.msg.bean.Action;
import com.letv.tracker2.msg.bean.Version;
import com.letv.tracker2.util.TrackerLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 一次视频播放的封装。
 */
public final class VideoPlay implements Serializable {
    /**
     * Log tag passed to every TrackerLog call in this class.
     */
    private static final String TAG = "AgnesTracker_VideoPlay";
    /**
     * 4096 bytes, read only through getMAXLEN in this class.
     */
    private static final int MAXLEN = 4 * 1024;// 4k

    @SuppressWarnings("unused")
    private int msglen = 0;

    /*
     * 播放Id
     */
    private String id;
    private String appId;
    /**
     * Set only by the four-argument constructor, and put into the message only when non-null.
     */
    private String widgetId;
    /*
     * 当前播放时间
     */
    private long timestamp;
    /*
     * 打点的APP版本号
     */
    private Version appVer;
    /*
     * 本次启动APP的启动ID
     */
    private String appRunId;
    /*
     * 调用者注册的类
     */
    private String caller;
    /*
     * 视频id
     */
    private String videoId, rpt_videoId;
    /*
     * 视频长度
     */
    private int videoLength = -1, rpt_videoLength = -1;
    /*
     * 视频播放类型
     */
    private PlayType type;
    /**
     * The rpt_ fields hold the value last put into a built message, and bldMsg compares against
     * them to decide whether a video field counts as a change. rpt_type holds the PlayType id
     * string rather than the enum.
     */
    private String rpt_type;
    /*
     * 码流
     */
    private String bitStream, rpt_bitStream;
    /*
     * 链接
     */
    private String url, rpt_url;
    /*
     * 视频来源
     */
    private String from;
    /*
     * 播放器版本
     */
    private String playerVersion;
    /*
     * 播放属性
     */
    private Map<String, String> props = new HashMap<String, String>();
    /*
     * 节目
     */
    private String station;
    /*
     * 直播id
     */
    private String liveId;
    /**
     * Both are one-shot: bldMsg sends each as a prop once and resets it to null. networkModel is
     * also set by switchNetworkModel.
     */
    private UserType userType;
    private NetworkModel networkModel;
    /**
     * Counts heartbeats over the whole play and is never reset, so the first sendHeartbeat call
     * reports 1, the second 2, and so on.
     */
    private int heartCount = 0;
    /**
     * Pending actions in call order, drained into each built message and then cleared.
     */
    private List<Action> acts = new ArrayList<Action>();

    /**
     * Each string field from here to ivkplaytype is set only through a null-guarded setter, sent
     * once by bldMsg under a fixed prop key (pcode, auid, channel_id and so on), and then reset to
     * null.
     */
    private String productcode ;//产品编号

    private String auid ;

    private String channelid;// 频道ID

    private String albumid;// 专辑ID

    private String subjectid;// 话题ID

    private String adtype ;//是否是广告

    private String membertype;//会员类型

    private String paytype ;//付费类型
    private String push ;//推荐类型

    private String cdeappid ;//cdeappid
    private String cdeversion ;//版本

    private String ivkplaytype;//调用类型

    /**
     * Returns null both when no version was given and when the version lacks its required fields,
     * and bldMsg then omits the app_version prop.
     */
    public String getAppVersion() {
        if (this.appVer == null || !this.appVer.hasRequiredFields()) {
            return null;
        } else
            return this.appVer.toString();
    }

    /**
     * Package-private, so instances come from code in this package. The id is a random UUID with
     * its hyphens removed, giving 32 hex characters. The rpt_ strings start as "" so that the
     * equals calls in bldMsg never meet null, and any first non-empty value counts as a change.
     */
    VideoPlay(String appId, String runId, Version version) {
        this.appId = appId;
        this.appVer = version;
        this.appRunId = runId;
        this.id = UUID.randomUUID().toString().replace("-", "");
        this.timestamp = System.currentTimeMillis();

        this.rpt_videoId = "";
        this.rpt_type = "";
        this.rpt_bitStream = "";
        this.rpt_url = "";
    }

    /**
     * Same setup as the three-argument constructor, plus the widget id that bldMsg sends when
     * non-null.
     */
    VideoPlay(String appId, String runId, Version version, String widgetId) {
        this.appId = appId;
        this.appVer = version;
        this.appRunId = runId;
        this.widgetId = widgetId;
        this.id = UUID.randomUUID().toString().replace("-", "");
        this.timestamp = System.currentTimeMillis();

        this.rpt_videoId = "";
        this.rpt_type = "";
        this.rpt_bitStream = "";
        this.rpt_url = "";
    }

    /**
     * 产品ID
     *
     * @param pcode
     */
    public void setProductCode(String pcode) {
        // A null argument leaves the earlier value in place rather than clearing it, and the same
        // holds for every setter down to setInvokePlayType.
        if (pcode != null) {
            this.productcode = pcode;

        }
    }
    /**
     * auid
     * @param pauid
     */
    public void setAuid(String pauid) {
        if (pauid != null) {
            this.auid = pauid;

        }
    }
    /**
     * 频道ID
     *
     * @param pid
     */
    public void setChannelId(String pid) {
        if (pid != null) {
            this.channelid = pid;

        }
    }

    /**
     * 专辑ID
     * @param pid
     */
    public void setAlbumId(String pid) {
        if (pid != null) {
            this.albumid = pid;

        }
    }

    /**
     * 话题ID
     * @param pid
     */
    public void setSubjectId(String pid) {
        if (pid != null) {
            this.subjectid = pid;

        }
    }

    /**
     * 是否广告
     * @param ptype
     */
    public void setAdType(String ptype) {
        if (ptype != null) {
            this.adtype = ptype;

        }
    }


    /**
     * 会员类型
     * @param ptype
     */

    public void setMemberType(String ptype) {
        if (ptype != null) {
            this.membertype = ptype;

        }
    }

    /**
     * 付费类型
     * @param ptype
     */

    public void setPayType(String ptype) {
        if (ptype != null) {
            this.paytype = ptype;

        }
    }

    /**
     * 推荐类型
     * @param ispush
     */

    public void setPush(String ispush) {
        if (ispush != null) {
            this.push = ispush;

        }
    }

    /**
     * 业务标识
     * @param pid
     */

    public void setCdeAppId(String pid) {
        if (pid != null) {
            this.cdeappid = pid;

        }
    }

    /**
     * 业务版本
     * @param pver
     */

    public void setCdeVersion(String pver) {
        if (pver != null) {
            this.cdeversion = pver;

        }
    }


    /**
     *调用类型
     * @param ptype
     */

    public void setInvokePlayType(String ptype) {
        if (ptype != null) {
            this.ivkplaytype = ptype;
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // User calls ///////////////////////
    /**
     * 设置视频播放的码流。
     *
     * @param stream
     */
    public void setBitStream(StreamType stream) {
        // Stores the enum's toString form, the same string the String overload would store.
        if (stream != null)
            this.bitStream = stream.toString();
    }

    /**
     * 设置视频播放的码流。
     *
     * @param stream 流码率
     */
    public void setBitStream(String stream) {
        if (stream != null) {
            this.bitStream = stream;
        }
    }

    /**
     * 播放类型
     *
     * @return 播放类型
     */
    public String getType() {
        // Returns the PlayType id, which is what bldMsg sends and records in rpt_type.
        if (this.type != null)
            return this.type.getId();
        return null;
    }

    /**
     * 添加一个播放属性，已存在的属性将被覆盖。
     * <p>
     * 注意：stationId、liveId、networkType、pcode、auid、channel_id、album_id、subject_id、is_ad、vip_type、payment、push_type、
     * cde_id、cde_version、ipt为系统函数留用，请使用其他prop
     * </p>
     *
     * @param propName  属性名
     * @param propValue 属性值
     */
    public void addProp(String propName, String propValue) {
        // A name that Key.isExsited accepts is stored as "ERR:" plus the name, so a reserved name
        // n lands under ERR:n and the real key keeps its value. A null value is stored as "".
        if (!Key.isExsited(propName)) {
            this.props.put(propName, propValue != null ? propValue : "");
        } else {
            this.props.put("ERR:" + propName, (propValue != null ? propValue : ""));
        }
    }

    /**
     * 添加一个播放属性，已存在的属性将被覆盖。
     *
     * @param propName  属性名
     * @param propValue 属性值
     */
    public void addProp(Key propName, String propValue) {
        // Writes straight under the key id with no reserved-name check, which is why bldMsg uses
        // this overload for networkType and auid.
        this.props.put(propName.getKeyId(), propValue != null ? propValue : "");
    }

    public String getUserType() {
        if (this.userType != null)
            return this.userType.getId();
        return null;
    }

    public String getNetworkModel() {
        if (this.networkModel != null)
            return this.networkModel.getId();
        return null;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // Action
    // ///////////////////////////////////////////////////////////////////////////////

    /**
     * 启动客户端应用
     */
    public void launch() {
        // Each action method appends one Action with a fixed name, and the order of calls is the
        // order of actions in the next built message.
        Action action = new Action("launch");
        acts.add(action);
    }

    /**
     * 开始播放前的初始化
     */
    public void startInit() {
        Action action = new Action("start_init");
        acts.add(action);
    }

    /**
     * 开始播放前的初始化中间
     */
    public void midstartInit() {
        Action action = new Action("mid_start_init");
        acts.add(action);
    }

    /**
     * 结束初始化
     */
    public void endInit() {
        Action action = new Action("end_init");
        acts.add(action);
    }

    /**
     * 开始用户登录初始化
     */
    public void startUserCenter() {
        Action action = new Action("start_user_center");
        acts.add(action);
    }

    /**
     * 完成用户登录初始化
     */
    public void endUserCenter() {
        Action action = new Action("end_user_center");
        acts.add(action);
    }

    /**
     * 开始请求播放串
     */
    public void startTheatreChain() {
        Action action = new Action("start_theatre_chain");
        acts.add(action);
    }

    /**
     * 获取到播放串
     */
    public void endTheatreChain() {
        Action action = new Action("end_theatre_chain");
        acts.add(action);
    }

    /**
     * 开始请求片头、广告
     */
    public void startAD() {
        Action action = new Action("start_ad");
        acts.add(action);
    }

    /**
     * 结束请求片头,广告
     */
    public void endAD() {
        Action action = new Action("end_ad");
        acts.add(action);
    }

    /**
     * 开始请求流地址
     */
    public void startMediaSource() {
        Action action = new Action("start_media_source");
        acts.add(action);
    }

    /**
     * 获取流地址成功
     */
    public void endMediaSource() {
        Action action = new Action("end_media_source");
        acts.add(action);
    }

    /**
     * 开始GSLB请求
     */
    public void startGslb() {
        Action action = new Action("start_gslb");
        acts.add(action);
    }

    /**
     * 结束GSLB请求
     */
    public void endGslb() {
        Action action = new Action("end_gslb");
        acts.add(action);
    }

    /**
     * 开始CLOUD请求
     */
    public void startCload() {
        Action action = new Action("start_cload");
        acts.add(action);
    }

    /**
     * 结束CLOUD请求
     */
    public void endCload() {
        Action action = new Action("end_cload");
        acts.add(action);
    }

    /**
     * 开始播放
     *
     * @param startType 起播业务标识
     */
    public void startPlay(PlayStart startType) {
        // A null start type records nothing at all.
        if (null != startType) {
            Action action = new Action("start_play");
            action.addProp("startType", startType.toString());
            acts.add(action);
        }
    }

    /**
     * 正在播放
     *
     * @param prg       当前播放位置
     * @param startType 起播业务标识
     */
    public void midPlay(int prg, PlayStart startType) {
        // Records an action when at least one argument is usable. For example, midPlay(-1, null)
        // records nothing, while midPlay(-1, type) records mid_play with only startType and no
        // progress.
        if (prg >= 0 || null != startType) {
            Action action = new Action("mid_play");
            if (prg >= 0) {
                action.addProp("progress", Integer.toString(prg));
            }
            if (null != startType) {
                action.addProp("startType", startType.toString());
            }
            acts.add(action);
        }
    }

    /**
     * 码流切换
     *
     * @param bitStream 码流
     */
    public void switchBitStream(StreamType bitStream) {
        // Also updates the bitStream field, so the next build sends the new stream, and it counts
        // as a change if it differs from rpt_bitStream.
        if (bitStream != null) {
            Action action = new Action("switch_bitStream");
            action.addProp("bitStream", bitStream.toString());
            this.setBitStream(bitStream);
            acts.add(action);
        }
    }

    /**
     * 码流切换
     *
     * @param bitStream 码流
     */
    public void switchBitStream(String bitStream) {

        if (bitStream != null) {
            Action action = new Action("switch_bitStream");
            action.addProp("bitStream", bitStream);
            this.setBitStream(bitStream);
            acts.add(action);
        }
    }

    /**
     * 节目切换
     *
     * @param stationId 节目Id
     */
    public void switchStation(String stationId) {
        // Sets station as well, so the next build sends the stationId prop once, besides the
        // switch_station action.
        if (stationId != null) {
            Action action = new Action("switch_station");
            action.addProp("stationId", stationId);
            this.station = stationId;
            acts.add(action);
        }
    }

    /**
     * 网络状态切换
     *
     * @param networkModel
     */
    public void switchNetworkModel(NetworkModel networkModel) {
        // The action is recorded even for a null model; it then carries no networkModel prop and
        // leaves the field unchanged.
        Action action = new Action("switch_network_model");
        if (networkModel != null) {
            action.addProp("networkModel", networkModel.getId());
            this.networkModel = networkModel;
        }
        acts.add(action);
    }

    /**
     * 心跳信息
     *
     * @param prg       当前播放位置
     * @param interval  心跳间隔
     */
    public void sendHeartbeat(int prg, int interval) {
        // The counter is incremented before use, so after three earlier heartbeats this one
        // carries heartCount 4.
        Action action = new Action("heartbeat");
        action.addProp("prg", String.valueOf(prg));
        action.addProp("interval", String.valueOf(interval));
        action.addProp("heartCount", String.valueOf(++heartCount));
        acts.add(action);
    }

    /**
     * 拖动
     *
     * @param from 起始位置
     * @param to   目标位置
     * @param op   操作方式
     */
    public void moveTo(int from, int to, Operation op) {
        Action action = new Action("move_to");
        action.addProp("from", String.valueOf(from));
        action.addProp("to", String.valueOf(to));
        // The operation is optional; without it the action carries only from and to.
        if (op != null)
            action.addProp("op", op.getId());
        acts.add(action);
    }

    /**
     * 开始缓冲
     *
     * @param prg   当前播放位置
     * @param cause 缓冲原因
     */
    public void beginBuffer(int prg, BufferCause cause) {
        Action action = new Action("beginBuffer");
        action.addProp("prg", String.valueOf(prg));
        if (cause != null)
            action.addProp("cause", cause.getId());
        acts.add(action);
    }

    /**
     * 缓冲结束
     */
    public void endBuffer() {
        Action action = new Action("endBuffer");
        acts.add(action);
    }

    /**
     * 取消播放
     *
     * @param prg 当前播放位置
     */
    public void cancel(int prg) {
        Action action = new Action("cancel");
        action.addProp("prg", String.valueOf(prg));
        acts.add(action);
    }

    /**
     * 播放完整视频
     */
    public void finish() {
        Action action = new Action("finish");
        acts.add(action);
    }

    /**
     * 播放失败
     *
     * @param prg   当前播放位置
     * @param cause 错误类型
     */
    public void failed(int prg, FailedCause cause) {
        Action action = new Action("failed");
        action.addProp("prg", String.valueOf(prg));
        if (cause != null)
            action.addProp("cause", cause.getId());
        acts.add(action);
    }

    /**
     * 播放失败
     *
     * @param prg   当前播放位置
     * @param cause 错误描述
     */
    public void failed(int prg, String cause) {
        Action action = new Action("failed");
        action.addProp("prg", String.valueOf(prg));

        if (cause != null)
            action.addProp("cause", cause);
        acts.add(action);
    }

    /**
     * 播放失败
     *
     * @param prg          当前播放位置
     * @param cause        错误类型
     * @param errorMessage 错误描述
     */
    public void failed(int prg, FailedCause cause, String errorMessage) {
        Action action = new Action("failed");
        action.addProp("prg", String.valueOf(prg));
        if (cause != null)
            action.addProp("cause", cause.getId());

        if (errorMessage != null)
            action.addProp("errMsg", errorMessage);
        acts.add(action);
    }

    /**
     * 播放失败
     *
     * @param prg          当前播放位置
     * @param cause        错误类型
     * @param errorMessage 错误描述
     */
    public void failed(int prg, String cause, String errorMessage) {
        Action action = new Action("failed");
        action.addProp("prg", String.valueOf(prg));
        if (cause != null)
            action.addProp("cause", cause);

        if (errorMessage != null)
            action.addProp("errMsg", errorMessage);
        acts.add(action);
    }

    /**
     * 暂停播放
     *
     * @param prg 当前播放位置
     */
    public void pause(int prg) {
        Action action = new Action("pause");
        action.addProp("prg", String.valueOf(prg));
        acts.add(action);
    }

    /**
     * 恢复播放
     *
     * @param prg 当前播放位置
     */
    public void resume(int prg) {
        Action action = new Action("resume");
        action.addProp("prg", String.valueOf(prg));
        acts.add(action);
    }

    /**
     * 增加一个扩展播放动作
     *
     * @param acName   扩展动作名称
     * @param prg      当前播放位置
     * @param duration 动作执行时间
     */
    public void addAction(int prg, String acName, int duration) {
        // The name gets an ext_ prefix, so acName "seek" becomes action "ext_seek".
        Action action = new Action("ext_" + acName);
        action.addProp("prg", String.valueOf(prg));
        action.addProp("duration", String.valueOf(duration));
        acts.add(action);
    }

    /**
     * 增加一个扩展播放动作
     *
     * @param acName   扩展动作名称
     * @param prg      当前播放位置
     * @param duration 动作执行时间
     * @param props    扩展属性，列表<Key, Value>
     */
    public void addAction(int prg, String acName, int duration, HashMap<String, String> props) {
        Action action = new Action("ext_" + acName);
        action.addProp("prg", String.valueOf(prg));
        action.addProp("duration", String.valueOf(duration));
        // Reads the caller's map directly, so a null map throws here. Entries are added after prg
        // and duration in HashMap iteration order.
        for (Map.Entry<String, String> entry : props.entrySet()) {
            action.addProp(entry.getKey(), entry.getValue());
        }
        acts.add(action);
    }

    /**
     * 增加一个开始执行扩展播放阶段的标识
     *
     * @param phaseName 扩展阶段名称
     */
    public void startPhase(String phaseName) {
        // Pairs with endPhase: the same phase name yields ext_start_name here and ext_end_name
        // there.
        Action action = new Action("ext_start_" + phaseName);
        acts.add(action);
    }

    /**
     * 增加一个结束扩展播放阶段的标识
     *
     * @param phaseName 扩展阶段名称
     */
    public void endPhase(String phaseName) {
        Action action = new Action("ext_end_" + phaseName);
        acts.add(action);
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // Message
    // ///////////////////////////////////////////////////////////////////////////////
    public int getMsglen() {
        // Measures the Java serialization of the whole object, including pending actions and
        // props, so the size grows as events accumulate and drops after bldMsg clears them. Any
        // exception, such as a field type that cannot be serialized, is logged and yields 0.
        ByteArrayOutputStream bs = null;
        ObjectOutputStream os = null;
        try {
            bs = new ByteArrayOutputStream();
            os = new ObjectOutputStream(bs);
            os.writeObject(this);
            os.flush();
            return bs.size();
        } catch (Exception e) {
            TrackerLog.error(TAG, "", "can't get videoplay size", e);
        } finally {
            try {
                if (bs != null) {
                    bs.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                TrackerLog.error(TAG, "", "close output stream err", e);
            }
        }
        return 0;
    }


    /**
     * Builds one PlayRequest from the pending state and clears what it sent. Returns null when
     * nothing new was recorded or when building throws; in the second case the exception is
     * logged.
     */
    public PlayRequestProto.PlayRequest bldMsg() {
        PlayRequestProto.PlayRequest pr = null;
        try {
            PlayRequestProto.PlayRequest.Builder prb = PlayRequestProto.PlayRequest.newBuilder();
            // Set true by any field, action or prop that is new since the last build, and checked
            // before the constant fields are added.
            boolean anyUpdate = false;
            if (this.videoId != null) {
                prb.setVid(videoId);
                // The id is always sent but counts as a change only when new. With videoId "a" the
                // first build sees rpt "" and sets anyUpdate; a later build with the same "a" and
                // nothing else pending returns null.
                if (!rpt_videoId.equals(videoId)) {
                    anyUpdate = true;
                    rpt_videoId = videoId;
                }
            }
            // -1 marks an unset length, so 0 is still sent and compared.
            if (this.videoLength > -1) {
                prb.setLength(this.videoLength);
                if (this.videoLength != rpt_videoLength) {
                    anyUpdate = true;
                    rpt_videoLength = this.videoLength;
                }
            }
            if (this.type != null) {
                prb.setType(this.getType());
                if (!rpt_type.equals(this.getType())) {
                    anyUpdate = true;
                    rpt_type = this.getType();
                }
            }
            if (this.bitStream != null) {
                prb.setStream(this.getBitStream());
                if (!rpt_bitStream.equals(this.bitStream)) {
                    anyUpdate = true;
                    rpt_bitStream = this.bitStream;
                }
            }
            if (this.url != null) {
                prb.setUrl(this.url);
                if (!rpt_url.equals(this.url)) {
                    anyUpdate = true;
                    rpt_url = this.url;
                }
            }
            // From here on each field counts as a change whenever it is set, whatever its value,
            // and is cleared after use, so one setter call is reported exactly once.
            if (this.from != null) {
                prb.setFrom(this.from);
                anyUpdate = true;
                this.from = null;
            }

            if (this.playerVersion != null) {
                addProp("version", this.playerVersion);
                anyUpdate = true;
                this.playerVersion = null;
            }
            if (this.station != null) {
                addProp("stationId", this.station);
                anyUpdate = true;
                this.station = null;
            }
            if (this.liveId != null) {
                addProp("liveId", this.liveId);
                anyUpdate = true;
                this.liveId = null;
            }

            // The user type is sent with its toString form, while getUserType returns getId.
            if (null != this.userType) {
                addProp("userType", this.userType.toString());
                anyUpdate = true;
                this.userType = null;
            }

            if (null != this.networkModel) {
                // Uses the Key overload so the value is stored under the real networkType key
                // without the ERR: prefix.
                addProp(Key.networkType, this.getNetworkModel());
                anyUpdate = true;
                this.networkModel = null;
            }

            if (null != this.productcode) {
                addProp("pcode", this.productcode);
                anyUpdate = true;
                this.productcode = null;
            }
            if (null != this.auid) {
                addProp(Key.auid, this.auid);
                anyUpdate = true;
                this.auid = null;
            }
            if (null != this.channelid) {
                addProp("channel_id", this.channelid);
                anyUpdate = true;
                this.channelid = null;
            }
            if (null != this.albumid) {
                addProp("album_id", this.albumid);
                anyUpdate = true;
                this.albumid = null;
            }
            if (null != this.subjectid) {
                addProp("subject_id", this.subjectid);
                anyUpdate = true;
                this.subjectid = null;
            }
            if (null != this.adtype) {
                addProp("is_ad", this.adtype);
                anyUpdate = true;
                this.adtype = null;
            }
            if (null != this.membertype) {
                addProp("vip_type", this.membertype);
                anyUpdate = true;
                this.membertype = null;
            }
            if (null != this.paytype) {
                addProp("payment", this.paytype);
                anyUpdate = true;
                this.paytype = null;
            }
            if (null != this.push) {
                addProp("push_type", this.push);
                anyUpdate = true;
                this.push = null;
            }
            if (null != this.cdeappid) {
                addProp("cde_id", this.cdeappid);
                anyUpdate = true;
                this.cdeappid = null;
            }
            if (null != this.cdeversion) {
                addProp("cde_version", this.cdeversion);
                anyUpdate = true;
                this.cdeversion = null;
            }
            if (null != this.ivkplaytype) {
                addProp("ipt", this.ivkplaytype);
                anyUpdate = true;
                this.ivkplaytype = null;
            }

            // Converts actions in recorded order, then clears the list so each action appears in
            // exactly one message.
            if (!this.acts.isEmpty()) {
                for (Action ac : acts) {
                    CommonMsgProto.CommonMsg.Action ca = RequestBuilder.buildAction(ac);
                    prb.addActions(ca);
                }
                acts.clear();
                anyUpdate = true;
            }
            // Props make the message count as new only when none of the retained system keys is in
            // the map. Once any of those keys is present, props alone never cause a send, because
            // the retained keys stay in the map after every build.
            if (this.props.size() > 0) {
                if (!(this.props.containsKey("stationId")
                        || this.props.containsKey("liveId")
                        || this.props.containsKey("networkType")
                        || this.props.containsKey("pcode")
                        || this.props.containsKey("auid")
                        || this.props.containsKey("channel_id")
                        || this.props.containsKey("album_id")
                        || this.props.containsKey("subject_id")
                        || this.props.containsKey("is_ad")
                        || this.props.containsKey("vip_type")
                        || this.props.containsKey("payment")
                        || this.props.containsKey("push_type")
                        || this.props.containsKey("cde_id")
                        || this.props.containsKey("cde_version")
                        || this.props.containsKey("ipt")
                        	)) {
                    anyUpdate = true;
                }

            }
            // Nothing new: no message is built, and the rpt_ values were left as they were because
            // none of them changed.
            if (!anyUpdate) {
                TrackerLog.log(TAG, "", "empty message");
                return null;
            }

            // These props are added only after the emptiness check, so on their own they never
            // trigger a message. The cleanup loop below removes them again after they are copied.
            if (this.getAppVersion() != null) {
                this.props.put("app_version", this.getAppVersion());
            }
            this.props.put("app_run_id", this.appRunId);

            if (this.caller != null) {
                this.props.put("caller", this.caller);
            }

            // Every entry is sent, including retained system keys left over from earlier builds,
            // so those keys repeat in every later message.
            for (Map.Entry<String, String> prop : this.props.entrySet()) {
                CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property
                        .newBuilder();
                cp.setKey(prop.getKey());
                cp.setValue(prop.getValue());
                prb.addProps(cp);
            }

            // 发送后只保留系统属性，其余属性清除
            Iterator<String> it = this.props.keySet().iterator() ;
            while(it.hasNext()){
            	String key = it.next() ;
                if(!(key.equals("stationId")
                    ||key.equals("liveId")
                    || key.equals("networkType")
                    || key.equals("pcode")
                    || key.equals("auid")
                    || key.equals("channel_id")
                    || key.equals("album_id")
                    || key.equals("subject_id")
                    || key.equals("is_ad")
                    || key.equals("vip_type")
                    || key.equals("payment")
                    || key.equals("push_type")
                    || key.equals("cde_id")
                    || key.equals("cde_version")
                    || key.equals("ipt")
                    )){
                	it.remove() ;
                }
            }


            // The construction time is sent on every build, not the time of the build.
            prb.setCurrentTime(this.timestamp);

            prb.setPlayId(id);
            if (this.appId != null) {
                prb.setAppId(this.appId);
            }
            if (this.widgetId != null) {
                prb.setWidgetId(this.widgetId);
            }

            // The start id and hardware type are read again on each build from RequestBuilder and
            // the Agnes singleton.
            String startid = RequestBuilder.getStartId();
            String type = Agnes.getInstance().getHardwareType();
            prb.setStartId(startid);
            prb.setHardwareType(type);
            pr = prb.build();
            // The built request passes through addAgnesFields; any exception up to this point
            // leaves pr null.
            pr = RequestBuilder.addAgnesFields(pr, false);
        } catch (Exception e) {
            TrackerLog.error(TAG, "", "Failed to build video play request", e);
        }
        return pr;
    }

    public static int getMAXLEN() {
        return MAXLEN;
    }

	public String getId() {
		return id;
	}

	public String getAppId() {
		return appId;
	}

	public String getWidgetId() {
		return widgetId;
	}

	/**
	 * The caller is not cleared: it is added as a prop on every non-empty build and then stripped
	 * by the cleanup loop.
	 */
	public void setCaller(String caller) {
		this.caller = caller;
	}

	/**
	 * A null id stops vid from being sent, but rpt_videoId keeps the last reported value.
	 */
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoId() {
		return videoId;
	}

	/**
	 * Any negative length stops the length from being sent.
	 */
	public void setVideoLength(int videoLength) {
		this.videoLength = videoLength;
	}

	public int getVideoLength() {
		return videoLength;
	}

	public void setType(PlayType type) {
		this.type = type;
	}

	public String getBitStream() {
		return bitStream;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	public void setPlayerVersion(String playerVersion) {
		this.playerVersion = playerVersion;
	}

	public String getPlayerVersion() {
		return playerVersion;
	}

	/**
	 * Returns the live map, so changes made through it take part in the next bldMsg.
	 */
	public Map<String, String> getProps() {
		return props;
	}

	/**
	 * Same effect on the next build as switchStation, but records no action.
	 */
	public void setStation(String station) {
		this.station = station;
	}

	public String getStation() {
		return station;
	}

	public void setLiveId(String liveId) {
		this.liveId = liveId;
	}

	public String getLiveId() {
		return liveId;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	/**
	 * Plain assignment, so null clears the model, unlike the null-guarded setters above.
	 */
	public void setNetworkModel(NetworkModel networkModel) {
		this.networkModel = networkModel;
	}

}
