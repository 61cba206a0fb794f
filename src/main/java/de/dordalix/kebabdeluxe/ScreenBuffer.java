/*
 * Wraps an offscreen ARGB bitmap and a canvas that draws into it, sharing one Paint for fills and
 * text, so colour and style set on it carry over to later calls. Each clip change refreshes
 * clipBounds, letting callers read the current clip, narrow it, and restore it afterwards with
 * setClip.
 */
package de.dordalix.kebabdeluxe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class ScreenBuffer {

	Rect clipBounds, srcRect, dstRect;

	RectF rectF;

	Bitmap bitmap;

	Paint paint = new Paint();

	Canvas canvas;

	Matrix baseMatrix, tileMatrix, combinedMatrix;

	// konstruktor für den screen buffer
	public ScreenBuffer() {

		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.FILL);

		clipBounds = new Rect();
		srcRect = new Rect();
		dstRect = new Rect();
		rectF = new RectF();

		bitmap = Bitmap.createBitmap(GameView.screenWidth, GameView.screenHeight,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		baseMatrix = new Matrix();
		tileMatrix = new Matrix();
		combinedMatrix = new Matrix();

		canvas.setMatrix(baseMatrix);
	}

	final int getClipWidth() {
		return clipBounds.right - clipBounds.left;
	}

	final void setColor(int color) {
		paint.setColor(color);
		// Alpha is forced to full, so a colour given without alpha, such as 0x000000, draws as
		// opaque black rather than invisible.
		paint.setAlpha(0xFF);
	}

	// legt ein neues bitmap an, wenn sich die größe geändert hat
	public final void setBufferSize(int width, int height) {
		// The bitmap is only replaced when the size differs, and the canvas is rebound so later
		// draws reach the new bitmap.
		if (bitmap.getWidth() != width ||
				bitmap.getHeight() != height) {
			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bitmap);
		}
	}

	// diese methode setzt den clip
	final void setClip(int x, int y, int width, int height) {
		// REPLACE discards any narrowed clip, which is how a clip saved earlier from clipBounds is
		// restored.
		canvas.clipRect(x, y, x + width, y + height,
				Region.Op.REPLACE);
		canvas.getClipBounds(clipBounds);
	}

	// zeichnet einen zentrierten text
	final void drawCenteredText(String text, int x, int y,
			int anchor) {
		paint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative, so y acts as the text's top: with ascent -12, y 10 becomes baseline
		// 22.
		y -= paint.ascent();
		paint.setAntiAlias(true);
		canvas.drawText(text, x, y, paint);
		// Anti-aliasing is switched off again so later draws with the shared paint are unaffected.
		paint.setAntiAlias(false);
	}

	final int getClipHeight() {
		return clipBounds.bottom - clipBounds.top;
	}

	// schneidet den clip
	final void intersectClip(int x, int y, int width, int height) {
		canvas.clipRect(x, y, x + width, y + height,
				Region.Op.INTERSECT);
		canvas.getClipBounds(clipBounds);
	}

	final void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

}
