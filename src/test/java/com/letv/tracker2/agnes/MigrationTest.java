/*
 * Checks records in the older layout. The recorder helpers write them under files/Sent and
 * files/Unsent. Starting the tracker moves them into the unsent cache and removes both folders;
 * the helpers can also read them back directly. Each request type gets a distinct currentTime from
 * 1001 to 1006, which appears in folder and cache names so each record can be found. writeAll must
 * run first in each test, because it also points MessageUtil at the files folder.
 */
package com.letv.tracker2.agnes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.letv.tracker.msg.proto.AppRequestProto.AppRequest;
import com.letv.tracker.msg.proto.CommonMsgProto.CommonMsg.Property;
import com.letv.tracker.msg.proto.EnvironmentRequestProto.EnvironmentRequest;
import com.letv.tracker.msg.proto.EventRequestProto.EventRequest;
import com.letv.tracker.msg.proto.MusicPlayRequestProto.MusicPlayRequest;
import com.letv.tracker.msg.proto.PlayRequestProto.PlayRequest;
import com.letv.tracker.msg.proto.WidgetRequestProto.WidgetRequest;
import com.letv.tracker.msg.recorder.AppUtil;
import com.letv.tracker.msg.recorder.EnvUtil;
import com.letv.tracker.msg.recorder.EventUtil;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.recorder.MusicPlayUtil;
import com.letv.tracker.msg.recorder.PlayUtil;
import com.letv.tracker.msg.recorder.WidgetUtil;
import com.letv.tracker2.enums.Area;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Records of the old layout under files/Sent and files/Unsent, written by the recorder helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * Each addProps call builds a property from this builder, so every request carries the k=v
     * property.
     */
    private static final Property.Builder PROP = Property.newBuilder().setKey("k").setValue("v");

    private final AppRequest app = AppRequest.newBuilder().setCurrentTime(1001).setAppId("old.app").addProps(PROP).build();
    private final EventRequest event = EventRequest.newBuilder().setCurrentTime(1002).setEventId("old.event").addProps(PROP).build();
    private final WidgetRequest widget = WidgetRequest.newBuilder().setCurrentTime(1003).setWidgetId("old.widget").addProps(PROP).build();
    private final PlayRequest play = PlayRequest.newBuilder().setCurrentTime(1004).setVid("old.video").addProps(PROP).build();
    private final MusicPlayRequest music = MusicPlayRequest.newBuilder().setCurrentTime(1005).setSongId("old.song").addProps(PROP).build();
    private final EnvironmentRequest env = EnvironmentRequest.newBuilder().setCurrentTime(1006).setOsType("old.os").addProps(PROP).build();

    /** Writes one sent and one unsent record of each type under the app's files folder. */
    private void writeAll() throws Exception {
        // Uses the canonical path so the helpers write into the same folder that
        // TrackerHost.app().getFilesDir() points to.
        MessageUtil.setMsgPath(TrackerHost.app().getFilesDir().getCanonicalPath());
        // The 1 and 2 passed here appear after the type in cache names such as App_1_2_1001_1;
        // environment records take no such arguments.
        AppUtil.writeOneReq(1, 2, app);
        AppUtil.writeUnsentReq(1, 2, app);
        EventUtil.writeOneReq(1, 2, event);
        EventUtil.writeUnsentReq(1, 2, event);
        WidgetUtil.writeOneReq(1, 2, widget);
        WidgetUtil.writeUnsentReq(1, 2, widget);
        PlayUtil.writeOneReq(1, 2, play);
        PlayUtil.writeUnsentReq(1, 2, play);
        MusicPlayUtil.writeOneReq(1, 2, music);
        MusicPlayUtil.writeUnsentReq(1, 2, music);
        EnvUtil.writeOneReq(env);
        EnvUtil.writeUnsentReq(env);
    }

    @Test
    public void setContextReplaysTheOldFoldersIntoTheCache() throws Exception {
        writeAll();
        File files = TrackerHost.app().getFilesDir();
        // The unsent record sits in a folder named after its currentTime, rec0/1001, with a done
        // file inside.
        assertTrue(new File(files, "Unsent/AppRequest/1/2/rec0/1001/done").exists());

        TrackerHost.start(Area.CN);
        // Six types, each with one sent and one unsent record, give 12 names; all end in _1,
        // unlike the _0 of fresh reports.
        List<String> names = TrackerHost.cached("App_1_2_1001_1", "Event_1_2_1002_1", "Widget_1_2_1003_1",
                "VideoPlay_1_2_1004_1", "MusicPlay_1_2_1005_1", "Environment_0_2_1006_1");
        assertEquals(names.toString(), 12, names.size());
        // Sent may still exist right after start, so the test polls for up to 10 s until it is
        // gone.
        for (long end = System.currentTimeMillis() + 10000; new File(files, "Sent").exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertFalse(new File(files, "Unsent").exists());
        assertFalse(new File(files, "Sent").exists());
    }

    /**
     * send_time must be the first prop, and its value must exceed 1000000, far above the
     * currentTime values of 1001 to 1006 set here.
     */
    private static void assertSendTime(List<Property> props) {
        assertEquals("send_time", props.get(0).getKey());
        assertTrue(Long.parseLong(props.get(0).getValue()) > 1000000);
    }

    @Test
    public void recordersReadTheirRecordsBackWithSendTime() throws Exception {
        writeAll();
        // Reading a sent log returns its records and empties the file, so a second read returns an
        // empty list.
        AppRequest a = AppUtil.getAllReq(1, 2, "Requests.log.0").get(0);
        assertEquals("old.app", a.getAppId());
        assertSendTime(a.getPropsList());
        assertTrue("the sent file is emptied", AppUtil.getAllReq(1, 2, "Requests.log.0").isEmpty());
        a = AppUtil.getUnsentReq(1, 2, "rec0").get(0);
        assertEquals("old.app", a.getAppId());
        assertSendTime(a.getPropsList());
        // Reading an unsent record also deletes its rec0/1001 folder.
        assertFalse(new File(TrackerHost.app().getFilesDir(), "Unsent/AppRequest/1/2/rec0/1001").exists());

        assertSendTime(EventUtil.getAllReq(1, 2, "Requests.log.0").get(0).getPropsList());
        assertSendTime(EventUtil.getUnsentReq(1, 2, "rec0").get(0).getPropsList());
        assertSendTime(WidgetUtil.getAllReq(1, 2, "Requests.log.0").get(0).getPropsList());
        assertSendTime(WidgetUtil.getUnsentReq(1, 2, "rec0").get(0).getPropsList());
        assertSendTime(PlayUtil.getAllReq(1, 2, "Requests.log.0").get(0).getPropsList());
        assertSendTime(PlayUtil.getUnsentReq(1, 2, "rec0").get(0).getPropsList());
        assertSendTime(MusicPlayUtil.getAllReq(1, 2, "Requests.log.0").get(0).getPropsList());
        assertSendTime(MusicPlayUtil.getUnsentReq(1, 2, "rec0").get(0).getPropsList());
        assertSendTime(EnvUtil.getAllReq("Requests.log.0").get(0).getPropsList());
        assertSendTime(EnvUtil.getUnsentReq("rec0").get(0).getPropsList());
    }

    @Test
    public void recordersReadEveryRecordOfASharedFolderAndThoseBeforeACutOne() throws Exception {
        writeAll();
        // A second unsent record with the same currentTime 1001 goes into the same folder; both
        // are read back, and the new one comes second.
        AppUtil.writeUnsentReq(1, 2, app.toBuilder().setAppId("same.time").build());
        List<AppRequest> unsent = AppUtil.getUnsentReq(1, 2, "rec0");
        assertEquals(2, unsent.size());
        assertEquals("same.time", unsent.get(1).getAppId());

        File log = new File(TrackerHost.app().getFilesDir(), "Sent/AppRequest/1/2/Requests.log.0");
        // Appends two zero bytes after a whole record; the record before them is still read, and
        // the log is then emptied to length 0.
        java.nio.file.Files.write(log.toPath(), new byte[] {0, 0}, java.nio.file.StandardOpenOption.APPEND);
        assertEquals("old.app", AppUtil.getAllReq(1, 2, "Requests.log.0").get(0).getAppId());
        assertEquals(0, log.length());
    }
}
