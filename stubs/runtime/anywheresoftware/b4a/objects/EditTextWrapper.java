// Stand-in for the B4A runtime's EditTextWrapper: an EditText.
package anywheresoftware.b4a.objects;

import android.widget.EditText;

import anywheresoftware.b4a.BA;

/**
 * B4A's EditText has more members than this stub, such as PasswordMode and InputType.
 */
public class EditTextWrapper extends TextViewWrapper<EditText> {
	protected EditText create(BA ba) {
		return new EditText(ba.context);
	}

	public void setSingleLine(boolean singleLine) {
		getObject().setSingleLine(singleLine);
	}

	public void setHint(String hint) {
		getObject().setHint(hint);
	}
}
