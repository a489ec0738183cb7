// Stand-in for the B4A runtime's ScrollViewWrapper: a vertical ScrollView with an inner panel whose
// height the code sets.
package anywheresoftware.b4a.objects;

import android.widget.FrameLayout;
import android.widget.ScrollView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

public class ScrollViewWrapper extends ViewWrapper<ScrollView> {
	private final PanelWrapper panel = new PanelWrapper();

	protected ScrollView create(BA ba) {
		return new ScrollView(ba.context);
	}

	public void Initialize(BA ba, int innerHeight) {
		Initialize(ba, "");
		panel.setObject(new BALayout(ba.context));
		getObject().addView(panel.getObject(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, innerHeight));
	}

	public PanelWrapper getPanel() {
		return panel;
	}
}
