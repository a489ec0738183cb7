// Stand-in for the B4A runtime's Timer: raises <name>_tick on the main thread every interval while
// enabled; a tick that falls due while the module is paused is dropped.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;

public class Timer {
	private BA ba;
	private String event;
	private long interval;
	private boolean enabled;
	private int generation;

	public void Initialize(BA ba, String eventName, long interval) {
		setEnabled(false);
		this.ba = ba;
		this.event = eventName.toLowerCase(BA.cul) + "_tick";
		this.interval = interval;
	}

	public boolean IsInitialized() {
		return ba != null;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enable) {
		if (enable == enabled)
			return;
		enabled = enable;
		final int current = ++generation;
		if (enable) {
			BA.handler.postDelayed(new Runnable() {
				public void run() {
					if (!enabled || generation != current)
						return;
					BA.handler.postDelayed(this, interval);
					ba.raiseEvent2(Timer.this, false, event, false);
				}
			}, interval);
		}
	}
}
