/*
 * A full-screen widget that draws a background panel with a centred title label. It takes every
 * press and raises itself to the top of the stage on any command.
 */
package de.dordalix.kebabdeluxe;

public final class TitleScreen extends Widget {

	private BorderPanel background;
	private TextBox titleLabel;

	public TitleScreen() {
		width = GameView.lastWidth;
		height = GameView.lastHeight;
		// A fill of 0 is not negative, so the panel fills the screen; its default outline colour
		// is negative, so no border is drawn.
		background = new BorderPanel(0, 0, width, height, 0x00000000);
		titleLabel = new TextBox(Strings.get(22), width);
		titleLabel.setPosition(width / 2 - titleLabel.getWidth() / 2, height / 2 - titleLabel.getHeight() / 2);
	}

	@Override
	final void reset() {
	}

	@Override
	final boolean handlePress(int x, int y) {
		// Returns true for every press, whatever its position.
		return true;
	}

	@Override
	final void handleCommand(Event command) {
		GameView.stage.moveToTop(this);
	}

	@Override
	final void paint(ScreenBuffer g) {
		background.paint(g);
		titleLabel.paint(g);
	}
}
