/*
 * Holds the shared report connection settings and the send flow used by every sender. The flow
 * opens a socket to the static host and port, lets the subclass write one frame through
 * doSendMessage, reads a single reply byte, then closes everything. Any connect, write or read
 * failure becomes a TrackerException. A reply other than zero, or a closed stream, becomes a
 * TrackerServerException carrying the subclass's header label. serverIp and serverPort are static,
 * so every sender shares them.
 */
package com.letv.tracker.msg.sender;

import com.letv.tracker.error.TrackerException;
import com.letv.tracker.error.TrackerServerException;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.CrOpr;
import com.letv.tracker2.enums.HwType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class Server {

    private static final String CONN_ERROR = "Error occurs when connecting server";
    private static final String CLOSE_FAILED = "Error occurs when closing connection";
    private static final String RESPONSE_FAILED = "Get a failed response code from server, head info is : ";
    private static final String TIMEOUT = "read sever timeout";

    private static enum Response {
        OK, ERROR
    }

    // 消息类型
    public static enum Type {
        /**
         * Codes are cast to one byte and written as the frame's first byte.
         */
        Heartbeat(0), SEMSError(1), LogFile(2), Env(3), App(4), Event(5), Play(6), MusicPlay(7), Widget(8), Batch(9);
        private byte code;

        Type(int intCode) {
            code = (byte) intCode;
        }

        public byte getCode() {
            return code;
        }
    };

    private static String serverIp = "log.report.example";
    private static int serverPort = 80;

    /**
     * Runs once per sender singleton and overwrites the static serverIp from Agnes settings. It
     * uses the CrOpr URL when one is set and the Area URL otherwise, so a host given to
     * setReportIp before a sender is first created is replaced.
     */
    Server() {
        CrOpr copr = Agnes.getInstance().getCopr();

        if (copr != null) {
            serverIp = CrOpr.getUrl(copr);
        } else {
            Area area = Agnes.getInstance().getArea();
            serverIp = Area.getUrl(area);
        }
    }

    protected byte getHardwareType() {
        HwType hwtype = Agnes.getInstance().getHwtype();
        byte bhwtype = (byte) hwtype.getIndex();
        return bhwtype;
    }

    /**
     * Overrides the report server host.
     */
    public static void setReportIp(String ip) {
        serverIp = ip;
    }

    /**
     * Overrides the report server port.
     */
    public static void setReportPort(int port) {
        serverPort = port;
    }

    /**
     * 将服务器返回码转换为响应结果：0 为成功，其余为失败
     */
    private static Response parseResCode(int resCode) {
        if (resCode == 0) {
            return Response.OK;
        }
        return Response.ERROR;
    }

    /**
     * 使用上传服务发送数据
     */
    protected void sendMessage() {
        Socket socket = null;
        OutputStream outs = null;
        InputStream ins = null;
        Response res = null;
        String head = null;

        try {
            socket = new Socket(serverIp, serverPort);
            // Reads wait at most 10000 ms for the reply; past that, the SocketTimeoutException is
            // reported as TIMEOUT.
            socket.setSoTimeout(10000);
            outs = socket.getOutputStream();
            ins = socket.getInputStream();

            head = doSendMessage(outs);

            byte[] resp = new byte[1];
            int resCode = -1;

            // A return of -1 means the server closed the stream without sending a reply byte,
            // which counts as failure.
            resCode = ins.read(resp);
            if (resCode < 0) {
                res = Response.ERROR;
            } else {
                res = parseResCode(resp[0]);
            }
        } catch (SocketTimeoutException e) {
            throw new TrackerException(TIMEOUT, e);
        } catch (Exception e) {
            throw new TrackerException(CONN_ERROR, e);
        } finally {
            try {
                if (outs != null) {
                    outs.close();
                }
                if (ins != null) {
                    ins.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                throw new TrackerException(CLOSE_FAILED, e);
            }
        }

        // 处理结果
        if (res != Response.OK) {
            // Reached only when the try block finished without an exception, so head is set by
            // then.
            throw new TrackerServerException(RESPONSE_FAILED + head);
        }
    }

    /**
     * 子类需要关注的是这个抽象函数、而不是上面的这个标准构建流程写入
     */
    protected abstract String doSendMessage(OutputStream outs) throws IOException;

    protected static void writeInt(OutputStream out, int value) throws IOException {
        // Writes the int big-endian: 300 becomes the bytes 0x00, 0x00, 0x01, 0x2C.
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write((value >>> 0) & 0xFF);
    }

}
