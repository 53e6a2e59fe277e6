/*
 * Saves environment requests as serialized bytes and reads them back, using fixed base paths with
 * no queue or ext segment. Sent copies share /Sent/EnvironmentRequest, and each unsent copy gets a
 * subpath named by its current time. The names listed by getAllReqFile and getUnsentReqFile feed
 * getAllReq and getUnsentReq as logName, and those readers return parsed requests with a fresh
 * send_time in property 0.
 */
package com.letv.tracker.msg.recorder;

import com.letv.tracker.msg.proto.CommonMsgProto.CommonMsg.Property;
import com.letv.tracker.msg.proto.EnvironmentRequestProto.EnvironmentRequest;
import com.letv.tracker2.util.TrackerLog;

import java.util.ArrayList;
import java.util.List;

public class EnvUtil extends MessageUtil {
	private EnvUtil() {
	}

	private static final String TAG = "AgnesTracker_EnvUtil";

	public static void writeOneReq(EnvironmentRequest er) {
		try {
			byte[] bb = er.toByteArray();
			// Every sent request goes to the same base path. Serialization or write errors are
			// logged and not rethrown.
			writeReq("/Sent/EnvironmentRequest", "Requests.log", bb, false);
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to write message to file.", e);
		}
	}

	public static void writeAllReq(List<EnvironmentRequest> ers) {
		for (EnvironmentRequest er : ers)
			writeOneReq(er);
	}

	public static void writeUnsentReq(EnvironmentRequest er) {
		try {
			byte[] bb = er.toByteArray();
			// For example, a current time of 1500 yields /Unsent/EnvironmentRequest/1500. The true
			// flag distinguishes this from the sent write.
			writeReq("/Unsent/EnvironmentRequest" + "/"
					+ Long.toString(er.getCurrentTime()), "Requests.log", bb, true);
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to write message to file.", e);
		}
	}

	public static List<String> getAllReqFile() {
		return getReqFiles("/Sent/EnvironmentRequest");
	}

	public static List<EnvironmentRequest> getAllReq(String logName) {
		List<EnvironmentRequest> errlist = new ArrayList<EnvironmentRequest>();
		String fileName = "/Sent/EnvironmentRequest" + "/" + logName;
		if (!fileExists(fileName))
			return errlist;
		List<byte[]> rawList = getReq(fileName);

		if (rawList == null || rawList.isEmpty())
			return errlist;
		for (byte[] b : rawList) {
			try {
				// Parsing, and replacing property 0 with send_time set to the current clock in
				// milliseconds, share one try. A bad record, or one without a first property, is
				// logged and skipped.
				EnvironmentRequest eq = EnvironmentRequest.parseFrom(b);
				EnvironmentRequest.Builder ab = EnvironmentRequest.newBuilder(eq);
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
		// The clear happens once, after all records are read, whether or not each one parsed.
		clearFile(fileName, false);
		return errlist;
	}

	public static List<String> getUnsentReqFile() {
		return getReqFiles("/Unsent/EnvironmentRequest");
	}

	public static List<EnvironmentRequest> getUnsentReq(String logName) {
		List<EnvironmentRequest> errlist = new ArrayList<EnvironmentRequest>();
		String folderName = "/Unsent/EnvironmentRequest" + "/" + logName;
		if (!fileExists(folderName))
			return errlist;

		// The base path and Requests.log are passed separately here, unlike getAllReq, which
		// passes a single path to getReq.
		List<byte[]> rawList = getReqWithDone(folderName, "Requests.log");

		if (rawList == null || rawList.isEmpty())
			return errlist;
		for (byte[] b : rawList) {
			try {
				EnvironmentRequest eq = EnvironmentRequest.parseFrom(b);
				EnvironmentRequest.Builder ab = EnvironmentRequest.newBuilder(eq);
				// the first property carries the send time
				ab.setProps(
						0,
						Property.newBuilder().setKey("send_time")
								.setValue(Long.toString(System.currentTimeMillis())));
				eq = ab.build();
				errlist.add(eq);
				// This removes the entry named by the parsed request's current time under
				// folderName, only after the request is added to the result.
				deleteDir(folderName + "/" + Long.toString(eq.getCurrentTime()), false);
			} catch (Exception e) {
				TrackerLog.error(TAG, "", "Failed to parse message from file.",
						e);
			}
		}
		return errlist;
	}
}
