/*
 * Sends Widget protobuf requests as framed messages through the Server socket flow. send fills the
 * message through RequestBuilder.addAgnesFields and stores it with the extension byte.
 * Server.sendMessage then calls doSendMessage to write type byte 8, the hardware byte, the
 * extension, the length and the body.
 */
package com.letv.tracker.msg.sender;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.WidgetRequestProto;

import java.io.IOException;
import java.io.OutputStream;

public final class WidgetSender extends Server {
    private WidgetRequestProto.WidgetRequest msg;
    private byte ext;

    private WidgetSender() {
        super();
    }

    static class SingletonHolder {
        private static final WidgetSender INSTANCE = new WidgetSender();
    }

    public static WidgetSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void send(byte ext, WidgetRequestProto.WidgetRequest msg) {
        this.ext = ext;
        msg = RequestBuilder.addAgnesFields(msg, true);
        this.msg = msg;
        super.sendMessage();
    }

    @Override
    protected String doSendMessage(OutputStream outs) throws IOException {
        outs.write(Type.Widget.getCode());
        outs.write(getHardwareType());
        outs.write(ext);
        int dataLen = msg.toByteArray().length;
        writeInt(outs, dataLen);
        msg.writeTo(outs);

        // The returned label is only used in the failure message Server builds when the reply byte
        // is not zero.
        String head = new StringBuffer().append(Type.Widget.getCode()).append(getHardwareType()).append(ext).append(dataLen).toString();
        return head;
    }
}
