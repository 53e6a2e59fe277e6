/*
 * Sends Environment protobuf requests as framed messages through the Server socket flow. send runs
 * the message through the one-argument RequestBuilder.addAgnesFields overload and stores the
 * result with the extension byte. Server.sendMessage then calls doSendMessage to write them.
 */
package com.letv.tracker.msg.sender;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.EnvironmentRequestProto;

import java.io.IOException;
import java.io.OutputStream;

public final class EnvSender extends Server {
    private EnvironmentRequestProto.EnvironmentRequest msg;

    private EnvSender() {
        super();
    }

    static class SingletonHolder {
        private static final EnvSender INSTANCE = new EnvSender();
    }

    public static EnvSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Starts at 0x02, but every send overwrites it with the caller's byte before writing, so the
     * initial value is never what gets sent.
     */
    byte ext = 0x02;

    public synchronized void send(byte ext, EnvironmentRequestProto.EnvironmentRequest msg) {
        this.ext = ext;
        msg = RequestBuilder.addAgnesFields(msg);
        this.msg = msg;
        super.sendMessage();
    }

    @Override
    protected String doSendMessage(OutputStream outs) throws IOException {
        // 0.Type Byte1
        outs.write(Type.Env.getCode());
        // 1.HardwareType Byte1
        outs.write(getHardwareType());
        // 2.Ext Byte1
        outs.write(ext);
        // 3.Size Byte4
        int dataLen = msg.toByteArray().length;
        writeInt(outs, dataLen);
        // 4.Data
        msg.writeTo(outs);

        String head = new StringBuffer().append(Type.Env.getCode()).append(getHardwareType()).append(ext).append(dataLen).toString();
        return head;
    }
}
