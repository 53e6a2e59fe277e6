/*
 * Checks that system broadcasts sent to the running tracker update its environment and the fields
 * attached to later reports. Each test starts the tracker for the CN area and sends a broadcast
 * through TrackerHost. It then reads the change twice: from the live environment objects, and from
 * the protobuf frame the report server receives. Frames are read only past the count taken before
 * start, so frames left from earlier tests are ignored. Battery, connectivity and account
 * broadcasts are covered, including that exit stops battery updates.
 */
package com.letv.tracker2.agnes;

import static com.letv.tracker2.agnes.TrackerHost.await;
import static com.letv.tracker2.agnes.TrackerHost.broadcast;
import static com.letv.tracker2.agnes.TrackerHost.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.letv.tracker.env.Battery;
import com.letv.tracker.env.Network;
import com.letv.tracker.msg.proto.EnvironmentRequestProto.EnvironmentRequest;
import com.letv.tracker.msg.proto.WidgetRequestProto.WidgetRequest;
import com.letv.tracker2.enums.Area;

import java.net.InetAddress;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The device's broadcasts reach the environment and the agnes fields.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    /**
     * Frame count of the report server before this test's tracker started; every await here looks
     * only past this index.
     */
    private int since;
    private Agnes agnes;

    @Before
    public void startTracker() throws Exception {
        since = TrackerHost.report().frames().size();
        agnes = TrackerHost.start(Area.CN);
    }

    /**
     * The scale is fixed at 50, so the level passed in sets the percentage: level 45 gives 45 / 50
     * * 100 = 90. The temperature 315 is in tenths of a degree and is read back as "31.5".
     */
    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
    }

    @Test
    public void batteryReachesTheEnvironmentFrameAndExitUnregisters() throws Exception {
        // The battery broadcast goes out before the first report, so the environment frame sent
        // with that report already holds the new values.
        broadcast(battery(45));
        agnes.report(agnes.getApp("demo").createWidget("w"));
        // The cast shows that frames of kind 3 carry an EnvironmentRequest.
        EnvironmentRequest env = (EnvironmentRequest) await(since, 3, 1).get(0).payload;
        assertEquals(90, env.getBatteryStatus());
        Map<String, String> p = props(env.getPropsList());
        assertEquals("true", p.get("battery_charging"));
        assertEquals("31.5", p.get("battery_temperature"));

        // After exit the receiver no longer reacts: level 10 would give 20, yet the status stays
        // at 90.
        agnes.exit();
        broadcast(battery(10));
        Battery bat = agnes.getEnv().getHardware().getBattery();
        assertEquals(90, bat.getStatus());
    }

    @Test
    public void connectivityChangeUpdatesNetworkTypeIpAndSsid() throws Exception {
        TelephonyManager tm = (TelephonyManager) TrackerHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The LTE network type turns the mobile connection into MOBILE_4G in the report props,
        // while the environment object keeps plain MOBILE.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        TrackerHost.network(ConnectivityManager.TYPE_MOBILE);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Network network = agnes.getEnv().getNetwork();
        assertEquals("MOBILE", network.getNetworkType());
        // A mobile connection leaves the IP address null here.
        assertNull(network.getIpAddress());
        agnes.report(agnes.getApp("demo").createWidget("w"));
        WidgetRequest wr = (WidgetRequest) await(since, 8, 1).get(0).payload;
        assertEquals("MOBILE_4G", props(wr.getPropsList()).get("agnes_networktype"));

        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is read back wrapped in double quotes, as the assertion below expects.
        shadowOf(info).setSSID("home-net");
        // These four address bytes come back as the dotted string 192.168.1.23.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 23}));
        shadowOf((WifiManager) TrackerHost.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        TrackerHost.network(ConnectivityManager.TYPE_WIFI);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("WIFI", network.getNetworkType());
        assertEquals("192.168.1.23", network.getIpAddress());
        assertEquals("\"home-net\"", network.getWifiName());

        // Type -1 leaves no active network, which clears both the network type and the Wi-Fi name
        // to null.
        TrackerHost.network(-1);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(network.getNetworkType());
        assertNull(network.getWifiName());
    }

    @Test
    public void accountBroadcastsSetTheUserIds() throws Exception {
        // The two accounts are added in order, and their uids from the UserInfo JSON are joined
        // with a comma in that order, giving "101,202".
        AccountManager am = AccountManager.get(TrackerHost.app());
        Account first = new Account("first", "com.letv");
        Account second = new Account("second", "com.letv");
        shadowOf(am).addAccount(first);
        shadowOf(am).addAccount(second);
        am.setUserData(first, "UserInfo", "{\"uid\":\"101\"}");
        am.setUserData(second, "UserInfo", "{\"uid\":\"202\"}");
        // The login broadcast makes the tracker read every account; the same joined value then
        // also appears as letv_uid on widget reports.
        broadcast(new Intent("com.letv.android.account.ACTION_LOGIN"));
        assertEquals("101,202", agnes.getEnv().getPhone().getUserAccount());
        agnes.report(agnes.getApp("demo").createWidget("w"));
        WidgetRequest wr = (WidgetRequest) await(since, 8, 1).get(0).payload;
        assertEquals("101,202", props(wr.getPropsList()).get("letv_uid"));

        // With every account removed, the logout broadcast clears the user account to null.
        shadowOf(am).removeAllAccounts();
        broadcast(new Intent("com.letv.android.account.ACTION_LOGOUT"));
        assertNull(agnes.getEnv().getPhone().getUserAccount());
    }
}
