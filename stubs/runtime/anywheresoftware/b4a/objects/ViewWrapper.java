// Stand-in for the B4A runtime's ViewWrapper: the view members that this app calls; the event name
// given to Initialize makes a click raise <name>_click.
package anywheresoftware.b4a.objects;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public abstract class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
	public static int lastId;

	protected abstract T create(BA ba);

	public void Initialize(final BA ba, String eventName) {
		T view = create(ba);
		view.setId(++lastId);
		setObject(view);
		final String event = eventName.toLowerCase(BA.cul) + "_click";
		// Only a click is wired in this stub; B4A also raises <name>_longclick when that sub
		// exists.
		if (eventName.length() > 0 && !(view instanceof AdapterView))
			view.setOnClickListener(v -> ba.raiseEvent(v, event));
	}

	public void setColor(int color) {
		getObject().setBackgroundColor(color);
	}

	public void setBackground(Drawable drawable) {
		getObject().setBackground(drawable);
	}

	public void setVisible(boolean visible) {
		getObject().setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean getVisible() {
		return getObject().getVisibility() == View.VISIBLE;
	}

	public void setEnabled(boolean enabled) {
		getObject().setEnabled(enabled);
	}

	public boolean getEnabled() {
		return getObject().isEnabled();
	}

	public void setElevation(float elevation) {
		getObject().setElevation(elevation);
	}

	/** The height that was set, even before the next layout pass. */
	public int getHeight() {
		ViewGroup.LayoutParams lp = getObject().getLayoutParams();
		return lp != null ? lp.height : getObject().getHeight();
	}

	public void setHeight(int height) {
		ViewGroup.LayoutParams lp = getObject().getLayoutParams();
		if (lp != null) {
			lp.height = height;
			getObject().requestLayout();
		}
	}

	public void BringToFront() {
		getObject().bringToFront();
	}
}
