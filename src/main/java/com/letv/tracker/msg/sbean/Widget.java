/*
 * Wraps one WidgetRequest together with an ext code and either sends it or saves it. sendToServer
 * calls the empty buildMessage, then passes the request to the WidgetSender singleton. It returns
 * true whenever a request is present. saveToLocal serializes the request into an unsent-directory
 * file named from the message type, pri, ext and the request's current time.
 */
package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.sender.WidgetSender;
import com.letv.tracker2.enums.MsgType;
import com.letv.tracker2.util.TrackerLog;

import java.io.FileOutputStream;

/**
 * Class : Widget.
 *
 * Description:
 * Pack message for widget.
 */
public final class Widget extends Message {
    private static final String TAG = "AgnesTracker_sWdgt";

    /**
     * ext is cast to a byte when sending, so only its low 8 bits reach the sender; for example,
     * 257 becomes 1.
     */
    private int ext;
    private WidgetRequestProto.WidgetRequest toSend;

    /**
     * Constructor
     *
     * @param extend
     *                   extend int
     * @param msg
     *                   message
     */
    public Widget(int extend, WidgetRequestProto.WidgetRequest msg) {
        super();
        this.ext = extend;
        this.toSend = msg;
    }

    @Override
    public void buildMessage() {
    }

    @Override
    public boolean sendToServer(int pri) {
        // The method returns true once send returns for a non-null request, and false only when
        // the request is null. The success log lists the widget and app ids.
        boolean result = false;
        buildMessage();

        if (null != this.toSend) {
            WidgetSender.getInstance().send((byte) ext, toSend);

            TrackerLog.log(TAG, "", "widget:" + toSend.getWidgetId() + "app:" + toSend.getAppId() + "," + SEND_SUCCESSED);

            result = true;
        }

        return result;
    }

    @Override
    public void saveToLocal(int pri) {
        if (null != toSend) {
            String saveFilePath = MessageUtil.getUnsentPath();
            // For example, pri 2, ext 4 and currentTime 10 append the text of MsgType.Widget
            // followed by "_2_4_10".
            saveFilePath += "/" + MsgType.Widget + "_" + pri + "_" + ext + "_" + toSend.getCurrentTime();
            String saveFileName = MessageUtil.getSaveFileName(saveFilePath);
            TrackerLog.log(TAG, "", "saveToLocal:" + saveFileName);

            FileOutputStream fo = null;
            try {
                // Errors from opening or writing the file are logged and swallowed, and the stream
                // is closed in the finally block even after a failed write.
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
