/*
 * Saves event requests as serialized bytes under paths built from queue id and ext, and reads them
 * back. Sent copies share one path per queue/ext pair, and unsent copies add a segment holding
 * each request's current time. Names listed by getAllReqFile or getUnsentReqFile are passed as
 * logName to getAllReq or getUnsentReq. Those methods parse each record, overwrite its first
 * property with send_time and return the requests.
 */
package com.letv.tracker.msg.recorder;

import com.letv.tracker.msg.proto.CommonMsgProto.CommonMsg.Property;
import com.letv.tracker.msg.proto.EventRequestProto.EventRequest;
import com.letv.tracker2.util.TrackerLog;

import java.util.ArrayList;
import java.util.List;

public class EventUtil extends MessageUtil {
	private EventUtil() {
	}

	private static final String TAG = "AgnesTracker_EventUtil";

	/**
	 * For example, queueId 2 and ext 0 write to /Sent/EventRequest/2/0. Errors are logged and
	 * swallowed.
	 */
	public static void writeOneReq(int queueId, int ext, EventRequest er) {
		try {
			byte[] bb = er.toByteArray();
			writeReq(String.format("/Sent/EventRequest/%d/%d", queueId, ext),
					"Requests.log", bb, false);
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to write message to file.", e);
		}
	}

	public static void writeAllReq(int queueId, int ext,
			List<EventRequest> ers) {
		// Each element is written independently, so a failure on one does not stop the rest.
		for (EventRequest er : ers)
			writeOneReq(queueId, ext, er);
	}

	public static void writeUnsentReq(int queueId, int ext,
			EventRequest er) {
		try {
			byte[] bb = er.toByteArray();
			// For example, queueId 2, ext 0 and current time 1500 give
			// /Unsent/EventRequest/2/0/1500, written with the flag true.
			writeReq(
					String.format("/Unsent/EventRequest/%d/%d/%s", queueId, ext,
							Long.toString(er.getCurrentTime())), "Requests.log",
					bb, true);
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to write message to file.", e);
		}
	}

	public static List<String> getAllReqFile(int queueId, int ext) {
		return getReqFiles(String.format("/Sent/EventRequest/%d/%d", queueId, ext));
	}

	public static List<EventRequest> getAllReq(int queueId, int ext,
			String logName) {
		List<EventRequest> errlist = new ArrayList<EventRequest>();
		String fileName = String.format("/Sent/EventRequest/%d/%d", queueId, ext)
				+ "/" + logName;
		if (!fileExists(fileName))
			return errlist;
		List<byte[]> rawList = getReq(fileName);

		if (rawList == null || rawList.isEmpty())
			return errlist;
		for (byte[] b : rawList) {
			try {
				// If parsing fails, or the builder has no property at index 0 for setProps to
				// replace, the exception is logged and this record is dropped.
				EventRequest eq = EventRequest.parseFrom(b);
				EventRequest.Builder ab = EventRequest.newBuilder(eq);
				// the first property carries the send time
				ab.setProps(
						0,
						Property.newBuilder().setKey("send_time")
								.setValue(Long.toString(System.currentTimeMillis())));
				eq = ab.build();
				errlist.add(eq);
			} catch (Exception e) {
				TrackerLog.error(TAG, "", "Failed to parse message from file.",
						e);
			}
		}
		// The clear is reached only when records were read, and it runs after every record has
		// been handled, including skipped ones.
		clearFile(fileName, false);
		return errlist;
	}

	public static List<String> getUnsentReqFile(int queueId, int ext) {
		return getReqFiles(String.format("/Unsent/EventRequest/%d/%d", queueId, ext));
	}

	public static List<EventRequest> getUnsentReq(int queueId, int ext,
			String logName) {
		List<EventRequest> errlist = new ArrayList<EventRequest>();
		String folderName = String.format("/Unsent/EventRequest/%d/%d", queueId, ext)
				+ "/" + logName;
		if (!fileExists(folderName))
			return errlist;
		// Unlike getAllReq, this method passes the folder and Requests.log separately and does not
		// call clearFile afterwards.
		List<byte[]> rawList = getReqWithDone(folderName, "Requests.log");

		if (rawList == null || rawList.isEmpty())
			return errlist;
		for (byte[] b : rawList) {
			try {
				EventRequest eq = EventRequest.parseFrom(b);
				EventRequest.Builder ab = EventRequest.newBuilder(eq);
				// the first property carries the send time
				ab.setProps(
						0,
						Property.newBuilder().setKey("send_time")
								.setValue(Long.toString(System.currentTimeMillis())));
				eq = ab.build();
				errlist.add(eq);
				// Each successfully stamped request removes the path of folderName plus its
				// current time; a failed record leaves its entry alone.
				deleteDir(folderName + "/" + Long.toString(eq.getCurrentTime()), false);
			} catch (Exception e) {
				TrackerLog.error(TAG, "", "Failed to parse message from file.",
						e);
			}
		}
		return errlist;
	}

}
