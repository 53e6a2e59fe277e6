/*
 * Sends App protobuf requests one at a time as framed messages through the shared Server socket
 * flow. send stores the extension byte and the message returned by RequestBuilder.addAgnesFields
 * in fields. Server.sendMessage then calls back into doSendMessage, which reads those fields to
 * write the frame.
 */
package com.letv.tracker.msg.sender;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.AppRequestProto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Singleton sender for App frames. Every send opens a new connection, writes one frame and
 * waits for a one-byte reply.
 */
public final class AppSender extends Server {
    private AppRequestProto.AppRequest msg;
    private byte ext;

    private AppSender() {
        super();
    }

    static class SingletonHolder {
        private static final AppSender INSTANCE = new AppSender();
    }

    public static AppSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void send(byte ext, AppRequestProto.AppRequest msg) {
        this.ext = ext;
        msg = RequestBuilder.addAgnesFields(msg, true);
        this.msg = msg;
        super.sendMessage();
    }

    @Override
    protected String doSendMessage(OutputStream outs) throws IOException {
        outs.write(Type.App.getCode());
        outs.write(getHardwareType());
        outs.write(ext);
        int dataLen = msg.toByteArray().length;
        writeInt(outs, dataLen);
        msg.writeTo(outs);

        // Builds a log label by joining decimal values with no separator: type 4, hardware 1, ext
        // 0 and length 120 give "410120".
        String head = new StringBuffer().append(Type.App.getCode()).append(getHardwareType()).append(ext).append(dataLen).toString();
        return head;
    }
}
