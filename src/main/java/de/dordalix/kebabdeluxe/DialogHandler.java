package de.dordalix.kebabdeluxe;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

public final class DialogHandler extends Handler {

	private KebabDeluxe game;

	// erzeugung des DialogHandler
	public DialogHandler(KebabDeluxe game) {
		this.game = game;
	}

	// was wenn eine nachricht kommt
	public final void handleMessage(Message msg) {

		// Only what 0 is handled; it opens a name prompt whose Ok button reports back through
		// NameDialogListener as a game event. Other messages are ignored.
		switch (msg.what) {

		// Wenn das Spiel nach einem Namen fragt, soll ein Dialog aufgemacht werden. Dieser fragt nach einem Namen
		case 0:

			// builder
			AlertDialog.Builder builder = new AlertDialog.Builder(game);
			builder.setTitle(Strings.get(23));
			builder.setMessage(Strings.get(206));

			// Set an EditText view to get user input
			EditText input = new EditText(game);
			builder.setView(input);
			builder
					.setPositiveButton("Ok", new NameDialogListener(this, input));
			builder.show();
			break;
		}
	}
}
