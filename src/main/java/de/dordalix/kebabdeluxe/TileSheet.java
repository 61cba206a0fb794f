/*
 * Cuts a bitmap into a grid of equal tiles and draws one chosen tile at a set offset, optionally
 * mirrored or rotated. buildGrid records the top-left pixel of each tile in row-major order.
 * setIndex picks the tile and setOffset the target point, then draw copies that tile through the
 * canvas of ScreenBuffer g. mode selects the transform, and getDrawWidth and getDrawHeight swap
 * the dimensions for the modes that turn the tile by 90 or 270 degrees.
 */
package de.dordalix.kebabdeluxe;

import android.graphics.Bitmap;

public final class TileSheet {
	
	private int tileWidth;
	private int tileHeight;
	private int imageWidth;
	private int imageHeight;
	private int currentIndex;
	private int[] tileXs;
	private int[] tileYs;
	private int[] drawOrder;
	private Bitmap bitmap;
	private int offsetX;
	private int offsetY;
	int tileCount;
	int mode;
	
	public TileSheet(Bitmap image) {
		imageWidth = image.getWidth();
		imageHeight = image.getHeight(); 
		bitmap = image;
		buildGrid(imageWidth, imageHeight);
	}
	
	public TileSheet(Bitmap image, int tileWidth, int tileHeight) {
		// The tile size is stored as the image size, so getDrawWidth and getDrawHeight report the
		// size of one tile. The one-argument constructor treats the whole bitmap as a single tile.
		imageWidth = tileWidth;
		imageHeight = tileHeight;
		bitmap = image;		
		buildGrid(tileWidth, tileHeight);
	}
	
	private void buildGrid(int tileWidth, int tileHeight) {
		
		int totalWidth = bitmap.getWidth();
		int totalHeight = bitmap.getHeight();
		int cols = totalWidth / tileWidth;
		int rows = totalHeight / tileHeight;
		
		 this.tileWidth = tileWidth;
		 this.tileHeight = tileHeight;
		 tileCount = cols * rows;
		 tileXs = new int[tileCount];
		 tileYs = new int[tileCount];
		 currentIndex = 0;
		 drawOrder = new int[tileCount];
		 int index = 0;
		 
		 // The loops move in steps of one tile. When the bitmap dimensions are exact multiples of
		 // the tile size, they fill exactly cols*rows entries, left to right and then top to
		 // bottom.
		 for (int y = 0; y < totalHeight; y+= tileHeight) {
			 for (int x = 0; x < totalWidth; x += tileWidth) {
				 tileXs[index] = x;
				 tileYs[index] = y;
				 // Starts as the identity mapping, so draw picks tile currentIndex itself.
				 drawOrder[index] = index;
				 index++;
			 }
		 }
	}
	
	final int getDrawWidth() {
		// Modes 0 to 3 keep the width; modes 4 to 7 turn the tile a quarter turn, so the height
		// becomes the width on screen.
		if (mode == 0 || mode == 3 || mode == 2 || mode == 1)
			return imageWidth;
		return imageHeight;
	}
	
	final void setIndex(int value) {
		// Out-of-range values are ignored and the current tile is kept.
		if (value < 0 || value >= drawOrder.length) {
			return;
		}
		
		currentIndex = value;
	}
	
	final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	final void draw(ScreenBuffer g) {
		
		Bitmap image = bitmap;
		int srcX = tileXs[drawOrder[currentIndex]];
		int srcY = tileYs[drawOrder[currentIndex]];
		int width = tileWidth;
		int height = tileHeight;
		int transform = mode;
		int dstX = offsetX;
		int dstY = offsetY;

		g.srcRect.left = srcX;
		g.srcRect.top = srcY;
		g.srcRect.right = srcX + width;
		g.srcRect.bottom = srcY + height;
		
		// mode selects a mirror and/or rotation applied while drawing the tile
		if (transform == 0) {
			
			g.dstRect.left = dstX;
			g.dstRect.top = dstY;
			g.dstRect.right = dstX + width;
			g.dstRect.bottom = dstY + height;
			g.canvas.drawBitmap(image, g.srcRect, g.dstRect, null);
			
		} else if (transform == 2) {
			
			// The tile is drawn at the origin, and tileMatrix moves it into place. After that draw
			// the canvas goes back to baseMatrix so later draws are not transformed.
			g.dstRect.left = 0;
			g.dstRect.top = 0;
			g.dstRect.right = width;
			g.dstRect.bottom = height;
			
			g.tileMatrix.reset();
			// Mirrors across x=0, which puts the tile at x from -width to 0; translating by width
			// brings it back to 0 to width.
			g.tileMatrix.preScale(-1, 1);
			g.tileMatrix.postTranslate(width, 0);
			g.tileMatrix.postTranslate(dstX, dstY);
			
			g.combinedMatrix.setConcat(g.baseMatrix, g.tileMatrix);
			g.canvas.setMatrix(g.combinedMatrix);
			g.canvas.drawBitmap(image, g.srcRect, g.dstRect, null);
			g.canvas.setMatrix(g.baseMatrix);
			
		} else if (transform == 5) {
			
			g.dstRect.left = 0;
			g.dstRect.top = 0;
			g.dstRect.right = width;
			g.dstRect.bottom = height;
			
			g.tileMatrix.reset();
			// A 90-degree turn maps (x,y) to (-y,x). Example: a 16x8 tile then spans x from -8 to
			// 0, so translating by height (8) moves it back to 0 to 8.
			g.tileMatrix.preRotate(90);
			g.tileMatrix.postTranslate(height, 0);
			g.tileMatrix.postTranslate(dstX, dstY);
			
			g.combinedMatrix.setConcat(g.baseMatrix, g.tileMatrix);
			g.canvas.setMatrix(g.combinedMatrix);
			g.canvas.drawBitmap(image, g.srcRect, g.dstRect, null);
			g.canvas.setMatrix(g.baseMatrix);
			
		} else if (transform == 3) {
			
			g.dstRect.left = 0;
			g.dstRect.top = 0;
			g.dstRect.right = width;
			g.dstRect.bottom = height;
			
			g.tileMatrix.reset();
			// A 180-degree turn puts the tile in the negative quadrant, so it is shifted by both
			// width and height.
			g.tileMatrix.preRotate(180);
			g.tileMatrix.postTranslate(width, 0);
			g.tileMatrix.postTranslate(0, height);
			g.tileMatrix.postTranslate(dstX, dstY);
			
			g.combinedMatrix.setConcat(g.baseMatrix, g.tileMatrix);
			g.canvas.setMatrix(g.combinedMatrix);
			g.canvas.drawBitmap(image, g.srcRect, g.dstRect, null);
			g.canvas.setMatrix(g.baseMatrix);
			
		} else if (transform == 6) {
			
			g.dstRect.left = 0;
			g.dstRect.top = 0;
			g.dstRect.right = width;
			g.dstRect.bottom = height;
			
			g.tileMatrix.reset();
			// A 270-degree turn maps (x,y) to (y,-x), so the tile spans y from -width to 0 and is
			// shifted down by width.
			g.tileMatrix.preRotate(270);
			g.tileMatrix.postTranslate(0, width);
			g.tileMatrix.postTranslate(dstX, dstY);
			
			g.combinedMatrix.setConcat(g.baseMatrix, g.tileMatrix);
			g.canvas.setMatrix(g.combinedMatrix);
			g.canvas.drawBitmap(image, g.srcRect, g.dstRect, null);
			g.canvas.setMatrix(g.baseMatrix);
			
		} else if (transform == 7) {
			
			g.dstRect.left = 0;
			g.dstRect.top = 0;
			g.dstRect.right = width;
			g.dstRect.bottom = height;
			
			g.tileMatrix.reset();
			// The mirror followed by a 90-degree turn maps (x,y) to (-y,-x), so both axes are
			// shifted, by height and by width.
			g.tileMatrix.preScale(-1, 1);
			g.tileMatrix.postRotate(90);
			g.tileMatrix.postTranslate(height, width);
			g.tileMatrix.postTranslate(dstX, dstY);
			
			g.combinedMatrix.setConcat(g.baseMatrix, g.tileMatrix);
			g.canvas.setMatrix(g.combinedMatrix);
			g.canvas.drawBitmap(image, g.srcRect, g.dstRect, null);
			g.canvas.setMatrix(g.baseMatrix);
			
		} else if (transform == 1) {
			
			g.dstRect.left = 0;
			g.dstRect.top = 0;
			g.dstRect.right = width;
			g.dstRect.bottom = height;
			
			g.tileMatrix.reset();
			g.tileMatrix.preScale(-1, 1);
			g.tileMatrix.postRotate(180);
			g.tileMatrix.postTranslate(0, height);
			g.tileMatrix.postTranslate(dstX, dstY);
			
			g.combinedMatrix.setConcat(g.baseMatrix, g.tileMatrix);
			g.canvas.setMatrix(g.combinedMatrix);
			g.canvas.drawBitmap(image, g.srcRect, g.dstRect, null);
			g.canvas.setMatrix(g.baseMatrix);
			
		} else if (transform == 4) {
			
			g.dstRect.left = 0;
			g.dstRect.top = 0;
			g.dstRect.right = width;
			g.dstRect.bottom = height;
			
			g.tileMatrix.reset();
			// The mirror followed by a 270-degree turn maps (x,y) to (y,x), which already stays in
			// the positive quadrant, so only the offset is applied.
			g.tileMatrix.preScale(-1, 1);
			g.tileMatrix.postRotate(270);
			g.tileMatrix.postTranslate(dstX, dstY);
			
			g.combinedMatrix.setConcat(g.baseMatrix, g.tileMatrix);
			g.canvas.setMatrix(g.combinedMatrix);
			g.canvas.drawBitmap(image, g.srcRect, g.dstRect, null);
			g.canvas.setMatrix(g.baseMatrix);
		}
	}
	
	final int getDrawHeight() {
		if (mode == 0 || mode == 3 || mode == 2 || mode == 1)
			return imageHeight;
		return imageWidth;
	}
}
