package de.dordalix.kebabdeluxe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as its host would and plays the input given in -Dplay (see Host.input), then
 * writes the screen to -Dpng (target/screen.png) and prints the texts on the stage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		Host host = new Host().start();
		String input = System.getProperty("play", "").trim();
		if (!input.isEmpty()) {
			host.input(input.split("\\s+"));
		}
		host.savePicture(System.getProperty("png", "target/screen.png"));
		for (String text : Host.texts()) {
			System.out.println("| " + text);
		}
		host.stop();
	}
}
