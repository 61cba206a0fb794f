package de.dordalix.kebabdeluxe;

import java.util.Vector;

//anzeige von sprechblasen bei charakteren
public final class SpeechBubble extends Widget {

	// timer der für die zeit verantwortlich ist, die sprechblase anzuzeigen
	private byte timer;

	// welchen font verwendet das spiel
	private MonoFont font;

	// Text muss in abgesetzten zeilen angezeigt werden, diese sind hier drin
	private Vector lines;

	// farbe der sprechblase
	private int color;

	// um diesen wert steigt die sprechblase pro update nach oben
	int riseSpeed;

	// konstruktor
	public SpeechBubble(String text, int x, int y, int color, int fontSize, int maxWidth) {
		font = MonoFont
				.create(32, 1, fontSize);
		lines = wrapText(text, maxWidth);
		this.color = color;

		// wie breit muss die sprechbuse sein
		width = 0;

		// wenn die Zeile breiter ist als der aktuelle wert, ist das die neue breite
		for (int i = 0; i < lines.size(); i++) {
			int w = font.measureWidth((String) lines.elementAt(i));
			if (w > width) {
				width = w;
			}
		}

		// Two extra pixels leave room for the outline, which is drawn up to two pixels right and
		// below. Example: a widest line of 40 and two lines of height 10 give a 42 by 22 bubble.
		width += 2;
		height = font.getLineHeight() * lines.size() + 2;
		// x and y arrive as the bubble's centre and are stored as its top-left corner.
		this.x = x - width / 2;
		this.y = y - height / 2;

		riseSpeed = GameView.nextRandom(2) + 1;
	}

	// text der eingegeben wird und die maximale breite bekommt
	private Vector wrapText(String text, int maxWidth) {
		Vector l;

		// wenn die zeile all in eine zeile hineinpasst
		if (font.measureWidth(text) <= maxWidth) {
			l = new Vector(1);
			l.addElement(text);

		} else {

			// wörter verwalten
			final Vector words = new Vector(10, 10);

			// im anschluss werden die zeilen angehängt
			l = new Vector();

			// anzahl der buchstaben im text
			final int length = text.length();

			// der start bei jedem neuen wort
			int start = 0;

			int i;

			// suche nach leerzeichen, um wörter vom String trennen zu können
			for (i = 0; i < length; i++) {

				// wenn ein leerzeichen gefunden wird, muss das wort im vector gespeichert werden
				if (text.charAt(i) == ' ') {
					try {
						// Each space yields the trimmed word plus a separate " " element, so
						// spacing is kept when words are rejoined.
						words.addElement(text.substring(start, i).trim());
						words.addElement(" ");
					} catch (Exception e) {
					}
					start = i + 1;
				}
			}

			// das letzte wort anhängen
			if (start < i) {
				try {
					words.addElement(text.substring(start).trim());
				} catch (Exception e) {
				}
			}

			final int lastIndex = words.size() - 1;

			// ansammeln von wörter
			String v = "";

			for (int j = 0; j < words.size(); j++) {
				String s = (String) words.elementAt(j);
				
				// zeilenumbruch
				if (	s.length() == 1 &&
						s.charAt(0) == '\n') {
					
					l.addElement(v.trim());
					v = "";
				}
				else {
					final String previousValue = v;					
					v += s;
					
					// wenn breite ein ein wort passen würde, kann das wort angehängt werden
					if (font.measureWidth(v) <= maxWidth) {
						if (j == lastIndex) {
							l.addElement(v.trim());
						}
					}					
					
					// ansonsten soll der vorherige wert in einem index verpackt werden
					else {
						// When the next word overflows, the text gathered so far becomes a line; a
						// single word wider than maxWidth still gets a line of its own, unbroken.
						if (previousValue.trim().length() > 0) {
							l.addElement(previousValue.trim());
						}
						v = s;
						if (j == lastIndex) {
							l.addElement(v.trim());
						}
					}
				}				
			}
		}
		return l;
	}

	public final void update() {
		if (!MinigameBoard.paused) {
			++timer;
			setPosition(x, y - riseSpeed);

			// After 20 unpaused updates the bubble is removed from the stage before clear() nulls
			// lines, which paint reads.
			if (timer == 20) {
				GameView.stage.removeWidget(this);
				clear();
			}
		}
	}

	public final void paint(ScreenBuffer g) {

		// The current clip is saved first because intersectClip narrows it; setClip restores it at
		// the end.
		final int clipX = g.clipBounds.left;
		final int clipY = g.clipBounds.top;
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();

		g.intersectClip(x, y, width, height);

		int x = this.x + width / 2;
		int y = this.y;
		final int lineHeight = font.getLineHeight();

		// setzt font ein
		g.paint.setTypeface(font.typeface);
		g.paint.setTextSize(font.size);

		// schwarzer outline
		for (int j = 0; j < lines.size(); j++) {
			
			final String s = (String) lines.elementAt(j);

			// farbe
			g.setColor(0x000000);
			final int anchor = 17;
			// Eight black copies around the centre offset (x+1, y+1) form a one-pixel outline; the
			// coloured text is drawn last, on top.
			g.drawCenteredText(s, x, y, anchor);
			g.drawCenteredText(s, x + 1, y, anchor);
			g.drawCenteredText(s, x + 2, y, anchor);
			g.drawCenteredText(s, x, y + 1, anchor);
			g.drawCenteredText(s, x + 2, y + 1, anchor);
			g.drawCenteredText(s, x, y + 2, anchor);
			g.drawCenteredText(s, x + 1, y + 2, anchor);
			g.drawCenteredText(s, x + 2, y + 2, anchor);

			// farbe
			g.setColor(this.color);
			g.drawCenteredText(s, x + 1, y + 1, anchor);

			y += lineHeight;
		}

		// stellt den vorherigen clip wieder her, da die sprechblase fertig ist
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// aufräumstation
	final void clear() {
		super.clear();
		lines = null;
		font = null;
	}
}
