/*
 * Checks New game from the main menu. Without a save it starts at once and resets the progress
 * held in GameView's statics; over a save it first asks a question only the softkeys answer.
 * Earlier progress is planted by writing the statics directly, and assertProgressIsNew checks
 * every level, cell, rival and upgrade against their new-game values.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 6: a new game resets the progress and opens the map; over a save it asks first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Without a save the first row starts at once: progress from before is reset, the map opens. */
	@Test
	public void newGameWithoutASaveResetsTheProgressAndOpensTheMap() {
		// The main menu opens with text 5 first, and text 4 is absent, since there is no save.
		host = new Host().start().input("fire", "7", "fire");
		assertEquals(Strings.get(5), Host.texts().get(0));
		assertFalse(Host.texts().contains(Strings.get(4)));
		// progress left from a game played before in this process
		GameView.money = 500;
		GameView.currentLevel = 1;
		GameView.upgrades[1].level = 3;
		GameView.levels[0].cells[1].state = 3;
		GameView.levels[0].cells[1].visible = true;
		GameView.levels[0].avatars[0].beaten = true;

		host.input("fire");
		assertTrue(Host.texts().contains(Strings.get(100)));
		assertProgressIsNew();
		assertFalse(save().exists());
	}

	/** Over a save, New game asks: fire is no answer, no keeps the save, yes starts afresh. */
	@Test
	public void newGameOverASaveAsksFirst() {
		host = new Host().start().input("fire", "7", "fire", "fire", "fire", "fire", "fire", "fire", "fire");
		tapShop();
		// A money value of 77 lets the test show later that no kept the progress in memory.
		GameView.money = 77;
		// Out of the shop (which saves), 8 opens the game menu, and its second row returns to the
		// main menu.
		host.input("fire", "8", "8", "down", "fire");
		assertTrue(save().exists());
		assertEquals(Arrays.asList(Strings.get(4), Strings.get(5)), Host.texts().subList(0, 2));

		// The second row, text 5, is New game; over a save it shows question 21.
		host.input("down", "fire");
		assertEquals(Arrays.asList(Strings.get(21)), Host.texts());
		// Fire and the arrows leave the question showing.
		host.input("fire", "up", "down");
		assertEquals(Arrays.asList(Strings.get(21)), Host.texts());
		host.input("8");
		assertEquals(Strings.get(4), Host.texts().get(0));
		assertTrue(save().exists());
		assertEquals(77, GameView.money);
		assertFalse(GameView.levels[0].locked);

		// Fire runs the still-selected New game row, and 7 answers yes.
		host.input("fire", "7");
		assertTrue(Host.texts().contains(Strings.get(100)));
		assertProgressIsNew();
		assertFalse(save().exists());
	}

	private static void assertProgressIsNew() {
		for (Level level : GameView.levels) {
			assertTrue(level.locked);
			for (Cell cell : level.cells) {
				assertEquals(0, cell.state);
				assertFalse(cell.visible);
			}
			for (Slot avatar : level.avatars) {
				assertFalse(avatar.beaten);
			}
		}
		for (ItemType upgrade : GameView.upgrades) {
			assertEquals(0, upgrade.level);
		}
		assertEquals(10, GameView.money);
		assertEquals(100, GameView.reputation);
		// score is private, so it is read by reflection; the boxed 0 equals the field only because
		// the field is an int.
		assertEquals(0, Host.get(null, GameView.class, "score"));
		assertEquals(0, GameView.currentLevel);
		assertEquals(2, GameView.currentSlot);
	}

	private File save() {
		return new File(host.activity.getFilesDir(), "kebabdeluxesave");
	}

	/** Taps the shop's marker on the map. */
	private void tapShop() {
		GameMenuScreen map = null;
		// The last map found wins; with none, map stays null and Host.get throws
		// NullPointerException.
		for (Object widget : GameView.stage.widgets) {
			if (widget instanceof GameMenuScreen) {
				map = (GameMenuScreen) widget;
			}
		}
		Sprite marker = ((Sprite[][]) Host.get(map, GameMenuScreen.class, "cellSprites"))[0][0];
		host.input((marker.getX() + marker.getWidth() / 2) + "," + (marker.getY() + marker.getHeight() / 2));
	}
}
