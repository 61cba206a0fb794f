/*
 * Shows a block of text as a widget. The text is wrapped into lines by the FontRenderer for
 * fontId, and the box is sized to the widest line and the total line height. paint draws the lines
 * one below another inside a clip limited to the box. When blinking is set, update toggles
 * visibility every five calls.
 */
package de.dordalix.kebabdeluxe;

import java.util.Vector;

public final class TextBox extends Widget {
        boolean blinking;
        private Vector lines;
        private int blinkTimer = 5;
        private int fontId = GameView.fontPrimary;
        /**
         * 17 combines bits 16 and 1, so lines start at the top and are centred horizontally within
         * the box width.
         */
        int alignment = 17;

        /**
         * Wraps at the screen width.
         */
        public TextBox(String text) {
                this(text, GameView.screenWidth);
        }

        /**
         * Field initialisers run before this body, so fontId is already set when the text is
         * wrapped.
         */
        public TextBox(String text, int maxWidth) {
                this.setTextWrapped(text, maxWidth);
        }

        @Override
        public final void update() {
                if (this.blinking) {
                        --this.blinkTimer;
                        if (this.blinkTimer <= 0) {
                                this.blinkTimer = 5;
                                super.setVisible(!this.visible);
                        }

                }
        }

        /**
         * Only the font id changes. The lines, width and height stay as measured with the old font
         * until the text is set again.
         */
        final void setFont(int font) {
                this.fontId = font;
                this.repaint();
        }

        @Override
        final void setPosition(int x, int y) {
                super.setPosition(x, y);
        }

        @Override
        public final void paint(ScreenBuffer buffer) {
                FontRenderer renderer = GameView.getFontRenderer(this.fontId);
                int lineHeight = renderer.font.getDrawHeight();
                int centerX = this.x + this.width / 2;
                int lineY = this.y;
                int textX;
                // Bits 4, 1 and 8 pick the left edge, the centre or the right edge as the x passed
                // to drawText, which aligns each line on it. With none of these set, the centre is
                // used.
                if ((this.alignment & 4) != 0) {
                        textX = this.x;
                } else if ((this.alignment & 1) != 0) {
                        textX = this.x + this.width / 2;
                } else if ((this.alignment & 8) != 0) {
                        textX = this.x + this.width;
                } else {
                        textX = centerX;
                }

                // The current clip is saved first and restored after drawing, so text outside the
                // box is cut off while the clip for later drawing stays as it was.
                int clipLeft = buffer.clipBounds.left;
                int clipTop = buffer.clipBounds.top;
                int clipWidth = buffer.getClipWidth();
                int clipHeight = buffer.getClipHeight();
                buffer.intersectClip(this.x, this.y, this.width, this.height);

                // lineY advances by one glyph height per line, so with an 8-pixel font the third
                // line starts at y + 16.
                for (int lineIndex = 0; lineIndex < this.lines.size(); lineY += lineHeight) {
                        renderer.drawText((String) this.lines.elementAt(lineIndex), textX, lineY, this.alignment, buffer);
                        ++lineIndex;
                }

                buffer.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        }

        final void setText(String text) {
                this.setTextWrapped(text, GameView.screenWidth);
        }

        /**
         * repaint runs once with the old size and once with the new one. A single line takes the
         * width of the whole text. Several lines take the width of the widest line and a height of
         * line count times glyph height, so 3 lines of an 8-pixel font are 24 high. Empty text
         * yields no lines and a 0 by 0 box.
         */
        final void setTextWrapped(String text, int maxWidth) {
                this.repaint();
                FontRenderer renderer = GameView.getFontRenderer(this.fontId);
                this.lines = renderer.wrapText(text, maxWidth);
                if (this.lines.size() == 1) {
                        this.width = renderer.measureWidth(text);
                        this.height = renderer.font.getDrawHeight();
                } else {
                        this.width = 0;

                        for (int lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
                                int lineWidth = renderer.measureWidth((String) this.lines.elementAt(lineIndex));
                                if (lineWidth > this.width) {
                                        this.width = lineWidth;
                                }
                        }

                        this.height = renderer.font.getDrawHeight() * this.lines.size();
                }

                this.repaint();
        }

        @Override
        final void setVisible(boolean visible) {
                super.setVisible(visible);
        }

        @Override
        final void clear() {
                super.clear();
                // After clear, lines is null, so the box needs new text before it is painted
                // again.
                this.lines = null;
        }

        @Override
        final void onShow() {
        }

        @Override
        final void onHide() {
        }
}
