package de.dordalix.kebabdeluxe;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the first start asks for the language. */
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
}
