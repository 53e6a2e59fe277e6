/*
 * Robolectric tests that start the tracker through TrackerHost and check what it collects and
 * sends. They cover paths and device data after start, area derivation from a build id,
 * operator-based trackers, dropping reports that have no area, and ext codes from a content
 * provider. Each test counts the stub ReportServer's frames before acting, then waits for the new
 * ones. ExtProvider stands in for the other app that owns the ext authority.
 */
package com.letv.tracker2.agnes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;

import com.letv.tracker.env.Phone;
import com.letv.tracker.msg.proto.AppRequestProto.AppRequest;
import com.letv.tracker.msg.proto.EnvironmentRequestProto.EnvironmentRequest;
import com.letv.tracker.msg.proto.WidgetRequestProto.WidgetRequest;
import com.letv.tracker.util.ExtInfo;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.CrOpr;
import com.letv.tracker2.enums.HwType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import stubs.ReportServer;

/**
 * Starting the tracker: paths, environment, area, operator and ext.
 */
@RunWith(RobolectricTestRunner.class)
public class AgnesStartTest {

    @Test
    public void startFillsPathsAndEnvironment() throws Exception {
        // The device's own part: two storage volumes, the second one measured.
        StorageManager sm = (StorageManager) TrackerHost.app().getSystemService(Context.STORAGE_SERVICE);
        // Only sdcard1 gets StatFs numbers below, so exact sizes are asserted for index 1, while
        // index 0 only has to be present.
        for (String name : new String[] {"sdcard0", "sdcard1"}) {
            shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(
                    name, new File("/storage/" + name), name, Process.myUserHandle(), "mounted").build());
        }
        // 100 blocks in total and 10 available. At Robolectric's 4096-byte block size that gives a
        // 400KB capacity, and the (100 - 10) blocks give 360KB used, the values asserted below.
        ShadowStatFs.registerStats("/storage/sdcard1", 100, 20, 10);
        // Counted before start, so only the frames this test causes are inspected.
        int since = TrackerHost.report().frames().size();
        Agnes agnes = TrackerHost.start(Area.CN);
        Environment env = agnes.getEnv();

        assertTrue(new File(TrackerHost.app().getCacheDir(), "unsent").isDirectory());
        assertEquals(TrackerHost.app().getFilesDir().getCanonicalPath(), agnes.getConfig().getLocalPath());
        Phone phone = env.getPhone();
        assertEquals("a1b2c3d4e5f60718", phone.getFuuid());
        // Only the uuid's length, 32 characters, is pinned, not its value.
        assertEquals(32, phone.getUuid().length());
        assertEquals(TrackerHost.IMEI, phone.getCards().get(0).getIMEI());
        assertEquals(1, env.getHardware().getScreenList().size());
        assertEquals(2, agnes.getConfig().getExt());

        // The environment frame is taken from the frames that follow this widget report.
        agnes.report(agnes.getApp("demo.app").createWidget("w"));
        Map<String, String> p = TrackerHost.props(
                ((EnvironmentRequest) TrackerHost.await(since, 3, 1).get(0).payload).getPropsList());
        // Passing the whole map as the message prints every prop if the key is missing.
        assertTrue(p.toString(), p.containsKey("externalStorage_0_capacity"));
        assertEquals("400KB", p.get("externalStorage_1_capacity"));
        assertEquals("360KB", p.get("externalStorage_1_totalUsed"));
    }

    @Test
    public void areaNoneIsDerivedFromTheBuildId() throws Exception {
        // Table of build id and expected area: "ABX1234" gives CN and "BGX1234" gives US.
        // "ABY1234", which differs from the first only in its third character, and the short "AB"
        // both fall back to NONE.
        String[][] cases = {{"ABX1234", "CN"}, {"BGX1234", "US"}, {"ABY1234", "NONE"}, {"AB", "NONE"}};
        for (String[] c : cases) {
            // Reset before each case so that getInstance doesn't hand back the previous case's
            // tracker.
            TrackerHost.reset();
            TrackerHost.props(c[0]);
            // Using c[0] as the message names the failing build id.
            assertEquals(c[0], c[1], Agnes.getInstance(HwType.PHONE_COMMON, Area.NONE).getArea().getAreaId());
        }
    }

    @Test
    public void operatorTrackerSendsTheOperatorAndItsArea() throws Exception {
        ReportServer report = TrackerHost.report();
        int since = report.frames().size();
        TrackerHost.reset();
        TrackerHost.network(ConnectivityManager.TYPE_WIFI);
        // No area is passed; the assertions below expect the operator to imply area CN.
        Agnes agnes = Agnes.getInstance(HwType.PHONE_COMMON, CrOpr.GuoGuang);
        agnes.setContext(TrackerHost.app());
        agnes.report(agnes.getApp("op.app").createWidget("w"));

        WidgetRequest wr = (WidgetRequest) TrackerHost.await(since, 8, 1).get(0).payload;
        Map<String, String> p = TrackerHost.props(wr.getPropsList());
        assertEquals("GuoGuang", p.get("agnes_cropr"));
        assertEquals("CN", p.get("agnes_area"));
    }

    @Test
    public void withoutAreaOrOperatorReportsAreDropped() throws Exception {
        int since = TrackerHost.report().frames().size();
        Agnes agnes = TrackerHost.start(Area.CN);
        // With the area cleared, this first report must be dropped. The marker sent after
        // restoring CN shows reporting still works and gives await a frame to wait for.
        agnes.setArea(null);
        App app = agnes.getApp("dropped.app");
        app.run();
        agnes.report(app);
        agnes.setArea(Area.CN);
        App marker = agnes.getApp("marker.app");
        marker.run();
        agnes.report(marker);

        List<ReportServer.Frame> apps = TrackerHost.await(since, 4, 1);
        // Exactly one app frame, the marker, shows that the dropped app was never sent.
        assertEquals(1, apps.size());
        assertEquals("marker.app", ((AppRequest) apps.get(0).payload).getAppId());
    }

    /** Another app on the device that hands out the ext code. */
    static class ExtProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "KEY", "VALUE"});
            // The same single row answers every query, whatever the URI or selection.
            cursor.addRow(new Object[] {1, "ext", "5"});
            return cursor;
        }
    }

    @Test
    public void extFromTheProviderReachesTheFrame() throws Exception {
        // Registered before start so the tracker reads ext 5 from it, instead of the 2 seen
        // without a provider.
        ShadowContentResolver.registerProviderInternal(ExtInfo.AUTHORITY, new ExtProvider());
        int since = TrackerHost.report().frames().size();
        Agnes agnes = TrackerHost.start(Area.CN);
        assertEquals(5, agnes.getConfig().getExt());
        agnes.report(agnes.getApp("ext.app").createWidget("w"));
        // The ext reaches the sent frame as well as the config.
        assertEquals(5, TrackerHost.await(since, 8, 1).get(0).ext);
    }
}
