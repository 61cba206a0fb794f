/*
 * Plays the fight layout through real taps on a board whose tiles come from a seeded random
 * source, so the swaps each test needs exist. enterFight reaches the board, findSwap plans a move
 * on a copy of the kinds, swap taps the two tiles, and waitForPlayer runs frames until the board
 * is idle or shows a result. Index 0 of the ingredient and respect bars belongs to the player and
 * index 1 to the CPU. cpuProgress rises with any CPU gain and ignores the player's own gains.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 11: the board in its fight layout. A level-0 cell that is not walkable (state 1, as a won
 * work shift leaves the other cells) is entered from the map with the left softkey; the board
 * plays the level's next rival, who takes a turn after each of the player's moves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightBoardTest {
	private Host host;
	private MinigameBoard board;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void fightAgainstTheNextRivalPassesEachTurnToTheCpu() {
		// The level's first rival is beaten already, so the second (kind 1) is next: his respect
		// is 1 * 15 + 100 and his bars hold 1 * 3 + 20 + 5, the player's 23.
		enterFight(true, true);
		assertTrue(Host.texts().contains("100/100"));
		assertTrue(Host.texts().contains("115/115"));
		assertEquals(23, board.ingredientBars[0][0].maxValue);
		assertEquals(28, board.ingredientBars[1][0].maxValue);

		// A run of one ingredient fills the player's bar of that kind; then the CPU swaps.
		int cpu = cpuProgress();
		// Kinds 0 to 5 are the six ingredients, one bar each; skulls 7 and 8 and jokers 9 and 10
		// are left out.
		swap(findSwap(kind -> kind <= 5, true));
		waitForPlayer();
		int player = sum(board.ingredientBars[0]);
		assertTrue(player > 0);
		assertTrue("the CPU moved", cpuProgress() > cpu);

		// A swap that makes no run scores nothing, and in a fight it still passes the turn.
		cpu = cpuProgress();
		// Any pair of different kinds that makes no run at either swapped tile.
		swap(findSwap(kind -> true, false));
		waitForPlayer();
		assertEquals(player, sum(board.ingredientBars[0]));
		assertTrue("the CPU moved", cpuProgress() > cpu);
	}

	@Test
	public void cpuSpendsItsTurnOnAnItemWhenItsTimerRunsOut() {
		// The first rival carries two uses of item 12, which drains 6 from the player's bar 0.
		enterFight(false, false);
		ItemType item = ((ItemType[]) Host.get(board, MinigameBoard.class, "cpuItems"))[0];
		assertEquals(12, item.type);
		assertEquals(2, item.level);
		// With the timer at 1 it runs out on this turn: the bar drops 10 - 6 = 4, and the item's
		// level, its use count, goes from 2 to 1.
		board.ingredientBars[0][0].setValue(10);
		set("roundTimer", (byte) 1);

		swap(findSwap(kind -> true, false));
		waitForPlayer();
		assertEquals(4, board.ingredientBars[0][0].currentValue);
		assertEquals(1, item.level);
		assertEquals("the item was the CPU's whole turn", 0, sum(board.ingredientBars[1]));
	}

	@Test
	public void skullRunSendsACourierAtTheRivalsRespect() {
		// Three skulls score 3 each; the courier carries the 9 to the rival's respect bar.
		enterFight(false, false);
		swap(findSwap(kind -> kind == 7, true));
		// Runs up to 100 frames while the rival's respect is unchanged or a courier is still
		// flying.
		for (int i = 0; i < 100 && (board.respectBars[1].currentValue == 100 || Courier.activeCount != 0); i++) {
			host.settle();
		}
		assertEquals(91, board.respectBars[1].currentValue);
		assertEquals(100, board.respectBars[0].currentValue);
		host.settle();
		assertTrue(Host.texts().contains("91/100"));
	}

	@Test
	public void sixFullBarsWin() {
		// Five bars full and one a piece short: a run of that kind wins the fight.
		enterFight(false, false);
		int[] move = findSwap(kind -> kind <= 5, true);
		int kind = runKind(move);
		for (CountBar bar : board.ingredientBars[0]) {
			bar.setValue(bar.maxValue);
		}
		// The run tops up the one bar that is short, so all six are full; state 7 is the win and 8
		// the loss, the same two states waitForPlayer treats as results.
		board.ingredientBars[0][kind].setValue(board.ingredientBars[0][kind].maxValue - 1);
		swap(move);
		waitForPlayer();
		assertEquals(7, board.state);
		assertTrue(String.join(" ", Host.texts()).contains(Strings.get(163)));
	}

	@Test
	public void emptyRespectLoses() {
		// The CPU takes a skull run first when the board has one (findSwap fails if not); the
		// player has 1 respect left and makes a swap with no run.
		enterFight(false, false);
		// Only checks, through findSwap's AssertionError, that a skull run exists; the move itself
		// is not used.
		findSwap(kind -> kind == 7, true);
		board.respectBars[0].setValue(1);
		swap(findSwap(kind -> true, false));
		waitForPlayer();
		assertEquals(0, board.respectBars[0].currentValue);
		assertEquals(8, board.state);
		assertTrue(String.join(" ", Host.texts()).contains(Strings.get(164)));
	}

	// ---- helpers ----

	/**
	 * New game and its map intro by input; then, as setup, level 0's other cells are left as a
	 * won work shift leaves them (state 1, not walkable) and the left softkey enters cell 2.
	 */
	private void enterFight(boolean firstRivalBeaten, boolean tutorial) {
		host = new Host().start();
		host.input("fire", "7", "fire", "fire");
		host.input("fire", "fire", "fire", "fire", "fire");
		GameView.levels[0].cells[1].state = 3;
		GameView.levels[0].cells[2].state = 1;
		GameView.levels[0].cells[3].state = 1;
		GameView.levels[0].avatars[0].beaten = firstRivalBeaten;
		GameView.fightTutorial = tutorial;
		// Seed 3 fixes the tile layout the board builds when it is entered, so the swaps the tests
		// look for exist.
		seed(3);
		host.input("7");
		board = null;
		for (Object widget : GameView.stage.widgets) {
			if (widget instanceof MinigameBoard) {
				board = (MinigameBoard) widget;
			}
		}
		assertNotNull(board);
		// gameMode 1 is the fight layout.
		assertEquals(1, (byte) Host.get(board, MinigameBoard.class, "gameMode"));
		// the fight tutorial: each press turns a step
		Vector<?> steps = (Vector<?>) Host.get(null, TutorialStep.class, "pending");
		// At most 12 presses, so a stuck tutorial fails the assert below instead of looping.
		for (int i = 0; i < 12 && (!steps.isEmpty() || GameView.stage.fireTarget != board); i++) {
			host.input("fire");
		}
		assertTrue(steps.isEmpty() && GameView.stage.fireTarget == board);
	}

	private static void seed(long seed) {
		try {
			Field field = GameView.class.getDeclaredField("random");
			field.setAccessible(true);
			// A seeded Random replaces the game's static source, so every later draw follows the
			// given seed.
			field.set(null, new Random(seed));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void set(String name, Object value) {
		try {
			Field field = MinigameBoard.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(board, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Pawn[][] tiles() {
		return (Pawn[][]) Host.get(board, MinigameBoard.class, "board");
	}

	private byte activePlayer() {
		return (byte) Host.get(board, MinigameBoard.class, "activePlayer");
	}

	/** What the CPU has gained: its bars, and the respect it took from the player. */
	private int cpuProgress() {
		// Worked: CPU bars summing to 5 and player respect at 97 of 100 give 5 + 3 = 8.
		return sum(board.ingredientBars[1]) + board.respectBars[0].maxValue - board.respectBars[0].currentValue;
	}

	private static int sum(CountBar[] bars) {
		int sum = 0;
		for (CountBar bar : bars) {
			sum += bar.currentValue;
		}
		return sum;
	}

	/** Taps the tile, then its neighbour: the select-and-swap a player does on the board. */
	private void swap(int[] move) {
		// Worked: a board at x 0 that is 320 wide has size 40, so column 2 is tapped at 2 * 40 +
		// 20 = 100.
		int size = board.getWidth() / 8;
		host.input((board.getX() + move[0] * size + size / 2) + "," + (board.getY() + move[1] * size + size / 2));
		// State 1 is expected while one tile is selected, and any other state once the second tap
		// lands.
		assertEquals(1, board.state);
		host.input((board.getX() + move[2] * size + size / 2) + "," + (board.getY() + move[3] * size + size / 2));
		assertTrue(board.state != 1);
	}

	/** Lets the loop run until the board waits for the player again, or shows a result. */
	private void waitForPlayer() {
		// Bounded at 300 frames; still counts consecutive idle or result frames.
		for (int i = 0, still = 0; i < 300; i++) {
			host.settle();
			// Idle means the board is in state 0 on the player's turn, with no tile moving or
			// fading and no flying piece or courier.
			boolean idle = board.state == 0 && activePlayer() == 0 && Pawn.movingCount == 0 && Pawn.fadingCount == 0
				&& FlyingPiece.count == 0 && Courier.activeCount == 0;
			// two looks in a row, as a frame may be half way through
			still = board.state == 7 || board.state == 8 || idle ? still + 1 : 0;
			if (still == 2) {
				return;
			}
		}
		throw new AssertionError("the board did not come back to the player");
	}

	/** The kind of the run a swap found by findSwap makes. */
	private int runKind(int[] move) {
		byte[][] k = swapped(move);
		// If the first tile makes no run, the run must be at the second, since findSwap returns
		// only swaps where one of the two makes one.
		return runAt(k, move[0], move[1]) ? k[move[0]][move[1]] : k[move[2]][move[3]];
	}

	/**
	 * A swap of two neighbours {col, row, col2, row2} that makes a run (when run is true) whose
	 * kind passes the test, or a swap that leaves no run anywhere (when run is false).
	 */
	private int[] findSwap(IntPredicate kinds, boolean run) {
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				// Only right and down neighbours are tried, so each pair is checked once.
				for (int[] step : new int[][] {{1, 0}, {0, 1}}) {
					int[] move = {col, row, col + step[0], row + step[1]};
					if (move[2] > 7 || move[3] > 7) {
						continue;
					}
					byte[][] k = swapped(move);
					boolean first = runAt(k, move[0], move[1]), second = runAt(k, move[2], move[3]);
					if (run ? first && kinds.test(k[move[0]][move[1]]) || second && kinds.test(k[move[2]][move[3]])
						: !first && !second && k[move[0]][move[1]] != k[move[2]][move[3]]) {
						return move;
					}
				}
			}
		}
		throw new AssertionError("no such swap on the board");
	}

	private byte[][] swapped(int[] move) {
		Pawn[][] tiles = tiles();
		// Copies the kinds only, so planning never touches the real Pawns.
		byte[][] k = new byte[8][8];
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				k[c][r] = tiles[c][r].kind;
			}
		}
		byte kind = k[move[0]][move[1]];
		k[move[0]][move[1]] = k[move[2]][move[3]];
		k[move[2]][move[3]] = kind;
		return k;
	}

	private static boolean runAt(byte[][] k, int col, int row) {
		int across = 1, down = 1;
		// Every neighbour is compared with the centre tile, not with the next neighbour. Worked:
		// 9, 2, 2 with the centre on the middle 2 and other kinds beyond gives across 3.
		for (int c = col - 1; c >= 0 && same(k[c][row], k[col][row]); c--) across++;
		for (int c = col + 1; c <= 7 && same(k[c][row], k[col][row]); c++) across++;
		for (int r = row - 1; r >= 0 && same(k[col][r], k[col][row]); r--) down++;
		for (int r = row + 1; r <= 7 && same(k[col][r], k[col][row]); r++) down++;
		return across >= 3 || down >= 3;
	}

	/** Pawn.isCompatible: equal kinds, a joker (9, 10) on either side, or two skulls (7, 8). */
	private static boolean same(byte a, byte b) {
		return a == b || a == 9 || a == 10 || b == 9 || b == 10 || (a == 7 || a == 8) && (b == 7 || b == 8);
	}
}
