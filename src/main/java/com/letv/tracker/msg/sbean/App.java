/*
 * Wraps one AppRequest together with an ext code and either sends it or saves it to disk.
 * sendToServer passes the request to the AppSender singleton and reports true whenever a request
 * is present. saveToLocal writes the raw protobuf bytes to a file in the unsent directory, named
 * from the message type, pri, ext and the request's current time. buildMessage has no work to do
 * because the request arrives already built.
 */
package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.sender.AppSender;
import com.letv.tracker2.enums.MsgType;
import com.letv.tracker2.util.TrackerLog;

import java.io.FileOutputStream;

/**
 * Class : App.
 *
 * Description:
 * Pack message for app.
 */
public final class App extends Message {
    private static final String TAG = "AgnesTracker_sApp";

    /**
     * ext is cast to a byte when sending, so only its low 8 bits reach the sender; for example,
     * 300 becomes 44.
     */
    private int ext;
    private AppRequestProto.AppRequest toSend;

    /**
     * Constructor
     *
     * @param extend
     *                   extend int
     * @param msg
     *                   message
     */
    public App(int extend, AppRequestProto.AppRequest msg) {
        super();
        this.ext = extend;
        this.toSend = msg;
    }

    @Override
    public void buildMessage() {

    }

    @Override
    public boolean sendToServer(int pri) {
        // The method returns false only when toSend is null. Otherwise it returns true once send
        // returns, and an exception thrown by send propagates to the caller.
        boolean result = false;
        buildMessage();

        if (null != this.toSend) {
            AppSender.getInstance().send((byte) ext, toSend);

            TrackerLog.log(TAG, "", "app:" + toSend.getAppId() + ",@" + Integer.toHexString(hashCode()) + "," + SEND_SUCCESSED);

            result = true;
        }

        return result;
    }

    @Override
    public synchronized void saveToLocal(int pri) {
        if (null != toSend) {
            String saveFilePath = MessageUtil.getUnsentPath();
            // For example, pri 2, ext 5 and currentTime 1500 append the text of MsgType.App
            // followed by "_2_5_1500" to the unsent path.
            saveFilePath += "/" + MsgType.App + "_" + pri + "_" + ext + "_" + toSend.getCurrentTime();
            // The file actually written is the name that getSaveFileName returns for this base
            // path.
            String saveFileName = MessageUtil.getSaveFileName(saveFilePath);
            TrackerLog.log(TAG, "", "saveToLocal:" + saveFileName);

            FileOutputStream fo = null;
            try {
                // A write failure is logged, not rethrown, so callers cannot tell whether the save
                // worked. The finally block still closes the stream, and a failure to close is
                // logged on its own.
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
