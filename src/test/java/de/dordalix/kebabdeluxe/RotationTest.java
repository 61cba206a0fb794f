/*
 * Checks under Robolectric how the game reacts when the drawing surface changes shape and when the
 * Activity pauses, by driving a Host and reading the stage. A landscape surface puts a title
 * screen on top of whatever is showing, without stopping input to the screen below. Pausing, or
 * turning, freezes the board clock, and resuming moves the deadline on by the time that was left.
 * Each test assigns host before anything else, because the @After method stops it.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 14: turning the device (19), and the Activity's pause and resume (20, 21). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotationTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void aTurnedSurfaceShowsTheTitleScreenUntilTurnedBack() {
		host = new Host().start();
		String turn = Strings.get(22);

		// a surface of the same orientation, only larger, changes nothing
		host.surface(360, 640);
		assertFalse(Host.texts().contains(turn));

		// turned on the language menu: the title screen lies on top
		host.surface(480, 320);
		assertTrue(ResultTest.onStage(TitleScreen.class));
		// The turn text is the last of the texts, so it lies above the language menu.
		assertEquals(turn, last(Host.texts()));

		// a choice made while turned builds the sound question under the title screen
		host.input("fire");
		// The input still reaches the screen below the title screen.
		assertTrue(Host.texts().contains(Strings.get(1)));
		assertEquals(turn, last(Host.texts()));

		// turned back: the title screen is gone
		host.surface(320, 480);
		assertFalse(ResultTest.onStage(TitleScreen.class));
		// The only text left is the sound question, so the turn text went away with the title
		// screen.
		assertEquals(Arrays.asList(Strings.get(1)), Host.texts());
	}

	private static String last(java.util.List<String> texts) {
		return texts.get(texts.size() - 1);
	}

	@Test
	public void pauseAndTurnStopTheBoardClockWithoutChargingIt() {
		host = ResultTest.newGame();
		host.input("7");
		MinigameBoard board = ResultTest.board();

		// the Activity paused: no updates, the clock stands
		host.controller.pause();
		host.settle();
		// Two settles with no change in remainingMillis prove that no update ran while the
		// Activity was paused.
		int left = board.remainingMillis;
		host.settle();
		assertEquals(left, board.remainingMillis);

		// resumed: the clock goes on from where it stood
		long before = System.currentTimeMillis();
		host.controller.resume();
		host.settle();
		assertTrue(board.deadline >= before + left);
		assertNotEquals(left, board.remainingMillis);

		// turned the same way
		host.surface(480, 320);
		// The value is read after the turn, so the next settle must leave it unchanged.
		left = board.remainingMillis;
		host.settle();
		assertEquals(left, board.remainingMillis);
		before = System.currentTimeMillis();
		host.surface(320, 480);
		assertTrue(board.deadline >= before + left);
		assertNotEquals(left, board.remainingMillis);
	}
}
