/*
 * Holds the tracker's runtime settings and refreshes them from a remote configuration service.
 * startConfigThread launches a ConfigThread that loops forever: it calls getConfigInfo, then
 * sleeps for queryInterval minutes. stopConfigThread and startConfigThread only toggle the shared
 * volatile query flag, which getConfigInfo checks together with Agnes.canSendHigh before it sends
 * a request. A changed response is parsed into queue sizes and intervals, heartbeat and sync
 * intervals, and freshly built priorityMap and blackMap lookups; cfgReady is then set. The other
 * setters and getters store local settings such as paths, block size and the ext value read from a
 * content provider.
 */
package com.letv.tracker2.agnes;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.util.ConnectionUtil;
import com.letv.tracker.util.ExtInfo;
import com.letv.tracker2.enums.ReportServer;
import com.letv.tracker2.util.TrackerLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置信息类文件
 */
public final class Configuration {
	private static final String TAG = "AgnesTracker_Configuration";
	
	
	/**
	 * Endpoint that getConfigInfo queries with a single imei parameter.
	 */
	protected static final String AGNES_HOME = "http://tracker-home.example/config/query";
	
	/**
	 * Defaults stay in use until a remote configuration overrides them; DEFAULT_BLOCK and
	 * DEFAULT_REC_FILE_SIZE both come to 100 * 1024 = 102400.
	 */
	private static final int DEFAULT_HBINT = 15;
	private static final int DEFAULT_MSGINT = 10;
	private static final int DEFAULT_BLOCK = 100 * 1024;
    /**
     * Sync interval in minutes, because ConfigThread sleeps 60 * 1000 * queryInterval ms; the
     * default of 60 means one hour between requests.
     */
    private static final int DEFAULT_CONFIG_INT = 60;
    private static final int DEFAULT_REC_FILE_SIZE = 100 * 1024;
    private static final int DEFAULT_REC_FOLDER_SIZE = 50;
    private static final int DEFAULT_CLEAN_INT = 10;

	private ReportServer repServer = ReportServer.PROD;
    private boolean cfgReady = false;
    /**
     * Falls back to 2 whenever getExtInfo finds no row or cannot parse one.
     */
    private int ext = 2;
    private String agnesVersion = "0.9.7";
    private String localPath;
    private String cachePath;
	private int blockSize = DEFAULT_BLOCK;
	private int msgProcessInterval = DEFAULT_MSGINT;
	/**
	 * Per-priority queue sizes and intervals. The remote configuration overwrites them from its
	 * queues.count and queues.interval entries a, b and c, and getDealInterval maps priorities 0,
	 * 1 and 2 to the three intervals.
	 */
	private int highQueueNum = 50;
	private int highQueueInterval = 1;
	private int mediumQueueNum = 30;
	private int mediumQueueInterval =1;
	private int lowQueueNum = 20;
	private int lowQueueInterval = 1;
	private int queryInterval = DEFAULT_CONFIG_INT;
	private int heartbeatInterval = DEFAULT_HBINT;
    private int recFileSize = DEFAULT_REC_FILE_SIZE;
    private int recFiles = DEFAULT_REC_FOLDER_SIZE;
    private int cleanDiskInterval = DEFAULT_CLEAN_INT;

    /**
     * Last raw response body; getConfigInfo compares each new response with it and skips parsing
     * when the two are equal.
     */
    protected String default_control = "";
	
	/**
	 * Keys are app_widget_event or app_act strings built in getConfigInfo, and values are the
	 * priorities sent by the server; the whole map is replaced on every changed response.
	 */
	protected Map<String, Integer> priorityMap = new TreeMap<String, Integer>();
	
	/**
	 * Keys are app_version_widget strings or bare app names, each mapped to -1; the whole map is
	 * replaced on every changed response.
	 */
	protected Map<String, Integer> blackMap = new TreeMap<String, Integer>();

    /**
     * 从内容提供者读取ext信息
     * @param: context 上下文
     * @return: void
     */
	public void getExtInfo(Context context) {
		// Reads the single row whose KEY is ext and parses its VALUE as an int. A missing row, a
		// query failure or a non-numeric value all leave ext at 2.
		try {
			String[] sarr = {"_id", "KEY", "VALUE"};
			Cursor pcur = context.getContentResolver().query(
                    ExtInfo.Info.CONTENT_URI, sarr, "KEY='ext'", null, null
            );
			if(pcur != null && pcur.moveToFirst()) {
				Log.i(TAG, "getExtInfo,key:" + pcur.getString(pcur.getColumnIndex("KEY"))
                        + ",value:" + pcur.getString(pcur.getColumnIndex("VALUE")));
				String sext = pcur.getString(pcur.getColumnIndex("VALUE"));
			    // The cursor is closed before parsing, so a NumberFormatException does not leave
			    // it open.
			    pcur.close();
				ext = Integer.parseInt(sext);
			} else {
				if (pcur != null) {
					pcur.close();
				}
				ext = 2;
				Log.i(TAG, "no ext records");
			}
		} catch (Exception ex) {
			ext = 2;
			Log.i(TAG, "getExtInfo err:" + ex);
		}
	}

    /**
     * 设置日志打印开关
     * @param: needLog 是否输出日志
     * @return: void
     */
	private void needLog(boolean needLog) {
        TrackerLog.setNeedLog(needLog);
    }

    /**
     * 打开日志打印开关
     * @return: void
     */
    public void enableLog() {
        needLog(true);
    }

    /**
     * 关闭日志打印开关
     * @return: void
     */
    public void disableLog() {
        needLog(false);
    }

    /**
     * 获取配置配置的返回json值pdim中的值
     * @param: pjobj json对象
     * @param: pres List<String>对象
     * @param: pdim 指定维度
     * @return: void
     */
	private final void getDims(JSONObject pjobj, String pdim, List<String> pres) throws JSONException {
		// Throws JSONException when pdim is absent or is not an array, which aborts the caller's
		// enclosing priority block. Strings are appended in order, so their positions are the
		// indexes that the values rows refer to.
		JSONArray arrj = pjobj.getJSONArray(pdim);
		for (int i=0; i<arrj.length(); ++i) {
			pres.add(arrj.getString(i));
		}
	}
	
    /**
     * Fetches and applies one round of remote configuration, and does nothing unless query is true
     * and high-priority sending is allowed. The outer Throwable handler catches any failure in
     * reading the IMEI, sending the request or parsing the top-level JSON, so the calling thread
     * keeps looping.
     */
    public void getConfigInfo() {
        try {
            TrackerLog.log(TAG, "", "ConfigThread run,qeury:" + query
                            + ",canSendHigh:" + Agnes.getInstance().canSendHigh());

            if (query && Agnes.getInstance().canSendHigh()) {
                String imei = Agnes
                        .getInstance()
                        .getEnv()
                        .getPhone()
                        .getCards()
                        .get(0)
                        .getIMEI();
                String param;

                // A null IMEI is sent as an empty value rather than left out.
                if (imei != null) {
                    param = "imei=" + imei;
                } else {
                    param = "imei=";
                }

                String res = ConnectionUtil.sendGet(
                    Configuration.AGNES_HOME,
                    param
                );

                // An unchanged response skips all parsing but still marks the configuration ready
                // below.
                if (!res.equals(default_control)) {
                    default_control = res;
                    // Only the res.value object is used. If a level is missing, the exception goes
                    // to the outer handler, every setting keeps its old value and cfgReady is not
                    // set on this call.
                    JSONObject json = new JSONObject(res)
                            .getJSONObject("res")
                            .getJSONObject("value");


                    // The six queue values are applied one at a time, so if an entry is missing,
                    // the values set before it stay applied and the rest keep their previous
                    // values.
                    try {
                        setHighQueueNum(
                                json.getJSONObject("queues").getJSONObject("count").getInt("a")
                        );
                        setMediumQueueNum(
                                json.getJSONObject("queues").getJSONObject("count").getInt("b")
                        );
                        setLowQueueNum(
                                json.getJSONObject("queues").getJSONObject("count").getInt("c")
                        );
                        setHighQueueInterval(
                                json.getJSONObject("queues").getJSONObject("interval").getInt("a")
                        );
                        setMediumQueueInterval(
                                json.getJSONObject("queues").getJSONObject("interval").getInt("b")
                        );
                        setLowQueueInterval(
                                json.getJSONObject("queues").getJSONObject("interval").getInt("c")
                        );
                    } catch (Exception e) {
                        TrackerLog.error(TAG, "", "Failed to get queues' configuration", e);
                    }


                    // Heartbeat and sync are read in separate try blocks, so a missing section
                    // keeps only its own previous value.
                    try {
                        setHeartbeatInterval(
                                json.getJSONObject("heartbeat").getInt("interval")
                        );
                    } catch (Exception e) {
                        TrackerLog.error(TAG, "", "Failed to get heartbeat configuration", e);
                    }

                    try {
                        setQueryInterval(
                                json.getJSONObject("sync").getInt("interval")
                        );
                    } catch (Exception e) {
                        TrackerLog.error(TAG, "", "Failed to get sync configuration", e);
                    }

                    //对应关系
                    List<String> apps = new ArrayList<String>();
                    List<String> wdgs = new ArrayList<String>();
                    List<String> evts = new ArrayList<String>();
                    List<String> acts = new ArrayList<String>();
                    Map<String, Integer> map = new TreeMap<String, Integer>();

                    JSONObject jopri = null;
                    JSONArray arr2;
                    JSONArray arr3;
                    JSONObject jobj = null;
                    // Event priorities come from evt_pri. The apps, widgets and events arrays are
                    // lookup lists, and each values row holds indexes into them plus a priority.
                    // For example, apps [m], widgets [w], events [e] and row [0,0,0,2] give key
                    // m_w_e with priority 2.
                    try {
                        jopri = json.getJSONObject("app_priority");
                        try {
                            jobj = jopri.getJSONObject("evt_pri");
                            getDims(jobj, "apps", apps);
                            getDims(jobj, "widgets", wdgs);
                            getDims(jobj, "events", evts);

                            arr2 = jobj.getJSONArray("values");
                            for (int i=0; i<arr2.length(); ++i) {
                                arr3 = arr2.getJSONArray(i);
                                String appk = apps.get(arr3.getInt(0));
                                String wdgk = wdgs.get(arr3.getInt(1));
                                String evtk = evts.get(arr3.getInt(2));
                                // A later row with the same key overwrites an earlier one.
                                map.put(appk + "_" + wdgk + "_" + evtk, arr3.getInt(3));
                                TrackerLog.log(
                                        TAG, "",
                                        appk + "_" + wdgk + "_" + evtk + ",pri:" + arr3.getInt(3)
                                );
                            }

                        } catch (Exception e) {
                            // A failure here keeps the entries added so far and still lets act_pri
                            // be read.
                            System.out.println("get event priority error:" + e);
                        }


                        try {
                            jobj = jopri.getJSONObject("act_pri");
                            // apps is reused, so it is cleared first; otherwise act_pri indexes
                            // would resolve against the evt_pri list.
                            apps.clear();
                            getDims(jobj,"apps",apps);
                            getDims(jobj,"acts",acts);

                            arr2 = jobj.getJSONArray("values");
                            for (int i=0; i<arr2.length(); ++i) {
                                arr3 = arr2.getJSONArray(i);
                                String appk = apps.get(arr3.getInt(0));
                                String actk = acts.get(arr3.getInt(1));

                                // Action rows are [appIndex, actIndex, priority], which gives keys
                                // of the form app_act.
                                map.put(appk + "_" + actk, arr3.getInt(2));
                            }
                        } catch (Exception e) {
                            TrackerLog.error(TAG, "", "get action priority error", e);
                        }

                    } catch (Exception e) {
                        TrackerLog.error(TAG, "", "get priority error:", e);
                    }

                    //后续，根据key获取
                    priorityMap = map;

                    Map<String, Integer> bmap = new TreeMap<String, Integer>();
                    try {
                        // Widget entries are keyed app_name_app_version_widget_id. The widget loop
                        // and the apps list share one try block, so an exception in the widget
                        // loop also skips the apps list.
                        JSONArray ja4 = json.getJSONObject("black_list").getJSONArray("widgets");
                        for (int i=0; i<ja4.length(); ++i) {
                            JSONObject tt = ja4.getJSONObject(i);
                            bmap.put(
                                    tt.getString("app_name")
                                            + "_" + tt.getString("app_version")
                                            + "_" + tt.getString("widget_id"),
                                    -1
                            );
                        }

                        JSONArray ja3 = json.getJSONObject("black_list").getJSONArray("apps");
                        for (int i=0; i<ja3.length(); ++i) {
                            bmap.put(ja3.getString(i), -1);
                        }
                    } catch (Exception e) {
                        TrackerLog.error(TAG, "", "Failed to get black list configuration", e);
                    }
                    // Like priorityMap, the new map replaces the old one even when it was only
                    // partly filled.
                    blackMap = bmap;

                    try {
                        TrackerLog.log(TAG, "", "imei:" + imei + ",ext:" + ext);
                    } catch (Exception e) {
                        TrackerLog.error(TAG, "", "Failed to get ext info");
                    }

                    TrackerLog.log(TAG, "", "Update configuration");
                } else {
                    TrackerLog.log(TAG, "", "No changes to configuration");
                }

                // Set after every successful request, whether or not the response changed.
                cfgReady = true;
            }
        } catch (Throwable e) {
            TrackerLog.error(TAG, "", "Failed to communicating with agnes home", e);
        }
    }

	Configuration() {
		init();
	}

    /**
     * Priorities 0, 1 and 2 select the high, medium and low queue intervals; any other value, such
     * as 5, yields 1.
     */
    public int getDealInterval(int pri) {
		int ires = 1;
		switch (pri) {
			case 0:
				ires = highQueueInterval;
				break;
			case 1:
				ires = mediumQueueInterval;
				break;
			case 2:
				ires = lowQueueInterval;
				break;
			default:
				break;
		}
		
		return ires;
	}
	
	public void init() {
		TrackerLog.setAgnesVersion(agnesVersion);
	}

    
    public void setServer(ReportServer repServer) {
        this.repServer = repServer;
    }
    
    public ReportServer getServer() {
        return repServer;
    }
    
    /**
     * Also passes the path on to MessageUtil; setting the field directly would leave MessageUtil
     * without it.
     */
    public void setLocalPath(String localPath) {
		this.localPath = localPath;
        MessageUtil.setMsgPath(localPath);
	}

	/**
	 * Also passes the path on to MessageUtil, just as setLocalPath does.
	 */
	public void setCachePath(String path) {
		cachePath = path;
        MessageUtil.setCachePath(path);
	}

    /**
     * If a thread exists and has not terminated, only the query flag is turned back on. Otherwise
     * a new thread is created and started, so this method keeps at most one live thread.
     */
    public void startConfigThread() {
        if ((confTr != null) && (confTr.getState() != Thread.State.TERMINATED)) {
            query = true;
        } else {
            confTr = new ConfigThread();
            confTr.start();
        }
    }

    /**
     * Only clears the query flag. The thread keeps looping and sleeping, but getConfigInfo then
     * returns without making a request.
     */
    public void stopConfigThread() {
        if (confTr != null) {
            query = false;
        }
    }

    private void fn_query() {
    }

    /**
     * Volatile because the start and stop callers write it while ConfigThread reads it.
     */
    protected volatile boolean query = true;
    class ConfigThread extends Thread {
        @Override
        public void run() {
            long bgnTime, endTime;
            // The loop has no exit condition; an interrupted sleep is logged and the loop carries
            // on.
            while(true) {
                bgnTime = System.currentTimeMillis();
                getConfigInfo();
                endTime = System.currentTimeMillis();

                try {
                    // Sleeps for whatever is left of the interval, measured from the start of the
                    // request. With queryInterval 60 and a request that takes 2000 ms, it sleeps
                    // 3600000 - 2000 = 3598000 ms; a request longer than the interval means no
                    // sleep at all.
                    long sleepMs = bgnTime + 60 * 1000L * getQueryInterval() - endTime;
                    if (sleepMs > 0) {
                        Thread.sleep(sleepMs);
                    }
                } catch(InterruptedException ex) {
                    TrackerLog.error(TAG, "", "Sleep Falied!", ex);
                }
            }
        }
    }
    private ConfigThread confTr;

    /**
     * True after the first successful request in getConfigInfo and never reset to false.
     */
    public boolean isCfgReady() {
		return cfgReady;
	}

    public int getExt() {
        return ext;
    }

    public String getAgnesVersion() {
        return agnesVersion;
    }

    public void setAgnesVersion(String agnesVersion) {
        this.agnesVersion = agnesVersion;
    }

    public String getLocalPath() {
		return localPath;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getBlockSize() {
		return blockSize;
	}
	
	public void setMsgProcessInterval(int msgProcessInterval) {
		this.msgProcessInterval = msgProcessInterval;
	}

	public int getMsgProcessInterval() {
		return msgProcessInterval;
	}

	public void setHighQueueNum(int highQueueNum) {
		this.highQueueNum = highQueueNum;
	}

	public int getHighQueueNum() {
		return highQueueNum;
	}

	public void setHighQueueInterval(int highQueueInterval) {
		this.highQueueInterval = highQueueInterval;
	}

	public int getHighQueueInterval() {
		return highQueueInterval;
	}

	public void setMediumQueueNum(int mediumQueueNum) {
		this.mediumQueueNum = mediumQueueNum;
	}

	public int getMediumQueueNum() {
		return mediumQueueNum;
	}

	public void setMediumQueueInterval(int mediumQueueInterval) {
		this.mediumQueueInterval = mediumQueueInterval;
	}

	public int getMediumQueueInterval() {
		return mediumQueueInterval;
	}

	public void setLowQueueNum(int lowQueueNum) {
		this.lowQueueNum = lowQueueNum;
	}

	public int getLowQueueNum() {
		return lowQueueNum;
	}

	public void setLowQueueInterval(int lowQueueInterval) {
		this.lowQueueInterval = lowQueueInterval;
	}

	public int getLowQueueInterval() {
		return lowQueueInterval;
	}

	public void setQueryInterval(int queryInterval) {
		this.queryInterval = queryInterval;
	}

	public int getQueryInterval() {
		return queryInterval;
	}

	public void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public int getHeartbeatInterval() {
		return heartbeatInterval;
	}

    public void setRecFileSize(int recFileSize) {
        this.recFileSize = recFileSize;
    }

    public int getRecFileSize() {
        return recFileSize;
    }

    public void setRecFiles(int recFiles) {
        this.recFiles = recFiles;
    }

    public int getRecFiles() {
        return recFiles;
    }

    public void setCleanDiskInterval(int cleanDiskInterval) {
        this.cleanDiskInterval = cleanDiskInterval;
    }

    public int getCleanDiskInterval() {
        return cleanDiskInterval;
    }
}
