/*
 * Shows word-wrapped text one page at a time inside a framed box, with previous and next buttons,
 * an optional page label, a continue button, an avatar and animated sparkles. The constructor
 * wraps the text, splits it into pages and builds the frame and button sprites. onShow adds those
 * helper widgets to GameView.stage and lays them out; onHide removes them again. The arrow-key
 * handlers change pageIndex and then refresh the buttons and the label. paint draws only the lines
 * of the current page.
 */
package de.dordalix.kebabdeluxe;

import java.util.Vector;

public final class PagedTextBox extends Widget {

	/**
	 * Wrapped text lines as Strings. Page p covers the indexes from p*linesPerPage up to, but not
	 * including, (p+1)*linesPerPage.
	 */
	private Vector lines;
	private int fillColor;
	private int linesPerPage;
	private int pageIndex;
	private int pageCount;
	private int alignment;
	private boolean showFrame;
	private Sprite frameTopLeft;
	private Sprite frameTopRight;
	private Sprite frameBottomRight;
	private Sprite frameBottomLeft;
	private Sprite frameLeft;
	private Sprite frameRight;
	private Sprite frameTop;
	private Sprite frameBottom;
	private Sprite avatarSprite;
	private AnimatedSprite prevButton;
	private AnimatedSprite nextButton;
	private AnimatedSprite continueButton;
	private TextBox pageLabel;
	/**
	 * -1 when no page label is wanted; otherwise the Strings id used as the prefix of the label
	 * text.
	 */
	private short titleId;
	/**
	 * Reused on every paint call as the one-line band being tested against the caller's clip, so
	 * no new object is made for each frame.
	 */
	private Bounds clipRegion;
	/**
	 * Null until createSparkles is called, and set back to null by onHide.
	 */
	private Sprite[] sparkles;
	private Sprite tutorialAvatar;

	public PagedTextBox(int x, int y, int width, int height, String text,
			int textColor, int titleId) {
		// Passes alignment 1 (centred) and asks for the frame; textColor is not passed on.
		this(x, y, width, height, text, 1, titleId, true);
	}

	private PagedTextBox(int x, int y, int width, int height, String text,
			int align, int titleId, boolean showFrame) {
		
		fillColor = 0xFF000000;
		pageIndex = 0;
		this.titleId = -1;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		alignment = align;
		// The frame is always turned on here, whatever the last argument says.
		this.showFrame = true;
		clipRegion = new Bounds();

		FontRenderer renderer = GameView
				.getFontRenderer(GameView.fontPrimary);
		TileSheet borderSheet = GameView.getDrawable(GameView.scrollBorderImage);
		lines = renderer.wrapText(text, width);
		// linesPerPage must be at least 1, so height must be at least one line tall, because it is
		// used below as a loop step and as a divisor.
		linesPerPage = height / renderer.font.getDrawHeight();

		// drop empty lines at the start of each page
		int i = 0;
		// Only the line at the start of each page is checked. An empty one is removed, and the
		// next line moves up and is checked again. Example with 3 per page and
		// ["a","b","","","c"]: index 0 is kept, so check index 3; its "" is removed, leaving "c"
		// at index 3; that is kept, so check index 6 and stop. The "" at index 2 stays.
		while (i < lines.size()) {
			if (((String) lines.elementAt(i)).length() == 0) {
				lines.removeElementAt(i);
			} else {
				i += linesPerPage;
			}
		}

		// Rounds up. Example: 7 lines at 3 per page gives 2, plus 1 for the remainder, so 3 pages.
		// Empty text gives 0 pages.
		pageCount = lines.size() / linesPerPage;

		if (lines.size() % linesPerPage != 0) {
			pageCount++;
		}

		frameTopLeft = new Sprite(borderSheet, 0, 0);
		frameTopRight = new Sprite(borderSheet, 0, 5);
		frameBottomRight = new Sprite(borderSheet, 0, 3);
		frameBottomLeft = new Sprite(borderSheet, 0, 6);
		frameTop = new Sprite(borderSheet, 1, 0, width, borderSheet.getDrawHeight());
		frameBottom = new Sprite(borderSheet, 1, 3, width, borderSheet.getDrawHeight());
		frameLeft = new Sprite(borderSheet, 1, 6, borderSheet.getDrawWidth(), height);
		frameRight = new Sprite(borderSheet, 1, 5, borderSheet.getDrawWidth(), height);
		prevButton = new AnimatedSprite(GameView.getDrawable(GameView.scrollButtonsImage), 0);
		nextButton = new AnimatedSprite(GameView.getDrawable(GameView.scrollButtonsImage), 0, 2);
		prevButton.setState((byte) 1);
		nextButton.setState((byte) 2);

		// A page label exists only for titleId 0 or more, and every later use of pageLabel checks
		// it for null.
		if (titleId >= 0) {
			this.titleId = (short) titleId;
			pageLabel = new TextBox(Strings.get(this.titleId) + " " + (pageIndex + 1) + "/" + pageCount);
		}

		prevButton.setPressedCommand(new Event((short) 5));
		nextButton.setPressedCommand(new Event((short) 6));
		prevButton.setReleasedCommand(new Event((short) 12));
		nextButton.setReleasedCommand(new Event((short) 13));
	}

	/**
	 * The previous button is hidden on the first page and the next button on the last. The
	 * continue button moves from state 0 to state 3 only once the last page is reached.
	 */
	private void updateButtons() {
		
		prevButton.setVisible(pageIndex > 0);
		nextButton.setVisible(pageIndex < pageCount - 1);
		
		if (continueButton != null
				&& continueButton.state == 0
				&& pageIndex == pageCount - 1) {
			continueButton.setState((byte) 3);
		}
	}

	private void updatePageLabel() {
		
		if (pageLabel != null) {
			// The text width changes with the page numbers, so the label is centred again above
			// the top frame strip, 2 pixels clear of it.
			pageLabel.setText(Strings.get(titleId) + " " + (pageIndex + 1) + "/" + pageCount);
			pageLabel.setPosition(x + width / 2 - pageLabel.getWidth() / 2, y - frameTop.getHeight() - pageLabel.getHeight() - 2);
		}
	}

	private void layoutWidgets() {
		
		// The arrow buttons sit 1 pixel outside the left and right edges and are centred
		// vertically on the box.
		prevButton.setPosition(x - prevButton.getWidth() - 1, y + height / 2 - prevButton.getHeight() / 2);
		nextButton.setPosition(x + width + 1, y + height / 2 - nextButton.getHeight() / 2);
		
		if (continueButton != null) {
			continueButton.setPosition(x + width - continueButton.getWidth(), y + height);
		}

		// The corner pieces sit just outside the box corners, and the edge strips run along each
		// side with the length set in the constructor.
		if (showFrame) {
			
			frameTopLeft.setPosition(x - frameTopLeft.getWidth(), y - frameTopLeft.getHeight());
			frameTopRight.setPosition(x + width, y - frameTopRight.getHeight());
			frameBottomLeft.setPosition(x - frameBottomLeft.getWidth(), y + height);
			frameBottomRight.setPosition(x + width, y + height);
			frameTop.setPosition(x, y - frameTop.getHeight());
			frameBottom.setPosition(x, y + height);
			frameLeft.setPosition(x - frameLeft.getWidth(), y);
			frameRight.setPosition(x + width, y);
			
			if (avatarSprite != null) {
				// The avatar rests on the bottom-left corner's row, three corner-widths to the
				// right of it.
				avatarSprite.setPosition(frameBottomLeft.getX() + frameBottomLeft.getWidth() * 3, frameBottomLeft.getY());
			}
		}

		if (pageLabel != null) {
			
			pageLabel.setPosition(x + width / 2 - pageLabel.getWidth() / 2, y - frameTop.getHeight() - pageLabel.getHeight() - 2);
		}
	}

	@Override
	final void update() {
		if (sparkles == null) {
			return;
		}
		
		for (int i = 0; i < sparkles.length; ++i) {
			
			 if (sparkles[i] == null) {
				continue;
			 }
			 
			 // A visible sprite that still has frames moves on one frame and gets a new random
			 // mode. Otherwise it starts again at a random frame and moves to a random point just
			 // outside one side: 0 left, 1 top, 2 right, any other value bottom.
			 if (sparkles[i].hasNextFrame() && sparkles[i].isVisible()) {
				sparkles[i].setFrameAndMode(sparkles[i].frame + 1, GameView.nextRandom(8));
			} else {
				
				sparkles[i].setFrameAndMode(GameView.nextRandom(sparkles[i].frameCount()), GameView.nextRandom(8));
				int randX, randY, side = GameView.nextRandom(4);
				 
				if (side == 0) {
					 randX = x - sparkles[i].getWidth();
					 randY = y + GameView.nextRandom(height) - sparkles[i].getHeight() / 2;
				} else if (side == 1) {
					 randX = x + GameView.nextRandom(width) - sparkles[i].getWidth() / 2;
					 randY = y - sparkles[i].getHeight();
				} else if (side == 2) {
					 randX = x + width;
					 randY = y + GameView.nextRandom(height) - sparkles[i].getHeight() / 2;
				} else {
					 randX = x + GameView.nextRandom(width) - sparkles[i].getWidth() / 2;
					 randY = y + height;
				}
				 
				sparkles[i].setPosition(randX, randY);
				
				// Sparkles are created hidden and switched on at their first
				// relocation.
				if (!sparkles[i].isVisible()) {
					sparkles[i].setVisible(true);
				}
			}
		}
	}

	@Override
	final void setPosition(int x, int y) {
		super.setPosition(x, y);
		// The helper sprites are placed from x and y, so they have to be laid out again whenever
		// the box moves.
		layoutWidgets();
	}

	@Override
	final void paint(ScreenBuffer g) {
		FontRenderer renderer = GameView
				.getFontRenderer(GameView.fontPrimary);
		
		// The end index is clamped to the list size, so a short last page stops at its final line.
		int startLineIndex = pageIndex * linesPerPage;
		int endLineIndex = startLineIndex + linesPerPage;
		endLineIndex = endLineIndex > lines.size() ? lines.size() : endLineIndex;
		int oldClipX = g.clipBounds.left;
		int oldClipY = g.clipBounds.top;
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		int drawX = x;
		int drawY = y;
		int anchor = 0;
		int lineHeight = renderer.font.getDrawHeight();
		
		// Sets the anchor point and the anchor code handed to drawText. Any other alignment value
		// keeps the left edge with anchor 0.
		if (alignment == 4) {
			drawX = x;
			anchor = 20;
		} else if (alignment == 1) {
			drawX = x + width / 2;
			anchor = 17;
		} else if (alignment == 8) {
			drawX = x + width;
			anchor = 24;
		}

		clipRegion.left = x;
		clipRegion.width = width;
		clipRegion.height = lineHeight;
		
		// Each line is drawn only if its one-line band overlaps the caller's clip. The clip is
		// narrowed to that band for the draw and restored afterwards, so the next line starts
		// again from the caller's clip.
		for (int i = startLineIndex; i < endLineIndex; ++i) {
			
			clipRegion.top = drawY;
			if (clipRegion.overlaps(oldClipX, oldClipY, oldClipWidth, oldClipHeight)) {
				g.intersectClip(clipRegion.left, clipRegion.top, clipRegion.width, clipRegion.height);
				String line = (String) lines.elementAt(i);
				if (showFrame) {
					g.setColor(fillColor);
					g.fillRect(x, drawY, width, lineHeight);
				}
				renderer.drawText(line, drawX, drawY, anchor, g);
				g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			}

			drawY += lineHeight;
		}

		if (showFrame && drawY < y + height) {
			clipRegion.top = drawY;
			clipRegion.height = y + height - drawY;
			
			if (clipRegion.overlaps(oldClipX, oldClipY, oldClipWidth, oldClipHeight)) {
				g.intersectClip(clipRegion.left, clipRegion.top, clipRegion.width, clipRegion.height);
				g.setColor(fillColor);
				g.fillRect(clipRegion.left, clipRegion.top, clipRegion.width, clipRegion.height);
				g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			}
		}
		
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	@Override
	final void clear() {
		lines = null;
		prevButton = null;
		nextButton = null;
		continueButton = null;
		frameTopLeft = null;
		frameTopRight = null;
		frameBottomLeft = null;
		frameBottomRight = null;
		frameLeft = null;
		frameRight = null;
		frameTop = null;
		frameBottom = null;
		sparkles = null;
		tutorialAvatar = null;
	}

	/**
	 * Has to be called before onShow for the button to be added to the stage. It starts hidden,
	 * and pressing it sends event 2.
	 */
	final void createContinueButton() {
		continueButton = new AnimatedSprite(
				GameView.getDrawable(GameView.press5Image), 0);
		continueButton.setVisible(false);
		continueButton.setPressedCommand(new Event((short) 2));
	}

	final void createAvatar() {
		avatarSprite = new Sprite(GameView.getDrawable(GameView.scrollBorderCloudImage));
	}

	/**
	 * The sprites go straight onto the stage and start hidden. Because they are hidden, their
	 * first update takes the relocation branch, which places them on an edge and shows them.
	 */
	final void createSparkles() {
		sparkles = new Sprite[5];
		
		for (int i = 0; i < sparkles.length; ++i) {
			
			sparkles[i] = new Sprite(GameView.getDrawable(GameView.explosionImage));
			sparkles[i].setPosition(x + GameView.nextRandom(width) - sparkles[i].getWidth() / 2, y + GameView.nextRandom(height)- sparkles[i].getHeight() / 2);
			sparkles[i].setFrameAndMode(GameView.nextRandom(sparkles[i].frameCount()), GameView.nextRandom(8));
			sparkles[i].setVisible(false);
			GameView.stage.addWidget(sparkles[i]);
		}
	}

	final void createTutorialAvatar() {
		tutorialAvatar = new Sprite(GameView.getDrawable(GameView.avatarOldmanImage));
		tutorialAvatar.setPosition(GameView.getIntResource("tutorial_avatar_x"), GameView.getIntResource("tutorial_avatar_y"));
	}

	@Override
	final void onLeftKey() {
		
		// Stays on the first page instead of going below 0. The repaint and the refresh still run
		// even when the page does not change.
		if (pageIndex > 0) {
			pageIndex--;
		}
		
		repaint();
		updateButtons();
		updatePageLabel();
	}

	@Override
	final void onRightKey() {
		
		// Stays on the last page instead of going past pageCount-1.
		if (pageIndex < pageCount - 1) {
			pageIndex++;
		}
		
		repaint();
		updateButtons();
		updatePageLabel();
	}

	@Override
	final void onShow() {
		
		// The frame pieces, avatar and buttons are added only when the frame is shown; onHide
		// removes the same set under the same check.
		if (showFrame) {
			
			GameView.stage.addWidget(frameTopLeft);
			GameView.stage.addWidget(frameTopRight);
			GameView.stage.addWidget(frameBottomLeft);
			GameView.stage.addWidget(frameBottomRight);
			GameView.stage.addWidget(frameLeft);
			GameView.stage.addWidget(frameRight);
			GameView.stage.addWidget(frameTop);
			GameView.stage.addWidget(frameBottom);
			
			if (avatarSprite != null) {
				GameView.stage.addWidget(avatarSprite);
			}
			
			GameView.stage.addWidget(prevButton);
			GameView.stage.addWidget(nextButton);
			
			if (continueButton != null) {
				GameView.stage.addWidget(continueButton);
			}
		}

		if (pageLabel != null) {
			GameView.stage.addWidget(pageLabel);
		}

		if (tutorialAvatar != null) {
			GameView.stage.addWidget(tutorialAvatar);
		}

		// Runs after the widgets are added, so that everything is placed from the current x and y
		// and the button visibility matches pageIndex.
		layoutWidgets();
		updateButtons();
	}

	@Override
	final void onHide() {
		
		if (showFrame) {
			
			GameView.stage.removeWidget(frameTopLeft);
			GameView.stage.removeWidget(frameTopRight);
			GameView.stage.removeWidget(frameBottomLeft);
			GameView.stage.removeWidget(frameBottomRight);
			GameView.stage.removeWidget(frameLeft);
			GameView.stage.removeWidget(frameRight);
			GameView.stage.removeWidget(frameTop);
			GameView.stage.removeWidget(frameBottom);
			
			if (avatarSprite != null) {
				GameView.stage.removeWidget(avatarSprite);
			}
			
			GameView.stage.removeWidget(prevButton);
			GameView.stage.removeWidget(nextButton);
			
			if (continueButton != null) {
				GameView.stage.removeWidget(continueButton);
			}
		}

		if (pageLabel != null) {
			GameView.stage.removeWidget(pageLabel);
		}
		
		if (tutorialAvatar != null) {
			GameView.stage.removeWidget(tutorialAvatar);
		}
		
		// The sparkles are removed and cleared, and the array is dropped, so createSparkles must
		// be called again before the next show.
		if (sparkles != null) {
			for (int i = 0; i < sparkles.length; ++i) {
				GameView.stage.removeWidget(sparkles[i]);
				sparkles[i].clear();
			}
			sparkles = null;
		}
	}
}
