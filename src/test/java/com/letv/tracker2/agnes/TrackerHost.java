/*
 * Gives the tests one shared report server and freshly built trackers on a controlled device.
 * report() starts the server once per process and sets AppSender's static port, and it must run
 * before await, which reads the server that report() saves. start() clears the Agnes singleton,
 * writes the device properties, network, android id and IMEI, and only then calls getInstance, so
 * the new tracker sees these values. cached, idle and await wait at most 20 s and then return what
 * they have instead of failing.
 */
package com.letv.tracker2.agnes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.letv.tracker.msg.proto.CommonMsgProto.CommonMsg.Property;
import com.letv.tracker.msg.sender.AppSender;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.HwType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.ReportServer;

/**
 * The host app's part in the tests: the device's network, its properties, a fresh tracker, and the
 * report server stand-in that receives its frames.
 */
final class TrackerHost {

    /**
     * If GETPROP_FILE is not set, new File(null) throws NullPointerException when this class is
     * first loaded.
     */
    static final File PROPS = new File(System.getenv("GETPROP_FILE"));

    /**
     * Set as the telephony device id in start; RulesTest encrypts the same value to check
     * agnes_jnfj.
     */
    static final String IMEI = "861234567890123";

    private static ReportServer report;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The report stand-in, started once and answering 0; AppSender's port applies to all senders. */
    static ReportServer report() throws Exception {
        if (report == null) {
            // Port 0 lets the system pick a free port; the server thread is a daemon, so it never
            // keeps the JVM alive.
            report = new ReportServer(0, 0);
            report.start();
        }
        // Set on every call and the status reset to 0, so a port or status changed by one test
        // does not carry into the next.
        AppSender.setReportPort(report.getPort());
        report.setStatus(0);
        return report;
    }

    /** Writes the device properties that the getprop stand-in prints. */
    static void props(String buildId) throws Exception {
        // Files.write truncates the file, so each call replaces both properties.
        Files.write(PROPS.toPath(), ("ro.build.id=" + buildId + "\nro.build.version.release=15\n").getBytes("UTF-8"));
    }

    /** Connects the device to a network of the given ConnectivityManager type, or disconnects it (-1). */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setBackgroundDataSetting(true);
        // A negative type leaves no active network; otherwise the device gets a connected,
        // available network of that type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Drops the process-wide tracker so that the next getInstance builds a new one. */
    static void reset() throws Exception {
        Field f = Agnes.class.getDeclaredField("mags");
        f.setAccessible(true);
        // A null target works only because mags is static; for an instance field Field.set would
        // throw NullPointerException.
        f.set(null, null);
    }

    /** A new tracker for a phone in the area, on Wi-Fi, with its context set. */
    static Agnes start(Area area) throws Exception {
        return start(area, ConnectivityManager.TYPE_WIFI);
    }

    /** A new tracker for a phone in the area, on the network type (-1: none), with its context set. */
    static Agnes start(Area area, int networkType) throws Exception {
        // Reset first, or getInstance would return the previous test's tracker, built with its
        // area and device.
        reset();
        props("ABX1234");
        network(networkType);
        // A device answers Settings.System's android_id from the secure table; Robolectric keeps it apart.
        Settings.System.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        Agnes agnes = Agnes.getInstance(HwType.PHONE_COMMON, area);
        agnes.setContext(app());
        return agnes;
    }

    /** The names in cache/unsent, waiting up to 20 s until one starts with each prefix given. */
    static List<String> cached(String... prefixes) throws Exception {
        List<String> names = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            String[] files = new File(app().getCacheDir(), "unsent").list();
            // list() gives null while the unsent folder does not exist, which counts as no names.
            names = files == null ? new ArrayList<String>() : java.util.Arrays.asList(files);
            boolean all = true;
            for (String prefix : prefixes) {
                boolean found = false;
                for (String name : names) {
                    found |= name.startsWith(prefix);
                }
                // Each prefix needs at least one matching name; with no prefixes the first listing
                // is returned at once.
                all &= found;
            }
            if (all) {
                break;
            }
        }
        // After 20 s this is the last listing, matching or not, so callers must check it.
        return names;
    }

    /** Waits up to 20 s until the tracker's processor has handled every message posted so far. */
    static boolean idle(Agnes agnes) throws Exception {
        Field processor = Agnes.class.getDeclaredField("procTr");
        processor.setAccessible(true);
        CountDownLatch idle = new CountDownLatch(1);
        ((MessageProcessor) processor.get(agnes)).mHandler.post(idle::countDown);
        return idle.await(20, TimeUnit.SECONDS);
    }

    /** Sends a broadcast to the receivers the tracker registered. */
    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receivers
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The props of a message as a map. */
    static Map<String, String> props(List<Property> list) {
        Map<String, String> map = new HashMap<String, String>();
        for (Property p : list) {
            // Int-valued props become decimal strings; on a repeated key the last property wins.
            map.put(p.getKey(), p.hasIntValue() ? String.valueOf(p.getIntValue()) : p.getValue());
        }
        return map;
    }

    /** Waits up to 20 s for count frames of the type to arrive since the given number of frames. */
    static List<ReportServer.Frame> await(int since, int type, int count) throws Exception {
        List<ReportServer.Frame> got = new ArrayList<ReportServer.Frame>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            got.clear();
            List<ReportServer.Frame> all = report.frames();
            // frames() returns a copy of a list that only grows, so since, taken earlier, stays a
            // valid start index.
            for (ReportServer.Frame f : all.subList(since, all.size())) {
                if (f.type == type) {
                    got.add(f);
                }
            }
            // Stops at count or more; count 0 returns after one pass, and a timeout returns fewer
            // frames than asked.
            if (got.size() >= count) {
                break;
            }
        }
        return got;
    }
}
