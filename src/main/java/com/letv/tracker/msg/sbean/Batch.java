/*
 * Wraps one BatchRequest together with an ext code and either sends it or stores it. sendToServer
 * gives the request to the BatchSender singleton and returns true whenever a request is present.
 * Unlike most sibling wrappers, it does not call the empty buildMessage first. saveToLocal writes
 * the request's protobuf bytes to an unsent-directory file named from the message type, pri, ext
 * and the request's current time.
 */
package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.proto.BatchRequestProto;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.sender.BatchSender;
import com.letv.tracker2.enums.MsgType;
import com.letv.tracker2.util.TrackerLog;

import java.io.FileOutputStream;

/**
 * Class : Batch.
 *
 * Description:
 * Pack message for batch.
 */
public final class Batch extends Message {
    private static final String TAG = "AgnesTracker_sBatch";

    /**
     * ext is cast to a byte on send, so values outside -128..127 wrap; for example, 256 becomes 0.
     */
    private int ext;
    private BatchRequestProto.BatchRequest toSend;

    /**
     * Constructor
     *
     * @param extend
     *                   extend int
     * @param msg
     *                   message
     */
    public Batch(int extend, BatchRequestProto.BatchRequest msg) {
        super();
        this.ext = extend;
        this.toSend = msg;
    }

    @Override
    public void buildMessage() {
    }

    @Override
    public boolean sendToServer(int pri) {
        // The method returns true as soon as send returns for a non-null request, and an exception
        // from send is not caught here.
        boolean result = false;

        if (null != this.toSend) {
            BatchSender.getInstance().send((byte) ext, toSend);

            TrackerLog.log(TAG, "", "Batch" + ":@" + Integer.toHexString(hashCode()) + "," + SEND_SUCCESSED);

            result = true;
        }

        return result;
    }

    @Override
    public synchronized void saveToLocal(int pri) {
        if (null != toSend) {
            String saveFilePath = MessageUtil.getUnsentPath();
            // The file name depends only on the type, pri, ext and current time, so two batches
            // with the same values produce the same base path before getSaveFileName is applied.
            saveFilePath += "/" + MsgType.Batch + "_" + pri + "_" + ext + "_" + toSend.getCurrentTime();
            String saveFileName = MessageUtil.getSaveFileName(saveFilePath);
            TrackerLog.log(TAG, "", "saveToLocal:" + saveFileName);

            FileOutputStream fo = null;
            try {
                // Errors from opening or writing the file are logged and swallowed. The stream is
                // closed in the finally block even after a failed write.
                fo = new FileOutputStream(saveFileName);
                toSend.writeTo(fo);
            } catch (Exception e) {
                TrackerLog.error(TAG, "", "saveToLocal:" + saveFileName + " failed", e);
            } finally {
                try {
                    if (fo != null) {
                        fo.close();
                    }
                } catch (Exception e) {
                    TrackerLog.error(TAG, "", "close file outputstream error", e);
                }
            }
        }
    }
}
