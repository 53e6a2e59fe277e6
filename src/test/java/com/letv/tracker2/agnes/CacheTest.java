/*
 * Checks the unsent cache. Reports that cannot go out are written as files named by kind. They are
 * sent and removed later: when the network comes up, when sendMessage runs, or when the send
 * condition allows the current network. TrackerHost.cached lists the cache file names with the
 * given prefixes. await collects report frames of one kind past a starting count, so each test
 * sees only its own frames. Waits poll the cache every 100 ms up to a deadline, because sending
 * runs off the test thread.
 */
package com.letv.tracker2.agnes;

import static com.letv.tracker2.agnes.TrackerHost.await;
import static com.letv.tracker2.agnes.TrackerHost.cached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.letv.tracker.msg.proto.AppRequestProto.AppRequest;
import com.letv.tracker.msg.sender.AppSender;
import com.letv.tracker2.enums.Area;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReportServer;

/**
 * Caching what cannot be sent, sending it later, and the send condition.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Callers pass only frames awaited as kind 4, whose payload is an AppRequest.
     */
    private static List<String> appIds(List<ReportServer.Frame> frames) {
        List<String> ids = new ArrayList<String>();
        for (ReportServer.Frame f : frames) {
            ids.add(((AppRequest) f.payload).getAppId());
        }
        return ids;
    }

    /**
     * Runs the app and then reports it, so each call yields exactly one app report.
     */
    private static void reportRun(Agnes agnes, String appId) {
        App app = agnes.getApp(appId);
        app.run();
        agnes.report(app);
    }

    @Test
    public void offlineReportsAreCachedAndSentOnConnectivityChange() throws Exception {
        ReportServer report = TrackerHost.report();
        // Network type -1 starts the tracker with no connection, so both the environment record
        // and the app record go to the cache.
        Agnes agnes = TrackerHost.start(Area.CN, -1);
        reportRun(agnes, "offline.app");
        List<String> names = cached("Environment_0_2_", "App_1_2_");
        assertEquals(names.toString(), 2, names.size());
        for (String name : names) {
            // Each name is the prefix, a run of digits and a final _0; records replayed from the
            // old folders end in _1 instead, as MigrationTest shows.
            assertTrue(name, name.matches("(Environment_0|App_1)_2_\\d+_0"));
        }

        int since = report.frames().size();
        TrackerHost.network(ConnectivityManager.TYPE_WIFI);
        TrackerHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("offline.app", ((AppRequest) await(since, 4, 1).get(0).payload).getAppId());
        // Exactly one environment frame arrives, so the cached record is sent once, not twice.
        assertEquals(1, await(since, 3, 1).size());
        // The files may still be present when the frames have already arrived, so the cache is
        // polled for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; !cached().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(0, cached().size());
    }

    @Test
    public void refusedOrUnreachableReportsAreCachedAndSendMessageSendsThem() throws Exception {
        ReportServer report = TrackerHost.report();
        Agnes agnes = TrackerHost.start(Area.CN);
        // Status 1 makes the server refuse the report, so refused.app stays in the cache.
        report.setStatus(1);
        reportRun(agnes, "refused.app");
        cached("App_1_2_");
        report.setStatus(0);
        // A socket opened on port 0 and closed again yields a free port that nothing listens on,
        // so the next report cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppSender.setReportPort(closed.getLocalPort());
        reportRun(agnes, "unreachable.app");
        // Three files are expected: one environment record and the two app records.
        for (long end = System.currentTimeMillis() + 20000; cached().size() < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(3, cached("Environment_0_2_", "App_1_2_").size());

        int since = report.frames().size();
        // The report port points back at the server before sendMessage, so both cached app records
        // can go out in one send.
        AppSender.setReportPort(report.getPort());
        agnes.sendMessage();
        List<String> ids = appIds(await(since, 4, 2));
        assertTrue(ids.toString(), ids.contains("refused.app") && ids.contains("unreachable.app"));
        for (long end = System.currentTimeMillis() + 10000; !cached().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(0, cached().size());
    }

    @Test
    public void aCachedFileThatFailsToParseIsClosedAndKept() throws Exception {
        TrackerHost.report();
        Agnes agnes = TrackerHost.start(Area.CN);
        File broken = new File(new File(TrackerHost.app().getCacheDir(), "unsent"), "Event_1_2_1_0");
        // Writes two bytes that do not make up a whole record.
        Files.write(broken.toPath(), new byte[] {0x0A, 0x05});
        agnes.sendMessage();
        // idle returning true means the send attempt on the broken file has finished before the
        // checks run.
        assertTrue(TrackerHost.idle(agnes));

        // The file stays in the cache, and no entry under /proc/self/fd resolves to it, so no
        // stream on it is left open; this check needs a Linux /proc.
        assertTrue(broken.exists());
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(broken.getCanonicalPath()));
        }
    }

    @Test
    public void sendConditionDecidesWhichNetworkSendsAndSurvivesARestart() throws Exception {
        ReportServer report = TrackerHost.report();
        int since = report.frames().size();
        Agnes agnes = TrackerHost.start(Area.CN, ConnectivityManager.TYPE_MOBILE);
        // Condition 1 keeps reports from going out on mobile, so mobile.app is cached.
        agnes.setSendCond(1);
        reportRun(agnes, "mobile.app");
        assertEquals(1, cached("App_1_").size());

        // A second start on Wi-Fi reads the stored condition 1 back, so the setting survives a
        // restart.
        agnes = TrackerHost.start(Area.CN, ConnectivityManager.TYPE_WIFI);
        assertEquals(1, agnes.getEnv().getSendCond());
        reportRun(agnes, "wifi.app");
        // Two app frames are awaited; the cache count of one after blocked.app shows that
        // mobile.app has left the cache by then.
        assertTrue(appIds(await(since, 4, 2)).contains("wifi.app"));

        // Condition 2 blocks sending on Wi-Fi, so blocked.app is cached.
        agnes.setSendCond(2);
        reportRun(agnes, "blocked.app");
        assertEquals(1, cached("App_1_").size());
        // Condition 0 lifts the limit and sendMessage sends what remains; the three app frames
        // cover mobile.app, wifi.app and blocked.app.
        agnes.setSendCond(0);
        agnes.sendMessage();
        List<String> ids = appIds(await(since, 4, 3));
        assertTrue(ids.toString(), ids.contains("mobile.app") && ids.contains("blocked.app"));
    }
}
