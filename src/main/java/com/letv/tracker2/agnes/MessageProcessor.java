/*
 * Runs tracker message delivery on its own looper thread, with the work picked by msg.arg1 in each
 * posted Handler message. A message is either sent at once or saved locally; saved messages are
 * later resent from files in the cache "unsent" folder and deleted once sent. Older "Unsent" and
 * "Sent" folders under the message path are migrated by replaying their length-prefixed records
 * back into local storage, then deleting them. procCached and procOgnFlds are synchronized on this
 * instance, so the migration thread and the looper thread never run either one at the same moment.
 * mHandler stays null until run() has started, so callers must not post before then.
 */
package com.letv.tracker2.agnes;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.letv.tracker.error.TrackerException;
import com.letv.tracker.error.TrackerServerException;
import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.proto.BatchRequestProto;
import com.letv.tracker.msg.proto.EnvironmentRequestProto;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;
import com.letv.tracker.msg.proto.PlayRequestProto;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker2.enums.MsgType;
import com.letv.tracker2.util.TrackerLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Message processor.
 */
final class MessageProcessor extends Thread {

    /**
     * The Handler of message processor.
     */
    public Handler mHandler;

    /**
     * A constant displays an error message while fail to put messages to queue.
     */
    private static final String PUT_FAILED = "Failed to put this error into message queue.";
    /**
     * A constant displays an error message while fail to take messages from
     * queue.
     */
    private static final String TAKE_FAILED = "Failed to take a message from queue.";
    /**
     * A constant stands for the prefix of message which send failed.
     */
    private static final String SEND_FAILED = "Send cached msg failed : ";
    /**
     * A constant stands for the prefix of message which send success.
     */
    private static final String SEND_SUCCESSED = "Send cached msg success : ";
    /**
     * A constant stands for delete failure.
     */
    private static final String DEL_FAILED = "Failed to delete sent message from list";
    /**
     * A constant stands for the sleep failure.
     */
    private static final String SLEEP_FAILED = "Some exception occurs when try to sleep specified interval";
    /**
     * A constant represents the message of process failed.
     */
    private static final String PROCCESS_FAILED = "Some exception occurs when try to send message";
    /**
     * A constant represents the message of Message was failed to be sent again.
     */
    private static final String MSG_FAILED_AGAIN = "Message was failed to be sent again : ";
    /**
     * Milliseconds per second.
     */
    private static final long SECOND_TO_MS = 1000;

    private static final String TAG = "AgnesTracker_MessageProcessor";

    /**
     * List of log ids which need resend
     */
    private List<String> logResend = new ArrayList<String>();

    /**
     * Add one log id which need resend
     *
     * @param id the id which waiting for resend
     */
    public void addLogResend(String id) {
        logResend.add(id);
    }

    /**
     * List of log ids to remove
     */
    private List<String> logRemove = new ArrayList<String>();

    private boolean blnNoPriDone = false;

    /**
     * Add one log id to remove
     *
     * @param id the id to remove
     */
    public void removeLog(String id) {
        logRemove.add(id);
    }

    /**
     * 处理已缓存的文件
     *
     * @param filePath 文件路径
     */
    private void procFile(String filePath) {
        // Rebuilds and re-saves each record in one old log file; the message type, priority and
        // extra value are all taken from the file path.
        String[] arrname;

        // A leading "/" yields an empty first element, so index 6 is the sixth path component; too
        // short a path or an unknown type throws before the try and is caught by procCachedDir
        // instead.
        arrname = filePath.split("/");

        TrackerLog.log(TAG, "", "procFile:" + filePath + ",msgtype:" + arrname[6]);

        String stype = arrname[6];
        // For example a type folder "AppRequest" becomes "App", and "PlayRequest" becomes "Play"
        // and then "VideoPlay" below, matching the MsgType constant names.
        stype = stype.replaceFirst("Request", "");

        if (stype.equals("Play")) {
            stype = "Video" + stype;
        }

        MsgType mtype = MsgType.valueOf(stype);

        InputStream fi = null;
        int pri = 0;
        // These defaults (priority 0, extra 2) are the values kept for Environment records, which
        // ignore the path.
        int ext = 2;

        try {

            fi = new FileInputStream(filePath);
            if (fi != null) {
                // Each record is an int length read by MessageUtil.readInt, followed by that many
                // bytes of protobuf data; the loop ends when available() reports no more bytes.
                while (fi.available() > 0) {
                    int len = MessageUtil.readInt(fi);
                    byte[] b = new byte[len];
                    int ac = fi.read(b);
                    // A return of -1 means end of stream, so nothing is parsed and only an error
                    // is logged for this record.
                    if (ac > -1) {
                        switch (mtype) {
                            case App:
                                // Path components 7 and 8 give the priority queue and the extra
                                // value passed to the rebuilt message; both are parsed again for
                                // every record.
                                pri = Integer.parseInt(arrname[7]);
                                ext = Integer.parseInt(arrname[8]);
                                AppRequestProto.AppRequest ar = AppRequestProto.AppRequest.parseFrom(b);
                                com.letv.tracker.msg.sbean.App oapp = new com.letv.tracker.msg.sbean.App(ext, ar);

                                oapp.saveToLocal(pri);
                                break;

                            case Event:
                                pri = Integer.parseInt(arrname[7]);
                                ext = Integer.parseInt(arrname[8]);
                                EventRequestProto.EventRequest er = EventRequestProto.EventRequest.parseFrom(b);
                                com.letv.tracker.msg.sbean.Event oevt = new com.letv.tracker.msg.sbean.Event(ext, er);

                                oevt.saveToLocal(pri);
                                break;

                            case Widget:
                                pri = Integer.parseInt(arrname[7]);
                                ext = Integer.parseInt(arrname[8]);
                                WidgetRequestProto.WidgetRequest wr = WidgetRequestProto.WidgetRequest.parseFrom(b);
                                com.letv.tracker.msg.sbean.Widget owdt = new com.letv.tracker.msg.sbean.Widget(ext, wr);

                                owdt.saveToLocal(pri);
                                break;

                            case MusicPlay:
                                pri = Integer.parseInt(arrname[7]);
                                ext = Integer.parseInt(arrname[8]);
                                MusicPlayRequestProto.MusicPlayRequest mpr = MusicPlayRequestProto.MusicPlayRequest.parseFrom(b);
                                com.letv.tracker.msg.sbean.MusicPlay omp = new com.letv.tracker.msg.sbean.MusicPlay(ext, mpr);
                                omp.saveToLocal(pri);
                                break;

                            case VideoPlay:
                                pri = Integer.parseInt(arrname[7]);
                                ext = Integer.parseInt(arrname[8]);
                                PlayRequestProto.PlayRequest vpr = PlayRequestProto.PlayRequest.parseFrom(b);
                                com.letv.tracker.msg.sbean.VideoPlay ovp = new com.letv.tracker.msg.sbean.VideoPlay(ext, vpr);
                                ovp.saveToLocal(pri);
                                break;

                            case Environment:
                                // Environment records always go to priority 0 with extra 2,
                                // whatever the path holds.
                                pri = 0;
                                ext = 2;

                                EnvironmentRequestProto.EnvironmentRequest enr = EnvironmentRequestProto.EnvironmentRequest.parseFrom(b);
                                Environment oen = new Environment(ext, enr);

                                oen.saveToLocal(pri);
                                break;
                        }
                    }
                    else {
                        TrackerLog.error(TAG, "", "procFile read msg err");
                    }
                }
            }
        }
        catch (Exception e) {
            // Any parse or I/O failure abandons the rest of this file; procCachedDir deletes the
            // file afterwards anyway.
            TrackerLog.error(TAG, "", "read file err:" + filePath, e);
        }
        finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            }
            catch (Exception e) {
                TrackerLog.error(TAG, "", "close file err:" + filePath, e);
            }
        }
    }

    /**
     * 处理指定文件夹下的文件
     *
     * @param spath 要处理的文件夹名
     */
    private void procCachedDir(String spath) {
        // Walks the folder depth first: subfolders are handled by recursion, matching log files
        // are replayed, and every plain file is deleted whether or not it matched. The folder
        // itself is deleted after its contents. A missing folder gives a null list and nothing
        // happens. An exception part way through leaves the remaining files and the folder in
        // place.
        try {
            File fld = new File(spath);
            File[] lsfiles = fld.listFiles();
            if (lsfiles != null) {
                for (File fe : lsfiles) {
                    if (fe.isDirectory()) {// 子文件夹
                        procCachedDir(fe.getAbsolutePath());
                    }
                    else {// 文件
                        String sfname = fe.getAbsolutePath();
                        String sname = fe.getName();
                        if ((sname.indexOf("Requests.log") >= 0) || (sname.indexOf("Last.log") >= 0)) {
                            procFile(sfname);
                        }

                        fe.delete();
                    }
                }
                TrackerLog.log(TAG, "", "procCached_0:del folder:" + spath);
                fld.delete();
            }
        }
        catch (Exception ec) {
            TrackerLog.error(TAG, "", "procCached_0 error", ec);
        }
        catch (Throwable ex) {
            TrackerLog.error(TAG, "", "procCached_0 error", ex);
        }
    }

    /**
     * Message Queue scheduling.
     */
    public void run() {
        // prepare() must come before the Handler is created so that the Handler binds to this
        // thread's looper; loop() then blocks, processing posted messages until the looper quits.
        Looper.prepare();
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what carries the priority queue (0 high, 1 medium, 2 low), obj the message bean
                // and arg1 the operation code.
                int queueId = msg.what;
                com.letv.tracker.msg.sbean.Message m = (com.letv.tracker.msg.sbean.Message) msg.obj;
                int iopr = msg.arg1;
                int itype = msg.arg2;

                Agnes agnes = Agnes.getInstance();
                Environment env = agnes.getEnv();

                // Operation 0: try to send now, otherwise save, then drain cached files (see
                // dealMsg).
                if (iopr == 0) {
                    // 发送消息
                    TrackerLog.log(TAG, "", "hdl_msg@" + Integer.toHexString(m.hashCode())
                            + ",pri:" + queueId + ",sendCond:" + env.getSendCond());

                    dealMsg(queueId, m);
                }
                else if (iopr == 1) {
                    // 本地保存
                    m.saveToLocal(queueId);
                }
                else if (iopr == 2) {
                    // 处理缓存的消息
                    dealMsg();
                }
                else if (iopr == 3) {
                    // 处理老文件夹
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    procOgnFlds();
                                }
                            }
                    ).start();
                }
            }
        };
        Looper.loop();
    }

    /**
     * 处理老文件夹
     */
    private synchronized void procOgnFlds() {
        // Removes the old log file first, then replays the "Unsent" folder before the "Sent"
        // folder; each folder is deleted once it has been walked.
        String spath = MessageUtil.getMsgPath() + "/TrackerLog.log";
        File flog = new File(spath);
        if (flog.exists()) {
            TrackerLog.log(TAG, "", "procOgnFlds del file:" + spath);
            flog.delete();
        }

        spath = MessageUtil.getMsgPath() + "/Unsent";
        TrackerLog.log(TAG, "", "procOgnFlds move folder:" + spath);
        // 循环遍历所有文件
        procCachedDir(spath);

        spath = MessageUtil.getMsgPath() + "/Sent";
        TrackerLog.log(TAG, "", "procOgnFlds move folder:" + spath);
        // 循环遍历所有文件
        procCachedDir(spath);
    }

    /**
     * Sends the message right away when its priority is currently allowed; otherwise, or if
     * sending throws anything, it is saved locally at that priority. It then sleeps
     * getDealInterval(pri) seconds, for example 2 gives 2000 ms, blocking the looper thread
     * meanwhile. Only when high priority sending is allowed does it drain up to getLowQueueNum
     * cached files, with the same interval between files.
     */
    private void dealMsg(int pri, com.letv.tracker.msg.sbean.Message msg) {
        boolean blnsent = false;

        Agnes agnes = Agnes.getInstance();
        Configuration conf = agnes.getConfig();

        try {
            // A priority outside 0 to 2 never matches, so such a message is always saved rather
            // than sent.
            if ((agnes.canSendHigh() && (pri == 0))
                    || (agnes.canSendMedium() && (pri == 1))
                    || (agnes.canSendLow() && (pri == 2))) {
                // 日志直接发送本消息
                msg.sendToServer(pri);
                blnsent = true;
            }
        }
        catch (TrackerServerException e) {
            TrackerLog.error(TAG, "", "sendfail putinque:" + msg, e);
        }
        catch (TrackerException e) {
            TrackerLog.error(TAG, "", "sendfail save:" + msg, e);
        }
        catch (Throwable e) {
            TrackerLog.error(TAG, "", "Unknown Exception", e);
        }

        if (!blnsent) {
            msg.saveToLocal(pri);
        }

        int itv = conf.getDealInterval(pri);
        int inum = conf.getLowQueueNum();

        sleepMillis(itv * SECOND_TO_MS);

        if (agnes.canSendHigh()) {
            procCached(inum, itv);
        }
    }

    /**
     * Drains cached files with a budget equal to the three queue sizes combined; for example sizes
     * 10, 20 and 30 allow up to 60 files, spaced by the high queue interval.
     */
    private void dealMsg() {
        Agnes agnes = Agnes.getInstance();
        Configuration conf = agnes.getConfig();

        int inum = conf.getHighQueueNum() + conf.getMediumQueueNum() + conf.getLowQueueNum();
        procCached(inum, conf.getHighQueueInterval());
    }

    /**
     * Resends up to num files from the cache "unsent" folder, in the order listFiles returns (File
     * guarantees no order). A name such as "Event_1_2_x" gives type Event, priority 1 and extra 2;
     * the whole file is parsed as one protobuf message. A file is deleted only when sendToServer
     * returns true. Files whose priority is not allowed right now stay and still count toward num.
     * The first exception of any kind ends the whole pass, leaving the rest for a later call.
     */
    private synchronized void procCached(int num, int itv) {
        Agnes agnes = null;
        String spath = null;
        File fld = null;
        File[] lsfiles = null;

        try {
            agnes = Agnes.getInstance();
            spath = MessageUtil.getCachePath() + "/unsent/";
            fld = new File(spath);
            lsfiles = fld.listFiles();
        }
        catch (Exception ec) {
            TrackerLog.error(TAG, "", "procCached get filelist error", ec);
        }
        catch (Throwable ex) {
            TrackerLog.error(TAG, "", "procCached get filelist error", ex);
        }

        // If listing failed or the folder is missing, lsfiles stays null and the pass does
        // nothing.
        if (lsfiles != null) {
            boolean blnres = false;

            com.letv.tracker.msg.sbean.Message omsg = null;

            long iloop = 0;
            for (File fe : lsfiles) {
                FileInputStream fsinput = null;
                try {
                    // The counter is raised before the check, so at most num files are handled; a
                    // num of 0 or less handles none.
                    if (++iloop > num) {
                        break;
                    }

                    String sfile = fe.getName();
                    String[] nameParts = sfile.split("_");
                    String stype = nameParts[0];
                    // An unknown type prefix makes valueOf throw, which ends the pass through the
                    // catch below.
                    MsgType mtype = MsgType.valueOf(stype);

                    int lpri = Integer.parseInt(nameParts[1]);
                    blnres = false;
                    omsg = null;


                    int ext = Integer.parseInt(nameParts[2]);
                    sfile = spath + sfile;

                    fsinput = new FileInputStream(sfile);

                    switch (mtype) {
                        case App:
                            AppRequestProto.AppRequest ar = AppRequestProto.AppRequest.parseFrom(fsinput);
                            omsg = new com.letv.tracker.msg.sbean.App(ext, ar);
                            break;

                        case Event:
                            EventRequestProto.EventRequest er = EventRequestProto.EventRequest.parseFrom(fsinput);
                            omsg = new com.letv.tracker.msg.sbean.Event(ext, er);
                            break;

                        case Widget:
                            WidgetRequestProto.WidgetRequest wr = WidgetRequestProto.WidgetRequest.parseFrom(fsinput);
                            omsg = new com.letv.tracker.msg.sbean.Widget(ext, wr);
                            break;

                        case MusicPlay:
                            MusicPlayRequestProto.MusicPlayRequest mr = MusicPlayRequestProto.MusicPlayRequest.parseFrom(fsinput);
                            omsg = new com.letv.tracker.msg.sbean.MusicPlay(ext, mr);
                            break;

                        case VideoPlay:
                            PlayRequestProto.PlayRequest pr = PlayRequestProto.PlayRequest.parseFrom(fsinput);
                            omsg = new com.letv.tracker.msg.sbean.VideoPlay(ext, pr);
                            break;

                        case Environment:
                            EnvironmentRequestProto.EnvironmentRequest enr = EnvironmentRequestProto.EnvironmentRequest.parseFrom(fsinput);
                            omsg = new Environment(ext, enr);
                            break;

                        case Batch:
                            BatchRequestProto.BatchRequest br = BatchRequestProto.BatchRequest.parseFrom(fsinput);
                            omsg = new com.letv.tracker.msg.sbean.Batch(ext, br);
                            break;

                        // Batch is only replayed from this folder; any other type leaves omsg
                        // null, so the file is neither sent nor deleted.
                        default:
                            break;
                    }

                    // The stream is closed before sending so that the file can be deleted on
                    // success; the finally block closes it again, which a FileInputStream allows.
                    fsinput.close();

                    if (((agnes.canSendHigh() && (lpri == 0))
                            || (agnes.canSendMedium() && (lpri == 1))
                            || (agnes.canSendLow() && (lpri == 2)))
                            && (omsg != null)) {
                        // A false result keeps the file for the next pass.
                        blnres = omsg.sendToServer(lpri);
                    }

                    if (blnres) {
                        fe.delete();
                        TrackerLog.log(TAG, "", "procCached:" + sfile + " send success");
                    }
                }
                catch (TrackerServerException e) {
                    TrackerLog.error(TAG, "", "procCached" + SEND_FAILED + ",read err," + omsg, e);
                    // Return rather than continue: after one failure no more files are tried in
                    // this pass, and the failing file is kept.
                    return;
                }
                catch (TrackerException e) {
                    TrackerLog.error(TAG, "", "procCached" + SEND_FAILED + ",tracker err," + omsg, e);
                    return;
                }
                catch (Exception e) {
                    TrackerLog.error(TAG, "", "procCached" + SEND_FAILED + ",exception," + omsg, e);
                    return;
                }
                finally {
                    try {
                        if (fsinput != null) {
                            fsinput.close();
                        }
                    }
                    catch (Exception e) {
                        TrackerLog.error(TAG, "", "close file err:" + fe, e);
                    }
                }

                // The pause follows every file that was handled without an exception, sent or not;
                // a break or return skips it.
                sleepMillis(itv * SECOND_TO_MS);
            }
        }
    }

    /**
     * Zero or negative times skip the sleep. An interrupt is logged and swallowed, so the wait
     * ends early and, as Thread.sleep clears the flag when it throws, the interrupt status is
     * lost.
     */
    private void sleepMillis(final long time) {
        try {
            if (time > 0) {
                Thread.sleep(time);
            }
        }
        catch (InterruptedException e) {
            TrackerLog.error(TAG, "", SLEEP_FAILED, e);
        }
    }
}
