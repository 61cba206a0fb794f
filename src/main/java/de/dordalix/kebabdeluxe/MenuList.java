/*
 * addRow appends rows and grows the widget's width and height. setPosition and onShow stack the
 * rows top to bottom, and selectRow moves the cursor sprite onto the chosen icon and swaps the
 * label fonts. Every icon and label carries a pressed command that handleCommand maps back to a
 * row index, and firing a row always goes through that row's icon. createArrows adds a full-width
 * frame with arrow strips above and below it.
 */
package de.dordalix.kebabdeluxe;

import java.util.Vector;

/**
 * Vertical list of rows, each an Object[] holding the icon, then the label. The selected index is
 * kept in menuSelections under "menu.<id>.index", so it survives rebuilding a list with the same id.
 */
public final class MenuList extends Widget {

	private Sprite topArrow;
	private Sprite bottomArrow;
	private BorderPanel frame;
	private byte menuId;
	/**
	 * Index of the highlighted row, restored from GameView.menuSelections, or 0 when nothing has
	 * been saved.
	 */
	private int selected;
	private Vector rows;
	private AnimatedSprite cursor;

	public MenuList( byte id ) {
		menuId = id;

		Byte b = ( Byte )GameView.menuSelections.get( "menu." + menuId + ".index" );
		if( b != null ) {
			selected = b.byteValue();
		}

		// The cursor is created here because addRow already uses its width to size the list.
		rows = new Vector(10);
		//cursor
		cursor = new AnimatedSprite( GameView.getDrawable( GameView.menuIconHighlightImage ), 0 );
	}

	/**
	 * Needs at least one row. Both the saved and the requested index are clamped to the last row,
	 * so a saved 3 in a two-row list becomes 1. The old label returns to fontPrimary before the
	 * new one gets fontSecondary, so the highlight holds when both are the same row.
	 */
	private void selectRow( int index ) {
		//safety check
		if( selected > rows.size() - 1 ) {
			selected = rows.size() - 1;
		}
		if( index > rows.size() - 1 ) {
			index = rows.size() - 1;
		}

		//get text boxes
		Object[] oldRow = ( Object[] ) rows.elementAt( selected );
		Object[] newRow = ( Object[] ) rows.elementAt( index );
		TextBox oldLabel = ( TextBox ) oldRow[ 1 ];
		TextBox newLabel = ( TextBox ) newRow[ 1 ];
		oldLabel.setFont( GameView.fontPrimary );
		newLabel.setFont( GameView.fontSecondary );

		//set position cursor
		AnimatedSprite newIcon = ( AnimatedSprite ) newRow[ 0 ];
		cursor.setPosition( newIcon.getX() + newIcon.getWidth() / 2 - cursor.getWidth() / 2, newIcon.getY() + newIcon.getHeight() / 2 - cursor.getHeight() / 2 );
		
		//set current index
		selected = index;
		// The index is saved under the list's id, so a rebuilt list with that id reopens on this
		// row.
		GameView.menuSelections.put( ( "menu." + menuId + ".index" ), new Byte( ( byte ) selected ) );
	}

	/**
	 * Reads row 0 first, so the list must not be empty. Icons go at x and labels at x plus the
	 * cursor width plus 2. Each row is as tall as its taller part, with the shorter part centred,
	 * followed by menu_itemspace. For example, a 20-high icon with a 12-high label puts the label
	 * 4 below the row top and advances 20 plus the spacing.
	 */
	private void layoutRows() {
		Object[] o = ( Object[] )rows.elementAt(0);
		int ox = x;

		int px = x + cursor.getWidth() + 2;
		int py = y;
	
		for( int l = 0; l < rows.size(); l++ ) {
			o = ( Object[] ) rows.elementAt( l );
			AnimatedSprite p = ( AnimatedSprite )o[0];
			TextBox t = ( TextBox )o[1];

			if( p.getHeight() >= t.getHeight() ) {
				p.setPosition( ox, py );
				t.setPosition( px, py + p.getHeight() / 2 - t.getHeight() / 2 );
				py += p.getHeight();
			} else {
				p.setPosition( ox, py + t.getHeight() / 2 - p.getHeight() / 2 );
				t.setPosition( px, py );
				py += t.getHeight();
			}	
			
			py += GameView.getIntResource("menu_itemspace");
		}

		if( frame != null ) {
			// The frame and arrows span the screen from x 0 whatever x is, with the arrows just
			// above and below the frame.
			frame.setPosition( 0, y );
			topArrow.setPosition( 0, frame.getY() - topArrow.getHeight() );
			bottomArrow.setPosition( 0, frame.getY() + frame.getHeight() );
		}

		// Reselecting puts the cursor back on the selected icon after the icons have moved.
		selectRow( selected );
	}

	@Override
	final void setPosition( int pX, int pY ) {
		x = pX;
		y = pY;
		layoutRows();
	}

	@Override
	final void handleCommand( Event pCmd ) {
		switch( pCmd.type ) {
		case 16:
			// The event data is the pressed icon or label. Its row is selected and that row's icon
			// is fired, and the inner break stops at the first match.
			Widget s2 = ( Widget )pCmd.data;

			for( int l = 0; l < rows.size(); l++ ) {
				Object[] o = ( Object[] ) rows.elementAt( l );
				if( ( s2 == o[ 0 ] ) || ( s2 == o[ 1 ] ) )  {
					selectRow( l );
					( ( Widget )o[ 0 ] ).onFire();

					break;
				}
			}
			break;
		}
	}

	/**
	 * Icon and label share pCmd. Each one also gets a pressed command of type 46 that carries this
	 * list and a type 16 event naming that widget, which handleCommand matches back to its row.
	 */
	final void addRow( TextBox pText, AnimatedSprite pImage, Event pCmd ) {
		Object[] o = new Object[ 2 ];
		if( pCmd != null ) {
			pText.setCommand( pCmd );
			pImage.setCommand( pCmd );
		}

		o[ 0 ] = pImage;
		o[ 1 ] = pText;
		rows.addElement( o );

		//set text align
		pText.alignment = 20;

		//calculate total size
		int pw = cursor.getWidth() + 2 + pText.getWidth();
		if( pw > width ) {
			width = pw;
		}
		height += Math.max( pImage.getHeight(), pText.getHeight() );
		height += GameView.getIntResource("menu_itemspace");

		pImage.setPressedCommand( new Event( (short) 46, new Object[] { this, new Event( (short) 16, pImage ) } ) );
		pText.setPressedCommand( new Event( (short) 46, new Object[] { this, new Event( (short) 16, pText ) } ) );
	}

	@Override
	final void setVisible( boolean on ) {
		super.setVisible( on );
		cursor.setVisible( on );
		
		for( int l = 0; l < rows.size(); l++ ) {
			Object[] o = ( Object[] ) rows.elementAt( l );
			AnimatedSprite i = ( AnimatedSprite ) o[ 0 ];
			TextBox t = ( TextBox ) o[ 1 ];

			i.setVisible( on );
			t.setVisible( on );
		}

		if( topArrow != null ) {
			topArrow.setVisible( on );
		}
		if( bottomArrow != null ) {
			bottomArrow.setVisible( on );
		}
		if( frame != null ) {
			frame.setVisible( on );
		}
		
	}

	@Override
	final void clear() {
		rows = null;
	}

	final void createArrows( boolean on ) {
		// Uses the height accumulated so far, so call it after all rows are added. onShow adds the
		// frame and arrows without a null check, so this must also run before the list is shown.
		frame = new BorderPanel( 0, y, GameView.screenWidth, height, 0 );

		//top arrow
		TileSheet ts = GameView.getDrawable( GameView.scrollBorderImage );

 		topArrow = new Sprite( ts, 1, 0, GameView.screenWidth, ts.getDrawHeight() );
		topArrow.setPosition( 0, frame.getY() - topArrow.getHeight() );

		//bottom arrow
		bottomArrow = new Sprite( ts, 1, 3, GameView.screenWidth, ts.getDrawHeight() );
		bottomArrow.setPosition( 0, frame.getY() + frame.getHeight() );
	}

	@Override
	final void onShow() {
		GameView.stage.addWidget( frame );
		GameView.stage.addWidget( topArrow );
		GameView.stage.addWidget( bottomArrow );
		GameView.stage.addWidget(cursor );

		for( int l = 0; l < rows.size(); l++ ) {
			Object[] o = ( Object[] ) rows.elementAt( l );
			AnimatedSprite i = ( AnimatedSprite ) o[ 0 ];
			TextBox t = ( TextBox ) o[ 1 ];
			GameView.stage.addWidget( i );
			GameView.stage.addWidget( t );
		}

		layoutRows();
	}

	@Override
	final void onHide() {
		GameView.stage.removeWidget( frame );
		GameView.stage.removeWidget( topArrow );
		GameView.stage.removeWidget( bottomArrow );
		GameView.stage.removeWidget(cursor );

		for( int l = 0; l < rows.size(); l++ ) {
			Object[] o = ( Object[] ) rows.elementAt( l );
			AnimatedSprite i = ( AnimatedSprite ) o[ 0 ];
			TextBox t = ( TextBox ) o[ 1 ];
			GameView.stage.removeWidget( i );
			GameView.stage.removeWidget( t );
		}
	}

	@Override
	final void onLeftSoftkey() {
		onFire();
	}

	@Override
	final void onFire() {
		super.onFire();
		( ( AnimatedSprite )( ( Object[] )rows.elementAt(selected) )[0] ).onFire();
	}

	@Override
	final void onUpKey() {
		int id = selected - 1;
		// onUpKey and onDownKey wrap around at both ends.
		if( id < 0 ) {
			id = rows.size() - 1;
		}

		selectRow( id );
	}

	@Override
	final void onDownKey() {
		int id = selected + 1;
		if( id > rows.size() - 1 ) {
			id = 0;
		}

		selectRow( id );
	}

}
