/*
 * Sends MusicPlay protobuf requests as framed messages through the Server socket flow. send fills
 * the message through RequestBuilder.addAgnesFields and stores it with the extension byte.
 * Server.sendMessage then calls doSendMessage, which writes type byte 7, the hardware byte, the
 * extension byte, a four-byte big-endian length and the serialized message.
 */
package com.letv.tracker.msg.sender;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;

import java.io.IOException;
import java.io.OutputStream;

public final class MusicPlaySender extends Server {
    private MusicPlayRequestProto.MusicPlayRequest msg;
    private byte ext;

    private MusicPlaySender() {
        super();
    }

    static class SingletonHolder {
        /**
         * Created on the first getInstance call; construction runs the Server constructor, which
         * resets the shared report host.
         */
        private static final MusicPlaySender INSTANCE = new MusicPlaySender();
    }

    public static MusicPlaySender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void send(byte ext, MusicPlayRequestProto.MusicPlayRequest msg) {
        this.ext = ext;
        msg = RequestBuilder.addAgnesFields(msg, true);
        this.msg = msg;
        super.sendMessage();
    }

    @Override
    protected String doSendMessage(OutputStream outs) throws IOException {
        outs.write(Type.MusicPlay.getCode());
        outs.write(getHardwareType());
        outs.write(ext);
        int dataLen = msg.toByteArray().length;
        writeInt(outs, dataLen);
        msg.writeTo(outs);

        String head = new StringBuffer().append(Type.MusicPlay.getCode()).append(getHardwareType()).append(ext).append(dataLen).toString();
        return head;
    }

}
