/*
 * Checks the sound question. The answer is read back from the two bytes of the settings file
 * "kebabconf", and the music from the MediaPlayer of the sound player's first clip. Before each
 * test, every media source is given a 1000 ms duration so that Robolectric's MediaPlayer can
 * handle the game's tracks. One test starts from nothing; the other writes a settings file before
 * start, which takes the game straight to the sound question.
 */
package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 2: the sound question stores the choice and starts or stops the music, then the splash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
	private Host host;

	@Before
	public void media() {
		// MediaInfo(1000, 0) gives every source a duration of 1000 ms and no delay in preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void yesStoresSoundStartsMusicAndTheSplashOpensTheMainMenu() throws Exception {
		// The first fire answers the language menu with its default choice.
		host = new Host().start().input("fire");
		assertEquals(Collections.singletonList("Play with sound?"), Host.texts());

		// fire has no target on the question: nothing is chosen
		host.input("fire");
		assertEquals(Collections.singletonList("Play with sound?"), Host.texts());

		host.input("7");
		// The second byte records the answer (1 for yes, 0 for no). The first is the language,
		// which the second test shows kept from the file.
		assertArrayEquals(new byte[] {0, 1}, settings());
		assertTrue(musicPlaying());
		assertEquals(Collections.singletonList("Press to start"), Host.texts());

		host.input("fire");
		assertEquals(Arrays.asList("New game", "Options", "Credits", "Help", "High scores", "Exit"), Host.texts());
		assertTrue(musicPlaying());
	}

	@Test
	public void withSettingsTheGameOpensAtTheQuestionAndNoKeepsTheMenuSilent() throws Exception {
		host = new Host();
		// The file is written before start, so the game finds the settings at launch.
		Files.write(new File(host.activity.getFilesDir(), "kebabconf").toPath(), new byte[] {4, 1});
		host.start();
		assertEquals(Collections.singletonList(Strings.get(1)), Host.texts());

		// the right softkey, tapped, answers no; the language read from the file is kept
		host.input("300,470");
		assertArrayEquals(new byte[] {4, 0}, settings());
		assertFalse(musicPlaying());
		assertEquals(Collections.singletonList(Strings.get(0)), Host.texts());

		// A tap in the middle of the screen leaves the splash; the main menu shows six texts.
		host.input("160,240");
		assertEquals(6, Host.texts().size());
		assertFalse(musicPlaying());
	}

	private byte[] settings() throws Exception {
		return Files.readAllBytes(new File(host.activity.getFilesDir(), "kebabconf").toPath());
	}

	/** The looping track (slot 0) as a player hears it: its MediaPlayer is playing. */
	private static boolean musicPlaying() {
		SoundClip clip = ((SoundClip[]) Host.get(GameView.musicPlayer, SoundPlayer.class, "players"))[0];
		// A clip that has no player yet counts as silent.
		return clip.player != null && clip.player.isPlaying();
	}
}
