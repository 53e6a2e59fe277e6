/*
 * Stores serialized widget request protobufs in two trees keyed by the pri and ext integers, a
 * Sent tree and an Unsent tree, and reads them back. Writers turn each request into bytes with
 * toByteArray and pass them to the inherited writeReq. Readers work in two steps: a listing method
 * returns file names, and the matching reader loads one named file. Each record in that file is
 * parsed, stamped with a send_time property at index 0 set from the current clock, and returned.
 * After a Sent read the file is passed to clearFile, while an Unsent read deletes a per-record
 * directory named after each record's current time.
 */
package com.letv.tracker.msg.recorder;

import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker2.util.TrackerLog;

import java.util.ArrayList;
import java.util.List;

public class WidgetUtil extends MessageUtil{
    private static final String TAG = "AgnesTracker_WidgetUtil";

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private WidgetUtil() {
    }

    /**
     * Any exception is logged and swallowed, so the caller gets no failure signal. This includes
     * the NullPointerException that a null message raises at toByteArray.
     */
    public static void writeOneReq(int pri, int ext, WidgetRequestProto.WidgetRequest message) {

        try {
            byte[] bMsg = message.toByteArray();

            // For example, pri 1 and ext 2 give "/Sent/WidgetRequest/1/2", and the record goes
            // into Requests.log there.
            String path = String.format(
                    "/Sent/WidgetRequest/%d/%d",
                    pri, ext);
            writeReq(path, "Requests.log", bMsg, false);
        } catch (Exception e) {
            TrackerLog.error(TAG, "", "Failed to write message to file.", e);
        }

    }

    /**
     * Each message is written on its own, and writeOneReq catches its own errors, so one bad
     * message does not stop the rest. A null list throws here uncaught.
     */
    public static void writeAllReq(int pri, int ext, List<WidgetRequestProto.WidgetRequest> messages) {
        for (WidgetRequestProto.WidgetRequest message : messages) {
            writeOneReq(pri, ext, message);
        }
    }

    public static void writeUnsentReq(int pri, int ext, WidgetRequestProto.WidgetRequest message) {

        try {
            byte[] bMsg = message.toByteArray();

            String path = String.format(
                    "/Unsent/WidgetRequest/%d/%d/%s", pri, ext, Long.toString(message.getCurrentTime()));
            writeReq(path, "Requests.log", bMsg, true);
        } catch (Exception e) {
            TrackerLog.error(TAG, "", "Failed to write message to file.", e);
        }
    }

    /**
     * The names returned are the filename arguments that getAllReq expects for the same pri and
     * ext.
     */
    public static List<String> getAllReqFile(int pri, int ext) {
        String path = String.format(
                "/Sent/WidgetRequest/%d/%d", pri, ext);
        return getReqFiles(path);
    }

    /**
     * Returns an empty list when the file is absent or holds no records. A record that fails to
     * parse or stamp is logged and left out, and the rest are still returned.
     */
    public static List<WidgetRequestProto.WidgetRequest> getAllReq(int pri, int ext, String filename) {
        List<WidgetRequestProto.WidgetRequest> errlist = new ArrayList<WidgetRequestProto.WidgetRequest>();
        String path = String.format(
                "/Sent/WidgetRequest/%d/%d/%s", pri, ext, filename);

        if (!fileExists(path)) {
            return errlist;
        }

        List<byte[]> msgs = getReq(path);

        if (null == msgs || msgs.isEmpty()) {
            return errlist;
        }

        for (byte[] msg : msgs) {
            try {

                // The parsed message is turned back into a builder so its first property can be
                // replaced. setProps on an index that does not exist throws, so a record with no
                // properties lands in the catch below and is dropped.
                WidgetRequestProto.WidgetRequest.Builder builder = WidgetRequestProto.WidgetRequest.parseFrom(msg)
                        .toBuilder();
                CommonMsgProto.CommonMsg.Property.Builder send_time = CommonMsgProto.CommonMsg.Property
                        .newBuilder();
                send_time.setKey("send_time");
                // send_time holds the read time in milliseconds since the epoch, while the
                // message's own currentTime field is kept unchanged.
                send_time.setValue(Long.toString(System.currentTimeMillis()));
                builder.setProps(0, send_time);
                WidgetRequestProto.WidgetRequest logmsg = builder.build();
                errlist.add(logmsg);

            } catch (Exception e) {
                TrackerLog.error(TAG, "", "Failed to parse message from file.", e);
            }
        }

        // clearFile runs once after the loop, whatever number of records parsed, so records that
        // failed to parse are not read from this file again.
        clearFile(path, false);

        return errlist;
    }

    /**
     * The names returned are the filename arguments that getUnsentReq expects for the same pri and
     * ext.
     */
    public static List<String> getUnsentReqFile(int pri, int ext) {
        String path = String.format(
                "/Unsent/WidgetRequest/%d/%d", pri, ext);
        return getReqFiles(path);
    }

    /**
     * Reads through getReqWithDone with the Requests.log name and returns an empty list on a
     * missing file or no records. Each record is stamped with send_time in the same way as in
     * getAllReq.
     */
    public static List<WidgetRequestProto.WidgetRequest> getUnsentReq(int pri, int ext, String filename) {
        List<WidgetRequestProto.WidgetRequest> errlist = new ArrayList<WidgetRequestProto.WidgetRequest>();

        String path = String.format(
                "/Unsent/WidgetRequest/%d/%d/%s",
                pri, ext, filename);

        if (!fileExists(path)) {
            return errlist;
        }

        List<byte[]> msgs = getReqWithDone(path, "Requests.log");

        if (null == msgs || msgs.isEmpty()) {
            return errlist;
        }

        for (byte[] msg : msgs) {
            try {

                WidgetRequestProto.WidgetRequest.Builder builder = WidgetRequestProto.WidgetRequest.parseFrom(msg)
                        .toBuilder();
                CommonMsgProto.CommonMsg.Property.Builder send_time = CommonMsgProto.CommonMsg.Property
                        .newBuilder();
                send_time.setKey("send_time");
                send_time.setValue(Long.toString(System.currentTimeMillis()));
                builder.setProps(0, send_time);
                WidgetRequestProto.WidgetRequest logmsg = builder.build();
                errlist.add(logmsg);

                // This runs only after a record has parsed and been stamped, so records that fail
                // keep their directory. For example, filename "f" and currentTime 1500 under pri 1
                // and ext 2 delete "/Unsent/WidgetRequest/1/2/f/1500".
                deleteDir(
                        path + "/" + Long.toString(logmsg.getCurrentTime()),
                        false);
            } catch (Exception e) {
                TrackerLog.error(TAG, "", "Failed to parse message from file.", e);
            }
        }
        return errlist;
    }

}
