/*
 * Sends aggregated Batch protobuf requests as framed messages through the Server socket flow.
 * Unlike the other senders, send passes the message through unchanged, with no RequestBuilder
 * step. It stores the message with the extension byte for doSendMessage to write.
 */
package com.letv.tracker.msg.sender;

import com.letv.tracker.msg.proto.BatchRequestProto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * $API 用于多消息聚合的sender
 */
public final class BatchSender extends Server {
    private BatchRequestProto.BatchRequest msg;
    private byte ext;

    static class SingletonHolder {
        private static final BatchSender INSTANCE = new BatchSender();
    }

    public static BatchSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Synchronized so a concurrent send cannot replace msg or ext while an earlier frame is still
     * being written.
     */
    public synchronized void send(byte ext, BatchRequestProto.BatchRequest msg) {
        this.ext = ext;
        this.msg = msg;
        super.sendMessage();
    }

    @Override
    protected String doSendMessage(OutputStream outs) throws IOException {
        outs.write(Type.Batch.getCode());
        outs.write(getHardwareType());
        outs.write(ext);
        int dataLen = msg.toByteArray().length;
        writeInt(outs, dataLen);
        msg.writeTo(outs);

        String head = new StringBuffer().append(Type.Batch.getCode()).append(getHardwareType()).append(ext).append(dataLen).toString();
        return head;
    }
}
