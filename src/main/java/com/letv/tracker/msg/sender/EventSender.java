/*
 * Sends Event protobuf requests as framed messages through the Server socket flow. send fills the
 * message through RequestBuilder.addAgnesFields and keeps the result and extension byte in fields.
 * Server.sendMessage then calls doSendMessage to write them; the call is synchronized on the
 * singleton, so concurrent events are sent one after another.
 */
package com.letv.tracker.msg.sender;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.EventRequestProto;

import java.io.IOException;
import java.io.OutputStream;

public final class EventSender extends Server {
    private EventRequestProto.EventRequest msg;
    private byte ext;

    private EventSender() {
        super();
    }

    static class SingletonHolder {
        private static final EventSender INSTANCE = new EventSender();
    }

    public static EventSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void send(byte ext, EventRequestProto.EventRequest msg) {
        this.ext = ext;
        msg = RequestBuilder.addAgnesFields(msg, true);
        this.msg = msg;
        super.sendMessage();
    }

    @Override
    protected String doSendMessage(OutputStream outs) throws IOException {
        // 0.Type Byte1
        outs.write(Type.Event.getCode());
        // 1.HardwareType Byte1
        outs.write(getHardwareType());
        // 2.Ext Byte1
        outs.write(ext);
        // 3.Size Byte4
        int dataLen = msg.toByteArray().length;
        // The length counts only the protobuf bytes, not the seven header bytes written before it.
        writeInt(outs, dataLen);
        // 4.Data
        msg.writeTo(outs);

        String head = new StringBuffer().append(Type.Event.getCode()).append(getHardwareType()).append(ext).append(dataLen).toString();
        return head;
    }
}
