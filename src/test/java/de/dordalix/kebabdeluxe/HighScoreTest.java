/*
 * Finishes the game through ResultTest's helpers with a chosen total score, answers the name
 * dialog through Robolectric's shadow, and reads the high-score list from the screen texts. Two
 * games check that entries add up in the list and are read back from the score file. An empty name
 * checks that nothing is stored.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: game over (42), the name dialog (50) and the high-score list (51). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighScoreTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/**
	 * Plays the last level's last cell with the given score (setup), then passes the completion
	 * text: its first press closes it, the second ends the game (42).
	 */
	private static void finishGame(Host host, int points) {
		ResultTest.winLastCell(host, GameView.levels.length - 1);
		// The score is set between winning the last cell and the presses that end the game.
		MinigameBoard.totalScore = points;
		host.input("fire", "fire", "fire");
	}

	/** Types the name into the dialog the game asked for and presses Ok. */
	private static void answer(Host host, String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(Strings.get(23), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the dialog hands the click to its listener through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		host.settle();
	}

	private static boolean exists(String file) {
		return new File(GameView.activity.getFilesDir(), file).exists();
	}

	@Test
	public void twoGamesOverAskForNamesAndListThem() {
		host = ResultTest.newGame();
		finishGame(host, 500);
		// A finished game leaves no save file behind, even before the name is given.
		assertFalse(exists("kebabdeluxesave"));
		answer(host, "Ali");
		// The list starts with its title, then a name and a score per row; a free row reads ...
		// and 0.
		assertEquals(Arrays.asList(Strings.get(23), "Ali", "500", "...", "0"), Host.texts().subList(0, 5));
		assertTrue(exists("kebabdeluxescore"));

		// back to the main menu, a second game with a lower score
		host.input("8");
		ResultTest.newGame(host);
		finishGame(host, 300);
		answer(host, "Bea");
		// Bea's lower 300 sits below Ali's 500, and the free row moves down by one.
		assertEquals(Arrays.asList(Strings.get(23), "Ali", "500", "Bea", "300", "...", "0"), Host.texts().subList(0, 7));

		// the main menu's row reads the list from the file
		host.input("8", "down", "down", "down", "down", "7");
		assertEquals(Arrays.asList(Strings.get(23), "Ali", "500", "Bea", "300", "...", "0"), Host.texts().subList(0, 7));
	}

	@Test
	public void anEmptyNameReturnsToTheMainMenu() {
		host = ResultTest.newGame();
		finishGame(host, 500);
		answer(host, "");
		// An empty name brings back the main menu texts and writes neither file.
		assertEquals(Arrays.asList(Strings.get(5), Strings.get(6), Strings.get(7), Strings.get(8), Strings.get(23), Strings.get(9)), Host.texts());
		assertFalse(exists("kebabdeluxescore"));
		assertFalse(exists("kebabdeluxesave"));
	}
}
