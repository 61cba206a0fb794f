/*
 * Wraps an Android Paint set to a bold monospace typeface at a pixel size, and gives its rounded
 * line spacing and text widths.
 */
package de.dordalix.kebabdeluxe;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class MonoFont {

	private Paint paint;
	private int lineHeight;

	Typeface typeface;
	int size;

	private MonoFont(Typeface face, int pixelSize) {
		typeface = face;
		size = pixelSize;

		paint = new Paint();
		paint.setTypeface(face);
		paint.setTextSize(pixelSize);
		lineHeight = Math.round(paint.getFontSpacing());
	}

	public static MonoFont create(int faceMod, int pointSize, int pixelSize) {
		return new MonoFont(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD), pixelSize);
	}

	final int getLineHeight() {
		return lineHeight;
	}

	final int measureWidth(String text) {
		// measureText returns a float and the cast truncates it, so 12.7 becomes 12.
		return (int) paint.measureText(text);
	}
}
