package com.letv.tracker2.agnes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.letv.tracker.env.Phone;
import com.letv.tracker2.enums.Area;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgnesStartTest {

    @Test
    public void startFillsPathsAndEnvironment() throws Exception {
        Agnes agnes = TrackerHost.start(Area.CN);
        Environment env = agnes.getEnv();

        assertTrue(new File(TrackerHost.app().getCacheDir(), "unsent").isDirectory());
        assertEquals(TrackerHost.app().getFilesDir().getCanonicalPath(), agnes.getConfig().getLocalPath());
        assertEquals("Android", env.getOS().getType());
        assertEquals("15", env.getOS().getVersion().getVersion());
        assertEquals("robolectric", env.getHardware().getModel());
        Phone phone = env.getPhone();
        assertEquals("a1b2c3d4e5f60718", phone.getFuuid());
        assertEquals(32, phone.getUuid().length());
        assertEquals(1, phone.getCards().size());
        assertEquals("WIFI", env.getNetwork().getNetworkType());
        assertEquals(2, agnes.getConfig().getExt());
        assertEquals("0.9.7", agnes.getVersion());
    }
}
