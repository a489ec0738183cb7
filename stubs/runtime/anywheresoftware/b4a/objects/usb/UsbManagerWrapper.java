// Stand-in for the B4A runtime's UsbManagerWrapper: the system UsbManager's device list and permission
// request. The system's answer is raised as manager_permissionresult(granted) on the module that
// initialized the wrapper.
package anywheresoftware.b4a.objects.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

/**
 * In this stub a device gives only its vendor id, product id and class, and the manager cannot
 * open a device, whereas B4A's USB library also has OpenDevice, DeviceName, InterfaceCount and
 * GetInterface.
 */
public class UsbManagerWrapper extends AbsObjectWrapper<UsbManager> {
	private String module;
	private BroadcastReceiver receiver;

	public static class UsbDeviceWrapper extends AbsObjectWrapper<UsbDevice> {
		public int getVendorId() {
			return getObject().getVendorId();
		}

		public int getProductId() {
			return getObject().getProductId();
		}

		public int getDeviceClass() {
			return getObject().getDeviceClass();
		}
	}

	/** Takes the system UsbManager and remembers the calling module for the permission event. */
	public void Initialize() {
		setObject((UsbManager) BA.applicationContext.getSystemService(Context.USB_SERVICE));
		String pkg = BA.applicationContext.getPackageName() + ".";
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (e.getClassName().startsWith(pkg)) {
				module = e.getClassName();
				break;
			}
		}
	}

	public UsbDeviceWrapper[] GetDevices() {
		ArrayList<UsbDeviceWrapper> list = new ArrayList<>();
		for (UsbDevice d : getObject().getDeviceList().values()) {
			UsbDeviceWrapper w = new UsbDeviceWrapper();
			w.setObject(d);
			list.add(w);
		}
		return list.toArray(new UsbDeviceWrapper[0]);
	}

	public boolean HasPermission(UsbDevice device) {
		return getObject().hasPermission(device);
	}

	/** Asks the system; its broadcast answer is received once and handed to the module. */
	public void RequestPermission(UsbDevice device) {
		Context context = BA.applicationContext;
		String action = context.getPackageName() + ".USB_PERMISSION";
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				public void onReceive(Context c, Intent intent) {
					c.unregisterReceiver(this);
					receiver = null;
					boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					try {
						BA ba = (BA) Class.forName(module).getField("processBA").get(null);
						ba.raiseEventFromDifferentThread(UsbManagerWrapper.this, null, 0, "manager_permissionresult", false,
								new Object[] {granted});
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
				}
			};
			IntentFilter filter = new IntentFilter(action);
			if (Build.VERSION.SDK_INT >= 33)
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(receiver, filter);
		}
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
		getObject().requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
	}
}
