/*
 * Connects to a device over a USB serial adapter, reads a fixed 517-byte EEPROM dump after a
 * two-byte handshake, and checks it with an 8-bit sum. It then shows the serial number, firmware
 * ID, hardware revision and device type. With those values it asks an HTTPS server for a firmware
 * image tied to the serial number, then for the standard version file. It downloads firmware with
 * resumable Range requests and sends it to the bootloader in 128-byte frames, each checked by the
 * device with ACK or NAK. All state sits in static fields shared by USB data events, four timers
 * and one HTTP completion handler, _jobdone; the flags _reading, _flashing, _connected,
 * _reconnectpending, _refreshbusy and the two self-update flags decide which handler may act.
 * Before any device work the app compares its own version code with a server file, and if it is
 * older, locks the UI into an update prompt.
 */
package CAN.QUERYUPDATE;

import android.app.Activity;
import android.os.Bundle;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ActivityWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Only one instance is current at a time. Event handlers, timers and HTTP callbacks are static and
 * reach the views through mostCurrent rather than through a reference they hold.
 */
public class main extends Activity implements B4AActivity{
	/**
	 * The foreground instance. onCreate and onResume set it; onPause clears it unless dontPause is
	 * set. The static handlers below assume it is set when they touch views.
	 */
	public static main mostCurrent;
	/**
	 * Becomes true once WaitForLayout has seen a non-zero layout width, so afterFirstLayout runs
	 * only once per creation.
	 */
	static boolean afterFirstLayout;
	/**
	 * True until the first activity_create of this process has been raised. It is passed to that
	 * event as the first-time flag.
	 */
	static boolean isFirst = true;
    /**
     * Guards initializeProcessGlobals, so each module's _process_globals runs once per process.
     */
    private static boolean processGlobalsRun = false;
	BALayout layout;
	/**
	 * Process-wide BA context, created on the first onCreate and kept across activity recreation.
	 * Events, hooks and timers are routed through it.
	 */
	public static BA processBA;
    BA activityBA;
    ActivityWrapper _activity;
    java.util.ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = true;
    /**
     * Weak handle to an instance that paused without finishing, so the next onCreate can finish it
     * instead of leaving two alive.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * When true, onPause still raises activity_pause but does not mark the activity paused and
     * keeps mostCurrent.
     */
    public static boolean dontPause;
    public static boolean _ui_verbose = false;
/**
 * Every how many flash blocks a progress line is logged. It is 20, so a 300-block image logs
 * blocks 20, 40 … 300, which is 15 lines.
 */
public static int _ui_progress_every = 0;

/**
 * Serial speed applied in _startread together with 8 data bits, 1 stop bit, no parity and no flow
 * control.
 */
public static int _baud = 0;
/**
 * Handshake byte 200, logged as 0xC8. It is sent twice to request the dump and must come back as
 * an echo before payload bytes are collected.
 */
public static int _c8 = 0;
/**
 * Exact dump length of 517 bytes. The last byte is the sum of the 516 before it, and the config
 * screen opens only when _lasteeprom has this length.
 */
public static int _payload_len = 0;
/**
 * Total firmware size taken from Content-Length. It is -1 when a download starts, so only the
 * first response sets it and later partial responses cannot change it.
 */
public static long _expectedfwsize = 0;

/**
 * Attempt counter for the current download. It starts at 1 and grows with each resume until it
 * reaches _fw_dl_max_try.
 */
public static int _fwdltry = 0;
public static int _fw_dl_max_try = 0;

/**
 * Time allowed for a whole EEPROM read, measured from _startms (20 s). All handshake retries share
 * it.
 */
public static long _total_timeout_ms = 0;
/**
 * Silence allowed while payload bytes are being collected (stage 2) before the handshake is
 * restarted (2.5 s).
 */
public static long _stall_ms = 0;
/**
 * Limit on handshake attempts. It applies both to stalls and to checksum failures.
 */
public static int _max_tries = 0;

public static anywheresoftware.b4a.objects.usb.felUsbSerial _usb = null;
public static anywheresoftware.b4a.objects.usb.UsbManagerWrapper _manager = null;
/**
 * Device list from the last _populateusblist call; it may be empty.
 */
public static anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper[] _usbdevices = null;
/**
 * Device to connect to. An uninitialized wrapper means none is selected; _populateusblist prefers
 * a VID/PID match and otherwise takes the first device.
 */
public static anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _selecteddev = null;

public static String _base_url = "";
/**
 * Serial number copied here when the bridge activity is started.
 */
public static String _bridgeserial = "";
/**
 * VID/PID pair preferred by _populateusblist when several USB devices are attached.
 */
public static int _canquery_vid = 0;
public static int _canquery_pid = 0;
/**
 * Firmware ID that marks bridge firmware (1). A device reporting it is offered the CAN bridge
 * screen after connect or refresh.
 */
public static int _fwid_start_bridge = 0;
/**
 * True while a handshake and EEPROM read are running. Read-mode USB data is ignored when it is
 * false.
 */
public static boolean _reading = false;
/**
 * Set once per _startread. Handshake retries do not reset it.
 */
public static long _startms = 0L;
/**
 * Updated on every non-empty USB chunk; the stage-2 stall check measures from it.
 */
public static long _lastrxms = 0L;
/**
 * Current handshake attempt, counted from 1.
 */
public static int _tryno = 0;
/**
 * Read state: 0 idle, 1 waiting for the 0xC8 echo, 2 collecting payload bytes.
 */
public static int _stage = 0;
/**
 * Raw bytes received while waiting for the echo.
 */
public static b4xbytesbuilder _rxbb = null;
/**
 * Bytes received after the echo. It may grow past _payload_len; only the first _payload_len bytes
 * are checked.
 */
public static b4xbytesbuilder _payloadbb = null;
/**
 * Firmware ID from payload bytes 512–513, little-endian. It is compared with the server's ID to
 * decide whether an update is offered.
 */
public static int _devicefwid = 0;
public static int _hwrev = 0;
public static int _devicetype = 0;
public static String _deviceserial = "";
/**
 * Last payload that passed the checksum, kept whole for the config screen.
 */
public static byte[] _lasteeprom = null;
public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4a.objects.ScrollViewWrapper _sv = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnlroot = null;
public anywheresoftware.b4a.objects.ButtonWrapper _btnmain = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblstatus = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblserial = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblfirmware = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblhwrevision = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblgeraetetyp = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblserver = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblupdate = null;
public anywheresoftware.b4a.objects.ButtonWrapper _btnrefresh = null;
public anywheresoftware.b4a.objects.ButtonWrapper _btnconfig = null;
public anywheresoftware.b4a.objects.EditTextWrapper _edthistory = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnlusb = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnldevice = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnlserver = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnllog = null;
public anywheresoftware.b4a.objects.LabelWrapper _lbllogtitle = null;
public anywheresoftware.b4a.objects.ProgressBarWrapper _pbflash = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblflash = null;
/**
 * 100 ms tick that enforces read and flash timeouts and sends the bootloader wake-up bytes.
 */
public anywheresoftware.b4a.objects.Timer _t = null;
/**
 * 450 ms tick that toggles _lblupdate so the update notice blinks.
 */
public static anywheresoftware.b4a.objects.Timer _blinkt = null;
/**
 * Keeps the screen awake while the activity is resumed; released in _activity_pause.
 */
public static anywheresoftware.b4a.phone.Phone.PhoneWakeState _pws = null;

/**
 * One-shot 3 s delay after a flash before reconnecting. Its tick disables the timer first.
 */
public anywheresoftware.b4a.objects.Timer _reconnectt = null;
/**
 * Polls USB presence every _usb_watch_interval_ms (800 ms) while the activity is resumed.
 */
public anywheresoftware.b4a.objects.Timer _usbwatcht = null;
/**
 * Presence seen on the previous watch tick. Only a change runs the attach or detach path.
 */
public static boolean _lastusbpresent = false;
public static long _usb_watch_interval_ms = 0L;
/**
 * When true, the watch timer connects or requests permission without a button press.
 */
public static boolean _auto_connect = false;

/**
 * Checked and cleared in _activity_resume to run one automatic refresh.
 */
public static boolean _pendingrefreshafterconfig = false;
/**
 * True after a checksum-valid read on a port that is still open. A detach, a bridge launch or a
 * finished flash clears it.
 */
public static boolean _connected = false;
/**
 * Turns _dbg and _dbghex output on.
 */
public static boolean _debug = false;
public static int _hex_dump_max = 0;
public static int _soh = 0;
public static int _eot = 0;
public static int _ack = 0;
public static int _nak = 0;
public static int _can = 0;
/**
 * Wake-up byte 123, logged as 0x7B. It is sent repeatedly and its echo starts the bootloader
 * exchange.
 */
public static int _init123 = 0;
/**
 * Firmware bytes per frame. The last block is padded with zero bytes.
 */
public static int _block_size = 0;
public static int _flash_max_retry = 0;
/**
 * Per-step flash limit. _flashstartms is reset at every stage change and every frame, so this
 * bounds the wait for any one reply rather than the whole flash.
 */
public static long _flash_timeout_ms = 0L;
/**
 * Waits for the wake-up echo (stage 1) and for the first NAK (stage 2), each 15 s from entering
 * the stage.
 */
public static long _wait_echo_timeout_ms = 0L;
public static long _wait_nak_timeout_ms = 0L;
/**
 * After EOT, an ACK missing for this long is still treated as a finished flash.
 */
public static long _eot_ack_timeout_ms = 0L;
/**
 * Minimum gap between wake-up bytes. The timer ticks every 100 ms, so at most one is sent per
 * tick.
 */
public static long _init_spam_interval_ms = 0L;
public static boolean _flashing = false;
/**
 * Flash state: 0 idle, 1 sending wake-up bytes and waiting for the echo, 2 waiting for NAK, 3
 * between frames, 4 waiting for ACK or NAK on a frame, 5 waiting for ACK on EOT.
 */
public static int _flashstage = 0;
/**
 * Time of the last stage change or frame sent. All flash timeouts measure from it.
 */
public static long _flashstartms = 0L;
public static long _flashlastinitms = 0L;
public static int _flashinitcount = 0;
/**
 * Whole firmware image, read into memory by _startflash.
 */
public static byte[] _flashbuf = null;
/**
 * Offset of the next unsent byte. It advances by _block_size per frame, so after a short last
 * block it exceeds the image length.
 */
public static int _flashpos = 0;
/**
 * Frames built so far, counting from 1 once the first is sent. Its low byte is the block number on
 * the wire.
 */
public static int _flashblock = 0;
public static int _flashretry = 0;
/**
 * Last frame sent, kept so a NAK can repeat it byte for byte.
 */
public static byte[] _flashtx = null;
public static int _flashtotalblocks = 0;
/**
 * When true, every new log line scrolls the log to its end. It is cleared for changelog and server
 * output so those are read from the top.
 */
public static boolean _autoscrollbottom = false;
/**
 * Set after a flash to reconnect once the device restarts. While it is set, buttons stay off and
 * the watch timer does nothing.
 */
public static boolean _reconnectpending = false;
/**
 * Set while an app-made permission request is open, so the grant connects to _pendingdev and the
 * watch timer does not ask again.
 */
public static boolean _pendingconnect = false;
public static anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _pendingdev = null;

/**
 * Server file name of the image being downloaded; _dlsavename is the local file in internal
 * storage it is written to.
 */
public static String _dlfn = "";
public static String _dlsavename = "";
/**
 * True when the running download is the serial-specific image. It picks the snfw job name on
 * resume and the log text before flashing.
 */
public static boolean _dltryserialfirst = false;
/**
 * Probe state for the serial-specific image. Either flag set makes
 * _startserialfirmwareprobeafterconnect return at once; _serialprobeinflight is next.
 */
public static boolean _serialprobedone = false;
public static boolean _serialprobeinflight = false;

/**
 * Set while a manual refresh chain runs so repeated taps are ignored. It is cleared wherever
 * buttons are re-enabled.
 */
public static boolean _refreshbusy = false;

/**
 * Name of the server file holding the app version code to compare against.
 */
public static String _self_ver_fn = "";
public static String _self_apk_url = "";
/**
 * True once the server reports a higher version code. From then on every action path shows the
 * update prompt instead.
 */
public static boolean _selfupdaterequired = false;
/**
 * True while the version check is outstanding; actions are ignored and buttons stay off until it
 * answers.
 */
public static boolean _selfupdateinflight = false;
public starter _starter = null;
public canbridge _canbridge = null;
public configactivity _configactivity = null;
public b4xcollections _b4xcollections = null;
public httputils2service _httputils2service = null;

/**
 * Runs every module's _process_globals once per process. Checked exceptions are rethrown unchecked
 * because this method cannot declare them.
 */
public static void initializeProcessGlobals() {
    if (!processGlobalsRun) {
        processGlobalsRun = true;
        try {
            _process_globals();
            starter._process_globals();
            canbridge._process_globals();
            configactivity._process_globals();
            b4xcollections._process_globals();
            httputils2service._process_globals();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
		
        /**
         * On the first creation in a process this builds processBA and stores the display density.
         * A later creation finishes the instance held in previousOne instead. The empty layout is
         * attached at once, but all BA work waits for WaitForLayout so that view sizes are known.
         */
        @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mostCurrent = this;
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "CAN.QUERYUPDATE", "CAN.QUERYUPDATE.main");
			processBA.loadHtSubs(this.getClass());
	        // Density is stored so dip values can be converted to pixels throughout the layout
	        // code.
	        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
	        BALayout.setDeviceScale(deviceScale);
            
		}
		else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (main).");
				p.finish();
			}
		}
        // The activity counts as paused until afterFirstLayout raises resume.
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
		
        // Cleared until afterFirstLayout builds a new activity context, so nothing reaches a
        // context of a destroyed instance in the meantime.
        processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
        WaitForLayout wl = new WaitForLayout();
        // The 5 ms layout poll is scheduled only when startFromActivity returns true.
        if (anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, false))
		    BA.handler.postDelayed(wl, 5);

	}
	/**
	 * Polls every 5 ms until the root layout has a width. It then writes the measured size into
	 * the layout params as fixed pixels and runs afterFirstLayout once.
	 */
	static class WaitForLayout implements Runnable {
		public void run() {
			if (afterFirstLayout)
				return;
			if (mostCurrent == null)
				return;
            
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}
	/**
	 * Builds the activity-level BA and the activity wrapper, raises globals and activity_create,
	 * then marks the activity running and raises activity_resume. It gives up if another instance
	 * became current. The check is repeated after Create because mostCurrent may change while that
	 * event runs.
	 */
	private void afterFirstLayout() {
        if (this != mostCurrent)
			return;
        activityBA = new BA(this, layout, processBA, "CAN.QUERYUPDATE", "CAN.QUERYUPDATE.main");
        processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
        // View IDs start from zero for each new activity context.
        anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        // In shell mode the creation is also announced through SHELL and CREATE events, and the
        // wrapper is reinitialized for it.
        if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "CAN.QUERYUPDATE.main", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
        }
        initializeProcessGlobals();		
        initializeGlobals();
        
        BA.LogInfo("** Activity (main) Create " + (isFirst ? "(first time)" : "") + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // invalidateOptionsMenu is called by reflection so the menu is rebuilt with any items
        // added during Create.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
    }
	/**
	 * Items are collected here and turned into Android menu items in onCreateOptionsMenu.
	 */
	public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
	/**
	 * Enables the action bar home button only when an activity_actionbarhomeclick handler exists.
	 * A hook that returns true builds the menu instead. With no collected items it returns false
	 * and no menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
        try {
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
            return true;
		if (menuItems == null)
			return false;
		for (final B4AMenuItem bmi : menuItems) {
			android.view.MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
				try {
                    if (bmi.addToBar) {
				        // 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, applied by reflection.
				        android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, 1);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            // Event names are lower-cased with BA.cul so they match handler names.
            mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
		
		return true;
	}   
	 @Override
	 public boolean onOptionsItemSelected(android.view.MenuItem item) {
         // The action bar home button raises its own event; other items go to their click
         // listeners.
         if (item.getItemId() == android.R.id.home) {
         	processBA.raiseEvent(null, "activity_actionbarhomeclick");
         	return true;
         }
         else
            return super.onOptionsItemSelected(item); 
    }
    @Override
     public boolean onPrepareOptionsMenu(android.view.Menu menu) {
         super.onPrepareOptionsMenu(menu);
 	    processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
 	    return true;
 	    
 	 }
 	 protected void onStart() {
         super.onStart();
 	    processBA.runHook("onstart", this, null);
 	}
 	 protected void onStop() {
        super.onStop();
 	    processBA.runHook("onstop", this, null);
    }
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       if (processBA.subExists("activity_windowfocuschanged"))
           processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
    }
    /**
     * Raises <event>_click with the item's title as the sender.
     */
    private class B4AMenuItemsClickListener implements android.view.MenuItem.OnMenuItemClickListener {
    	private final String eventName;
    	public B4AMenuItemsClickListener(String eventName) {
    		this.eventName = eventName;
    	}
		public boolean onMenuItemClick(android.view.MenuItem item) {
			processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
			return true;
		}
    }
    public static Class<?> getObject() {
		return main.class;
	}
	/**
	 * Whether the key handlers exist is looked up on the first key event and cached.
	 */
	private Boolean onKeySubExist = null;
	private Boolean onKeyUpSubExist = null;
	/**
	 * Hooks come first. On API 18 and later, Back is posted to the handler and reported as
	 * consumed at once. Other keys call activity_keypress directly and fall back to the default
	 * handling when it returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
			return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK &&
					android.os.Build.VERSION.SDK_INT >= 18) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				if (hk.runDirectly(keyCode))
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * A null or true result from activity_keypress consumes the key. False on Back finishes the
	 * activity; false on any other key passes it on.
	 */
	private class HandleKeyDelayed implements Runnable {
		int kc;
		public void run() {
			runDirectly(kc);
		}
		public boolean runDirectly(int keyCode) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res == true) {
                return true;
            }
            else if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK) {
				finish();
				return true;
			}
			return false;
		}
		
	}
    /**
     * A null or true result from activity_keyup consumes the key release; otherwise the default
     * handling runs.
     */
    @Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
			return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
		// The new intent replaces the stored one, so later getIntent calls see it.
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
	}
    /**
     * Only the current instance raises activity_pause. With dontPause unset, processBA is marked
     * paused and mostCurrent is cleared. An instance that is not finishing is kept in previousOne
     * so a later onCreate can finish it.
     */
    @Override 
	public void onPause() {
		super.onPause();
        if (_activity == null)
            return;
		if (this != mostCurrent)
			return;
		// Dismisses any open message box before the pause event runs.
		anywheresoftware.b4a.Msgbox.dismiss(true);
        if (!dontPause)
            BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        else
            BA.LogInfo("** Activity (main) Pause event (activity is not paused). **");
        if (mostCurrent != null)
            processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        if (!dontPause) {
            processBA.setActivityPaused(true);
            mostCurrent = null;
        }

        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		previousOne = null;
        processBA.runHook("ondestroy", this, null);
	}
    /**
     * Makes this instance current. When it is already built, activity_resume is posted rather than
     * raised, so it runs after this callback returns.
     */
    @Override 
	public void onResume() {
		super.onResume();
        mostCurrent = this;
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
    /**
     * Holds the activity weakly and drops the resume if a different instance became current before
     * it ran.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		public void run() {
			main mc = mostCurrent;
			if (mc == null || mc != activity.get())
				return;
			processBA.setActivityPaused(false);
	        BA.LogInfo("** Activity (main) Resume **");
		    if (mc != mostCurrent)
		    	return;
		    processBA.raiseEvent(mc._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    android.content.Intent data) {
		// processBA receives the result first; the hook is then given the request and result
		// codes.
		processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
	/**
	 * Raises the globals event that recreates the per-activity view wrappers in _globals.
	 */
	private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}

/**
 * Raises activity_permissionresult once per permission. A grant result of 0
 * (PackageManager.PERMISSION_GRANTED) is passed as true.
 */
public void onRequestPermissionsResult(int requestCode,
    String permissions[], int[] grantResults) {
    for (int i = 0;i < permissions.length;i++) {
        Object[] o;
        if (grantResults[i] == 0)
            o = new Object[] {permissions[i], true};
        else
            o = new Object[] {permissions[i], false};
        processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
    }
    
}
/**
 * True when main, canbridge or configactivity currently has a foreground instance.
 */
public static boolean isAnyActivityVisible() {
    boolean vis = false;
vis = vis | (main.mostCurrent != null);
vis = vis | (canbridge.mostCurrent != null);
vis = vis | (configactivity.mostCurrent != null);
return vis;}
/**
 * Stops a flash at any stage. It cancels a pending reconnect, sends the CAN byte (0x18) to the
 * bootloader, resets the flash state and restores the buttons. A failed write is only recorded, so
 * the UI is reset even when the port has gone. Refresh and config are enabled only when connected
 * and idle.
 */
public static String _abortflash() throws Exception{
_reconnectpending = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._reconnectt.setEnabled(anywheresoftware.b4a.keywords.Common.False);
try {
_usbwrite1("CAN",_can);
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);
}
_flashing = anywheresoftware.b4a.keywords.Common.False;
_flashstage = (int) (0);
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Flash abgebrochen"));
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.False);
_logline("FLASH ABGEBROCHEN.");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Flash abgebrochen."));
// With a connection the main button keeps its update styling (which disables it); without one it
// returns to Verbinden.
if (_connected) { 
_setmainbuttonconnected(anywheresoftware.b4a.keywords.Common.False);
 }else {
_setmainbuttondisconnected();
 };
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._btnrefresh.setEnabled((_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False));
mostCurrent._btnconfig.setEnabled(mostCurrent._btnrefresh.getEnabled());
// Re-enabled after the styling calls above so the user can retry.
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Builds the whole UI in code. A vertical scroll view holds four white cards (USB, device,
 * server/flash, log) and a status label. It then resets connection state, scans USB, starts the
 * watch timer and begins the app version check. The USB manager and the byte builders are
 * initialized only on the first creation because they are process-wide.
 */
public static String  _activity_create(boolean _firsttime) throws Exception{
int _pad = 0;
int _w = 0;
int _y = 0;
int _lh = 0;
int _yy = 0;
_pendingrefreshafterconfig = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._activity.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (245),(int) (247),(int) (250)));
mostCurrent._btnmain.Initialize(mostCurrent.activityBA,"btnMain");
mostCurrent._lblstatus.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblserial.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblfirmware.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblhwrevision.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblgeraetetyp.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblserver.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblupdate.Initialize(mostCurrent.activityBA,"");
mostCurrent._edthistory.Initialize(mostCurrent.activityBA,"");
mostCurrent._pnlusb.Initialize(mostCurrent.activityBA,"");
mostCurrent._pnldevice.Initialize(mostCurrent.activityBA,"");
mostCurrent._pnlserver.Initialize(mostCurrent.activityBA,"");
mostCurrent._pnllog.Initialize(mostCurrent.activityBA,"");
mostCurrent._lbllogtitle.Initialize(mostCurrent.activityBA,"");
mostCurrent._btnrefresh.Initialize(mostCurrent.activityBA,"btnRefresh");
mostCurrent._btnrefresh.setText(BA.ObjectToCharSequence(""));
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_stylerefreshiconbutton(mostCurrent._btnrefresh);
mostCurrent._btnconfig.Initialize(mostCurrent.activityBA,"btnConfig");
mostCurrent._btnconfig.setText(BA.ObjectToCharSequence(""));
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_selfupdaterequired = anywheresoftware.b4a.keywords.Common.False;
_selfupdateinflight = anywheresoftware.b4a.keywords.Common.False;
_styleconfigiconbutton(mostCurrent._btnconfig);
// Intervals: 100 ms protocol tick, 450 ms blink, 3 s reconnect delay. The watch interval comes
// from _globals, which runs before this event.
mostCurrent._t.Initialize(processBA,"t",(long) (100));
_blinkt.Initialize(processBA,"blinkT",(long) (450));
mostCurrent._reconnectt.Initialize(processBA,"reconnectT",(long) (3000));
mostCurrent._usbwatcht.Initialize(processBA,"usbWatchT",_usb_watch_interval_ms);
// Starting from "absent" makes an already attached device look newly attached on the first watch
// tick, which then auto-connects.
_lastusbpresent = anywheresoftware.b4a.keywords.Common.False;
_setmainbuttondisconnected();
mostCurrent._lblserial.setText(BA.ObjectToCharSequence("SERIENNUMMER -"));
mostCurrent._lblfirmware.setText(BA.ObjectToCharSequence("FIRMWARE V-"));
mostCurrent._lblhwrevision.setText(BA.ObjectToCharSequence("HWREVISION -"));
mostCurrent._lblgeraetetyp.setText(BA.ObjectToCharSequence("GERAETETYP -"));
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER -"));
_applyinfolabel(mostCurrent._lblserial);
_applyinfolabel(mostCurrent._lblfirmware);
_applyinfolabel(mostCurrent._lblhwrevision);
_applyinfolabel(mostCurrent._lblgeraetetyp);
_applyinfolabel(mostCurrent._lblserver);
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence(""));
mostCurrent._lblupdate.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.Red);
mostCurrent._lblupdate.setTextSize((float) (14));
mostCurrent._lblupdate.setTypeface(anywheresoftware.b4a.keywords.Common.Typeface.DEFAULT_BOLD);
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblupdate.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
mostCurrent._lbllogtitle.setText(BA.ObjectToCharSequence("Changelog / Log"));
mostCurrent._lbllogtitle.setTextSize((float) (13));
mostCurrent._lbllogtitle.setTypeface(anywheresoftware.b4a.keywords.Common.Typeface.DEFAULT_BOLD);
mostCurrent._lbllogtitle.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (25),(int) (33),(int) (45)));
mostCurrent._edthistory.setSingleLine(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._edthistory.setTextSize((float) (10));
mostCurrent._edthistory.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (250),(int) (250),(int) (250)));
mostCurrent._edthistory.setText(BA.ObjectToCharSequence(""));
_makeedittextreadonlyandscrollable(mostCurrent._edthistory);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB verbinden und auf 'Verbinden' drücken."));
mostCurrent._lblstatus.setTextSize((float) (11));
mostCurrent._lblstatus.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (110),(int) (120),(int) (135)));
mostCurrent._sv.Initialize(mostCurrent.activityBA,anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._sv.getObject()),(int) (0),(int) (0),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (100),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA));
mostCurrent._pnlroot.Initialize(mostCurrent.activityBA,"");
mostCurrent._sv.getPanel().AddView((android.view.View)(mostCurrent._pnlroot.getObject()),(int) (0),(int) (0),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (100),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA));
// Cards are stacked downwards: each card's height plus 12 dip is added to _y. For example, the 90
// dip USB card moves _y from 12 to 114 dip.
_pad = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12));
_w = (int) (anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (100),mostCurrent.activityBA)-(_pad*2));
_y = _pad;
_setupcardin(mostCurrent._pnlroot,mostCurrent._pnlusb,_pad,_y,_w,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (90)));
_y = (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (102)));
mostCurrent._pnlusb.AddView((android.view.View)(mostCurrent._btnmain.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (20)),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (46)));
_setupcardin(mostCurrent._pnlroot,mostCurrent._pnldevice,_pad,_y,_w,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (134)));
_y = (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (146)));
_lh = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24));
_yy = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (10));
// Refresh and config icon buttons sit at the right edge of the device card, 44 dip wide; config is
// placed 34 dip lower. The serial label is 44 dip narrower so it does not run under them.
mostCurrent._pnldevice.AddView((android.view.View)(mostCurrent._btnrefresh.getObject()),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12))-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (44))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (8)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (44)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (32)));
mostCurrent._pnldevice.AddView((android.view.View)(mostCurrent._btnconfig.getObject()),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12))-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (44))),(int) (anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (8))+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (34))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (44)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (32)));
mostCurrent._pnldevice.AddView((android.view.View)(mostCurrent._lblserial.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (44))),_lh);
_yy = (int) (_yy+_lh);
mostCurrent._pnldevice.AddView((android.view.View)(mostCurrent._lblfirmware.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),_lh);
_yy = (int) (_yy+_lh);
mostCurrent._pnldevice.AddView((android.view.View)(mostCurrent._lblhwrevision.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),_lh);
_yy = (int) (_yy+_lh);
mostCurrent._pnldevice.AddView((android.view.View)(mostCurrent._lblgeraetetyp.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),_lh);
// The server label takes the fifth row without advancing _yy.
mostCurrent._pnldevice.AddView((android.view.View)(mostCurrent._lblserver.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),(int) (_yy+_lh),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),_lh);
_setupcardin(mostCurrent._pnlroot,mostCurrent._pnlserver,_pad,_y,_w,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (140)));
_y = (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (152)));
mostCurrent._pnlserver.AddView((android.view.View)(mostCurrent._lblupdate.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (10)),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (28)));
mostCurrent._lblflash.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblflash.setText(BA.ObjectToCharSequence(""));
mostCurrent._lblflash.setTextSize((float) (11));
mostCurrent._lblflash.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (25),(int) (33),(int) (45)));
mostCurrent._lblflash.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
mostCurrent._pnlserver.AddView((android.view.View)(mostCurrent._lblflash.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (44)),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (18)));
mostCurrent._pbflash.Initialize(mostCurrent.activityBA,"");
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.False);
// setIndeterminate is wrapped because a failure here is recorded rather than stopping the layout.
try {
mostCurrent._pbflash.setIndeterminate(anywheresoftware.b4a.keywords.Common.False);
 } 
       catch (Exception e108) {
			processBA.setLastException(e108);};
mostCurrent._pnlserver.AddView((android.view.View)(mostCurrent._pbflash.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (66)),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (14)));
_setupcardin(mostCurrent._pnlroot,mostCurrent._pnllog,_pad,_y,_w,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (260)));
_y = (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (272)));
mostCurrent._pnllog.AddView((android.view.View)(mostCurrent._lbllogtitle.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (10)),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (20)));
mostCurrent._pnllog.AddView((android.view.View)(mostCurrent._edthistory.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (34)),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (214)));
mostCurrent._pnlroot.AddView((android.view.View)(mostCurrent._lblstatus.getObject()),_pad,_y,_w,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (42)));
_y = (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (54)));
// The scroll content is as tall as the stacked total, so the page scrolls when that exceeds the
// screen.
mostCurrent._sv.getPanel().setHeight(_y);
if (_firsttime) { 
_manager.Initialize();
_rxbb._initialize(processBA);
_payloadbb._initialize(processBA);
 };
_connected = anywheresoftware.b4a.keywords.Common.False;
_reading = anywheresoftware.b4a.keywords.Common.False;
_flashing = anywheresoftware.b4a.keywords.Common.False;
_autoscrollbottom = anywheresoftware.b4a.keywords.Common.False;
// Selection and pending device are reset to wrappers around null, which IsInitialized reports as
// no device.
_selecteddev = (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper(), (android.hardware.usb.UsbDevice)(anywheresoftware.b4a.keywords.Common.Null)));
_deviceserial = "";
_reconnectpending = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._reconnectt.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_pendingconnect = anywheresoftware.b4a.keywords.Common.False;
_pendingdev = (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper(), (android.hardware.usb.UsbDevice)(anywheresoftware.b4a.keywords.Common.Null)));
_dlfn = "";
_dlsavename = "";
_dltryserialfirst = anywheresoftware.b4a.keywords.Common.False;
_serialprobedone = anywheresoftware.b4a.keywords.Common.False;
_serialprobeinflight = anywheresoftware.b4a.keywords.Common.False;
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// Scans USB before the watch timer starts, so the main button reflects the devices attached now.
_populateusblist();
mostCurrent._usbwatcht.setEnabled(anywheresoftware.b4a.keywords.Common.True);
// The version check keeps _selfupdateinflight set, so the watch timer does nothing until its
// answer arrives.
_checkselfupdatefromserver();
return "";
}
/**
 * Releases the wake lock and stops USB polling while the screen is away. A read or flash still
 * running is driven by _t, which is not stopped here.
 */
public static String  _activity_pause(boolean _userclosed) throws Exception{
_pws.ReleaseKeepAlive();
mostCurrent._usbwatcht.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Runs the deferred refresh only when connected and idle, then repeats the version check. While an
 * update is required it returns before taking the wake lock and before restarting USB polling.
 */
public static String  _activity_resume() throws Exception{
if (_pendingrefreshafterconfig) { 
_pendingrefreshafterconfig = anywheresoftware.b4a.keywords.Common.False;
if (_connected && (_flashing==anywheresoftware.b4a.keywords.Common.False) && (_reading==anywheresoftware.b4a.keywords.Common.False) && (_reconnectpending==anywheresoftware.b4a.keywords.Common.False)) { 
_logline("Auto-Refresh nach EEPROM-Write…");
_btnrefresh_click();
 };
 };
_checkselfupdatefromserver();
if (_selfupdaterequired) { 
if (true) return "";};
_pws.KeepAlive(processBA,anywheresoftware.b4a.keywords.Common.True);
_populateusblist();
mostCurrent._usbwatcht.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
public static String  _applyinfolabel(anywheresoftware.b4a.objects.LabelWrapper _lb) throws Exception{
_lb.setTextSize((float) (12));
_lb.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (25),(int) (33),(int) (45)));
return "";
}
/**
 * Makes the same decision as the selfver branch of _jobdone. A server code above the installed
 * version code locks the update screen; otherwise buttons are restored to fit the connection
 * state.
 */
public static String  _applyselfupdatedecision(int _server) throws Exception{
if (_server>anywheresoftware.b4a.keywords.Common.Application.getVersionCode()) { 
_selfupdaterequired = anywheresoftware.b4a.keywords.Common.True;
_forceselfupdateui(anywheresoftware.b4a.keywords.Common.False);
 }else {
_selfupdaterequired = anywheresoftware.b4a.keywords.Common.False;
if (_connected==anywheresoftware.b4a.keywords.Common.False && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
_setmainbuttondisconnected();
 };
if (_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
if (_connected==anywheresoftware.b4a.keywords.Common.False && _flashing==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnmain.setEnabled((_selecteddev.IsInitialized()));
 };
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence((_connected?"Verbunden.":"Bereit.")));
 };
return "";
}
/**
 * Each tick flips visibility, so the notice is shown for 450 ms and hidden for the next 450 ms.
 */
public static String  _blinkt_tick() throws Exception{
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.Not(mostCurrent._lblupdate.getVisible()));
return "";
}
/**
 * Opens the EEPROM editor only when the app is current, the device is connected and idle, and a
 * complete checksum-valid dump is held in _lasteeprom.
 */
public static String  _btnconfig_click() throws Exception{
if (_selfupdaterequired) { 
_forceselfupdateui(anywheresoftware.b4a.keywords.Common.True);return "";};
if (_selfupdateinflight) { 
if (true) return "";};
if (_connected==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
if (_flashing || _reading || _reconnectpending) { 
if (true) return "";};
if (_lasteeprom== null || _lasteeprom.length!=_payload_len) { 
anywheresoftware.b4a.keywords.Common.Msgbox(BA.ObjectToCharSequence("Keine EEPROM-Daten vorhanden."),BA.ObjectToCharSequence("Config"),mostCurrent.activityBA);
if (true) return "";
 };
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(configactivity.getObject()));
return "";
}
/**
 * The main button has three roles chosen by state. With an update required it shows the install
 * prompt. When disconnected it connects, first asking for USB permission if needed. When connected
 * it starts the standard firmware download. The connect path leaves _connected false, so the
 * download branch cannot run on the same tap.
 */
public static String  _btnmain_click() throws Exception{
anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _dev = null;
boolean _keepmode = false;
if (_selfupdaterequired) { 
_forceselfupdateui(anywheresoftware.b4a.keywords.Common.True);
if (true) return "";
 };
if (_selfupdateinflight) { 
if (true) return "";};
if (_connected==anywheresoftware.b4a.keywords.Common.False && _flashing==anywheresoftware.b4a.keywords.Common.False) { 
if (_selecteddev.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
_logline("Kein USB-Gerät ausgewählt/gefunden.");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Kein USB-Gerät."));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
_dev = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper();
_dev = _selecteddev;
// Without permission the connect is parked in _pendingconnect and _pendingdev, and
// _manager_permissionresult finishes it.
if (_manager.HasPermission(_dev.getObject())==anywheresoftware.b4a.keywords.Common.False) { 
_pendingconnect = anywheresoftware.b4a.keywords.Common.True;
_pendingdev = _dev;
_manager.RequestPermission(_dev.getObject());
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB-Permission anfordern…"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_connected = anywheresoftware.b4a.keywords.Common.False;
_stopblink();
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence(""));
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER -"));
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_deviceserial = "";
mostCurrent._lblserial.setText(BA.ObjectToCharSequence("SERIENNUMMER -"));
mostCurrent._lblfirmware.setText(BA.ObjectToCharSequence("FIRMWARE V-"));
mostCurrent._lblhwrevision.setText(BA.ObjectToCharSequence("HWREVISION -"));
mostCurrent._lblgeraetetyp.setText(BA.ObjectToCharSequence("GERAETETYP -"));
mostCurrent._lblflash.setText(BA.ObjectToCharSequence(""));
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.False);
_keepmode = anywheresoftware.b4a.keywords.Common.False;
// The log is cleared and kept at the top while connecting.
_clearlogkeepmode(_keepmode);
_logline("Verbinde…");
_startread(_dev);
 };
if (_connected && _flashing==anywheresoftware.b4a.keywords.Common.False) { 
// A disabled button, for example after the firmware was reported current, makes the tap do
// nothing.
if (mostCurrent._btnmain.getEnabled()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Download läuft…"));
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
// The log switches to auto-scroll so download and flash progress always show the newest line.
_clearlogkeepmode(anywheresoftware.b4a.keywords.Common.True);
_logline("Firmware-Download startet…");
_startnormalfirmwaredownload();
 };
return "";
}
/**
 * Repeats the server checks after connect without touching USB. It first returns on any busy
 * state. When the device runs bridge firmware it offers the bridge screen; Ja leaves this screen.
 * Otherwise it restarts the serial-specific probe, which continues into the standard version
 * check.
 */
public static String  _btnrefresh_click() throws Exception{
int _ans = 0;
if (_selfupdaterequired) { 
_forceselfupdateui(anywheresoftware.b4a.keywords.Common.True);
if (true) return "";
 };
if (_selfupdateinflight) { 
if (true) return "";};
if (_connected==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
if (_flashing || _reading || _reconnectpending) { 
if (true) return "";};
if (_refreshbusy) { 
if (true) return "";};
if (_serialprobeinflight) { 
if (true) return "";};
if (_devicefwid==_fwid_start_bridge) { 
_ans = anywheresoftware.b4a.keywords.Common.Msgbox2(BA.ObjectToCharSequence("SOLL DIE CAN BRDIGE JETZT GESTARTET WERDEN?"),BA.ObjectToCharSequence("BRIDGE-FIRMWARE GEFUNDEN.\n\nSoll die CAN-BUS-Bridge jetzt gestartet werden?"),"Ja","","Nein",(android.graphics.Bitmap)(anywheresoftware.b4a.keywords.Common.Null),mostCurrent.activityBA);
if (_ans==anywheresoftware.b4a.keywords.Common.DialogResponse.POSITIVE) { 
_logline("User-Auswahl: CAN-BUS-Bridge starten (Refresh).");
_launchcanbridge(_deviceserial);
if (true) return "";
 }else {
_logline("User-Auswahl: Bridge nicht starten (Refresh).");
 };
 };
_refreshbusy = anywheresoftware.b4a.keywords.Common.True;
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_stopblink();
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence(""));
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER -"));
mostCurrent._lblflash.setText(BA.ObjectToCharSequence(""));
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.False);
_autoscrollbottom = anywheresoftware.b4a.keywords.Common.False;
_logline("Manuell: prüfe Spezialfirmware + Server…");
// Both probe flags are cleared because the probe returns at once while either is set.
_serialprobedone = anywheresoftware.b4a.keywords.Common.False;
_serialprobeinflight = anywheresoftware.b4a.keywords.Common.False;
_startserialfirmwareprobeafterconnect();
return "";
}
/**
 * Returns two uppercase hex digits. Masking with 0xFF turns negative bytes positive: -1 gives FF
 * and 10 gives 0A.
 */
public static String  _bytetohex(byte _b) throws Exception{
String _h = "";
_h = anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_b,(int) (0xff))).toUpperCase();
if (_h.length()==1) { 
_h = "0"+_h;};
return _h;
}
// Complement of the block index up to the next multiple of 255, as expected by the bootloader.
public static int  _calcbcsum1(int _idx1based) throws Exception{
// Each group of 255 blocks counts down from 254 to 0: index 1 gives 254, 255 gives 0, 256 gives
// 254 again, 510 gives 0. Past 1275 the rule is computed: for 1276, groups = floor(1275/255) = 5
// and 255 - 1276 + 5*255 = 254.
int _res = 0;
if (_idx1based<=255) { 
_res = (int) (255-_idx1based);
 }else if(_idx1based<=510) { 
_res = (int) (510-_idx1based);
 }else if(_idx1based<=765) { 
_res = (int) (765-_idx1based);
 }else if(_idx1based<=1020) { 
_res = (int) (1020-_idx1based);
 }else if(_idx1based<=1275) { 
_res = (int) (1275-_idx1based);
 }else {
double _groups = anywheresoftware.b4a.keywords.Common.Floor((_idx1based-1)/(double)255);
double _modpart = 255-_idx1based+(_groups*255);
_res = (int) (_modpart);
 };
return anywheresoftware.b4a.keywords.Common.Bit.And(_res,(int) (0xff));
}
/**
 * Rounds x/y up for positive values. 1000/128 gives 1127/128 = 8.8, cut to 8 blocks; 1024 also
 * gives 8 and 1025 gives 9.
 */
public static int  _ceildiv(int _x,int _y) throws Exception{
return (int) ((_x+_y-1)/(double)_y);
}
/**
 * Starts the app version check unless one is already running. If an update is already known to be
 * required, it only reapplies the locked UI. Buttons stay off until _jobdone handles the selfver
 * job. The timestamp query and no-cache headers stop caches from returning an old version file.
 */
public static String  _checkselfupdatefromserver() throws Exception{
String _url = "";
httpjob _j = null;
if (_selfupdateinflight) { 
if (true) return "";};
if (_selfupdaterequired) { 
_forceselfupdateui(anywheresoftware.b4a.keywords.Common.False);
if (true) return "";
 };
_selfupdateinflight = anywheresoftware.b4a.keywords.Common.True;
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Prüfe App-Version…"));
_url = _base_url+_self_ver_fn+"?t="+BA.NumberToString(anywheresoftware.b4a.keywords.DateTime.getNow());
_j = new httpjob();
_j._initialize(processBA,"selfver",main.getObject());
_j._download2(_url,new String[]{"Accept-Encoding","identity","Cache-Control","no-cache","Pragma","no-cache"});
return "";
}
/**
 * Empties the log and sets its scroll mode for the lines that follow.
 */
public static String  _clearlogkeepmode(boolean _scrollbottom) throws Exception{
_autoscrollbottom = _scrollbottom;
mostCurrent._edthistory.setText(BA.ObjectToCharSequence(""));
if (_autoscrollbottom) { 
_scrolllogtobottom();
 }else {
_setlogcursortop();
 };
return "";
}
public static String  _dbg(String _s) throws Exception{
// Debug output goes to the system log with the time in front, and only when _debug is set.
if (_debug==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
anywheresoftware.b4a.keywords.Common.LogImpl("03997698",anywheresoftware.b4a.keywords.DateTime.Time(anywheresoftware.b4a.keywords.DateTime.getNow())+" | "+_s,0);
return "";
}
/**
 * Logs at most _hex_dump_max (64) bytes as spaced hex but reports the full length. A 517-byte
 * chunk appears as "RX (517): " followed by 64 byte pairs.
 */
public static String  _dbghex(String _tag,byte[] _data1) throws Exception{
int _n = 0;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
int _i = 0;
if (_debug==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
if (_data1== null || _data1.length==0) { 
_dbg(_tag+": <empty>");
if (true) return "";
 };
_n = _data1.length;
if (_n>_hex_dump_max) { 
_n = _hex_dump_max;};
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
{
final int step13 = 1;
final int limit13 = (int) (_n-1);
for (_i = (int) (0) ; (step13 > 0 && _i <= limit13) || (step13 < 0 && _i >= limit13); _i = ((int)(0 + _i + step13)) ) {
_sb.Append(_bytetohex(_data1[_i])).Append(" ");
 }
};
_dbg(_tag+" ("+BA.NumberToString(_data1.length)+"): "+_sb.ToString().trim());
return "";
}
/**
 * Requests CAN_QUERYCHANGELOG_<hwrev>_<type>.txt. On success _handlejobchg puts its text into the
 * log.
 */
public static String  _fetchchangelog(int _hwrev1,int _geraetetyp) throws Exception{
String _fn = "";
String _url = "";
httpjob _c = null;
_fn = "CAN_QUERYCHANGELOG_"+BA.NumberToString(_hwrev1)+"_"+BA.NumberToString(_geraetetyp)+".txt";
_url = _base_url+_fn;
_logline("Changelog laden…");
_c = new httpjob();
_c._initialize(processBA,"chg",main.getObject());
_c._download(_url);
return "";
}
/**
 * Requests CAN_QUERY_<hwrev>_<type>.txt for the standard version. The update notice and flash
 * progress are cleared first, and _handlejobver decides whether an update is offered.
 */
public static String  _fetchserverinfo(int _hwrev1,int _geraetetyp,int _fwid) throws Exception{
String _fn = "";
String _url = "";
httpjob _j = null;
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER lade…"));
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.False);
_stopblink();
mostCurrent._lblflash.setText(BA.ObjectToCharSequence(""));
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.False);
_autoscrollbottom = anywheresoftware.b4a.keywords.Common.False;
_logline("Server prüfen…");
_fn = "CAN_QUERY_"+BA.NumberToString(_hwrev1)+"_"+BA.NumberToString(_geraetetyp)+".txt";
_url = _base_url+_fn;
_j = new httpjob();
_j._initialize(processBA,"ver",main.getObject());
_j._download(_url);
return "";
}
/**
 * Returns the index of the first byte equal to v, compared as unsigned, or -1. An empty builder
 * also gives -1.
 */
public static int  _findbyteinbuilder(b4xbytesbuilder _bb,int _v) throws Exception{
byte[] _a = null;
int _i = 0;
if (_bb._getlength()<=0) { 
if (true) return (int) (-1);};
_a = _bb._toarray();
{
final int step3 = 1;
final int limit3 = (int) (_a.length-1);
for (_i = (int) (0) ; (step3 > 0 && _i <= limit3) || (step3 < 0 && _i >= limit3); _i = ((int)(0 + _i + step3)) ) {
if (anywheresoftware.b4a.keywords.Common.Bit.And(_a[_i],(int) (0xff))==_v) { 
if (true) return _i;};
 }
};
return (int) (-1);
}
/**
 * Runs once at least _payload_len bytes are collected; only the first _payload_len are checked. On
 * success the port stays open for a later flash, the read loop stops and the serial-specific probe
 * begins, unless the user chooses the bridge. On checksum failure the handshake restarts with
 * empty buffers until _max_tries; then the port is closed.
 */
public static String  _finishifvalid() throws Exception{
int _ans = 0;
if (_handlepayload(_payloadbb._subarray2((int) (0),_payload_len))) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbunden."));
_logline("Verbunden.");
_connected = anywheresoftware.b4a.keywords.Common.True;
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (_devicefwid==_fwid_start_bridge) { 
_ans = anywheresoftware.b4a.keywords.Common.Msgbox2(BA.ObjectToCharSequence("SOLL DIE CAN BRDIGE JETZT GESTARTET WERDEN?"),BA.ObjectToCharSequence("BRIDGE-FIRMWARE GEFUNDEN.\n\nSoll die CAN-BUS-Bridge jetzt gestartet werden?"),"Ja","","Nein",(android.graphics.Bitmap)(anywheresoftware.b4a.keywords.Common.Null),mostCurrent.activityBA);
if (_ans==anywheresoftware.b4a.keywords.Common.DialogResponse.POSITIVE) { 
_logline("User-Auswahl: CAN-BUS-Bridge starten.");
_launchcanbridge(_deviceserial);
if (true) return "";
 }else {
_logline("User-Auswahl: Bridge nicht starten.");
 };
 };
// The main button stays off until the server answer shows whether an update is available.
_setmainbuttonconnected(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_reading = anywheresoftware.b4a.keywords.Common.False;
_stage = (int) (0);
_serialprobedone = anywheresoftware.b4a.keywords.Common.False;
_serialprobeinflight = anywheresoftware.b4a.keywords.Common.False;
_startserialfirmwareprobeafterconnect();
 }else {
// With _max_tries at 5, failed attempts 1 to 4 each restart the handshake; a fifth failure ends
// the read.
if (_tryno<_max_tries) { 
_tryno = (int) (_tryno+1);
_stage = (int) (1);
_rxbb._initialize(processBA);
_payloadbb._initialize(processBA);
_sendtwoc8();
 }else {
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Checksum Fehler"));
_logline("Checksum Fehler.");
_stopread(anywheresoftware.b4a.keywords.Common.True);
if (_reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
_setmainbuttondisconnected();};
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
 };
 };
return "";
}
/**
 * Ends a flash, whether the EOT ACK arrived or its timeout ran out. The port is closed because the
 * controller resets; device info is cleared and reconnectT reconnects after 3 s.
 */
public static String  _flashdone() throws Exception{
_flashing = anywheresoftware.b4a.keywords.Common.False;
_flashstage = (int) (0);
_logline("Erfolgreich geflasht! (Controller resetet jetzt)");
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence("WARTEN AUF NEUSTART..."));
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Flash erfolgreich."));
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Flashen erfolgreich – Verbinde neu, bitte warten!"));
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.False);
_stopblink();
_connected = anywheresoftware.b4a.keywords.Common.False;
try {
if (_usb.IsInitialized()) { 
_usb.Close();};
 } 
       catch (Exception e22) {
			processBA.setLastException(e22);};
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER -"));
_deviceserial = "";
mostCurrent._lblserial.setText(BA.ObjectToCharSequence("SERIENNUMMER -"));
mostCurrent._lblfirmware.setText(BA.ObjectToCharSequence("FIRMWARE V-"));
mostCurrent._lblhwrevision.setText(BA.ObjectToCharSequence("HWREVISION -"));
mostCurrent._lblgeraetetyp.setText(BA.ObjectToCharSequence("GERAETETYP -"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_reconnectpending = anywheresoftware.b4a.keywords.Common.True;
mostCurrent._reconnectt.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Locks the UI in update mode: refresh and config are off, and the main button stays on as the
 * installer button. With dialog set it asks the user; Download opens the APK link with an
 * ACTION_VIEW intent, leaving download and install to whatever handles the link.
 */
public static String  _forceselfupdateui(boolean _dialog) throws Exception{
int _ans = 0;
anywheresoftware.b4a.objects.IntentWrapper _it = null;
_selfupdaterequired = anywheresoftware.b4a.keywords.Common.True;
_selfupdateinflight = anywheresoftware.b4a.keywords.Common.False;
// _stopblink leaves the label visible, so the notice cannot stay hidden after a blink cycle.
_stopblink();
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._lblupdate.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.Red);
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence("APP-UPDATE ERFORDERLICH"));
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER -"));
mostCurrent._lblflash.setText(BA.ObjectToCharSequence(""));
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnmain.setText(BA.ObjectToCharSequence("UPDATE INSTALLIEREN"));
_styleupdatebutton(mostCurrent._btnmain);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Neue Version muss installiert werden."));
if (_dialog) { 
_ans = anywheresoftware.b4a.keywords.Common.Msgbox2(BA.ObjectToCharSequence("Diese App-Version ist veraltet und muss aktualisiert werden.\n\nBitte lade die neue Version herunter und installiere sie.\nNach der Installation App erneut öffnen."),BA.ObjectToCharSequence("Update erforderlich"),"Download","","Abbrechen",(android.graphics.Bitmap)(anywheresoftware.b4a.keywords.Common.Null),mostCurrent.activityBA);
if (_ans==anywheresoftware.b4a.keywords.Common.DialogResponse.POSITIVE) { 
_it = new anywheresoftware.b4a.objects.IntentWrapper();
_it.Initialize(_it.ACTION_VIEW,_self_apk_url);
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(_it.getObject()));
 };
 };
return "";
}
/**
 * Creates fresh view and timer wrappers for each new activity instance. It runs before
 * activity_create, which initializes and places them. It also sets the watch interval and
 * auto-connect used by the watch timer.
 */
public static String  _globals() throws Exception{
mostCurrent._sv = new anywheresoftware.b4a.objects.ScrollViewWrapper();
mostCurrent._pnlroot = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._btnmain = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._lblstatus = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblserial = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblfirmware = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblhwrevision = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblgeraetetyp = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblserver = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblupdate = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._btnrefresh = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._btnconfig = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._edthistory = new anywheresoftware.b4a.objects.EditTextWrapper();
mostCurrent._pnlusb = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._pnldevice = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._pnlserver = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._pnllog = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._lbllogtitle = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._pbflash = new anywheresoftware.b4a.objects.ProgressBarWrapper();
mostCurrent._lblflash = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._t = new anywheresoftware.b4a.objects.Timer();
mostCurrent._reconnectt = new anywheresoftware.b4a.objects.Timer();
mostCurrent._usbwatcht = new anywheresoftware.b4a.objects.Timer();
_lastusbpresent = anywheresoftware.b4a.keywords.Common.False;
_usb_watch_interval_ms = (long) (800);
_auto_connect = anywheresoftware.b4a.keywords.Common.True;
return "";
}
/**
 * Passes each received byte, unsigned, to the flash state machine. Each byte is judged against the
 * stage at that moment, so one chunk can advance several steps: an echo followed by NAK in the
 * same chunk already sends the first frame. Bytes not expected in the current stage are ignored.
 * Stage 3 accepts nothing because sending a frame moves straight to 4.
 */
public static String  _handleflashrx(byte[] _data1) throws Exception{
int _v = 0;
int _i = 0;
{
final int step1 = 1;
final int limit1 = (int) (_data1.length-1);
for (_i = (int) (0) ; (step1 > 0 && _i <= limit1) || (step1 < 0 && _i >= limit1); _i = ((int)(0 + _i + step1)) ) {
_v = anywheresoftware.b4a.keywords.Common.Bit.And(_data1[_i],(int) (0xff));
switch (_flashstage) {
case 1: {
// Stage 1 leaves only on the echo; the timer keeps sending wake-up bytes until then.
if (_v==_init123) { 
_logline("Controllerreset empfangen (0x7B)");
_dbg("FLASH: got echo 0x7B -> wait NAK");
_flashstage = (int) (2);
_flashstartms = anywheresoftware.b4a.keywords.DateTime.getNow();
 };
if (true) break;
 }
case 2: {
if (_v==_nak) { 
_logline("Handshake abgeschlossen (NAK)");
_dbg("FLASH: got NAK -> start blocks");
_flashstage = (int) (3);
_flashstartms = anywheresoftware.b4a.keywords.DateTime.getNow();
_flashretry = (int) (0);
_sendnextblock();
 };
if (true) break;
 }
case 4: {
if (_v==_ack) { 
if (_ui_verbose) { 
_logline("ACK");};
_dbg("FLASH: ACK for block "+BA.NumberToString(_flashblock));
// An ACK clears the retry count, so the limit applies to consecutive NAKs for one block.
_flashretry = (int) (0);
_flashstage = (int) (3);
_flashstartms = anywheresoftware.b4a.keywords.DateTime.getNow();
_sendnextblock();
 }else if(_v==_nak) { 
if (_ui_verbose) { 
_logline("NAK");};
_dbg("FLASH: NAK for block "+BA.NumberToString(_flashblock)+" retry="+BA.NumberToString(_flashretry));
_flashretry = (int) (_flashretry+1);
// With _flash_max_retry at 10, ten NAKs each trigger a resend and the eleventh aborts.
if (_flashretry>_flash_max_retry) { 
_logline("Retry error! Abbruch.");
_abortflash();
if (true) return "";
 }else {
_logline("Sende Block erneut… Retry "+BA.NumberToString(_flashretry)+"/"+BA.NumberToString(_flash_max_retry));
_resendcurrentblock();
 };
 };
if (true) break;
 }
case 5: {
// After EOT only an ACK counts; the timer ends the wait otherwise.
if (_v==_ack) { 
_logline("ACK (EOT)");
_flashdone();
 };
if (true) break;
 }
}
;
 }
};
return "";
}
/**
 * The changelog text replaces the whole log, which is left at the top so it reads from the start.
 */
public static String  _handlejobchg(httpjob _j) throws Exception{
String _txt = "";
_txt = _j._getstring();
_j._release();
_autoscrollbottom = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._edthistory.setText(BA.ObjectToCharSequence(_txt));
_setlogcursortop();
return "";
}
/**
 * Saves a firmware response to internal storage and resumes with Range requests while the file is
 * shorter than the size reported first. Example: 40000 expected and 30000 saved leads to a request
 * for bytes=30000- as attempt 2. Once the size matches, or when no size is known, flashing starts.
 */
public static String  _handlejobfw(httpjob _j) throws Exception{
boolean _append = false;
anywheresoftware.b4a.objects.streams.File.InputStreamWrapper _in = null;
anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = null;
long _sz = 0L;
anywheresoftware.b4a.objects.collections.Map _h = null;
anywheresoftware.b4a.objects.collections.Map _h2 = null;
String _url = "";
httpjob _j2 = null;
// _expectedfwsize is -1 when a download starts, so only the first response sets it.
if (_expectedfwsize<=0) { 
try {
_h = new anywheresoftware.b4a.objects.collections.Map();
_h = _j._response.GetHeaders();
if (_h.ContainsKey((Object)("Content-Length"))) { 
_expectedfwsize = BA.ObjectToLongNumber(_h.Get((Object)("Content-Length")));
_logline("HTTP Content-Length: "+BA.NumberToString(_expectedfwsize)+" Bytes");
 };
 } 
       catch (Exception e7) {
			processBA.setLastException(e7);};
 };
_append = anywheresoftware.b4a.keywords.Common.False;
try {
_h2 = new anywheresoftware.b4a.objects.collections.Map();
_h2 = _j._response.GetHeaders();
// Append mode only when the response carries Content-Range. A full response that ignored the Range
// header therefore overwrites the file instead of doubling it.
_append = _h2.ContainsKey((Object)("Content-Range"));
 } 
       catch (Exception e13) {
			processBA.setLastException(e13);};
_in = new anywheresoftware.b4a.objects.streams.File.InputStreamWrapper();
_in = _j._getinputstream();
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
_out = anywheresoftware.b4a.keywords.Common.File.OpenOutput(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),_dlsavename,_append);
anywheresoftware.b4a.keywords.Common.File.Copy2((java.io.InputStream)(_in.getObject()),(java.io.OutputStream)(_out.getObject()));
_out.Close();
_in.Close();
_j._release();
_sz = anywheresoftware.b4a.keywords.Common.File.Size(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),_dlsavename);
_logline("Firmware gespeichert: "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_dlsavename))+" ("+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_sz))+" Bytes) append="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_append)));
// With no Content-Length the size check is skipped and whatever arrived is flashed.
if (_expectedfwsize>0 && _sz<_expectedfwsize) { 
// The counter starts at 1 and the limit is 10, so up to nine resume requests follow the first one.
if (_fwdltry>=_fw_dl_max_try) { 
_logline("ABBRUCH: Download bleibt unvollständig nach "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_fwdltry))+" Versuchen. erwartet="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_expectedfwsize))+" ist="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_sz)));
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Download unvollständig"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnrefresh.setEnabled((_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False));
mostCurrent._btnconfig.setEnabled(mostCurrent._btnrefresh.getEnabled());
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
_fwdltry = (int) (_fwdltry+1);
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Download unvollständig – Resume "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_fwdltry))+"/"+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_fw_dl_max_try))));
_logline("Resume: bytes="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_sz))+"- (erwartet="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_expectedfwsize))+")");
_url = _base_url+_dlfn+"?t="+BA.NumberToString(anywheresoftware.b4a.keywords.DateTime.getNow())+"&r="+BA.NumberToString(_fwdltry);
_j2 = new httpjob();
// The job name stays snfw or fw, so failure messages and the log text before flashing match the
// kind of image.
_j2._initialize(processBA,(_dltryserialfirst?"snfw":"fw"),main.getObject());
_j2._download2(_url,new String[]{"Accept-Encoding","identity","Cache-Control","no-cache","Pragma","no-cache","Range","bytes="+BA.NumberToString(_sz)+"-"});
if (true) return "";
 };
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Firmware heruntergeladen."));
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence("FIRMWAREUPDATE LÄUFT..."));
if (_dltryserialfirst) { 
_logline("Installiere Spezialfirmware: "+_dlsavename);
 }else {
_logline("Installiere Standard-Firmware: "+_dlsavename);
 };
_startflash(_dlsavename);
return "";
}
/**
 * Reads the first line of the server file as "id,version"; "42,1.7" gives ID 42 and version 1.7.
 * An equal ID shows "current" in green without a changelog. A higher ID blinks a red notice,
 * enables the update button and loads the changelog. A lower ID shows "current" in black and also
 * loads the changelog. Fewer than two fields is reported as a format error.
 */
public static String  _handlejobver(httpjob _j) throws Exception{
String _txt = "";
String _line = "";
String[] _parts = null;
int _id = 0;
String _ver = "";
_txt = _j._getstring();
_j._release();
_line = _txt.trim();
if (_line.contains(anywheresoftware.b4a.keywords.Common.CRLF)) { 
// Only the text before the first line break is parsed.
_line = _line.substring((int) (0),_line.indexOf(anywheresoftware.b4a.keywords.Common.CRLF)).trim();};
_parts = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_line);
if (_parts.length<2) { 
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER Formatfehler"));
_logline("Server-Antwort Formatfehler: "+_line);
_setmainbuttonconnected(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._btnrefresh.setEnabled((_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False));
mostCurrent._btnconfig.setEnabled(mostCurrent._btnrefresh.getEnabled());
if (true) return "";
 };
// The ID is parsed as a double and truncated, so "42.0" also gives 42.
_id = (int) (Double.parseDouble(_parts[(int) (0)].trim()));
_ver = _parts[(int) (1)].trim();
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER "+_ver+" (ID "+BA.NumberToString(_id)+")"));
_logline("Server: ID="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_id))+", Version="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_ver)));
if (_id==_devicefwid) { 
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._lblupdate.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (0),(int) (130),(int) (0)));
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence("FIRMWARE IST AKTUELL"));
_stopblink();
_setmainbuttonconnected(anywheresoftware.b4a.keywords.Common.False);
 }else if(_id>_devicefwid) { 
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._lblupdate.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.Red);
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence("NEUE FIRMWARE VERFÜGBAR"));
_startblink();
_setmainbuttonconnected(anywheresoftware.b4a.keywords.Common.True);
_fetchchangelog(_hwrev,_devicetype);
 }else {
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._lblupdate.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.Black);
mostCurrent._lblupdate.setText(BA.ObjectToCharSequence("FIRMWARE IST AKTUELL"));
_stopblink();
_setmainbuttonconnected(anywheresoftware.b4a.keywords.Common.False);
_fetchchangelog(_hwrev,_devicetype);
 };
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._btnrefresh.setEnabled((_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False));
mostCurrent._btnconfig.setEnabled(mostCurrent._btnrefresh.getEnabled());
return "";
}
/**
 * Checks and decodes one dump: the 8-bit sum of bytes 0–515 must equal byte 516. Fields come from
 * fixed offsets: the serial from bytes 496–499 as hex pairs joined by "-" (12, AB, 00, 7F gives
 * 12-AB-00-7F), hardware revision from byte 500, device type from byte 501, firmware ID from
 * 512–513. The whole array is kept for the config screen.
 */
public static boolean  _handlepayload(byte[] _p) throws Exception{
int _sum = 0;
int _i = 0;
int _dev = 0;
String _serial = "";
if (_p.length!=_payload_len) { 
if (true) return anywheresoftware.b4a.keywords.Common.False;};
_sum = (int) (0);
{
final int step3 = 1;
final int limit3 = (int) (_payload_len-2);
for (_i = (int) (0) ; (step3 > 0 && _i <= limit3) || (step3 < 0 && _i >= limit3); _i = ((int)(0 + _i + step3)) ) {
_sum = (int) (_sum+anywheresoftware.b4a.keywords.Common.Bit.And(_p[_i],(int) (0xff)));
// The sum stays within 0..255 by subtracting 256 after each overflow. Each added byte is at most
// 255, so one subtraction is enough.
if (_sum>255) { 
_sum = (int) (_sum-256);};
 }
};
_dev = anywheresoftware.b4a.keywords.Common.Bit.And(_p[(int) (_payload_len-1)],(int) (0xff));
if (_sum!=_dev) { 
_logline("CKS mismatch local="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_sum))+" dev="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_dev)));
if (true) return anywheresoftware.b4a.keywords.Common.False;
 };
_serial = _bytetohex(_p[(int) (496)])+"-"+_bytetohex(_p[(int) (497)])+"-"+_bytetohex(_p[(int) (498)])+"-"+_bytetohex(_p[(int) (499)]);
_deviceserial = _serial;
mostCurrent._lblserial.setText(BA.ObjectToCharSequence("SERIENNUMMER "+_serial));
_devicefwid = _makeword(_p[(int) (512)],_p[(int) (513)]);
mostCurrent._lblfirmware.setText(BA.ObjectToCharSequence("FIRMWARE V"+BA.NumberToString(_devicefwid)));
_devicetype = anywheresoftware.b4a.keywords.Common.Bit.And(_p[(int) (501)],(int) (0xff));
_hwrev = anywheresoftware.b4a.keywords.Common.Bit.And(_p[(int) (500)],(int) (0xff));
mostCurrent._lblgeraetetyp.setText(BA.ObjectToCharSequence("GERAETETYP "+BA.NumberToString(_devicetype)));
mostCurrent._lblhwrevision.setText(BA.ObjectToCharSequence("HWREVISION "+BA.NumberToString(_hwrev)));
_lasteeprom = _p;
_logline("EEPROM OK | SN="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_serial))+" | FW="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_devicefwid))+" | HWREV="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_hwrev))+" | TYP="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_devicetype)));
return anywheresoftware.b4a.keywords.Common.True;
}
/**
 * Single completion handler for all HTTP jobs, chosen by job name. selfver and snprobe are handled
 * first, whether they succeeded or not. For the other jobs, a failure resets the matching labels
 * and buttons, and a success of ver, chg, fw or snfw goes to its handler.
 */
public static String  _jobdone(httpjob _j) throws Exception{
String _txt = "";
int _ans = 0;
int _server = 0;
if ((_j._jobname).equals("selfver")) { 
_selfupdateinflight = anywheresoftware.b4a.keywords.Common.False;
// A failed version check does not force an update. The UI goes back to the state that fits the
// current connection.
if (_j._success==anywheresoftware.b4a.keywords.Common.False) { 
_logline("App-Version konnte nicht geprüft werden (Server nicht erreichbar).");
_j._release();
if (_selfupdaterequired) { 
_forceselfupdateui(anywheresoftware.b4a.keywords.Common.False);
 }else {
if (_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
if (_connected==anywheresoftware.b4a.keywords.Common.False && _flashing==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnmain.setEnabled((_selecteddev.IsInitialized()));
 };
 };
if (true) return "";
 };
_txt = _j._getstring();
_j._release();
_server = _parseversioncode(_txt);
_logline("Updater-Version Server="+BA.NumberToString(_server)+" Lokal="+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Application.getVersionCode()));
if (_server>anywheresoftware.b4a.keywords.Common.Application.getVersionCode()) { 
_selfupdaterequired = anywheresoftware.b4a.keywords.Common.True;
_forceselfupdateui(anywheresoftware.b4a.keywords.Common.False);
 }else {
_selfupdaterequired = anywheresoftware.b4a.keywords.Common.False;
if (_connected==anywheresoftware.b4a.keywords.Common.False && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
_setmainbuttondisconnected();
 };
if (_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
if (_connected==anywheresoftware.b4a.keywords.Common.False && _flashing==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnmain.setEnabled((_selecteddev.IsInitialized()));
 };
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence((_connected?"Verbunden.":"Bereit.")));
 };
if (true) return "";
 };
if ((_j._jobname).equals("snprobe")) { 
_serialprobeinflight = anywheresoftware.b4a.keywords.Common.False;
_serialprobedone = anywheresoftware.b4a.keywords.Common.True;
// For the probe, any failure, a missing file included, means there is no serial-specific image,
// and the normal server check follows.
if (_j._success==anywheresoftware.b4a.keywords.Common.False) { 
_logline("Keine Spezialfirmware gefunden -> normaler Server-Check.");
_j._release();
_fetchserverinfo(_hwrev,_devicetype,_devicefwid);
if (true) return "";
 };
_j._release();
_logline("BENUTZERDEFINIERTE FIRMWARE GEFUNDEN: "+_deviceserial+".bin");
_autoscrollbottom = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._edthistory.setText(BA.ObjectToCharSequence("Benutzerdefinierte Firmware gefunden:\n"+_deviceserial+".bin\n\nSoll diese Spezialfirmware installiert werden?"));
_setlogcursortop();
// Msgbox2 waits for the answer; Nein continues with the normal version check.
_ans = anywheresoftware.b4a.keywords.Common.Msgbox2(BA.ObjectToCharSequence("Soll diese jetzt in das Gerät geflashed werden?"),BA.ObjectToCharSequence("Für diese Seriennummer ist eine Spezialfirmware vorhanden:\n"+_deviceserial+".bin\n\nSoll diese installiert werden?\n(Nein = normal prüfen / Standard-Firmware)"),"Ja","","Nein",(android.graphics.Bitmap)(anywheresoftware.b4a.keywords.Common.Null),mostCurrent.activityBA);
if (_ans==anywheresoftware.b4a.keywords.Common.DialogResponse.POSITIVE) { 
_logline("User-Auswahl: Spezialfirmware installieren.");
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Download Spezialfirmware…"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_startserialfirmwaredownloadfull();
 }else {
_logline("User-Auswahl: Keine Spezialfirmware -> normaler Server-Check.");
_fetchserverinfo(_hwrev,_devicetype,_devicefwid);
 };
if (true) return "";
 };
// For other failed jobs, the version and download failures update their labels. Refresh and config
// come back when connected and idle, and the main button while connected, so a download can be
// tried again.
if (_j._success==anywheresoftware.b4a.keywords.Common.False) { 
if ((_j._jobname).equals("ver")) { 
mostCurrent._lblserver.setText(BA.ObjectToCharSequence("SERVER Fehler"));};
if ((_j._jobname).equals("fw")) { 
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Download fehlgeschlagen"));
_setmainbuttonconnected(anywheresoftware.b4a.keywords.Common.False);
 };
if ((_j._jobname).equals("snfw")) { 
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Spezial-FW Download fehlgeschlagen"));
_setmainbuttonconnected(anywheresoftware.b4a.keywords.Common.False);
 };
_logline("HTTP Fehler ("+_j._jobname+"): "+_j._errormessage);
_j._release();
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
if (_connected && _flashing==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);};
if (true) return "";
 };
// fw and snfw share one handler. Any unknown job is released and only the buttons are restored.
switch (BA.switchObjectToInt(_j._jobname,"ver","chg","snfw","fw")) {
case 0: {
_handlejobver(_j);
 break; }
case 1: {
_handlejobchg(_j);
 break; }
case 2: {
_handlejobfw(_j);
 break; }
case 3: {
_handlejobfw(_j);
 break; }
default: {
_j._release();
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.True);};
 break; }
}
;
return "";
}
/**
 * Releases the USB port and clears the connection, read and flash flags before starting the bridge
 * activity. _deviceserial is copied into _bridgeserial for that screen.
 */
public static String  _launchcanbridge(String _serial1) throws Exception{
try {
if (_usb.IsInitialized()) { 
_usb.Close();};
 } 
       catch (Exception e2) {
			processBA.setLastException(e2);};
_connected = anywheresoftware.b4a.keywords.Common.False;
_reading = anywheresoftware.b4a.keywords.Common.False;
_flashing = anywheresoftware.b4a.keywords.Common.False;
_bridgeserial = _deviceserial;
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(canbridge.getObject()));
return "";
}
public static String  _limitloglines(int _maxlines) throws Exception{
String _txt = "";
String[] _lines = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb2 = null;
int _i = 0;
try {
_txt = mostCurrent._edthistory.getText();
_lines = anywheresoftware.b4a.keywords.Common.Regex.Split(anywheresoftware.b4a.keywords.Common.CRLF,_txt);
if (_lines.length<=_maxlines) { 
if (true) return "";};
_sb2 = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb2.Initialize();
{
final int step5 = 1;
final int limit5 = (int) (_lines.length-1);
for (_i = (int) (_lines.length-_maxlines) ; (step5 > 0 && _i <= limit5) || (step5 < 0 && _i >= limit5); _i = ((int)(0 + _i + step5)) ) {
_sb2.Append(_lines[_i]).Append(anywheresoftware.b4a.keywords.Common.CRLF);
 }
};
mostCurrent._edthistory.setText(BA.ObjectToCharSequence(_sb2.ToString()));
if (_autoscrollbottom) { 
_scrolllogtobottom();};
 } 
       catch (Exception e9) {
			processBA.setLastException(e9);};
return "";
}
/**
 * Appends one line; the first line goes in without a leading break. The log is then trimmed to 200
 * lines.
 */
public static String  _logline(String _s) throws Exception{
if (mostCurrent._edthistory.getText().length()==0) { 
mostCurrent._edthistory.setText(BA.ObjectToCharSequence(_s));
 }else {
mostCurrent._edthistory.setText(BA.ObjectToCharSequence(mostCurrent._edthistory.getText()+anywheresoftware.b4a.keywords.Common.CRLF+_s));
 };
if (_autoscrollbottom) { 
_scrolllogtobottom();};
_limitloglines((int) (200));
return "";
}
/**
 * Sets up the log EditText as a multi-line, top-aligned view that can be scrolled but not edited,
 * using reflective calls. A failed call is recorded and the remaining settings are skipped.
 */
public static String  _makeedittextreadonlyandscrollable(anywheresoftware.b4a.objects.EditTextWrapper _et) throws Exception{
anywheresoftware.b4j.object.JavaObject _jo = null;
anywheresoftware.b4j.object.JavaObject _mm = null;
_et.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_et.setSingleLine(anywheresoftware.b4a.keywords.Common.False);
_et.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.TOP);
_et.setTextSize((float) (10));
try {
_jo = new anywheresoftware.b4j.object.JavaObject();
_jo = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _et.getObject());
// no key listener: the text cannot be edited, but it can still be scrolled
_jo.RunMethod("setCursorVisible",new Object[]{anywheresoftware.b4a.keywords.Common.False});
_jo.RunMethod("setKeyListener",new Object[]{anywheresoftware.b4a.keywords.Common.Null});
_jo.RunMethod("setVerticalScrollBarEnabled",new Object[]{anywheresoftware.b4a.keywords.Common.True});
_jo.RunMethod("setScrollBarStyle",new Object[]{(Object)(0x02000000)});
_mm = new anywheresoftware.b4j.object.JavaObject();
_mm.InitializeStatic("android.text.method.ScrollingMovementMethod");
_jo.RunMethod("setMovementMethod",new Object[]{_mm.RunMethod("getInstance",(Object[])(anywheresoftware.b4a.keywords.Common.Null))});
 } 
       catch (Exception e18) {
			processBA.setLastException(e18);};
return "";
}
/**
 * Joins two bytes little-endian into a value from 0 to 65535: lo 0x34 and hi 0x12 give 0x1234,
 * which is 4660.
 */
public static int  _makeword(byte _lo,byte _hi) throws Exception{
int _l = 0;
int _h = 0;
_l = anywheresoftware.b4a.keywords.Common.Bit.And(_lo,(int) (0xff));
_h = anywheresoftware.b4a.keywords.Common.Bit.ShiftLeft(anywheresoftware.b4a.keywords.Common.Bit.And(_hi,(int) (0xff)),(int) (8));
return (int) (_l+_h);
}
/**
 * Handles the answer to a USB permission request. A denial re-enables Verbinden and clears the
 * parked device. A grant is ignored while a read, flash or reconnect is running. Otherwise it
 * connects to the parked _pendingdev. If none was parked, as with the reconnect timer's request,
 * it rescans and connects to the selected device when permission is now held.
 */
public static String  _manager_permissionresult(boolean _granted) throws Exception{
anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _dev = null;
if (_granted==anywheresoftware.b4a.keywords.Common.False) { 
_logline("USB-Permission abgelehnt.");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB-Permission abgelehnt."));
// stays set, so the watch timer asks no more until the device is replugged or Verbinden is pressed
_pendingconnect = anywheresoftware.b4a.keywords.Common.True;
_pendingdev = (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper(), (android.hardware.usb.UsbDevice)(anywheresoftware.b4a.keywords.Common.Null)));
_setmainbuttondisconnected();
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
_logline("USB-Permission erteilt.");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB-Permission erteilt."));
if (_flashing || _reading || _reconnectpending) { 
if (true) return "";};
if (_pendingconnect && _pendingdev.IsInitialized()) { 
_dev = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper();
_dev = _pendingdev;
_pendingconnect = anywheresoftware.b4a.keywords.Common.False;
_pendingdev = (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper(), (android.hardware.usb.UsbDevice)(anywheresoftware.b4a.keywords.Common.Null)));
_logline("Auto-Connect nach Permission: Verbinde…");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbinde…"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_startread(_dev);
if (true) return "";
 };
_populateusblist();
if (_selecteddev.IsInitialized() && _connected==anywheresoftware.b4a.keywords.Common.False && _manager.HasPermission(_selecteddev.getObject())) { 
_logline("Auto-Connect: Verbinde…");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbinde…"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_startread(_selecteddev);
 }else {
_setmainbuttondisconnected();
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
/**
 * Returns the first run of digits as a number: "v12.3" gives 12. Null, blank or digit-free text
 * gives 0, which is not above any installed version code, so no update is forced.
 */
public static int  _parseversioncode(String _s) throws Exception{
String _t = "";
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _m = null;
if (_s== null) { 
if (true) return (int) (0);};
_t = _s.trim();
if (_t.length()==0) { 
if (true) return (int) (0);};
try {
_m = new anywheresoftware.b4a.keywords.Regex.MatcherWrapper();
_m = anywheresoftware.b4a.keywords.Common.Regex.Matcher("(\\d+)",_t);
if (_m.Find()) { 
if (true) return (int)(Double.parseDouble(_m.Group((int) (1))));};
 } 
       catch (Exception e9) {
			processBA.setLastException(e9);};
return (int) (0);
}
/**
 * Refreshes the device list. It picks the first device matching the preferred VID/PID, and
 * otherwise the first device of any kind. The selection is reset first, so an empty list leaves
 * nothing selected and connecting disabled. The main button is restyled only when no connection,
 * flash or reconnect is active.
 */
public static String  _populateusblist() throws Exception{
anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper[] _devs = null;
anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _d = null;
int _i = 0;
_usbdevices = _manager.GetDevices();
_selecteddev = (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper(), (android.hardware.usb.UsbDevice)(anywheresoftware.b4a.keywords.Common.Null)));
if (_usbdevices.length==0) { 
_setmainbuttondisconnected();
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Kein USB-Gerät gefunden."));
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
_devs = _usbdevices;
{
final int step13 = 1;
final int limit13 = _devs.length-1;
for (_i = 0 ; (step13 > 0 && _i <= limit13) || (step13 < 0 && _i >= limit13); _i = ((int)(0 + _i + step13)) ) {
_d = _devs[_i];
if (_d.getVendorId()==_canquery_vid && _d.getProductId()==_canquery_pid) { 
_selecteddev = _d;
if (true) break;
 };
 }
};
if (_selecteddev.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
_selecteddev = _usbdevices[(int) (0)];
_logline("USB-Gerät gefunden (kein CAN-QUERY Match): VID="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_selecteddev.getVendorId()))+" PID="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_selecteddev.getProductId()))+" Class="+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_selecteddev.getDeviceClass())));
 }else {
_logline("CAN-QUERY Gerät gefunden (VID/PID Match).");
 };
if (_connected==anywheresoftware.b4a.keywords.Common.False && _flashing==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
_setmainbuttondisconnected();
 };
return "";
}
/**
 * Process-wide defaults, run once per process: protocol bytes, timeouts, retry limits and server
 * file names.
 */
public static String  _process_globals() throws Exception{
_pendingrefreshafterconfig = anywheresoftware.b4a.keywords.Common.False;
_usb = new anywheresoftware.b4a.objects.usb.felUsbSerial();
_manager = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper();
_usbdevices = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper[(int) (0)];
{
int d0 = _usbdevices.length;
for (int i0 = 0;i0 < d0;i0++) {
_usbdevices[i0] = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper();
}
}
;
_selecteddev = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper();
_ui_verbose = anywheresoftware.b4a.keywords.Common.False;
_ui_progress_every = (int) (20);
_baud = (int) (921600);
_c8 = (int) (200);
_payload_len = (int) (517);
_expectedfwsize = 0L;
_fwdltry = (int) (0);
_fw_dl_max_try = (int) (10);
_total_timeout_ms = (long) (20000);
_stall_ms = (long) (2500);
_max_tries = (int) (5);
_base_url = "https://updates.example/fwupdate/";
_bridgeserial = "";
_canquery_vid = (int) (0x1a86);
_canquery_pid = (int) (0x7523);
_fwid_start_bridge = (int) (1);
_reading = anywheresoftware.b4a.keywords.Common.False;
_startms = 0L;
_lastrxms = 0L;
_tryno = (int) (0);
_stage = (int) (0);
_rxbb = new b4xbytesbuilder();
_payloadbb = new b4xbytesbuilder();
_devicefwid = (int) (0);
_hwrev = (int) (0);
_devicetype = (int) (0);
_deviceserial = "";
// Starts empty, so the config button reports missing EEPROM data until the first good read.
_lasteeprom = new byte[(int) (0)];
;
_blinkt = new anywheresoftware.b4a.objects.Timer();
_pws = new anywheresoftware.b4a.phone.Phone.PhoneWakeState();
_connected = anywheresoftware.b4a.keywords.Common.False;
_debug = anywheresoftware.b4a.keywords.Common.True;
_hex_dump_max = (int) (64);
_soh = (int) (0x01);
_eot = (int) (0x04);
_ack = (int) (0x06);
_nak = (int) (0x15);
_can = (int) (0x18);
_init123 = (int) (123);
_block_size = (int) (128);
_flash_max_retry = (int) (10);
_flash_timeout_ms = (long) (60000);
_wait_echo_timeout_ms = (long) (15000);
_wait_nak_timeout_ms = (long) (15000);
_eot_ack_timeout_ms = (long) (3000);
_init_spam_interval_ms = (long) (50);
_flashing = anywheresoftware.b4a.keywords.Common.False;
_flashstage = (int) (0);
_flashstartms = 0L;
_flashlastinitms = 0L;
_flashinitcount = (int) (0);
_flashbuf = new byte[(int) (0)];
;
_flashpos = (int) (0);
_flashblock = (int) (0);
_flashretry = (int) (0);
_flashtx = new byte[(int) (0)];
;
_flashtotalblocks = (int) (0);
_autoscrollbottom = anywheresoftware.b4a.keywords.Common.False;
_reconnectpending = anywheresoftware.b4a.keywords.Common.False;
_pendingconnect = anywheresoftware.b4a.keywords.Common.False;
_pendingdev = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper();
_dlfn = "";
_dlsavename = "";
_dltryserialfirst = anywheresoftware.b4a.keywords.Common.False;
_serialprobedone = anywheresoftware.b4a.keywords.Common.False;
_serialprobeinflight = anywheresoftware.b4a.keywords.Common.False;
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_self_ver_fn = "can_query_updater.txt";
_self_apk_url = "https://downloads.example/download/CAN-QUERY-UPDATER_BRIDGE.apk";
_selfupdaterequired = anywheresoftware.b4a.keywords.Common.False;
_selfupdateinflight = anywheresoftware.b4a.keywords.Common.False;
return "";
}
/**
 * Runs once after a flash. Clearing _reconnectpending first lets the watch timer work again. It
 * then rescans. If permission is missing it requests it without parking the device, and the grant
 * connects through _manager_permissionresult. Otherwise it clears the log and starts a read of the
 * selected device.
 */
public static String  _reconnectt_tick() throws Exception{
mostCurrent._reconnectt.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if (_reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
_reconnectpending = anywheresoftware.b4a.keywords.Common.False;
_logline("Auto-Reconnect: starte Verbindung…");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbinde neu…"));
_populateusblist();
if (_selecteddev.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
_logline("Auto-Reconnect: Kein USB-Gerät gefunden.");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Kein USB-Gerät gefunden."));
_setmainbuttondisconnected();
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
if (_manager.HasPermission(_selecteddev.getObject())==anywheresoftware.b4a.keywords.Common.False) { 
_manager.RequestPermission(_selecteddev.getObject());
_logline("Auto-Reconnect: USB-Permission anfordern…");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB-Permission anfordern…"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_clearlogkeepmode(anywheresoftware.b4a.keywords.Common.False);
_logline("Verbinde… (Auto-Reconnect)");
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_startread(_selecteddev);
return "";
}
/**
 * Sends the saved frame again and waits for ACK or NAK as after a new frame. With no saved frame
 * the flash is aborted.
 */
public static String  _resendcurrentblock() throws Exception{
if (_flashtx== null) { 
_abortflash();
if (true) return "";
 };
_usbwrite("FLASH_FRAME_RETRY",_flashtx);
_flashstage = (int) (4);
_flashstartms = anywheresoftware.b4a.keywords.DateTime.getNow();
return "";
}
/**
 * Moving the cursor to the end of the text makes the EditText scroll to the last line.
 */
public static String  _scrolllogtobottom() throws Exception{
anywheresoftware.b4j.object.JavaObject _v = null;
try {
_v = new anywheresoftware.b4j.object.JavaObject();
_v = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), mostCurrent._edthistory.getObject());
_v.RunMethod("setSelection",new Object[]{(Object)(mostCurrent._edthistory.getText().length())});
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);};
return "";
}
/**
 * Builds and sends the next frame, or EOT once the image is used up. A 300-byte image gives 3
 * blocks. Block 3 carries bytes 256–299 plus 84 zero bytes; _flashpos is then 384, so the next ACK
 * sends EOT and enters stage 5.
 */
public static String  _sendnextblock() throws Exception{
int _blocknum = 0;
byte[] _payload = null;
int _j = 0;
int _idx0 = 0;
int _bcsum = 0;
int _sum = 0;
int _k = 0;
byte[] _frame = null;
int _pos = 0;
anywheresoftware.b4j.object.JavaObject _pb = null;
if (_flashpos>=_flashbuf.length) { 
_logline("Sende EOT…");
_usbwrite1("EOT",_eot);
_flashstage = (int) (5);
_flashstartms = anywheresoftware.b4a.keywords.DateTime.getNow();
if (true) return "";
 };
_flashblock = (int) (_flashblock+1);
// Block numbers wrap within one byte, so block 256 is sent as 0.
_blocknum = (int) (_flashblock%256);
_payload = new byte[_block_size];
;
{
final int step14 = 1;
final int limit14 = (int) (_block_size-1);
for (_j = (int) (0) ; (step14 > 0 && _j <= limit14) || (step14 < 0 && _j >= limit14); _j = ((int)(0 + _j + step14)) ) {
_idx0 = (int) (_flashpos+_j);
if (_idx0<_flashbuf.length) { 
_payload[_j] = _flashbuf[_idx0];}
else {
_payload[_j] = (byte) (0);};
 }
};
_flashpos = (int) (_flashpos+_block_size);
_bcsum = _calcbcsum1(_flashblock);
_sum = (int) (0);
// The trailing sum covers SOH, block number, block checksum and all 128 payload bytes, modulo 256.
_sum = _add8(_sum,_soh);
_sum = _add8(_sum,_blocknum);
_sum = _add8(_sum,_bcsum);
{
final int step26 = 1;
final int limit26 = (int) (_block_size-1);
for (_k = (int) (0) ; (step26 > 0 && _k <= limit26) || (step26 < 0 && _k >= limit26); _k = ((int)(0 + _k + step26)) ) {
_sum = _add8(_sum,anywheresoftware.b4a.keywords.Common.Bit.And(_payload[_k],(int) (0xff)));
 }
};
// Frame: SOH, block number, block checksum, payload, 8-bit sum
_frame = new byte[(int) (3+_block_size+1)];
;
_frame[(int) (0)] = (byte) (_soh);
_frame[(int) (1)] = (byte) (_blocknum);
_frame[(int) (2)] = (byte) (_bcsum);
_pos = (int) (3);
{
final int step34 = 1;
final int limit34 = (int) (_block_size-1);
for (_k = (int) (0) ; (step34 > 0 && _k <= limit34) || (step34 < 0 && _k >= limit34); _k = ((int)(0 + _k + step34)) ) {
_frame[_pos] = _payload[_k];
_pos = (int) (_pos+1);
 }
};
_frame[_pos] = (byte) (_sum);
_flashtx = _frame;
// Progress shows blocks sent against the total from _startflash; the bar's maximum is that same
// total.
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Flashen… "+BA.NumberToString(_flashblock)+" / "+BA.NumberToString(_flashtotalblocks)));
try {
_pb = new anywheresoftware.b4j.object.JavaObject();
_pb = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), mostCurrent._pbflash.getObject());
_pb.RunMethod("setProgress",new Object[]{(Object)(_flashblock)});
 } 
       catch (Exception e48) {
			processBA.setLastException(e48);};
if (_flashblock%_ui_progress_every==0) { 
_logline("Sende Block "+BA.NumberToString(_flashblock)+" / "+BA.NumberToString(_flashtotalblocks));};
_usbwrite("FLASH_FRAME",_flashtx);
_flashstage = (int) (4);
_flashstartms = anywheresoftware.b4a.keywords.DateTime.getNow();
return "";
}
/**
 * The two handshake bytes are written separately, each as its own one-byte write.
 */
public static String  _sendtwoc8() throws Exception{
_usbwrite1("C8",_c8);
_usbwrite1("C8",_c8);
_dbg("sent C8 twice");
return "";
}
/**
 * Putting the cursor at offset 0 scrolls the log back to its first line.
 */
public static String  _setlogcursortop() throws Exception{
anywheresoftware.b4j.object.JavaObject _v = null;
try {
_v = new anywheresoftware.b4j.object.JavaObject();
_v = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), mostCurrent._edthistory.getObject());
_v.RunMethod("setSelection",new Object[]{(Object)(0)});
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);};
return "";
}
/**
 * Red "Firmware updaten!" button, enabled only when an update is available.
 */
public static String  _setmainbuttonconnected(boolean _updateavailable) throws Exception{
mostCurrent._btnmain.setText(BA.ObjectToCharSequence("Firmware updaten!"));
_styleupdatebutton(mostCurrent._btnmain);
mostCurrent._btnmain.setEnabled(_updateavailable);
return "";
}
/**
 * Always enables the button; callers that need it off disable it afterwards.
 */
public static String  _setmainbuttondisconnected() throws Exception{
mostCurrent._btnmain.setText(BA.ObjectToCharSequence("Verbinden"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_styleprimarybutton(mostCurrent._btnmain);
return "";
}
/**
 * Creates a white card, adds it to the parent at the given position and gives it a 6 dip
 * elevation. If setting the elevation fails, the failure is recorded and the card stays without
 * it.
 */
public static String  _setupcardin(anywheresoftware.b4a.objects.PanelWrapper _parent,anywheresoftware.b4a.objects.PanelWrapper _card,int _x,int _y,int _w,int _h) throws Exception{
_card.Initialize(mostCurrent.activityBA,"");
_parent.AddView((android.view.View)(_card.getObject()),_x,_y,_w,_h);
_card.setColor(anywheresoftware.b4a.keywords.Common.Colors.White);
try {
_card.setElevation((float) (anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (6))));
 } 
       catch (Exception e7) {
			processBA.setLastException(e7);};
return "";
}
public static String  _startblink() throws Exception{
_blinkt.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Needs a connected, open port and the downloaded file. It loads the whole image, sets the
 * progress bar to one step per block and enters stage 1. From then on the 100 ms timer sends
 * wake-up bytes until the controller echoes 0x7B.
 */
public static String  _startflash(String _filename) throws Exception{
anywheresoftware.b4j.object.JavaObject _pb = null;
if (_connected==anywheresoftware.b4a.keywords.Common.False || _usb.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
_logline("FEHLER: Gerät nicht verbunden/USB nicht offen.");
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Nicht verbunden"));
_setmainbuttondisconnected();
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),_filename)==anywheresoftware.b4a.keywords.Common.False) { 
_logline("FEHLER: Firmware-Datei fehlt: "+_filename);
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Firmware fehlt"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnrefresh.setEnabled((_connected && _flashing==anywheresoftware.b4a.keywords.Common.False && _reading==anywheresoftware.b4a.keywords.Common.False && _reconnectpending==anywheresoftware.b4a.keywords.Common.False));
mostCurrent._btnconfig.setEnabled(mostCurrent._btnrefresh.getEnabled());
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
_clearlogkeepmode(anywheresoftware.b4a.keywords.Common.True);
_logline("Starte Firmware-Upload…");
_logline("Bitte Stromversorgung stabil halten!");
_flashbuf = anywheresoftware.b4a.keywords.Common.File.ReadBytes(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),_filename);
_logline("Firmware Größe: "+BA.NumberToString(_flashbuf.length)+" Bytes");
// For example, a 300-byte image gives 3 blocks.
_flashtotalblocks = _ceildiv(_flashbuf.length,_block_size);
_flashing = anywheresoftware.b4a.keywords.Common.True;
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("Flashen… 0 / "+BA.NumberToString(_flashtotalblocks)));
mostCurrent._pbflash.setVisible(anywheresoftware.b4a.keywords.Common.True);
try {
_pb = new anywheresoftware.b4j.object.JavaObject();
_pb = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), mostCurrent._pbflash.getObject());
_pb.RunMethod("setIndeterminate",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_pb.RunMethod("setMax",new Object[]{(Object)(_flashtotalblocks)});
_pb.RunMethod("setProgress",new Object[]{(Object)(0)});
 } 
       catch (Exception e24) {
			processBA.setLastException(e24);};
_flashstage = (int) (1);
_flashstartms = anywheresoftware.b4a.keywords.DateTime.getNow();
// Zero makes the first timer tick send a wake-up byte at once.
_flashlastinitms = (long) (0);
_flashinitcount = (int) (0);
_flashpos = (int) (0);
_flashblock = (int) (0);
_flashretry = (int) (0);
// No frame exists yet; the first one is built when the NAK arrives.
_flashtx = (byte[]) (anywheresoftware.b4a.keywords.Common.Null);
_logline("Warte auf Reset (Echo 0x7B)…");
return "";
}
/**
 * Downloads the standard image <hwrev>_<type>_lastfw and saves it under the same name with .bin.
 * The attempt count is 1 and the size unknown, so _handlejobfw takes Content-Length from this
 * response. Because the first response has no Content-Range, it overwrites any older local copy.
 */
public static String  _startnormalfirmwaredownload() throws Exception{
String _url = "";
httpjob _j = null;
_fwdltry = (int) (1);
_expectedfwsize = (long) (-1);
_dltryserialfirst = anywheresoftware.b4a.keywords.Common.False;
_dlfn = BA.NumberToString(_hwrev)+"_"+BA.NumberToString(_devicetype)+"_lastfw";
_dlsavename = _dlfn+".bin";
_logline("Lade Standard-Firmware: "+_dlfn);
_url = _base_url+_dlfn+"?t="+BA.NumberToString(anywheresoftware.b4a.keywords.DateTime.getNow());
_j = new httpjob();
_j._initialize(processBA,"fw",main.getObject());
_j._download2(_url,new String[]{"Accept-Encoding","identity","Cache-Control","no-cache","Pragma","no-cache"});
return "";
}
/**
 * Opens the port fresh, closing any previous one first, and sets 921600 baud 8N1 without flow
 * control. It resets the read state to stage 1 with empty buffers and sends the two handshake
 * bytes. _t then enforces the read timeouts.
 */
public static String  _startread(anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _dev) throws Exception{
_stopread(anywheresoftware.b4a.keywords.Common.True);
_usb.Initialize("usb",_dev.getObject(),(int) (-1));
_usb.setBaudRate(_baud);
_usb.setDataBits(8);
_usb.setStopBits(1);
_usb.setParity((int) (0));
_usb.setFlowControl((int) (0));
_usb.StartReading(processBA);
_reading = anywheresoftware.b4a.keywords.Common.True;
_stage = (int) (1);
_tryno = (int) (1);
_startms = anywheresoftware.b4a.keywords.DateTime.getNow();
_lastrxms = _startms;
_rxbb._initialize(processBA);
_payloadbb._initialize(processBA);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Handshake…"));
_sendtwoc8();
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._t.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_dbg("USB open, baud="+BA.NumberToString(_baud));
return "";
}
/**
 * Downloads the whole serial-specific image <serial>.bin. Any local copy is deleted first. The
 * snfw job name sends completion to _handlejobfw.
 */
public static String  _startserialfirmwaredownloadfull() throws Exception{
String _url = "";
httpjob _j = null;
_fwdltry = (int) (1);
_expectedfwsize = (long) (-1);
_dltryserialfirst = anywheresoftware.b4a.keywords.Common.True;
_dlfn = _deviceserial+".bin";
_dlsavename = _dlfn;
try {
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),_dlsavename)) { 
anywheresoftware.b4a.keywords.Common.File.Delete(anywheresoftware.b4a.keywords.Common.File.getDirInternal(),_dlsavename);};
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);};
_logline("Lade Spezialfirmware: "+_dlfn);
_url = _base_url+_dlfn+"?t="+BA.NumberToString(anywheresoftware.b4a.keywords.DateTime.getNow());
_j = new httpjob();
_j._initialize(processBA,"snfw",main.getObject());
_j._download2(_url,new String[]{"Accept-Encoding","identity","Cache-Control","no-cache","Pragma","no-cache"});
return "";
}
/**
 * Asks the server for <serial>.bin before the normal version check. It runs at most once per
 * connect or refresh. With no serial known it marks the probe done and goes straight to the normal
 * check.
 */
public static String  _startserialfirmwareprobeafterconnect() throws Exception{
String _url = "";
httpjob _j = null;
if (_serialprobedone) { 
if (true) return "";};
if (_serialprobeinflight) { 
if (true) return "";};
if ((_deviceserial).equals("")) { 
_serialprobedone = anywheresoftware.b4a.keywords.Common.True;
_serialprobeinflight = anywheresoftware.b4a.keywords.Common.False;
_fetchserverinfo(_hwrev,_devicetype,_devicefwid);
if (true) return "";
 };
_serialprobeinflight = anywheresoftware.b4a.keywords.Common.True;
_dltryserialfirst = anywheresoftware.b4a.keywords.Common.False;
_dlfn = _deviceserial+".bin";
_dlsavename = _dlfn;
_logline("Prüfe Spezialfirmware am Server: "+_dlfn);
_url = _base_url+_dlfn+"?t="+BA.NumberToString(anywheresoftware.b4a.keywords.DateTime.getNow());
// only the first byte is requested: the probe just checks whether the file exists
_j = new httpjob();
_j._initialize(processBA,"snprobe",main.getObject());
_j._download2(_url,new String[]{"Accept-Encoding","identity","Cache-Control","no-cache","Pragma","no-cache","Range","bytes=0-0"});
return "";
}
/**
 * Stops blinking and leaves the label visible; callers that want it hidden hide it afterwards.
 */
public static String  _stopblink() throws Exception{
_blinkt.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblupdate.setVisible(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Ends the read loop. A failure while closing the port is recorded, not thrown.
 */
public static String  _stopread(boolean _closeport) throws Exception{
_reading = anywheresoftware.b4a.keywords.Common.False;
_stage = (int) (0);
if (_closeport) { 
try {
if (_usb.IsInitialized()) { 
_usb.Close();};
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);};
 };
return "";
}
/**
 * Puts a system icon above the button text on a grey background, trying three drawable names in
 * order. If none can be read, or applying it fails, the button shows the letter C instead.
 */
public static String  _styleconfigiconbutton(anywheresoftware.b4a.objects.ButtonWrapper _b) throws Exception{
anywheresoftware.b4j.object.JavaObject _v = null;
anywheresoftware.b4j.object.JavaObject _drawables = null;
double _resid = 0;
_b.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (100),(int) (100),(int) (100)));
_b.setText(BA.ObjectToCharSequence(""));
_b.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
_v = new anywheresoftware.b4j.object.JavaObject();
_v = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _b.getObject());
try {
_drawables = new anywheresoftware.b4j.object.JavaObject();
_drawables.InitializeStatic("android.R$drawable");
// fall back to other system icons when one is not available
try {
_resid = BA.ObjectToNumber(_drawables.GetField("ic_menu_manage"));
 } 
       catch (Exception e1) {
			processBA.setLastException(e1);
try {
_resid = BA.ObjectToNumber(_drawables.GetField("ic_menu_preferences"));
 } 
       catch (Exception e2) {
			processBA.setLastException(e2);
_resid = BA.ObjectToNumber(_drawables.GetField("ic_menu_edit"));
 };
 };
_v.RunMethod("setCompoundDrawablesWithIntrinsicBounds",new Object[]{(Object)(0),(Object)((int) (_resid)),(Object)(0),(Object)(0)});
_v.RunMethod("setPadding",new Object[]{(Object)(0),(Object)(0),(Object)(0),(Object)(0)});
 } 
       catch (Exception e10) {
			processBA.setLastException(e10);
_b.setText(BA.ObjectToCharSequence("C"));
_b.setTextSize((float) (14));
 };
return "";
}
/**
 * Bold blue text on a light background, centred.
 */
public static String  _styleiconbutton(anywheresoftware.b4a.objects.ButtonWrapper _b) throws Exception{
_b.setTypeface(anywheresoftware.b4a.keywords.Common.Typeface.DEFAULT_BOLD);
_b.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (32),(int) (114),(int) (246)));
_b.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (235),(int) (240),(int) (246)));
_b.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
return "";
}
/**
 * White bold text on blue, used for the Verbinden state.
 */
public static String  _styleprimarybutton(anywheresoftware.b4a.objects.ButtonWrapper _b) throws Exception{
_b.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.White);
_b.setTextSize((float) (15));
_b.setTypeface(anywheresoftware.b4a.keywords.Common.Typeface.DEFAULT_BOLD);
_b.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (32),(int) (114),(int) (246)));
return "";
}
/**
 * Puts a system sync icon on the button, with a second drawable name as fallback. If both fail,
 * the button shows the letter R.
 */
public static String  _stylerefreshiconbutton(anywheresoftware.b4a.objects.ButtonWrapper _b) throws Exception{
anywheresoftware.b4j.object.JavaObject _v = null;
anywheresoftware.b4j.object.JavaObject _drawables = null;
double _resid = 0;
_b.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (100),(int) (100),(int) (100)));
_b.setText(BA.ObjectToCharSequence(""));
_b.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
_v = new anywheresoftware.b4j.object.JavaObject();
_v = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _b.getObject());
try {
_drawables = new anywheresoftware.b4j.object.JavaObject();
_drawables.InitializeStatic("android.R$drawable");
try {
_resid = BA.ObjectToNumber(_drawables.GetField("ic_popup_sync"));
 } 
       catch (Exception e1) {
			processBA.setLastException(e1);
_resid = BA.ObjectToNumber(_drawables.GetField("ic_menu_rotate"));
 };
_v.RunMethod("setCompoundDrawablesWithIntrinsicBounds",new Object[]{(Object)(0),(Object)((int) (_resid)),(Object)(0),(Object)(0)});
_v.RunMethod("setPadding",new Object[]{(Object)(0),(Object)(0),(Object)(0),(Object)(0)});
 } 
       catch (Exception e10) {
			processBA.setLastException(e10);
_b.setText(BA.ObjectToCharSequence("R"));
_b.setTextSize((float) (14));
 };
return "";
}
/**
 * White bold text on red, used for the update and installer states.
 */
public static String  _styleupdatebutton(anywheresoftware.b4a.objects.ButtonWrapper _b) throws Exception{
_b.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.White);
_b.setTextSize((float) (15));
_b.setTypeface(anywheresoftware.b4a.keywords.Common.Typeface.DEFAULT_BOLD);
_b.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int) (220),(int) (53),(int) (69)));
return "";
}
/**
 * Runs every 100 ms and handles timing for both state machines. During a read, the read fails once
 * _total_timeout_ms has passed since _startms. Silence over _stall_ms in stage 2 restarts the
 * handshake until _max_tries is reached. During a flash it sends wake-up bytes in stage 1,
 * enforces the echo and NAK waits and the per-step limit, and ends stage 5 on the EOT-ACK timeout
 * as a success.
 */
public static String  _t_tick() throws Exception{
long _now = 0L;
_now = anywheresoftware.b4a.keywords.DateTime.getNow();
if (_reading) { 
// _startms is not reset on retries, so all attempts share the 20 s; a read started at 0 fails
// after 20 s even in the middle of a retry.
if (_now-_startms>_total_timeout_ms) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Timeout"));
_logline("Timeout.");
_stopread(anywheresoftware.b4a.keywords.Common.True);
if (_reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
_setmainbuttondisconnected();};
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
// Stage 1 has no stall check; only the total timeout ends a read whose echo never comes.
if (_stage==2 && (_now-_lastrxms)>_stall_ms) { 
if (_tryno>=_max_tries) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Abbruch (STALL)"));
_logline("Abbruch (STALL).");
_stopread(anywheresoftware.b4a.keywords.Common.True);
if (_reconnectpending==anywheresoftware.b4a.keywords.Common.False) { 
_setmainbuttondisconnected();};
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
if (true) return "";
 };
_tryno = (int) (_tryno+1);
_logline("STALL -> Retry "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_tryno))+"/"+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_max_tries)));
_stage = (int) (1);
_rxbb._initialize(processBA);
_payloadbb._initialize(processBA);
_sendtwoc8();
 };
 };
if (_flashing) { 
if (_flashstage==1) { 
if ((_now-_flashlastinitms)>=_init_spam_interval_ms) { 
_flashlastinitms = _now;
_flashinitcount = (int) (_flashinitcount+1);
_usbwrite1("INIT123",_init123);
// With at most one byte per 100 ms tick, this line appears about every 2 s.
if (_flashinitcount%20==0) { 
_logline("Warte auf Reset… (INIT gesendet: "+BA.NumberToString(_flashinitcount)+")");
 };
 };
if (_now-_flashstartms>_wait_echo_timeout_ms) { 
_logline("FEHLER: Kein Echo 0x7B empfangen. Bootloader nicht aktiv?");
_abortflash();
if (true) return "";
 };
 };
if (_flashstage==2) { 
if (_now-_flashstartms>_wait_nak_timeout_ms) { 
_logline("FEHLER: Kein NAK empfangen. Bootloader-Protokoll startet nicht.");
_abortflash();
if (true) return "";
 };
 };
// Checked in every stage. Stages 1 and 2 have shorter limits of their own, so this mostly ends
// waits for frame replies.
if (_now-_flashstartms>_flash_timeout_ms) { 
_logline("FLASH TIMEOUT (Stage="+BA.NumberToString(_flashstage)+")");
_abortflash();
if (true) return "";
 };
if (_flashstage==5) { 
if ((_now-_flashstartms)>_eot_ack_timeout_ms) { 
_logline("EOT-ACK nicht empfangen (Timeout). (Reset evtl. schon erfolgt)");
_flashdone();
 };
 };
 };
return "";
}
/**
 * Every chunk from the serial port arrives here. Flash mode comes first. In read mode, stage 1
 * buffers until the first 0xC8 echo, drops it and everything before it, moves any following bytes
 * into the payload and switches to stage 2. A chunk 00 C8 AA BB puts AA BB into the payload. Stage
 * 2 appends until _payload_len bytes are present.
 */
public static String  _usb_dataavailable(byte[] _data1) throws Exception{
int _idx = 0;
if (_data1.length==0) { 
if (true) return "";};
_lastrxms = anywheresoftware.b4a.keywords.DateTime.getNow();
_dbg("RX len="+BA.NumberToString(_data1.length)+" Reading="+BA.ObjectToString(_reading)+" Flashing="+BA.ObjectToString(_flashing)+" Stage="+BA.NumberToString(_stage)+" FlashStage="+BA.NumberToString(_flashstage));
_dbghex("RX",_data1);
if (_flashing) { 
_handleflashrx(_data1);
if (true) return "";
 };
if (_reading==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
if (_stage==1) { 
_rxbb._append(_data1);
_idx = _findbyteinbuilder(_rxbb,_c8);
if (_idx!=-1) { 
_dbg("Handshake Echo 0xC8 idx="+BA.NumberToString(_idx)+" len="+BA.NumberToString(_rxbb._getlength()));
// Removes the echo and every byte before it.
_rxbb._remove((int) (0),_idx+1);
_payloadbb._initialize(processBA);
if (_rxbb._getlength()>0) { 
_payloadbb._append(_rxbb._toarray());};
_rxbb._initialize(processBA);
_stage = (int) (2);
 };
if (true) return "";
 };
if (_stage==2) { 
_payloadbb._append(_data1);
if (_payloadbb._getlength()>=_payload_len) { 
_finishifvalid();};
 };
return "";
}
/**
 * Watches USB while nothing else is running; it returns at once during a read, flash, reconnect or
 * version check. A change in presence runs the attach path (rescan, then connect or ask for
 * permission) or the detach path (clear selection and connection). While a device stays attached
 * without a connection, it retries every tick, so a failed handshake is tried again about every
 * 800 ms. _pendingconnect stops these retries.
 */
public static String  _usbwatcht_tick() throws Exception{
boolean _present = false;
if (_flashing || _reading || _reconnectpending || _selfupdaterequired || _selfupdateinflight) { 
if (true) return "";};
// Presence means any USB device, not only the preferred VID/PID.
_present = (_manager.GetDevices().length>0);
if (_present==_lastusbpresent) { 
if (_auto_connect && _present && _connected==anywheresoftware.b4a.keywords.Common.False && _pendingconnect==anywheresoftware.b4a.keywords.Common.False) { 
_populateusblist();
if (_selecteddev.IsInitialized()) { 
if (_manager.HasPermission(_selecteddev.getObject())) { 
_logline("Auto-Connect: Verbinde…");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbinde…"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_startread(_selecteddev);
 }else {
_logline("Auto-Connect: Fordere USB-Permission an…");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB-Permission anfordern…"));
_pendingconnect = anywheresoftware.b4a.keywords.Common.True;
_pendingdev = _selecteddev;
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_manager.RequestPermission(_selecteddev.getObject());
 };
 };
 };
if (true) return "";
 };
_lastusbpresent = _present;
if (_present) { 
_logline("USB erkannt.");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB erkannt."));
_populateusblist();
if (_auto_connect && _connected==anywheresoftware.b4a.keywords.Common.False) { 
if (_selecteddev.IsInitialized()) { 
if (_manager.HasPermission(_selecteddev.getObject())) { 
_logline("Auto-Connect: Verbinde…");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbinde…"));
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_startread(_selecteddev);
 }else {
_logline("Auto-Connect: Fordere USB-Permission an…");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB-Permission anfordern…"));
_pendingconnect = anywheresoftware.b4a.keywords.Common.True;
_pendingdev = _selecteddev;
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_manager.RequestPermission(_selecteddev.getObject());
 };
 };
 }else {
_setmainbuttondisconnected();
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
 }else {
_logline("USB getrennt.");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("USB getrennt."));
// Clearing the flag lets a replugged device ask for permission again.
_pendingconnect = anywheresoftware.b4a.keywords.Common.False;
_pendingdev = (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper(), (android.hardware.usb.UsbDevice)(anywheresoftware.b4a.keywords.Common.Null)));
_selecteddev = (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper(), (android.hardware.usb.UsbDevice)(anywheresoftware.b4a.keywords.Common.Null)));
_connected = anywheresoftware.b4a.keywords.Common.False;
mostCurrent._btnrefresh.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnconfig.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_refreshbusy = anywheresoftware.b4a.keywords.Common.False;
_setmainbuttondisconnected();
mostCurrent._btnmain.setEnabled(anywheresoftware.b4a.keywords.Common.False);
 };
return "";
}
/**
 * Write errors are recorded and logged, not thrown. The timers' timeouts end an exchange whose
 * bytes never left.
 */
public static String  _usbwrite(String _name,byte[] _data1) throws Exception{
try {
_dbghex("TX "+_name,_data1);
_usb.Write(_data1);
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);
_dbg("TX ERROR "+_name);
 };
return "";
}
/**
 * Sends only the low byte of value; 200 is sent as 0xC8.
 */
public static String  _usbwrite1(String _name,int _value) throws Exception{
byte[] _b = null;
_b = new byte[(int) (1)];
;
_b[(int) (0)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_value,(int) (0xff)));
_usbwrite(_name,_b);
return "";
}
/**
 * Adds two values from 0 to 255 modulo 256 with a single subtraction: 200 + 100 = 300, which gives
 * 44.
 */
public static int  _add8(int _a,int _b) throws Exception{
int _r = 0;
_r = (int) ((_a+_b));
if (_r>255) { 
_r = (int) (_r-256);};
return _r;
}
}
