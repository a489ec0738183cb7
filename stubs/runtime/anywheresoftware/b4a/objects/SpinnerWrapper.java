// Stand-in for the B4A runtime's SpinnerWrapper: a drop-down Spinner over a list of strings.
package anywheresoftware.b4a.objects;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import anywheresoftware.b4a.BA;

/**
 * Selecting an item raises no ItemClick event in this stub, unlike B4A's Spinner, and GetItem and
 * SelectedItem are absent here.
 */
public class SpinnerWrapper extends ViewWrapper<Spinner> {
	private ArrayAdapter<String> adapter;

	protected Spinner create(BA ba) {
		Spinner spinner = new Spinner(ba.context, Spinner.MODE_DROPDOWN);
		adapter = new ArrayAdapter<>(ba.context, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	public void Add(String item) {
		adapter.add(item);
		if (getObject().getSelectedItemPosition() < 0)
			getObject().setSelection(0);
	}

	public void Clear() {
		adapter.clear();
	}

	public int getSize() {
		return adapter.getCount();
	}

	public int getSelectedIndex() {
		return getObject().getSelectedItemPosition();
	}

	public void setSelectedIndex(int index) {
		getObject().setSelection(index);
	}

	public void setPrompt(CharSequence prompt) {
		getObject().setPrompt(prompt);
	}
}
