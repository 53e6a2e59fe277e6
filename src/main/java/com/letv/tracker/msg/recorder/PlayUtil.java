/*
 * Same persistence scheme as for music requests, applied to PlayRequest messages under
 * /Sent/PlayRequest and /Unsent/PlayRequest. Sent records go to size-rotated Requests.log.N files
 * per queueId and ext. Unsent records each get a currentTime folder with a done marker inside a
 * recN folder. The read methods take a name from the matching list method, decode each record,
 * replace its first property with the current send_time, and then truncate the log file or delete
 * the message folder.
 */
package com.letv.tracker.msg.recorder;

import com.letv.tracker.msg.proto.CommonMsgProto.CommonMsg.Property;
import com.letv.tracker.msg.proto.PlayRequestProto.PlayRequest;
import com.letv.tracker2.util.TrackerLog;

import java.util.ArrayList;
import java.util.List;

public class PlayUtil extends MessageUtil{
	
	private static final String TAG = "AgnesTracker_PlayUtil";
	
	private PlayUtil() {
		
	}
	
	/**
	 * Appends to the current Requests.log.N of this queue and ext; any error is logged, not
	 * thrown.
	 */
	public static void writeOneReq(int queueId, int ext, PlayRequest er) {
		try {
			byte[] bb = er.toByteArray();
			writeReq(String.format("/Sent/PlayRequest/%d/%d", queueId, ext), "Requests.log", bb, false);

		} catch (Exception e) {
			TrackerLog.error(TAG, "", WRITE_MSG_FAILED, e);
		}
	}
	/**
	 * Writes each message with its own call, so a failed one is skipped and the others are still
	 * stored.
	 */
	public static void writeAllReq(int queueId, int ext, List<PlayRequest> ers) {
		for(PlayRequest er : ers) {
			writeOneReq(queueId, ext, er);
		}
	}
	/**
	 * writeReq inserts a recN folder before the currentTime folder and creates a done file after
	 * the record, which is what getUnsentReq checks for.
	 */
	public static void writeUnsentReq(int queueId, int ext, PlayRequest er) {
		try {
			byte[] bb = er.toByteArray();
			writeReq(String.format("/Unsent/PlayRequest/%d/%d/%s", queueId, ext, Long.toString(er.getCurrentTime())), "Requests.log", bb, true);

		} catch (Exception e) {
			TrackerLog.error(TAG, "", WRITE_MSG_FAILED, e);
		}
	}
	public static List<String> getAllReqFile(int queueId, int ext) {
		return getReqFiles(String.format("/Sent/PlayRequest/%d/%d", queueId, ext));
	}
	

	/**
	 * logName comes from getAllReqFile. The file is truncated once after the loop, including when
	 * some records failed to parse.
	 */
	public static List<PlayRequest> getAllReq(int queueId, int ext, String logName) {

		List<PlayRequest> errlist = new ArrayList<PlayRequest>();

		String fileName ;
		fileName = String.format("/Sent/PlayRequest/%d/%d/%s", queueId, ext, logName);
		
		if (!fileExists(fileName)) {
			return errlist;
		}
		List<byte[]> rawList = getReq(fileName);

		if (rawList != null && !rawList.isEmpty()) {

			for (byte[] b : rawList) {
				try {
					PlayRequest eq = PlayRequest.parseFrom(b);
					PlayRequest.Builder ab = PlayRequest
							.newBuilder(eq);
					// Replaces whatever sits at property index 0; a message with no properties
					// throws here and is dropped by the catch.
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
		return getReqFiles(String.format("/Unsent/PlayRequest/%d/%d", queueId, ext));
	}

	/**
	 * Reads a recN folder from getUnsentReqFile through getReqWithDone. Each message that parses
	 * has its currentTime folder deleted, marker included; parse failures keep their folder.
	 */
	public static List<PlayRequest> getUnsentReq(int queueId, int ext, String logName) {

		List<PlayRequest> errlist = new ArrayList<PlayRequest>();

		String folderName ;
		folderName = String.format("/Unsent/PlayRequest/%d/%d/%s", queueId, ext, logName);
		
			
		if (!fileExists(folderName)) {
			return errlist;
		}
		List<byte[]> rawList = getReqWithDone(folderName, "Requests.log");
		if (rawList != null && !rawList.isEmpty()) {

			for (byte[] b : rawList) {
				try {
					PlayRequest eq = PlayRequest.parseFrom(b);
					PlayRequest.Builder ab = PlayRequest.newBuilder(eq);
					ab.setProps(0, Property.newBuilder()
					.setKey("send_time")
					.setValue(Long.toString(System.currentTimeMillis())));
					eq = ab.build();
					errlist.add(eq);
					deleteDir(folderName + "/" + Long.toString(eq.getCurrentTime()), false);
				} catch (Exception e) {
						TrackerLog.error(TAG, "", PARSE_MSG_FAILED, e);
				}

			}
		}
		return errlist;

	}

}
