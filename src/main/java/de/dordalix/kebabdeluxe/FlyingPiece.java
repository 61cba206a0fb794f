/*
 * Animates a value flying to one of the board's ingredient bars. The constructor centres the
 * widget on the start point and adds it to the stage. Each unpaused update advances a 16.16
 * fixed-point position for FLIGHT_TICKS ticks. The tick after that credits the bar, spawns a
 * Spark, and detaches and clears the piece. The static count holds pieces created but not yet
 * arrived.
 */
package de.dordalix.kebabdeluxe;

/**
 * Animated piece that flies from grid position to target bar.
 * Used to visually show ingredient collection.
 */
public final class FlyingPiece extends Widget {

	private static final int FLIGHT_TICKS = 10;
	private static final int FADE_TICKS = 3;

	private MinigameBoard owner;
	private TileSheet image;

	private byte kind;
	private byte player;
	private short value;

	private int posX;
	private int posY;
	private int stepX;
	private int stepY;

	private byte frame;

	public static byte count;

	public FlyingPiece(byte kind, byte player, int value, int startX, int startY, int endX, int endY, MinigameBoard board) {
		this.kind = kind;
		this.value = (short) value;
		this.player = player;
		this.owner = board;

		image = GameView.getDrawable(GameView.flashImage);
		width = image.getDrawWidth();
		height = image.getDrawHeight();

		x = startX - width / 2;
		y = startY - height / 2;
		posX = x << 16;
		posY = y << 16;

		// Per-tick step in 16.16 fixed point: from 0 to 100 it is 655360, which is ten pixels a
		// tick.
		stepX = ((endX << 16) - (startX << 16)) / FLIGHT_TICKS;
		stepY = ((endY << 16) - (startY << 16)) / FLIGHT_TICKS;

		// A negative start frame holds the piece still and undrawn for a random number of ticks.
		frame = (byte) -GameView.nextRandom(FADE_TICKS + 2);
		count++;

		GameView.stage.appendWidget(this);
	}

	@Override
	final void update() {
		if (MinigameBoard.paused)
			return;

		if (frame >= 0 && frame < FLIGHT_TICKS) {
			posX += stepX;
			posY += stepY;
			setPosition(posX >> 16, posY >> 16);
		}
		else if (frame == FLIGHT_TICKS) {
			// On arrival the value goes to the bar. Score counts gains on player 0 and losses on
			// player 1.
			owner.ingredientBars[player][kind].addValue(value);

			if (player == 0 && value > 0 || player == 1 && value < 0) {
				MinigameBoard.totalScore += Math.abs(value);
			}

			GameView.stage.detachWidget(this);

			if (value > 0) {
				new Spark(GameView.explosion9Sprite, x, y, width, height);
			}
			else {
				new Spark(GameView.explosion3Sprite, x, y, width, height);
			}

			clear();
			count--;
		}
		frame++;
	}

	@Override
	final void paint(ScreenBuffer buffer) {
		int clipX = buffer.clipBounds.left;
		int clipY = buffer.clipBounds.top;
		int clipW = buffer.getClipWidth();
		int clipH = buffer.getClipHeight();

		buffer.intersectClip(x, y, width, height);

		if (frame >= 0) {
			// The fade frame goes 0, 1, 2 and then holds. The sheet has FADE_TICKS tiles per kind,
			// so kind 2 at frame 5 draws tile 8.
			byte fadeFrame = (frame < FADE_TICKS ? frame : (byte) (FADE_TICKS - 1));
			image.setIndex(kind * FADE_TICKS + fadeFrame);
			image.mode = 0;
			image.setOffset(x, y);
			image.draw(buffer);
		}

		buffer.setClip(clipX, clipY, clipW, clipH);
	}

	@Override
	final void clear() {
		super.clear();
		image = null;
		owner = null;
	}
}
