// Stand-in for the B4A runtime's ProgressBarWrapper: a horizontal ProgressBar.
package anywheresoftware.b4a.objects;

import android.widget.ProgressBar;

import anywheresoftware.b4a.BA;

public class ProgressBarWrapper extends ViewWrapper<ProgressBar> {
	protected ProgressBar create(BA ba) {
		return new ProgressBar(ba.context, null, android.R.attr.progressBarStyleHorizontal);
	}

	public void setIndeterminate(boolean indeterminate) {
		getObject().setIndeterminate(indeterminate);
	}
}
