/*
 * Runs a full-screen level map where the player moves a blinking cursor among the visible slots of
 * the current level and fires to start one, with a softkey menu on the side. A single byte, state,
 * drives the screen: 0 is browsing, 1 means the menu is open, 2 to 6 step through a tutorial of
 * scrolls and a hint sprite that onFire advances, and 7 shows a completion scroll. The constructor
 * picks the starting state from GameView.mapTutorial and GameView.gameComplete. onShow puts the
 * widgets on GameView.stage and routes the stage's key targets according to state. refreshItems
 * keeps the level and slot sprites in line with GameView.levels. The selection lives in
 * GameView.currentLevel and GameView.currentSlot, which selectNext, selectPrevious and handlePress
 * write.
 */
package de.dordalix.kebabdeluxe;

public final class GameMenuScreen extends Widget {

	/**
	 * Holds one sprite per entry of GameView.levels. A sprite is rebuilt whenever its level's lock
	 * state no longer matches how it was drawn.
	 */
	private Sprite[] levelSprites;
	/**
	 * Indexed like GameView.levels[level].cells[slot], with one marker sprite per slot.
	 */
	private Sprite[][] cellSprites;
	private Sprite cursor;
	private AnimatedSprite tutorialHint;
	/**
	 * Counts update calls down from 5 between cursor blinks.
	 */
	private byte blinkTimer;
	private TextBox infoLabel;
	private byte state = 0;
	private BorderPanel background;
	private PagedTextBox tutorialScroll;
	private MenuList menu;
	private AnimatedSprite leftButton;
	private AnimatedSprite rightButton;

	public GameMenuScreen() {
		//fix dimensions to screen
		width = GameView.screenWidth;
		height = GameView.screenHeight;
		
		//background
		background = new BorderPanel( 0, 0, GameView.screenWidth, GameView.screenHeight, 0x18344a );

		// Clearing GameView.mapTutorial means the intro scroll is set up only for the first screen
		// built after the flag is set.
		if( GameView.mapTutorial ) {
			tutorialScroll = new PagedTextBox( GameView.getIntResource("tutorial_scroll_x"), GameView.getIntResource("tutorial_scroll_y"), GameView.getIntResource("tutorial_scroll_w"), GameView.getIntResource("tutorial_scroll_h"), Strings.get(100), 1, -1 );
			tutorialScroll.createContinueButton();
			tutorialScroll.createAvatar();
			tutorialScroll.createTutorialAvatar();
			GameView.mapTutorial = false;
			state = 2;
		} else  if( GameView.gameComplete ) {
			tutorialScroll = new PagedTextBox( GameView.getIntResource("tutorial_scroll_x"), GameView.getIntResource("tutorial_scroll_y"), GameView.getIntResource("tutorial_scroll_w"), GameView.getIntResource("tutorial_scroll_h"), Strings.get(65), 1, -1 );
			tutorialScroll.createContinueButton();
			tutorialScroll.createAvatar();
			tutorialScroll.createTutorialAvatar();
			// onShow also adds sparkles to the scroll in this state.
			state = 7;
		} else {
			state = 0;
		}

		//menu
		menu = new MenuList( (byte) 4 );
		// Each row pairs a label capped at game_menu_maxlabelwidth with an icon frame from
		// menuIconsImage. The first row posts event type 8, the same type that a press on
		// rightButton posts.
		menu.addRow( new TextBox( Strings.get(4), GameView.getIntResource("game_menu_maxlabelwidth") ), new AnimatedSprite( GameView.getDrawable( GameView.menuIconsImage ), 1 ), new Event( (short) 8 ) );
		menu.addRow( new TextBox( Strings.get(51), GameView.getIntResource("game_menu_maxlabelwidth") ), new AnimatedSprite( GameView.getDrawable( GameView.menuIconsImage ), 8 ), new Event( (short) 25 ) );
		menu.setPosition( GameView.getIntResource("game_menu_x"), GameView.getIntResource("game_menu_y") );
		// createArrows sizes its frame from the height that the addRow calls accumulated, so it
		// has to come after them.
		menu.createArrows(true);
		// Only onRightSoftkey shows it again, so the menu stays hidden until then.
		menu.setVisible(false);

		//left button
		leftButton = new AnimatedSprite( GameView.getDrawable( GameView.softkeysImage ), 0 );
		// The softkey sprites sit flush in the bottom-left and bottom-right corners, and their
		// widths also bound the info label's wrap width.
		leftButton.setPosition( 0, GameView.screenHeight - leftButton.getHeight() );

		//right button
		rightButton = new AnimatedSprite( GameView.getDrawable( GameView.softkeysImage ), 1 );
		rightButton.setPosition( GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight() );

		//softkey commands
		leftButton.setPressedCommand( new Event( (short) 7 ) );
		rightButton.setPressedCommand( new Event( (short) 8 ) );
	}

	/**
	 * Can run many times: the arrays and sprites are made lazily, existing ones are reused, and a
	 * level sprite is rebuilt only when its lock state has changed. It ends by placing the cursor
	 * and the info label on GameView.currentLevel and currentSlot, which must be valid indexes.
	 */
	private void refreshItems() {
		if( levelSprites == null ) {
			levelSprites = new Sprite[ GameView.levels.length ];
		}
		
		for( int ln = 0; ln < GameView.levels.length; ln++ ) {
			if( levelSprites[ ln ] == null ) {
				levelSprites[ ln ] = new Sprite( GameView.loadBitmap( GameView.levels[ ln ].imageId ) );
				levelSprites[ ln ].setPosition( GameView.levels[ ln ].x, GameView.levels[ ln ].y );
				GameView.stage.addWidget( levelSprites[ ln ] );
				// A locked level is shown in grayscale. The bitmap reference is dropped and
				// GameView.clearImage is called for the level's image, which leaves a non-null
				// pixels field as the sign of a gray sprite.
				if( GameView.levels[ ln ].locked ) {
					levelSprites[ ln ].grayscale();
					levelSprites[ ln ].bitmap = null;
					GameView.clearImage( GameView.levels[ ln ].imageId );
				}
			} else {
				// A non-null pixels field is read as "drawn gray". A colour sprite for a level
				// that is now locked is rebuilt in gray, and a gray sprite for a level that is now
				// unlocked is rebuilt in colour.
				if( GameView.levels[ ln ].locked && ( levelSprites[ ln ].pixels == null ) ) {
					GameView.stage.removeWidget( levelSprites[ ln ] );
					levelSprites[ ln ].clear();
					levelSprites[ ln ] = new Sprite( GameView.loadBitmap( GameView.levels[ ln ].imageId ) );
					levelSprites[ ln ].setPosition( GameView.levels[ ln ].x, GameView.levels[ ln ].y );
					GameView.stage.addWidget( levelSprites[ ln ] );
					levelSprites[ ln ].grayscale();
					levelSprites[ ln ].bitmap = null;
					GameView.clearImage( GameView.levels[ ln ].imageId );
				} else if( !GameView.levels[ ln ].locked && ( levelSprites[ ln ].pixels != null ) ) {
					GameView.stage.removeWidget( levelSprites[ ln ] );
					levelSprites[ ln ].clear();
					levelSprites[ ln ] = new Sprite( GameView.loadBitmap( GameView.levels[ ln ].imageId ) );
					levelSprites[ ln ].setPosition( GameView.levels[ ln ].x, GameView.levels[ ln ].y );
					GameView.stage.addWidget( levelSprites[ ln ] );
				}
			}
		}
		
		// On later runs the existing cursor and label are moved to the top again, so level sprites
		// that were re-added after them do not cover them.
		if( cursor == null ) {
			cursor = new Sprite( GameView.getDrawable( GameView.mapPointHighlightImage ) );
			cursor.setVisible( false );
			GameView.stage.addWidget( cursor );
		} else {
			GameView.stage.moveToTop(cursor);
		}
		
		if( infoLabel == null ) {
			infoLabel = new TextBox( "" );
			infoLabel.setVisible( false );
			GameView.stage.addWidget( infoLabel );
		} else {
			GameView.stage.moveToTop(infoLabel);
		}				

		if( cellSprites == null ) {
			cellSprites = new Sprite[ GameView.levels.length ][];
		}
		
		for( int ln = 0; ln < GameView.levels.length; ln++ ) {
			if( cellSprites[ ln ] == null ) {
				cellSprites[ ln ] = new Sprite[ GameView.levels[ ln ].cells.length ];
			}
			
			for( int l = 0; l < GameView.levels[ ln ].cells.length; l++ ) {
				if( cellSprites[ ln ][ l ] == null ) {
					cellSprites[ ln ][ l ] = new Sprite( GameView.getDrawable( GameView.mapPointImage ) );
					cellSprites[ ln ][ l ].setPosition( GameView.levels[ ln ].cells[ l ].posX, GameView.levels[ ln ].cells[ l ].posY );
					GameView.stage.addWidget(cellSprites[ ln ][ l ]);
				} else {
					GameView.stage.moveToTop(cellSprites[ ln ][ l ]);
				}
				
				// A slot in state 0 uses frame 0. Any other state shows frame 2 for type 1;
				// otherwise state 3 gets frame 1, state 1 gets frame 3 and any other state gets
				// frame 0. For example, a type 0 slot in state 3 gets frame 1.
				if( GameView.levels[ ln ].cells[ l ].state != 0 ) {
					if( GameView.levels[ ln ].cells[ l ].type == 1 ) {
						cellSprites[ ln ][ l ].setFrame( 2 );
					} else if( GameView.levels[ ln ].cells[ l ].state == 3 ) {
						cellSprites[ ln ][ l ].setFrame( 1 );
					} else if( GameView.levels[ ln ].cells[ l ].state == 1 ) {
						cellSprites[ ln ][ l ].setFrame( 3 );
					} else {
						cellSprites[ ln ][ l ].setFrame( 0 );
					}				
				} else {
					cellSprites[ ln ][ l ].setFrame( 0 );
				}
								
				cellSprites[ ln ][ l ].setVisible( GameView.levels[ ln ].cells[ l ].visible );
			}			
		}

		// The cursor is centred on the selected marker: a marker at x 40 that is 16 wide, with a
		// cursor 24 wide, puts the cursor at 40 + 8 - 12 = 36.
		cursor.setPosition( cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getX() + cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getWidth() / 2 - cursor.getWidth() / 2, 
			cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getY() + cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getHeight() / 2 - cursor.getHeight() / 2 );
			
		// The slot's text wraps to the width between the two softkeys and sits centred, 2 pixels
		// above the bottom edge.
		infoLabel.setTextWrapped( Strings.get( GameView.levels[ GameView.currentLevel ].cells[ GameView.currentSlot ].textId ), GameView.screenWidth - leftButton.getWidth() - rightButton.getWidth() );
		infoLabel.setPosition( GameView.centerX - infoLabel.getWidth() / 2, GameView.screenHeight - infoLabel.getHeight() - 2 );
	}

	/**
	 * Walks forward with wrap-around until it reaches a visible slot, so the current level needs
	 * at least one visible slot for the loop to end. With 4 slots, slot 2 selected and slot 3
	 * hidden, it lands on slot 0.
	 */
	private void selectNext() {
		do {
			GameView.currentSlot++;
			if( GameView.currentSlot == GameView.levels[ GameView.currentLevel ].cells.length ) {
				GameView.currentSlot = 0;
			}
		} while( !GameView.levels[ GameView.currentLevel ].cells[ GameView.currentSlot ].visible );
	
		cursor.setPosition( cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getX() + cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getWidth() / 2 - cursor.getWidth() / 2, 
			cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getY() + cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getHeight() / 2 - cursor.getHeight() / 2 );
		cursor.setVisible( true );
		// Showing the cursor and resetting the timer keeps the cursor visible for a full blink
		// period after each move.
		blinkTimer = 5;

		infoLabel.setTextWrapped( Strings.get( GameView.levels[ GameView.currentLevel ].cells[ GameView.currentSlot ].textId ), GameView.screenWidth - leftButton.getWidth() - rightButton.getWidth() );
		infoLabel.setPosition( GameView.centerX - infoLabel.getWidth() / 2, GameView.screenHeight - infoLabel.getHeight() - 2 );
	}

	/**
	 * Mirrors selectNext but wraps from slot 0 to the last slot, and the same visible-slot
	 * precondition applies.
	 */
	private void selectPrevious() {
		do {
			GameView.currentSlot--;
			if( GameView.currentSlot < 0 ) {
				GameView.currentSlot = (short) ( GameView.levels[ GameView.currentLevel ].cells.length - 1 );
			}
		} while( !GameView.levels[ GameView.currentLevel ].cells[ GameView.currentSlot ].visible );
	
		cursor.setPosition( cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getX() + cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getWidth() / 2 - cursor.getWidth() / 2, 
			cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getY() + cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getHeight() / 2 - cursor.getHeight() / 2 );
		cursor.setVisible( true );
		blinkTimer = 5;

		infoLabel.setTextWrapped( Strings.get( GameView.levels[ GameView.currentLevel ].cells[ GameView.currentSlot ].textId ), GameView.screenWidth - leftButton.getWidth() - rightButton.getWidth() );
		infoLabel.setPosition( GameView.centerX - infoLabel.getWidth() / 2, GameView.screenHeight - infoLabel.getHeight() - 2 );
	}

	@Override
	final void update() {
		// Every 5 updates in state 0 the cursor's visibility flips, which makes it blink.
		if( state == 0 ) {
			blinkTimer--;
			if( blinkTimer <= 0 ) {
				blinkTimer = 5;
				// The cursor is created only by refreshItems, hence the null check.
				if( cursor != null ) {
					cursor.setVisible( !cursor.isVisible() );
				}
			}
		}
	}

	@Override
	final void clear() {
		super.clear();
	}

	@Override
	final boolean handlePress( int px, int py ) {
		// The first enabled marker under the press wins. Selecting it also starts that slot
		// through onFire, and the press counts as handled.
		if( state == 0 ) {
			// Only the current level's slots are hit-tested, and hidden slots are skipped even
			// when the press lands on their sprite.
			for( int l = 0; l < GameView.levels[ GameView.currentLevel ].cells.length; l++ ) {
				if( GameView.levels[ GameView.currentLevel ].cells[ l ].visible && ( cellSprites[ GameView.currentLevel ][ l ].contains( px, py ) ) ) {
					GameView.currentSlot = (short) l;
					cursor.setPosition( cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getX() + cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getWidth() / 2 - cursor.getWidth() / 2, 
						cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getY() + cellSprites[ GameView.currentLevel ][ GameView.currentSlot ].getHeight() / 2 - cursor.getHeight() / 2 );
					cursor.setVisible( true );
					blinkTimer = 5;
					
					infoLabel.setTextWrapped( Strings.get( GameView.levels[ GameView.currentLevel ].cells[ GameView.currentSlot ].textId ), GameView.screenWidth - leftButton.getWidth() - rightButton.getWidth() );
					infoLabel.setPosition( GameView.centerX - infoLabel.getWidth() / 2, GameView.screenHeight - infoLabel.getHeight() - 2 );

					onFire();		
					return true;
				}
			}
		}
	
		return false;
	}

	@Override
	final void onLeftKey() {
		// onLeftKey and onUpKey move back, while onRightKey and onDownKey move forward.
		if( state == 0 ) {
			selectPrevious();
		}
	}

	@Override
	final void onRightKey() {
		if( state == 0 ) {
			selectNext();
		}
	}

	@Override
	final void onShow() {
		//background
		GameView.stage.addWidget( background );
		refreshItems();
		
		// During the tutorial and completion scrolls, the right softkey and menu stay off the
		// stage and the scroll takes the left and right targets. State 6 adds them when the tutorial ends.
		if( ( state == 2 ) || ( state == 5 ) ) {
			GameView.stage.addWidget( tutorialScroll );
			GameView.stage.addWidget( leftButton );
			// Fire stays with this screen so that onFire can close the scroll, while the left and
			// right keys go to the scroll.
			GameView.stage.fireTarget = this;
			GameView.stage.leftTarget = tutorialScroll;
			GameView.stage.rightTarget = tutorialScroll;
			GameView.stage.upTarget = null;
			GameView.stage.downTarget = null;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.rightSoftkeyTarget = this;		
		} else if( state == 7 ) {
			GameView.stage.addWidget( tutorialScroll );
			GameView.stage.addWidget( leftButton );
			GameView.stage.fireTarget = this;
			GameView.stage.leftTarget = tutorialScroll;
			GameView.stage.rightTarget = tutorialScroll;
			GameView.stage.upTarget = null;
			GameView.stage.downTarget = null;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.rightSoftkeyTarget = this;	
			// Only the completion scroll gets sparkles.
			tutorialScroll.createSparkles();
		} else {
			// Every other state gets the full map layout: both softkeys, the menu, and all
			// directions routed to this screen.
			GameView.stage.addWidget( leftButton );
			GameView.stage.addWidget( rightButton );
			GameView.stage.addWidget(menu );
			cursor.setVisible( true );
			infoLabel.setVisible( true );
			GameView.stage.fireTarget = this;
			GameView.stage.leftTarget = this;
			GameView.stage.rightTarget = this;
			GameView.stage.upTarget = this;
			GameView.stage.downTarget = this;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.rightSoftkeyTarget = this;
		}
	}

	@Override
	final void onLeftSoftkey() {
		// The left softkey acts like fire, so it also advances the tutorial steps and starts the
		// selected slot.
		onFire();
	}

	@Override
	final void onRightSoftkey() {
		// Toggles between map (0) and menu (1); in any other state the right softkey does nothing here.
		if (state == 0) {
			//show menu
			GameView.stage.moveToTop( menu );
			menu.setVisible( true );
			GameView.stage.fireTarget = menu;
			GameView.stage.leftSoftkeyTarget = menu;
			GameView.stage.upTarget = menu;
			GameView.stage.downTarget = menu;
			// The left and right targets stay empty while the menu is open, and leaving it restores them to
			// this screen.
			GameView.stage.leftTarget = null;
			GameView.stage.rightTarget = null;

			state = 1;
		} else if (state == 1) {
			//restore game
			menu.setVisible( false );
			GameView.stage.fireTarget = this;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.upTarget = this;
			GameView.stage.downTarget = this;
			GameView.stage.leftTarget = this;
			GameView.stage.rightTarget = this;

			state = 0;
		}
	}

	@Override
	final void onFire() {
		// State 2 closes the intro scroll, shows the press hint and opens the first level.
		if( state == 2 ) {
			//exit intro
			GameView.stage.removeWidget( tutorialScroll );
			GameView.stage.fireTarget = this;
			// With no directional targets set, only fire and the softkeys reach this screen while
			// the hint is up.
			GameView.stage.leftTarget = null;
			GameView.stage.rightTarget = null;
			GameView.stage.upTarget = null;
			GameView.stage.downTarget = null;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.rightSoftkeyTarget = this;

			//show tutorial hint
			tutorialHint = new AnimatedSprite( GameView.getDrawable( GameView.press5Image ), 0 );
			tutorialHint.setPosition( GameView.centerX - tutorialHint.getWidth() / 2, GameView.screenHeight - tutorialHint.getHeight() - 1 );
			tutorialHint.setState( (byte) 3 );
			tutorialHint.setPressedCommand( new Event( (short) 2 ) );
			GameView.stage.addWidget( tutorialHint );

			//unlock the first level and its first slots
			GameView.levels[ 0 ].locked = false;
			GameView.levels[ 0 ].cells[ 0 ].visible = true;
			GameView.levels[ 0 ].cells[ 0 ].state = 1;
			GameView.levels[ 0 ].cells[ 1 ].visible = true;
			GameView.levels[ 0 ].cells[ 2 ].visible = true;
			GameView.levels[ 0 ].cells[ 3 ].visible = true;

			// Redrawing here recolours the level 0 sprite if it was drawn in gray, and it shows
			// the four newly visible markers.
			refreshItems();

			state = 3;
		} else if( state == 3 ) {
			// State 3 swaps the hint for the second tutorial scroll. The old hint is cleared and
			// dropped so that state 4 can build a fresh one.
			tutorialScroll = new PagedTextBox( GameView.getIntResource("tutorial_scroll_x"), GameView.getIntResource("tutorial_scroll_y"), GameView.getIntResource("tutorial_scroll_w"),GameView.getIntResource("tutorial_scroll_h"), Strings.get(101), 1, -1 );
			tutorialScroll.createContinueButton();
			tutorialScroll.createAvatar();
			tutorialScroll.createTutorialAvatar();

			GameView.stage.removeWidget( tutorialHint );
			tutorialHint.clear();
			tutorialHint = null;

			GameView.stage.addWidget( tutorialScroll );
			// The left and right keys go to the scroll again while fire stays here, so the next
			// fire closes it.
			GameView.stage.leftTarget = tutorialScroll;
			GameView.stage.rightTarget = tutorialScroll;

			state = 4;
		} else if( state == 4 ) {
			//exit intro
			GameView.stage.removeWidget( tutorialScroll );
			// As in state 2, closing the scroll routes fire and both softkeys here and clears all
			// directional targets, but nothing is unlocked this time.
			GameView.stage.fireTarget = this;
			GameView.stage.leftTarget = null;
			GameView.stage.rightTarget = null;
			GameView.stage.upTarget = null;
			GameView.stage.downTarget = null;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.rightSoftkeyTarget = this;

			//refresh tutorial hint
			tutorialHint = new AnimatedSprite( GameView.getDrawable( GameView.press5Image ), 0 );
			tutorialHint.setPosition( GameView.centerX - tutorialHint.getWidth() / 2, GameView.screenHeight - tutorialHint.getHeight() - 1 );
			tutorialHint.setState( (byte) 3 );
			tutorialHint.setPressedCommand( new Event( (short) 2 ) );
			GameView.stage.addWidget( tutorialHint );

			state = 5;
		} else if( state == 5 ) {
			// State 5 shows the last tutorial scroll, made of two strings joined by a blank line.
			tutorialScroll = new PagedTextBox( GameView.getIntResource("tutorial_scroll_x"), GameView.getIntResource("tutorial_scroll_y"), GameView.getIntResource("tutorial_scroll_w"), GameView.getIntResource("tutorial_scroll_h"), Strings.get(102).concat( "\n\n" ).concat( Strings.get(103) ), 1, -1 );
			tutorialScroll.createContinueButton();
			tutorialScroll.createAvatar();
			tutorialScroll.createTutorialAvatar();

			GameView.stage.removeWidget( tutorialHint );
			tutorialHint.clear();
			tutorialHint = null;

			GameView.stage.addWidget( tutorialScroll );
			GameView.stage.leftTarget = tutorialScroll;
			GameView.stage.rightTarget = tutorialScroll;

			state = 6;
		} else if( state == 6 ) {
			//show menu
			GameView.stage.removeWidget( tutorialScroll );
			// The right softkey and the menu join the stage only at this point. The menu was
			// hidden in the constructor and stays hidden until the right softkey shows it.
			GameView.stage.addWidget( rightButton );
			GameView.stage.addWidget(menu );
			GameView.stage.leftTarget = this;
			GameView.stage.rightTarget = this;
			GameView.stage.upTarget = this;
			GameView.stage.downTarget = this;
			cursor.setVisible( true );
			infoLabel.setVisible( true );
			state = 0;
		} else if( state == 7 ) {	
			// The completion state takes two fires: the first removes the scroll and sets it to
			// null, and the second posts event type 42.
			if( tutorialScroll != null ) {
				GameView.stage.removeWidget( tutorialScroll );
				GameView.stage.leftTarget = null;
				GameView.stage.rightTarget = null;
				tutorialScroll = null;
			} else {
				GameView.postEvent( new Event( (short) 42 ) );
			}
		} else if( state == 0 ) {
			// Type 1 slots, which are also the ones drawn with frame 2, post event type 43, and
			// all other slots post 44.
			if( GameView.levels[ GameView.currentLevel ].cells[ GameView.currentSlot ].type == 1 ) {
				GameView.postEvent( new Event( (short) 43 ) );
			} else {
				GameView.postEvent( new Event( (short) 44 ) );
			}
		}
	}

	@Override
	final void onUpKey() {
		if( state == 0 ) {
			selectPrevious();
		}
	}

	@Override
	final void onDownKey() {
		if( state == 0 ) {
			selectNext();
		}
	}

}
