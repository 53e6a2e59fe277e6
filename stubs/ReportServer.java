package stubs;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.letv.tracker.msg.proto.AppRequestProto.AppRequest;
import com.letv.tracker.msg.proto.BatchRequestProto.BatchRequest;
import com.letv.tracker.msg.proto.EnvironmentRequestProto.EnvironmentRequest;
import com.letv.tracker.msg.proto.EventRequestProto.EventRequest;
import com.letv.tracker.msg.proto.MusicPlayRequestProto.MusicPlayRequest;
import com.letv.tracker.msg.proto.PlayRequestProto.PlayRequest;
import com.letv.tracker.msg.proto.WidgetRequestProto.WidgetRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report server. Per connection it reads one frame (type, hardware type, ext,
 * 4-byte big-endian size, protobuf payload), decodes the payload by type, prints one line for it
 * and answers one status byte: 0, or the code given at start.
 * Run: ReportServer PORT [STATUS]
 */
public class ReportServer extends Thread {

    /** One received frame; payload is null when its type has no schema. */
    public static class Frame {
        public final int type, hwType, ext, size;
        public final Message payload;

        Frame(int type, int hwType, int ext, int size, Message payload) {
            this.type = type;
            this.hwType = hwType;
            this.ext = ext;
            this.size = size;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return "type=" + type + " hw=" + hwType + " ext=" + ext + " size=" + size + " "
                    + (payload == null ? "?" : payload.getClass().getSimpleName() + " {"
                    + TextFormat.printer().emittingSingleLine(true).printToString(payload) + "}");
        }
    }

    private final ServerSocket socket;
    private final List<Frame> frames = new ArrayList<Frame>();
    private volatile int status;

    public ReportServer(int port, int status) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.status = status;
        setDaemon(true);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Frame> frames() {
        synchronized (frames) {
            return new ArrayList<Frame>(frames);
        }
    }

    static Message decode(int type, byte[] data) throws IOException {
        switch (type) {
            case 3: return EnvironmentRequest.parseFrom(data);
            case 4: return AppRequest.parseFrom(data);
            case 5: return EventRequest.parseFrom(data);
            case 6: return PlayRequest.parseFrom(data);
            case 7: return MusicPlayRequest.parseFrom(data);
            case 8: return WidgetRequest.parseFrom(data);
            case 9: return BatchRequest.parseFrom(data);
            default: return null;
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket conn = socket.accept()) {
                DataInputStream in = new DataInputStream(conn.getInputStream());
                int type = in.readUnsignedByte(), hw = in.readUnsignedByte(), ext = in.readUnsignedByte();
                int size = in.readInt();
                byte[] data = new byte[size];
                in.readFully(data);
                Frame frame = new Frame(type, hw, ext, size, decode(type, data));
                System.out.println("report: " + frame);
                synchronized (frames) {
                    frames.add(frame);
                }
                conn.getOutputStream().write(status);
                conn.getOutputStream().flush();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("report: bad frame: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("report server on port " + server.getPort());
        server.run();
    }
}
