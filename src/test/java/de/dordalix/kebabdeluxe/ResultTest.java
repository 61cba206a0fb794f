/*
 * Plays boards to their result and checks what follows on the map: cell states, money, score,
 * reputation, beaten rivals, unlocked levels and the save bytes. Boards are not played out; a test
 * ends one by moving its deadline or emptying a respect bar, then waits in awaitResult. newGame
 * and winLastCell put the statics into the state a test needs.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 12: the result of a board (49) and the map after it (41). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** A first start: English, sound on, the splash, then a new game. */
	static Host newGame() {
		// The first language, sound yes, and past the splash to the main menu.
		return newGame(new Host().start().input("fire", "7", "fire"));
	}

	/** From the main menu without a save: New game, then the map's intro to its end. */
	static Host newGame(Host host) {
		// 7 runs New game on the first row, and five fires walk the map's intro.
		host.input("7", "fire", "fire", "fire", "fire", "fire");
		// setup: the boards' own tutorials belong to jobs 10 and 11
		GameView.workTutorial = false;
		GameView.fightTutorial = false;
		return host;
	}

	static MinigameBoard board() {
		for (Object widget : GameView.stage.widgets) {
			if (widget instanceof MinigameBoard) {
				return (MinigameBoard) widget;
			}
		}
		throw new AssertionError("no board on the stage: " + Host.texts());
	}

	/** Waits until the board shows its result (state 7 won, 8 lost). */
	private static void awaitResult(Host host, MinigameBoard board) {
		// At most 50 settles, ending early once the state is 7 or 8.
		for (int i = 0; i < 50 && board.state != 7 && board.state != 8; i++) {
			host.settle();
		}
		// Always expects a win, so a lost board fails here.
		assertEquals(7, board.state);
	}

	/** Plays the work board of the selected cell to its end: the clock runs out. */
	static void winShift(Host host) {
		host.input("7");
		MinigameBoard board = board();
		// The deadline is already past when the board's next frame checks it.
		board.deadline = System.currentTimeMillis();
		awaitResult(host, board);
	}

	static boolean onStage(Class<?> type) {
		for (Object widget : GameView.stage.widgets) {
			if (type.isInstance(widget)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Setup: every cell of the level but the last is done and the last is won from its rival (state
	 * 2); the map's cursor stands before it. Then the player selects it and wins its shift.
	 */
	static void winLastCell(Host host, int level) {
		Level target = GameView.levels[level];
		target.locked = false;
		for (Cell cell : target.cells) {
			cell.visible = true;
			cell.state = 3;
		}
		target.cells[0].state = 1;
		target.cells[target.cells.length - 1].state = 2;
		GameView.currentLevel = (short) level;
		// The cursor is set one before the last cell; the down that follows must bring it to the
		// last.
		GameView.currentSlot = (short) (target.cells.length - 2);
		host.input("down");
		assertEquals(target.cells.length - 1, GameView.currentSlot);
		winShift(host);
	}

	private static byte[] save() throws Exception {
		return Files.readAllBytes(new File(GameView.activity.getFilesDir(), "kebabdeluxesave").toPath());
	}

	@Test
	public void shiftAndFightMoveTheirCellsOnAndPay() throws Exception {
		host = newGame();
		Cell[] cells = GameView.levels[0].cells;
		assertEquals(2, GameView.currentSlot);

		// the shift on cell 2: it is done, the other places are now held by rivals
		winShift(host);
		// The board leaves its takings in MinigameBoard's statics; they are read before fire hands
		// them to the map.
		int earned = MinigameBoard.money;
		int points = MinigameBoard.totalScore;
		assertTrue(earned > 0);
		host.input("fire");
		assertEquals(3, cells[2].state);
		assertEquals(1, cells[1].state);
		assertEquals(1, cells[3].state);
		// 10 is the new-game money.
		assertEquals(10 + earned, GameView.money);
		assertEquals(points, Host.get(null, GameView.class, "score"));
		assertTrue(onStage(GameMenuScreen.class));

		// the fight on cell 3 against the level's first rival
		host.input("down", "7");
		MinigameBoard fight = board();
		// The fight's takings are planted, and emptying respect bar 1 ends it, a win as
		// awaitResult requires.
		MinigameBoard.money = 40;
		MinigameBoard.totalScore = 70;
		fight.respectBars[1].currentValue = 0;
		awaitResult(host, fight);
		host.input("fire");
		assertEquals(2, cells[3].state);
		assertTrue(GameView.levels[0].avatars[0].beaten);
		assertFalse(GameView.levels[0].avatars[1].beaten);
		// Reputation rises from the new-game 100 to 110.
		assertEquals(110, GameView.reputation);
		assertEquals(10 + earned + 40, GameView.money);
		assertEquals(points + 70, Host.get(null, GameView.class, "score"));

		// 41 saved it: level 0's cell 3 is in state 2, its first rival beaten
		byte[] save = save();
		// Within level 0's block of one flag byte, two bytes per cell and then one per rival, cell
		// 3 starts at 1 + 3 * 2 = 7, and 1 + 4 * 2 = 9 is the first byte after four cells.
		assertEquals(2, save[1 + 3 * 2]);
		assertEquals(1, save[1 + 4 * 2]);
	}

	@Test
	public void aDoneLevelOpensTheNextOneAndTheLastTheCompletionText() throws Exception {
		host = newGame();
		winLastCell(host, 0);
		host.input("fire");
		assertEquals(1, GameView.currentLevel);
		Level next = GameView.levels[1];
		assertFalse(next.locked);
		for (Cell cell : next.cells) {
			assertTrue(cell.visible);
		}
		assertEquals(1, next.cells[0].state);
		assertEquals(0, GameView.currentSlot);
		assertTrue(Host.texts().contains(Strings.get(187)));

		// the save holds the new level: after every level's flags, cells and avatars
		int at = 0;
		for (Level level : GameView.levels) {
			// A level with 4 cells and 2 rivals takes 1 + 8 + 2 = 11 bytes; at ends just past
			// every level's block.
			at += 1 + 2 * level.cells.length + level.avatars.length;
		}
		byte[] save = save();
		// The byte after level 0's block starts level 1 and is expected to be 0 after its unlock.
		assertEquals(0, save[1 + 2 * GameView.levels[0].cells.length + GameView.levels[0].avatars.length]);
		// Two bytes read high first give 1, the current level.
		assertEquals(1, (save[at] << 8) | save[at + 1]);

		// the last level done: the game is complete, the save is gone, the map shows text 65
		winLastCell(host, GameView.levels.length - 1);
		host.input("fire");
		assertEquals(GameView.levels.length - 1, GameView.currentLevel);
		assertTrue(GameView.gameComplete);
		assertFalse(new File(GameView.activity.getFilesDir(), "kebabdeluxesave").exists());
		assertTrue(Host.texts().contains(Strings.get(65)));
	}
}
