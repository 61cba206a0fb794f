/*
 * Draws a rectangle, square or rounded, with an optional fill and an optional outline, clipped to
 * its own bounds. A colour is skipped when its int value is negative, which is the case for any
 * ARGB value whose alpha byte is 0x80 or more. So the default outline 0xFFFFFFFF is not drawn
 * unless another outline colour is set. Setters store the new value and request a repaint. paint
 * saves the caller's clip, draws, and puts the clip back.
 */
package de.dordalix.kebabdeluxe;

import android.graphics.Paint;

public final class BorderPanel extends Widget {

	private int strokeColor;
	private int fillColor;
	private int cornerRadius;
	/**
	 * Number of nested one-pixel outlines drawn by the square-corner path; the rounded path always
	 * draws a single outline.
	 */
	private byte strokeWidth = 1;

	public BorderPanel(int x, int y, int width, int height, int fillColor,
			int strokeColor) {
		this(x, y, width, height, fillColor);
		this.strokeColor = strokeColor;
	}

	public BorderPanel(int x, int y, int width, int height, int fillColor) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.fillColor = fillColor;
		strokeColor = 0xFFFFFFFF;
		cornerRadius = 0;
	}

	/**
	 * repaint runs once before and once after the change, so that a repaint is requested for the
	 * old size and again for the new one.
	 */
	final void setHeight(int height) {
		repaint();
		this.height = height;
		repaint();
	}

	final void setStrokeWidth(int value) {
		strokeWidth = (byte) value;
		repaint();
	}

	final void setStrokeColor(int color) {
		strokeColor = color;
		repaint();
	}

	@Override
	final void setWidth(int width) {
		repaint();
		this.width = width;
		repaint();
	}

	@Override
	public final void paint(ScreenBuffer g) {

		// The clip is saved here and restored at the end, so callers keep their own clip after
		// this panel narrows it to its bounds.
		int oldClipX = g.clipBounds.left;
		int oldClipY = g.clipBounds.top;
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight =  g.getClipHeight();
		g.intersectClip(x, y, width, height);
		int x = this.x;
		int y = this.y;
		int w = width;
		int h = height;

		if (cornerRadius == 0) {
			
			if (fillColor >= 0) {
				g.setColor(fillColor);
				g.fillRect(x, y, w, h);
			}
			
			if (strokeColor >= 0) {
				g.setColor(strokeColor);
				
				// Each pass draws an outline one pixel further in. Example: w=10, strokeWidth=2
				// gives (x,y)-(x+9,y+9), then (x+1,y+1)-(x+8,y+8).
				for (int i = 0; i < strokeWidth; ++i) {
					int strokeX = x + i;
					int strokeY = y + i;
					int strokeW = w - 2 * i - 1;
					int strokeH = h - 2 * i - 1;
					
					g.paint.setStyle(Paint.Style.STROKE);
					g.canvas.drawRect(strokeX, strokeY, strokeX + strokeW, strokeY + strokeH, g.paint);
				}
			}
			
		} else {

			if (fillColor >= 0) {
				
				g.setColor(fillColor);				
				int arcX = x;
				int arcY = y;
				int arcW = w;
				int arcH = h;
				int arcRX = cornerRadius;
				int arcRY = cornerRadius;
				
				g.rectF.left = arcX;
				g.rectF.top = arcY;
				g.rectF.right = arcX + arcW;
				g.rectF.bottom = arcY + arcH;
				
				g.paint.setStyle(Paint.Style.FILL);
				g.canvas.drawRoundRect(g.rectF, arcRX, arcRY, g.paint);				
			}

			if (strokeColor >= 0) {

				g.setColor(strokeColor);
				int arcX = x;
				int arcY = y;
				// One pixel less than the fill, so the outline's right and bottom edges match the
				// square-corner outline at i=0.
				int arcW = w - 1;
				int arcH = h - 1;
				int arcRX = cornerRadius;
				int arcRY = cornerRadius;
				
				g.rectF.left = arcX;
				g.rectF.top = arcY;
				g.rectF.right = arcX + arcW;
				g.rectF.bottom = arcY + arcH;
				
				g.paint.setStyle(Paint.Style.STROKE);
				g.canvas.drawRoundRect(g.rectF, arcRX, arcRY, g.paint);
			}
		}
		
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
}
