/*
 * Runs the game as a JUnit test so the Robolectric runner supplies Android, while main runs that
 * test in-process with standard input still open. Each line is split into words, each passed on
 * its own to Host.input; after the line the back buffer is saved and the stage's texts and any
 * open dialog are printed.
 */
package de.dordalix.kebabdeluxe;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game as its host would and plays the input given in -Dplay (see Host.input), then
 * each line of standard input in turn; after each it writes the screen to -Dpng
 * (target/screen.png) and prints the texts on the stage. The word restart ends the Activity and
 * launches the game again over the files it left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	/** The start command's entry: runs play() under Robolectric with standard input at hand. */
	public static void main(String[] args) {
		// JUnitCore honours @RunWith, so play runs under Robolectric.
		Result result = new JUnitCore().run(Play.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit code 0 if the run passed, 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		Host host = new Host().start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The first round uses -Dplay, empty by default, then each line until readLine returns
		// null at end of input.
		for (String line = System.getProperty("play", ""); line != null; line = in.readLine()) {
			// Splitting an empty line gives one empty word, hence the isEmpty check.
			for (String word : line.trim().split("\\s+")) {
				if (word.equals("restart")) {
					host.stop();
					// Pause, stop and destroy end the Activity; the dialog record is reset so the
					// new run does not see the old Activity's dialog, and the new Host restores
					// the statics while the files stay.
					host.controller.pause().stop().destroy();
					ShadowAlertDialog.reset();
					host = new Host().start();
				} else if (!word.isEmpty()) {
					host.input(word);
				}
			}
			host.savePicture(System.getProperty("png", "target/screen.png"));
			System.out.println("> " + line.trim());
			// Once finishing, the stage is not read.
			if (host.activity.isFinishing()) {
				System.out.println("(the game has ended and its Activity is finished)");
			} else {
				for (String text : Host.texts()) {
					System.out.println("| " + text);
				}
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing()) {
					System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + " (name=TEXT answers)");
				}
			}
			System.out.flush();
		}
		host.stop();
	}
}
