/*
 * Checks single rules by calling the game's classes directly, and reaches private GameView members
 * through the reflection helpers setField, invoke and Host.get. Tests that need resources or
 * statics call startGame first. The others (clipping, cells, levels) never create a Host, so the
 * @After method stops host only when one exists. The save test fills every saved field twice with
 * values that differ everywhere, so that a save followed by a load can be compared field by field.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rules the jobs rest on: bar clamping, courier path corners, tile turns, sprite swings, text
 * wrapping, clipping, the high-score order, the save layout, walkable cells and the next opponent.
 * Where a rule needs the game's resources or statics, the game is started first and its loop
 * stopped before the rule is called.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	private Host host;

	@After
	public void stop() throws Exception {
		// clipTo, isWalkable and findNextOpponent run without a Host, so host stays null in those
		// tests.
		if (host != null) {
			host.stop();
		}
	}

	private void startGame() throws Exception {
		host = new Host().start();
		host.stop();
	}

	@Test
	public void countBarClampsToItsRangeAndScalesItsLength() throws Exception {
		startGame();
		TileSheet sheet = GameView.getDrawable(GameView.timebarImage);
		CountBar bar = new CountBar(0, 0, sheet, 0, 1, 2, sheet, 3, 4, 5, (byte) 0, 80, 0, 120, (byte) 0);
		BorderPanel length = (BorderPanel) Host.get(bar, CountBar.class, "bar");
		// The asserts show a range of 0 to 120 drawn over 80 pixels: 30 gives 30 * 80 / 120 = 20
		// pixels, and 500 is clamped to 120, which gives the full 80.
		bar.setValue(30);
		assertEquals(30, bar.currentValue);
		assertEquals(20, length.getWidth());
		bar.setValue(500);
		assertEquals(120, bar.currentValue);
		assertEquals(80, length.getWidth());
		// 120 - 200 = -80, which is clamped to the lower end, 0.
		bar.addValue(-200);
		assertEquals(0, bar.currentValue);
		assertEquals(0, length.getWidth());
		// A step below 0, taken from 0, leaves the value at 0.
		bar.addValue(-1);
		assertEquals(0, bar.currentValue);
	}

	/** A courier's path corners that join the same two edges are drawn alike. */
	@Test
	public void courierCornersJoiningTheSameEdgesAreDrawnAlike() throws Exception {
		startGame();
		Courier courier = new Courier(100, 100, 100, 100, (byte) 7, 0, (byte) 0, null);
		ScreenBuffer buffer = (ScreenBuffer) Host.get(host.view, GameView.class, "backBuffer");
		// codes {4, 9}: left and top, {5, 11}: right and top, {6, 8}: left and bottom, {7, 10}: right and bottom
		int[][] pairs = {{4, 9}, {5, 11}, {6, 8}, {7, 10}};
		for (int[] pair : pairs) {
			// One pixel array for each code of the pair, each the size of the courier's box.
			int[][] pixels = new int[2][courier.width * courier.height];
			for (int i = 0; i < 2; i++) {
				((java.util.Vector<byte[]>) Host.get(courier, Courier.class, "steps")).set(0, new byte[] {(byte) pair[i], 0, 0, 1});
				// The clip is reset and the box painted black before each paint, so both captures
				// start from the same pixels and the first paint cannot show through in the
				// second.
				buffer.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
				buffer.setColor(0xff000000);
				buffer.fillRect(courier.x, courier.y, courier.width, courier.height);
				courier.paint(buffer);
				// A stride of courier.width copies exactly the courier's box, row by row.
				buffer.bitmap.getPixels(pixels[i], 0, courier.width, courier.x, courier.y, courier.width, courier.height);
			}
			assertTrue("codes " + pair[0] + " and " + pair[1], Arrays.equals(pixels[0], pixels[1]));
		}
	}

	/** A tile turned a quarter covers its height by its width at its offset, in each of modes 4 to 7. */
	@Test
	public void quarterTurnedTilesStayInTheirBox() throws Exception {
		startGame();
		ScreenBuffer buffer = (ScreenBuffer) Host.get(host.view, GameView.class, "backBuffer");
		// The tile is 8 wide and 4 high, so a quarter turn must cover 4 by 8. At offset 10,10 that
		// is x from 10 to 13 and y from 10 to 17.
		android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(8, 4, android.graphics.Bitmap.Config.ARGB_8888);
		tile.eraseColor(0xffff0000);
		TileSheet sheet = new TileSheet(tile);
		int[] pixels = new int[40 * 40];
		for (int mode = 4; mode < 8; mode++) {
			buffer.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			buffer.setColor(0xff000000);
			buffer.fillRect(0, 0, 40, 40);
			sheet.mode = mode;
			sheet.setOffset(10, 10);
			sheet.draw(buffer);
			buffer.bitmap.getPixels(pixels, 0, 40, 0, 0, 40, 40);
			for (int i = 0; i < pixels.length; i++) {
				int x = i % 40, y = i / 40;
				// Every pixel of the 40 by 40 area is checked: it is red exactly when it lies
				// inside the box, so drawing outside the box fails the test too.
				assertEquals("mode " + mode + " at " + x + "," + y, x >= 10 && x < 14 && y >= 10 && y < 18, pixels[i] == 0xffff0000);
			}
		}
	}

	/** A sprite set to swing after blinking swings over three pixels like a fresh one. */
	@Test
	public void aSwingAfterABlinkStaysWithinThreePixels() throws Exception {
		startGame();
		AnimatedSprite sprite = new AnimatedSprite(GameView.getDrawable(GameView.scrollButtonsImage), 0);
		sprite.setState((byte) 3);
		sprite.update();
		sprite.setState((byte) 1);
		// Both bounds start at 0, so position 0 is counted in the spread.
		int min = 0, max = 0;
		// Twenty updates are sampled, and the spread max - min must come to exactly 3.
		for (int i = 0; i < 20; i++) {
			sprite.update();
			min = Math.min(min, sprite.x);
			max = Math.max(max, sprite.x);
		}
		assertEquals(3, max - min);
	}

	@Test
	public void wrapTextBreaksAtTheWidthAtNewlinesAndInsideLongWords() throws Exception {
		startGame();
		FontRenderer font = GameView.getFontRenderer(GameView.fontPrimary);
		// The widths below are whole multiples of one glyph's draw width. "abcd efghi" counts 10
		// glyphs, space included.
		int w = font.font.getDrawWidth();
		// a total equal to maxWidth already wraps; one glyph more keeps the line
		assertEquals(Arrays.asList("abcd", "efghi"), font.wrapText("abcd efghi", 10 * w));
		assertEquals(Arrays.asList("abcd efghi"), font.wrapText("abcd efghi", 11 * w));
		// '\n' forces a break, '\r' and '\t' are dropped, spaces in a row are kept
		assertEquals(Arrays.asList("ab", "cd"), font.wrapText("ab\ncd", 20 * w));
		assertEquals(Arrays.asList("abc"), font.wrapText("a\tb\rc", 20 * w));
		assertEquals(Arrays.asList("a  b"), font.wrapText("a  b", 20 * w));
		// a word wider than maxWidth is cut; a word that fills the width makes no blank line
		assertEquals(Arrays.asList("abc", "def", "gh"), font.wrapText("abcdefgh", 3 * w));
		assertEquals(Arrays.asList("abcde"), font.wrapText("abcde", 5 * w));
		// Empty text gives no lines at all, not a single empty line.
		assertTrue(font.wrapText("", 10 * w).isEmpty());
	}

	@Test
	public void clipToIntersectsAndNeverGoesNegative() {
		// Left = max(0, 5) = 5 and right = min(10, 25) = 10, so the width is 5; the vertical case
		// works the same way.
		assertBounds(5, 5, 5, 5, new Bounds(0, 0, 10, 10), 5, 5, 20, 20);
		assertBounds(2, 3, 4, 5, new Bounds(2, 3, 4, 5), 0, 0, 100, 100);
		// Bounds larger than the area shrink to the area itself.
		assertBounds(5, 5, 20, 20, new Bounds(-10, -10, 100, 100), 5, 5, 20, 20);
		// no overlap: zero size on the nearest edge of the area
		assertBounds(20, 20, 0, 0, new Bounds(50, 50, 10, 10), 0, 0, 20, 20);
		assertBounds(10, 10, 0, 0, new Bounds(0, 0, 5, 5), 10, 10, 20, 20);
	}

	@Test
	public void highScoresStayDescendingAndATieRanksTheNewScoreFirst() throws Exception {
		startGame();
		// Each entry is {name, score}. The start order is not sorted (300 comes before 500), so
		// the sort can be seen.
		Object[] list = new Object[10];
		int[] start = {300, 500, 300, 100, 90, 80, 70, 60, 50, 40};
		for (int i = 0; i < list.length; i++) {
			list[i] = new Object[] {"P" + i, start[i]};
		}
		setField(host.view, "highScores", list);
		// The score file only exists if insertHighScore saved, which tells the two cases apart.
		File file = new File(host.activity.getFilesDir(), "kebabdeluxescore");

		// below every entry: the list is only sorted, nothing is inserted or saved
		setField(null, "score", 10);
		invoke(host.view, "insertHighScore", "LOW");
		// P0 stays ahead of P2 among the equal 300s, so the sort keeps the order of equal scores.
		assertEquals(Arrays.asList("P1 500", "P0 300", "P2 300", "P3 100", "P4 90", "P5 80", "P6 70", "P7 60", "P8 50", "P9 40"), entries(list));
		assertFalse(file.exists());

		// a tie goes in front of the equal scores, the last entry falls off, the list is saved
		setField(null, "score", 300);
		invoke(host.view, "insertHighScore", "NEW");
		// NEW comes before P0 and P2, and P9 (40) drops off the end of the ten entries.
		assertEquals(Arrays.asList("P1 500", "NEW 300", "P0 300", "P2 300", "P3 100", "P4 90", "P5 80", "P6 70", "P7 60", "P8 50"), entries(list));
		assertTrue(file.exists());
	}

	@Test
	public void saveLayoutRestoresEveryField() throws Exception {
		startGame();
		// fill(0) gives one set of values, which progress() snapshots before the save. fill(1)
		// then overwrites every field, and the load must bring the snapshot back. A field missing
		// from the layout would keep its fill(1) value.
		fill(0);
		List<Object> saved = progress();
		invoke(host.view, "saveProgress");
		// The file length fixes the layout: a field added to or dropped from the save changes it.
		assertEquals(138, new File(host.activity.getFilesDir(), "kebabdeluxesave").length());
		fill(1);
		// This proves that fill(1) really changed the fields, so the final equality means
		// something.
		assertFalse(saved.equals(progress()));
		invoke(host.view, "loadProgress");
		assertEquals(saved, progress());
	}

	@Test
	public void onlyTypeZeroCellsInStatesZeroTwoThreeAreWalkable() {
		for (byte type = 0; type <= 1; type++) {
			Cell cell = new Cell(type, 0, 0, (short) 0);
			for (byte state = 0; state <= 5; state++) {
				cell.state = state;
				assertEquals("type " + type + " state " + state, type == 0 && (state == 0 || state == 2 || state == 3), cell.isWalkable());
			}
		}
	}

	@Test
	public void nextOpponentIsTheFirstNotYetBeaten() {
		Level level = new Level((short) 0, 0, 0);
		level.avatars = new Slot[] {new Slot((byte) 0, 0), new Slot((byte) 1, 0), new Slot((byte) 2, 0)};
		assertSame(level.avatars[0], level.findNextOpponent());
		level.avatars[0].beaten = true;
		level.avatars[2].beaten = true;
		assertSame(level.avatars[1], level.findNextOpponent());
		level.avatars[1].beaten = true;
		assertNull(level.findNextOpponent());
	}

	private static void assertBounds(int left, int top, int width, int height, Bounds bounds, int x, int y, int w, int h) {
		bounds.clipTo(x, y, w, h);
		assertEquals(Arrays.asList(left, top, width, height), Arrays.asList(bounds.left, bounds.top, bounds.width, bounds.height));
	}

	private static List<String> entries(Object[] list) {
		List<String> entries = new ArrayList<>();
		for (Object entry : list) {
			entries.add(((Object[]) entry)[0] + " " + ((Object[]) entry)[1]);
		}
		return entries;
	}

	/** Gives every saved field its own value; salt 1 changes every one of them. */
	private static void fill(int salt) throws Exception {
		// n counts up through the fields in save order, so each field gets a value of its own.
		int n = 0;
		for (Level level : GameView.levels) {
			level.locked = flag(n++, salt);
			for (Cell cell : level.cells) {
				// Adding 50 before the byte cast gives a different byte for every n, since 50 is
				// not a multiple of 256; the 1000 added for the shorts works the same way.
				cell.state = (byte) (n++ + 50 * salt);
				cell.visible = flag(n++, salt);
			}
			for (Slot avatar : level.avatars) {
				avatar.beaten = flag(n++, salt);
			}
		}
		GameView.currentLevel = (short) (n++ + 1000 * salt);
		GameView.currentSlot = (short) (n++ + 1000 * salt);
		GameView.money = 70000 + n++ + salt;
		GameView.reputation = 80000 + n++ + salt;
		setField(null, "score", 90000 + n++ + salt);
		for (ItemType upgrade : GameView.upgrades) {
			upgrade.level = (byte) (n++ + 50 * salt);
		}
		GameView.mapTutorial = flag(n++, salt);
		setField(null, "hintsOn", flag(n++, salt));
		GameView.shopTutorial = flag(n++, salt);
		GameView.workTutorial = flag(n++, salt);
		GameView.fightTutorial = flag(n++, salt);
	}

	/** Thue-Morse parity: neighbouring flags differ in no fixed rhythm. */
	private static boolean flag(int n, int salt) {
		// The salt flips the parity, so every flag changes between fill(0) and fill(1). For n = 3
		// the bit count is 2, which gives true with salt 0 and false with salt 1.
		return (Integer.bitCount(n) + salt) % 2 == 0;
	}

	/** Every saved field, in save order. */
	private static List<Object> progress() {
		// The order must match fill and the save. The list is compared with equals on boxed
		// values, so each value keeps its field's type (Byte, Short, Boolean, Integer).
		List<Object> values = new ArrayList<>();
		for (Level level : GameView.levels) {
			values.add(level.locked);
			for (Cell cell : level.cells) {
				Collections.addAll(values, cell.state, cell.visible);
			}
			for (Slot avatar : level.avatars) {
				values.add(avatar.beaten);
			}
		}
		Collections.addAll(values, GameView.currentLevel, GameView.currentSlot, GameView.money, GameView.reputation, Host.get(null, GameView.class, "score"));
		for (ItemType upgrade : GameView.upgrades) {
			values.add(upgrade.level);
		}
		Collections.addAll(values, GameView.mapTutorial, Host.get(null, GameView.class, "hintsOn"), GameView.shopTutorial, GameView.workTutorial, GameView.fightTutorial);
		return values;
	}

	private static void setField(Object owner, String name, Object value) throws Exception {
		// Always looks in GameView's own declared fields; an owner of null addresses a static
		// field.
		Field field = GameView.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	private static void invoke(Object owner, String name, String... argument) throws Exception {
		// Chooses between the no-argument and the single-String overload by the number of
		// arguments. The cast passes the varargs array as the argument list, so an empty array
		// means a call with no arguments.
		Method method = argument.length == 0 ? GameView.class.getDeclaredMethod(name) : GameView.class.getDeclaredMethod(name, String.class);
		method.setAccessible(true);
		method.invoke(owner, (Object[]) argument);
	}
}
