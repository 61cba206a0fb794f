/*
 * Saves through a first Host, then starts a second Host and checks that Continue restores every
 * saved value and the map's markers. The first run sets progress fields directly as setup, taps
 * slot 0 on the map and keeps the save file's bytes. The second run compares the restored state
 * and the rewritten file against them.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 8: Continue loads the saved progress and shows the map as it was saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinueTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/**
	 * Progress saved by the map comes back after a restart: districts, slots, money and the rest,
	 * and the map it opens saves the same bytes again.
	 */
	@Test
	public void continueAfterARestartShowsTheMapAsSaved() throws Exception {
		// The same nine inputs that enterFight in FightBoardTest uses to start a new game and pass
		// the map intro.
		host = new Host().start().input("fire", "7", "fire", "fire", "fire", "fire", "fire", "fire", "fire");
		// progress as games on two slots would leave it
		GameView.levels[0].cells[1].state = 3;
		GameView.levels[0].cells[2].state = 1;
		GameView.levels[0].avatars[0].beaten = true;
		GameView.money = 345;
		GameView.reputation = 120;
		setScore(999);
		GameView.upgrades[3].level = 2;
		tapSlot(0);
		host.input("fire", "8");
		// The bytes are taken after the slot tap and the two inputs that follow it, as the state
		// the second run must reproduce.
		byte[] saved = Files.readAllBytes(save().toPath());
		host.stop();

		host = new Host().start().input("7", "fire");
		assertEquals(Strings.get(4), Host.texts().get(0));
		host.input("fire");
		assertFalse(Host.texts().contains(Strings.get(100)));
		assertEquals("Shop", label());
		assertFalse(GameView.levels[0].locked);
		for (int i = 1; i < GameView.levels.length; i++) {
			assertTrue(GameView.levels[i].locked);
			assertFalse(GameView.levels[i].cells[1].visible);
		}
		// Cells 0 and 3 are not touched by the setup, so their 1 and 0 are the new game's own
		// values. Frames are expected per cell rather than per state, since cells 0 and 2 share
		// state 1 but show frames 2 and 3.
		int[] states = {1, 3, 1, 0};
		int[] frames = {2, 1, 3, 0};
		Sprite[][] markers = (Sprite[][]) Host.get(map(), GameMenuScreen.class, "cellSprites");
		for (int i = 0; i < states.length; i++) {
			assertTrue(GameView.levels[0].cells[i].visible);
			assertEquals(states[i], GameView.levels[0].cells[i].state);
			assertEquals(frames[i], markers[0][i].frame);
		}
		assertFalse(markers[1][1].isVisible());
		assertTrue(GameView.levels[0].avatars[0].beaten);
		assertFalse(GameView.levels[0].avatars[1].beaten);
		assertEquals(345, GameView.money);
		assertEquals(120, GameView.reputation);
		assertEquals(999, Host.get(null, GameView.class, "score"));
		assertEquals(2, GameView.upgrades[3].level);
		assertArrayEquals(saved, Files.readAllBytes(save().toPath()));
	}

	private File save() {
		return new File(host.activity.getFilesDir(), "kebabdeluxesave");
	}

	private static void setScore(int score) throws Exception {
		// score is private to GameView, so it is written by reflection here and read back through
		// Host.get.
		Field field = GameView.class.getDeclaredField("score");
		field.setAccessible(true);
		field.setInt(null, score);
	}

	private static GameMenuScreen map() {
		for (Object widget : GameView.stage.widgets) {
			if (widget instanceof GameMenuScreen) {
				return (GameMenuScreen) widget;
			}
		}
		throw new AssertionError("no map on the stage");
	}

	/** The slot text at the foot of the map. */
	private static String label() {
		TextBox label = (TextBox) Host.get(map(), GameMenuScreen.class, "infoLabel");
		// The TextBox may wrap the label over several lines; joining them with spaces and trimming
		// compares the label as one string.
		return String.join(" ", ((java.util.Vector<?>) Host.get(label, TextBox.class, "lines")).toArray(new String[0])).trim();
	}

	/** Taps a slot's marker on level 0. */
	private void tapSlot(int slot) {
		Sprite marker = ((Sprite[][]) Host.get(map(), GameMenuScreen.class, "cellSprites"))[0][slot];
		// Taps the marker's centre, using integer halves of its size.
		host.input((marker.getX() + marker.getWidth() / 2) + "," + (marker.getY() + marker.getHeight() / 2));
	}
}
