/*
 * Checks the language choice: a first start lists five languages, a choice is written to the first
 * byte of kebabconf and still holds after a new Host, and a choice made from the options brings
 * the options back translated.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the first start asks for the language, and every text after a choice is in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void firstStartShowsTheFiveLanguages() {
		host = new Host().start();
		assertEquals(Arrays.asList("English", "Deutsch", "Français", "Español", "Italiano"), Host.texts());
	}

	@Test
	public void aFirstChoiceIsStoredAndKeptAfterARestart() throws Exception {
		// The second row is chosen; what follows is already the sound question, in German.
		host = new Host().start().input("down", "fire");
		assertEquals(Arrays.asList("Mit Ton spielen?"), Host.texts());
		byte[] settings = Files.readAllBytes(new File(host.activity.getFilesDir(), "kebabconf").toPath());
		assertEquals(2, settings[0]);
		host.stop();
		// The new Host restores statics, but the files directory still holds kebabconf, so the
		// language question is skipped.
		host = new Host().start();
		assertEquals(Arrays.asList("Mit Ton spielen?"), Host.texts());
	}

	@Test
	public void aLanguageFromTheOptionsComesBackToTheOptionsInIt() {
		host = new Host().start().input("fire", "8", "fire", "down", "fire", "down", "fire");
		host.input("down", "down", "down", "down", "fire");
		assertEquals(Arrays.asList("Audio", "Lingua"), Host.texts());
		// From the fifth row two ups reach the third, and the options return in French.
		host.input("fire", "up", "up", "fire");
		assertEquals(Arrays.asList("Son", "Langue"), Host.texts());
	}
}
