/*
 * Models one grid pawn as a state machine driven by update: 0 idle, 1 looping the joker animation,
 * 2 sliding to a target, and 3 or 4 playing a match effect, after which it rests in 5. setState
 * does the entry work for each state. It also keeps the static movingCount and fadingCount in step
 * with pawns entering motion or a match effect, and update lowers them again when those end. While
 * MinigameBoard.paused is set nothing advances, and while tutorialOpen is set only the smoke puff
 * keeps animating.
 */
package de.dordalix.kebabdeluxe;

/**
 * Single game piece on the minigame grid.
 */
public final class Pawn extends Widget {

	byte kind;

	private static int moveSpeed = 0;

	/**
	 * Has one row per kind 0 to 10. Each row steps tiles 0 to 4 and back, holding each tile for
	 * two ticks over a 16-tick cycle.
	 */
	private static byte[][] frameTable = {
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1},
		{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1}
	};
	/**
	 * Indexed by timer values 1 to 7 in state 3. Index 0 is never read, because timer 0 only makes
	 * the effect visible.
	 */
	private static byte[] hitFrames = {8, 9, 10, 11, 4, 5, 6, 7};
	private static byte[] longMatchFrames = {0, 1, 2, 3, 4, 5, 6, 7};

	byte state;
	private byte timer;
	private byte frame;

	private short targetX;
	private short targetY;

	private Sprite effect;
	private Sprite smoke;
	private TileSheet sprite;

	public static byte movingCount;
	public static byte fadingCount;

	/**
	 * Kinds match when they are equal, when either is a joker (9 or 10), or when both are skulls
	 * (7 or 8). So 7 pairs with 8, and a joker pairs with anything.
	 */
	final boolean isCompatible(Pawn other) {
		return
			this.kind == other.kind ||
			this.isJoker() ||
			other.isJoker() ||
			this.isSkull() && other.isSkull();
	}

	public Pawn(byte kind) {
		this.kind = kind;
		sprite = GameView.getDrawable(GameView.pawnSprites[this.kind]);
		width = sprite.getDrawWidth();
		height = sprite.getDrawHeight();

		// Only the first pawn reads the speed resource. If it yields 0 the speed falls back to 5,
		// and that non-zero value also keeps later pawns from reading it again.
		if (moveSpeed == 0 && (moveSpeed = GameView.getIntResource("minigame_pawn_speed")) == 0) {
			moveSpeed = 5;
		}
	}

	/**
	 * Kinds 8 and 9 double the count and kind 10 triples it, so 4 pieces of kind 10 give 12.
	 */
	final int scaleByKind(int matchCount) {
		if (this.kind == 9) {
			return matchCount * 2;
		}
		if (this.kind == 10) {
			return matchCount * 3;
		}
		if (this.kind == 8) {
			return matchCount * 2;
		}
		return matchCount;
	}

	@Override
	final void update() {
		if (MinigameBoard.paused) {
			return;
		}

		if (smoke != null) {
			if (smoke.frame < 7) {
				smoke.setFrame(smoke.frame + 1);
			}
			else {
				GameView.stage.detachWidget(smoke);
				smoke.clear();
				smoke = null;
			}
		}

		if (MinigameBoard.tutorialOpen) {
			return;
		}

		switch(state) {
			case 0: {
				if (this.isJoker()) {
					state = 1;
				}
				break;
			}

			case 1: {
				if (++frame == frameTable[kind].length) {
					frame = 0;
				}
				repaint();
				break;
			}

			case 2: { // moving
				int tmpX = x;
				int tmpY = y;
				int step = moveSpeed;

				// Each axis moves by at most moveSpeed and is clamped at the target. A diagonal
				// move therefore runs on both axes until one of them arrives.
				if (x < targetX) {
					tmpX += step;
					if (tmpX > targetX) {
						tmpX = targetX;
					}
				}
				else if (x > targetX) {
					tmpX -= step;
					if (tmpX < targetX) {
						tmpX = targetX;
					}
				}

				if (y < targetY) {
					tmpY += step;
					if (tmpY > targetY) {
						tmpY = targetY;
					}
				}
				else if (y > targetY) {
					tmpY -= step;
					if (tmpY < targetY) {
						tmpY = targetY;
					}
				}

				// target reached?
				if (x == tmpX && y == tmpY) {
					// Arrival is seen on the tick after the last move, once the clamped position
					// stops changing. At speed 5 from 0 to 12 the pawn steps to 5, 10 and 12, and
					// only the fourth tick returns it to state 0 and decrements movingCount.
					setState((byte) 0);
					--movingCount;
				}
				else {
					setPosition(tmpX, tmpY);
				}

				break;
			}

			case 3: {
				timer++;
				// The timer starts at -1 to -4 (set in setState), which staggers effects. The
				// effect shows at 0, the pawn hides and smoke appears at 5,
				// and the effect is removed at 8.
				if (timer == 0) {
					effect.setVisible(true);
				}
				if (timer > 0 && timer < hitFrames.length) {
					effect.setFrame(hitFrames[timer]);
				}
				if (timer == 5) {
					setVisible(false);
					if (smoke == null) {
						smoke = new Sprite(GameView.getDrawable(GameView.explosionImage));
						// The smoke is centred on the pawn and shifted by nextRandomInt() % 10 on
						// each axis.
						smoke.setPosition(
							x + width / 2 - smoke.getWidth() / 2 + GameView.nextRandomInt() % 10,
							y + height / 2 - smoke.getHeight() / 2 + GameView.nextRandomInt() % 10
						);
						GameView.stage.appendWidget(smoke);
					}
				}
				// Removing the effect and entering state 5 ends the match, and fadingCount falls
				// once to balance the single increment in setState.
				if (timer == hitFrames.length) {
					GameView.stage.detachWidget(effect);
					effect.clear();
					effect = null;
					setState((byte) 5);
					--fadingCount;
				}
				break;
			}

			// Follows the same timeline as state 3 but uses longMatchFrames, which gives effect
			// frames 1 to 7.
			case 4: {
				timer = (byte) (timer + 1);
				if (timer == 0) {
					effect.setVisible(true);
				}
				if (timer > 0 && timer < longMatchFrames.length) {
					effect.setFrame(longMatchFrames[timer]);
				}
				if (timer == 5) {
					setVisible(false);
					if (smoke == null) {
						smoke = new Sprite(GameView.getDrawable(GameView.explosionImage));
						smoke.setPosition(
							x + width / 2 - smoke.getWidth() / 2 + GameView.nextRandomInt() % 10,
							y + height / 2 - smoke.getHeight() / 2 + GameView.nextRandomInt() % 10
						);
						GameView.stage.appendWidget(smoke);
					}
				}
				if (timer == longMatchFrames.length) {
					GameView.stage.detachWidget(effect);
					effect.clear();
					effect = null;
					setState((byte) 5);
					--fadingCount;
				}
				break;
			}
		}
	}

	final void setState(byte newState) {
		// Re-entering the same state is ignored, so movingCount and fadingCount are not counted
		// twice.
		if (state == newState) {
			return;
		}

		state = newState;

		switch(state) {
			// Idle draws tile frameTable[kind][0]. A joker is moved back to state 1 on its next
			// update and loops from there.
			case 0: {
				frame = 0;
				repaint();
				break;
			}

			case 1: {
				frame = 0;
				break;
			}

			case 3: {
				frame = 0;
				// The effect is created only when none exists. So a pawn switched between states 3
				// and 4 is counted in fadingCount once and keeps its timer.
				if (effect == null) {
					fadingCount++;
					timer = (byte) (-GameView.nextRandom(4) - 1);
					effect = new Sprite(GameView.getDrawable(GameView.matchEffectImage));
					effect.setPosition(x, y);
					effect.setVisible(false);
					GameView.stage.appendWidget(effect);
				}
				break;
			}

			case 4: {
				frame = 0;
				if (effect == null) {
					fadingCount++;
					timer = (byte) (-GameView.nextRandom(4) - 1);
					effect = new Sprite(GameView.getDrawable(GameView.matchEffectImage));
					effect.setPosition(x, y);
					effect.setVisible(false);
					GameView.stage.appendWidget(effect);
				}
				break;
			}

			// Entering motion forces the pawn visible and counts it in movingCount until update
			// sees it arrive.
			case 2: {
				this.setVisible(true);
				movingCount++;
				frame = 0;
			}
		}
	}

	@Override
	final void paint(ScreenBuffer buffer) {
		int oldLeft = buffer.clipBounds.left;
		int oldTop = buffer.clipBounds.top;
		int oldWidth = buffer.getClipWidth();
		int oldHeight = buffer.getClipHeight();

		// The clip is narrowed to the pawn's box for the draw and restored afterwards.
		buffer.intersectClip(x, y, width, height);

		sprite.setIndex(frameTable[kind][frame]);
		sprite.mode = 0;
		sprite.setOffset(x, y);
		sprite.draw(buffer);

		buffer.setClip(oldLeft, oldTop, oldWidth, oldHeight);
	}

	@Override
	final void clear() {
		super.clear();
		sprite = null;
	}

	final void setTarget(int tx, int ty) {
		targetX = (short) tx;
		targetY = (short) ty;
	}

	/**
	 * Fetches the kind's drawable again, refilling sprite after clear has dropped it.
	 */
	final void reload() {
		sprite = GameView.getDrawable(GameView.pawnSprites[this.kind]);
		repaint();
	}

	final boolean isJoker() {
		return this.kind == 9 || this.kind == 10;
	}

	final boolean isSkull() {
		return this.kind == 7 || this.kind == 8;
	}

	final boolean isMatched() {
		return state == 3 || state == 4;
	}

	/**
	 * Returns an 0x00RRGGBB value per kind. Kind 0 and kinds 9 and up get 0x00ffffff.
	 */
	final int getColor() {
		if (this.kind == 0) {
			return 0x00ffffff;
		}
		else if (this.kind == 1) {
			return 0x00703852;
		}
		else if (this.kind == 2) {
			return 0x00b88b55;
		}
		else if (this.kind == 3) {
			return 0x00eed07c;
		}
		else if (this.kind == 4) {
			return 0x00ff4800;
		}
		else if (this.kind == 5) {
			return 0x009ddc17;
		}
		else if (this.kind == 6) {
			return 0x00f2e67f;
		}
		else if (this.kind == 7) {
			return 0x00dc78ff;
		}
		else if (this.kind == 8) {
			return 0x00ff4550;
		}
		else {
			return 0x00ffffff;
		}
	}
}
