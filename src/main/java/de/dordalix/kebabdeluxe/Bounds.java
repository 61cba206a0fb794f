package de.dordalix.kebabdeluxe;

//begrenzungs logik
public final class Bounds {

	public Bounds() {
	}

	public Bounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	static boolean contains(int left, int top, int width, int height, int x, int y) {
		// Right and bottom edges count as inside: with left 10 and width 5, x 15 is contained.
		return x >= left && y >= top && x <= left + width &&
				y <= top + height;
	}

	// schneidet die grenze auf den übergebenen bereich zu
	final void clipTo(int x, int y, int width, int height) {
		// Intersects this box with the given area; without overlap it collapses to zero size on an
		// edge, never a negative size. Example: (0,0,10,10) clipped to (5,5,20,20) becomes
		// (5,5,5,5).
		int right = x + width;
		int bottom = y + height;
		int sourceLeft = this.left;
		int sourceTop = this.top;
		int sourceRight = this.left + this.width;
		int sourceBottom = this.top + this.height;

		// linke seite nicht links vom bereich
		if (sourceLeft < x) {
			sourceLeft = x;
		}
		// linke seite nicht rechts vom bereich
		else if (sourceLeft > right) {
			sourceLeft = right;
		}

		// obere seite nicht über dem bereich
		if (sourceTop < y) {
			sourceTop = y;
		}
		// obere seite nicht unter dem bereich
		else if (sourceTop > bottom) {
			sourceTop = bottom;
		}

		// rechte seite nicht rechts vom bereich
		if (sourceRight > right) {
			sourceRight = right;
		}
		// rechte seite nicht links von der linken seite
		if (sourceRight < sourceLeft) {
			sourceRight = sourceLeft;
		}

		// untere seite nicht unter dem bereich
		if (sourceBottom > bottom) {
			sourceBottom = bottom;
		}
		// wenn der wert der unteren grenze nicht korrekt sein sollte
		if (sourceBottom < sourceTop) {
			sourceBottom = sourceTop;
		}

		// übernimmt die zugeschnittenen werte
		this.left = sourceLeft;
		this.top = sourceTop;

		// die breite wird zugewiesen
		this.width = sourceRight - sourceLeft;

		// ebenfalls die richtige höhe
		this.height = sourceBottom - sourceTop;
	}

	// wenn die grenzen schneiden
	final boolean intersects(Bounds other) {
		return overlaps(
				other.left,
				other.top,
				other.width,
				other.height);
	}

	// prüft, ob sich der bereich mit dieser grenze überschneidet
	final boolean overlaps(int x2, int y2, int width2,
			int height2) {
		final int x1 = left;
		final int y1 = top;
		final int right = left + this.width;
		final int bottom = top + height;

		// Edges that only touch count as overlapping, as they do in contains.
		return x2 <= right && x2 + width2 >= x1 && y2 <= bottom &&
				y2 + height2 >= y1;
	}

	// x-wert der linken grenze
	int left;

	// y-wert der obersten grenze
	int top;

	// breite
	int width;

	// höhe
	int height;
}
