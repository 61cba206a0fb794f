package de.dordalix.kebabdeluxe;

/**
 * Button that switches between two visual states.
 * Swaps frame/mode when toggled on/off.
 */
public final class ToggleButton extends AnimatedSprite {

	private boolean toggled;

	// Toggle-on state uses different sprite frame/mode than default
	private int onFrame = 4;
	private int onMode = 0;

	// Command to send when toggling ON (stored in this widget)
	private Event onCommand;

	public ToggleButton(TileSheet anim, int x, int y, int w, int h,
	                    Event offCmd, Event onCmd, boolean initialState) {
		// The inherited frame and mode draw the off state.
		super(anim, 8, 0);
		this.command = offCmd;
		this.onCommand = onCmd;
		this.toggled = initialState;
	}

	@Override
	public final void paint(ScreenBuffer buffer) {
		if(toggled) {
			// The on state always draws tile 4 in mode 0.
			model.setIndex(onFrame);
			model.mode = onMode;
			model.setOffset(x, y);
			model.draw(buffer);
		}
		else {
			model.setIndex(frame);
			model.mode = mode;
			model.setOffset(x, y);
			model.draw(buffer);
		}
	}

	@Override
	final void clear() {
		super.clear();
		onCommand = null;
	}

	@Override
	final void onFire() {
		// The flag flips before posting, so the posted command matches the new state: onCmd when
		// turned on, offCmd when turned off.
		toggled = !toggled;
		GameView.postEvent(toggled ? onCommand : command);
		repaint();
	}
}
