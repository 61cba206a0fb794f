/*
 * Shows a value out of a maximum as a bar made of up to three foreground and three background
 * pieces: a start cap, a stretched middle and an end cap. The pieces run horizontally for layout 0
 * or vertically for layout 1. The constructor builds and places the pieces, and it parents the
 * foreground ones to the panel bar. updateValueText then resizes bar along the layout axis to the
 * value's share of the full length. setValue and addValue clamp the value and trigger that resize,
 * while onShow and onHide add and remove the pieces and the optional label on GameView.stage.
 */
package de.dordalix.kebabdeluxe;

public final class CountBar extends Widget {

	private TextBox countLabel;
	private byte layout;
	int maxValue;
	int currentValue;
	private byte alignment;
	/**
	 * Row 0 holds the background pieces and row 1 the foreground pieces. Columns 0, 1 and 2 are
	 * the start cap, the middle and the end cap, and any of them may stay null.
	 */
	private Sprite[][] sprites;
	private BorderPanel bar;
	
	/**
	 * A negative tile index leaves that piece out. The middle pieces get pLength minus one
	 * foreground draw size for each cap present, so pLength 100 with two caps 8 wide gives a
	 * middle of 84.
	 */
	public CountBar( int pX, int pY, TileSheet pFgSheet, int pFgStart, int pFgMiddle, int pFgEnd, TileSheet pBgSheet, int pBgStart, int pBgMiddle , int pBgEnd , byte pLayout , int pLength , int pValue , int pMax , byte pAlignment ) {
		x = pX;
		y = pY;
		layout = pLayout;
		maxValue = pMax;
		currentValue = pValue;
		alignment = pAlignment;
		
		sprites = new Sprite[ 2 ][ 3 ];
		
		if( pLayout == 0 ) {
			//horizontal
			width = pLength;
			height = pFgSheet.getDrawHeight();
			
			//calculate size
			if( pFgStart >= 0 ) {
				// The length left for the middle comes from the foreground sheet alone and is
				// reused for the background middle.
				pLength -= pFgSheet.getDrawWidth();
			}
			if( pFgEnd >= 0 ) {
				pLength -= pFgSheet.getDrawWidth();
			} 
						
			//background
			if( pBgSheet != null ) {
				if( pBgStart >= 0 ) {
					sprites[ 0 ][ 0 ] = new Sprite( pBgSheet, pBgStart, 0 );
				}
				if( pBgMiddle >= 0 ) {
					sprites[ 0 ][ 1 ] = new Sprite( pBgSheet, pBgMiddle, 0, pLength, pBgSheet.getDrawHeight() );
				}
				if( pBgEnd >= 0 ) {
					sprites[ 0 ][ 2 ] = new Sprite( pBgSheet, pBgEnd, 0 );
				}
			}
			
			//foreground
			if( pFgStart >= 0 ) {
				sprites[ 1 ][ 0 ] = new Sprite( pFgSheet, pFgStart, 0 );
			}
			if( pFgMiddle >= 0 ) {
				sprites[ 1 ][ 1 ] = new Sprite( pFgSheet, pFgMiddle, 0, pLength, pFgSheet.getDrawHeight() );
			}
			if( pFgEnd >= 0 ) {
				sprites[ 1 ][ 2 ] = new Sprite( pFgSheet, pFgEnd, 0 );										
			}
	
			//position sprites
			bar = new BorderPanel( x, y, width, height, -1, -1 );
			// Foreground pieces are laid end to end starting at pX. Each background piece copies
			// the position of the foreground piece in its column, so a background piece without a
			// foreground partner is not positioned here.
			for( int l = 0; l < 3; l++ ) {
				if( sprites[ 1 ][ l ] != null ) {
					sprites[ 1 ][ l ].setPosition( pX, pY );
					pX += sprites[ 1 ][ l ].getWidth();
					sprites[ 1 ][ l ].setParent( bar );
					
					if( sprites[ 0 ][ l ] != null ) {
						sprites[ 0 ][ l ].setPosition( sprites[ 1 ][ l ].getX(), sprites[ 1 ][ l ].getY() );
					}
				}
			}
		} else if( pLayout == 1 ) {
			//vertical
			width = pFgSheet.getDrawWidth();
			height = pLength;

			//calculate size
			if( pFgStart >= 0 ) {
				pLength -= pFgSheet.getDrawHeight();
			}
			if( pFgEnd >= 0 ) {
				pLength -= pFgSheet.getDrawHeight();
			} 

			//background
			if( pBgSheet != null ) {
				if( pBgStart >= 0 ) {
					sprites[ 0 ][ 0 ] = new Sprite( pBgSheet, pBgStart, 0 );
				}
				if( pBgMiddle >= 0 ) {
					sprites[ 0 ][ 1 ] = new Sprite( pBgSheet, pBgMiddle, 0, pBgSheet.getDrawWidth(), pLength );
				}
				if( pBgEnd >= 0 ) {
					sprites[ 0 ][ 2 ] = new Sprite( pBgSheet, pBgEnd, 0 );
				}
			}
			
			//foreground
			if( pFgStart >= 0 ) {
				sprites[ 1 ][ 0 ] = new Sprite( pFgSheet, pFgStart, 0 );
			}
			if( pFgMiddle >= 0 ) {
				sprites[ 1 ][ 1 ] = new Sprite( pFgSheet, pFgMiddle, 0, pFgSheet.getDrawWidth(), pLength );
			}
			if( pFgEnd >= 0 ) {
				sprites[ 1 ][ 2 ] = new Sprite( pFgSheet, pFgEnd, 0 );										
			}
			
			//position sprites
			bar = new BorderPanel( x, y, width, height, -1, -1 );
			for( int l = 0; l < 3; l++ ) {
				if( sprites[ 1 ][ l ] != null ) {
					sprites[ 1 ][ l ].setPosition( pX, pY );
					pY += sprites[ 1 ][ l ].getHeight();
					sprites[ 1 ][ l ].setParent( bar );
					
					if( sprites[ 0 ][ l ] != null ) {
						sprites[ 0 ][ l ].setPosition( sprites[ 1 ][ l ].getX(), sprites[ 1 ][ l ].getY() );
					}
				}
			}
		}
	}

	private void updateValueText() {
		if( layout == 0 ) {
			//horizontal
			int p = GameView.multiplyFixed( GameView.divideFixed( currentValue << 16, maxValue << 16 ), width << 16 ) >> 16;
			bar.setWidth( p );
			
			if( alignment == 1 ) {
				// Alignment 1 keeps bar against the right edge: with x 10, width 80 and a new
				// width of 20, bar moves to x 70.
				bar.setPosition( x + width - bar.getWidth(), y );				
			}
			
			if( countLabel != null ) {
				countLabel.setText( String.valueOf( currentValue ).concat( "/" ).concat( String.valueOf( maxValue ) ) );
				// The label text and its centring over the middle foreground piece are refreshed
				// only in the horizontal layout.
				countLabel.setPosition( sprites[ 1 ][ 1 ].getX() + sprites[ 1 ][ 1 ].getWidth() / 2 - countLabel.getWidth() / 2, sprites[ 1 ][ 1 ].getY() + sprites[ 1 ][ 1 ].getHeight() / 2 - countLabel.getHeight() / 2 );
			}
		} else {
			//vertical
			int p = GameView.multiplyFixed( GameView.divideFixed( currentValue << 16, maxValue << 16 ), height << 16 ) >> 16;
			bar.setHeight( p );
			
			if( alignment == 3 ) {
				// Alignment 3 is the vertical counterpart and keeps bar against the bottom edge.
				bar.setPosition( x, y + height - bar.getHeight() );				
			}
		}
	}	

	final void addValue( int pAdd ) {
		// Going through setValue clamps the sum as well, so a negative pAdd can lower the value to
		// 0 but not below.
		setValue( currentValue + pAdd );
	}

	@Override
	final void setVisible( boolean on ) {
		if( visible != on ) {
			visible = on;
			repaint();
							
			for( int k = 0; k < 2; k++ ) {
				for( int l = 0; l < 3; l++ ) {
					if( sprites[ k ][ l ] != null ) {
						sprites[ k ][ l ].setVisible(visible );
					}
				}
			}
			
			if( countLabel != null ) {
				countLabel.setVisible(visible );
			}
		}
	}

	final void setValue( int pValue ) {
		// The value is clamped into 0..maxValue: with a maximum of 50, setValue(70) stores 50 and
		// setValue(-3) stores 0. The constructor does not apply this clamp to pValue, and an
		// unchanged value skips the resize.
		if( pValue > maxValue ) {
			pValue = maxValue;
		} else  if( pValue < 0 ) {
			pValue = 0;
		}

		if ( currentValue != pValue ) {
			currentValue = pValue;
			updateValueText();
		}
	}

	final void createLabel() {
		// onShow adds the label only if it already exists, so this must run before the bar is
		// shown for the label to reach the stage.
		countLabel = new TextBox( String.valueOf( currentValue ).concat( "/" ).concat( String.valueOf( maxValue ) ) );
	}

	@Override
	final void onShow() {
		for( int k = 0; k < 2; k++ ) {
			for( int l = 0; l < 3; l++ ) {
				if( sprites[ k ][ l ] != null ) {
					GameView.stage.addWidget( sprites[ k ][ l ] );
				}
			}
		}
		if( countLabel != null ) {
			GameView.stage.addWidget(countLabel );
		}

		// The constructor never sizes bar, so this call is what first matches bar to the value
		// when the widget is shown.
		updateValueText();
	}

	@Override
	final void onHide() {
		for( int k = 0; k < 2; k++ ) {
			for( int l = 0; l < 3; l++ ) {
				if( sprites[ k ][ l ] != null ) {
					GameView.stage.removeWidget( sprites[ k ][ l ] );
				}
			}
		}
		if( countLabel != null ) {
			GameView.stage.removeWidget(countLabel );
		}		
	}

}
