/*
 * Shows the controller's EEPROM image from main._lasteeprom as three cards of spinners and
 * checkboxes, and writes the edited image back to the device over a USB serial link. On creation,
 * _globals builds the wrapper objects and constants. _activity_create then lays out the scroll
 * view and calls _buildui, which copies the 517-byte image into the 1-based array _d and sets each
 * control from a fixed offset. Pressing save runs _applyuitoeeprom to fold the controls back into
 * _d, copies the image out as a payload and passes it to _starteepromwrite. The write is a state
 * machine kept in static fields (_flashstage, _flashstartms, _flashpos, _flashblock, _flashretry):
 * bytes received in _usb_dataavailable advance it, and the 100 ms timer handler _t_tick resends
 * INIT and enforces timeouts until _eepromwritedoneok or _eepromwritedonefail stops the timer and
 * closes the port. The remaining code is activity lifecycle glue that creates the BA objects and
 * forwards Android callbacks as events.
 */
package CAN.QUERYUPDATE;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ActivityWrapper;

import java.lang.ref.WeakReference;

public class configactivity extends Activity implements B4AActivity{
	/**
	 * Instance currently in front; set in onCreate and onResume, and cleared in onPause unless
	 * dontPause is set. The static handlers below reach all controls through it, so they only work
	 * while an instance is current.
	 */
	public static configactivity mostCurrent;
	/**
	 * Set by WaitForLayout once the layout has a non-zero width; reset in each onCreate so
	 * afterFirstLayout runs once per created instance.
	 */
	static boolean afterFirstLayout;
	/**
	 * True until the first activity_create of this process has been raised; passed to it as
	 * FirstTime.
	 */
	static boolean isFirst = true;
    private static boolean processGlobalsRun = false;
	BALayout layout;
	/**
	 * Process-wide BA, created by the first onCreate and reused by later instances; all event
	 * raising and hooks go through it.
	 */
	public static BA processBA;
	BA activityBA;
    ActivityWrapper _activity;
    java.util.ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = true;
    /**
     * Weak reference to an instance that was paused without finishing; the next onCreate finishes
     * it if it is still alive and is not the new instance, and onDestroy clears it.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * When true, onPause still raises activity_pause but keeps mostCurrent and does not mark the
     * BA paused.
     */
    public static boolean dontPause;
    public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4a.objects.ScrollViewWrapper _sv = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnlroot = null;
public anywheresoftware.b4a.objects.LabelWrapper _lbltitle = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblsub = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnlslots = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnlconfig = null;
public anywheresoftware.b4a.objects.PanelWrapper _pnlakustik = null;
/**
 * Thirteen slot spinners for slots 0..12, each tied to data byte _d[20+i].
 */
public anywheresoftware.b4a.objects.SpinnerWrapper[] _messwertblock = null;
/**
 * Twelve option spinners built by _addconfigrow; spinner n is read and written at a fixed _d
 * offset in _buildui and _applyuitoeeprom.
 */
public anywheresoftware.b4a.objects.SpinnerWrapper[] _config = null;
/**
 * Five sound checkboxes, each stored as 1 or 0 at its own _d offset.
 */
public anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper[] _akustik = null;
public anywheresoftware.b4a.objects.ButtonWrapper _btnsave = null;
public anywheresoftware.b4a.objects.ProgressBarWrapper _pb = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblflash = null;
/**
 * Length of the EEPROM image in bytes, set to 517 in _globals; _buildui rejects an image of any
 * other length, and _btnsave_click copies exactly this many bytes out of _d.
 */
public static int _payload_len = 0;
/**
 * Number of KSK lines in the loaded LAB file; a stored slot value is the spinner index plus this
 * count, so with 2 KSK lines spinner index 0 is stored as 2.
 */
public static int _labkskcount = 0;
/**
 * Working copy of the image with a spare element 0, so _d[k] holds image byte k-1; after _buildui
 * it has _payload_len+1 elements.
 */
public static byte[] _d = null;
/**
 * Serial port used only during a write; opened in _starteepromwrite and closed by both done
 * handlers.
 */
public anywheresoftware.b4a.objects.usb.felUsbSerial _usb = null;
/**
 * Initialized in _activity_create; used to list USB devices and check permission before a write.
 */
public anywheresoftware.b4a.objects.usb.UsbManagerWrapper _manager = null;
public static int _baud = 0;
public static int _canquery_vid = 0;
public static int _canquery_pid = 0;
public static int _soh = 0;
public static int _eot = 0;
public static int _ack = 0;
public static int _nak = 0;
public static int _can = 0;
public static int _init124 = 0;
public static int _block_size = 0;
public static int _flash_max_retry = 0;
public static anywheresoftware.b4a.phone.Phone.PhoneWakeState _pws = null;
/**
 * Time limit per stage: _t_tick fails the write when this much time passes since _flashstartms,
 * which every stage change and every frame sent resets.
 */
public static long _flash_timeout_ms = 0L;
/**
 * Limit for stage 1, waiting for the INIT echo, counted from _starteepromwrite.
 */
public static long _wait_echo_timeout_ms = 0L;
/**
 * Limit for stage 2, waiting for the first NAK after the echo.
 */
public static long _wait_nak_timeout_ms = 0L;
/**
 * How long stage 5 waits after EOT before _t_tick ends the write as done.
 */
public static long _eot_ack_timeout_ms = 0L;
/**
 * Minimum gap between INIT bytes in stage 1; with the 100 ms timer this comes to one INIT byte per
 * tick.
 */
public static long _init_spam_interval_ms = 0L;
public static boolean _flashing = false;
/**
 * Write state: 0 idle, 1 sending INIT and waiting for its echo, 2 waiting for NAK, 3 only briefly
 * while the next block is built, 4 waiting for a block reply, 5 waiting for the reply to EOT.
 */
public static int _flashstage = 0;
/**
 * Time of the last stage change or frame sent; every timeout in _t_tick is measured from it.
 */
public static long _flashstartms = 0L;
/**
 * Time and count of INIT bytes sent in stage 1; the count is shown on the status label every 20
 * sends.
 */
public static long _flashlastinitms = 0L;
public static int _flashinitcount = 0;
/**
 * Payload being written, set by _starteepromwrite and cut into blocks by _sendnextblock.
 */
public static byte[] _flashbuf = null;
/**
 * Offset in _flashbuf of the next block; it grows by _block_size per block, so it reaches or
 * passes _flashbuf.length after the last, padded block, and the next call sends EOT.
 */
public static int _flashpos = 0;
/**
 * Number of the last block sent, starting at 1; the frame carries it modulo 256.
 */
public static int _flashblock = 0;
/**
 * Consecutive NAKs for the current block; reset on ACK and on the start of the data phase.
 */
public static int _flashretry = 0;
/**
 * Last frame sent, kept so a NAK can resend it unchanged.
 */
public static byte[] _flashtx = null;
/**
 * Ceiling of payload length over block size: 517 bytes in 128-byte blocks gives 5.
 */
public static int _flashtotalblocks = 0;
/**
 * Timer whose ticks run _t_tick; enabled only while a write runs.
 */
public anywheresoftware.b4a.objects.Timer _t = null;
/**
 * Turns _dbg and _dbghex logging on; _globals sets it to true.
 */
public static boolean _debug = false;
/**
 * Maximum number of bytes _dbghex prints from one buffer.
 */
public static int _hex_dump_max = 0;
public CAN.QUERYUPDATE.main _main = null;
public CAN.QUERYUPDATE.starter _starter = null;
public CAN.QUERYUPDATE.canbridge _canbridge = null;
public CAN.QUERYUPDATE.b4xcollections _b4xcollections = null;
public CAN.QUERYUPDATE.httputils2service _httputils2service = null;

/**
 * This event will be raised for Android permission requests.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
    String[] permissions, int[] grantResults) {
    // Raises activity_permissionresult once per requested permission, with the permission name and
    // whether its grant code equals 0, the Android value for granted.
    for (int i = 0;i < permissions.length;i++) {
        Object[] o = new Object[] {permissions[i], (grantResults[i] == 0)};
        processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
    }
        
}
@Override
 public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
	// Stores the new intent so later getIntent calls return it instead of the one that started the
	// activity.
	this.setIntent(intent);
    processBA.runHook("onnewintent", this, new Object[] {intent});
 }
 @Override 
 public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    mostCurrent = this;
    // The process BA is created only once; a later onCreate reuses it and instead finishes a
    // leftover paused instance.
    if (processBA == null) {
		processBA = new BA(this.getApplicationContext(), null, null, "CAN.QUERYUPDATE", "CAN.QUERYUPDATE.configactivity");
		processBA.loadHtSubs(this.getClass());
        // Device density is registered once so dip values scale to pixels.
        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
        BALayout.setDeviceScale(deviceScale);
        
    }
    else if (previousOne != null) {
		Activity p = previousOne.get();
		if (p != null && p != this) {
            BA.LogInfo("Killing previous instance (configactivity).");
			p.finish();
		}
    }
    // The activity stays marked paused until afterFirstLayout raises activity_resume.
    processBA.setActivityPaused(true);
    processBA.runHook("oncreate", this, null);
	// Clears the shared activity BA reference until afterFirstLayout sets the new one.
	processBA.sharedProcessBA.activityBA = null;
	layout = new BALayout(this);
	setContentView(layout);
	afterFirstLayout = false;
    // activity_create is not raised here; WaitForLayout first waits for real view sizes, and it is
    // posted here only when StarterHelper.startFromActivity returns true.
    WaitForLayout wl = new WaitForLayout();
    if (anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, false))
		BA.handler.postDelayed(wl, 5);

 }
 private void afterFirstLayout() {
     // Returns if another instance became current while this one was waiting for layout.
     if (this != mostCurrent)
		return;
	activityBA = new BA(this, layout, processBA, "CAN.QUERYUPDATE", "CAN.QUERYUPDATE.configactivity");
	
	processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
    // Resets view ids so views created for this instance are numbered from the start again.
    anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
    _activity = new ActivityWrapper(activityBA, "activity");
    anywheresoftware.b4a.Msgbox.isDismissing = false;
    // In shell mode, SHELL (first time only) and CREATE are raised first with the BA objects, and
    // the activity wrapper is reinitialized for the shell.
    if (BA.isShellModeRuntimeCheck(processBA)) {
		if (isFirst)
			processBA.raiseEvent2(null, true, "SHELL", false);
		processBA.raiseEvent2(null, true, "CREATE", true, "CAN.QUERYUPDATE.configactivity", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
		_activity.reinitializeForShell(activityBA, "activity");
    }
    // Process globals (through main) are set before the activity globals, and both before
    // activity_create, because _activity_create uses the wrappers that _globals creates.
    initializeProcessGlobals();		
    initializeGlobals();
    
    BA.LogInfo("** Activity (configactivity) Create " + (isFirst ? "(first time)" : "") + " **");
    processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		// Cleared right after the first create, so later creations report FirstTime as false.
		isFirst = false;
		// If the create handler let another instance become current, this instance skips its
		// resume.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (configactivity) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // invalidateOptionsMenu is called by reflection because it only exists from API 11; it
        // rebuilds the menu from items added during create.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Polls every 5 ms until the root layout has a non-zero width, pins its current width and
	 * height into its layout params, then runs afterFirstLayout once. It stops early if layout
	 * already ran or no instance is current.
	 */
	static class WaitForLayout implements Runnable {
		public void run() {
			if (afterFirstLayout || mostCurrent == null)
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
     * Collects menu items in order; onCreateOptionsMenu turns them into Android menu items.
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
            // The action bar home button is enabled only when an activity_actionbarhomeclick
            // handler exists; reflection and the catch keep this from failing where ActionBar is
            // missing.
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
		}
        // A hook that returns true has built the menu itself, so the item list is skipped.
        if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
            return true;
		// With no items, returning false shows no menu.
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			android.view.MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
				try {
                    // Items flagged addToBar are asked to appear in the action bar, through
                    // reflection because the method exists only from API 11.
                    if (bmi.addToBar) {
				        android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, 1);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A click raises the lowercased event name plus _click, with the item title as sender.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
		
		return true;
	}	
 @Override
 public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // This item id is turned into the activity_actionbarhomeclick event; any other item gets the
    // default handling.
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
 @Override
 protected void onStart() {
    super.onStart();
    processBA.runHook("onstart", this, null);
}
@Override
 protected void onStop() {
    super.onStop();
    processBA.runHook("onstop", this, null);
}
@Override
public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // activity_windowfocuschanged is raised only when a handler for it exists.
       if (processBA.subExists("activity_windowfocuschanged"))
           processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
   }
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
		return configactivity.class;
	}
    /**
     * Cached results of subExists for activity_keypress and activity_keyup, looked up on the first
     * key event.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
            return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
            // On API 18 and above Back is handled later through the handler and reported as
            // consumed now; other keys are handled at once, and fall to the default handling when
            // the event does not consume them.
            if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK &&
                    android.os.Build.VERSION.SDK_INT >= 18) {
				HandleKeyDelayed hkd = new HandleKeyDelayed();
				hkd.kc = keyCode;
				BA.handler.post(hkd);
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
	/**
	 * Raises activity_keypress; a null or true result consumes the key, and a false result for
	 * Back finishes the activity, so Back still closes the screen when the handler declines it.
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
    @Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
            return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			// Same rule for key up: a null or true result consumes the key.
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
                return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onPause() {
		super.onPause();
        // Ignores pauses of an instance that never finished creating or is no longer current.
        if (_activity == null || this != mostCurrent)
            return;
		// Open message boxes are dismissed before activity_pause is raised.
		anywheresoftware.b4a.Msgbox.dismiss(true);
        if (!dontPause)
            BA.LogInfo("** Activity (configactivity) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        else
		    BA.LogInfo("** Activity (configactivity) Pause event (activity is not paused). **");
        if (mostCurrent != null)
            processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        // Only a real pause marks the BA paused and clears mostCurrent, which leaves the static
        // handlers without an instance until the next resume.
        if (!dontPause) {
            processBA.setActivityPaused(true);
            mostCurrent = null;
        }

        // A paused but unfinished instance is remembered so a later onCreate can finish it.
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
        super.onResume();
        mostCurrent = this;
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	// activity_resume is raised from a posted message, so it runs after onResume returns
        	// and only if this instance is still current by then.
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
     private static class ResumeMessage implements Runnable {
     	private final WeakReference<Activity> activity;
     	public ResumeMessage(Activity activity) {
     		this.activity = new WeakReference<Activity>(activity);
     	}
		public void run() {
			if (mostCurrent == null || mostCurrent != activity.get())
				return;
			processBA.setActivityPaused(false);
	        BA.LogInfo("** Activity (configactivity) Resume **");
		    if (mostCurrent != null)
		        processBA.raiseEvent(mostCurrent._activity, "activity_resume", (Object[])null);
		}
     }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    android.content.Intent data) {
		// The result goes to the BA first, which hands it to the code waiting for it, and then to
		// any hooks.
		processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
	/**
	 * Raises the globals event, which runs _globals and creates this instance's view wrappers and
	 * constants.
	 */
	private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}
	/**
	 * Runs main.initializeProcessGlobals by reflection; any failure stops creation with a
	 * RuntimeException.
	 */
	public static void initializeProcessGlobals() {
		try {
			Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, (Object[]) null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

/**
 * Builds the fixed frame: a full-screen scroll view whose inner panel holds _pnlroot, the title
 * label, and the 100 ms timer named t, whose ticks run _t_tick. _buildui then adds the cards. A
 * failing USB manager setup is only recorded, so the screen still opens.
 */
public static String  _activity_create(boolean _firsttime) throws Exception{
mostCurrent._activity.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int)(245),(int)(247),(int)(250)));
try {
mostCurrent._manager.Initialize();
 } 
       catch (Exception e8) {
			processBA.setLastException(e8);}
mostCurrent._sv.Initialize(mostCurrent.activityBA,anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._sv.getObject()),(int) (0),(int) (0),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (100),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA));
mostCurrent._pnlroot.Initialize(mostCurrent.activityBA,"");
mostCurrent._sv.getPanel().AddView((android.view.View)(mostCurrent._pnlroot.getObject()),(int) (0),(int) (0),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (100),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA));
mostCurrent._lbltitle.Initialize(mostCurrent.activityBA,"");
mostCurrent._lbltitle.setText(BA.ObjectToCharSequence("KONFIGURATION"));
mostCurrent._lbltitle.setTextSize((float) (16));
mostCurrent._lbltitle.setTypeface(anywheresoftware.b4a.keywords.Common.Typeface.DEFAULT_BOLD);
mostCurrent._lbltitle.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int)(25),(int)(33),(int)(45)));
mostCurrent._pnlroot.AddView((android.view.View)(mostCurrent._lbltitle.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),(int) (anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (100),mostCurrent.activityBA)-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24)));
// _starteepromwrite enables this timer, and both done handlers disable it again.
mostCurrent._t.Initialize(processBA,"t",(long) (100));
_buildui();
return "";
}
/**
 * Releases the keep-alive taken in _activity_resume.
 */
public static String  _activity_pause(boolean _userclosed) throws Exception{
anywheresoftware.b4a.phone.Phone.PhoneWakeState.ReleaseKeepAlive();
return "";
}
/**
 * Keeps the device awake while this screen is in front.
 */
public static String  _activity_resume() throws Exception{
anywheresoftware.b4a.phone.Phone.PhoneWakeState.KeepAlive(processBA,anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Adds one labelled spinner to the config card: the caption at y, 18 dip tall, and spinner
 * _config[idx] 20 dip lower, 40 dip tall, filled with opts in order so the option position equals
 * the spinner index. Returns y plus 66 dip, the top of the next row; starting at 38 dip, rows
 * begin at 38, 104 and 170 dip.
 */
public static int  _addconfigrow(int _idx,String _caption,String[] _opts,int _y,int _w) throws Exception{
anywheresoftware.b4a.objects.LabelWrapper _l = null;
_l = new anywheresoftware.b4a.objects.LabelWrapper();
_l.Initialize(mostCurrent.activityBA,"");
_l.setText(BA.ObjectToCharSequence(_caption));
_stylerowlabel(_l);
mostCurrent._pnlconfig.AddView((android.view.View)(_l.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_y,(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (18)));
mostCurrent._config[_idx].Initialize(mostCurrent.activityBA,"cfg");
mostCurrent._pnlconfig.AddView((android.view.View)(mostCurrent._config[_idx].getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),(int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (20))),(int) (_w-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (40)));
mostCurrent._config[_idx].Clear();
for (String _o : _opts) {
mostCurrent._config[_idx].Add(_o);
 }
return (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (66)));
}
/**
 * Writes the state of every control back into data, which must be the 1-based _d array, so each
 * index here is one above the image offset. Bytes not tied to a control keep the values read from
 * the controller. Slot spinners go to 20..32, option spinners and checkboxes to fixed offsets, and
 * the sleep choice to a 4-byte little-endian value at 33..36.
 */
public static String  _applyuitoeeprom(byte[] _data) throws Exception{
int _i = 0;
int _idxuint = 0;
int _sel_labindex = 0;
long _lowpulse100us = 0L;
int _idx = 0;
for (_i = 0; _i <= 12; _i++) {
_sel_labindex = mostCurrent._messwertblock[_i].getSelectedIndex();
// the last entry ("LEER") is stored as 255
if (_sel_labindex==mostCurrent._messwertblock[_i].getSize()-1) { 
_data[(int) (20+_i)] = (byte) (255);
 }else {
// A non-empty choice stores its index plus the KSK count, clamped to 0..254 so no real choice can
// become 255; index 4 with 3 KSK lines is stored as 7.
_idxuint = (int) (_sel_labindex+_labkskcount);
if (_idxuint<0) { 
_idxuint = (int) (0);}
if (_idxuint>254) { 
_idxuint = (int) (254);}
_data[(int) (20+_i)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_idxuint,(int) (255)));
 }
 }
// Spinners 0, 1 and 2, and 6 to 10 below, store their index directly, kept to the low 8 bits.
_data[(int) (5)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(mostCurrent._config[(int) (0)].getSelectedIndex(),(int) (255)));
_data[(int) (4)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(mostCurrent._config[(int) (1)].getSelectedIndex(),(int) (255)));
_data[(int) (10)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(mostCurrent._config[(int) (2)].getSelectedIndex(),(int) (255)));
// Wait time: option index 0..5 is stored as 20, 40, 60, 100, 150 or 200, and an unexpected index
// stores 20; _buildui uses the same table in reverse.
switch (BA.switchObjectToInt(mostCurrent._config[(int) (3)].getSelectedIndex(),(int) (0),(int) (1),(int) (2),(int) (3),(int) (4),(int) (5))) {
case 0: {
_data[(int) (11)] = (byte) (20);
 break; }
case 1: {
_data[(int) (11)] = (byte) (40);
 break; }
case 2: {
_data[(int) (11)] = (byte) (60);
 break; }
case 3: {
_data[(int) (11)] = (byte) (100);
 break; }
case 4: {
_data[(int) (11)] = (byte) (150);
 break; }
case 5: {
_data[(int) (11)] = (byte) (200);
 break; }
default: {
_data[(int) (11)] = (byte) (20);
 break; }
}
// Display frequency: index 0..2 is stored as 2, 6 or 12, and any other index as 2.
switch (BA.switchObjectToInt(mostCurrent._config[(int) (4)].getSelectedIndex(),(int) (0),(int) (1),(int) (2))) {
case 0: {
_data[(int) (3)] = (byte) (2);
 break; }
case 1: {
_data[(int) (3)] = (byte) (6);
 break; }
case 2: {
_data[(int) (3)] = (byte) (12);
 break; }
default: {
_data[(int) (3)] = (byte) (2);
 break; }
}
_lowpulse100us = 0L;
// Sleep mode: index 0..4 gives 0, 2160000, 4320000, 8640000 or 17280000, each step double the one
// before; an index outside 0..4 leaves 0.
switch (BA.switchObjectToInt(mostCurrent._config[(int) (5)].getSelectedIndex(),(int) (0),(int) (1),(int) (2),(int) (3),(int) (4))) {
case 0: {
_lowpulse100us = (long) (0);
 break; }
case 1: {
_lowpulse100us = (long) (2160000);
 break; }
case 2: {
_lowpulse100us = (long) (4320000);
 break; }
case 3: {
_lowpulse100us = (long) (8640000);
 break; }
case 4: {
_lowpulse100us = (long) (17280000);
 break; }
}
// Stored low byte first: 2160000 is 0x0020F580 and is written as 80 F5 20 00 into _d[33..36].
_writedwordle(_data,(int) (33),_lowpulse100us);
_data[(int) (15)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(mostCurrent._config[(int) (6)].getSelectedIndex(),(int) (255)));
_data[(int) (2)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(mostCurrent._config[(int) (7)].getSelectedIndex(),(int) (255)));
_data[(int) (65)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(mostCurrent._config[(int) (8)].getSelectedIndex(),(int) (255)));
_data[(int) (66)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(mostCurrent._config[(int) (9)].getSelectedIndex(),(int) (255)));
_data[(int) (484)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(mostCurrent._config[(int) (10)].getSelectedIndex(),(int) (255)));
// Each checkbox is stored as 1 when checked and 0 otherwise.
_data[(int) (51)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And((int)(BA.ObjectToNumber(((mostCurrent._akustik[(int) (0)].getChecked()) ? (1) : (0)))),(int) (255)));
_data[(int) (49)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And((int)(BA.ObjectToNumber(((mostCurrent._akustik[(int) (1)].getChecked()) ? (1) : (0)))),(int) (255)));
_data[(int) (50)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And((int)(BA.ObjectToNumber(((mostCurrent._akustik[(int) (2)].getChecked()) ? (1) : (0)))),(int) (255)));
_data[(int) (52)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And((int)(BA.ObjectToNumber(((mostCurrent._akustik[(int) (3)].getChecked()) ? (1) : (0)))),(int) (255)));
_data[(int) (53)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And((int)(BA.ObjectToNumber(((mostCurrent._akustik[(int) (4)].getChecked()) ? (1) : (0)))),(int) (255)));
// The touch sensitivity index is clamped to 0..5 before it is stored.
_idx = mostCurrent._config[(int) (11)].getSelectedIndex();
if (_idx<0) { 
_idx = (int) (0);}
if (_idx>5) { 
_idx = (int) (5);}
_data[(int) (73)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_idx,(int) (255)));
return "";
}
/**
 * Ignored while a write runs. After the user confirms, the controls are applied to _d, bytes
 * 1..517 of _d are copied into a fresh 0-based payload, and that payload becomes main._lasteeprom
 * before the write starts. Choosing No writes nothing.
 */
public static String  _btnsave_click() throws Exception{
byte[] _payload = null;
int _i = 0;
if (_flashing) { 
return "";}
if (anywheresoftware.b4a.keywords.Common.Msgbox2(BA.ObjectToCharSequence("EEPROM jetzt in den Controller schreiben?"),BA.ObjectToCharSequence("EEPROM speichern"),"Ja","","Nein",(android.graphics.Bitmap)(anywheresoftware.b4a.keywords.Common.Null),mostCurrent.activityBA)!=anywheresoftware.b4a.keywords.constants.DialogResponse.POSITIVE) { 
return "";}
_applyuitoeeprom(_d);
_payload = new byte[_payload_len];
for (_i = 1; _i <= _payload_len; _i++) {
_payload[(int) (_i-1)] = _d[_i];
 }
// main._lasteeprom takes the edited image before the write starts, so it holds the new values even
// if the write then fails.
main._lasteeprom = _payload;
_starteepromwrite(_payload);
return "";
}
/**
 * Checks the image from main._lasteeprom, copies it into _d, and loads the slot names from the LAB
 * asset chosen by an image byte. It then builds three cards below the title (slots, options,
 * sounds), followed by the status label, progress bar and save button, setting each card's height
 * after its rows are added. A missing or wrongly sized image, or an empty LAB list, shows a
 * message and finishes the activity before any card is built.
 */
public static String  _buildui() throws Exception{
byte[] _eeprom = null;
int _pad = 0;
int _cardw = 0;
int _y = 0;
String _labfile = "";
anywheresoftware.b4a.objects.collections.List _labvals = null;
int _cardh = 0;
int _yy = 0;
anywheresoftware.b4a.objects.LabelWrapper _l = null;
int _i = 0;
int _idx = 0;
int _cardh2 = 0;
String[] _startstop = null;
String[] _dpf = null;
String[] _mwbanim = null;
String[] _waittime = null;
String[] _dispfeq = null;
String[] _sleep = null;
String[] _oil = null;
String[] _logo = null;
String[] _ooonoblitzer = null;
String[] _ooonogefahren = null;
String[] _tfilter = null;
String[] _labels = null;
int[] _idxs = null;
int _b = 0;
int _b2 = 0;
int _b3 = 0;
int _cardh4 = 0;
_eeprom = main._lasteeprom;
// Null or any length other than 517 is rejected.
if (_eeprom == null || _eeprom.length != _payload_len) { 
anywheresoftware.b4a.keywords.Common.Msgbox(BA.ObjectToCharSequence("Keine EEPROM-Daten vorhanden."),BA.ObjectToCharSequence("Config"),mostCurrent.activityBA);
mostCurrent._activity.Finish();
return "";
 }
// _d is 1-based: _d[i] holds payload byte i-1
_d = new byte[(int) (_payload_len+1)];
for (_i = 1; _i <= _payload_len; _i++) {
_d[_i] = _eeprom[_i-1];
 }
// Cards sit 12 dip from each side and start 62 dip down, below the title.
_pad = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12));
_cardw = (int) (anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (100),mostCurrent.activityBA)-(_pad*2));
_y = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (62));
// The LAB file name comes from _d[503]: a value of 7 gives ecu7.lab, read from the assets.
_labfile = "ecu"+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (503)]),(int) (255)))+".lab";
// Reset before loading; _loadlablikevb6 resets it again and then counts the KSK lines.
_labkskcount = (int) (0);
_labvals = _loadlablikevb6(_labfile);
if (_labvals.getSize()==0) { 
anywheresoftware.b4a.keywords.Common.Msgbox(BA.ObjectToCharSequence("LAB-Datei nicht gefunden/leer: "+_labfile+"\nBitte in B4A -> Files (Assets) hinzufügen."),BA.ObjectToCharSequence("Config"),mostCurrent.activityBA);
mostCurrent._activity.Finish();
return "";
 }
// placeholder entry for slot value 255
_labvals.Add((Object)("LEER"));
_cardh = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (200));
mostCurrent._pnlslots.Initialize(mostCurrent.activityBA,"");
_stylecard(mostCurrent._pnlslots);
mostCurrent._pnlroot.AddView((android.view.View)(mostCurrent._pnlslots.getObject()),_pad,_y,_cardw,_cardh);
_yy = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12));
_l = new anywheresoftware.b4a.objects.LabelWrapper();
_l.Initialize(mostCurrent.activityBA,"");
_l.setText(BA.ObjectToCharSequence("Slots (Messwertblock 0..12)"));
_stylecardtitle(_l);
mostCurrent._pnlslots.AddView((android.view.View)(_l.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_cardw-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (20)));
_yy = (int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (26)));
for (_i = 0; _i <= 12; _i++) {
_l = new anywheresoftware.b4a.objects.LabelWrapper();
_l.Initialize(mostCurrent.activityBA,"");
_l.setText(BA.ObjectToCharSequence("Slot "+BA.NumberToString(_i)));
_stylerowlabel(_l);
mostCurrent._pnlslots.AddView((android.view.View)(_l.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_cardw-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (18)));
mostCurrent._messwertblock[_i].Initialize(mostCurrent.activityBA,"mw");
mostCurrent._pnlslots.AddView((android.view.View)(mostCurrent._messwertblock[_i].getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),(int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (20))),(int) (_cardw-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (40)));
_fillspinner(mostCurrent._messwertblock[_i],_labvals);
// Stored value 255 selects the last entry; any other value minus the KSK count selects an entry,
// and results outside the list also select the last entry. With 2 KSK lines, 5 selects entry 3 and
// 1 selects the last entry.
_idx = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (20+_i)]),(int) (255));
if (_idx==255) { 
mostCurrent._messwertblock[_i].setSelectedIndex(_labvals.getSize()-1);
 }else {
_idx = (int) (_idx-_labkskcount);
if (_idx<0 || _idx>=_labvals.getSize()) { 
_idx = (int) (_labvals.getSize()-1);}
mostCurrent._messwertblock[_i].setSelectedIndex(_idx);
 }
_yy = (int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (66)));
 }
// Card height follows its content: a 38 dip header plus 13 rows of 66 dip plus 8 dip gives 904
// dip.
mostCurrent._pnlslots.setHeight((int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (8))));
// The next card starts 12 dip below this one.
_y = (int) (_y+mostCurrent._pnlslots.getHeight()+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)));
_cardh2 = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (200));
mostCurrent._pnlconfig.Initialize(mostCurrent.activityBA,"");
_stylecard(mostCurrent._pnlconfig);
mostCurrent._pnlroot.AddView((android.view.View)(mostCurrent._pnlconfig.getObject()),_pad,_y,_cardw,_cardh2);
_yy = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12));
_l = new anywheresoftware.b4a.objects.LabelWrapper();
_l.Initialize(mostCurrent.activityBA,"");
_l.setText(BA.ObjectToCharSequence("Konfiguration"));
_stylecardtitle(_l);
mostCurrent._pnlconfig.AddView((android.view.View)(_l.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_cardw-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (20)));
_yy = (int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (26)));
// Option texts; their order fixes the index each row stores.
_startstop = new String[]{"AUSGESCHALTET","MEMORY-FUNKTION","IMMER AKTIV"};
_dpf = new String[]{"AUS","NUR KLEINE ANZEIGE","ANZEIGE + ANIMATION VAR 1","ANZEIGE + ANIMATION VAR 2"};
_mwbanim = new String[]{"AUSGESCHALTET","EINGESCHALTET"};
_waittime = new String[]{"200ms","400ms","600ms","1 Sekunde","1,5 Sekunden","2 Sekunden"};
_dispfeq = new String[]{"SCHNELL","MITTEL","LANGSAM"};
_sleep = new String[]{"AUS","NACH 12 STUNDEN","NACH 24 STUNDEN","NACH 48 STUNDEN","NACH 96 STUNDEN"};
_oil = new String[]{"5 BAR SENSOR","10 BAR SENSOR"};
_logo = new String[]{"VW BUS","VW AMAROK","CAN-QUERY","AUDI","AUDI-RINGE","AUDI BITDI","VOLKSWAGEN"};
_ooonoblitzer = new String[]{"AUS","AN"};
_ooonogefahren = new String[]{"AUS","AN"};
_tfilter = new String[]{"AUS","AN"};
_yy = _addconfigrow((int) (0),"START/STOPP AUTOMATIK",_startstop,_yy,_cardw);
_yy = _addconfigrow((int) (1),"DPF WARNUNG",_dpf,_yy,_cardw);
_yy = _addconfigrow((int) (2),"MWB WECHSELANIMATION",_mwbanim,_yy,_cardw);
_yy = _addconfigrow((int) (3),"WARTEZEIT ZWISCHEN MWB",_waittime,_yy,_cardw);
_yy = _addconfigrow((int) (4),"DISPLAY FREQUENZ",_dispfeq,_yy,_cardw);
_yy = _addconfigrow((int) (5),"SLEEP-MODUS",_sleep,_yy,_cardw);
_yy = _addconfigrow((int) (6),"ÖLDRUCKSENSORTYP",_oil,_yy,_cardw);
_yy = _addconfigrow((int) (7),"STARTLOGO",_logo,_yy,_cardw);
_yy = _addconfigrow((int) (8),"OOONO BLITZER WARNUNG",_ooonoblitzer,_yy,_cardw);
_yy = _addconfigrow((int) (9),"OOONO GEFAHREN WARNUNG",_ooonogefahren,_yy,_cardw);
_yy = _addconfigrow((int) (10),"ERWEITERTES MENU",_tfilter,_yy,_cardw);
_yy = _addconfigrow((int) (11),"TOUCH-SENSOR EMPFINDLICHKEIT",new String[]{"0","1","2","3","4","5"},_yy,_cardw);
// Spinners 0, 1, 2, 6 and 7 take the stored byte directly as their index, clamped into the
// spinner's range, so a byte past the end selects the last option.
mostCurrent._config[(int) (0)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (0)],anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (5)]),(int) (255))));
mostCurrent._config[(int) (1)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (1)],anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (4)]),(int) (255))));
mostCurrent._config[(int) (2)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (2)],anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (10)]),(int) (255))));
// Reverse of the wait-time table: stored 20..200 selects index 0..5, and any other value selects
// index 0.
switch (BA.switchObjectToInt(anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (11)]),(int) (255)),(int) (20),(int) (40),(int) (60),(int) (100),(int) (150),(int) (200))) {
case 0: {
mostCurrent._config[(int) (3)].setSelectedIndex((int) (0));
 break; }
case 1: {
mostCurrent._config[(int) (3)].setSelectedIndex((int) (1));
 break; }
case 2: {
mostCurrent._config[(int) (3)].setSelectedIndex((int) (2));
 break; }
case 3: {
mostCurrent._config[(int) (3)].setSelectedIndex((int) (3));
 break; }
case 4: {
mostCurrent._config[(int) (3)].setSelectedIndex((int) (4));
 break; }
case 5: {
mostCurrent._config[(int) (3)].setSelectedIndex((int) (5));
 break; }
default: {
mostCurrent._config[(int) (3)].setSelectedIndex((int) (0));
 break; }
}
// Stored 2, 6 or 12 selects index 0, 1 or 2; any other value selects 0.
switch (BA.switchObjectToInt(anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (3)]),(int) (255)),(int) (2),(int) (6),(int) (12))) {
case 0: {
mostCurrent._config[(int) (4)].setSelectedIndex((int) (0));
 break; }
case 1: {
mostCurrent._config[(int) (4)].setSelectedIndex((int) (1));
 break; }
case 2: {
mostCurrent._config[(int) (4)].setSelectedIndex((int) (2));
 break; }
default: {
mostCurrent._config[(int) (4)].setSelectedIndex((int) (0));
 break; }
}
// The sleep value is read as a little-endian dword from _d[33..36] and must match one of the five
// constants exactly; anything else shows index 0.
switch (BA.switchObjectToInt(_makedword(_d[(int) (33)],_d[(int) (34)],_d[(int) (35)],_d[(int) (36)]),(long) (0),(long) (2160000),(long) (4320000),(long) (8640000),(long) (17280000))) {
case 0: {
mostCurrent._config[(int) (5)].setSelectedIndex((int) (0));
 break; }
case 1: {
mostCurrent._config[(int) (5)].setSelectedIndex((int) (1));
 break; }
case 2: {
mostCurrent._config[(int) (5)].setSelectedIndex((int) (2));
 break; }
case 3: {
mostCurrent._config[(int) (5)].setSelectedIndex((int) (3));
 break; }
case 4: {
mostCurrent._config[(int) (5)].setSelectedIndex((int) (4));
 break; }
default: {
mostCurrent._config[(int) (5)].setSelectedIndex((int) (0));
 break; }
}
mostCurrent._config[(int) (6)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (6)],anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (15)]),(int) (255))));
mostCurrent._config[(int) (7)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (7)],anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (2)]),(int) (255))));
// Both warning rows are set from their bytes only when the byte at 65 is 0 or 1; otherwise both
// show index 0, even if byte 66 holds a valid value.
_b = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (65)]),(int) (255));
_b2 = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (66)]),(int) (255));
if (_b<2) { 
mostCurrent._config[(int) (8)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (8)],_b));
mostCurrent._config[(int) (9)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (9)],_b2));
 }else {
mostCurrent._config[(int) (8)].setSelectedIndex((int) (0));
mostCurrent._config[(int) (9)].setSelectedIndex((int) (0));
 }
// Values above 1 show index 0.
_b3 = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (484)]),(int) (255));
if (_b3>1) { 
mostCurrent._config[(int) (10)].setSelectedIndex((int) (0));
 }else {
mostCurrent._config[(int) (10)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (10)],_b3));
 }
// Values above 5 show index 0 instead of being clamped to 5.
_idx = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[(int) (73)]),(int) (255));
if (_idx>5) { 
_idx = (int) (0);}
mostCurrent._config[(int) (11)].setSelectedIndex(_clampindex(mostCurrent._config[(int) (11)],_idx));
mostCurrent._pnlconfig.setHeight((int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (8))));
_y = (int) (_y+mostCurrent._pnlconfig.getHeight()+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)));
_cardh4 = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (200));
mostCurrent._pnlakustik.Initialize(mostCurrent.activityBA,"");
_stylecard(mostCurrent._pnlakustik);
mostCurrent._pnlroot.AddView((android.view.View)(mostCurrent._pnlakustik.getObject()),_pad,_y,_cardw,_cardh4);
_yy = anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12));
_l = new anywheresoftware.b4a.objects.LabelWrapper();
_l.Initialize(mostCurrent.activityBA,"");
_l.setText(BA.ObjectToCharSequence("Akustische Signale"));
_stylecardtitle(_l);
mostCurrent._pnlakustik.AddView((android.view.View)(_l.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_cardw-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (20)));
_yy = (int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (26)));
_labels = new String[]{"Zündung an","Tastentöne","DPF Regeneration","Klick auf Speichern","Allgemeine Fehler + DTC"};
// EEPROM offsets of the checkboxes above
_idxs = new int[]{(int) (51),(int) (49),(int) (50),(int) (52),(int) (53)};
for (_i = 0; _i <= 4; _i++) {
mostCurrent._akustik[_i].Initialize(mostCurrent.activityBA,"ak");
mostCurrent._akustik[_i].setText(BA.ObjectToCharSequence(_labels[_i]));
mostCurrent._akustik[_i].setTextSize((float) (12));
mostCurrent._akustik[_i].setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int)(25),(int)(33),(int)(45)));
mostCurrent._pnlakustik.AddView((android.view.View)(mostCurrent._akustik[_i].getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)),_yy,(int) (_cardw-anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (24))),anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (34)));
// A checkbox is ticked for any non-zero byte, while saving writes back only 1 or 0.
mostCurrent._akustik[_i].setChecked((anywheresoftware.b4a.keywords.Common.Bit.And((int) (_d[_idxs[_i]]),(int) (255))!=0));
_yy = (int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (34)));
 }
// Leaves an extra 34 dip below the last checkbox.
_yy = (int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (34)));
mostCurrent._pnlakustik.setHeight((int) (_yy+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (8))));
_y = (int) (_y+mostCurrent._pnlakustik.getHeight()+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (12)));
mostCurrent._lblflash.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblflash.setText(BA.ObjectToCharSequence(""));
mostCurrent._lblflash.setTextSize((float) (11));
mostCurrent._lblflash.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int)(25),(int)(33),(int)(45)));
mostCurrent._lblflash.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
mostCurrent._pnlroot.AddView((android.view.View)(mostCurrent._lblflash.getObject()),_pad,_y,_cardw,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (18)));
_y = (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (22)));
// The progress bar stays hidden until a write starts.
mostCurrent._pb.Initialize(mostCurrent.activityBA,"");
mostCurrent._pb.setVisible(anywheresoftware.b4a.keywords.Common.False);
try {
mostCurrent._pb.setIndeterminate(anywheresoftware.b4a.keywords.Common.False);
 } 
       catch (Exception e212) {
			processBA.setLastException(e212);}
mostCurrent._pnlroot.AddView((android.view.View)(mostCurrent._pb.getObject()),_pad,_y,_cardw,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (14)));
_y = (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (22)));
// The event name btnSave makes clicks run _btnsave_click.
mostCurrent._btnsave.Initialize(mostCurrent.activityBA,"btnSave");
mostCurrent._btnsave.setText(BA.ObjectToCharSequence("EEPROM speichern"));
_styleprimarybutton(mostCurrent._btnsave);
mostCurrent._pnlroot.AddView((android.view.View)(mostCurrent._btnsave.getObject()),_pad,_y,_cardw,anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (48)));
// Leaves 100 dip below the button; the inner scroll panel then takes the total height so all
// content can scroll, and _pnlroot is sized to match.
_y = (int) (_y+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (60))+anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (40)));
mostCurrent._sv.getPanel().setHeight(_y);
mostCurrent._pnlroot.setHeight(mostCurrent._sv.getPanel().getHeight());
return "";
}
/**
 * Two-digit uppercase hex of a byte taken as unsigned: -1 gives FF and 10 gives 0A.
 */
public static String  _bytetohex(byte _b) throws Exception{
String _s = "";
_s = anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_b,(int) (255))).toUpperCase();
if (_s.length()==1) { 
_s = "0"+_s;}
return _s;
}
/**
 * Check byte sent as the third byte of each frame: the distance from block up to the next multiple
 * of 255, kept to 8 bits. Block 1 gives 254, 255 gives 0, 256 gives 254 and 300 gives 210. The
 * last branch gives the same result for blocks above 1275; for 1276 it computes 255 + 255*5 - 1276
 * = 254.
 */
public static int  _calcbcsum1(int _block) throws Exception{
int _ff = 0;
double _n = 0;
int _m = 0;
if (_block<=255) { 
_ff = (int) (255-_block);
 }else if(_block<=510) { 
_ff = (int) (510-_block);
 }else if(_block<=765) { 
_ff = (int) (765-_block);
 }else if(_block<=1020) { 
_ff = (int) (1020-_block);
 }else if(_block<=1275) { 
_ff = (int) (1275-_block);
 }else {
_n = _block-1;
_ff = (int) (255+255*anywheresoftware.b4a.keywords.Common.Floor(_n/(double)255)-_block);
 }
_m = anywheresoftware.b4a.keywords.Common.Bit.And(_ff,(int) (255));
return _m;
}
/**
 * Ceiling division for positive numbers: (517 + 127) / 128 is 5.03, truncated to 5.
 */
public static int  _ceildiv(int _a,int _b) throws Exception{
return (int) ((_a+_b-1)/(double)_b);
}
/**
 * Clamps v into the spinner's index range: below 0 gives 0, and at or above the size gives the
 * last index, so 7 on a 3-item spinner gives 2.
 */
public static int  _clampindex(anywheresoftware.b4a.objects.SpinnerWrapper _sp,int _v) throws Exception{
if (_v<0) { 
return (int) (0);}
if (_v>=_sp.getSize()) { 
return (int) (_sp.getSize()-1);}
return _v;
}
/**
 * Logs msg with the current time when _debug is set; otherwise does nothing.
 */
public static String  _dbg(String _msg) throws Exception{
if (_debug==anywheresoftware.b4a.keywords.Common.False) { 
return "";}
anywheresoftware.b4a.keywords.Common.LogImpl("08716290",anywheresoftware.b4a.keywords.Common.DateTime.Time(anywheresoftware.b4a.keywords.Common.DateTime.getNow())+" | "+_msg,(int) (0));
return "";
}
/**
 * Logs up to _hex_dump_max bytes of data as spaced hex along with the full length, so a 132-byte
 * frame logs only its first 64 bytes, e.g. "TX EEP_FRAME (132): 01 01 FE ...". Null or empty data
 * logs <empty>.
 */
public static String  _dbghex(String _tag,byte[] _data) throws Exception{
int _n = 0;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
int _i = 0;
if (_debug==anywheresoftware.b4a.keywords.Common.False) { 
return "";}
if (_data== null || _data.length==0) { 
_dbg(_tag+": <empty>");
return "";
 }
_n = _data.length;
if (_n>_hex_dump_max) { 
_n = _hex_dump_max;}
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
for (_i = 0; _i <= _n-1; _i++) {
_sb.Append(_bytetohex(_data[_i])).Append(" ");
 }
_dbg(_tag+" ("+BA.NumberToString(_data.length)+"): "+_sb.ToString().trim());
return "";
}
/**
 * Ends a failed write: clears the flash state, stops the timer so no more timeouts fire, and
 * closes the port, only recording any error. It then restores the button, hides the progress bar
 * and shows msg, or a generic text when msg is empty. The activity stays open, so the user can
 * press save again.
 */
public static String  _eepromwritedonefail(String _msg) throws Exception{
_flashing = anywheresoftware.b4a.keywords.Common.False;
_flashstage = (int) (0);
mostCurrent._t.setEnabled(anywheresoftware.b4a.keywords.Common.False);
try {
if (mostCurrent._usb.IsInitialized()) { 
mostCurrent._usb.Close();}
 } 
       catch (Exception e519) {
			processBA.setLastException(e519);}
mostCurrent._pb.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnsave.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM schreiben fehlgeschlagen."));
anywheresoftware.b4a.keywords.Common.Msgbox(BA.ObjectToCharSequence(((_msg.length()==0) ? ("Unbekannter Fehler.") : (_msg))),BA.ObjectToCharSequence("EEPROM speichern"),mostCurrent.activityBA);
return "";
}
/**
 * Ends a successful write with the same cleanup, then sets main._pendingrefreshafterconfig and
 * finishes the activity. It is reached both on an ACK after EOT and when the wait after EOT runs
 * out.
 */
public static String  _eepromwritedoneok() throws Exception{
_flashing = anywheresoftware.b4a.keywords.Common.False;
_flashstage = (int) (0);
mostCurrent._t.setEnabled(anywheresoftware.b4a.keywords.Common.False);
try {
if (mostCurrent._usb.IsInitialized()) { 
mostCurrent._usb.Close();}
 } 
       catch (Exception e526) {
			processBA.setLastException(e526);}
mostCurrent._pb.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnsave.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM erfolgreich geschrieben! (Controller startet neu)"));
anywheresoftware.b4a.keywords.Common.Msgbox(BA.ObjectToCharSequence("EEPROM wurde erfolgreich in den Controller geschrieben."),BA.ObjectToCharSequence("EEPROM speichern"),mostCurrent.activityBA);
main._pendingrefreshafterconfig = anywheresoftware.b4a.keywords.Common.True;
mostCurrent._activity.Finish();
return "";
}
/**
 * Sends a single CAN byte before the common failure cleanup; a failed send is only recorded, so
 * the cleanup always runs.
 */
public static String  _faileepromwrite(String _msg) throws Exception{
try {
_usbwrite1("CAN",_can);
 } 
       catch (Exception e531) {
			processBA.setLastException(e531); }
_eepromwritedonefail(_msg);
return "";
}
/**
 * Replaces the spinner items with the list values as strings, in list order, so a spinner index
 * equals the list index.
 */
public static String  _fillspinner(anywheresoftware.b4a.objects.SpinnerWrapper _sp,anywheresoftware.b4a.objects.collections.List _lst) throws Exception{
int _i = 0;
_sp.Clear();
for (_i = 0; _i <= _lst.getSize()-1; _i++) {
_sp.Add(BA.ObjectToString(_lst.Get(_i)));
 }
return "";
}
/**
 * Returns the first device with the expected vendor and product id, or else the first device
 * listed. With no devices it returns an uninitialized wrapper, which _starteepromwrite detects
 * with IsInitialized.
 */
public static anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper  _findcanquerydevice() throws Exception{
anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper[] _devs = null;
int _i = 0;
_devs = mostCurrent._manager.GetDevices();
if (_devs== null || _devs.length==0) { 
return (anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper(), (android.hardware.usb.UsbDevice)(anywheresoftware.b4a.keywords.Common.Null)));}
for (_i = 0; _i <= _devs.length-1; _i++) {
if (_devs[_i].getVendorId()==_canquery_vid && _devs[_i].getProductId()==_canquery_pid) { 
return _devs[_i];
 }
 }
// no exact VID/PID match: fall back to the first device
return _devs[(int) (0)];
}
/**
 * Runs through the globals event before activity_create. It creates fresh wrappers for this
 * instance and resets the static constants and flash state, so a new instance always starts idle.
 */
public static String  _globals() throws Exception{
mostCurrent._sv = new anywheresoftware.b4a.objects.ScrollViewWrapper();
mostCurrent._pnlroot = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._lbltitle = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblsub = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._pnlslots = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._pnlconfig = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._pnlakustik = new anywheresoftware.b4a.objects.PanelWrapper();
// 13 slot spinners, 12 option spinners and 5 checkboxes; the fixed loop bounds in _buildui and
// _applyuitoeeprom depend on these sizes.
mostCurrent._messwertblock = new anywheresoftware.b4a.objects.SpinnerWrapper[(int) (13)];
for (int i0 = 0;i0 < mostCurrent._messwertblock.length;i0++) {
mostCurrent._messwertblock[i0] = new anywheresoftware.b4a.objects.SpinnerWrapper();
}
mostCurrent._config = new anywheresoftware.b4a.objects.SpinnerWrapper[(int) (12)];
for (int i0 = 0;i0 < mostCurrent._config.length;i0++) {
mostCurrent._config[i0] = new anywheresoftware.b4a.objects.SpinnerWrapper();
}
mostCurrent._akustik = new anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper[(int) (5)];
for (int i0 = 0;i0 < mostCurrent._akustik.length;i0++) {
mostCurrent._akustik[i0] = new anywheresoftware.b4a.objects.CompoundButtonWrapper.CheckBoxWrapper();
}
mostCurrent._btnsave = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._pb = new anywheresoftware.b4a.objects.ProgressBarWrapper();
mostCurrent._lblflash = new anywheresoftware.b4a.objects.LabelWrapper();
_payload_len = (int) (517);
_labkskcount = (int) (0);
_d = new byte[(int) (0)];
mostCurrent._usb = new anywheresoftware.b4a.objects.usb.felUsbSerial();
mostCurrent._manager = new anywheresoftware.b4a.objects.usb.UsbManagerWrapper();
// Serial speed and the id pair that _findcanquerydevice looks for.
_baud = (int) (921600);
_canquery_vid = (int) (6790);
_canquery_pid = (int) (29987);
// Protocol bytes: SOH starts a frame and EOT ends the transfer, ACK and NAK are the device's
// replies, CAN is sent on abort, and INIT124 is repeated until the device echoes it.
_soh = (int) (0x01);
_eot = (int) (0x04);
_ack = (int) (0x06);
_nak = (int) (0x15);
_can = (int) (0x18);
_init124 = (int) (0x7C);
// Data bytes per frame; each frame is 4 bytes longer.
_block_size = (int) (128);
_flash_max_retry = (int) (10);
_flash_timeout_ms = (long) (60000);
_wait_echo_timeout_ms = (long) (15000);
_wait_nak_timeout_ms = (long) (15000);
_eot_ack_timeout_ms = (long) (3000);
_init_spam_interval_ms = (long) (50);
_flashing = false;
_flashstage = 0;
_flashstartms = 0L;
_flashlastinitms = 0L;
_flashinitcount = 0;
_flashbuf = new byte[(int) (0)];
_flashpos = 0;
_flashblock = 0;
_flashretry = 0;
_flashtx = new byte[(int) (0)];
_flashtotalblocks = 0;
mostCurrent._t = new anywheresoftware.b4a.objects.Timer();
_debug = anywheresoftware.b4a.keywords.Common.True;
_hex_dump_max = (int) (64);
return "";
}
/**
 * Reads the named asset as text, one entry per line. Blank lines are skipped, surrounding double
 * quotes are removed, and lines equal to KSK only raise _labkskcount. A missing file returns an
 * empty list, and a failure is recorded and returns whatever was collected up to that point. Lines
 * "KSK", "KSK", "Boost" give a count of 2 and a one-item list.
 */
public static anywheresoftware.b4a.objects.collections.List  _loadlablikevb6(String _filename) throws Exception{
anywheresoftware.b4a.objects.collections.List _out = null;
String _raw = "";
String[] _parts = null;
int _i = 0;
String _s = "";
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
_labkskcount = (int) (0);
if (anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_filename)) { 
try {
_raw = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),_filename);
_parts = anywheresoftware.b4a.keywords.Common.Regex.Split(anywheresoftware.b4a.keywords.Common.CRLF,_raw);
for (_i = 0; _i <= _parts.length-1; _i++) {
_s = _parts[_i].trim();
if (_s.length()==0) { 
continue;}
// A lone quote character fails the length check and is kept as it is.
if (_s.startsWith(anywheresoftware.b4a.keywords.Common.QUOTE) && _s.endsWith(anywheresoftware.b4a.keywords.Common.QUOTE) && _s.length()>=2) { 
_s = _s.substring((int) (1),(int) (_s.length()-1)).trim();
 }
// "KSK" lines are counted, not listed
if (_s.equals("KSK")) { 
_labkskcount = (int) (_labkskcount+1);
 }else {
_out.Add((Object)(_s));
 }
 }
 } 
       catch (Exception e341) {
			processBA.setLastException(e341);}
 }
return _out;
}
/**
 * Combines four bytes, lowest first, into one value: 80 F5 20 00 gives 0x0020F580, which is
 * 2160000. It is the reverse of _writedwordle.
 */
public static long  _makedword(byte _b0,byte _b1,byte _b2,byte _b3) throws Exception{
return (long) (anywheresoftware.b4a.keywords.Common.Bit.Or(anywheresoftware.b4a.keywords.Common.Bit.And(_b0,(int) (255)),anywheresoftware.b4a.keywords.Common.Bit.Or(anywheresoftware.b4a.keywords.Common.Bit.ShiftLeft(anywheresoftware.b4a.keywords.Common.Bit.And(_b1,(int) (255)),(int) (8)),anywheresoftware.b4a.keywords.Common.Bit.Or(anywheresoftware.b4a.keywords.Common.Bit.ShiftLeft(anywheresoftware.b4a.keywords.Common.Bit.And(_b2,(int) (255)),(int) (16)),anywheresoftware.b4a.keywords.Common.Bit.ShiftLeft(anywheresoftware.b4a.keywords.Common.Bit.And(_b3,(int) (255)),(int) (24))))));
}
/**
 * Process-level globals, run once per process.
 */
public static String  _process_globals() throws Exception{
_pws = new anywheresoftware.b4a.phone.Phone.PhoneWakeState();
return "";
}
/**
 * Sends the stored frame again unchanged, with the same block number and check byte, and waits
 * again in stage 4 with a fresh start time.
 */
public static String  _resendcurrentblock() throws Exception{
if (_flashtx== null) { 
_faileepromwrite("Interner Fehler: kein Frame zum Resenden.");
return "";
 }
_usbwrite("EEP_FRAME_RETRY",_flashtx);
_flashstage = (int) (4);
_flashstartms = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
return "";
}
/**
 * Builds and sends the frame for the next 128-byte chunk of _flashbuf, or sends EOT and enters
 * stage 5 once all bytes have gone. The last chunk is padded with zeros: for 517 bytes, block 5
 * holds bytes 512..516 and 123 zeros. Each frame is 132 bytes long and is kept in _flashtx for
 * resends.
 */
public static String  _sendnextblock() throws Exception{
int _bn = 0;
byte[] _blk = null;
int _k = 0;
int _crc = 0;
int _sum = 0;
int _k2 = 0;
byte[] _tx = null;
int _idx = 0;
int _i = 0;
anywheresoftware.b4j.object.JavaObject _jo = null;
if (_flashpos>=_flashbuf.length) { 
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM: Sende EOT…"));
_usbwrite1("EOT",_eot);
_flashstage = (int) (5);
_flashstartms = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
return "";
 }
_flashblock = (int) (_flashblock+1);
// The block number in the frame wraps at 256, while the check byte repeats every 255 blocks.
_bn = (int) ((_flashblock%256));
_blk = new byte[_block_size];
for (_k = 0; _k <= _block_size-1; _k++) {
_idx = (int) (_flashpos+_k);
if (_idx<_flashbuf.length) { 
_blk[_k] = _flashbuf[_idx];}
else {
_blk[_k] = (byte) (0);}
 }
_flashpos = (int) (_flashpos+_block_size);
_crc = _calcbcsum1(_flashblock);
// 8-bit sum of every frame byte before it, starting from the SOH value 1; for block 1, 1 + 1 + 254
// = 256 wraps to 0 before the data bytes are added.
_sum = _add8((int) (0),(int) (1));
_sum = _add8(_sum,_bn);
_sum = _add8(_sum,_crc);
for (_k2 = 0; _k2 <= _block_size-1; _k2++) {
_sum = _add8(_sum,anywheresoftware.b4a.keywords.Common.Bit.And((int) (_blk[_k2]),(int) (255)));
 }
// frame: SOH, block number, block checksum, data, 8-bit sum
_tx = new byte[(int) (_block_size+4)];
_tx[(int) (0)] = (byte) (_soh);
_tx[(int) (1)] = (byte) (_bn);
_tx[(int) (2)] = (byte) (_crc);
_i = (int) (3);
for (_k = 0; _k <= _block_size-1; _k++) {
_tx[_i] = _blk[_k];
_i = (int) (_i+1);
 }
_tx[_i] = (byte) (_sum);
_flashtx = _tx;
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM schreiben… "+BA.NumberToString(_flashblock)+" / "+BA.NumberToString(_flashtotalblocks)));
try {
// Progress is set through JavaObject; a failure is only recorded.
_jo = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), mostCurrent._pb.getObject());
_jo.RunMethod("setProgress",new Object[]{(Object)(_flashblock)});
 } 
       catch (Exception e129) {
			processBA.setLastException(e129);}
_usbwrite("EEP_FRAME",_tx);
// Stage 4 with a fresh start time; _usb_dataavailable handles the reply to this frame.
_flashstage = (int) (4);
_flashstartms = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
return "";
}
/**
 * Opens the port and starts the handshake; each early return shows a message and leaves the state
 * idle. The port is reopened with the set baud rate, 8 data bits and 1 stop bit, and StartReading
 * routes received bytes to _usb_dataavailable. The flash state is then reset to stage 1, and
 * enabling the timer starts the INIT sends.
 */
public static String  _starteepromwrite(byte[] _payload) throws Exception{
anywheresoftware.b4a.objects.usb.UsbManagerWrapper.UsbDeviceWrapper _dev = null;
anywheresoftware.b4j.object.JavaObject _jo = null;
_dev = _findcanquerydevice();
if (_dev== null || !_dev.IsInitialized()) { 
anywheresoftware.b4a.keywords.Common.Msgbox(BA.ObjectToCharSequence("Kein CAN-QUERY USB Gerät gefunden."),BA.ObjectToCharSequence("EEPROM speichern"),mostCurrent.activityBA);
return "";
 }
// Permission is not requested here; without it the write is refused.
if (mostCurrent._manager.HasPermission(_dev.getObject())==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.Msgbox(BA.ObjectToCharSequence("Keine USB-Permission. Bitte einmal in Main verbinden (Permission holen) und dann erneut versuchen."),BA.ObjectToCharSequence("EEPROM speichern"),mostCurrent.activityBA);
return "";
 }
try {
// Any earlier session is closed first; close errors are only recorded.
if (mostCurrent._usb.IsInitialized()) { 
mostCurrent._usb.Close();}
 } 
       catch (Exception e827) {
			processBA.setLastException(e827);}
mostCurrent._usb.Initialize("usb",(android.hardware.usb.UsbDevice)(_dev.getObject()),(int) (-1));
mostCurrent._usb.setBaudRate(_baud);
mostCurrent._usb.setDataBits((int) (8));
mostCurrent._usb.setStopBits((int) (1));
mostCurrent._usb.setParity((int) (0));
mostCurrent._usb.setFlowControl((int) (0));
mostCurrent._usb.StartReading(processBA);
_flashbuf = _payload;
// Total blocks, used for the label and as the progress maximum: 517 bytes gives 5.
_flashtotalblocks = _ceildiv(_payload.length,_block_size);
mostCurrent._btnsave.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM schreiben… 0 / "+BA.NumberToString(_flashtotalblocks)));
mostCurrent._pb.setVisible(anywheresoftware.b4a.keywords.Common.True);
try {
_jo = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), mostCurrent._pb.getObject());
_jo.RunMethod("setIndeterminate",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_jo.RunMethod("setMax",new Object[]{(Object)(_flashtotalblocks)});
_jo.RunMethod("setProgress",new Object[]{(Object)(0)});
 } 
       catch (Exception e139) {
			processBA.setLastException(e139);}
// Bytes that arrive before this point are dropped by _usb_dataavailable, because _flashing is
// still false.
_flashing = anywheresoftware.b4a.keywords.Common.True;
_flashstage = (int) (1);
_flashstartms = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_flashlastinitms = (long) (0);
_flashinitcount = (int) (0);
_flashpos = (int) (0);
_flashblock = (int) (0);
_flashretry = (int) (0);
// No frame exists yet, so a resend request before the first block fails the write.
_flashtx = (byte[]) (anywheresoftware.b4a.keywords.Common.Null);
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM: Warte auf Reset (Echo 0x7C)…"));
mostCurrent._t.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * White card with a 6 dip elevation; a failure to set elevation is only recorded.
 */
public static String  _stylecard(anywheresoftware.b4a.objects.PanelWrapper _p) throws Exception{
_p.setColor(anywheresoftware.b4a.keywords.Common.Colors.White);
try {
_p.setElevation(anywheresoftware.b4a.keywords.Common.DipToCurrent((int) (6)));
 } 
       catch (Exception e462) {
			processBA.setLastException(e462);}
return "";
}
/**
 * Bold 13-size dark text for card headings.
 */
public static String  _stylecardtitle(anywheresoftware.b4a.objects.LabelWrapper _l) throws Exception{
_l.setTextSize((float) (13));
_l.setTypeface(anywheresoftware.b4a.keywords.Common.Typeface.DEFAULT_BOLD);
_l.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int)(25),(int)(33),(int)(45)));
return "";
}
/**
 * Bold white 15-size text on a blue background for the save button.
 */
public static String  _styleprimarybutton(anywheresoftware.b4a.objects.ButtonWrapper _b) throws Exception{
_b.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.White);
_b.setTextSize((float) (15));
_b.setTypeface(anywheresoftware.b4a.keywords.Common.Typeface.DEFAULT_BOLD);
_b.setColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int)(32),(int)(114),(int)(246)));
return "";
}
/**
 * 12-size dark text for row captions.
 */
public static String  _stylerowlabel(anywheresoftware.b4a.objects.LabelWrapper _l) throws Exception{
_l.setTextSize((float) (12));
_l.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.RGB((int)(25),(int)(33),(int)(45)));
return "";
}
/**
 * Runs every 100 ms while a write runs and drives the time-based parts. In stage 1 it resends INIT
 * and fails after 15 s without an echo, and in stage 2 it fails after 15 s without a NAK. In any
 * stage it fails after 60 s without progress, and in stage 5 it ends the write as done 3 s after
 * EOT. Each limit is measured from _flashstartms.
 */
public static String  _t_tick() throws Exception{
long _now = 0L;
if (_flashing==anywheresoftware.b4a.keywords.Common.False) { 
return "";}
_now = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
if (_flashstage==1) { 
// keep sending INIT until the controller echoes it
if ((_now-_flashlastinitms)>=_init_spam_interval_ms) { 
_flashlastinitms = _now;
_flashinitcount = (int) (_flashinitcount+1);
_usbwrite1("INIT124",_init124);
// The status text is refreshed every 20 INIT bytes, about every 2 s at one byte per tick.
if ((_flashinitcount%20)==0) { 
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM: Warte auf Reset… (INIT gesendet: "+BA.NumberToString(_flashinitcount)+")"));
 }
 }
// Checked before the 60 s limit, so stage 1 ends at 15 s.
if ((_now-_flashstartms)>_wait_echo_timeout_ms) { 
_faileepromwrite("FEHLER: Kein Echo 0x7C empfangen. Bootloader nicht aktiv?");
return "";
 }
 }
if (_flashstage==2) { 
if ((_now-_flashstartms)>_wait_nak_timeout_ms) { 
_faileepromwrite("FEHLER: Kein NAK empfangen. Bootloader-Protokoll startet nicht.");
return "";
 }
 }
// Mostly covers stage 4: every ACK and every resend resets _flashstartms, so this fires only when
// no reply changes the state for 60 s.
if ((_now-_flashstartms)>_flash_timeout_ms) { 
_faileepromwrite("EEPROM WRITE TIMEOUT (Stage="+BA.NumberToString(_flashstage)+")");
return "";
 }
if (_flashstage==5) { 
// no ACK after EOT within the timeout is treated as success
if ((_now-_flashstartms)>_eot_ack_timeout_ms) { 
_eepromwritedoneok();
 }
 }
return "";
}
/**
 * Handles received bytes one at a time while a write runs, advancing the stage machine and
 * ignoring bytes that do not match the awaited value. Several steps can happen in one buffer: an
 * echo byte followed by NAK moves from stage 1 through stage 2 to sending block 1. Nothing is
 * processed while _flashing is false.
 */
public static String  _usb_dataavailable(byte[] _buffer) throws Exception{
int _i = 0;
int _b = 0;
if (_buffer== null || _buffer.length==0) { 
return "";}
if (_flashing==anywheresoftware.b4a.keywords.Common.False) { 
return "";}
_dbghex("RX",_buffer);
for (_i = 0; _i <= _buffer.length-1; _i++) {
_b = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_buffer[_i]),(int) (255));
// stages: 1 = wait for INIT echo, 2 = wait for NAK, 4 = wait for block ACK/NAK, 5 = wait for EOT ACK
switch (_flashstage) {
case 1: {
if (_b==_init124) { 
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM: Reset-Echo empfangen (0x7C) – warte NAK…"));
_flashstage = (int) (2);
_flashstartms = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
 }
 break; }
case 2: {
// The first NAK after the echo starts the data transfer with block 1.
if (_b==_nak) { 
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM: Handshake OK – sende Daten…"));
_flashstage = (int) (3);
_flashstartms = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_flashretry = (int) (0);
_sendnextblock();
 }
 break; }
case 4: {
// ACK moves on to the next block, or to EOT after the last one.
if (_b==_ack) { 
_flashretry = (int) (0);
_flashstage = (int) (3);
_flashstartms = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_sendnextblock();
 }else if(_b==_nak) { 
// Each NAK resends the same frame; the 11th NAK in a row for one block aborts, since the limit is
// 10.
_flashretry = (int) (_flashretry+1);
if (_flashretry>_flash_max_retry) { 
_faileepromwrite("Retry error! Abbruch.");
return "";
 }else {
mostCurrent._lblflash.setText(BA.ObjectToCharSequence("EEPROM: Retry "+BA.NumberToString(_flashretry)+" / "+BA.NumberToString(_flash_max_retry)));
_resendcurrentblock();
 }
 }
 break; }
case 5: {
// An ACK after EOT ends the write, and returning skips any bytes left in the buffer.
if (_b==_ack) { 
_eepromwritedoneok();
return "";
 }
 break; }
}
 }
return "";
}
/**
 * Logs data and writes it to the port; a write error is recorded and logged instead of thrown, so
 * the caller carries on and the stage timeouts catch a missing reply.
 */
public static String  _usbwrite(String _tag,byte[] _data) throws Exception{
try {
_dbghex("TX "+_tag,_data);
mostCurrent._usb.Write(_data);
 } 
       catch (Exception e170) {
			processBA.setLastException(e170);
_dbg("TX ERROR "+_tag);
 }
return "";
}
/**
 * Sends the low 8 bits of v as a one-byte write.
 */
public static String  _usbwrite1(String _tag,int _v) throws Exception{
byte[] _b = null;
_b = new byte[(int) (1)];
_b[(int) (0)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_v,(int) (255)));
_usbwrite(_tag,_b);
return "";
}
/**
 * Writes dw low byte first into data[offset..offset+3]; only the low 32 bits are used.
 */
public static String  _writedwordle(byte[] _data,int _offset,long _dw) throws Exception{
_data[_offset+(int) (0)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And((int) (_dw),(int) (255)));
_data[_offset+(int) (1)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(anywheresoftware.b4a.keywords.Common.Bit.ShiftRight((int) (_dw),(int) (8)),(int) (255)));
_data[_offset+(int) (2)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(anywheresoftware.b4a.keywords.Common.Bit.ShiftRight((int) (_dw),(int) (16)),(int) (255)));
_data[_offset+(int) (3)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(anywheresoftware.b4a.keywords.Common.Bit.ShiftRight((int) (_dw),(int) (24)),(int) (255)));
return "";
}
/**
 * Adds two bytes modulo 256 with a single wrap: 200 + 100 = 300 gives 44. Every caller passes
 * values in 0..255, so the sum is at most 510 and one subtraction is enough.
 */
public static int  _add8(int _a,int _b) throws Exception{
int _s = 0;
_s = (int) (_a+_b);
if (_s>0xff) { 
_s = (int) (_s-0x100);}
return _s;
}
}
