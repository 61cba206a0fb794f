/*
 * Plays the shop through Host input and checks what the player would read. shown() collects the
 * visible text boxes on the stage. item() and buyLabel() turn private widgets of the ShopScreen
 * into tap coordinates. Money and upgrade levels are set and read directly as GameView statics.
 * play() adds a settle after each input, because a softkey acts a frame later.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 9: the shop (message 43, ShopScreen). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void newGameShopShowsItsTutorialOnceSellsItemsAndReturnsToTheMap() {
		host = new Host().start();
		// English, sound on, splash, New game, the five steps of the map tutorial, up to slot 0
		play("fire", "7", "fire", "fire", "fire", "fire", "fire", "fire", "fire", "up", "up");
		assertTrue(shown().contains("Shop"));
		// 80 pays for the $10 and the $20 items but then leaves too little for the $60 oil drop.
		GameView.money = 80;

		play("7");
		assertTrue(shown().toString(), shown().stream().anyMatch(t -> t.startsWith("Welcome to the shop!")));
		// This "7" dismisses the tutorial; the money text is then listed first, ahead of the grid.
		play("7");
		List<String> grid = Arrays.asList("Long kebab skewer ($10)", "Small fridge ($50)", "Oil drop ($60)", "Hot pepper ($20)");
		assertEquals(with("$80", grid), shown());

		play(item(0));
		assertTrue(shown().toString(), shown().contains("Long kebab skewer Adds 3 to your meat bar. ($10) Level 0"));
		// The purchase: 80 - 10 = 70, and upgrade 0 goes from level 0 to 1.
		play("7");
		assertEquals(70, GameView.money);
		assertEquals(1, GameView.upgrades[0].level);
		assertEquals(Arrays.asList("$70", "Long kebab skewer Adds 3 to your meat bar. ($10) Level 1", "Buy"), shown());

		// the second purchase through the Buy text
		play("8");
		play(item(3));
		play(buyLabel());
		assertEquals(50, GameView.money);
		// Grid icon 3 is upgrade 7, so icon positions and upgrade indexes differ here. 70 - 20 =
		// 50.
		assertEquals(1, GameView.upgrades[7].level);
		assertEquals(Arrays.asList("$50", "Hot pepper Takes 6 from your rival's tomato bar. ($20) Level 1", "Buy"), shown());

		// too little money: $50 for the oil drop at $60
		play("8");
		play(item(2), "7");
		assertEquals(50, GameView.money);
		assertEquals(0, GameView.upgrades[6].level);
		assertEquals(Arrays.asList("$50", "Oil drop Adds 3 to all your bars. ($60) Level 0", "Buy"), shown());

		// The first "8" leaves the item info, the second leaves the shop for the map menu.
		play("8", "8");
		assertTrue(GameView.stage.fireTarget instanceof GameMenuScreen);
		assertTrue(shown().contains("Shop"));

		// the tutorial does not come again
		play("7");
		assertEquals(with("$50", grid), shown());
	}

	/** Prices and levels kept in bytes: a price of 140, and the upgrade level capped at 127. */
	@Test
	public void shopSellsAt140AndStopsAtLevel127() {
		host = new Host().start();
		play("fire", "7", "fire");
		GameView.money = 200;
		// 127 is the largest value a byte holds.
		GameView.upgrades[17].level = 127;
		openShop((short) 4);
		assertTrue(shown().toString(), shown().contains("Full night lights ($140)"));
		assertTrue(shown().toString(), shown().contains("Balsamic vinegar ($140)"));

		play(item(5));
		assertTrue(shown().toString(), shown().stream().anyMatch(t -> t.startsWith("Full night lights") && t.endsWith("($140) Level 0")));
		play("7");
		// 200 - 140 = 60. On this level, icon 5 matches upgrade 5.
		assertEquals(60, GameView.money);
		assertEquals(1, GameView.upgrades[5].level);
		assertTrue(shown().toString(), shown().contains("$60"));

		// enough money, but the level is at its cap
		play("8");
		play(item(17), "7");
		assertEquals(60, GameView.money);
		assertEquals(127, GameView.upgrades[17].level);

		// less than 140
		play("8");
		play(item(16), "7");
		assertEquals(60, GameView.money);
		assertEquals(0, GameView.upgrades[16].level);
		assertTrue(shown().toString(), shown().contains("$60"));
	}

	/** The arrow keys step through the grid: one item left and right, one row up and down. */
	@Test
	public void arrowKeysSelectAnyItemWithinTheGrid() {
		host = new Host().start();
		play("fire", "7", "fire");
		openShop((short) 1);
		// With cols columns in row order, right then down from item 0 lands on index cols + 1.
		int cols = GameView.getIntResource("shop_cols");
		ItemType item = GameView.levels[1].items[cols + 1];
		play("right", "down", "fire");
		assertTrue(shown().toString(), shown().stream().anyMatch(t -> t.startsWith(item.getLabel()) && t.endsWith("($" + item.price + ") Level 0")));

		// level 0 has one row: down keeps the selection
		play("8");
		openShop((short) 0);
		// Right still moves to item 1, while down keeps the selection, as the Javadoc notes.
		play("right", "down", "fire");
		assertTrue(shown().toString(), shown().stream().anyMatch(t -> t.startsWith(GameView.levels[0].items[1].getLabel())));
	}

	/** Opens the map of the given level on its shop slot, then enters the shop. */
	private void openShop(short level) {
		GameView.currentLevel = level;
		GameView.currentSlot = 0;
		// The level is unlocked and cell 0, the slot set just above, made visible before the map
		// is opened.
		GameView.levels[level].locked = false;
		GameView.levels[level].cells[0].visible = true;
		GameView.postEvent(new Event((short) 41));
		// The loop handles the posted event before "7" enters the shop.
		host.settle();
		play("7");
	}

	/** Each word as Host.input, then one more settle: a softkey message acts a frame later. */
	private void play(String... words) {
		for (String word : words) {
			// input returns the host, so the extra settle is chained onto the same object.
			host.input(word).settle();
		}
	}

	private static List<String> with(String first, List<String> rest) {
		List<String> list = new ArrayList<>();
		list.add(first);
		list.addAll(rest);
		return list;
	}

	/** The visible texts placed on the stage itself, lines joined by single spaces. */
	private static List<String> shown() {
		List<String> texts = new ArrayList<>();
		// Iterates a snapshot from toArray, not the Vector itself.
		for (Object widget : GameView.stage.widgets.toArray()) {
			if ((widget instanceof TextBox || widget instanceof PagedTextBox) && ((Widget) widget).isVisible()) {
				// lines is read from the widget's runtime class, so it must be declared on TextBox
				// or PagedTextBox themselves.
				Vector<?> lines = (Vector<?>) Host.get(widget, widget.getClass(), "lines");
				// Collapsing whitespace makes the comparison ignore where the text box wrapped.
				texts.add(String.join(" ", lines.toArray(new String[0])).replaceAll("\\s+", " ").trim());
			}
		}
		return texts;
	}

	private static ShopScreen shop() {
		for (Object widget : GameView.stage.widgets.toArray()) {
			if (widget instanceof ShopScreen) {
				return (ShopScreen) widget;
			}
		}
		throw new AssertionError("no shop on the stage");
	}

	/** A tap on the centre of the shop's icon i. */
	private static String item(int i) {
		// itemIcons is private and indexed like the shop's grid.
		return centre(((Sprite[]) Host.get(shop(), ShopScreen.class, "itemIcons"))[i]);
	}

	/** A tap on the Buy text of the item info. */
	private static String buyLabel() {
		return centre((Widget) Host.get(shop(), ShopScreen.class, "closeLabel"));
	}

	private static String centre(Widget widget) {
		// An "x,y" string is what Host.input treats as a tap; integer division rounds the centre
		// down.
		return (widget.getX() + widget.getWidth() / 2) + "," + (widget.getY() + widget.getHeight() / 2);
	}
}
