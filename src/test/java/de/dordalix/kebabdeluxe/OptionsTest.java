/*
 * Checks the options reached from a prepared main menu. The sound row flips the second settings
 * byte and starts or stops the looping track; the language row stores a language in the first byte
 * and returns to the options translated. musicPlaying reads SoundPlayer's private players array,
 * so it sees the MediaPlayer itself and not a game flag.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 4: the options switch the sound and pick a language; back returns to the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
	private static final List<String> OPTIONS = Arrays.asList("Sound", "Language");

	private Host host;

	@Before
	public void media() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void soundToggleSwitchesMusicAndSettingsAndBackReturns() throws Exception {
		host = options();
		assertEquals(OPTIONS, Host.texts());
		assertTrue(musicPlaying());

		host.input("fire");
		// Fire on Sound writes sound off while the language byte stays 0.
		assertArrayEquals(new byte[] {0, 0}, settings());
		assertFalse(musicPlaying());

		// a tap on the toggle switches it back on
		host.input("92,162");
		assertArrayEquals(new byte[] {0, 1}, settings());
		assertTrue(musicPlaying());

		host.input("8");
		assertEquals(Arrays.asList("New game", "Options", "Credits", "Help", "High scores", "Exit"), Host.texts());
	}

	@Test
	public void languageRowStoresTheLanguageAndReturnsInIt() throws Exception {
		host = options();

		// leaving the language list by back keeps the language
		host.input("down", "fire");
		assertEquals(Arrays.asList("English", "Deutsch", "Français", "Español", "Italiano"), Host.texts());
		host.input("8");
		assertEquals(OPTIONS, Host.texts());

		// Down picks the second language; its byte becomes 2, the same value LanguageTest expects,
		// and the sound byte stays 1.
		host.input("fire", "down", "fire");
		assertArrayEquals(new byte[] {2, 1}, settings());
		assertEquals(2, GameView.language);
		List<String> texts = Host.texts();
		// Compared through Strings.get, so the check holds whatever the translation says;
		// assertNotEquals shows the language really changed.
		assertEquals(Arrays.asList(Strings.get(10), Strings.get(12)), texts);
		assertNotEquals(OPTIONS, texts);
	}

	/** Starts with a settings file (English, sound on), answers yes and opens the options. */
	private static Host options() throws Exception {
		Host host = new Host();
		Files.write(new File(host.activity.getFilesDir(), "kebabconf").toPath(), new byte[] {0, 1});
		// 7 and fire reach the main menu; down and fire run its second row.
		return host.start().input("7", "fire", "down", "fire");
	}

	private byte[] settings() throws Exception {
		return Files.readAllBytes(new File(host.activity.getFilesDir(), "kebabconf").toPath());
	}

	/** The looping track (slot 0) as a player hears it: its MediaPlayer is playing. */
	private static boolean musicPlaying() {
		SoundClip clip = ((SoundClip[]) Host.get(GameView.musicPlayer, SoundPlayer.class, "players"))[0];
		// A clip whose player is still null counts as not playing.
		return clip.player != null && clip.player.isPlaying();
	}
}
