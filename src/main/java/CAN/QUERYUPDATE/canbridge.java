/*
 * Bridges CAN traffic between a USB serial adapter and a TCP server, with an activity screen to
 * drive it. Connecting takes the serial number shown in the host field, asks an HTTP endpoint for
 * the server address, port and baud, then checks the USB selection and permission, opens the
 * adapter, and opens a socket whose streams are wrapped in AsyncStreams. From then on, 18-byte
 * frames read from USB are checked and forwarded to TCP, and TCP frames are either forwarded to
 * USB or handled as server messages that pop up an ignition/text panel. Connection state, buffers
 * and counters are static and shared by every activity instance, while views and timers belong to
 * the current instance and are reached through mostCurrent. The lifecycle code at the top follows
 * the B4A activity runtime and routes Android callbacks to the underscore-prefixed event subs
 * below.
 */
package CAN.QUERYUPDATE;

import android.app.Activity;
import android.os.Bundle;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ActivityWrapper;

import java.lang.ref.WeakReference;

/**
 * Static fields hold process-wide state (USB manager, socket, streams, buffers, connection flags),
 * while instance fields hold the views and timers of one activity instance. The static event subs
 * reach the views only through mostCurrent, so they assume a live, laid-out instance.
 */
public class canbridge extends Activity implements B4AActivity{
	/**
	 * The instance that currently receives events. It is set in onCreate and onResume and cleared
	 * in onPause unless dontPause is set, so event subs that touch views run against whichever
	 * instance last came to the front.
	 */
	public static canbridge mostCurrent;
	/**
	 * Set once WaitForLayout has seen a measured layout, so that later polls posted for the same
	 * creation return at once instead of creating the activity twice.
	 */
	static boolean afterFirstLayout;
	/**
	 * Passed to activity_create as its FirstTime flag and cleared right after, so only the first
	 * create in a process sets up the socket, USB manager and byte buffers.
	 */
	static boolean isFirst = true;
    private static boolean processGlobalsRun = false;
	BALayout layout;
	public static BA processBA;
	BA activityBA;
    ActivityWrapper _activity;
    java.util.ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = true;
    /**
     * A weak reference to the last instance that paused without finishing. The next onCreate
     * finishes it so two instances don't stay alive, and the weak reference doesn't hold it in
     * memory.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * When true, onPause still raises activity_pause but keeps the activity marked as running and
     * keeps mostCurrent pointing at it.
     */
    public static boolean dontPause;
    /**
     * Cached lazily: null means activity_keypress has not been looked up yet, so the sub lookup
     * runs on the first key press only.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;
	/**
	 * Wraps the socket streams once the socket reports a connection. Its NewData, Error and
	 * Terminated events drive the TCP side of the bridge.
	 */
	public static anywheresoftware.b4a.randomaccessfile.AsyncStreams _astreamtcp = null;
	/**
	 * Every frame on both links is exactly this many bytes, and both reassembly loops cut their
	 * buffers in chunks of this size.
	 */
	public static int _frame_len = 0;
	public static int _tcp_start1 = 0;
	public static int _tcp_start2 = 0;
	public static int _type_can_frame = 0;
	public static int _type_srv_msg = 0;
	/**
	 * Server-message headers carry the command in their low six bits. The two higher bits, set up
	 * as _srv_more and _srv_last, flag chunked text, and only the last-chunk flag is tested.
	 */
	public static int _srv_cmd_mask = 0;
	public static int _srv_more = 0;
	public static int _srv_last = 0;
	public static int _msg_ign_on = 0;
	public static int _msg_ign_off = 0;
	public static int _msg_text = 0;
	public static anywheresoftware.b4a.objects.usb.UsbManagerWrapper _manager = null;
	public static anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper[] _usbdevices = null;
	public static anywheresoftware.b4a.objects.usb.felUsbSerial _usbserial = null;
	public static anywheresoftware.b4a.objects.SocketWrapper _sock = null;
	/**
	 * Accumulates raw USB bytes between DataAvailable events, so a frame split across reads is
	 * reassembled before it is cut out.
	 */
	public static b4xbytesbuilder _usbbb = null;
	/**
	 * Accumulates TCP bytes between NewData events. Bytes that don't begin a frame are dropped
	 * from its front one at a time.
	 */
	public static b4xbytesbuilder _tcpbb = null;
	public static String _serverip = "";
	public static int _serverport = 0;
	public static int _serverbaud = 0;
	/**
	 * Set when a connect had to ask for USB permission. activity_resume checks it after the
	 * permission dialog closes and finishes the connect if permission was granted.
	 */
	public static boolean _pendingusbconnect = false;
	/**
	 * The device index chosen at connect time. activity_resume uses it to find the same device
	 * again after the permission dialog.
	 */
	public static int _selectedusbindex = 0;
	public static boolean _pendingusbforsn = false;
	public static boolean _isconnected = false;
	public static boolean _waitingforserial = false;
	/**
	 * Counts tLed ticks between USB rescans and wraps back to zero at four.
	 */
	public static int _usbscancounter = 0;
	/**
	 * True when the last USB scan found a device with the adapter's vendor and product ids. It
	 * selects the orange or blue status colour in _updatestatusindicator.
	 */
	public static boolean _lastcanbridgepresent = false;
	public anywheresoftware.b4a.keywords.Common __c = null;
	public anywheresoftware.b4a.objects.EditTextWrapper _txthost = null;
	public anywheresoftware.b4a.objects.ButtonWrapper _btnconnect = null;
	public anywheresoftware.b4a.objects.ButtonWrapper _btndisconnect = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblstatus = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblstatusicon = null;
	public anywheresoftware.b4a.objects.SpinnerWrapper _spnusb = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lbltitle = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblsectionusb = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblsectionconn = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblrx = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lbltx = null;
	public anywheresoftware.b4a.objects.Timer _tled = null;
	public anywheresoftware.b4a.objects.Timer _theartbeat = null;
	public static int _hbphase = 0;
	public anywheresoftware.b4a.phone.Phone.PhoneWakeState _pws = null;
	/**
	 * Running totals for the current connection: frames cut from the USB stream, and frames
	 * written to USB from TCP. _startusbandtcp resets them.
	 */
	public static long _rxframes = 0L;
	public static long _txframes = 0L;
	public static long _lastrxframes = 0L;
	public static long _lasttxframes = 0L;
	/**
	 * Snapshots of the totals taken at the previous heartbeat tick. The difference from the
	 * current totals gives the per-second rates.
	 */
	public static long _rxframeslastsec = 0L;
	public static long _txframeslastsec = 0L;
	/**
	 * Frames per second shown on the RX and TX labels, recomputed by each heartbeat tick.
	 */
	public static long _rxpersec = 0L;
	public static long _txpersec = 0L;
	public anywheresoftware.b4a.objects.ButtonWrapper _btndiag = null;
	public anywheresoftware.b4a.objects.Timer _tserialretry = null;
	public static int _serialretrycount = 0;
	/**
	 * Resting and active colours of the RX and TX labels. Both resting colours are the same blue,
	 * while active RX turns green and active TX turns orange.
	 */
	public static int _rxbasecolor = 0;
	public static int _rxactivecolor = 0;
	public static int _txbasecolor = 0;
	public static int _txactivecolor = 0;
	public anywheresoftware.b4a.objects.PanelWrapper _pnlignition = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblignitionicon = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblignitiontext = null;
	public anywheresoftware.b4a.objects.Timer _tignition = null;
	/**
	 * Controller details shown in the bottom info panel. A negative value means unknown and is
	 * shown as "k.A." by _updatecontrollerinfodisplay, and activity_create sets all three to -1.
	 */
	public static int _dealernumber = 0;
	public static int _ctrlfwversion = 0;
	public static int _ctrlhwversion = 0;
	public anywheresoftware.b4a.objects.PanelWrapper _pnlctrlinfo = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblctrlinfotitle = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblctrlinfodealer = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblctrlinfofw = null;
	public anywheresoftware.b4a.objects.LabelWrapper _lblctrlinfohw = null;
	/**
	 * Collects the payload bytes of server text messages across frames until one arrives with the
	 * last-chunk flag set.
	 */
	public anywheresoftware.b4a.keywords.StringBuilderWrapper _servertextbuffer = null;
	public CAN.QUERYUPDATE.main _main = null;
	public CAN.QUERYUPDATE.starter _starter = null;
	public CAN.QUERYUPDATE.configactivity _configactivity = null;
	public CAN.QUERYUPDATE.b4xcollections _b4xcollections = null;
	public CAN.QUERYUPDATE.httputils2service _httputils2service = null;

		/**
		 * On the first create in a process, builds the process-wide BA and records the display
		 * density. On later creates, finishes a leftover paused instance. The activity stays
		 * marked as paused until the layout has a size, so no event reaches views that don't exist
		 * yet.
		 */
		public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mostCurrent = this;
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "CAN.QUERYUPDATE", "CAN.QUERYUPDATE.canbridge");
			processBA.loadHtSubs(this.getClass());
			float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
			BALayout.setDeviceScale(deviceScale);
		}
		else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (canbridge).");
				p.finish();
			}
		}
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
		
        // Drops the old activity BA so nothing uses it before afterFirstLayout builds a new one
        // for this instance.
        processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
        WaitForLayout wl = new WaitForLayout();
        // WaitForLayout is posted here, with a 5 ms delay, only when startFromActivity returns
        // true.
        if (anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, false))
		    BA.handler.postDelayed(wl, 5);

	}
	/**
	 * Re-posts itself every 5 ms until the layout reports a nonzero width. It then freezes the
	 * measured size and calls afterFirstLayout on the current instance. It does nothing if
	 * creation has already finished or no instance is current.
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
			// Pins the layout to its measured size before activity_create runs, because that sub
			// places views from percentages of the activity's width and height.
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}
	/**
	 * Completes creation once the layout has a size. It builds this instance's BA and activity
	 * wrapper, runs the process and activity globals, raises activity_create with the first-time
	 * flag, and then raises activity_resume. It does nothing if a newer instance has already taken
	 * over.
	 */
	private void afterFirstLayout() {
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "CAN.QUERYUPDATE", "CAN.QUERYUPDATE.canbridge");
        processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
        // Restarts view id numbering, since every view is created again for this instance.
        anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "CAN.QUERYUPDATE.canbridge", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
        }
        // Globals must run before activity_create: _globals creates the view and timer wrappers
        // that activity_create then initializes, and without it those fields are still null.
        initializeProcessGlobals();		
        initializeGlobals();
        
        BA.LogInfo("** Activity (canbridge) Create " + (isFirst ? "(first time)" : "") + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// Checked again because activity_create may have run long enough for another instance to
		// become current; in that case this one must not mark itself resumed.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (canbridge) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // Calls invalidateOptionsMenu through reflection so that menu items added during
        // activity_create show up in the options menu.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
    }
	/**
	 * Items are collected here while the activity is created and turned into real menu entries in
	 * onCreateOptionsMenu.
	 */
	public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new java.util.ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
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
				        android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, 1);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Event names are lowercased with BA's culture to match the lowercase sub names that
			// raiseEvent looks up.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
		
		return true;
	}   
 @Override
 public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // This item id raises the action bar home-click event and consumes the selection; any other
    // item goes to the default handling.
    if (item.getItemId() == 16908332) {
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
	 * Raises "<event>_click" with the item's title as the sender and always reports the click as
	 * consumed.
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
		return canbridge.class;
	}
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
				boolean res = new HandleKeyDelayed().runDirectly(keyCode);
				if (res)
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	private class HandleKeyDelayed implements Runnable {
		int kc;
		public void run() {
			runDirectly(kc);
		}
		/**
		 * A null or True result from activity_keypress consumes the key. A False result for Back
		 * finishes the activity itself, so Back still closes the screen when the sub declines it.
		 */
		public boolean runDirectly(int keyCode) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res.booleanValue() == true) {
				return true;
			}
			else if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK) {
				finish();
				return true;
			}
			return false;
		}
		
	}
    @Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
            return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			// Same rule as the key-down path: only an explicit False from activity_keyup lets the
			// default handling run.
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res.booleanValue() == true)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
	}
    @Override 
	public void onPause() {
		super.onPause();
        if (_activity == null || this != mostCurrent)
            return;
		anywheresoftware.b4a.Msgbox.dismiss(true);
        if (!dontPause)
            BA.LogInfo("** Activity (canbridge) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        else
            BA.LogInfo("** Activity (canbridge) Pause event (activity is not paused). **");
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
    @Override 
	public void onResume() {
		// Becomes current again. activityBA is null only during the first create, and in that case
		// afterFirstLayout raises the resume event instead of this posted message.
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
     * Holds the activity weakly so a queued message doesn't keep a closed activity alive, and
     * drops the resume if another instance became current before it ran.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) { 
            this.activity = new WeakReference<Activity>(activity); 
        }
		public void run() {
			canbridge current = mostCurrent;
			if (current == null || current != activity.get())
				return;
            processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (canbridge) Resume **");
		    if (current == mostCurrent)
                processBA.raiseEvent(current._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    android.content.Intent data) {
		// Lets the BA route the result to whichever object started the intent, then informs hooks.
		processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
	private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // Raises one activity_permissionresult per permission. A grant result of 0 is Android's
        // PERMISSION_GRANTED, so any other value is passed as False.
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
 * Activity globals depend on the process globals of the whole app, which are started through the
 * main module by reflection. Any failure is rethrown unchecked and stops creation.
 */
public static void initializeProcessGlobals() {
             try {
                Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, (Object[])null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
    
       }
/**
 * Builds the whole screen in code, stacking views top to bottom from a running y offset, and
 * configures the three timers. On the first create only, it resets the connection flags and
 * initializes the byte buffers, USB manager and socket. It ends by scanning USB devices and
 * refreshing the buttons, status dot and controller info.
 */
public static String  _activity_create(boolean _firsttime) throws Exception{
anywheresoftware.b4a.objects.drawable.ColorDrawable _cd = null;
int _pad = 0;
int _yy = 0;
int _w = 0;
int _bw = 0;
int _iconw = 0;
int _igh = 0;
int _igiconw = 0;
anywheresoftware.b4a.objects.drawable.ColorDrawable _cdinfo = null;
int _infoh = 0;
int _infoy = 0;
mostCurrent._activity.setColor(Common.Colors.RGB((int) (245),(int) (245),(int) (245)));
mostCurrent._lbltitle.Initialize(mostCurrent.activityBA,"");
mostCurrent._txthost.Initialize(mostCurrent.activityBA,"txtHost");
mostCurrent._btnconnect.Initialize(mostCurrent.activityBA,"btnConnect");
mostCurrent._btndisconnect.Initialize(mostCurrent.activityBA,"btnDisconnect");
mostCurrent._lblstatus.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblstatusicon.Initialize(mostCurrent.activityBA,"");
mostCurrent._spnusb.Initialize(mostCurrent.activityBA,"spnUsb");
mostCurrent._lblrx.Initialize(mostCurrent.activityBA,"");
mostCurrent._lbltx.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblsectionusb.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblsectionconn.Initialize(mostCurrent.activityBA,"");
// take over the serial number from the main activity
try { if ((mostCurrent._main._bridgeserial).equals("") == false) { 
mostCurrent._txthost.setText(BA.ObjectToCharSequence(mostCurrent._main._bridgeserial));
 };
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
mostCurrent._btndiag.Initialize(mostCurrent.activityBA,"btnDiag");
mostCurrent._btndiag.setText(BA.ObjectToCharSequence("Diagnoseanfrage senden"));
mostCurrent._btndiag.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btndiag.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_rxbasecolor = Common.Colors.RGB((int) (25),(int) (118),(int) (210));
_rxactivecolor = Common.Colors.RGB((int) (67),(int) (160),(int) (71));
_txbasecolor = Common.Colors.RGB((int) (25),(int) (118),(int) (210));
_txactivecolor = Common.Colors.RGB((int) (239),(int) (108),(int) (0));
mostCurrent._lbltitle.setText(BA.ObjectToCharSequence("VENDOR.EXAMPLE CAN-BRIDGE"));
mostCurrent._lbltitle.setTextSize((float) (24));
mostCurrent._lbltitle.setGravity(Common.Gravity.CENTER_HORIZONTAL);
mostCurrent._lbltitle.setTextColor(Common.Colors.RGB((int) (33),(int) (33),(int) (33)));
mostCurrent._lblsectionusb.setText(BA.ObjectToCharSequence("1. USB-Adapter"));
mostCurrent._lblsectionusb.setTextSize((float) (15));
mostCurrent._lblsectionusb.setTextColor(Common.Colors.RGB((int) (55),(int) (71),(int) (79)));
mostCurrent._lblsectionconn.setText(BA.ObjectToCharSequence("2. Verbindung"));
mostCurrent._lblsectionconn.setTextSize((float) (15));
mostCurrent._lblsectionconn.setTextColor(Common.Colors.RGB((int) (55),(int) (71),(int) (79)));
mostCurrent._btnconnect.setText(BA.ObjectToCharSequence("Verbinden"));
mostCurrent._btndisconnect.setText(BA.ObjectToCharSequence("Trennen"));
mostCurrent._lblstatus.setTextSize((float) (15));
mostCurrent._lblstatus.setTextColor(Common.Colors.RGB((int) (55),(int) (71),(int) (79)));
mostCurrent._lblstatus.setGravity(Common.Gravity.CENTER_VERTICAL);
mostCurrent._lblstatusicon.setText(BA.ObjectToCharSequence("●"));
mostCurrent._lblstatusicon.setTextSize((float) (22));
mostCurrent._lblstatusicon.setGravity(Common.Gravity.CENTER);
mostCurrent._lblrx.setText(BA.ObjectToCharSequence("RX"));
mostCurrent._lbltx.setText(BA.ObjectToCharSequence("TX"));
mostCurrent._lblrx.setGravity(Common.Gravity.CENTER);
mostCurrent._lbltx.setGravity(Common.Gravity.CENTER);
mostCurrent._lblrx.setTextSize((float) (18));
mostCurrent._lbltx.setTextSize((float) (18));
mostCurrent._lblrx.setColor(_rxbasecolor);
mostCurrent._lbltx.setColor(_txbasecolor);
mostCurrent._lblrx.setTextColor(Common.Colors.White);
mostCurrent._lbltx.setTextColor(Common.Colors.White);
mostCurrent._txthost.setHint("Seriennummer vom Controller übernommen");
mostCurrent._txthost.setTextColor(Common.Colors.Black);
mostCurrent._txthost.setColor(Common.Colors.White);
// The field is read-only, so the serial used for connecting can only come from the main activity.
mostCurrent._txthost.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._spnusb.setPrompt(BA.ObjectToCharSequence("USB CAN-Bridge wählen"));
// tLed runs for the whole life of the activity and drives the USB rescan. The heartbeat starts
// enabled only if a connection kept in the static state is already up, so a recreated screen goes
// on showing rates.
mostCurrent._tled.Initialize(processBA,"tLed",(long) (250));
mostCurrent._tled.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._theartbeat.Initialize(processBA,"tHeartbeat",(long) (1000));
mostCurrent._theartbeat.setEnabled(_isconnected);
// Created disabled here, and both _startusbandtcp and _disconnectall disable it and reset
// _serialretrycount.
mostCurrent._tserialretry.Initialize(processBA,"tSerialRetry",(long) (2000));
mostCurrent._tserialretry.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// the connection state is a process global and outlives a recreated activity
if (_firsttime) { 
_serialretrycount = (int) (0);
_usbscancounter = (int) (0);
_lastcanbridgepresent = Common.False;
_isconnected = Common.False;
_waitingforserial = Common.False;
_pendingusbforsn = Common.False;
 };
mostCurrent._pnlignition.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblignitionicon.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblignitiontext.Initialize(mostCurrent.activityBA,"");
_cd = new anywheresoftware.b4a.objects.drawable.ColorDrawable();
_cd.Initialize2(Common.Colors.RGB((int) (255),(int) (230),(int) (230)),Common.DipToCurrent((int) (14)),Common.Colors.RGB((int) (245),(int) (158),(int) (11)),Common.DipToCurrent((int) (2)));
mostCurrent._pnlignition.setBackground((android.graphics.drawable.Drawable)(_cd.getObject()));
mostCurrent._lblignitionicon.setText(BA.ObjectToCharSequence("⚠"));
mostCurrent._lblignitionicon.setTextSize((float) (34));
mostCurrent._lblignitionicon.setTextColor(Common.Colors.RGB((int) (180),(int) (83),(int) (9)));
mostCurrent._lblignitionicon.setGravity(Common.Gravity.CENTER);
mostCurrent._lblignitiontext.setTextSize((float) (17));
mostCurrent._lblignitiontext.setTextColor(Common.Colors.RGB((int) (180),(int) (0),(int) (0)));
mostCurrent._lblignitiontext.setTypeface(Common.Typeface.DEFAULT_BOLD);
mostCurrent._lblignitiontext.setGravity(Common.Bit.Or(Common.Gravity.CENTER_VERTICAL,Common.Gravity.LEFT));
mostCurrent._pnlignition.setVisible(Common.False);
// After 8 seconds without a new message, the tick hides the ignition panel again.
mostCurrent._tignition.Initialize(processBA,"tIgnition",(long) (8000));
mostCurrent._tignition.setEnabled(Common.False);
// Overrides the zeros set in _globals, so the info panel shows "k.A." until real values are known.
_dealernumber = (int) (-1);
_ctrlfwversion = (int) (-1);
_ctrlhwversion = (int) (-1);
// build the layout top to bottom
_pad = Common.DipToCurrent((int) (12));
_yy = _pad;
// Full width minus a margin on each side. For example, at density 2 on a 1080 px wide screen, _pad
// is 24 and _w is 1080 - 48 = 1032.
_w = (int) (Common.PerXToCurrent((float) (100),mostCurrent.activityBA)-_pad*2);
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lbltitle.getObject()),_pad,_yy,_w,Common.DipToCurrent((int) (44)));
_yy = (int) (_yy+Common.DipToCurrent((int) (50)));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lblsectionusb.getObject()),_pad,_yy,_w,Common.DipToCurrent((int) (22)));
_yy = (int) (_yy+Common.DipToCurrent((int) (24)));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._spnusb.getObject()),_pad,_yy,_w,Common.DipToCurrent((int) (44)));
_yy = (int) (_yy+Common.DipToCurrent((int) (52)));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lblsectionconn.getObject()),_pad,_yy,_w,Common.DipToCurrent((int) (22)));
_yy = (int) (_yy+Common.DipToCurrent((int) (24)));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._txthost.getObject()),_pad,_yy,_w,Common.DipToCurrent((int) (44)));
_yy = (int) (_yy+Common.DipToCurrent((int) (50)));
// Two equal columns with one _pad gap between them. With _w = 1032 and _pad = 24, each is (1032 -
// 24) / 2 = 504, and the right column starts at 24 + 504 + 24 = 552 and ends at 1056, leaving the
// same 24 px margin.
_bw = (int) ((_w-_pad)/(double)2);
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btnconnect.getObject()),_pad,_yy,_bw,Common.DipToCurrent((int) (50)));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btndisconnect.getObject()),(int) (_pad+_bw+_pad),_yy,_bw,Common.DipToCurrent((int) (50)));
_yy = (int) (_yy+Common.DipToCurrent((int) (56)));
_iconw = Common.DipToCurrent((int) (24));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lblstatusicon.getObject()),_pad,_yy,_iconw,Common.DipToCurrent((int) (46)));
// The status text starts 4 dip right of the 24 dip dot and takes the rest of the row.
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lblstatus.getObject()),(int) (_pad+_iconw+Common.DipToCurrent((int) (4))),_yy,(int) (_w-_iconw-Common.DipToCurrent((int) (4))),Common.DipToCurrent((int) (46)));
_yy = (int) (_yy+Common.DipToCurrent((int) (52)));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lblrx.getObject()),_pad,_yy,_bw,Common.DipToCurrent((int) (46)));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lbltx.getObject()),(int) (_pad+_bw+_pad),_yy,_bw,Common.DipToCurrent((int) (46)));
_yy = (int) (_yy+Common.DipToCurrent((int) (60)));
_igh = Common.DipToCurrent((int) (72));
_igiconw = Common.DipToCurrent((int) (60));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._pnlignition.getObject()),_pad,_yy,_w,_igh);
// Inside the panel, coordinates are relative to the panel: the icon fills the left 60 dip, and the
// text starts 8 dip after it.
mostCurrent._pnlignition.AddView((android.view.View)(mostCurrent._lblignitionicon.getObject()),Common.DipToCurrent((int) (0)),Common.DipToCurrent((int) (0)),_igiconw,_igh);
mostCurrent._pnlignition.AddView((android.view.View)(mostCurrent._lblignitiontext.getObject()),(int) (_igiconw+Common.DipToCurrent((int) (8))),Common.DipToCurrent((int) (0)),(int) (_w-_igiconw-Common.DipToCurrent((int) (8))),_igh);
_yy = (int) (_yy+_igh+Common.DipToCurrent((int) (14)));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btndiag.getObject()),_pad,_yy,_w,Common.DipToCurrent((int) (50)));
_yy = (int) (_yy+Common.DipToCurrent((int) (56)));
mostCurrent._pnlctrlinfo.Initialize(mostCurrent.activityBA,"");
_cdinfo = new anywheresoftware.b4a.objects.drawable.ColorDrawable();
_cdinfo.Initialize2(Common.Colors.RGB((int) (207),(int) (216),(int) (220)),Common.DipToCurrent((int) (10)),Common.Colors.RGB((int) (96),(int) (125),(int) (139)),Common.DipToCurrent((int) (1)));
mostCurrent._pnlctrlinfo.setBackground((android.graphics.drawable.Drawable)(_cdinfo.getObject()));
mostCurrent._lblctrlinfotitle.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblctrlinfodealer.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblctrlinfofw.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblctrlinfohw.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblctrlinfotitle.setText(BA.ObjectToCharSequence("Controller-Informationen"));
mostCurrent._lblctrlinfotitle.setTextSize((float) (12));
mostCurrent._lblctrlinfotitle.setTextColor(Common.Colors.RGB((int) (33),(int) (33),(int) (33)));
mostCurrent._lblctrlinfotitle.setTypeface(Common.Typeface.DEFAULT_BOLD);
mostCurrent._lblctrlinfodealer.setTextSize((float) (11));
mostCurrent._lblctrlinfodealer.setTextColor(Common.Colors.RGB((int) (33),(int) (33),(int) (33)));
mostCurrent._lblctrlinfofw.setTextSize((float) (11));
mostCurrent._lblctrlinfofw.setTextColor(Common.Colors.RGB((int) (33),(int) (33),(int) (33)));
mostCurrent._lblctrlinfohw.setTextSize((float) (11));
mostCurrent._lblctrlinfohw.setTextColor(Common.Colors.RGB((int) (33),(int) (33),(int) (33)));
// controller info panel is anchored to the bottom of the screen
_infoh = Common.DipToCurrent((int) (80));
// Measured from the bottom, not from _yy. For example, a height of 1920 with _pad 24 and _infoh
// 160 puts the panel at y = 1736, whatever the content above it.
_infoy = (int) (Common.PerYToCurrent((float) (100),mostCurrent.activityBA)-_pad-_infoh);
mostCurrent._activity.AddView((android.view.View)(mostCurrent._pnlctrlinfo.getObject()),_pad,_infoy,_w,_infoh);
mostCurrent._pnlctrlinfo.AddView((android.view.View)(mostCurrent._lblctrlinfotitle.getObject()),Common.DipToCurrent((int) (8)),Common.DipToCurrent((int) (4)),(int) (_w-Common.DipToCurrent((int) (16))),Common.DipToCurrent((int) (20)));
mostCurrent._pnlctrlinfo.AddView((android.view.View)(mostCurrent._lblctrlinfodealer.getObject()),Common.DipToCurrent((int) (8)),Common.DipToCurrent((int) (24)),(int) (_w-Common.DipToCurrent((int) (16))),Common.DipToCurrent((int) (16)));
mostCurrent._pnlctrlinfo.AddView((android.view.View)(mostCurrent._lblctrlinfofw.getObject()),Common.DipToCurrent((int) (8)),Common.DipToCurrent((int) (40)),(int) (_w-Common.DipToCurrent((int) (16))),Common.DipToCurrent((int) (16)));
mostCurrent._pnlctrlinfo.AddView((android.view.View)(mostCurrent._lblctrlinfohw.getObject()),Common.DipToCurrent((int) (8)),Common.DipToCurrent((int) (56)),(int) (_w-Common.DipToCurrent((int) (16))),Common.DipToCurrent((int) (16)));
if (_firsttime) { 
_usbbb._initialize(processBA);
_tcpbb._initialize(processBA);
 };
mostCurrent._btndiag.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btndiag.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._servertextbuffer.Initialize();
// The USB manager, socket and byte buffers are process globals, so they are initialized only on
// the first create (a buffered partial frame survives a recreate); the views are rebuilt on every
// create.
if (_firsttime) { 
_manager.Initialize();
_sock.Initialize("Sock");
 };
// The scan already refreshes the buttons and status dot, but it returns early when no device is
// present, so they are refreshed again here. The status text below then replaces whatever the scan
// wrote.
_populateusblist();
_updatebuttons();
_updatestatusindicator();
_updatecontrollerinfodisplay();
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("CAN-BRIDGE bereit. Seriennummer wurde übernommen."));
return "";
}
/**
 * The keep-alive taken on resume is released only when the user closes the screen. A pause caused
 * by rotation or switching apps keeps it.
 */
public static String  _activity_pause(boolean _userclosed) throws Exception{
if (_userclosed) { 
mostCurrent._pws.ReleaseKeepAlive();
 };
return "";
}
/**
 * Rescans on every resume, because devices may have been attached or removed while the screen was
 * away, and keeps the screen awake. Returning from the USB permission dialog also resumes the
 * activity, which is where a pending connect continues.
 */
public static String  _activity_resume() throws Exception{
anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _d = null;
_populateusblist();
mostCurrent._pws.KeepAlive(processBA,Common.True);
// continue a connect that was waiting for the USB permission dialog
if (_pendingusbconnect) { 
// The saved index is checked against the freshly scanned list, since the device may be gone or the
// list may have shrunk.
if (_usbdevices.length>0 && _selectedusbindex>=0 && _selectedusbindex<_usbdevices.length) { 
_d = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper();
_d = _usbdevices[_selectedusbindex];
if (_manager.HasPermission((android.hardware.usb.UsbDevice)(_d.getObject()))) { 
_pendingusbconnect = Common.False;
_startusbandtcp(_d);
 };
 };
 };
return "";
}
/**
 * Only the TCP side is marked down. The USB serial stays open until _disconnectall or a new
 * connect closes it.
 */
public static String  _astreamtcp_error() throws Exception{
_isconnected = Common.False;
mostCurrent._theartbeat.setEnabled(Common.False);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("TCP-Fehler."));
_updatebuttons();
_updatestatusindicator();
return "";
}
/**
 * Appends the new bytes and cuts out as many whole frames as are buffered. If the first two bytes
 * are not the start pair, one byte is dropped and the loop tries again. It stops when fewer than
 * 18 bytes remain, so a partial frame waits for the next NewData. A frame that fails the check is
 * dropped whole. Server messages go to _handleservermsgtcp18, CAN frames are written to USB and
 * counted as TX, and any other type is dropped.
 */
public static String  _astreamtcp_newdata(byte[] _buffer) throws Exception{
byte[] _fr = null;
int _b0 = 0;
int _b1 = 0;
int _typ = 0;
_tcpbb._append(_buffer);
// resynchronise on the start bytes, then consume complete frames
while (_tcpbb._getlength()>=2) {
// Example: buffered bytes 00 55 AA … make the first pass drop 00, and the next pass finds 55 AA at
// the front and goes on to the length check.
_b0 = (int) (Common.Bit.And(0xFF,_tcpbb._subarray2((int) (0),(int) (2))[(int) (0)]));
_b1 = (int) (Common.Bit.And(0xFF,_tcpbb._subarray2((int) (0),(int) (2))[(int) (1)]));
if (_b0!=_tcp_start1 || _b1!=_tcp_start2) { 
_tcpbb._remove((int) (0),(int) (1));
if (true) continue;
 };
if (_tcpbb._getlength()<_frame_len) { 
if (true) break;};
_fr = _tcpbb._subarray2((int) (0),_frame_len);
_tcpbb._remove((int) (0),_frame_len);
// The frame's 18 bytes have already been removed, so a bad checksum discards the whole chunk
// rather than searching inside it for a new start.
if (_tcp18_checkchecksum(_fr)==Common.False) { 
if (true) continue;};
_typ = (int) (Common.Bit.And(0xFF,_fr[(int) (2)]));
if (_typ==_type_srv_msg) { 
_handleservermsgtcp18(_fr);
 }else if(_typ==_type_can_frame) { 
// Frames that arrive before the USB serial is initialized are dropped and not counted.
if (_usbserial.IsInitialized()) { 
_usbserial.Write(_fr);
_txframes = (long) (_txframes+1);
 };
 };
 }
;
return "";
}
public static String  _astreamtcp_terminated() throws Exception{
_isconnected = Common.False;
mostCurrent._theartbeat.setEnabled(Common.False);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("TCP-Verbindung beendet."));
_updatebuttons();
_updatestatusindicator();
return "";
}
/**
 * Hides the diagnosis button and starts the connect chain. The chain goes on asynchronously in
 * jobdone once the HTTP lookup returns.
 */
public static String  _btnconnect_click() throws Exception{
mostCurrent._btndiag.setVisible(Common.False);
mostCurrent._btndiag.setEnabled(Common.False);
_resolveidandconnect();
return "";
}
/**
 * Opens a browser view for a diagnosis request that carries the serial and the dealer number as
 * two hex digits, or an empty dealer value while the number is unknown. Nothing is opened without
 * a serial.
 */
public static String  _btndiag_click() throws Exception{
String _serial = "";
String _url = "";
anywheresoftware.b4a.objects.IntentWrapper _i = null;
_serial = mostCurrent._txthost.getText().trim();
if ((_serial).equals("")) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("Keine Seriennummer verfügbar."),Common.False);
if (true) return "";
 };
_url = "https://can.vendor.example/anfrage.php?SERIAL="+_serial+"&DEALER="+(_dealernumber<0 ? "" : _bytetohex((byte) (_dealernumber)));
_i = new anywheresoftware.b4a.objects.IntentWrapper();
_i.Initialize(_i.ACTION_VIEW,_url);
Common.StartActivity(processBA,(Object)(_i.getObject()));
return "";
}
public static String  _btndisconnect_click() throws Exception{
_disconnectall();
return "";
}
/**
 * Formats the low eight bits as two uppercase hex digits. For example, 5 gives "05", and a byte of
 * -56 masks to 200, which gives "C8"; the mask is what keeps negative bytes from turning into long
 * sign-extended strings.
 */
public static String  _bytetohex(byte _b) throws Exception{
int _v = 0;
String _s = "";
_v = Common.Bit.And(0xFF,_b);
_s = Common.Bit.ToHexString(_v).toUpperCase();
if (_s.length()==1) { 
_s = "0"+_s;};
if (_s.length()>2) { 
_s = _s.substring((int) (_s.length()-2));};
if (true) return _s;
return "";
}
/**
 * Runs once server data is known. It requires an address and a nonzero port, rescans USB if the
 * device list is empty, and requires a spinner selection inside the list. When the device lacks
 * permission, it asks for it and leaves _pendingusbconnect set so activity_resume can finish the
 * connect; otherwise it starts the bridge directly.
 */
public static String  _connectall() throws Exception{
int _selectidx = 0;
anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _d = null;
// Each early return refreshes the buttons, because _resolveidandconnect disabled both of them
// before the lookup.
if ((_serverip).equals("") || _serverport==0) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Keine gültigen Serverdaten."));
_updatebuttons();
_updatestatusindicator();
if (true) return "";
 };
if (_usbdevices.length==0) { 
_populateusblist();
// The spinner's placeholder entry has no device behind it, so an empty device array must stop the
// connect here, before the index check.
if (_usbdevices.length==0) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Kein USB-Gerät"));
_updatebuttons();
_updatestatusindicator();
if (true) return "";
 };
 };
_selectidx = mostCurrent._spnusb.getSelectedIndex();
if (_selectidx<0 || _selectidx>=_usbdevices.length) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Bitte USB-Gerät auswählen."));
_updatebuttons();
_updatestatusindicator();
if (true) return "";
 };
_selectedusbindex = _selectidx;
_d = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper();
_d = _usbdevices[_selectedusbindex];
if (_manager.HasPermission((android.hardware.usb.UsbDevice)(_d.getObject()))==Common.False) { 
_pendingusbconnect = Common.True;
_manager.RequestPermission((android.hardware.usb.UsbDevice)(_d.getObject()));
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Bitte USB-Berechtigung bestätigen..."));
_updatestatusindicator();
if (true) return "";
 };
_pendingusbconnect = Common.False;
_startusbandtcp(_d);
return "";
}
/**
 * Closes USB, the TCP stream and the socket, each in its own try so that one failure doesn't stop
 * the rest; the socket is closed only while it reports a connection. It then clears the connection
 * flags and timers and puts the labels and panels back to their idle look.
 */
public static String  _disconnectall() throws Exception{
if (_usbserial.IsInitialized()) { 
try { _usbserial.Close();
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
 };
if (_astreamtcp.IsInitialized()) { 
try { _astreamtcp.Close();
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
 };
if (_sock.IsInitialized() && _sock.getConnected()) { 
try { _sock.Close();
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
 };
_isconnected = Common.False;
mostCurrent._theartbeat.setEnabled(Common.False);
_waitingforserial = Common.False;
mostCurrent._tserialretry.setEnabled(Common.False);
_serialretrycount = (int) (0);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Getrennt."));
mostCurrent._btndiag.setVisible(Common.False);
mostCurrent._btndiag.setEnabled(Common.False);
mostCurrent._lblrx.setText(BA.ObjectToCharSequence("RX"));
mostCurrent._lbltx.setText(BA.ObjectToCharSequence("TX"));
mostCurrent._lblrx.setColor(_rxbasecolor);
mostCurrent._lbltx.setColor(_txbasecolor);
mostCurrent._pnlignition.setVisible(Common.False);
mostCurrent._tignition.setEnabled(Common.False);
_updatebuttons();
_updatestatusindicator();
return "";
}
/**
 * Runs on every create, not only the first, so each new instance gets fresh wrappers and the frame
 * counters and rates start again from zero, even when a connection kept in the static state is
 * still up.
 */
public static String  _globals() throws Exception{
mostCurrent._txthost = new anywheresoftware.b4a.objects.EditTextWrapper();
mostCurrent._btnconnect = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._btndisconnect = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._lblstatus = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblstatusicon = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._spnusb = new anywheresoftware.b4a.objects.SpinnerWrapper();
mostCurrent._lbltitle = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblsectionusb = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblsectionconn = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblrx = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lbltx = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._tled = new anywheresoftware.b4a.objects.Timer();
mostCurrent._theartbeat = new anywheresoftware.b4a.objects.Timer();
_hbphase = (int) (0);
mostCurrent._pws = new anywheresoftware.b4a.phone.Phone.PhoneWakeState();
_rxframes = (long) (0);
_txframes = (long) (0);
_lastrxframes = (long) (0);
_lasttxframes = (long) (0);
_rxframeslastsec = (long) (0);
_txframeslastsec = (long) (0);
_rxpersec = (long) (0);
_txpersec = (long) (0);
mostCurrent._btndiag = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._tserialretry = new anywheresoftware.b4a.objects.Timer();
_serialretrycount = (int) (0);
_rxbasecolor = (int) (0);
_rxactivecolor = (int) (0);
_txbasecolor = (int) (0);
_txactivecolor = (int) (0);
mostCurrent._pnlignition = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._lblignitionicon = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblignitiontext = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._tignition = new anywheresoftware.b4a.objects.Timer();
_dealernumber = (int) (0);
_ctrlfwversion = (int) (0);
_ctrlhwversion = (int) (0);
mostCurrent._pnlctrlinfo = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._lblctrlinfotitle = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblctrlinfodealer = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblctrlinfofw = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblctrlinfohw = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._servertextbuffer = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
return "";
}
/**
 * Decodes a server-message frame. Byte 3 is the header, whose low six bits select the command;
 * byte 8 is the payload count, clamped to 8; and the payload sits in bytes 9 to 16. Ignition
 * commands show their fixed prompt. Text commands append their bytes to the buffer and show it
 * once a frame with the last-chunk flag arrives. Other commands are ignored.
 */
public static String  _handleservermsgtcp18(byte[] _fr) throws Exception{
int _hdr = 0;
int _cmd = 0;
int _badcnt = 0;
int _i = 0;
String _txt = "";
_hdr = (int) (Common.Bit.And(0xFF,_fr[(int) (3)]));
_cmd = (int) (Common.Bit.And(_hdr,_srv_cmd_mask));
// number of payload bytes, at most 8
_badcnt = (int) (Common.Bit.And(0xFF,_fr[(int) (8)]));
if (_badcnt>8) { 
_badcnt = (int) (8);};
switch (BA.switchObjectToInt((Object)(_cmd),(Object)(_msg_ign_on),(Object)(_msg_ign_off),(Object)(_msg_text))) {
case 0: {
_showignitionmessage("Bitte Zündung einschalten!");
 break; }
case 1: {
_showignitionmessage("Bitte Zündung ausschalten!");
 break; }
case 2: {
{
final int step = 1;
final int limit = (int) (_badcnt-1);
// Runs from 0 to count − 1. A count of 0 gives a limit of -1 and no iterations, and the clamp
// keeps the last index at 9 + 7 = 16, inside the frame.
for (_i = (int) (0) ; (step > 0 && _i <= limit) || (step < 0 && _i >= limit); _i = ((int)(0 + _i + step)) ) {
mostCurrent._servertextbuffer.Append(BA.ObjectToString(Common.Chr(Common.Bit.And(0xFF,_fr[(int) (9+_i)]))));
 }
};
// text arrives in chunks; show it once the last chunk is in
if (Common.Bit.And(_hdr,_srv_last)!=0) { 
_txt = mostCurrent._servertextbuffer.ToString().trim();
mostCurrent._servertextbuffer.Initialize();
if (_txt.length()>0) { 
_showservertext(_txt);};
 };
 break; }
}
;
return "";
}
/**
 * Handles the HTTP lookup started by _resolveidandconnect. A failed job shows the error and
 * re-enables the buttons. A "cfg" job needs at least six comma-separated fields, builds the
 * address from the first four, reads the port and baud, and continues into _connectall. Any other
 * job is released and does nothing more.
 */
public static String  _jobdone(CAN.QUERYUPDATE.httpjob _job) throws Exception{
String _raw = "";
String _s = "";
String[] _parts = null;
if (_job._success==Common.False) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Fehler beim Holen der Serverdaten: "+_job._errormessage));
_job._release();
_updatebuttons();
_updatestatusindicator();
if (true) return "";
 };
if ((_job._jobname).equals("cfg")) { 
_raw = _job._getstring();
_job._release();
_s = _raw.trim();
// response: ip0,ip1,ip2,ip3,port,baud
_parts = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_s);
if (_parts.length<6) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Ungültige Antwort: "+_s));
_updatebuttons();
_updatestatusindicator();
if (true) return "";
 };
_serverip = _parts[(int) (0)]+"."+_parts[(int) (1)]+"."+_parts[(int) (2)]+"."+_parts[(int) (3)];
_serverport = (int) (Double.parseDouble(_parts[(int) (4)]));
_serverbaud = (int) (Double.parseDouble(_parts[(int) (5)]));
// Whatever baud the server sends, 921600 is stored, which matches the rate _startusbandtcp sets on
// the adapter.
if (_serverbaud!=921600) { 
_serverbaud = (int) (921600);};
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Serverdaten OK. USB verbinden..."));
_connectall();
 }else {
_job._release();
_updatebuttons();
_updatestatusindicator();
 };
return "";
}
/**
 * Rebuilds the spinner from the current devices and selects the first one that matches the
 * adapter's ids, or index 0 when none does. With no devices, it shows one placeholder entry, so
 * spinner index 0 exists even though _usbdevices is empty.
 */
public static String  _populateusblist() throws Exception{
int _i = 0;
int _bridgeindex = -1;
String _label = "";
mostCurrent._spnusb.Clear();
_usbdevices = _manager.GetDevices();
if (_usbdevices.length==0) { 
mostCurrent._spnusb.Add("Kein USB-Gerät gefunden");
mostCurrent._spnusb.setSelectedIndex((int) (0));
_lastcanbridgepresent = Common.False;
_updatebuttons();
_updatestatusindicator();
if (true) return "";
 };
_i = (int) (0);
_label = "";
for (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _d : _usbdevices) {
// vendor/product id of the CAN bridge adapter
if (_d.getVendorId()==0x1A86 && _d.getProductId()==0x7523) { 
_label = "USB CAN-BRIDGE";
if (_bridgeindex==-1) { 
_bridgeindex = _i;
 };
 }else {
_label = "VID="+Common.SmartStringFormatter("",(Object)(_d.getVendorId()))+", PID="+Common.SmartStringFormatter("",(Object)(_d.getProductId()))+", Class="+Common.SmartStringFormatter("",(Object)(_d.getDeviceClass()));
 };
mostCurrent._spnusb.Add(_label);
_i = (int) (_i+1);
 }
;
if (_bridgeindex!=-1) { 
mostCurrent._spnusb.setSelectedIndex(_bridgeindex);
 }else {
mostCurrent._spnusb.setSelectedIndex((int) (0));
 };
_lastcanbridgepresent = _bridgeindex!=-1;
_updatebuttons();
_updatestatusindicator();
return "";
}
/**
 * Sets up the shared objects and protocol constants once per process. The device array starts with
 * length zero, so the fill loop that follows runs no times.
 */
public static String  _process_globals() throws Exception{
_usbserial = new anywheresoftware.b4a.objects.usb.felUsbSerial();
_manager = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper();
_usbdevices = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper[(int) (0)];
{
int count = _usbdevices.length;
for (int index = 0;index < count;index++) {
_usbdevices[index] = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper();
}
}
;
_sock = new anywheresoftware.b4a.objects.SocketWrapper();
_astreamtcp = new anywheresoftware.b4a.randomaccessfile.AsyncStreams();
// Frame layout used throughout: bytes 0 and 1 are the start pair, byte 2 is the type, bytes 3 to
// 16 are the body, and byte 17 is the checksum.
_frame_len = (int) (18);
_tcp_start1 = (int) (0x55);
_tcp_start2 = (int) (0xAA);
_type_can_frame = (int) (0x01);
_type_srv_msg = (int) (0x02);
_srv_cmd_mask = (int) (0x3F);
_srv_more = (int) (0x40);
_srv_last = (int) (0x80);
_msg_ign_on = (int) (1);
_msg_ign_off = (int) (2);
_msg_text = (int) (3);
_usbbb = new b4xbytesbuilder();
_tcpbb = new b4xbytesbuilder();
_serverip = "";
_serverport = (int) (0);
_serverbaud = (int) (0);
_pendingusbconnect = Common.False;
_selectedusbindex = (int) (0);
_pendingusbforsn = Common.False;
_isconnected = Common.False;
_waitingforserial = Common.False;
_usbscancounter = (int) (0);
_lastcanbridgepresent = Common.False;
return "";
}
/**
 * Needs a serial in the host field and starts the HTTP lookup keyed by it. Both buttons are
 * disabled until jobdone, or a failure in the chain after it, calls _updatebuttons.
 */
public static String  _resolveidandconnect() throws Exception{
String _serial = "";
httpjob _j = null;
_serial = mostCurrent._txthost.getText().trim();
if ((_serial).equals("")) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Keine Seriennummer vorhanden."));
_updatestatusindicator();
if (true) return "";
 };
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Hole Serverdaten für ID "+_serial+" ..."));
_j = new CAN.QUERYUPDATE.httpjob();
// The job reports back to this activity class, whose jobdone sub receives it.
_j._initialize(processBA,"cfg",canbridge.getObject());
_j._download("https://provider.example/CAN/connect.php?SERIAL="+_serial);
mostCurrent._btnconnect.setEnabled(Common.False);
mostCurrent._btndisconnect.setEnabled(Common.False);
return "";
}
/**
 * Writes the single mode byte to the adapter when the serial port is open, the same byte
 * _startusbandtcp sends after opening. A failed write is recorded and otherwise ignored.
 */
public static String  _sendbridgemodebyte() throws Exception{
byte[] _b = null;
if (_usbserial.IsInitialized()==Common.False) { 
if (true) return "";};
_b = new byte[(int) (1)];
;
_b[(int) (0)] = (byte) (0xFE);
try { _usbserial.Write(_b);
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
return "";
}
/**
 * Cuts the USB buffer into 18-byte chunks without looking for a start pair, so the USB stream must
 * stay aligned to frame boundaries. Every chunk counts as RX. Chunks with the start pair and a
 * valid checksum are forwarded to TCP only when they carry the CAN type. Other chunks are checked
 * as adapter status frames.
 */
public static String  _serial_dataavailable(byte[] _buffer) throws Exception{
byte[] _fr = null;
int _b0 = 0;
int _b1 = 0;
_usbbb._append(_buffer);
while (_usbbb._getlength()>=_frame_len) {
_fr = _usbbb._subarray2((int) (0),_frame_len);
_usbbb._remove((int) (0),_frame_len);
_rxframes = (long) (_rxframes+1);
if (Common.Bit.And(0xFF,_fr[(int) (0)])==_tcp_start1 && Common.Bit.And(0xFF,_fr[(int) (1)])==_tcp_start2) { 
if (_tcp18_checkchecksum(_fr)) { 
if (Common.Bit.And(0xFF,_fr[(int) (2)])==_type_can_frame) { 
if (_astreamtcp.IsInitialized()) { 
_astreamtcp.Write(_fr);};
 };
 };
 }else {
// status frames from the bridge itself
_b0 = (int) (Common.Bit.And(0xFF,_fr[(int) (0)]));
_b1 = (int) (Common.Bit.And(0xFF,_fr[(int) (1)]));
// Example: a chunk starting 7B 64 shows the switch-ignition-on prompt, and 7B 65 shows the
// switch-off prompt. Any other first two bytes are ignored.
if (_b0==0x7B) { 
if (_b1==0x64) { 
_showignitionmessage("Bitte Zündung einschalten!");
 }else if(_b1==0x65) { 
_showignitionmessage("Bitte Zündung ausschalten!");
 };
 };
 };
 }
;
return "";
}
/**
 * Shows the text in the warning panel above the other views. Disabling and then enabling the timer
 * restarts its full 8 seconds, so each new message extends how long the panel stays up.
 */
public static String  _showignitionmessage(String _text) throws Exception{
mostCurrent._lblignitiontext.setText(BA.ObjectToCharSequence(_text));
mostCurrent._pnlignition.setVisible(Common.True);
mostCurrent._pnlignition.BringToFront();
// restart the hide timer
mostCurrent._tignition.setEnabled(Common.False);
mostCurrent._tignition.setEnabled(Common.True);
return "";
}
public static String  _showservertext(String _text) throws Exception{
String _t = "";
_t = _text.trim();
if (_t.length()==0) { 
if (true) return "";};
_showignitionmessage(_t);
return "";
}
/**
 * On success, marks the bridge connected, starts the rate heartbeat and wraps the socket streams
 * in AsyncStreams, whose events then feed TCP data into the frame loop. On failure, only the flags
 * and labels are updated, and the USB side stays open.
 */
public static String  _sock_connected(boolean _success) throws Exception{
anywheresoftware.b4a.objects.streams.File.InputStreamWrapper _ins = null;
anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _outs = null;
if (_success==Common.False) { 
_isconnected = Common.False;
mostCurrent._theartbeat.setEnabled(Common.False);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("TCP-Verbindung fehlgeschlagen."));
_updatebuttons();
_updatestatusindicator();
if (true) return "";
 };
_isconnected = Common.True;
_hbphase = (int) (0);
mostCurrent._theartbeat.setEnabled(Common.True);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbunden"));
_updatebuttons();
_updatestatusindicator();
_ins = new anywheresoftware.b4a.objects.streams.File.InputStreamWrapper();
_ins = (anywheresoftware.b4a.objects.streams.File.InputStreamWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.streams.File.InputStreamWrapper(), (java.io.InputStream)(_sock.getInputStream()));
_outs = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
_outs = (anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper(), (java.io.OutputStream)(_sock.getOutputStream()));
_astreamtcp.Initialize(processBA,(java.io.InputStream)(_ins.getObject()),(java.io.OutputStream)(_outs.getObject()),"AStreamTCP");
return "";
}
/**
 * Opens the bridge. It clears both reassembly buffers and the counters so that no old partial
 * frame or rate carries over, closes any open serial port, and opens the device at 921600 baud, 8
 * data bits, 1 stop bit, no parity and no flow control. It then sends the mode byte and starts a
 * new socket connection with a 10 second timeout. The result arrives in _sock_connected.
 */
public static String  _startusbandtcp(anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _d) throws Exception{
byte[] _b = null;
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbinde zum Server..."));
_usbbb._initialize(processBA);
_tcpbb._initialize(processBA);
_rxframes = (long) (0);
_txframes = (long) (0);
_lastrxframes = (long) (0);
_lasttxframes = (long) (0);
_rxframeslastsec = (long) (0);
_txframeslastsec = (long) (0);
_waitingforserial = Common.False;
mostCurrent._tserialretry.setEnabled(Common.False);
_serialretrycount = (int) (0);
mostCurrent._btnconnect.setEnabled(Common.False);
mostCurrent._btndisconnect.setEnabled(Common.False);
mostCurrent._btndiag.setVisible(Common.False);
mostCurrent._btndiag.setEnabled(Common.False);
// The port is closed before it is initialized again, so a second connect doesn't leave the earlier
// session reading.
if (_usbserial.IsInitialized()) { 
_usbserial.Close();};
_usbserial.BUFFER_READ_SIZE = (int) (16384);
_usbserial.BUFFER_WRITE_SIZE = (int) (16384);
_usbserial.Initialize("serial",(android.hardware.usb.UsbDevice)(_d.getObject()),(int) (-1));
_usbserial.setBaudRate((int) (921600));
_usbserial.setDataBits((int) (8));
_usbserial.setStopBits((int) (1));
_usbserial.setParity((int) (0));
_usbserial.setFlowControl((int) (0));
_usbserial.setDebugMode(Common.False);
_usbserial.StartReading(processBA);
// switch the adapter into bridge mode
_b = new byte[(int) (1)];
;
_b[(int) (0)] = (byte) (0xFE);
_usbserial.Write(_b);
if (_sock.IsInitialized()) { 
try { if (_sock.getConnected()) { 
_sock.Close();};
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
 };
// A new Initialize gives a fresh socket for each attempt; a socket that failed or closed is not
// used again.
_sock.Initialize("Sock");
_isconnected = Common.False;
mostCurrent._theartbeat.setEnabled(Common.False);
_sock.Connect(processBA,_serverip,_serverport,(int) (10000));
_updatestatusindicator();
return "";
}
/**
 * Adds bytes 2 to 16 and keeps the low eight bits after each step. Example: type 01, header 03,
 * byte 16 FF and all other bytes zero give 0x01 + 0x03 + 0xFF = 0x103, which is kept as 0x03.
 */
public static int  _tcp18_calcchecksum(byte[] _fr) throws Exception{
int _s = 0;
int _i = 0;
_s = (int) (0);
// 8-bit sum over bytes 2..16
{
final int step = 1;
final int limit = (int) (16);
for (_i = (int) (2) ; (step > 0 && _i <= limit) || (step < 0 && _i >= limit); _i = ((int)(0 + _i + step)) ) {
_s = Common.Bit.And(_s+Common.Bit.And(0xFF,_fr[_i]),0xFF);
 }
};
if (true) return _s;
return 0;
}
/**
 * Rejects anything that is not exactly 18 bytes, lacks the start pair, or has a byte 17 that
 * differs from the computed sum.
 */
public static boolean  _tcp18_checkchecksum(byte[] _fr) throws Exception{
if (_fr.length!=_frame_len) { 
if (true) return Common.False;};
if (Common.Bit.And(0xFF,_fr[(int) (0)])!=_tcp_start1) { 
if (true) return Common.False;};
if (Common.Bit.And(0xFF,_fr[(int) (1)])!=_tcp_start2) { 
if (true) return Common.False;};
if (Common.Bit.And(0xFF,_fr[(int) (17)])!=_tcp18_calcchecksum(_fr)) { 
if (true) return Common.False;};
if (true) return Common.True;
return false;
}
/**
 * Runs every second while connected. Each rate is the change in the total since the last tick, so
 * for example 1500 frames now against 1200 at the last tick shows "RX: 300/s". A label takes its
 * active colour for any nonzero rate.
 */
public static String  _theartbeat_tick() throws Exception{
if (_isconnected==Common.False) { 
if (true) return "";};
_rxpersec = (long) (_rxframes-_rxframeslastsec);
_txpersec = (long) (_txframes-_txframeslastsec);
_rxframeslastsec = _rxframes;
_txframeslastsec = _txframes;
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbunden"));
mostCurrent._lblrx.setText(BA.ObjectToCharSequence("RX: "+Common.SmartStringFormatter("",(Object)(_rxpersec))+"/s"));
mostCurrent._lbltx.setText(BA.ObjectToCharSequence("TX: "+Common.SmartStringFormatter("",(Object)(_txpersec))+"/s"));
if (_rxpersec>0) { 
mostCurrent._lblrx.setColor(_rxactivecolor);
 }else {
mostCurrent._lblrx.setColor(_rxbasecolor);
 };
if (_txpersec>0) { 
mostCurrent._lbltx.setColor(_txactivecolor);
 }else {
mostCurrent._lbltx.setColor(_txbasecolor);
 };
return "";
}
/**
 * Fires once, 8 seconds after the last message, and turns itself off so the panel stays hidden
 * until the next message.
 */
public static String  _tignition_tick() throws Exception{
mostCurrent._tignition.setEnabled(Common.False);
mostCurrent._pnlignition.setVisible(Common.False);
return "";
}
/**
 * At 250 ms per tick, every fourth tick rescans the USB devices, roughly once per second; the list
 * is rebuilt only when their number changed, so the user's choice and the buttons stay.
 */
public static String  _tled_tick() throws Exception{
// rescan the USB devices every fourth tick
_usbscancounter = (int) (_usbscancounter+1);
if (_usbscancounter>=4) { 
_usbscancounter = (int) (0);
// Only the number of devices is compared, so replacing one device with another while the count
// stays the same doesn't rebuild the list.
if (_manager.GetDevices().length!=_usbdevices.length) { 
_populateusblist();};
 };
return "";
}
/**
 * While connected, only Disconnect is usable. Otherwise Connect is enabled only when the host
 * field holds a serial, and Disconnect stays off.
 */
public static String  _updatebuttons() throws Exception{
boolean _hasid = false;
_hasid = (mostCurrent._txthost.getText().trim()).equals("") == false;
if (_isconnected) { 
mostCurrent._btnconnect.setEnabled(Common.False);
mostCurrent._btndisconnect.setEnabled(Common.True);
 }else {
mostCurrent._btndisconnect.setEnabled(Common.False);
mostCurrent._btnconnect.setEnabled(_hasid);
 };
return "";
}
/**
 * Builds the three info lines. The dealer number appears as 0x plus two hex digits. The firmware
 * and hardware values are padded to two digits after a fixed "V1." prefix, so 7 shows as V1.07 and
 * 12 as V1.12, and any negative value shows "k.A.".
 */
public static String  _updatecontrollerinfodisplay() throws Exception{
String _dl = "";
String _fw = "";
String _s = "";
String _hw = "";
String _s2 = "";
_dl = "";
if (_dealernumber>=0) { 
_dl = "Händler: 0x"+_bytetohex((byte) (_dealernumber));
 }else {
_dl = "Händler: k.A.";
 };
_fw = "";
if (_ctrlfwversion>=0) { 
_s = BA.NumberToString(_ctrlfwversion);
if (_s.length()==1) { 
_s = "0"+_s;};
_fw = "Firmware: V1."+_s;
 }else {
_fw = "Firmware: k.A.";
 };
_hw = "";
if (_ctrlhwversion>=0) { 
_s2 = BA.NumberToString(_ctrlhwversion);
if (_s2.length()==1) { 
_s2 = "0"+_s2;};
_hw = "Hardware: V1."+_s2;
 }else {
_hw = "Hardware: k.A.";
 };
mostCurrent._lblctrlinfodealer.setText(BA.ObjectToCharSequence(_dl));
mostCurrent._lblctrlinfofw.setText(BA.ObjectToCharSequence(_fw));
mostCurrent._lblctrlinfohw.setText(BA.ObjectToCharSequence(_hw));
return "";
}
public static String  _updatestatusindicator() throws Exception{
int _icolor = 0;
// grey: no bridge, orange: bridge without serial, blue: ready, green: connected
_icolor = Common.Colors.RGB((int) (158),(int) (158),(int) (158));
// A connection outranks everything else. Without one, the serial field decides between orange and
// blue only when a bridge was found, and grey remains otherwise.
if (_isconnected) { 
_icolor = Common.Colors.RGB((int) (67),(int) (160),(int) (71));
 }else if(_lastcanbridgepresent) { 
if ((mostCurrent._txthost.getText().trim()).equals("")) { 
_icolor = Common.Colors.RGB((int) (245),(int) (158),(int) (11));
 }else {
_icolor = Common.Colors.RGB((int) (25),(int) (118),(int) (210));
 };
 };
mostCurrent._lblstatusicon.setText(BA.ObjectToCharSequence("●"));
mostCurrent._lblstatusicon.setTextColor(_icolor);
return "";
}
}
