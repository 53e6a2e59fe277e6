/*
 * Checks the tracker's naming, change-tracking, size and device-field rules under Robolectric.
 * Before each test the shared report server's frame count is saved and a fresh CN tracker is
 * built, so frames left by earlier tests never count in an await. String names that match a
 * predefined app, prop, stats key or event come back with an ERR: prefix, while the enum forms
 * keep the plain id.
 */
package com.letv.tracker2.agnes;

import static com.letv.tracker2.agnes.TrackerHost.await;
import static com.letv.tracker2.agnes.TrackerHost.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.letv.tracker.msg.proto.AppRequestProto.AppRequest;
import com.letv.tracker.msg.proto.WidgetRequestProto.WidgetRequest;
import com.letv.tracker2.enums.AppType;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.EventType;
import com.letv.tracker2.enums.LeUIApp;

import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReportServer;

/**
 * The rules the report jobs rest on: reserved names, empty and oversized messages, agnes fields.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Frame count on the process-wide report server before this test; await looks only at frames
     * past it.
     */
    private int since;
    private Agnes agnes;

    @Before
    public void startTracker() throws Exception {
        // Taken before start, so no frame from this test can fall below since.
        since = TrackerHost.report().frames().size();
        agnes = TrackerHost.start(Area.CN);
    }

    @Test
    public void predefinedNamesPassedAsStringsGetErrPrefix() {
        assertEquals("ERR:video", agnes.getApp("video").getId());
        assertEquals("ERR:launcher", agnes.getApp("launcher").getId());
        assertEquals("music", agnes.getApp(AppType.MUSIC).getId());
        // The string "settings" is not prefixed like "video" and "launcher": it gives an App equal
        // to the LeUIApp.SETTINGS one.
        assertEquals(agnes.getApp(LeUIApp.SETTINGS), agnes.getApp("settings"));

        App app = agnes.getApp("demo.app");
        app.addProp("auid", "1");
        app.addStats("networkType", "2");
        Map<String, String> p = app.getProps();
        assertEquals("1", p.get("ERR:auid"));
        // addStats stores its key under stats_, and the reserved stats key gets ERR: in front of
        // that whole name.
        assertEquals("2", p.get("ERR:stats_networkType"));
        assertEquals("ERR:click", app.createEvent("click").getId());
        assertEquals("show", app.createEvent(EventType.SHOW).getId());
    }

    @Test
    public void nothingNewBuildsNothingUnlessTheVersionIsSet() {
        App app = agnes.getApp("demo.app");
        // The first build after run() gives a message and the second finds nothing new; setting
        // the version counts as new.
        app.run();
        assertNotNull(app.bldMsg());
        assertNull(app.bldMsg());
        app.getVersion().setVersion("1.0");
        assertNotNull(app.bldMsg());

        VideoPlay play = app.createVideoPlay();
        play.setStation("st1");
        play.addProp("genre", "news");
        assertNotNull(play.bldMsg());
        play.addProp("mood", "calm");
        assertNull("props beside a kept reserved key are no update", play.bldMsg());
    }

    @Test
    public void oversizedMessagesAreDropped() throws Exception {
        App big = agnes.getApp("big.app");
        StringBuilder sb = new StringBuilder();
        // Appends ten characters at a time until the value is longer than MAXLEN, so it exceeds
        // the limit by 1 to 10.
        while (sb.length() <= App.getMAXLEN()) {
            sb.append("0123456789");
        }
        big.addProp("blob", sb.toString());
        agnes.report(big);
        Batch batch = new Batch();
        // i runs from 0 to MAXNUM inclusive, so the batch holds MAXNUM + 1 events, one past the
        // limit.
        for (int i = 0; i <= Batch.getMAXNUM(); i++) {
            batch.addEvent(big.createEvent("e" + i));
        }
        agnes.report(batch);
        App marker = agnes.getApp("marker.app");
        marker.run();
        agnes.report(marker);

        List<ReportServer.Frame> apps = await(since, 4, 1);
        assertEquals("marker.app", ((AppRequest) apps.get(0).payload).getAppId());
        // The marker is the only app frame, so the oversized app was dropped.
        assertEquals(1, apps.size());
        // With count 0 the await returns after one pass, so this checks only the batch frames
        // received by the time the marker arrived.
        assertTrue(await(since, 9, 0).isEmpty());
    }

    @Test
    public void deviceFieldsCarryTheEncryptedImeiAndIds() throws Exception {
        agnes.report(agnes.getApp("demo.app").createWidget("w"));
        Map<String, String> p = props(((WidgetRequest) await(since, 8, 1).get(0).payload).getPropsList());

        // Rebuilds the expected agnes_jnfj: the IMEI under DES/ECB with PKCS5 padding, as two
        // lowercase hex digits per byte; the 15-byte IMEI pads to 16 bytes, giving 32 digits.
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("CHANGEME".getBytes("UTF-8"), "DES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : des.doFinal(TrackerHost.IMEI.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), p.get("agnes_jnfj"));
        assertEquals(agnes.getEnv().getPhone().getUuid(), p.get("agnes_uuid"));
        assertEquals("agnes_tracker_0.9.7", p.get("agnes_version"));
        assertEquals("Android", p.get("agnes_os_type"));
        // ABX1234 is the build id that TrackerHost.start writes to the device properties.
        assertEquals("ABX1234", p.get("agnes_build_version"));
        assertFalse(p.get("send_time").isEmpty());
    }
}
