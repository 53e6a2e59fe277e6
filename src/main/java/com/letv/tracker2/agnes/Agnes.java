package com.letv.tracker2.agnes;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.letv.tracker.error.TrackerException;
import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.proto.BatchRequestProto;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;
import com.letv.tracker.msg.proto.PlayRequestProto;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker.util.AndroidSysUtil;
import com.letv.tracker2.enums.AppType;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.CrOpr;
import com.letv.tracker2.enums.HwType;
import com.letv.tracker2.enums.LeUIApp;
import com.letv.tracker2.enums.MsgType;
import com.letv.tracker2.util.TrackerLog;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class Agnes {

	
	private static final String TAG = "AgnesTracker_Agnes";
	private Configuration conf;
	private Environment env;

	private MessageProcessor procTr;

	
	private static final String REC_FAILED = "Failed to record message to file : ";

	private static final String PUT_FAILED = "Failed to send msgque, save file : ";

	private HwType hwtype;

	private Area area;

	private String region = "";
	
	private CrOpr copr;
	
	private static volatile Agnes mags;

	// env message is reported once, so RptEnv default is false
	private boolean RptEnv = false;

	//key:app key,value:object app
	private Map<String, App> appList = new TreeMap<String, App>();
	
	private PlaySDK playSDK;

	/**
	*	getConfig , that getConfig return conf
	 *	
	 *	@return conf
	*/
	public Configuration getConfig() {
		return conf;
	}
	
	/**
	*	getEnv , that getEnv return env
	 *	
	 *	@return env
	*/
	public Environment getEnv() {
		return env;
	}	
	
	/**
	*	canSendHigh , that canSendHigh return check network for time to send msg
	 *	
	 *	@return is network avaiable
	*/
	public boolean canSendHigh() {
		return env.getNetwork().isNetworkAvaiable();
	}

	/**
	*	canSendMedium , that canSendMedium return check network for time to send msg
	 *	
	 *	@return is network avaiable
	*/
	public boolean canSendMedium() {
		// Send condition 0 allows any available network, and 1 allows only Wi-Fi or Ethernet. Any
		// other value blocks sending. canSendLow applies the same rule.
		boolean blnres = false;
		int isc = env.getSendCond();
		if(isc==0)//any network 
			blnres = this.canSendHigh();
		else if(isc==1)//wifi && ethernet
			blnres = env.getNetwork().isWifiConnected() || env.getNetwork().isEthernetConnected();
		else
			blnres = false;
		return blnres;
	}	

	/**
	*	canSendLow , that canSendLow return check network for time to send msg
	 *	
	 *	@return is network avaiable
	*/
	public boolean canSendLow() {
		boolean blnres = false;
		int isc = env.getSendCond();
		if(isc==0)//any network 
			blnres = this.canSendHigh();
		else if(isc==1)//wifi && ethernet
			blnres = env.getNetwork().isWifiConnected() || env.getNetwork().isEthernetConnected();
		else
			blnres = false;
		return blnres;
	}	

	/**
	*	setSendCond , that setSendCond set sendcond for check network for time to send msg
	 *	
	 *	@param 	psc - 0 , any network ; 1 , only wifi or ethernet
	*/
	public void setSendCond(int psc) {
		TrackerLog
		.log(TAG, "", "setSendCond:" + psc);

		// Values other than 0 and 1 make canSendMedium and canSendLow always return false.
		env.setSendCond(psc);
	}

	/**
	*	reportEnv , that reportEnv report env 
	 *	
	*/
	public void reportEnv() {
		try {
			// The environment is queued with what 0. Only a TrackerException is handled here: the
			// environment is then marked reported and written to local storage at level 0. Other
			// exceptions reach the caller.
			Message m = procTr.mHandler.obtainMessage(0, 0, 0, env);
			m.sendToTarget();
		} catch (TrackerException e) {
			TrackerLog.error(TAG,
					"Env", PUT_FAILED, e);
			try {
				if (!env.isReported()) {
					env.setReported(true);
				}
				env.saveToLocal(0);
			} catch (TrackerException ce) {
				TrackerLog.error(TAG,
						"Env", REC_FAILED, ce);
			}
		}
	}
	/**
	*	sendMessage , that sendMessage puts one message on the processor queue of the given priority
	 *	
	 *	@param 	priority - -2 , treated as sent ; -1 , rejected ; 0 , high-level ; 1 , Medium-level ; 2 , low-level
	 *  @param  ext - ext code
	 *  @param  msg - object message
	 *  @return whether the message was queued
	*/
	private boolean sendMessage(int priority, int ext, com.letv.tracker.msg.sbean.Message msg) {
		// -2 counts as sent without queuing anything. -1, or any value other than 0, 1 or 2,
		// returns false. For 0, 1 and 2 the priority becomes Message.what. Any exception while
		// queuing, including a null processor or handler, is logged and turns into false.
		if(priority== -2){
			return true;
		}
		if (priority == -1) {
			return false;
		} else if (priority == 0) {
			try {
				Message m = procTr.mHandler.obtainMessage(
						0, 0, 0, msg);
				m.sendToTarget();
				return true;
			} catch (Exception e) {
				TrackerLog.error(TAG,
						"HighMsg", PUT_FAILED, e);
				return false;
			}
		}
		if (priority == 1) {

			try {
				if (procTr == null) {
					TrackerLog.log(TAG, "",
							"procTr is null");
				}
				Message m = procTr.mHandler.obtainMessage(
						1, 0, 0, msg);
				m.sendToTarget();
				return true;
			} catch (Exception e) {
				TrackerLog
						.error(TAG, "MediumQueue",
								PUT_FAILED, e);
				return false;
			}
		} else if (priority == 2) {

			try {
				Message m = procTr.mHandler.obtainMessage(
						2, 0, 0, msg);
				m.sendToTarget();
				return true;
			} catch (Exception e) {
				TrackerLog
						.error(TAG, "LowQueue",
								PUT_FAILED, e);
				return false;
			}
		}
		return false;
	}

	/**
	*	getInstance , that getInstance return object agnes with common phone hwtype and area china
	 *	
	*/
	public static Agnes getInstance() {
		// This is a double-checked singleton. The first call of any getInstance overload fixes the
		// hardware type and the area or operator. Later calls return that same instance, whatever
		// arguments they pass.
		if (mags == null) {
			synchronized (Agnes.class) {
				if (mags == null)
					mags = new Agnes();
			}
		}
		return mags;
	}

	/**
	*	getInstance , that getInstance return object agnes with hwtype and area
	 *	
	 *	@param 	phw - phone or TV
	 *	@param 	par - agnes belong area 
	*/	
	public static Agnes getInstance(HwType phw, Area par) {
		if (mags == null) {
			synchronized (Agnes.class) {
				if (mags == null)
					mags = new Agnes(phw, par);
			}
		}

		return mags;
	}

	/**
	*	getInstance , that getInstance return object agnes with hwtype and operator 
	 *	
	 *	@param 	phw - phone or TV
	 *	@param 	opr - agnes belong operator 
	*/		
	public static Agnes getInstance(HwType phw, CrOpr opr) {
		if (mags == null) {
			synchronized (Agnes.class) {
				if (mags == null)
					mags = new Agnes(phw, opr);
			}
		}
		return mags;
	}	

	/**
	*	Agnes constructors , that Agnes construct object agnes with common phone hwtype and area china
	 *	
	*/	
	private Agnes() {
		hwtype = HwType.PHONE_COMMON;
		area = Area.CN;
		Area.buildUrls();

		conf = new Configuration();
		Log.i(TAG, "agens ctor no parameters,hwtype:" + hwtype.gethwname() + ",area:" + area.getAreaId());
		env = new Environment();

		procTr = new MessageProcessor();
		procTr.start();
	}

	/**
	*	Agnes constructors , that Agnes construct object agnes with hwtype and area;
	*	with area NONE the area is derived from the build id
	 *	
	 *	@param 	phw - phone hardwaretype like:1：phone/2：TV
	 *	@param 	par - area like:CN..
	*/		
	private Agnes(HwType phw, Area par) {
		hwtype = phw;
		area = par;
		Area.buildUrls();

		conf = new Configuration();
		Log.i(TAG, "agnes ctor,hwtype:" + phw.gethwname() + ",area:" + par.getAreaId());
		env = new Environment();

		procTr = new MessageProcessor();
		procTr.start();

		// With Area.NONE the area is taken from the first three characters of the "ro.build.id"
		// property. This happens only when that id is longer than three characters and its third
		// character is 'X'. The tables below are tried in the order CN, US, IN, HK, RU. No match,
		// a short id or a missing property leaves the area as NONE. Example: "ABX1234" gives
		// "ABX", where 'A' is followed by 'B' in A..C, so the area becomes CN.
		if (par == Area.NONE) {
			Map<String, String> props = AndroidSysUtil.getProps();
			String bldvsn = props.get("ro.build.id");
			if (bldvsn != null && !bldvsn.isEmpty() && bldvsn.length() > 3) {
				Log.i(TAG, "agnes ctor,buildversion:" + bldvsn);
				String scode = bldvsn.substring(0, 3);
				char[] arrver = scode.toCharArray();
				// the first two letters of the build id code give the area
				if (arrver[2] == 'X'){
				// Each table is a chain of "first letter && second-letter range" groups joined by
				// ||, since && binds tighter. The first table that matches wins, so a letter pair
				// added to two tables only ever counts for the earlier one.
				if (arrver[0] == 'A' && (arrver[1] >= 'A' && arrver[1] <= 'C')||arrver[0] == 'B' && (arrver[1] >= 'A'
					&& arrver[1] <= 'E') || arrver[0] == 'C'
					&& (arrver[1] >= 'A' && arrver[1] <= 'E')
					|| arrver[0] == 'D'
					&& ((arrver[1] >= 'A' && arrver[1] <= 'C')
							|| arrver[1] == 'J' || arrver[1] == 'K' || (arrver[1]>='X' && arrver[1]<='Z'))
					|| arrver[0] == 'E' && (arrver[1] >= 'A' && arrver[1] <= 'E')
					|| arrver[0] == 'F' && (arrver[1]=='A' || (arrver[1]>='C' && arrver[1]<='E') || (arrver[1] >= 'W' && arrver[1] <= 'Z'))
					|| arrver[0] == 'G' && (arrver[1]=='A' || (arrver[1]>='C' && arrver[1]<='E') || (arrver[1] >= 'X' && arrver[1] <= 'Z'))
					|| arrver[0] == 'H'
					&& ((arrver[1] >= 'A' && arrver[1] <= 'C')
							|| arrver[1] == 'E' || arrver[1] == 'F')
					|| arrver[0] == 'I'
					&& ((arrver[1] >= 'A' && arrver[1] <= 'C')
							|| arrver[1] == 'E' || arrver[1] == 'J' || arrver[1] == 'K')
					|| arrver[0] == 'J' && (arrver[1] == 'C' || arrver[1] == 'E')
					|| arrver[0] == 'K'
					&& ((arrver[1] >= 'A' && arrver[1] <= 'D')
							|| arrver[1] == 'G' || (arrver[1] >= 'J' && arrver[1] <= 'L'))
					|| arrver[0] == 'M'
					&& ((arrver[1] >= 'A' && arrver[1] <= 'C') || arrver[1] == 'E')
					|| arrver[0] == 'W' && (arrver[1] >= 'A' && arrver[1] <= 'D')
					|| arrver[0] == 'Y' && (arrver[1] == 'A' || arrver[1] == 'B')
					|| arrver[0] == 'Z' && ((arrver[1] >= 'A' && arrver[1] <= 'I') || arrver[1] == 'L'
						|| arrver[1] == 'O')
				)
				area = Area.CN;
				else if (arrver[0] == 'B' && arrver[1] == 'G'
					|| arrver[0] == 'C' && arrver[1] == 'G'
					|| arrver[0] == 'F' && (arrver[1] >= 'H' && arrver[1] <= 'J')
					|| arrver[0] == 'G' && arrver[1] == 'F'
					|| arrver[0] == 'I' && (arrver[1] == 'F' || arrver[1] == 'L')
					|| arrver[0] == 'J' && arrver[1] == 'F'
					|| arrver[0] == 'M' && (arrver[1] == 'G' || arrver[1] == 'H')
					|| arrver[0] == 'W' && arrver[1] == 'E'
					|| arrver[0] == 'Z'
					&& (arrver[1] == 'J' || arrver[1] == 'M' || arrver[1] == 'K' || arrver[1] == 'N')
				)
				area = Area.US;
				else if (arrver[0] == 'C' && arrver[1] == 'H'
					|| arrver[0] == 'D' && arrver[1] == 'W'
					|| arrver[0] == 'F' && arrver[1] == 'G'
					|| arrver[0] == 'G' && arrver[1] == 'G'
					|| arrver[0] == 'I' && arrver[1] == 'I'
					|| arrver[0] == 'J' && arrver[1] == 'H'
					|| arrver[0] == 'K' && (arrver[1] == 'E' || arrver[1] == 'M')
					|| arrver[0] == 'M' && arrver[1] == 'J'
					|| arrver[0] == 'W' && arrver[1] == 'F'
				)
				area = Area.IN;
				else if (arrver[0] == 'C' && arrver[1] == 'I'
					|| arrver[0] == 'D' && (arrver[1] == 'H' || arrver[1] == 'I')
					|| arrver[0] == 'F' && arrver[1] == 'F'
					|| arrver[0] == 'G' && arrver[1] == 'H'
					|| arrver[0] == 'I' && arrver[1] == 'H'
					|| arrver[0] == 'J' && arrver[1] == 'I'
					|| arrver[0] == 'K' && (arrver[1] == 'F' || arrver[1] == 'N')
					|| arrver[0] == 'M' && arrver[1] == 'K'
					|| arrver[0] == 'W' && arrver[1] == 'G'
				)
				area = Area.HK;
				else if (arrver[0] == 'W' && arrver[1] == 'H'
					|| arrver[0] == 'I' && (arrver[1] == 'M' || arrver[1] == 'G')
					|| arrver[0] == 'F' && arrver[1] == 'K'
					|| arrver[0] == 'J' && arrver[1] == 'G'
					|| arrver[0] == 'M' && arrver[1] == 'I'
				)
				area = Area.RU;
		}
	}

			// This logs the area only when it was derived here, and it may still be NONE.
			Log.i(TAG, "agnes ctor area:" + area.getAreaId());
		}
	}

	/**
	*	Agnes constructors , that Agnes construct object agnes with hwtype and operator
	 *	
	 *	@param 	phw - phone hardwaretype like:1：phone/2：TV
	 *	@param 	opr - operator
	*/		
	private Agnes(HwType phw, CrOpr opr) {
		hwtype = phw;
		copr = opr;
		CrOpr.buildUrls();

		conf = new Configuration();	
		Log.i(TAG, "agnes ctor,hwtype:" + phw.gethwname() + ",area:" + opr.getOprId());
		env = new Environment();

		procTr = new MessageProcessor();
		procTr.start();

	}

	/**
	*	setContext , that setContext sets the local paths, ext info and environment from the context
	*						and notifies the message processor
	 *	
	 *	@param 	context - application or activity context
	*/
	public void setContext(Context context) {
		// Without an area or operator nothing is set up, and the processor is never told that a
		// context exists.
		if (area == null && copr == null) {
			Log.i(TAG,"error,setContext:not pass area/operator when create agnes exit");
			return;
		}		
		try {
			conf.setLocalPath(context.getFilesDir().getCanonicalPath());//path:/data/data/${packageName}/files
			conf.setCachePath(context.getCacheDir().getCanonicalPath());//path:/data/data/${packageName}/cache

			// The processor notification is the last step, after the paths, ext info and
			// environment are set. Any failure before it skips the notification and is only
			// logged.
			conf.getExtInfo(context);
			env.init(context);
			// tell the message processor that the context is set
			Message m = procTr.mHandler.obtainMessage(
					0, 3, 0, null);
			m.sendToTarget();
			Log.i(TAG, "setContext:" + context.getFilesDir().getCanonicalPath());//path:/data/data/${packageName}/files
		} catch (Exception e) {
			Log.e(TAG, "setContext error:" + e.getMessage());
		}
	}

	/**
	*	getVersion , that getVersion return version of agnes Object
	*/
	public String getVersion() {
		return conf.getAgnesVersion();
	}

	/**
	*	getApp , that getApp return the cached or a new object app for the key
	 *	
	 *	@param 	appKey - string appid
	*/	
	public synchronized App getApp(String appKey) {

		// There is one App per key. A repeated key returns the cached object, so the arguments of
		// later calls never replace it. The TreeMap rejects a null key with a
		// NullPointerException.
		if (appList.containsKey(appKey)) {
			return appList.get(appKey);

		} else {
			App app = new App(appKey);
			appList.put(appKey, app);
			return app;
		}

	}
	
	/**
	*	getApp , that getApp return the cached or a new object app for the app type
	 *	
	 *	@param 	type - app type
	*/		
	public synchronized App getApp(AppType type) {
		// The cache key is the type's app id, so getApp(String) with the same id returns this same
		// object, and the reverse also holds.
		String appKey = type.getAppId();
		if (appList.containsKey(appKey)) {
			return appList.get(appKey);
			
		} else {
			App app = new App(type);
			appList.put(appKey, app);
			return app;
		}

	}

	/**
	*	getApp , that getApp return the cached or a new object app for the LeUI app
	 *	
	 *	@param 	type - LeUI app
	*/	
	public synchronized App getApp(LeUIApp type) {
		// The cache key is the LeUI app id, so it shares entries with getApp(String) for the same
		// id.
		String appKey = type.getId();
		if (appList.containsKey(appKey)) {
			return appList.get(appKey);
			
		} else {
			App app = new App(type);
			appList.put(appKey, app);
			return app;
		}

	}
	/**
	*	getPlaySDK return a PlaySDK object built from the first registered app
	 *	
	*/	
	public synchronized PlaySDK getPlaySDK() {
		// The TreeMap iterates in key order, so the PlaySDK comes from the app with the smallest
		// key, not the first one registered. It is built once and kept afterwards. The result is
		// null while no app is registered.
		if(this.playSDK==null&&!appList.isEmpty()) {
			for(Iterator<Map.Entry<String, App>> iterator = appList.entrySet().iterator();iterator.hasNext();) {
				Map.Entry<String,App> entry = iterator.next();
				App app = entry.getValue();
				playSDK = new PlaySDK(app.getId(),app.getRunId(),app.getVersion());
				break;
			}
		}
		return playSDK;
	}

	/**
	*	report , that report a object message app
	 *	
	 *	@param 	app - object app like:id,runId
	*/		
	public void report(App app) {

		// Reports are dropped when the instance has neither an area nor an operator. That happens
		// only if null was passed at construction, or if setArea(null) is called on an instance
		// built without an operator.
		if (area == null && copr == null) {
			TrackerLog.log(TAG,"",
					"error,report app:not pass area/oprator when create agnes exit");
					return;
		}

		// The first report from this instance, of whatever type, also queues the environment
		// message and starts the configuration thread. RptEnv limits this to one time per
		// instance.
		if (!RptEnv) {
			this.reportEnv();

			RptEnv = true;
			conf.startConfigThread();
		}

		if (app != null) {
			env.refreshIMEIInfo();
			
			int imsglen = app.getMsglen();
			int imaxlen = App.getMAXLEN();
			// A message whose serialized length exceeds App.getMAXLEN() is logged and dropped.
			// Nothing is queued or saved for it.
			if (imsglen > imaxlen) {
				TrackerLog.log(TAG, "", "report app err slz_size:" +
						imsglen + ",over maxlen:" +
						imaxlen );
						return;
			}
			
			AppRequestProto.AppRequest ar = app.bldMsg();

			if (ar != null) {
				int cCode = conf.getExt();
				// Every report type uses priority 1, the medium-level queue.
				int priority = 1;
				com.letv.tracker.msg.sbean.App sapp = new com.letv.tracker.msg.sbean.App(
						cCode, ar);
				boolean putSucceed = this.sendMessage(priority, cCode, sapp);
				// If the normal put fails, the message is offered once more with arg1 = 1 and the
				// MsgType ordinal in arg2. It is written to local storage at the same priority
				// only when there is no handler at all.
				if (!putSucceed) {
					if (procTr.mHandler != null) {
						try {							
							Message m = procTr.mHandler.obtainMessage(
									priority, 1,
									MsgType.App.ordinal(), sapp);
							m.sendToTarget();
						} catch (Exception e) {
							TrackerLog.error(TAG,
									App.class.getSimpleName(), REC_FAILED
											+ ar.getAppId() + ","
											+ e.getMessage());
						}
					} else {
						sapp.saveToLocal(priority);
					}
				}
			}
		}
	}
	
	/**
	*	report , that report a object message Event
	 *	
	 *	@param 	eve - object Event like:id
	*/	
	public void report(Event eve) {
		if (area == null && copr == null) {
			Log.i(TAG,"error,report event:not pass area/operator when create agnes exit");
					return;
		}

		if (!RptEnv) {
			this.reportEnv();

			RptEnv = true;
			conf.startConfigThread();
		}
		
		if (eve != null) {
			env.refreshIMEIInfo();
			
			int imsglen = eve.getMsglen();
			int imaxlen = Event.getMAXLEN();
			// Oversized events are logged and dropped, with nothing queued or saved.
			if (imsglen > imaxlen) {
				TrackerLog.log(TAG, "", "report event err slz_size:" +
						imsglen + ",over maxlen:" +
						imaxlen );
						return;
			}			
			
			EventRequestProto.EventRequest er = eve.bldMsg();

			if (er != null) {
				int cCode = conf.getExt();
				int priority = 1;
				com.letv.tracker.msg.sbean.Event seve = new com.letv.tracker.msg.sbean.Event(
						cCode, er);
				boolean putSucceed = this.sendMessage(priority, cCode, seve);
				// This is the same fallback as for App, with the Event ordinal in arg2.
				if (!putSucceed) {
					if (procTr.mHandler != null) {
						try {							
							Message m = procTr.mHandler.obtainMessage(
									priority, 1,
									MsgType.Event.ordinal(), seve);
							m.sendToTarget();
						} catch (Exception e) {
							TrackerLog.error(TAG,
									Widget.class.getSimpleName(), REC_FAILED
											+ er.getEventId()
											+ e.getMessage());
						}
					} else {
						seve.saveToLocal(priority);
					}
				}
			}

		}
	}

	/**
	*	report , that report a object message Widget
	 *	
	 *	@param 	eve - object Widget like:id
	*/		
	public void report(Widget eve) {

		if (area == null && copr == null) {
			Log.i(TAG,"error,report widget:not pass area/operator when create agnes exit");
					return;
		}
		
		if (!RptEnv) {
			this.reportEnv();
			RptEnv = true;
			conf.startConfigThread();
		}

		if (eve != null) {
			env.refreshIMEIInfo();
			int imsglen = eve.getMsglen();
			int imaxlen = Widget.getMAXLEN();
			if (imsglen > imaxlen) {
				TrackerLog.log(TAG, "", "report widget err slz_size:" +
						imsglen + ",over maxlen:" +
						imaxlen );
						return;
			}
			
			WidgetRequestProto.WidgetRequest data = eve.bldMsg();

			if (data != null) {
				int cCode = conf.getExt();
				int priority = 1; 
				com.letv.tracker.msg.sbean.Widget swid = new com.letv.tracker.msg.sbean.Widget(
						cCode, data);
				boolean putSucceed = this.sendMessage(priority, cCode, swid);
				// This is the same fallback as for App, with the Widget ordinal in arg2.
				if (!putSucceed) {
					if (procTr.mHandler != null) {
						try {
							Message m = procTr.mHandler.obtainMessage(
									priority, 1,
									MsgType.Widget.ordinal(), swid);
							m.sendToTarget();
						} catch (Exception e) {
							TrackerLog.error(TAG,
									Widget.class.getSimpleName(), REC_FAILED
											+ data.getWidgetId()
											+ e.getMessage());
						}
					} else {
						swid.saveToLocal(priority);
					}
				}
			}

		}
	}

	/**
	*	report , that report a object message VideoPlay
	 *	
	 *	@param 	videoPlay - object VideoPlay like:id
	*/	
	public void report(VideoPlay videoPlay) {
		if (area == null && copr == null) {
			Log.i(TAG,"error,report VideoPlay:not pass area/operator when create agnes exit");
					return;
		}
		if (!RptEnv) {
			this.reportEnv();
			RptEnv = true;
			conf.startConfigThread();
		}

		if (videoPlay != null) {
			env.refreshIMEIInfo();
			int imsglen = videoPlay.getMsglen();
			int imaxlen = VideoPlay.getMAXLEN();
			if (imsglen > imaxlen) {
				TrackerLog.log(TAG, "", "report videoplay err slz_size:" +
						imsglen + ",over maxlen:" +
						imaxlen );
						return;
			}			
			PlayRequestProto.PlayRequest data = videoPlay.bldMsg();

			if (data != null) {
				int cCode = conf.getExt();
				int priority = 1;
				com.letv.tracker.msg.sbean.VideoPlay pl = new com.letv.tracker.msg.sbean.VideoPlay(
						cCode, data);
				boolean putSucceed = this.sendMessage(priority, cCode, pl);
				// This is the same fallback as for App, with the VideoPlay ordinal in arg2.
				if (!putSucceed) {
					if (procTr.mHandler != null) {
						try {
							Message m = procTr.mHandler.obtainMessage(
									priority, 1,
									MsgType.VideoPlay.ordinal(), pl);
							m.sendToTarget();
						} catch (Exception e) {
							TrackerLog.error(TAG,
									Widget.class.getSimpleName(), REC_FAILED
											+ data.getPlayId()
											+ e.getMessage());
						}
					} else {
						pl.saveToLocal(priority);
					}
				}
			}

		}
	}

	/**
	*	report , that report a object message MusicPlay
	 *	
	 *	@param 	musicPlay - object musicPlay like:id
	*/		
	public void report(MusicPlay musicPlay) {
		if (area == null && copr == null) {
			Log.i(TAG,"error,report MusicPlay:not pass area/operator when create agnes exit");
					return;
		}
		if (!RptEnv) {
			this.reportEnv();
			RptEnv = true;
			conf.startConfigThread();
		}

		if (musicPlay != null) {
			env.refreshIMEIInfo();
			int imsglen = musicPlay.getMsglen();
			int imaxlen = MusicPlay.getMAXLEN();
			if (imsglen > imaxlen) {
				TrackerLog.log(TAG, "", "report musicplay err slz_size:" +
						imsglen + ",over maxlen:" +
						imaxlen );
						return;
			}			
			
			MusicPlayRequestProto.MusicPlayRequest data = musicPlay.bldMsg();

			if (data != null) {
				int cCode = conf.getExt();
				int priority = 1;
				com.letv.tracker.msg.sbean.MusicPlay pl = new com.letv.tracker.msg.sbean.MusicPlay(
						cCode, data);
				boolean putSucceed = this.sendMessage(priority, cCode, pl);
				// This is the same fallback as for App, with the MusicPlay ordinal in arg2.
				if (!putSucceed) {
					if (procTr.mHandler != null) {
						try {
							Message m = procTr.mHandler.obtainMessage(
									priority, 1,
									MsgType.MusicPlay.ordinal(), pl);
							m.sendToTarget();
						} catch (Exception e) {
							TrackerLog.error(TAG,
									Widget.class.getSimpleName(), REC_FAILED
											+ data.getPlayId()
											+ e.getMessage());
						}
					} else {
						pl.saveToLocal(priority);
					}
				}
			}

		}
	}
			
	/**
	*	report , that report a object message Batch(1 type with many single msg)
	 *	
	 *	@param 	batchMsg - object Batch like:id
	*/	
	public void report(Batch batchMsg) {
		if (area == null && copr == null) {
			Log.i(TAG,"error,report Batch:not pass area/operator when create agnes exit");
					return;
		}
		if (!RptEnv) {
			this.reportEnv();
			RptEnv = true;
			conf.startConfigThread();
		}
		if (batchMsg != null) {
			env.refreshIMEIInfo();
			int imsglen = batchMsg.getMsglen();
			int imaxlen = Batch.getMAXLEN();
			if (imsglen > imaxlen) {
				TrackerLog.log(TAG, "", "report batch err slz_size:" +
						imsglen + ",over maxlen:" +
						imaxlen );
						return;
			}
			int imsgnum = batchMsg.getMsgnum();
			int imaxnum = Batch.getMAXNUM();
			// A batch is also dropped when it holds more than Batch.getMAXNUM() messages, even if
			// its length is within bounds.
			if (imsgnum > imaxnum) {
				TrackerLog.log(TAG, "", "report batch err msg_num:" +
						imsgnum + ",over maxnum:" +
						imaxnum );
						return;
			}			
			
			BatchRequestProto.BatchRequest data = batchMsg.bldMsg();
			
			if (data != null) {
				int cCode = conf.getExt();
				int priority = 1;
				com.letv.tracker.msg.sbean.Batch bct = new com.letv.tracker.msg.sbean.Batch(
						cCode, data);
				boolean putSucceed = this.sendMessage(priority, cCode, bct);
				// This is the same fallback as for App, with the Batch ordinal in arg2.
				if (!putSucceed) {
					if (procTr.mHandler != null) {
						try {
							Message m = procTr.mHandler.obtainMessage(
									priority, 1,
									MsgType.Batch.ordinal(), bct);
							m.sendToTarget();
						} catch (Exception e) {
							TrackerLog.error(TAG,
									"Batch", REC_FAILED
											+ data.getCurrentTime()
											+ e.getMessage());
						}
					} else {
						bct.saveToLocal(priority);
					}
				}
			}

		}
	}	
	
	/**
	*	sendMessage , that sendMessage asks the message processor to send queued messages
	*/
	public void sendMessage() {
		try {
			// Message what 0 with arg1 2 asks the processor to send. Any failure, including a null
			// processor, is only logged.
			Message m = procTr.mHandler.obtainMessage(
					0, 2, 0, null);
			m.sendToTarget();
		} catch (Exception e) {
			TrackerLog.error(TAG, "sendMessage", "sendMessage error:" + e.getMessage());
		}
	}

	public String getHardwareType() {
		// Returns an empty string when the hardware type is neither phone nor TV.
		String type = "";
		if (hwtype.isPhone()) {
			type = "phone";
		} else if (hwtype.isTV()) {
			type = "TV";
		}
		return type;
	}

	public String getRegion() {
		// Never returns null; a null set through setRegion reads as an empty string.
		if (region == null) {
			region = "";
		}
		return region;
	}	
	
	public void exit() {
		// Only the singleton environment's broadcast receivers are unregistered here. The
		// processor and any queued messages are not stopped.
		Environment env = getInstance().getEnv();
		if(env!=null) {
			env.unregistBroadcasts();
		}	
	}

	public Configuration getConf() {
		return conf;
	}


	public HwType getHwtype() {
		return hwtype;
	}


	public Area getArea() {
		return area;
	}
	
	public void setArea(Area area) {
		this.area = area;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}	

	public CrOpr getCopr() {
		return copr;
	}
	
}
