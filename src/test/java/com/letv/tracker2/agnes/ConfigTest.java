/*
 * Checks remote configuration and the logging switch. A temporary copy of stubs/config.json is
 * served by a local ConfigServer. The HTTP proxy properties route the tracker's requests through
 * that server, so each request arrives with its full URL. Tests change the answer by string
 * replacement in the copy, then read the values back from the tracker's Configuration. The proxy
 * properties are cleared after each test so they cannot reach other tests.
 */
package com.letv.tracker2.agnes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.letv.tracker2.enums.Area;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ConfigServer;

/**
 * Remote configuration from the config stand-in, and the logging switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private ConfigServer server;
    private Path config;

    @Before
    public void startConfigServer() throws Exception {
        // A fresh copy per test, so one test's edits never touch stubs/config.json or the next
        // test.
        config = Files.createTempFile("config", ".json");
        Files.copy(Paths.get("stubs/config.json"), config, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new ConfigServer(0, config);
        // These proxy properties apply to the whole JVM: while they are set, every HTTP request in
        // this process goes to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopConfigServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
    }

    @Test
    public void firstReportFetchesTheConfigurationAndAppliesIt() throws Exception {
        TrackerHost.report();
        Agnes agnes = TrackerHost.start(Area.CN);
        Configuration conf = agnes.getConfig();
        agnes.report(agnes.getApp("demo").createWidget("home"));
        // The fetch starts with the first report and runs off the test thread, so the test polls
        // isCfgReady for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; !conf.isCfgReady() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }

        // Through the proxy the server sees the absolute URL, with the device IMEI as the query
        // value.
        assertEquals("http://tracker-home.example/config/query?imei=" + TrackerHost.IMEI, server.requests().get(0));
        assertEquals(40, conf.getHighQueueNum());
        assertEquals(25, conf.getMediumQueueNum());
        assertEquals(15, conf.getLowQueueNum());
        assertEquals(1, conf.getHighQueueInterval());
        assertEquals(2, conf.getMediumQueueInterval());
        assertEquals(3, conf.getLowQueueInterval());
        assertEquals(30, conf.getHeartbeatInterval());
        assertEquals(120, conf.getQueryInterval());
        assertEquals(Integer.valueOf(2), conf.priorityMap.get("demo_home_click"));
        assertEquals(Integer.valueOf(0), conf.priorityMap.get("demo_run"));
        assertEquals(Integer.valueOf(-1), conf.blackMap.get("demo_1.0_ads"));
        assertEquals(Integer.valueOf(-1), conf.blackMap.get("blocked"));

        // The heartbeat interval is set to 99 locally; a second fetch with an unchanged answer
        // leaves it at 99, so an unchanged answer is not applied again.
        conf.setHeartbeatInterval(99);
        conf.getConfigInfo();
        assertEquals("the same answer changes nothing", 99, conf.getHeartbeatInterval());

        // Turns the heartbeat section into an array where an object is expected, and changes c
        // from 15 to 16.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
                .replace("\"heartbeat\": {\"interval\": 30}", "\"heartbeat\": [30]")
                .replace("\"c\": 15", "\"c\": 16").getBytes("UTF-8"));
        ShadowLog.clear();
        conf.getConfigInfo();
        // The bad heartbeat section is logged and skipped, so the interval stays 99; the other
        // sections still apply, so c becomes 16 and the query interval stays 120.
        assertEquals(99, conf.getHeartbeatInterval());
        assertEquals(16, conf.getLowQueueNum());
        assertEquals(120, conf.getQueryInterval());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AgnesTracker_Configuration")) {
            logged |= item.msg.contains("Failed to get heartbeat configuration");
        }
        assertTrue(logged);
    }

    @Test
    public void oneSendDrainsAsManyCachedFilesAsTheConfiguredCountsAdd() throws Exception {
        // Sets every queue count to 2 and every interval to 0, so one send can take up to 2 + 2 +
        // 2 = 6 cached files.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
                .replace("\"a\": 40, \"b\": 25, \"c\": 15", "\"a\": 2, \"b\": 2, \"c\": 2")
                .replace("\"a\": 1, \"b\": 2, \"c\": 3", "\"a\": 0, \"b\": 0, \"c\": 0").getBytes("UTF-8"));
        int since = TrackerHost.report().frames().size();
        // Network type -1 starts with no connection, so every report goes to the cache.
        Agnes agnes = TrackerHost.start(Area.CN, -1);
        App app = agnes.getApp("drain.app");
        for (int i = 0; i < 5; i++) {
            agnes.report(app.createEvent("offline_" + i));
        }
        // Waits until the processor has handled every report, so that only the send below drains.
        assertTrue(TrackerHost.idle(agnes));
        // Six files: the five events plus one environment record.
        assertEquals(6, TrackerHost.cached().size());

        // The network comes up: the receiver fetches the configuration, then asks for one send.
        TrackerHost.network(ConnectivityManager.TYPE_WIFI);
        TrackerHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Five event frames arrive from the single send; with the environment record, that is the
        // six files the counts allow, so nothing is left for a second send.
        assertEquals(5, TrackerHost.await(since, 5, 5).size());
        for (long end = System.currentTimeMillis() + 10000; !TrackerHost.cached().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        // Confirms that the edited count of 2 was the one in force.
        assertEquals(2, agnes.getConfig().getHighQueueNum());
        assertEquals(0, TrackerHost.cached().size());
    }

    @Test
    public void loggingSwitchTurnsTrackerLogOnAndOff() throws Exception {
        Agnes agnes = TrackerHost.start(Area.CN);
        ShadowLog.clear();
        // Only the call made while logging is on, setSendCond:0, appears under the
        // AgnesTracker_Agnes tag.
        agnes.getConf().enableLog();
        agnes.setSendCond(0);
        agnes.getConf().disableLog();
        agnes.setSendCond(1);

        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AgnesTracker_Agnes")) {
            lines.append(item.msg).append('\n');
        }
        assertTrue(lines.toString(), lines.toString().contains("setSendCond:0"));
        assertFalse(lines.toString(), lines.toString().contains("setSendCond:1"));
    }
}
