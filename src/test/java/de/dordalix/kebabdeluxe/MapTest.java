/*
 * Checks the map screen that a new game opens. Its intro moves through its texts with fire and
 * ignores other input; after it, arrows step the slots with wrap, 7 or a tap on a marker enters
 * one, and 8 opens a game menu. The helpers find the map on the stage and read its private label,
 * markers, buttons and menu by reflection, so tests can check state beyond the shown texts.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 7: the map (GameMenuScreen), its intro tutorial, its slots and its game menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** A new game walks the intro, then slots step and are entered: the shop, and by a tap a board. */
	@Test
	public void newGameWalksTheIntroThenStepsAndEntersSlots() {
		host = newGame();
		assertTrue(Host.texts().contains(Strings.get(100)));
		// The intro begins with level 0 still locked; its first fire unlocks it.
		assertTrue(GameView.levels[0].locked);

		host.input("fire");
		assertFalse(GameView.levels[0].locked);
		for (Cell cell : GameView.levels[0].cells) {
			assertTrue(cell.visible);
		}
		assertEquals(1, GameView.levels[0].cells[0].state);
		Sprite[] districts = (Sprite[]) Host.get(map(), GameMenuScreen.class, "levelSprites");
		assertNull("level 0 in colour", districts[0].pixels);
		assertNotNull("level 1 grey", districts[1].pixels);
		host.input("fire");
		assertTrue(Host.texts().contains(Strings.get(101)));
		host.input("fire", "fire");
		assertTrue(Host.texts().toString().contains(Strings.get(102)));
		host.input("fire");
		assertEquals("Old factory", label());
		// No save file exists while the intro runs.
		assertFalse("no save while the intro runs", save().exists());

		host.input("down");
		assertEquals("Flea market", label());
		host.input("down");
		assertEquals("Shop", label());
		host.input("7");
		assertTrue(onStage(ShopScreen.class));

		// Fire and 8 leave the shop back to the map, and only now is the save file written.
		host.input("fire", "8");
		assertEquals("Shop", label());
		assertTrue("the map saves once level 0 is open", save().exists());

		tapSlot(0, 1);
		assertTrue(onStage(MinigameBoard.class));
		// The marker at [0][1] sets currentSlot to 1 and opens its board.
		assertEquals(1, GameView.currentSlot);
	}

	/**
	 * Keys and taps that are not the intro's own change nothing; the left softkey passes its scroll
	 * and a tap on it the hint.
	 */
	@Test
	public void theIntroIgnoresOtherKeysAndTaps() {
		host = newGame();
		host.input("down", "left", "8");
		tapSlot(0, 1);
		assertTrue(Host.texts().contains(Strings.get(100)));
		// currentSlot stays at 2, where newGame left it.
		assertEquals(2, GameView.currentSlot);
		assertFalse(menu().isVisible());
		assertTrue(onStage(GameMenuScreen.class));

		host.input("7", "up", "8");
		AnimatedSprite ok = (AnimatedSprite) Host.get(map(), GameMenuScreen.class, "leftButton");
		assertEquals(2, GameView.currentSlot);
		assertFalse(menu().isVisible());
		// The tap lands on the button's centre by integer halves: x 10 with width 31 taps x 25.
		host.input((ok.getX() + ok.getWidth() / 2) + "," + (ok.getY() + ok.getHeight() / 2));
		assertTrue(Host.texts().contains(Strings.get(101)));
	}

	/**
	 * Every arrow steps the slots and wraps, both after the intro and on a map opened again; a tap
	 * on a marker of a locked district is no slot.
	 */
	@Test
	public void arrowsStepTheSlotsAfterTheIntroAndOnAReopenedMap() {
		// Five fires walk the intro to its end.
		host = newGame().input("fire", "fire", "fire", "fire", "fire");
		host.input("right");
		assertEquals("Flea market", label());
		host.input("right", "left");
		assertEquals("Flea market", label());
		// Three ups from Flea market wrap round to Shop, and one more goes back to Flea market.
		host.input("up", "up", "up");
		assertEquals("Shop", label());
		host.input("up");
		assertEquals("Flea market", label());

		tapSlot(1, 1);
		assertEquals(3, GameView.currentSlot);
		assertTrue(onStage(GameMenuScreen.class));

		// Down to Shop, 7 into it, then fire and 8 out again, leaving a map opened anew.
		host.input("down", "7", "fire", "8");
		assertEquals("Shop", label());
		host.input("left");
		assertEquals("Flea market", label());
		host.input("right", "right");
		assertEquals("Bus stop", label());
		host.input("down");
		assertEquals("Old factory", label());
		host.input("up");
		assertEquals("Bus stop", label());
	}

	/** The right softkey opens the game menu: its keys step its rows, not the slots; back, main menu. */
	@Test
	public void theRightSoftkeyOpensTheGameMenu() {
		host = newGame().input("fire", "fire", "fire", "fire", "fire");
		host.input("8");
		assertTrue(menu().isVisible());
		host.input("down");
		assertEquals(2, GameView.currentSlot);
		// While the menu is open, down moves its selection to row 1, and currentSlot is unchanged.
		assertEquals(1, Host.get(menu(), MenuList.class, "selected"));
		host.input("up", "fire");
		assertFalse(menu().isVisible());
		host.input("down");
		assertEquals("Flea market", label());

		// The first 8 opens the menu and the second closes it, so arrows step the slots again.
		host.input("8", "8");
		assertFalse(menu().isVisible());
		host.input("down");
		assertEquals("Shop", label());

		// The menu's second row leaves the map for the main menu, which shows text 6.
		host.input("8", "down", "7");
		assertFalse(onStage(GameMenuScreen.class));
		assertTrue(Host.texts().contains(Strings.get(6)));
	}

	private Host newGame() {
		// The first language row is chosen, 7 answers the sound question yes, fire passes the
		// splash, and fire runs New game, which without a save opens the map.
		return new Host().start().input("fire", "7", "fire", "fire");
	}

	private File save() {
		return new File(host.activity.getFilesDir(), "kebabdeluxesave");
	}

	private static GameMenuScreen map() {
		// AssertionError rather than null when no map is on the stage.
		for (Object widget : GameView.stage.widgets) {
			if (widget instanceof GameMenuScreen) {
				return (GameMenuScreen) widget;
			}
		}
		throw new AssertionError("no map on the stage");
	}

	private static MenuList menu() {
		return (MenuList) Host.get(map(), GameMenuScreen.class, "menu");
	}

	private static boolean onStage(Class<?> type) {
		for (Object widget : GameView.stage.widgets) {
			if (type.isInstance(widget)) {
				return true;
			}
		}
		return false;
	}

	/** The slot text at the foot of the map. */
	private static String label() {
		TextBox label = (TextBox) Host.get(map(), GameMenuScreen.class, "infoLabel");
		// Reads the label's lines directly, whatever its visibility, unlike Host.texts.
		return String.join(" ", ((Vector<?>) Host.get(label, TextBox.class, "lines")).toArray(new String[0])).trim();
	}

	/** Taps the middle of a slot's marker. */
	private void tapSlot(int level, int slot) {
		// cellSprites is indexed [level][slot].
		Sprite marker = ((Sprite[][]) Host.get(map(), GameMenuScreen.class, "cellSprites"))[level][slot];
		host.input((marker.getX() + marker.getWidth() / 2) + "," + (marker.getY() + marker.getHeight() / 2));
	}
}
