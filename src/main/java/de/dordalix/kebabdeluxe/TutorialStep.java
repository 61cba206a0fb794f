/*
 * Queues tutorial popups and shows them one at a time. enqueue and enqueueDelayed append steps to
 * the static pending Vector. Each processQueue call shows the first step whose conditions hold,
 * with a PagedTextBox and, for most types, a blinking hint whose visibility the highlighted
 * targets copy. onShow saves the stage's input targets into static slots, routes fire and softkeys
 * to the step and pauses a board. onFire advances or closes the step, and onHide restores the
 * targets, unpauses the board and restarts its timer.
 */
package de.dordalix.kebabdeluxe;

import java.util.Vector;

/**
 * One-shot tutorial messages and overlays.
 * Shows help text popups at specific moments and highlights UI elements.
 */
public final class TutorialStep extends Widget {

	private PagedTextBox scroll;
	private AnimatedSprite hint;
	/**
	 * Widgets that blink with the hint. The field is set to null once the first press has left
	 * them visible for good.
	 */
	private Widget[] targets;

	private byte type;
	/**
	 * For most types this is a MinigameBoard, which processQueue casts. When it is a board,
	 * showing the step also pauses the game.
	 */
	private Object data;
	/**
	 * A non-zero delay makes processQueue consider the step only while needsRefresh is set.
	 */
	private byte delay;

	// Saved widget references for restoring after tutorial closes
	private static Widget savedFireTarget, savedLeftSoftkeyTarget, savedRightSoftkeyTarget, savedUpTarget, savedDownTarget, savedLeftTarget, savedRightTarget;

	/**
	 * Set whenever the queue changes or markDirty is called, and cleared after a pass that shows
	 * nothing.
	 */
	private static boolean needsRefresh = true;
	/**
	 * Holds the steps waiting to be shown, in enqueue order. processQueue removes each one as it
	 * is shown.
	 */
	private static Vector pending = new Vector(10);

	/**
	 * Covers the whole screen because onShow installs the step as the fire and softkey
	 * targets.
	 */
	private TutorialStep(byte type, Object data) {
		this.width = GameView.screenWidth;
		this.height = GameView.screenHeight;
		this.type = type;
		this.data = data;
		this.delay = 0;
	}

	private TutorialStep(byte type, Object data, byte delay) {
		this(type, data);
		this.delay = delay;
	}

	public static void enqueue(byte type, Object data) {
		pending.addElement(new TutorialStep(type, data));
		needsRefresh = true;
	}

	// always queues type 6 with delay 1, whatever the arguments
	public static void enqueueDelayed(byte type, Object data, byte delay) {
		pending.addElement(new TutorialStep((byte) 6, data, (byte) 1));
		needsRefresh = true;
	}

	/**
	 * With replaceToolbar the text box takes input at once. Otherwise the hint is shown first and
	 * the box is attached by the first key press in onFire.
	 */
	private void showTutorial(String text, boolean replaceToolbar) {
		// The geometry comes from integer resources. The text box stays off stage until
		// attachScroll.
		scroll = new PagedTextBox(
				GameView.getIntResource("tutorial_scroll_x"),
				GameView.getIntResource("tutorial_scroll_y"),
				GameView.getIntResource("tutorial_scroll_w"),
				GameView.getIntResource("tutorial_scroll_h"),
				text, 1, -1);
		scroll.createContinueButton();
		scroll.createAvatar();
		scroll.createTutorialAvatar();
		if (replaceToolbar) {
			attachScroll();
		}
	}

	public static void markDirty() {
		needsRefresh = true;
	}

	/**
	 * Drops every pending step, including steps still waiting on their conditions.
	 */
	public static void clearQueue() {
		pending.removeAllElements();
		needsRefresh = true;
	}

	public static void processQueue() {
		// Scans in order and shows at most one step per call. The first consumed step is removed
		// and the method returns with needsRefresh still set, so the next call also considers
		// delayed steps.
		for (int idx = 0; idx < pending.size(); idx++) {
			TutorialStep step = (TutorialStep) pending.elementAt(idx);

			if (step.delay != 0 && !needsRefresh) {
				continue;
			}

			boolean consumed = false;
			switch (step.type) {
				case 0: {
					GameView.stage.addWidget(step);
					step.showTutorial(Strings.get(105), true);
					consumed = true;
					break;
				}

				case 1: {
					MinigameBoard board = (MinigameBoard) step.data;
					GameView.stage.addWidget(step);
					step.addHint();
					step.showTutorial(Strings.get(106).concat("\n\n").concat(Strings.get(107)), false);
					// The six bars in row 0 of ingredientBars are highlighted together.
					step.targets = new Widget[]{
						board.ingredientBars[0][0], board.ingredientBars[0][1],
						board.ingredientBars[0][2], board.ingredientBars[0][3],
						board.ingredientBars[0][4], board.ingredientBars[0][5]
					};
					consumed = true;
					break;
				}

				case 3: {
					MinigameBoard board = (MinigameBoard) step.data;
					GameView.stage.addWidget(step);
					step.addHint();
					step.showTutorial(Strings.get(108), false);
					step.targets = new Widget[] {board.customerCountLabel};
					consumed = true;
					break;
				}

				case 4: {
					MinigameBoard board = (MinigameBoard) step.data;
					GameView.stage.addWidget(step);
					step.addHint();
					step.showTutorial(Strings.get(109), false);
					step.targets = new Widget[] {board.customerIcon};
					consumed = true;
					break;
				}

				case 5: {
					MinigameBoard board = (MinigameBoard) step.data;
					GameView.stage.addWidget(step);
					step.addHint();
					step.showTutorial(Strings.get(110), false);
					step.targets = new Widget[] {board.timeBar};
					consumed = true;
					break;
				}

				case 6: {
					MinigameBoard board = (MinigameBoard) step.data;
					// A continue inside the switch moves on to the next queued step. This step
					// stays pending until the board is in state 0 and findTile with 9 and 10
					// returns a pawn.
					if (board.state != 0) {
						continue;
					}
					Pawn dove = board.findTile((byte) 9, (byte) 10);
					if (dove == null) {
						continue;
					}
					GameView.stage.addWidget(step);
					step.addHint();
					step.showTutorial(Strings.get(111), false);
					step.targets = new Widget[] {dove};
					consumed = true;
					break;
				}

				case 7: {
					MinigameBoard board = (MinigameBoard) step.data;
					GameView.stage.addWidget(step);
					step.addHint();
					step.showTutorial(Strings.get(112), false);
					step.targets = new Widget[] {board.leftSoftkey};
					consumed = true;
					break;
				}

				case 8: {
					MinigameBoard board = (MinigameBoard) step.data;
					// Waits the same way until findTile with 6 and 6 returns a pawn. That pawn and
					// the money label are then highlighted.
					Pawn bomb = board.findTile((byte) 6, (byte) 6);
					if (bomb == null) {
						continue;
					}
					GameView.stage.addWidget(step);
					step.addHint();
					step.showTutorial(Strings.get(191), false);
					step.targets = new Widget[] {bomb, board.moneyLabel};
					consumed = true;
					break;
				}

				case 9: {
					GameView.stage.addWidget(step);
					step.showTutorial(Strings.get(113), true);
					consumed = true;
					break;
				}

				case 10: {
					GameView.stage.addWidget(step);
					MinigameBoard board = (MinigameBoard) step.data;
					step.addHint();
					step.showTutorial(Strings.get(114), false);
					step.targets = new Widget[] {board.respectBars[0], board.respectBars[1]};
					consumed = true;
					break;
				}

				case 11: {
					GameView.stage.addWidget(step);
					MinigameBoard board = (MinigameBoard) step.data;
					step.addHint();
					step.showTutorial(Strings.get(117), false);
					step.targets = new Widget[] {board.leftSoftkey};
					consumed = true;
					break;
				}

				case 12: {
					GameView.stage.addWidget(step);
					step.showTutorial(Strings.get(192), true);
					consumed = true;
					break;
				}

				case 13: {
					MinigameBoard board = (MinigameBoard) step.data;
					// Does not wait: without a matching pawn the text is shown at once, with no
					// hint or targets.
					Pawn bonusPawn = board.findTile((byte) 7, (byte) 8);
					GameView.stage.addWidget(step);
					if (bonusPawn != null) {
						step.addHint();
						step.showTutorial(Strings.get(115), false);
						step.targets = new Widget[] {bonusPawn};
					} else {
						step.showTutorial(Strings.get(115), true);
					}
					consumed = true;
					break;
				}
			}

			if (consumed) {
				// Returning right after the removal keeps the loop from reading the shifted
				// indices.
				pending.removeElementAt(idx);
				return;
			}
		}
		// Reached only when nothing was shown. Delayed steps then wait for the next enqueue,
		// clearQueue or markDirty.
		needsRefresh = false;
	}

	private void addHint() {
		hint = new AnimatedSprite(GameView.getDrawable(GameView.press5Image), 0);
		hint.setPosition(GameView.centerX - hint.getWidth() / 2, GameView.screenHeight - hint.getHeight() - 1);
		hint.setState((byte) 3);
		GameView.stage.addWidget(hint);
	}

	private void attachScroll() {
		GameView.stage.addWidget(scroll);
		// Only left and right go to the text box. Fire and the softkeys stay with the step, whose
		// onFire closes it.
		GameView.stage.leftTarget = GameView.stage.rightTarget = scroll;
	}

	@Override
	final void update() {
		// Steps shown without targets, and any step after its first press, have nothing to blink.
		if (targets == null) {
			return;
		}
		// Targets copy the hint's visibility, so highlighted widgets toggle in step with
		// the hint.
		for (int idx = 0; idx < targets.length; idx++) {
			targets[idx].setVisible(hint.isVisible());
		}
	}

	@Override
	final void clear() {
		// Also wipes the static saved slots, so onHide must restore the stage targets before
		// calling this.
		savedFireTarget = savedLeftSoftkeyTarget = savedRightSoftkeyTarget = savedUpTarget = savedDownTarget = savedLeftTarget = savedRightTarget = null;
		scroll = null;
		hint = null;
		targets = null;
	}

	@Override
	final void onShow() {
		// The stage slots are saved before the step takes over the fire and softkey targets and
		// empties the rest. Input then reaches only this step until onHide.
		savedFireTarget = GameView.stage.fireTarget;
		savedLeftSoftkeyTarget = GameView.stage.leftSoftkeyTarget;
		savedRightSoftkeyTarget = GameView.stage.rightSoftkeyTarget;
		savedUpTarget = GameView.stage.upTarget;
		savedDownTarget = GameView.stage.downTarget;
		savedLeftTarget = GameView.stage.leftTarget;
		savedRightTarget = GameView.stage.rightTarget;
		GameView.stage.fireTarget = GameView.stage.leftSoftkeyTarget = GameView.stage.rightSoftkeyTarget = this;
		GameView.stage.leftTarget = GameView.stage.rightTarget = GameView.stage.upTarget = GameView.stage.downTarget = null;
		setPressedCommand(new Event((short) 2));
		if (data instanceof MinigameBoard) {
			MinigameBoard.paused = true;
		}
	}

	@Override
	final void onHide() {
		// hint is null for steps shown without one.
		if (scroll != null) {
			GameView.stage.removeWidget(scroll);
		}
		if (hint != null) {
			GameView.stage.removeWidget(hint);
		}
		GameView.stage.fireTarget = savedFireTarget;
		GameView.stage.leftSoftkeyTarget = savedLeftSoftkeyTarget;
		GameView.stage.rightSoftkeyTarget = savedRightSoftkeyTarget;
		GameView.stage.upTarget = savedUpTarget;
		GameView.stage.downTarget = savedDownTarget;
		GameView.stage.leftTarget = savedLeftTarget;
		GameView.stage.rightTarget = savedRightTarget;
		if (data instanceof MinigameBoard) {
			MinigameBoard board = (MinigameBoard) data;
			MinigameBoard.paused = false;
			// The deadline is rebuilt as now plus remainingMillis. The board's timer then runs on
			// from that remainder rather than from the deadline set before the pause.
			board.deadline = System.currentTimeMillis() + board.remainingMillis;
		}
		clear();
	}

	@Override
	final void onLeftSoftkey() {
		// Both softkeys act as the fire key.
		onFire();
	}

	@Override
	final void onRightSoftkey() {
		onFire();
	}

	@Override
	final void onFire() {
		// Two-phase press. The first press removes the hint, leaves the targets visible and
		// attaches the text box. A press once the box is on stage closes the tutorial.
		if (GameView.stage.widgets.contains(scroll)) {
			GameView.stage.removeWidget(this);
			return;
		}

		// Reached only while the text box is off stage, which happens only for steps shown with
		// replaceToolbar false, and each of those added a hint.
		GameView.stage.removeWidget(hint);
		if (targets != null) {
			for (int idx = 0; idx < targets.length; idx++) {
				targets[idx].setVisible(true);
			}
			targets = null;
		}
		attachScroll();
	}
}
