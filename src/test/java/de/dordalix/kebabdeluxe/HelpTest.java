/*
 * Checks paging on the help and credits screens opened from the main menu, with each page's title
 * in text 1 reading page/total, using keys and taps on the arrow buttons. mainMenu writes a
 * settings file before start, so the startup question and the splash pass with fixed inputs.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: help and credits page by left/right and the arrow buttons; back returns to the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {
	private static final List<String> MAIN_MENU = Arrays.asList("New game", "Options", "Credits", "Help", "High scores", "Exit");

	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void helpPagesByKeysAndArrowsAndBackReturns() throws Exception {
		// Three downs reach Help, the fourth entry of MAIN_MENU.
		host = mainMenu().input("down", "down", "down", "fire");
		List<String> first = Host.texts();
		assertEquals("Help 1/2", first.get(1));

		host.input("right");
		List<String> second = Host.texts();
		assertEquals("Help 2/2", second.get(1));
		assertNotEquals(first.get(0), second.get(0));

		// past the last page, right stays on it
		host.input("right", "left");
		assertEquals(first, Host.texts());

		// the arrow buttons: next, then previous
		host.input("303,266");
		assertEquals(second, Host.texts());
		host.input("17,266");
		assertEquals(first, Host.texts());

		host.input("8");
		assertEquals(MAIN_MENU, Host.texts());
	}

	@Test
	public void creditsShowTheirPageAndBackReturns() throws Exception {
		// Two downs reach Credits.
		host = mainMenu().input("down", "down", "fire");
		List<String> credits = Host.texts();
		assertEquals("Credits 1/1", credits.get(1));

		// one page: neither key nor arrow turns it
		host.input("right", "303,266", "left");
		assertEquals(credits, Host.texts());

		host.input("8");
		assertEquals(MAIN_MENU, Host.texts());
	}

	/** Starts with a settings file (English, sound off), answers no and passes the splash. */
	private static Host mainMenu() throws Exception {
		Host host = new Host();
		// The file must exist before start, so it is written into the activity's files directory
		// first.
		Files.write(new File(host.activity.getFilesDir(), "kebabconf").toPath(), new byte[] {0, 0});
		return host.start().input("8", "fire");
	}
}
