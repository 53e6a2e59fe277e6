/*
 * Saves app requests as serialized bytes under paths keyed by queue id and ext, and reads them
 * back. Sent copies share one path per queue/ext pair, and unsent copies add the request's current
 * time as a further segment. The getAllReqFile and getUnsentReqFile methods list names under a
 * base path. Those names are passed as logName to getAllReq or getUnsentReq, which parse each
 * record, stamp a fresh send time and return the list.
 */
package com.letv.tracker.msg.recorder;

import com.letv.tracker.msg.proto.AppRequestProto.AppRequest;
import com.letv.tracker.msg.proto.CommonMsgProto.CommonMsg.Property;
import com.letv.tracker2.util.TrackerLog;

import java.util.ArrayList;
import java.util.List;

public class AppUtil extends MessageUtil {
	private AppUtil() {
	}

	private static final String TAG = "AgnesTracker_AppUtil";

	/**
	 * Any failure while serializing or writing is logged and swallowed, so the caller gets no
	 * signal. For example, queueId 3 and ext 1 target /Sent/AppRequest/3/1.
	 */
	public static void writeOneReq(int queueId, int ext, AppRequest er) {
		try {
			byte[] bb = er.toByteArray();
			writeReq(String.format("/Sent/AppRequest/%d/%d", queueId, ext),
					"Requests.log", bb, false);
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to write message to file.", e);
		}
	}

	public static void writeAllReq(int queueId, int ext,
			List<AppRequest> ers) {
		for (AppRequest er : ers)
			writeOneReq(queueId, ext, er);
	}

	/**
	 * A request with current time 1500 in queue 3, ext 1 goes under /Unsent/AppRequest/3/1/1500.
	 * The last writeReq flag is true here and false for sent copies.
	 */
	public static void writeUnsentReq(int queueId, int ext, AppRequest er) {
		try {
			byte[] bb = er.toByteArray();
			writeReq(
					String.format("/Unsent/AppRequest/%d/%d/%s", queueId, ext,
							Long.toString(er.getCurrentTime())), "Requests.log",
					bb, true);
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to write message to file.", e);
		}
	}

	public static List<String> getAllReqFile(int queueId, int ext) {
		return getReqFiles(String.format("/Sent/AppRequest/%d/%d", queueId, ext));
	}

	public static List<AppRequest> getAllReq(int queueId, int ext,
			String logName) {
		List<AppRequest> errlist = new ArrayList<AppRequest>();
		String fileName = String.format("/Sent/AppRequest/%d/%d", queueId, ext)
				+ "/" + logName;
		if (!fileExists(fileName))
			return errlist;
		List<byte[]> rawList = getReq(fileName);

		if (rawList == null || rawList.isEmpty())
			return errlist;
		for (byte[] b : rawList) {
			try {
				// A record that fails to parse, or that has no property at index 0 (setProps then
				// throws), is logged and left out, so the list can be shorter than rawList.
				AppRequest eq = AppRequest.parseFrom(b);
				AppRequest.Builder ab = AppRequest.newBuilder(eq);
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
		// This runs after the whole loop, even when some records were skipped; the early returns
		// above leave the file untouched.
		clearFile(fileName, false);
		return errlist;
	}

	public static List<String> getUnsentReqFile(int queueId, int ext) {
		return getReqFiles(String.format("/Unsent/AppRequest/%d/%d", queueId, ext));
	}

	public static List<AppRequest> getUnsentReq(int queueId, int ext,
			String logName) {
		List<AppRequest> errlist = new ArrayList<AppRequest>();
		String folderName = String.format("/Unsent/AppRequest/%d/%d", queueId, ext)
				+ "/" + logName;
		if (!fileExists(folderName))
			return errlist;
		List<byte[]> rawList = getReqWithDone(folderName, "Requests.log");

		if (rawList == null || rawList.isEmpty())
			return errlist;
		for (byte[] b : rawList) {
			try {
				AppRequest eq = AppRequest.parseFrom(b);
				AppRequest.Builder ab = AppRequest.newBuilder(eq);
				// the first property carries the send time
				ab.setProps(
						0,
						Property.newBuilder().setKey("send_time")
								.setValue(Long.toString(System.currentTimeMillis())));
				eq = ab.build();
				errlist.add(eq);
				// Deletion comes after the add, so only records that parsed and were stamped
				// trigger it; the path is folderName plus that request's current time.
				deleteDir(folderName + "/" + Long.toString(eq.getCurrentTime()), false);
			} catch (Exception e) {
				TrackerLog.error(TAG, "", "Failed to parse message from file.",
						e);
			}
		}
		return errlist;
	}

}
