/*
 * Drives the app under Robolectric as a user and the system would. The constructor clears the app
 * modules' static state, starts the servers, points the app at them and starts a thread that polls
 * for modal dialogs. Activities live on a controller stack. Each round of runUntil calls
 * playSystem, which answers a USB permission request, pushes activities the app started and pops
 * finished ones. The round then advances the main looper by the real time passed. press and screen
 * act on the top activity.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import CAN.QUERYUPDATE.main;
import anywheresoftware.b4a.Msgbox;
import standins.BridgeServerStandIn;
import standins.DeviceStandIn;
import standins.UpdateServerStandIn;

/**
 * The host's part under Robolectric: starts the stand-ins and points the app at them, attaches the USB
 * device, launches main, runs the main looper in step with real time, answers the USB permission request
 * and every modal dialog, launches the activities that the app starts, and reads the screen.
 */
public class Host implements AutoCloseable {
	public static final Path SAMPLE_FILES = Paths.get("stubs/hosts/fwupdate").toAbsolutePath();
	public final DeviceStandIn device;
	public final UpdateServerStandIn server;
	public final BridgeServerStandIn bridge;
	public final Application app = RuntimeEnvironment.getApplication();
	/** How modal dialogs and the USB permission request are answered. */
	public volatile boolean answerYes = true;
	/**
	 * false sends the permission answer with EXTRA_PERMISSION_GRANTED false and leaves the device
	 * without permission.
	 */
	public volatile boolean grantUsb = true;
	/** Texts of the modal dialogs answered, and the URIs of the views the app opened. */
	public final List<String> dialogs = new ArrayList<>();
	public final List<String> openedUris = new ArrayList<>();
	/**
	 * Controllers of the open activities, top first; the top one is the current activity.
	 */
	private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private UsbDevice usb;
	private volatile boolean running = true;

	/**
	 * Resets each module's static processBA, mostCurrent and previousOne, its isFirst and main's
	 * processGlobalsRun, so the next launch of main initialises as a first start instead of
	 * reusing what an earlier host left.
	 */
	public Host(DeviceStandIn device, Path files) throws Exception {
		for (String module : new String[] {"main", "configactivity", "canbridge"}) {
			Class<?> c = Class.forName("CAN.QUERYUPDATE." + module);
			for (String f : new String[] {"processBA", "mostCurrent", "previousOne"})
				c.getField(f).set(null, null);
			java.lang.reflect.Field first = c.getDeclaredField("isFirst");
			first.setAccessible(true);
			first.set(null, true);
		}
		java.lang.reflect.Field run = main.class.getDeclaredField("processGlobalsRun");
		run.setAccessible(true);
		run.set(null, false);
		this.device = device;
		server = new UpdateServerStandIn(files);
		bridge = new BridgeServerStandIn();
		server.bridgePort = bridge.port();
		// These JVM-wide properties point the app at the device and the server; each new Host
		// overwrites them.
		System.setProperty("usbserial.address", device.address());
		System.setProperty("httpjob.origin", server.origin());
		// A daemon, so it cannot hold the JVM open; close stops it through running.
		Thread answering = new Thread(this::answerDialogs, "dialog-answers");
		answering.setDaemon(true);
		answering.start();
	}

	/** The device stand-in with the sample files' hardware: serial 12-34-56-78, HW 3, type 2, ECU 7. */
	public static DeviceStandIn sampleDevice(int fwId) throws IOException {
		return new DeviceStandIn(new byte[] {0x12, 0x34, 0x56, 0x78}, 3, 2, 7, fwId);
	}

	private UsbManager usbManager() {
		return (UsbManager) app.getSystemService(Context.USB_SERVICE);
	}

	public void attachUsb(int vid, int pid, boolean permission) {
		// The path ends in 100 plus the number of devices already known, so a second attach, as in
		// BridgeTest, gets .../101 and sits beside the first; class 0xFF is what the bridge screen
		// lists as Class=255.
		usb = new UsbDevice.Builder("/dev/bus/usb/001/" + (100 + usbManager().getDeviceList().size()), vid, pid, 0xFF, 0, 0, "stand-in", "USB serial", "1.0",
				new UsbConfiguration[0], "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		// Without permission the app must request it, and playSystem answers by grantUsb.
		shadowOf(usbManager()).addOrUpdateUsbDevice(usb, permission);
	}

	public void detachUsb() {
		shadowOf(usbManager()).removeUsbDevice(usb);
	}

	public main launchMain() {
		// setup takes main through create, start and resume; the 300 ms run lets the work it
		// posted happen before the activity is returned.
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		stack.push(c);
		run(300);
		return c.get();
	}

	/** The current activity is recreated, as on a rotation. */
	public void recreate() {
		stack.peek().recreate();
		run(300);
	}

	/** The user leaves the app with Home: the current activity is paused and stopped. */
	public void leave() {
		stack.peek().pause().stop();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Runs the main looper in step with real time. */
	public void run(long ms) {
		runUntil(() -> false, ms);
	}

	/**
	 * Each round plays the system's part and tests done before checking the timeout, so a
	 * condition already met returns true at once. The looper is idled for the real time since the
	 * last round, at least 1 ms: a round that took 12 ms advances the app's timers by 12 ms, so
	 * they keep pace with its network and serial threads.
	 */
	public boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long start = System.currentTimeMillis(), last = start;
		while (true) {
			playSystem();
			if (done.getAsBoolean())
				return true;
			long now = System.currentTimeMillis();
			if (now - start > timeoutMs)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
			last = now;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The system's part: USB permission answers, activity starts and finishes. */
	private void playSystem() {
		// A registered receiver for this action counts as a pending permission request; the top
		// activity is paused while the answer arrives and resumed after, as under the system
		// dialog.
		String action = app.getPackageName() + ".USB_PERMISSION";
		if (shadowOf(app).hasReceiverForIntent(new Intent(action))) {
			ActivityController<? extends Activity> top = stack.peek();
			top.pause();
			if (grantUsb)
				shadowOf(usbManager()).addOrUpdateUsbDevice(usb, true);
			app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, usb)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grantUsb));
			shadowOf(Looper.getMainLooper()).idle();
			top.resume();
		}
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			// Intents without a component, such as a view request, are only recorded, and the loop
			// drains every started intent this round.
			if (started.getComponent() == null) {
				openedUris.add(String.valueOf(started.getData()));
				continue;
			}
			try {
				Class<? extends Activity> c = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				// The old top is paused and stopped before the new one is set up with the intent,
				// so it receives its extras.
				stack.peek().pause().stop();
				stack.push(Robolectric.buildActivity(c, started).setup());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// At most one finished activity is popped per round and the bottom one never; the one
		// below is restarted and resumed.
		if (stack.size() > 1 && stack.peek().get().isFinishing()) {
			stack.pop().pause().stop().destroy();
			stack.peek().restart().resume();
		}
	}

	/** Answers each modal dialog from another thread, as a user would, by pressing its button. */
	private void answerDialogs() {
		// Holds the last dialog handled, so each Msgbox.modal instance is answered once although
		// it is seen at every 20 ms poll.
		AlertDialog answered = null;
		while (running) {
			AlertDialog d = Msgbox.modal;
			if (d != null && d != answered) {
				answered = d;
				anywheresoftware.b4a.BA.handler.post(() -> {
					synchronized (dialogs) {
						dialogs.add(shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage());
					}
					// an OK-only dialog closes with OK whatever the answer
					Button no = d.getButton(DialogInterface.BUTTON_NEGATIVE);
					(answerYes || no.getVisibility() != View.VISIBLE ? d.getButton(DialogInterface.BUTTON_POSITIVE) : no).performClick();
				});
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Clicks the visible, enabled button or check box with this text (an icon button by its member name, such
	 * as _btnconfig), or else selects the item with this text in the first list that has it.
	 */
	public void press(String text) {
		// An underscore name is read as the current activity's public ButtonWrapper field, and its
		// View is clicked whether shown or enabled; a missing field gives
		// IllegalArgumentException.
		if (text.startsWith("_")) {
			try {
				Object button = current().getClass().getField(text).get(current());
				((View) ((anywheresoftware.b4a.objects.ButtonWrapper) button).getObject()).performClick();
				return;
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(text, e);
			}
		}
		// Buttons, check boxes among them, come first in depth-first order; spinner items are
		// searched only if no button matched.
		for (View v : views(current().getWindow().getDecorView())) {
			if (v instanceof Button && v.isShown() && v.isEnabled() && ((Button) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		}
		for (View v : views(current().getWindow().getDecorView())) {
			if (v instanceof Spinner && v.isShown()) {
				Spinner spinner = (Spinner) v;
				for (int i = 0; i < spinner.getCount(); i++) {
					if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
						spinner.setSelection(i);
						return;
					}
				}
			}
		}
		throw new IllegalStateException("no enabled button or list item \"" + text + "\" on screen: " + screen());
	}

	/**
	 * Parent before children; a Spinner's children are skipped, so its item views never appear as
	 * texts or buttons.
	 */
	private static List<View> views(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup && !(root instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	/** Every visible text of the current activity and its open dialogs, one a line. */
	public List<String> screen() {
		// Order matters: a CheckBox is a Button and a Button a TextView, so this order gives "[x]
		// Tastentöne" rather than "[Tastentöne]".
		List<String> lines = new ArrayList<>();
		for (View v : views(current().getWindow().getDecorView())) {
			if (!v.isShown())
				continue;
			if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null)
				lines.add("<" + ((Spinner) v).getSelectedItem() + ">");
			else if (v instanceof CheckBox)
				lines.add((((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText());
			else if (v instanceof Button)
				lines.add("[" + ((Button) v).getText() + "]" + (v.isEnabled() ? "" : " (disabled)"));
			else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				lines.add(((TextView) v).getText().toString());
		}
		// Only showing AlertDialogs whose context, unwrapped through ContextWrappers, is the
		// current activity are listed, since Robolectric keeps the shown dialogs of every
		// activity.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context owner = d.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity))
				owner = ((ContextWrapper) owner).getBaseContext();
			if (d.isShowing() && d instanceof AlertDialog && owner == current())
				lines.add("Dialog: " + shadowOf((AlertDialog) d).getTitle() + " | " + shadowOf((AlertDialog) d).getMessage());
		}
		return lines;
	}

	public String text() {
		return String.join("\n", screen());
	}

	/**
	 * Stops the stand-ins and waits for the app's threads that end with them (HTTP jobs, readers, connects)
	 * and for the dialog answers, so that none of their events reaches the next host's app.
	 */
	public void close() throws Exception {
		running = false;
		bridge.close();
		server.close();
		device.close();
		// All joins share one 5 s deadline; each waits at least 1 ms, since join(0) would wait
		// with no limit.
		long end = System.currentTimeMillis() + 5000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().matches("httpjob-.*|usb-serial-reader|asyncstreams-reader|socket-connect|dialog-answers"))
				t.join(Math.max(1, end - System.currentTimeMillis()));
		}
	}
}
