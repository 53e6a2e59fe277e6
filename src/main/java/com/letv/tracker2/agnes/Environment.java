/*
 * Gathers a snapshot of the device environment (hardware, OS, network, boot session, phone and SIM
 * data, and signed-in account ids) into a message that is either sent or saved to disk.
 * init(Context) runs the collection steps in a fixed order, each in its own try block so that one
 * failure does not stop the rest, and then registers receivers that keep battery, connectivity,
 * SIM and account fields current. buildMessage turns this state into a protobuf request: a full
 * request on first use, and after that only when updateInfo has entries. sendToServer and
 * saveToLocal both build first and then drop the request. The uuid, fuuid, imei, baseband version,
 * boot start id and sendCond are cached in the "agnes" shared preferences so that they survive
 * process restarts.
 */
package com.letv.tracker2.agnes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.letv.tracker.env.Battery;
import com.letv.tracker.env.Bootup;
import com.letv.tracker.env.ExternalStorage;
import com.letv.tracker.env.Hardware;
import com.letv.tracker.env.Network;
import com.letv.tracker.env.OS;
import com.letv.tracker.env.Phone;
import com.letv.tracker.env.Screen;
import com.letv.tracker.env.SimCard;
import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.EnvironmentRequestProto;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.sbean.Message;
import com.letv.tracker.msg.sender.EnvSender;
import com.letv.tracker.util.Algorithm;
import com.letv.tracker.util.AndroidSysUtil;
import com.letv.tracker2.enums.HwType;
import com.letv.tracker2.enums.MsgType;
import com.letv.tracker2.util.TrackerLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Hardware + OS + Network + Bootup + Phone
 */
public final class Environment extends Message {

    private static final String TAG = "AgnesTracker_Environment";
    /**
     * System property key looked up in the map from AndroidSysUtil.getProps; getOSInfo uses it as
     * the OS version.
     */
    private static final String PROPERTY_ANDROID_VERSION = "ro.build.version.release";

    private Hardware hardware;
    private OS os;
    private Network network;
    private Bootup bootup;
    private Phone phone;
    private Context context;
    /**
     * Becomes true on the first successful call into the full-build branch of buildMessage, so
     * every later build takes the update-only path.
     */
    private boolean reported;// if has reported
    /**
     * This flag and the next are cleared by initBootInfo only when a stored boot session is
     * reused.
     */
    private boolean isFirstLaunch = true;
    private boolean isFirstUpdate = true;
    /**
     * Volatile because the content observer writes it on its handler thread while isUserAllowed
     * may read it from any thread; it holds the raw system setting.
     */
    private volatile int dataTransfer;
    /**
     * Pending changed fields for the next update request; buildMessage only builds an update when
     * this map is non-empty, then replaces it with a fresh map.
     */
    private Map<String, String> updateInfo = new TreeMap<String, String>();
    /**
     * Request waiting to be sent or saved; null means nothing is pending, and sendToServer and
     * saveToLocal reset it after use.
     */
    private EnvironmentRequestProto.EnvironmentRequest toSend;
    /**
     * Replaced from Configuration at the start of every buildMessage; it is cast to a byte for
     * EnvSender and is part of the saved file name.
     */
    private int ext = 2;
    /**
     * Persisted under the "sendCond" preference key and reloaded at the end of init.
     */
    private int sendCond = 0;

    public int getSendCond() {
        return sendCond;
    }

    public void setSendCond(int psc) {

        // The field is assigned before the preference write, so if init has not yet created
        // prefEditor, the value still lives in memory and the failed write is only logged.
        try {
            this.sendCond = psc;
            prefEditor.putInt("sendCond", sendCond);
            prefEditor.commit();
        } catch (Exception ex) {
            TrackerLog.log(TAG, "", "setSendCond err:" + ex);
        }
    }

    /**
     * Leaves bootup and phone null; init fills them through initBootInfo and getPhoneInfo.
     */
    Environment() {
        this.hardware = new Hardware();
        this.os = new OS();
        this.network = new Network();
    }

    /**
     * Wraps a request that is already built, leaving hardware, os and network null, so only the
     * send and save paths that reuse toSend apply to such an instance.
     */
    Environment(int pext, EnvironmentRequestProto.EnvironmentRequest req) {
        this.ext = pext;
        this.toSend = req;
    }

    @Override
    public void buildMessage() {
        // Refreshing ext here means both the byte passed to EnvSender and the number in a saved
        // file name follow the current configuration.
        Configuration conf = Agnes.getInstance().getConfig();
        ext = conf.getExt();
        try {
            // Three cases. With no pending request and nothing reported yet, a full request is
            // built. With no pending request, already reported and a non-empty updateInfo, an
            // update is built and the map is cleared. With no pending request, already reported
            // and an empty map, toSend stays null.
            if (toSend == null) {// called by send if toSend==null;called by update if not reset
                if (!this.isReported()) {
                    this.setReported(true);
                    toSend = RequestBuilder.build(this);// when start
                } else if (!updateInfo.isEmpty()) {
                    toSend = RequestBuilder.buildUpdate(this);// normal update
                    clearUpdateInfo();
                }
            } else if (!(toSend.hasNetworkType())) {
                toSend = RequestBuilder.updateNetWorkType(toSend);
            }
        } catch (Exception ex) {
            // On failure toSend may stay null, and then sendToServer returns false and saveToLocal
            // writes nothing.
            TrackerLog.error(TAG, "", "buildMessage error", ex);
        }
    }

    @Override
    public boolean sendToServer(int queueId) {
        // Returns true once a request has been handed to EnvSender, and false when buildMessage
        // produced nothing, for example a repeat call with an empty updateInfo.
        boolean blnres = false;
        this.buildMessage();
        if (toSend != null) {
            EnvSender.getInstance().send((byte) this.ext, toSend);
            // Clearing the request prevents a second send of the same request; the next build goes
            // through the reported or update branches again.
            toSend = null;
            TrackerLog.log(TAG, "", "env:@" + Integer.toHexString(this.hashCode())
                    + "," + "Send success.");
            blnres = true;
        }

        return blnres;
    }

    @Override
    public synchronized void saveToLocal(int pri) {
        TrackerLog.log(TAG, "", "saveToLocal:env");
        this.buildMessage();
        if (toSend != null) {
            String spath = MessageUtil.getUnsentPath();
            spath += "/" + MsgType.Environment + "_" + pri + "_" + this.ext
                    + "_" + toSend.getCurrentTime();
            String sfile = MessageUtil.getSaveFileName(spath);
            TrackerLog.log(TAG, "", "saveToLocal:" + sfile);
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(sfile);
                // Serializes the protobuf request as raw bytes to the file.
                toSend.writeTo(fo);
            } catch (Exception ex) {
                TrackerLog.error(TAG, "", "saveToLocal:" + sfile + " failed", ex);
            } finally {
                try {
                    if (fo != null) {
                        fo.close();
                    }
                } catch (Exception ex2) {
                    TrackerLog.error(TAG, "", "close file outputstream error", ex2);
                }
            }
            // toSend is dropped whether or not the write succeeded.
            toSend = null;
        }
    }

    public Hardware getHardware() {
        return hardware;
    }

    public OS getOS() {
        return os;
    }

    public Network getNetwork() {
        return network;
    }

    public Bootup getBootup() {
        return bootup;
    }

    public void setPhone(Phone phone) {
        this.phone = phone;
    }

    public Phone getPhone() {
        return phone;
    }

    public boolean isUserAllowed() {
        // Only the value 1 counts as permission; readUserPermission leaves 0 when the setting is
        // absent at init time.
        return (dataTransfer == 1);
    }

    public Map<String, String> getUpdateInfo() {
        // Returns the live map, so callers can add entries that the next buildMessage will turn
        // into an update request.
        return updateInfo;
    }

    /**
     * remove updateInfo content
     */
    public void clearUpdateInfo() {
        // Replaces the map instead of emptying it, so a reference obtained earlier from
        // getUpdateInfo no longer feeds buildMessage.
        updateInfo = new TreeMap<String, String>();
    }

    public synchronized void setReported(boolean reported) {
        this.reported = reported;
    }

    public synchronized boolean isReported() {
        return reported;
    }

    @Override
    protected void finalize() {
        Log.i(TAG, "finalize");
    }

    public void cleanup() {
        // Unregisters only the permission observer; the broadcast receivers are released
        // separately by unregistBroadcasts.
        if (dataTransferObserver != null) {
            context.getContentResolver().unregisterContentObserver(dataTransferObserver);
        }
    }

    /**
     * used in network broadcastReceiver
     */
    public void update_tm() {
        // Fetches the TelephonyManager lazily when it is null, and returns silently if init has
        // not yet stored a context.
        if (tm == null) {
            if (context == null) {
                return;
            }
            try {
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception error) {
                TrackerLog.error(TAG, "", "Failed to update environment info", error);
            }
        }
        try {
            // With a Phone present, the first SIM card is refreshed in place; otherwise a new
            // Phone with a single card is created. A Phone created here has no fuuid or uuid set.
            if (phone != null) {
                List<SimCard> cards = phone.getCards();

                // Only index 0 is refreshed; any further cards keep their old values.
                int i = 0;//only one simcard
                {
                    SimCard card1 = cards.get(i);
                    card1.setOperator(tm.getNetworkOperatorName());
                    card1.setNetworkType(getNetworkName(tm.getNetworkType()));
                    card1.setNumber(tm.getLine1Number());
                    card1.setIMSI(tm.getSubscriberId());
                    phone.replaceCard(i, card1);
                }
            } else {
                phone = new Phone();
                {//add a simcard record
                    SimCard card1 = new SimCard();
                    card1.setOperator(tm.getNetworkOperatorName());
                    card1.setNetworkType(getNetworkName(tm.getNetworkType()));
                    card1.setNumber(tm.getLine1Number());
                    card1.setIMSI(tm.getSubscriberId());
                    phone.add(card1);
                }
            }
        } catch (Exception error) {
            // Any exception, for example an empty card list or a telephony getter refusing access,
            // stops the refresh; setters that already ran keep their new values.
            TrackerLog.error(TAG, "", "Update failed! Failed to get Simcards");
        }
    }



    private void initBootInfo() 
    {
        // The wall-clock time at boot is the current time minus the milliseconds since boot. It is
        // the same for every process started during one boot, apart from small jitter between the
        // two clock reads.
        long time = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long startTime = prefs.getLong("startTime", 0);
        String startId = prefs.getString("startId", "");
        // The stored session is reused when the boot times differ by less than 3000 ms in either
        // direction. For example, stored 1,000,000 and computed 1,001,200 differ by 1,200, so the
        // id is reused; after a reboot the computed time moves far away and a new id is made.
        if (!startId.isEmpty()
                && (time - startTime) < 3000L
                && (time - startTime) > -3000L)
        {
            // Keeps the stored start time rather than the freshly computed one, so every process
            // reports the same value for the boot.
            bootup = new Bootup(startId, startTime);
            isFirstLaunch = false;
            isFirstUpdate = false;
        } 
        else 
        {
            // A random UUID with the dashes removed, giving 32 hex characters, saved together with
            // the boot time so that later processes can match it.
            startId = UUID.randomUUID().toString().replace("-", "");
            bootup = new Bootup(startId, time);

            // update shared-preference file;
            prefEditor.putLong("startTime", time);
            prefEditor.putString("startId", startId);
            prefEditor.commit();
        }
        // Shares the id with RequestBuilder; getAppInfo is called only for the log line that
        // follows.
        RequestBuilder.setStartId(startId);
        String sapp = getAppInfo();
        Log.i(TAG, "Start id " + startId + ",app:" + sapp);
    }

    private void registerBroadcasts() {
        // Called last in init so that hardware, network and phone already exist when the callbacks
        // run.
        context.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        context.registerReceiver(mWifiInfoReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // One receiver is registered four times, once per account action; its onReceive tells the
        // actions apart.
        context.registerReceiver(accountChangeReceiver, new IntentFilter(LETV_ACCOUNT_LOGIN));
        context.registerReceiver(accountChangeReceiver, new IntentFilter(LETV_ACCOUNT_LOGOUT));
        context.registerReceiver(accountChangeReceiver, new IntentFilter(LETV_ACCOUNT_LOGOUT_SAVE));
        context.registerReceiver(accountChangeReceiver, new IntentFilter(LETV_ACCOUNT_TOKEN_UPDATE));
    }

    //observers
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
    {
        // Battery receiver: it updates the Battery object in hardware and does not start a send by
        // itself.
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
                int intLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int intScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Percentage by integer division, so level 90 with scale 200 gives 45 and level 1
                // with scale 3 gives 33.
                int status = intLevel * 100 / intScale;
                int bs = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = (bs == BatteryManager.BATTERY_STATUS_CHARGING);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // The platform reports temperature in tenths of a degree Celsius, so 315 becomes
                // 31.5 and is stored as the string "31.5".
                double temp = Double.valueOf(temperature) / 10;
                Battery bat = hardware.getBattery();
                if (bat != null) {
                    bat.setStatus(status);
                    bat.setCharging(isCharging);
                    bat.setTemperature(String.valueOf(temp));
                }
            }
        }
    };

    /**
     * Connectivity receiver: it acts only when the active network type differs from the one
     * recorded last. A change within one type, such as moving to another Wi-Fi network, does not
     * pass this check, so the IP and SSID stay as recorded.
     */
    private BroadcastReceiver mWifiInfoReceiver = new BroadcastReceiver() {    //CONNECTIVITY_CHANGE
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            // A missing active network, or background data turned off, is treated as a lost
            // connection and handled by the else branch.
            if ((info != null) && (connManager.getBackgroundDataSetting())) {
                int netType = info.getType();

                if (netType != network.getLastActiveNetworkType()) {     // network type changed!
                    if (info.isConnected()) {                 // a new connection was created!
                        TrackerLog
                                .log(TAG, "", "New connection was created, type : "
                                        + info.getTypeName() + " status : "
                                        + info.getDetailedState());
                        if (netType == ConnectivityManager.TYPE_WIFI) {              // obtain wifi ip and name
                            WifiManager wifiManager = (WifiManager) context
                                    .getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            int ipAddress = wifiInfo.getIpAddress();
                            // getIpAddress packs the IPv4 address with the first octet in the
                            // lowest byte, so the bytes are printed from lowest to highest.
                            String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
                                    (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
                                    (ipAddress >> 24 & 0xff));
                            network.setIpAddress(ip);
                            network.setWifiName(wifiInfo.getSSID());
                            network.setMacAddress(getMacAddr());

                        } else {
                            // Non-Wi-Fi connections clear the Wi-Fi fields, and mobile connections
                            // also refresh the SIM card record through update_tm.
                            network.setIpAddress(null);
                            network.setWifiName(null);
                            if (netType == ConnectivityManager.TYPE_MOBILE) {
                                update_tm();                 //update simcards
                            }
                        }
                    } else {                   // nothing to do in this case
                        TrackerLog.log(TAG, "", "Old connection was broken, type : "
                                + info.getTypeName() + " status : "
                                + info.getDetailedState());
                    }
                    // The new type is recorded even when the new connection is not yet connected,
                    // so the same type is not handled twice.
                    network.setActiveNetworkType(netType);          // update last network type
                    // The config fetch and the send run on a new thread, off the receiver thread.
                    // The config is fetched first so that sendMessage runs with a ready
                    // configuration where possible.
                    new Thread(new Runnable() {
                        public void run() {
                            Configuration conf = Agnes.getInstance().getConfig();
                            if (!conf.isCfgReady()) {
                                conf.getConfigInfo();
                            }
                            Agnes.getInstance().sendMessage();//call update
                        }
                    }).start();
                }
            } else {  //connection was broken!  //connection exception, invalid network type
                TrackerLog.log(TAG, "", "Network not available!");
                // The -1 marker differs from every real type, so the next working connection
                // always counts as a type change and triggers a send.
                network.setActiveNetworkType(-1);
                network.setIpAddress(null);
                network.setWifiName(null);
            }
        }

    };

    /**
     * Login, logout, logout-save and token updates are all handled the same way: the account list
     * is re-read and the user account field on the phone is rebuilt.
     */
    private BroadcastReceiver accountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AccountManager aManager = AccountManager.get(context);
            String action = intent.getAction();
            if (LETV_ACCOUNT_LOGIN.equals(action)) {
                TrackerLog.log(TAG, "", "Action Receiver : LETV_ACCOUNT_LOGIN");
                getLogUserInfo(aManager);
            }

            if (LETV_ACCOUNT_LOGOUT.equals(action)) {
                TrackerLog.log(TAG, "", "Action Receiver : LETV_ACCOUNT_LOGOUT");
                getLogUserInfo(aManager);
            }

            if (LETV_ACCOUNT_LOGOUT_SAVE.equals(action)) {
                TrackerLog.log(TAG, "", "Action Receiver : LETV_ACCOUNT_LOGOUT_SAVE");
                getLogUserInfo(aManager);
            }

            if (LETV_ACCOUNT_TOKEN_UPDATE.equals(action)) {
                TrackerLog.log(TAG, "", "Action Receiver : LETV_ACCOUNT_TOKEN_UPDATE");
                getLogUserInfo(aManager);
            }
        }
    };

    /**
     * 从/proc/meminfo中获取内存大小的信息，最稳定可靠
     */
    private void getStorageInfo() {

        // The first line of /proc/meminfo holds the total; splitting "MemTotal:   2048000 kB" on
        // whitespace gives parts[1] = "2048000".
        try {
            FileReader fileReader = new FileReader(MEM_INFO);
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String line = reader.readLine();
            if (line != null) {
                String[] parts = line.split("\\s+");
                hardware.getStorage().getMemory().setCapacity(parts[1]);//单位是kb
            }

            reader.close();
        } catch (Exception error) {
            TrackerLog.error(TAG, "", "Failed to get memory info", error);
        }

        // Example: a block size of 4096 and 1,000,000 blocks give 4,000,000 KB in total; with
        // 250,000 blocks available, 3,000,000 KB are reported as used. The block values are
        // widened to long before they are multiplied.
        File pathInnerStorage = android.os.Environment.getDataDirectory();// 获取内置存储设备方法
        StatFs sfInnerStorage = new StatFs(pathInnerStorage.getPath());
        long blockSizeBuildIn = sfInnerStorage.getBlockSize();// 获取该区域每个Block的大小
        long totalBlocksBuildIn = sfInnerStorage.getBlockCount();// 获取该区域中的存储空间上的Block的总数

        long avaInnerBlock = sfInnerStorage.getAvailableBlocks();// 获取可供程序使用的 Block 的数量
        long innerStore = (totalBlocksBuildIn * blockSizeBuildIn) / 1024;//   内置存储空间大小（KB）
        long avaInnerStore = (avaInnerBlock * blockSizeBuildIn) / 1024;//   可用内置存储空间(KB)

        hardware.getStorage().getInnerStorage().setPath(pathInnerStorage.getPath());
        hardware.getStorage().getInnerStorage().setCapacity(String.valueOf(innerStore));
        hardware.getStorage().getInnerStorage().
                setTotalUsed(String.valueOf(innerStore - avaInnerStore));
    }

    public String getAppInfo() {
        // Builds "package_label_versionName_versionCode". Any exception outside the inner catch,
        // including from getApplicationLabel, leaves the empty string as the result.
        String appInfo = "";
        try {
            String pkName = "";
            String verName = "";
            int verCode = 0;
            PackageManager pm = null;
            ApplicationInfo ai = null;
            try {
                pkName = context.getPackageName();
                pm = context.getPackageManager();
                verName = pm.getPackageInfo(pkName, 0).versionName;
                verCode = pm.getPackageInfo(pkName, 0).versionCode;
                ai = pm.getApplicationInfo(pkName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                ai = null;
            }
            String an = (String) pm.getApplicationLabel(ai);
            appInfo = pkName + "_" + an + "_" + verName + "_" + verCode;
            TrackerLog.log(TAG, "", appInfo);

        } catch (Exception ex) {
            TrackerLog.log(TAG, "", "get packagename error");
        }
        return appInfo;
    }

    public void unregistBroadcasts() {
        // All three receivers are unregistered in one try block, so an exception on one skips the
        // ones after it.
        try {
            context.unregisterReceiver(mBatInfoReceiver);
            context.unregisterReceiver(mWifiInfoReceiver);
            context.unregisterReceiver(accountChangeReceiver);
        } catch (Exception ex) {
            TrackerLog.error(TAG, "", "unregisterBraodcasts err", ex);
        }
    }

    /**
     * System settings key that holds the user's data-transfer choice, read and watched by
     * readUserPermission.
     */
    private static final String LEUI_EXP_PROGRAM_ENABLED = "leui_exp_program_enabled";
    private static final String PROPERTY_LETV_RELEASE = "ro.letv.release.tag";
    private static final String PROPERTY_BUILD_ID = "ro.build.id";
    private static final String PROPERTY_BUILD_INCREMENTAL = "ro.build.version.incremental";
    private static final String PROPERTY_BUILD_MODEM_VERSION = "gsm.version.baseband";
    private static final String PROPERTY_BUILD_TAG = "ro.build.tags";
    private static final String PROPERTY_LETV_BRANCH = "ro.letv.release.branch";
    /**
     * Account type used to filter AccountManager results in getLogUserInfo.
     */
    private static final String ACCOUNT_TYPE = "com.letv";
    /**
     * Broadcast actions registered in registerBroadcasts and matched in accountChangeReceiver.
     */
    private static final String LETV_ACCOUNT_LOGIN = "com.letv.android.account.ACTION_LOGIN";
    private static final String LETV_ACCOUNT_LOGOUT = "com.letv.android.account.ACTION_LOGOUT";
    private static final String LETV_ACCOUNT_LOGOUT_SAVE = "com.letv.android.account.ACTION_LOGOUT_SAVE";
    private static final String LETV_ACCOUNT_TOKEN_UPDATE = "com.letv.android.account.ACTION_TOKEN_UPDATE";
    /**
     * Created once in init and reused by all the caching helpers; methods that touch them need
     * init to have run first.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefEditor;
    private TelephonyManager tm;
    /**
     * Kept so that cleanup can unregister it before readUserPermission registers a replacement.
     */
    private ContentObserver dataTransferObserver;

    private void getHardwareInfo(Map<String, String> props) {
        // Uses the build-id property when the properties map is available, and Build.DISPLAY
        // otherwise; a map without that key stores null. The type is set to Phone whatever the
        // hardware type is.
        if (props != null) {
            String build_v = props.get(PROPERTY_BUILD_ID);
            hardware.getVendor().getVersion().setVersion(build_v);
        } else {
            hardware.getVendor().getVersion().setVersion(Build.DISPLAY);
        }
        hardware.getVendor().setName(Build.BRAND);
        hardware.setModel(Build.MODEL);//obtain hardware model name
        hardware.setType(Hardware.Type.Phone);
    }

    private void getOSInfo(Map<String, String> props) 
    {
        os.setType(OS.Type.Android);
        // Without the properties map, the OS version and release branch are left unset and only an
        // error is logged.
        if (props != null) 
        {
            os.getVersion().setVersion(props.get(PROPERTY_ANDROID_VERSION));
            os.setReleaseBranch(props.get(PROPERTY_LETV_BRANCH));
        } 
        else 
        {
            Log.e(TAG, "Failed to get os version and letv release branch");
        }
        // Baseband lookup order: the cached preference first, then the live property. The first
        // successful property read is cached, so later runs keep that value even if the property
        // changes.
        String cp_v = prefs.getString("cp_version", "");
        if (!cp_v.isEmpty()) 
        {
            os.setBaseBandVersion(cp_v);
            Log.i(TAG, "Get cp version from cache");
        } 
        else if (props != null) 
        {
            cp_v = props.get(PROPERTY_BUILD_MODEM_VERSION);
            if (cp_v != null) 
            {
                os.setBaseBandVersion(props.get(PROPERTY_BUILD_MODEM_VERSION));
                prefEditor.putString("cp_version", cp_v);
                prefEditor.commit();
            }
        } 
        else 
        {
            Log.e(TAG, "Failed to get baseband version now");
        }
        // The root flag is evaluated again on every init and is not cached.
        os.setIsRoot(AndroidSysUtil.isRoot());
    }

    private void getPhoneInfo() 
    {
        // Replaces any existing Phone. The fuuid comes from the Android ID and the uuid is random;
        // each is generated once and then reused from preferences.
        phone = new Phone();
        String fuuid = prefs.getString("fuuid", "");
        String uuid = prefs.getString("uuid", "");
        // Without a context and without a cached value, fuuid stays empty and nothing is stored.
        if ((context != null) && (fuuid.isEmpty())) 
        {
            fuuid = Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            prefEditor.putString("fuuid", fuuid);
            prefEditor.commit();
        }
        if (uuid.isEmpty()) 
        {
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefEditor.putString("uuid", uuid);
            prefEditor.commit();
        }
        phone.setFuuid(fuuid);
        phone.setUuid(uuid);

        // Needs tm to be non-null, which init ensures before calling this. The operator and
        // network-type calls are not wrapped, so an exception there skips adding the card and is
        // caught by init.
        SimCard card1 = new SimCard();
        getIMEI(card1);
        card1.setOperator(tm.getNetworkOperatorName());
        card1.setNetworkType(getNetworkName(tm.getNetworkType()));
        // The line number and subscriber id are guarded separately because these getters can
        // refuse access; each one falls back to an empty string.
        try {
            card1.setNumber(tm.getLine1Number());
        } catch (Exception ex) {
            TrackerLog.log(TAG, "", "getLineNumber fail:" + ex);
            card1.setNumber("");
        }
        try {
            card1.setIMSI(tm.getSubscriberId());
        } catch (Exception ex) {
            TrackerLog.log(TAG, "", "getSubscriberId fail:" + ex);
            card1.setIMSI("");
        }

        phone.add(card1);
    }

    private void initUserInfo() {//init user info
        // Must run after getPhoneInfo, because getLogUserInfo writes nothing while phone is null.
        AccountManager am = AccountManager.get(context);
        if (am != null) {
            getLogUserInfo(am);
        }
    }

    private void getNetworkInfo() {
        // Polls every 200 ms until the service is available, which blocks init for as long as it
        // is missing.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        while (cm == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error : ", e);
            }
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // filter invalid type
        NetworkInfo activeConn = cm.getActiveNetworkInfo();
        // The active type is recorded only for a connected network with background data allowed;
        // otherwise Network keeps its default.
        if (activeConn != null)  // this means there is at least one active connection
        {
            if (cm.getBackgroundDataSetting() && activeConn.isConnected()) {
                // Connection exist & state OK
                // check network type
                network.setActiveNetworkType(activeConn.getType());
            }
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        while (wm == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error : ", e);
            }
            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        //connection exist & state OK & network type is wifi
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // The MAC address is read whenever Wi-Fi info exists; the IP and SSID are taken only when
        // the active connection is Wi-Fi.
        if (wifiInfo != null) 
        {
            network.setMacAddress(getMacAddr());
            if ((activeConn != null) && (activeConn.getType() == ConnectivityManager.TYPE_WIFI)) 
            {
                int ipAddress = wifiInfo.getIpAddress();
                //convert 32 bit integer into IPV$ dotted decimal notation
                String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
                        (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
                        (ipAddress >> 24 & 0xff));
                network.setIpAddress(ip);
                network.setWifiName(wifiInfo.getSSID());
            }
        }
    }

    /*
     * Get the STA MAC address
     **/
    private String getMacAddr() {
        // Takes the last line of the wlan0 address file and falls back to eth0 when that yields
        // nothing; returns an empty string if both fail.
        String Mac = "";
        String path = "/sys/class/net/wlan0/address";
        FileReader fr = null;
        BufferedReader reader = null;
        try {
            fr = new FileReader(path);
            reader = new BufferedReader(fr, 8192);
            String line = "";
            while ((line = reader.readLine()) != null) {
                Mac = line;
            }
        } catch (IOException e) {
            Log.e(TAG, "getMacAddress fail", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getMacAddress err", e);
            }
        }

        if (Mac.isEmpty()) {
            path = "/sys/class/net/eth0/address";
            try {
                fr = new FileReader(path);
                reader = new BufferedReader(fr, 8192);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    Mac = line;
                }
            } catch (IOException e) {
                Log.e(TAG, "getMacAddress fail", e);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (fr != null) {
                        fr.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "getMacAddress err", e);
                }
            }
        }
        return Mac;
    }

    private void getAdditionalHardwareInfo() {
        // getScreenInfo has no catch of its own, so an exception there skips the storage steps
        // after it and is reported by init.
        hardware.getCpu().setArchit(getCpuArchit());
        hardware.getCpu().setCoreNum(getCpuNumCores());
        hardware.getCpu().setMaxfreq(getMaxCpuFreq());
        getScreenInfo(context);
        getStorageInfo();
        getExternalStorageInfo(context);
    }

    /**
     * Reads the properties map once and shares it with the hardware and OS steps. The order
     * matters: prefs and tm first, the phone before the account lookup, and registerBroadcasts
     * last.
     */
    public void init(Context context) {
        Log.i(TAG, "Start to initialize env");
        Map<String, String> props = AndroidSysUtil.getProps();
        this.context = context;
        StringBuffer err = new StringBuffer();
        try {
            // Preferences are created only on the first init and reused on later calls.
            if (prefs == null) {
                prefs = context.getSharedPreferences("agnes", Context.MODE_PRIVATE);
                prefEditor = prefs.edit();
            }

            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Waits in 200 ms steps until the telephony service is available, so init does not
            // return before then.
            while (tm == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error : ", e);
                }
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // Each step's exception is logged and its message added to err, so a single summary
            // line lists every step that failed.
            try {
                initBootInfo();
            } catch (Exception e) {
                Log.e(TAG, "Env boot info init failed!", e);
                err.append("  ").append("[initBootInfo ERR]").append(e.getMessage());
            }

            try {
                readUserPermission();
            } catch (Exception e) {
                Log.e(TAG, "Env user permission failed!", e);
                err.append("  ").append("[readUserPermission ERR]").append(e.getMessage());
            }
            try {
                getHardwareInfo(props);
            } catch (Exception e) {
                Log.e(TAG, "Env get hardware basic failed!", e);
                err.append("  ").append("[getHardwareInfo ERR]").append(e.getMessage());
            }
            try {
                getOSInfo(props);
            } catch (Exception e) {
                Log.e(TAG, "Env get OS basic failed!", e);
                err.append("  ").append("[getOSInfo ERR]").append(e.getMessage());
            }

            try {
                getPhoneInfo();
            } catch (Exception e) {
                Log.e(TAG, "Env get simcard failed!", e);
                err.append("  ").append("[getPhoneInfo ERR]").append(e.getMessage());
            }
            try {
                initUserInfo();
            } catch (Exception e) {
                Log.e(TAG, "Env get user id failed!", e);
                err.append("  ").append("[initUserInfo ERR]").append(e.getMessage());
            }
            try {
                getNetworkInfo();
            } catch (Exception e) {
                Log.e(TAG, "Env get network failed!", e);
                err.append("  ").append("[getNetworkInfo ERR]").append(e.getMessage());
            }
            try {
                getAdditionalHardwareInfo();
            } catch (Exception e) {
                Log.e(TAG, "Env get additional hardware info failed!", e);
                err.append("  ").append("[getAdditionalHardwareInfo ERR]").append(e.getMessage());
            }
            try {
                registerBroadcasts();
            } catch (Exception e) {
                Log.e(TAG, "Env register broadcast failed!", e);
                err.append("  ").append("[registerBroadcasts ERR]").append(e.getMessage());
            }
            String errMsg = err.toString();
            if (!errMsg.isEmpty()) {
                Log.i(TAG, "initEnvFailed:" + errMsg);
            }

            Log.i(TAG, "Finished initialize env");
        } catch (Exception e) {
            Log.e(TAG, "Env init failed!", e);
        }
        // Runs outside the try block so that sendCond is reloaded even when a step threw; it
        // relies on prefs having been created.
        sendCond = prefs.getInt("sendCond", 0);
    }

    private void readUserPermission() //called by init
    {
        // Defaults to 0 when the setting is missing. An exception keeps the current value and
        // still registers the observer.
        try {
            dataTransfer = Settings.System.getInt(context.getContentResolver(),
                    LEUI_EXP_PROGRAM_ENABLED, 0);
            Log.i(TAG, "Get user permission " + dataTransfer);
        } catch (Exception error) {
            Log.e(TAG, "Failed to get system value leui_exp_program_enabled", error);
        }
        // listen for user permission change; an observer of an earlier init is released first
        cleanup();
        // new Handler() binds to the calling thread's Looper, so calling init on a thread without
        // one throws here and is logged as a readUserPermission error.
        dataTransferObserver = new ContentObserver(new Handler()) 
        {
            public void onChange(boolean selfChange) {
                try 
                {
                    // Unlike the first read, this read has no default, so a missing setting throws
                    // and the previous value is kept.
                    dataTransfer = Settings.System.getInt(context.getContentResolver(),
                            LEUI_EXP_PROGRAM_ENABLED);
                    Log.i(TAG, "Get user permission " + dataTransfer);
                } catch (Exception error) {
                    Log.e(TAG, "Failed to create content observer!", error);
                }
            }
        };
        // The observer also fires for changes to URIs below the setting's URI.
        context.getContentResolver().registerContentObserver(Settings.System
                .getUriFor(LEUI_EXP_PROGRAM_ENABLED), true, dataTransferObserver);
    }

    /**
     * add for TV hwtype mac address
     *
     * @param pfile
     * @return
     */
    private String readAddress(String pfile) 
    {

        // Returns the last line of the file, or an empty string when it cannot be opened or read.
        FileReader fr = null;
        BufferedReader reader = null;
        String result = "";
        try 
        {
            fr = new FileReader(pfile);
            reader = new BufferedReader(fr, 8192);

            String sline = "";
            while ((sline = reader.readLine()) != null) 
            {
                result = sline;
            }
        } 
        catch (Exception ex) 
        {
            Log.i(TAG, "readAddress err:" + ex.toString());
        } 
        finally 
        {

            try 
            {
                if (reader != null)
                {
                    reader.close();
                }

                if (fr != null)
                {
                    fr.close();
                }
            } 
            catch (Exception e1)
            {
                Log.i(TAG, "readAddress error:" + e1.toString());
            }
        }

        return result;
    }

    /**
     * add for tv hwtype
     *
     * @param hwtype
     * @return
     */
    private String getTVImei(HwType hwtype) 
    {
        // Tries three MAC sources in turn: a reflective static getLetvMac call (only for hardware
        // types the first check accepts), then eth0, then wlan0. Note that wlan0 and eth0 are
        // tried in the opposite order from getMacAddr.
        String Mac = "";
        String result = "";
        String simei = "";
     
        if (hwtype.isLeTV_TV())
        {
            try 
            {
                //   com.android.letvmanager.LetvManager
                String sletvmgr = "com.android.letvmanager.LetvManager";
                Class cletvmgr = Class.forName(sletvmgr);
                Method getletvmac = cletvmgr.getDeclaredMethod("getLetvMac");
                // Invoked with a null target because the method is called as static; a null result
                // falls through to the file reads.
                Mac = (String) getletvmac.invoke(null);
            } 
            catch (Exception ex) 
            {
                TrackerLog.error(TAG, "", "letv mgr get mac error:" + ex);
            }
        }

        if (Mac == null || Mac.isEmpty()) 
        {
            Mac = readAddress("/sys/class/net/eth0/address");
        }

        if (Mac == null || Mac.isEmpty()) 
        {
            Mac = readAddress("/sys/class/net/wlan0/address");
        }

        if (Mac != null && !Mac.isEmpty()) 
        {
            //简化
            String[] tmp = Mac.split(":");
            for (int i = 0; i < tmp.length; i++) 
            {
                result = result + tmp[i];
            }
            simei = Algorithm.stringChangeCapital(result);
        }
      
        if (Mac == null || Mac.isEmpty()) 
        {
            Log.i(TAG, "getTVImei mac null");
            simei = "";
        }
        return simei;
    }

    public void getIMEI(SimCard scard) 
    {
        // A cached non-empty IMEI wins. Otherwise TV hardware gets the MAC-based id and other
        // hardware a reflective device-id call on the TelephonyManager, falling back to
        // getDeviceId.
        String imei = prefs.getString("imei", "");

        if (!imei.isEmpty()) 
        {
            scard.setIMEI(imei);
            TrackerLog.log(TAG, "", "Get imei from cache:" + imei);

        } 
        else 
        {
            //rules for hardware
            HwType hwtype = Agnes.getInstance().getHwtype();
            if (hwtype.isTV()) 
            {
                //mac 排查方案参见 letv mgr 创建后的异常捕获或无异常，在无法获取正Mac 再次使用/sys/class/net/eth0/address等文件枚举判断 
                imei = getTVImei(hwtype);
                Log.i(TAG, "getIMEI call getTVImei frist time:" + imei);
            } 
            else 
            {
                //rules for other device
                try 
                {
                    Class clstm = tm.getClass();
                    // getDeclaredMethod only finds methods declared on the runtime class itself,
                    // and any failure, including a missing method, falls back to getDeviceId.
                    Method getimei = clstm.getDeclaredMethod("getLEUIDeviceId");
                    imei = (String) getimei.invoke(tm);
                } 
                catch (Exception e) 
                {
                    Log.i(TAG, "Failed to use method getLEUIDeviceId");
                    imei = tm.getDeviceId();
                }
            }

            //still problem for some device
            if (imei == null || imei.isEmpty()) 
            {
                scard.setIMEI("");
                Log.i(TAG, "getIMEI hwtype:" + hwtype.gethwname() + ",imei:" + imei);
            } 
            else 
            {
                scard.setIMEI(imei);
                prefEditor.putString("imei", imei);//save it only when valid
                prefEditor.commit();
            }
           
        }
    }

    /**
     * refresh imei, imsi and number if empty
     */
    public void refreshIMEIInfo() 
    {
        // Fills only the fields of the first SIM card that are empty, using the same IMEI rules as
        // getIMEI. An exception from any step, such as a missing card, ends the whole refresh.
        String imei = "";

        try 
        {
            List<SimCard> cards = phone.getCards();
            int i = 0;
            SimCard card1 = cards.get(i);
            String oi = card1.getIMEI();
            if (oi.isEmpty()) 
            {
                HwType hwtype = Agnes.getInstance().getHwtype();
                if (hwtype.isTV()) 
                {
                    //mac 排查方案参见 letv mgr 创建后的异常捕获或无异常，在无法获取正Mac 再次使用/sys/class/net/eth0/address等文件枚举判断 
                    imei = getTVImei(hwtype);

                } 
                else 
                {
                    //rules for other device
                    try 
                    {
                        Class clstm = tm.getClass();
                        Method getimei = clstm.getDeclaredMethod("getLEUIDeviceId");
                        imei = (String) getimei.invoke(tm);
                    } 
                    catch (Exception ex) 
                    {
                        TrackerLog.log(TAG, "", "refreshIMEIInfo can\'t getLEUIDeviceId");
                        imei = tm.getDeviceId();
                    }
                }

                // As in getIMEI, only a non-empty IMEI is stored on the card and cached.
                if (imei != null && !imei.isEmpty()) 
                {
                    card1.setIMEI(imei);
                    phone.replaceCard(i, card1);
                    prefEditor.putString("imei", imei);//save it only when valid
                    prefEditor.commit();
                 
                }
            }

            String imsi = card1.getIMSI();
            if (imsi.isEmpty()) 
            {
                try 
                {
                    card1.setIMSI(tm.getSubscriberId());
                } 
                catch (Exception ex) 
                {
                    TrackerLog.log(TAG, "", "getSubscriberId fail:" + ex);
                    card1.setIMSI("");
                }
            }

            String snumber = card1.getNumber();
            if (snumber.isEmpty()) 
            {
                try 
                {
                    card1.setNumber(tm.getLine1Number());
                } 
                catch (Exception ex) 
                {
                    TrackerLog.log(TAG, "", "getLineNumber fail:" + ex);
                    card1.setNumber("");
                }
            }

        } 
        catch (Exception ex) 
        {
            TrackerLog.log(TAG, "", "refreshIMEIInfo err:" + ex);
        }
    }

    public void getLogUserInfo(AccountManager accm) 
    {
        // Joins the "uid" of every account of ACCOUNT_TYPE with commas, so uids 101 and 202 give
        // "101,202". Accounts without UserInfo data, or whose JSON fails to parse, are skipped; if
        // all of them are skipped, the result is null.
        Account[] accountList = accm.getAccountsByType(ACCOUNT_TYPE);
        if (phone != null) 
        {
            if ((accountList != null) && (accountList.length > 0)) 
            {
                String userInfo = null;
                for (Account acc : accountList) 
                {
                    try 
                    {
                        if ((accm.getUserData(acc, "UserInfo") != null) &&
                                (accm.getUserData(acc, "UserInfo").length() > 0)) 
                        {
                            String info = accm.getUserData(acc, "UserInfo");
                            JSONObject jsonUserBean = new JSONObject(info);
                            String uid = jsonUserBean.getString("uid");
                            if (userInfo == null) 
                            {
                                userInfo = uid;
                            } 
                            else 
                            {
                                userInfo = userInfo + "," + uid;
                            }                            
                        }                        
                    } 
                    catch (Exception error) 
                    {
                        TrackerLog.error(TAG, "", "Error occurs when getting User bean!", error);
                    }
                }
             
                phone.setUserAccount(userInfo);
            } 
            else 
            {
                // With no accounts at all, the user account is cleared, which is how a logout
                // broadcast empties the field.
                phone.setUserAccount(null);
                Log.i(TAG, "Get No User Account");
            }
        } 
        else 
        {
            Log.i(TAG, "Phone is null. Get No UserInfo");
        }
    }

    public static String getNetworkName(int type) 
    {
        switch (type) 
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "MOBILE_2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "MOBILE_3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "MOBILE_4G";
            default:
                return "MOBILE_UNKNOWN_type:" + type;
        }
    }


    private static final String CPU_PATH = "/sys/devices/system/cpu/";
    private static final String CPU_INFO = "/proc/cpuinfo";
    private static final String MEM_INFO = "/proc/meminfo";

    /**
     * get CPU number
     *
     * @return
     */
    public int getCpuNumCores() {
        int cpunum = 0;
        try {
            File dir = new File(CPU_PATH);
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    // The pattern must match the whole name, so cpu0, cpu9 and cpu10 are counted,
                    // while cpufreq is not. The result is 0 if the listing fails.
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            File[] files = dir.listFiles(new CpuFilter());
            cpunum = files.length;
        } catch (Exception error) {
            TrackerLog.error(TAG, "", "Failed to get cpu core num!", error);
        }
        return cpunum;
    }

    /**
     * get CPU architecture
     *
     * @return
     */
    private String getCpuArchit() {
        // Joins the tokens from index 2 of the first cpuinfo line without spaces, so "Processor :
        // AArch64 Processor rev 4" gives "AArch64Processorrev4". A line with fewer than three
        // tokens gives an empty string.
        try {
            FileReader fr = new FileReader(CPU_INFO);
            BufferedReader reader = new BufferedReader(fr, 8192);
            StringBuffer buf = new StringBuffer();
            String line = reader.readLine();
            if (line != null) {
                String parts[] = line.split("[\\s]+");
                for (int i = 2; i < parts.length; i++) {
                    buf.append(parts[i]);
                }
            }
            reader.close();
            return buf.toString();
        } catch (Exception error) {
            TrackerLog.error(TAG, "", "Failed to get cpu archit!", error);
            return "";
        }

    }

    private String getMaxCpuFreq() {
        // Reads cpu0's cpuinfo_max_freq by running cat as a child process, in the kilohertz unit
        // the kernel reports. The output is collected in 24-byte chunks and trimmed.
        StringBuffer buf = new StringBuffer();
        Process process = null;
        try {
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                buf.append(new String(re));
            }
            in.close();
            return buf.toString().trim();
        } catch (Exception error) {
            TrackerLog.error(TAG, "", "Failed to get max cpu freq!", error);
            return "";
        } finally {
            // destroy also closes the child's streams
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * get screen resolution.
     *
     * @param ct context
     */
    public void getScreenInfo(Context ct) {
        // Appends a new Screen with the default display's width and height in pixels on every
        // call, including repeated init calls.
        Screen screen = new Screen();
        WindowManager mWindowManager = (WindowManager) ct.getSystemService(Context.WINDOW_SERVICE);
        //宽
        String widthPixel = Integer.toString(mWindowManager.getDefaultDisplay().getWidth());
        //高
        String heightPixel = Integer.toString(mWindowManager.getDefaultDisplay().getHeight());
        screen.setWidthPixel(widthPixel);
        screen.setHeightPixel(heightPixel);

        hardware.addScreenList(screen);
    }

    /**
     * 获取SD卡信息
     *
     * @param cc context
     */
    public void getExternalStorageInfo(Context cc) {
        try {

            // getVolumePaths is called by reflection. Each path gets an ExternalStorage entry
            // whose capacity and used space in KB are computed as for internal storage. An
            // exception, for example StatFs on an unavailable volume, ends the loop but keeps the
            // entries already added.
            StorageManager sm = (StorageManager) cc.getSystemService(Context.STORAGE_SERVICE);
            Method method = sm.getClass().getMethod("getVolumePaths", null);
            String[] paths = (String[]) method.invoke(sm, null);
            int pathsLength = paths.length;
            for (int i = 0; i < pathsLength; i++) {
                ExternalStorage es = new ExternalStorage();

                File pathExternalStorage = new File(paths[i]);
                StatFs sfExtraStorage = new StatFs(pathExternalStorage.getPath());
                long blockSizeExtra = sfExtraStorage.getBlockSize();
                long allBlocksExtra = sfExtraStorage.getBlockCount();
                long avaExterBlock = sfExtraStorage.getAvailableBlocks();
                long extraStore = (allBlocksExtra * blockSizeExtra) / 1024;
                long avaExtraStore = (avaExterBlock * blockSizeExtra) / 1024;
                es.setPath(paths[i]);
                es.setCapacity(String.valueOf(extraStore));
                es.setTotalUsed(String.valueOf(extraStore - avaExtraStore));
                hardware.getStorage().addExternalStorage(es);
            }
        } catch (Exception error) {
            TrackerLog.error(TAG, "", "Failed to get external storage info", error);
        }
    }
}
