/*
 * Draws one of three sources clipped to its box. These are a Bitmap at its natural size, a
 * grayscale ARGB array that grayscale builds from that bitmap, or a TileSheet frame. The frame is
 * repeated across the box when the tile size differs from the box. Once the array exists, paint
 * uses it in place of the bitmap until clear drops both.
 */
package de.dordalix.kebabdeluxe;

import android.graphics.Bitmap;

/**
 * Simple bitmap-backed sprite.
 * Can display a single image or animated tile sheet.
 */
public final class Sprite extends Widget {
	Bitmap bitmap;
	private TileSheet animation;
	int frame;
	private int mode;

	// Grayscaled pixel data (lazy-initialized)
	int[] pixels;

	public Sprite(Bitmap image) {
		bitmap = image;
		width = image.getWidth();
		height = image.getHeight();
	}

	public Sprite(TileSheet tiles) {
		// Uses tile 0 in mode 0, with the sheet's current draw size as the box.
		this(tiles, 0, 0, tiles.getDrawWidth(), tiles.getDrawHeight());
	}

	public Sprite(TileSheet tiles, int tileIndex, int tileMode) {
		animation = tiles;
		animation.setIndex(tileIndex);
		animation.mode = tileMode;
		frame = tileIndex;
		mode = tileMode;
		width = tiles.getDrawWidth();
		height = tiles.getDrawHeight();
	}

	public Sprite(TileSheet tiles, int tileIndex,
				  int tileMode, int boxW, int boxH) {
		animation = tiles;
		frame = tileIndex;
		mode = tileMode;
		width = boxW;
		height = boxH;
	}

	final void setFrame(int frIndex) {
		frame = frIndex;
		repaint();
	}

	final void setSheetRow(int newFrame, int newMode, boolean animated) {
		// Repainting before and after the size change redraws both the old and the new bounds, and
		// setWidth does the same.
		repaint();
		animation.setIndex(0);
		animation.mode = newMode;
		width = animation.getDrawWidth();
		height = animation.getDrawHeight();
		frame = 0;
		mode = newMode;
		repaint();
	}

	@Override
	final void paint(ScreenBuffer view) {
		int oldLeft = view.clipBounds.left;
		int oldTop = view.clipBounds.top;
		int oldWidth = view.getClipWidth();
		int oldHeight = view.getClipHeight();

		view.intersectClip(x, y, width, height);

		if(bitmap != null || pixels != null) {
			if(pixels == null) {
				Bitmap src = bitmap;
				int imgW = src.getWidth();
				int imgH = src.getHeight();

				view.srcRect.left = 0;
				view.srcRect.top = 0;
				view.srcRect.right = imgW;
				view.srcRect.bottom = imgH;
				view.dstRect.left = x;
				view.dstRect.top = y;
				view.dstRect.right = x + imgW;
				view.dstRect.bottom = y + imgH;
				view.canvas.drawBitmap(src, view.srcRect, view.dstRect, null);
			}
			else {
				// The array was filled with width as its row stride, so it is drawn with that
				// stride and the box size.
				view.canvas.drawBitmap(pixels, 0, width, x, y, width, height, true, null);
			}
		}
		else if(animation != null) {
			animation.setIndex(frame);
			animation.mode = mode;
			int tileW = animation.getDrawWidth();
			int tileH = animation.getDrawHeight();

			// fast path: exact size match
			if(tileW == width && tileH == height) {
				animation.setOffset(x, y);
				animation.draw(view);
			}
			// tiled drawing: repeat until area is filled
			else {
				// Tiles step by their own size from the top-left, and the clip cuts the last row
				// and column. A 50-wide box with 20-wide tiles draws at offsets 0, 20 and 40, and
				// the last tile shows 10 pixels.
				int limitY = y + height;
				int limitX = x + width;

				for(int cy = y; cy < limitY; cy += tileH) {
					for(int cx = x; cx < limitX; cx += tileW) {
						animation.setOffset(cx, cy);
						animation.draw(view);
					}
				}
			}
		}

		view.setClip(oldLeft, oldTop, oldWidth, oldHeight);
	}

	@Override
	final void clear() {
		super.clear();
		bitmap = null;
		animation = null;
		pixels = null;
	}

	@Override
	final void setWidth(int width) {
		repaint();

		// set new width
		this.width = width;
		repaint();
	}

	final void setFrameAndMode(int newFrame, int newMode) {
		frame = newFrame;
		mode = newMode;
		repaint();
	}

	final int frameCount() {
		// A bitmap sprite counts as one frame, so hasNextFrame is false for it. With 4 tiles,
		// frames 0 to 2 have a next frame.
		return animation != null ? animation.tileCount : 1;
	}

	final boolean hasNextFrame() {
		return frame < frameCount() - 1;
	}

	final void grayscale() {
		if(pixels == null) {
			// Needs the bitmap and a box no larger than it, because getPixels reads width by
			// height pixels from its top-left.
			pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			for(int idx = pixels.length - 1; idx >= 0; --idx) {
				int color = pixels[idx];
				int srcR = (( color & 0xff0000 ) >> 16 );
				int srcG = (( color & 0xff00 ) >> 8 );
				int srcB = ( color & 0xff );
				// weighted luminance in 16.16 fixed point
				int lum = (GameView.multiplyFixed(0x0000_4ccc, srcR << 16) >> 16) +
						  (GameView.multiplyFixed(0x0000_970a, srcG << 16) >> 16) +
						  (GameView.multiplyFixed(0x0000_1c28, srcB << 16) >> 16);
				int alpha = ( color >> 24 ) & 0x00ff;

				// Alpha is kept, and the luminance is written to red, green and blue alike.
				pixels[idx] = (alpha << 24) | (lum << 16) | (lum << 8) | lum;
			}

			repaint();
		}
	}
}
