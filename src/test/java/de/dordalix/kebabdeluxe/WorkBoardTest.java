/*
 * Plays the work board through Host input and polls for effects with until, because the loop may
 * still be running the frame a softkey triggered. newGameToBoard starts a new game with
 * GameView.random seeded, runs an optional setup on the map and returns the board it entered.
 * Private board state is read with Host.get and written with setField. pawns copies the 8 by 8
 * grid, indexed [col][row]. runCells and findSwap predict which swaps make runs, so the expected
 * result can be checked against the board.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 10: the board in its work layout (message 44 on a walkable cell). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkBoardTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/**
	 * A first shift played by input: the tutorial, a swap that makes no run (keys), a swap that
	 * clears a run into its bar while its columns fall and refill (taps), a customer, the clock
	 * running out with the bar payout, the result leading to 49 and the map, and no tutorial on
	 * the next shift.
	 */
	@Test
	public void firstShiftIsPlayedUntilTheClockRunsOut() {
		MinigameBoard board = newGameToBoard(null);
		for (int id : new int[] {105, 106, 108, 109, 110, 191, 112}) {
			// Tip 106 is shown together with tip 107, joined by a space.
			String tip = id == 106 ? Strings.get(106) + " " + Strings.get(107) : Strings.get(id);
			until(() -> shownTip().equals(tip.replaceAll("\\s+", " ")));
			TutorialStep step = (TutorialStep) find(TutorialStep.class);
			// If the first fire leaves the step on the stage, a second one must remove it.
			host.input("fire");
			if (GameView.stage.widgets.contains(step)) {
				host.input("fire");
			}
			assertFalse(GameView.stage.widgets.contains(step));
		}
		host.settle();
		assertFalse(onStage(TutorialStep.class));
		// the tutorial hands the first item one use
		assertEquals(1, GameView.upgrades[0].level);

		// setup: the bars have been used for a while; no customer comes during the two swaps
		setCustomerTimer(board, Short.MAX_VALUE);
		// Six bars of 10 each make the total of 60 checked below.
		for (CountBar bar : board.ingredientBars[0]) {
			bar.setValue(10);
		}

		// the harmless mistake, by keys: a swap that makes no run swaps back
		int[] miss = findSwap(board, false);
		int[][] before = kinds(board);
		// The keys move on from the current selection. The loops only count up, so the selection
		// must start above and to the left of the target.
		int col = (Byte) Host.get(board, MinigameBoard.class, "selectedCol");
		int row = (Byte) Host.get(board, MinigameBoard.class, "selectedRow");
		for (; col < miss[0]; col++) {
			host.input("right");
		}
		for (; row < miss[1]; row++) {
			host.input("down");
		}
		// Fire selects the cell; the arrow swaps it downward when both cells share a column, to
		// the right otherwise.
		host.input("fire", miss[2] == miss[0] ? "down" : "right");
		waitForState(board, 0);
		// The kinds are back where they were, no bar changed, and the money still reads $0.
		assertArrayEquals(before, kinds(board));
		assertEquals(60, total(board));
		assertTrue(Host.texts().contains("$0"));

		// a swap making one run of three, by taps: the run clears into its bar, the tiles above
		// fall and the cleared tiles come back from the top
		int[] hit = findSwap(board, true);
		// The expected board is built by swapping a copy of the grid, and the run is found on that
		// copy.
		Pawn[][] tiles = pawns(board);
		Pawn moved = tiles[hit[0]][hit[1]];
		tiles[hit[0]][hit[1]] = tiles[hit[2]][hit[3]];
		tiles[hit[2]][hit[3]] = moved;
		boolean[][] run = runCells(kindsOf(tiles));
		// findSwap requires the run to contain the target cell, where the moved tile lands, so its
		// kind is the bar that gains: 10 + 3 = 13.
		int ingredient = moved.kind;
		host.input(tap(board, hit[0], hit[1]), tap(board, hit[2], hit[3]));
		waitForState(board, 0);
		for (int kind = 0; kind < 6; kind++) {
			assertEquals("bar " + kind, kind == ingredient ? 13 : 10, board.ingredientBars[0][kind].currentValue);
		}
		Pawn[][] after = pawns(board);
		int size = (Integer) Host.get(board, MinigameBoard.class, "tileSize");
		for (int c = 0; c < 8; c++) {
			List<Pawn> kept = new ArrayList<>();
			List<Pawn> cleared = new ArrayList<>();
			// The column is walked from the bottom up. Tiles outside the run keep their order and
			// fill rows 7, 6, and so on; the cleared tiles take the rows left at the top. With a
			// run in rows 3 to 5, rows 7, 6, 2, 1, 0 fall to 7 through 3.
			for (int r = 7; r >= 0; r--) {
				(run[c][r] ? cleared : kept).add(tiles[c][r]);
			}
			for (int i = 0; i < kept.size(); i++) {
				assertSame("fallen to " + c + "," + (7 - i), kept.get(i), after[c][7 - i]);
			}
			for (int r = 0; r < cleared.size(); r++) {
				// The refilled cells must hold the same Pawn objects that were cleared.
				assertTrue("refilled " + c + "," + r, cleared.contains(after[c][r]));
			}
			for (int r = 0; r < 8; r++) {
				// After the animation every tile sits at the board origin plus col * size and row
				// * size.
				assertEquals(board.x + c * size, after[c][r].getX());
				assertEquals(board.y + r * size, after[c][r].getY());
			}
		}

		// a customer takes one ingredient, and the number of waiting customers is shown
		setCustomerTimer(board, (short) 1);
		until(() -> total(board) < 63);
		setCustomerTimer(board, Short.MAX_VALUE);
		assertEquals(62, total(board));
		int customers = Integer.parseInt(text(board.customerCountLabel));
		assertTrue(customers >= 5 && customers <= GameView.reputation / 5 + 5);

		// setup: the shift is near its end. The clock ends it, and as every bar still holds
		// something their sum is paid out.
		int payout = total(board);
		board.deadline = System.currentTimeMillis() + 300;
		until(() -> board.state == 7);
		assertTrue(shown(Strings.get(55) + " " + Strings.get(161) + " " + Strings.get(205) + " $" + payout));
		host.input("fire");
		assertTrue(onStage(GameMenuScreen.class));
		// The game starts with 10, as the lost shift in the next test shows; the payout is added
		// to that.
		assertEquals(10 + payout, GameView.money);
		assertEquals(3 + payout, (int) (Integer) Host.get(null, GameView.class, "score"));
		assertEquals(3, GameView.levels[0].cells[2].state);
		assertEquals(1, GameView.levels[0].cells[1].state);
		assertEquals(1, GameView.levels[0].cells[3].state);

		// the next shift on the same cell starts without the tutorial
		host.input("7");
		until(() -> onStage(MinigameBoard.class) && board().remainingMillis < 110000);
		assertNotSame(board, board());
		assertFalse(onStage(TutorialStep.class));
	}

	/**
	 * Three empty bars lose the shift, and only the map follows. When the clock runs out first
	 * the shift is won even with two empty bars, but their sum is not paid out.
	 */
	@Test
	public void threeEmptyBarsLoseAndTheClockWins() {
		// Bars 0, 2 and 4 are emptied, three in all.
		MinigameBoard board = newGameToBoard(WorkBoardTest::tutorialSeen);
		board.ingredientBars[0][0].setValue(0);
		board.ingredientBars[0][2].setValue(0);
		board.ingredientBars[0][4].setValue(0);
		until(() -> board.state == 8);
		assertTrue(shown(Strings.get(54) + " " + Strings.get(162)));
		host.input("fire");
		assertTrue(onStage(GameMenuScreen.class));
		// A lost shift leaves cell 2 at state 0 and pays nothing.
		assertEquals(0, GameView.levels[0].cells[2].state);
		assertEquals(10, GameView.money);

		host.input("7");
		until(() -> onStage(MinigameBoard.class));
		MinigameBoard second = board();
		second.ingredientBars[0][1].setValue(0);
		second.ingredientBars[0][3].setValue(0);
		// With two bars empty, a deadline of now ends the shift as won; money stays at 10, so
		// nothing is paid out.
		second.deadline = System.currentTimeMillis();
		until(() -> second.state == 7);
		assertTrue(shown(Strings.get(55) + " " + Strings.get(161)));
		host.input("fire");
		assertEquals(3, GameView.levels[0].cells[2].state);
		assertEquals(10, GameView.money);
	}

	/**
	 * The item menu (left softkey) spends one use of the chosen item and carries it out; an item
	 * without uses spends nothing and does nothing.
	 */
	@Test
	public void theItemMenuSpendsAUse() {
		// Upgrade 0 is not handed out here, because the tutorial is skipped, so the first use has
		// nothing to spend.
		MinigameBoard board = newGameToBoard(() -> {
			tutorialSeen();
			GameView.upgrades[1].level = 2;
		});
		setCustomerTimer(board, Short.MAX_VALUE);
		for (CountBar bar : board.ingredientBars[0]) {
			bar.setValue(10);
		}
		// "7" (the left softkey) opens the item menu; state 9 is the menu being open.
		host.input("7");
		until(() -> board.state == 9);
		host.input("fire");
		waitForState(board, 0);
		assertEquals(0, GameView.upgrades[0].level);
		assertEquals(60, total(board));

		host.input("7");
		until(() -> board.state == 9);
		host.input("right");
		assertTrue(shown(GameView.upgrades[1].getLabel() + " " + GameView.upgrades[1].getDescription()));
		host.input("fire");
		// The use is spent at once, 2 becomes 1, before the effect has finished.
		assertEquals(1, GameView.upgrades[1].level);
		waitForState(board, 0);
		int[] bars = new int[6];
		for (int kind = 0; kind < 6; kind++) {
			bars[kind] = board.ingredientBars[0][kind].currentValue;
		}
		// Item 1 added 3 to every bar except bar 2.
		assertArrayEquals(new int[] {13, 13, 10, 13, 13, 13}, bars);
	}

	/** Item 3 takes a tenth of the time limit off the clock, however long the menu and popup stay. */
	@Test
	public void aClockItemTakesOnlyItsOwnTime() {
		MinigameBoard board = newGameToBoard(() -> {
			tutorialSeen();
			GameView.upgrades[3].level = 1;
		});
		setCustomerTimer(board, Short.MAX_VALUE);
		host.input("7");
		until(() -> board.state == 9);
		int left = board.remainingMillis;
		long openedAt = System.currentTimeMillis();
		// The menu stays open for over a second, which the clock must not charge.
		until(() -> System.currentTimeMillis() - openedAt > 1000);
		host.input("right", "right", "right", "fire");
		waitForState(board, 0);
		// Integer division: a limit of 120 s takes 120 / 10 * 1000 = 12000 ms.
		int taken = (Integer) Host.get(board, MinigameBoard.class, "timeLimitSeconds") / 10 * 1000;
		// Allows 500 ms of frames after the menu closes, but not the second the menu stayed open.
		assertTrue(board.remainingMillis <= left - taken && board.remainingMillis > left - taken - 500);
	}

	/** The pause menu (right softkey) stops the clock; its first row resumes where it stood. */
	@Test
	public void pauseStopsTheClock() {
		MinigameBoard board = newGameToBoard(WorkBoardTest::tutorialSeen);
		assertFalse(shown(Strings.get(4)));
		host.input("8");
		until(() -> MinigameBoard.paused);
		assertTrue(shown(Strings.get(4)) && shown(Strings.get(51)));
		int left = board.remainingMillis;
		long pausedAt = System.currentTimeMillis();
		until(() -> System.currentTimeMillis() - pausedAt > 1000);
		// A second after the pause, the clock has not moved.
		assertEquals(left, board.remainingMillis);
		host.input("fire");
		until(() -> !MinigameBoard.paused && board.remainingMillis < left);
		// Less than 500 ms was lost, so the time spent paused was not charged.
		assertTrue(board.remainingMillis > left - 500);
	}

	/**
	 * Start, language, sound, splash, new game, the map's intro, then the left softkey on slot 2.
	 * A setup given runs on the map before the board is entered.
	 */
	private MinigameBoard newGameToBoard(Runnable setup) {
		host = new Host().start();
		// a seeded deal: the tiles refilled after the run in the first test make no new run
		setField(GameView.class, null, "random", new Random(7));
		// The language, sound, splash, new game and map tutorial inputs, the same sequence as in
		// the shop test, without moving off the start slot.
		host.input("fire", "7", "fire", "fire", "fire", "fire", "fire", "fire", "fire");
		if (setup != null) {
			setup.run();
		}
		host.input("7");
		until(() -> onStage(MinigameBoard.class));
		return board();
	}

	/** Setup: the board tutorial was seen on an earlier shift. */
	private static void tutorialSeen() {
		GameView.workTutorial = false;
	}

	/**
	 * Waits for the loop until the condition holds. Host.settle can return while the frame that
	 * handles a softkey message is still running, so effects are polled for.
	 */
	private void until(BooleanSupplier condition) {
		// At most 200 settles; the assertion then fails the test instead of letting it hang.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			host.settle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void waitForState(MinigameBoard board, int state) {
		// Waiting on the state alone is not enough: moving and fading pawns and flying pieces must
		// also be finished before the board is read.
		until(() -> board.state == state && Pawn.movingCount == 0 && Pawn.fadingCount == 0 && FlyingPiece.count == 0);
	}

	/**
	 * Returns the first widget of that type, or null when none is on the stage.
	 */
	private static Object find(Class<?> type) {
		for (Object widget : GameView.stage.widgets.toArray()) {
			if (type.isInstance(widget)) {
				return widget;
			}
		}
		return null;
	}

	private static boolean onStage(Class<?> type) {
		return find(type) != null;
	}

	private static MinigameBoard board() {
		return (MinigameBoard) find(MinigameBoard.class);
	}

	/** True when a text on the stage reads the given one, whitespace aside. */
	private static boolean shown(String text) {
		for (String shown : Host.texts()) {
			if (shown.replaceAll("\\s+", " ").equals(text.replaceAll("\\s+", " "))) {
				return true;
			}
		}
		return false;
	}

	/** The text of the tutorial step on the stage, or "". */
	private static String shownTip() {
		Object step = find(TutorialStep.class);
		Object scroll = step == null ? null : Host.get(step, TutorialStep.class, "scroll");
		// Returns "" when no step is on the stage or it has no scroll, so until() keeps polling.
		return scroll == null ? "" : String.join(" ", ((Vector<?>) Host.get(scroll, PagedTextBox.class, "lines")).toArray(new String[0])).replaceAll("\\s+", " ").trim();
	}

	private static String text(TextBox box) {
		return String.join(" ", ((Vector<?>) Host.get(box, TextBox.class, "lines")).toArray(new String[0])).trim();
	}

	private static String tap(MinigameBoard board, int col, int row) {
		int size = (Integer) Host.get(board, MinigameBoard.class, "tileSize");
		// Taps the centre of the tile at col and row.
		return (board.x + col * size + size / 2) + "," + (board.y + row * size + size / 2);
	}

	private static int total(MinigameBoard board) {
		int total = 0;
		for (CountBar bar : board.ingredientBars[0]) {
			total += bar.currentValue;
		}
		return total;
	}

	/** Setup: the ticks until the next customer. */
	private void setCustomerTimer(MinigameBoard board, short ticks) {
		setField(MinigameBoard.class, board, "nextCustomerTimer", ticks);
		host.settle();
		// Written again after the settle, so that a tick run during it cannot leave the timer
		// below ticks.
		setField(MinigameBoard.class, board, "nextCustomerTimer", ticks);
	}

	private static Pawn[][] pawns(MinigameBoard board) {
		Pawn[][] tiles = (Pawn[][]) Host.get(board, MinigameBoard.class, "board");
		Pawn[][] copy = new Pawn[8][];
		for (int col = 0; col < 8; col++) {
			// Each column is cloned, so the snapshot keeps its layout while the board moves; the
			// Pawn objects themselves are shared.
			copy[col] = tiles[col].clone();
		}
		return copy;
	}

	private static int[][] kinds(MinigameBoard board) {
		return kindsOf(pawns(board));
	}

	private static int[][] kindsOf(Pawn[][] tiles) {
		int[][] kinds = new int[8][8];
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				kinds[col][row] = tiles[col][row].kind;
			}
		}
		return kinds;
	}

	/** The cells of every run of three or more of one kind (the dealt board holds no wildcards). */
	private static boolean[][] runCells(int[][] kinds) {
		boolean[][] run = new boolean[8][8];
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				// col <= 5 keeps col + 2 on the board; the vertical check uses the same bound for
				// rows.
				if (col <= 5 && kinds[col][row] == kinds[col + 1][row] && kinds[col][row] == kinds[col + 2][row]) {
					run[col][row] = run[col + 1][row] = run[col + 2][row] = true;
				}
				if (row <= 5 && kinds[col][row] == kinds[col][row + 1] && kinds[col][row] == kinds[col][row + 2]) {
					run[col][row] = run[col][row + 1] = run[col][row + 2] = true;
				}
			}
		}
		return run;
	}

	/**
	 * The first swap to the right or downward that makes no run (run false), or that makes just
	 * one run of three, of an ingredient, with the tile moved from the first cell (run true).
	 * Returns {col, row, otherCol, otherRow}.
	 */
	private static int[] findSwap(MinigameBoard board, boolean run) {
		int[][] kinds = kinds(board);
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				for (int[] to : new int[][] {{col + 1, row}, {col, row + 1}}) {
					// Skips swaps off the board and swaps of equal kinds, which change nothing.
					if (to[0] > 7 || to[1] > 7 || kinds[col][row] == kinds[to[0]][to[1]]) {
						continue;
					}
					int[][] swapped = new int[8][];
					for (int c = 0; c < 8; c++) {
						swapped[c] = kinds[c].clone();
					}
					swapped[col][row] = kinds[to[0]][to[1]];
					swapped[to[0]][to[1]] = kinds[col][row];
					boolean[][] cells = runCells(swapped);
					int count = 0;
					for (int c = 0; c < 8; c++) {
						for (int r = 0; r < 8; r++) {
							count += cells[c][r] ? 1 : 0;
						}
					}
					// Exactly three run cells, including the target cell, and a moved kind below
					// 6, which means one of the six bars.
					boolean one = count == 3 && cells[to[0]][to[1]] && kinds[col][row] < 6;
					// For run false, any run cell at all rules the swap out.
					if (run ? one : count == 0) {
						return new int[] {col, row, to[0], to[1]};
					}
				}
			}
		}
		throw new AssertionError("no such swap");
	}

	private static void setField(Class<?> type, Object owner, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			// Checked reflection errors are wrapped so that lambdas and setup code can call
			// setField.
			throw new IllegalStateException(e);
		}
	}
}
