/*
 * Collects Event objects over a short period and turns them into one BatchRequest protobuf
 * message. addEvent appends to the list, and getMsgnum and getMsglen report its count and its
 * Java-serialized size. bldMsg adds a start id and three device identifier properties, then each
 * event's own message, and empties the list on success. MAXLEN and MAXNUM are exposed only through
 * static getters.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.BatchRequestProto;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker2.util.TrackerLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: Batch</p>
 * <p>Description: 短期内积攒的事件容器
 */
public final class Batch implements Serializable {
	
	/**
	 * TAG
	 */
	private static final String TAG = "Agnes_TrackerBatch";

	/**
	 * 消息合理最大长度，单位是字节
	 */
	private static final int MAXLEN = 20971520;
	
	/**
	 * 消息合理最大数量
	 */
	private static final int MAXNUM = 50;
	
	/**
	 * 消息大小
	 */
	private int msglen = 0;
	
	/**
	 * 事件容器
	 */
	private List<Event> evts;
	
	/**
	 * 实例创建时间
	 */
	private long timestamp;
	
	/**
	 * 构造函数
	 */
	public Batch() {
		this.evts = new ArrayList<Event>();
		// Fixed at construction and sent as the batch's current time, so the message carries when
		// the batch was created, not when it was built.
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * 增加事件
	 * @param pevt 事件对象
	 */
	public void addEvent(Event pevt) {
		evts.add(pevt);
	}
	
	/**
	 * 获取该批次序列化后的大小
	 * @return 该批次序列化后的大小
	 */
	public int getMsglen() {
		// Stays 0 if serialization fails, so callers see a failed measurement as an empty batch.
		int ilen = 0;
		
		ByteArrayOutputStream bs = null;
		ObjectOutputStream os = null;
		try {
			bs = new ByteArrayOutputStream();
			os = new ObjectOutputStream(bs);
			// Serializes the whole batch including every queued event, so the cost grows with the
			// batch.
			os.writeObject(this);
			os.flush();
			ilen = bs.size();
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "can't get batch size", e);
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
		
		return ilen;
	}

	/**
	 * 获取被缓存消息的数量
	 * @return 被缓存消息的数量
	 */
	public int getMsgnum() {
		int ilen = 0;
		if (!evts.isEmpty()) {
			ilen = evts.size();
		}
		return ilen;
	}
	
	/**
	 * 构建消息体
	 */
	public BatchRequestProto.BatchRequest bldMsg() {
		BatchRequestProto.BatchRequest br = null;
		
		try {
			// An empty batch produces no request and returns null.
			if (!evts.isEmpty()) {
				BatchRequestProto.BatchRequest.Builder brb = BatchRequestProto.BatchRequest.newBuilder();
				
				
				brb.setCurrentTime(timestamp);
				String startid=RequestBuilder.getStartId();
				brb.setStartId(startid);
				
				Map<String,String> mimei=RequestBuilder.getIMEIs();
				
				brb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder().setKey("agnes_jnfj").setValue(mimei.get("imei")));
				brb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder().setKey("agnes_fuuid").setValue(mimei.get("fuuid")));
				brb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder().setKey("agnes_uuid").setValue(mimei.get("uuid")));
				
				for (Event evt : evts) {
					EventRequestProto.EventRequest er = evt.bldMsg();
					// Passes true here, while App.bldMsg passes false for its message.
					er =RequestBuilder.addAgnesFields(er, true);
					brb.addEvents(er);
				}
				
				br = brb.build();
				// Reached only after build succeeds; if an exception occurs, the events stay
				// queued and the next call includes them again.
				evts.clear();
			}
		} catch (Exception e) {
			TrackerLog.error(TAG,"", "failed to build batch request", e);
		}
		
		return br;
	}
	
	/**
	 * 获取消息最大长度
	 * @return 消息最大长度
	 */
	public static int getMAXLEN() {
		return MAXLEN;
	}
	
	/**
	 * 获取消息最大数量
	 * @return 消息最大数量
	 */
	public static int getMAXNUM() {
		return MAXNUM;
	}
}
