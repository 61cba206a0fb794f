package de.dordalix.kebabdeluxe;

import android.content.DialogInterface;
import android.widget.EditText;

// listener für den namen dialog
final class NameDialogListener implements android.content.DialogInterface.OnClickListener {

	private EditText nameField;

	// der listener merkt sich das textfeld, welches uns interessiert
	NameDialogListener(DialogHandler handler, EditText editText) {
		nameField = editText;
	}

	// wird aufgerufen, wenn im dialog ok gedrückt wurde
	public final void onClick(DialogInterface dialog, int which) {
		// The text is not trimmed, so a name of only spaces still counts as entered and is sent
		// with event 51; an empty field posts 25 instead.
		String s = nameField.getText().toString();

		// wenn etwas eingetragen worden ist, ist wird das event erstellt
		if (s.length() != 0) {
			GameView.postEvent(new Event((short) 51, s));
		}
		// wenn nicht, bekommt das spiel das event, dass es weitergehen kann.
		else {
			GameView.postEvent(new Event((short) 25));
		}
	}
}
