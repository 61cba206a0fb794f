/*
 * Base for every on-screen element: an absolute rectangle, a visibility flag, and three events
 * that the input hooks post through GameView.postEvent. Key hooks send the general command, a
 * press sends the pressed command at once, and fireReleased sends the released one. Moving,
 * showing or hiding marks the affected area dirty on GameView.stage. When a parent is set, that
 * area is first clipped to every ancestor's rectangle through getBounds. All clipping shares the
 * static sharedBounds box, so its contents are valid only until the next repaint.
 */
package de.dordalix.kebabdeluxe;

// basisklasse für alle elemente mit position und größe auf dem bildschirm
public class Widget {

	/**
	 * Stage coordinates, not offsets from the parent: getBounds clips against each ancestor's own
	 * x, y, width and height unchanged.
	 */
	int x, y, width, height;

	boolean visible = true;

	// allgemeines kommando des sprites
	Event command;

	// wem untergeordnet der sprite zugewiesen ist
	private Widget parent;

	// kommando zum drücken der maustaste
	private Event pressedCommand;

	// kommando zum loslassen der Maustaste
	private Event releasedCommand;

	// gemeinsame grenze zum berechnen des neu zu zeichnenden bereichs
	static Bounds sharedBounds = new Bounds();

	// sendet das kommando für das loslassen der maustaste
	final void fireReleased() {
		// Paired with handlePress, which accepts a press for a widget that holds only this event
		// without posting anything.
		GameView.postEvent(releasedCommand);
	}

	// updatet eine klasse
	void update() {
	}

	// eingehende nachricht wird durch diese methode bearbeitet
	void handleCommand(Event m) {
	}

	// malestation
	void paint(ScreenBuffer g) {
	}

	// schneidet die grenze auf diesen sprite und alle übergeordneten sprites zu
	final void getBounds(Bounds b) {
		Widget s = this;
		// The loop starts with this sprite itself, then climbs through every parent, so the box
		// ends up inside all ancestors.
		do {
			// die grenze der Bounds wird auf x, y, width und height des sprites zugeschnitten
			b.clipTo(s.x, s.y, s.width, s.height);
			// weiter zum übergeordneten sprite
			s = s.parent;
		} while (s != null);
	}

	// zuweisung, welches sprites untergeordnet ist
	final void setParent(Widget s) {
		// Only getBounds and repaint read the parent; it limits the dirty area and nothing else.
		parent = s;
	}

	// sichtbarkeit des sprites setzen
	void setVisible(boolean e) {
		// Switching either way triggers one repaint of the current area.
		if (visible != e) {

			// sichtbarkeit übernehmen
			visible = e;

			// bei änderung soll auch repaint aufgerufen werden
			repaint();
		}
	}

	// neue positionszuweisung des sprites 
	void setPosition(int newX, int newY) {
		// wenn der sprite sichtbar ist
		if (visible) {
			// Repainting before and after the move marks both the old and the new area.
			repaint();
			x = newX;
			y = newY;
			repaint();
		} else {
			// A hidden sprite moves without marking anything; a later setVisible(true) repaints
			// the rectangle at its new place.
			x = newX;
			y = newY;
		}
	}

	// zurücksetzen
	void reset() {
	}

	// sprite wird bereinigt
	void clear() {
		// Position, size and visibility survive; only the three events and the parent link are
		// dropped.
		command = null;
		pressedCommand = null;
		releasedCommand = null;
		// parent is cleared too, so a cleared sprite repaints its own rectangle unclipped.
		parent = null;
	}

	// zuweisung des kommandos, welches später ausgeführt werden muss
	final void setCommand(Event m) {
		command = m;
	}

	// zuweisung des kommandos, wenn die maustaste gedrückt wurde
	final void setPressedCommand(Event m) {
		pressedCommand = m;
	}

	// zuweisung des kommandos, wenn die maustaste losgelassen wurde
	final void setReleasedCommand(Event m) {
		releasedCommand = m;
	}

	// wenn der spieler eine maustaste gedrückt hat
	boolean handlePress(int x, int y) {
		// The tap coordinates are not read here; this only reports whether the sprite has a press
		// or a release event.
		boolean success = false;

		
		// A pressed command is posted at once; a sprite with only a released command still reports
		// the press as handled, and that command is sent later by fireReleased.
		if (pressedCommand != null) {
			GameView.postEvent(pressedCommand);
			success = true;

		}
		// wenn nur ein kommando zum loslassen gesetzt ist
		else if (releasedCommand != null) {
			success = true;
		}

		
		return success;
	}

	// setzt die breite
	void setWidth(int width) {
	}

	// nimmt die breite und höhe des sprites und prüft ob die eingabe die x und y werte darin schneidet
	final boolean contains(int x, int y) {
		// The parameters shadow the fields, so this.x and this.y are the sprite's corner, while x
		// and y are the tested point.
		return Bounds.contains(this.x, this.y, width, height, x, y);
	}

	// event für die pfeiltaste links
	void onLeftKey() {
		// All six key hooks post the same general command by default, so a plain widget reacts the
		// same way to arrows, softkeys and fire.
		GameView.postEvent(command);
	}

	// event für die pfeiltaste rechts
	void onRightKey() {
		GameView.postEvent(command);
	}

	// event wenn etwas angezeigt wird
	void onShow() {
	}

	// event wenn etwas ausgeblendet wird
	void onHide() {
	}

	// event für den linken softkey
	void onLeftSoftkey() {
		GameView.postEvent(command);
	}

	// event für den rechten softkey
	void onRightSoftkey() {
		GameView.postEvent(command);
	}

	// event für die feuertaste
	void onFire() {
		GameView.postEvent(command);
	}

	// gibt x wert zurück
	final int getX() {
		return x;
	}

	// gibt y wert zurück
	final int getY() {
		return y;
	}

	// gibt die mitte von x zurück (halbe breite + linke grenze)
	final int getCenterX() {
		// Integer division rounds down: x 10 with width 5 gives 12.
		return x + width / 2;
	}

	// gibt die mitte von y zurück (halbe höhe + obere grenze)
	final int getCenterY() {
		return y + height / 2;
	}

	// gibt width
	final int getWidth() {
		return width;
	}

	// gibt height
	final int getHeight() {
		return height;
	}

	// markiert den bereich des sprites zum neu zeichnen
	final void repaint() {
		// wenn das objekt keinen parent hat
		if (parent == null) {
			// Without a parent the full rectangle is marked; otherwise it is clipped to the
			// ancestors so nothing outside them is marked.
			GameView.stage.addDirtyRegion(x, y, width, height);
		}
		// wenn das wissen eines parents schon vorhanden ist
		else {

			// grenze auf start setzen
			sharedBounds.left = x;
			sharedBounds.top = y;
			sharedBounds.width = width;
			sharedBounds.height = height;

			// auf die grenzen der parents zuschneiden
			parent.getBounds(sharedBounds);
			// The box is read right after clipping, since the next repaint on any widget
			// overwrites the shared static.
			GameView.stage.addDirtyRegion(sharedBounds.left, sharedBounds.top,
					sharedBounds.width, sharedBounds.height);
		}
	}

	// gibt an, ob der sprite sichtbar ist
	final boolean isVisible() {
		return visible;
	}

	// event für die pfeiltaste hoch
	void onUpKey() {
		GameView.postEvent(command);
	}

	// event für die pfeiltaste runter
	void onDownKey() {
		GameView.postEvent(command);
	}

	// event nach dem fortsetzen des spiels
	void onResumed() {
	}

}
