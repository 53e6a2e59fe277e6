/*
 * Persists MusicPlayRequest messages through MessageUtil and reads them back with a fresh
 * send_time property. Sent records are appended to size-rotated Requests.log.N files under
 * /Sent/MusicPlayRequest/queueId/ext. Unsent ones go into a folder per currentTime, with a done
 * marker, under /Unsent/MusicPlayRequest/queueId/ext/recN. Callers list names with getAllReqFile
 * or getUnsentReqFile and pass each one as logName to getAllReq or getUnsentReq, which truncate or
 * delete what they decoded.
 */
package com.letv.tracker.msg.recorder;

import com.letv.tracker.msg.proto.CommonMsgProto.CommonMsg.Property;
import com.letv.tracker.msg.proto.MusicPlayRequestProto.MusicPlayRequest;
import com.letv.tracker2.util.TrackerLog;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayUtil  extends MessageUtil {
	
	private static final String TAG = "AgnesTracker_MusicPlayUtil";
	
	private MusicPlayUtil() {
		
	}
	
	/**
	 * Serialization and write errors are logged here and not passed to the caller.
	 */
	public static void writeOneReq(int queueId, int ext, MusicPlayRequest er) {
		try {
			byte[] bb = er.toByteArray();
			writeReq(String.format("/Sent/MusicPlayRequest/%d/%d", queueId, ext), "Requests.log", bb, false);

		} catch (Exception e) {
			TrackerLog.error(TAG, "", WRITE_MSG_FAILED, e);
		}
	}
	/**
	 * Each message is written by its own writeOneReq call, so one failure does not stop the rest.
	 */
	public static void writeAllReq(int queueId, int ext, List<MusicPlayRequest> ers) {
		for(MusicPlayRequest er : ers) {
			writeOneReq(queueId, ext, er);
		}
	}
	/**
	 * The message's currentTime names its folder, and writeReq adds the recN level above it; two
	 * messages with the same currentTime append to the same Requests.log.
	 */
	public static void writeUnsentReq(int queueId, int ext, MusicPlayRequest er) {
		try {
			byte[] bb = er.toByteArray();
			writeReq(String.format("/Unsent/MusicPlayRequest/%d/%d/%s", queueId, ext, Long.toString(er.getCurrentTime())), "Requests.log", bb, true);

		} catch (Exception e) {
			TrackerLog.error(TAG, "", WRITE_MSG_FAILED, e);
		}
	}
	public static List<String> getAllReqFile(int queueId, int ext) {
		return getReqFiles(String.format("/Sent/MusicPlayRequest/%d/%d", queueId, ext));
	}
	

	/**
	 * logName is one name returned by getAllReqFile, such as "Requests.log.0". Records are decoded
	 * and stamped with send_time, and clearFile then truncates the file once the loop ends, even
	 * if some records failed to parse.
	 */
	public static List<MusicPlayRequest> getAllReq(int queueId, int ext, String logName) {

		List<MusicPlayRequest> errlist = new ArrayList<MusicPlayRequest>();

		String fileName ;
		fileName = String.format("/Sent/MusicPlayRequest/%d/%d/%s", queueId, ext, logName);
		
			
		if (!fileExists(fileName)) {
			return errlist;
		}
		List<byte[]> rawList = getReq(fileName);

		if (rawList != null && !rawList.isEmpty()) {

			for (byte[] b : rawList) {
				try {
					MusicPlayRequest eq = MusicPlayRequest.parseFrom(b);
					MusicPlayRequest.Builder ab = MusicPlayRequest
							.newBuilder(eq);
					// Overwrites the property at index 0 with send_time set to now. A message with
					// no properties makes setProps throw, and the catch drops that record.
					ab.setProps(0, Property.newBuilder()
							.setKey("send_time")
							.setValue(Long.toString(System.currentTimeMillis())));
					eq = ab.build();
					errlist.add(eq);
				} catch (Exception e) {
					
					TrackerLog.error(TAG, "", PARSE_MSG_FAILED, e);
					
				}

			}
			clearFile(fileName, false);
		}
		return errlist;

	}
	
	public static List<String> getUnsentReqFile(int queueId, int ext) {
		return getReqFiles(String.format("/Unsent/MusicPlayRequest/%d/%d", queueId, ext));
	}

	/**
	 * logName is a recN folder name from getUnsentReqFile. Only message folders with a done marker
	 * are read. After each message parses, its currentTime folder is deleted; a message that fails
	 * to parse leaves its folder in place.
	 */
	public static List<MusicPlayRequest> getUnsentReq(int queueId, int ext, String logName) {

		List<MusicPlayRequest> errlist = new ArrayList<MusicPlayRequest>();

		String folderName ;
		folderName = String.format("/Unsent/MusicPlayRequest/%d/%d/%s", queueId, ext, logName);
		
			
		if (!fileExists(folderName)) {
			return errlist;
		}
		List<byte[]> rawList = getReqWithDone(folderName, "Requests.log");
		if (rawList != null && !rawList.isEmpty()) {

			for (byte[] b : rawList) {
				try {
					MusicPlayRequest eq = MusicPlayRequest.parseFrom(b);
					MusicPlayRequest.Builder ab = MusicPlayRequest.newBuilder(eq);
					ab.setProps(0, Property.newBuilder()
					.setKey("send_time")
					.setValue(Long.toString(System.currentTimeMillis())));
					eq = ab.build();
					errlist.add(eq);
					deleteDir(folderName + "/" +Long.toString(eq.getCurrentTime()), false);
				} catch (Exception e) {
					TrackerLog.error(TAG, "", PARSE_MSG_FAILED, e);
				}

			}
		}
		return errlist;

	}
}
