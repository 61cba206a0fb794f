/*
 * Runs the main menu from a prepared settings file: rows are stepped by arrows and run by fire,
 * softkey 7 or a tap; Exit asks first, and yes ends the game loop and finishes the Activity.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 3: the main menu runs its rows by fire, the left softkey or a tap, and asks before exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
	private static final List<String> MAIN_MENU = Arrays.asList("New game", "Options", "Credits", "Help", "High scores", "Exit");

	private Host host;

	@Before
	public void media() {
		// Every media source gets a 1000 ms length and no preparation delay, so the game's music
		// can play under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void rowsStepAndRunByFireSoftkeyAndTap() throws Exception {
		host = mainMenu();
		assertEquals(MAIN_MENU, Host.texts());

		host.input("down", "down", "fire");
		// After Credits runs, the last text is its page counter.
		assertEquals("Credits 1/1", last(Host.texts()));

		// 8 leaves Credits, up moves from Credits to Options, and 7 runs it.
		host.input("8", "up", "7");
		assertEquals(Arrays.asList("Sound", "Language"), Host.texts());

		// a tap beside the rows runs nothing; a tap on the Help row runs it
		host.input("8", "160,60");
		assertEquals(MAIN_MENU, Host.texts());
		host.input("120,258");
		assertEquals("Help 1/2", last(Host.texts()));
	}

	@Test
	public void exitAsksNoReturnsAndYesFinishesTheActivity() throws Exception {
		host = mainMenu();
		host.input("8");
		assertEquals(Collections.singletonList("Do you really want to quit?"), Host.texts());

		host.input("8");
		assertEquals(MAIN_MENU, Host.texts());

		// up from the first row wraps to Exit, whose question is answered yes by the left softkey
		host.input("up", "fire");
		assertEquals(Collections.singletonList("Do you really want to quit?"), Host.texts());
		assertTrue(GameView.musicPlayer.isPlaying(0));
		// Posted directly instead of through input; the loop is expected to end itself, so the
		// test joins it for up to 5 s and idles the main looper before checking the Activity.
		GameView.postEvent(new Event((short) 7));
		Thread loop = (Thread) Host.get(host.view, GameView.class, "gameThread");
		loop.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loop.isAlive());
		assertTrue(host.activity.isFinishing());
		assertFalse(GameView.musicPlayer.isPlaying(0));
	}

	/** Starts with a settings file (English, sound on), answers yes and passes the splash. */
	private static Host mainMenu() throws Exception {
		Host host = new Host();
		// The file is written after new Host() has built the Activity but before start, into the
		// files directory the game reads; the first start then skips the language question.
		Files.write(new File(host.activity.getFilesDir(), "kebabconf").toPath(), new byte[] {0, 1});
		return host.start().input("7", "fire");
	}

	private static String last(List<String> texts) {
		// Throws on an empty list.
		return texts.get(texts.size() - 1);
	}
}
