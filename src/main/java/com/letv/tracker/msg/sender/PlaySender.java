/*
 * Sends Play protobuf requests as framed messages through the Server socket flow. send fills the
 * message through RequestBuilder.addAgnesFields and stores it with the extension byte.
 * Server.sendMessage then calls doSendMessage to write the frame and turns a non-zero reply byte
 * into a TrackerServerException.
 */
package com.letv.tracker.msg.sender;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.PlayRequestProto;

import java.io.IOException;
import java.io.OutputStream;

public final class PlaySender extends Server {
    private PlayRequestProto.PlayRequest msg;
    private byte ext;

    private PlaySender() {
        super();
    }

    static class SingletonHolder {
        private static final PlaySender INSTANCE = new PlaySender();
    }

    public static PlaySender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void send(byte ext, PlayRequestProto.PlayRequest msg) {
        this.ext = ext;
        msg = RequestBuilder.addAgnesFields(msg, true);
        this.msg = msg;
        super.sendMessage();
    }

    @Override
    protected String doSendMessage(OutputStream outs) throws IOException {
        outs.write(Type.Play.getCode());
        outs.write(getHardwareType());
        outs.write(ext);
        // Serializes the message once just to measure it; writeTo then serializes it again for the
        // stream.
        int dataLen = msg.toByteArray().length;
        writeInt(outs, dataLen);
        msg.writeTo(outs);

        String head = new StringBuffer().append(Type.Play.getCode()).append(getHardwareType()).append(ext).append(dataLen).toString();
        return head;
    }
}
