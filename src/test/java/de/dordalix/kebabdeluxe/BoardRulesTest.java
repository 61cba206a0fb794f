/*
 * Calls MinigameBoard's private findMatches, dropTiles and hasMatchAt through reflection on a
 * board the real game built, then reads its private fields. enterBoard opens the board and stops
 * the loop. pattern resets every tile to a run-free layout, setKinds paints cells given as col,
 * row pairs, and script fixes the game's random draws. Tiles are indexed tiles[col][row] on an
 * eight by eight grid.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rules the board jobs rest on: runs of three and more and what they score (findMatches with
 * countMatch), and the refill after a clear, which always leaves a move (dropTiles). The board is
 * the one the game builds for message 44 on the walkable cell 1 of level 0 (work layout); its
 * loop is stopped, then its tile grid is set as the setup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRulesTest {
	private Host host;
	private MinigameBoard board;
	private Pawn[][] tiles;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void runsOfThreeAndMoreClearAndScore() throws Exception {
		enterBoard();

		// a board without any run: nothing clears, nothing scores
		assertFalse(call("findMatches"));
		assertEquals(0, matched());
		assertEquals(0, MinigameBoard.money);

		// a row of three (kind 4) and a column of four (kind 5)
		setKinds(4, 0, 7, 1, 7, 2, 7);
		setKinds(5, 7, 0, 7, 1, 7, 2, 7, 3);
		assertTrue(call("findMatches"));
		assertEquals(7, matched());
		// The asserts expect state 3 on a tile of the row run, 4 on a tile of the column run, and
		// 0 on [3][7], the row run's untouched neighbour.
		assertEquals(3, tiles[1][7].state);
		assertEquals(4, tiles[7][2].state);
		assertEquals(0, tiles[3][7].state);
		// each run counts once, by its length
		assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0}, (byte[]) get("matchCounts"));
		// matchCounts slot 0 counts runs of three and slot 1 runs of four, as the summary "3x1 4x1
		// " shows; tileScores is indexed by kind, here 3 tiles of kind 4 and 4 tiles of kind 5.
		short[] scores = (short[]) get("tileScores");
		assertEquals(3, scores[4]);
		assertEquals(4, scores[5]);
		// only the run of four pays money in the work layout: 3 per tile
		assertEquals(12, MinigameBoard.money);
		assertTrue((Boolean) get("spawnSpecial"));
		assertEquals("3x1 4x1 ", get("comboSummary"));

		// a run through a wildcard (kind 9 doubles) and a money run (kind 6 pays 3 per tile)
		pattern();
		MinigameBoard.money = 0;
		// Row 0 reads 4, 9, 4 across columns 0 to 2, so the wildcard in the middle joins the run,
		// while row 7 holds the three kind-6 tiles.
		setKinds(4, 0, 0, 2, 0);
		setKinds(9, 1, 0);
		setKinds(6, 0, 7, 1, 7, 2, 7);
		assertTrue(call("findMatches"));
		assertEquals(6, matched());
		scores = (short[]) get("tileScores");
		// Three tiles of kind 4 doubled by the wildcard give 6; kind 6 gives 9, the same three
		// tiles at 3 each as the money.
		assertEquals(6, scores[4]);
		assertEquals(9, scores[6]);
		assertEquals(9, MinigameBoard.money);
		assertTrue((Boolean) get("wildcardMatch"));
		assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 0}, (byte[]) get("matchCounts"));
	}

	@Test
	public void refillPacksColumnsAndLeavesAMove() throws Exception {
		enterBoard();
		int top = board.getY();
		int size = (Integer) get("tileSize");

		// clear rows 4 and 5 of columns 0..2; the refill draws the pattern's own kinds, so no move
		Pawn[] column = tiles[0].clone();
		for (int col = 0; col < 3; col++) {
			tiles[col][4].state = 5;
			tiles[col][5].state = 5;
		}
		// The first six values are the pattern's own kinds for rows 0 and 1 of each refilled
		// column, two per column; the seventh, 4, is the kind asserted below for tiles[2][0].
		script(2, 0, 3, 1, 2, 0, 4);
		call("dropTiles");

		// kept tiles fall to the bottom in their order, cleared ones come back on top
		assertEquals(Arrays.asList(column[4], column[5], column[0], column[1], column[2], column[3], column[6], column[7]), Arrays.asList(tiles[0]));
		// Rows 0 to 3 moved down by two, so the old row 0 tile, now in row 2, aims at top + 2 *
		// size; the refilled tiles start above the board, one size per tile: row 1 at top - size
		// and row 0 at top - 2 * size.
		assertEquals(top + 2 * size, (short) Host.get(tiles[0][2], Pawn.class, "targetY"));
		assertEquals(top - size, tiles[0][1].getY());
		assertEquals(top - 2 * size, tiles[0][0].getY());
		for (Pawn[] line : tiles) {
			for (Pawn tile : line) {
				assertEquals(2, tile.state);
			}
		}
		// no move was left, so the top row became A A ? A with A from column 3
		assertEquals(Arrays.asList(1, 1, 4, 1), Arrays.asList((int) tiles[0][0].kind, (int) tiles[1][0].kind, (int) tiles[2][0].kind, (int) tiles[3][0].kind));
		assertTrue(hasMove());

		// after a long run one fresh tile becomes special; the search wraps from column 6 to 5 (the
		// last two draws place the combo bubbles)
		pattern();
		// Column 5 loses only its bottom tile, so that same Pawn comes back at row 0, where the
		// special kind 9 is expected.
		Pawn cleared = tiles[5][7];
		cleared.state = 5;
		set("spawnSpecial", true);
		script(0, 6, 1, 0, 0);
		call("dropTiles");
		assertSame(cleared, tiles[5][0]);
		assertEquals(9, cleared.kind);
		assertFalse((Boolean) get("spawnSpecial"));
		assertTrue(hasMove());
	}

	/** The game's board for message 44, its loop stopped, its grid set to a pattern with no run. */
	private void enterBoard() throws Exception {
		host = new Host().start();
		GameView.currentLevel = 0;
		GameView.currentSlot = 1;
		GameView.postEvent(new Event((short) 44));
		host.settle();
		for (Object widget : GameView.stage.widgets) {
			if (widget instanceof MinigameBoard) {
				board = (MinigameBoard) widget;
			}
		}
		// Stopping before the grid is read means no frame runs between the direct calls the tests
		// make.
		host.stop();
		tiles = (Pawn[][]) get("board");
		pattern();
	}

	/** Kinds 0,1 / 2,3 alternating by column and row: no run and no move anywhere. */
	private void pattern() {
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				// Worked: col 1, row 1 gives 1 + 2 = 3. Horizontal neighbours differ in column
				// parity and vertical ones in row parity, so no two adjacent tiles share a kind.
				tiles[col][row].kind = (byte) (col % 2 + 2 * (row % 2));
				tiles[col][row].state = 0;
			}
		}
	}

	private void setKinds(int kind, int... cells) {
		for (int i = 0; i < cells.length; i += 2) {
			tiles[cells[i]][cells[i + 1]].kind = (byte) kind;
		}
	}

	private int matched() {
		int count = 0;
		for (Pawn[] line : tiles) {
			for (Pawn tile : line) {
				count += tile.isMatched() ? 1 : 0;
			}
		}
		return count;
	}

	private boolean hasMove() throws Exception {
		Method method = MinigameBoard.class.getDeclaredMethod("hasMatchAt", int.class, int.class, boolean.class);
		method.setAccessible(true);
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				if ((Boolean) method.invoke(board, col, row, false)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The game's random draws return these values in turn. */
	private static void script(int... values) throws Exception {
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int value : values) {
			queue.add(value);
		}
		Field field = GameView.class.getDeclaredField("random");
		field.setAccessible(true);
		// Only nextInt(int) is scripted: the bound is ignored, and one draw more than listed makes
		// remove throw NoSuchElementException.
		field.set(null, new Random() {
			@Override
			public int nextInt(int bound) {
				return queue.remove();
			}
		});
	}

	private boolean call(String name) throws Exception {
		Method method = MinigameBoard.class.getDeclaredMethod(name);
		method.setAccessible(true);
		// Comparing with Boolean.TRUE turns the null from a void method such as dropTiles into
		// false.
		return Boolean.TRUE.equals(method.invoke(board));
	}

	private Object get(String name) {
		return Host.get(board, MinigameBoard.class, name);
	}

	private void set(String name, Object value) throws Exception {
		Field field = MinigameBoard.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(board, value);
	}
}
