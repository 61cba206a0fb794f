/*
 * Renders text in a monospaced bitmap font held by one TileSheet, where every character takes the
 * sheet's draw width. wrapText splits a string into lines that fit a pixel width, and measureWidth
 * sizes a line. drawText places a line according to anchor flags and draws it glyph by glyph,
 * mapping each character to a tile index. The sheet's index and offset are rewritten for each
 * glyph, so after drawText the sheet is left at the last glyph's index and position.
 */
package de.dordalix.kebabdeluxe;

import java.util.Vector;

public final class FontRenderer {
    /**
     * The sheet supplies the glyph size and all glyph images; its draw width is the advance for
     * every character.
     */
    TileSheet font;

    public FontRenderer(TileSheet font) {
        this.font = font;
    }

    /**
     * Width is the length times the fixed glyph width, so 10 characters of a 6-pixel font measure
     * 60. Every character counts, including spaces and characters that drawText maps to index 0.
     */
    public final int measureWidth(String text) {
        return text.length() * this.font.getDrawWidth();
    }

    /**
     * Builds lines word by word. Characters collect in wordBuffer, and when a word ends it is
     * either added to the current line or starts a new one. A word ends at a space, a newline, an
     * over-wide word or the last character. Empty text returns an empty Vector. Example with
     * 6-pixel glyphs and maxWidth 30: "ab cd ef" gives "ab", "cd" and "ef", because 12 + 6 + 12 =
     * 30 reaches the limit and the fit test uses >=.
     */
    public final Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        int length = text.length();
        int lastIndex = length - 1;
        int charWidth = this.font.getDrawWidth();
        StringBuffer lineBuffer = new StringBuffer(50);
        StringBuffer wordBuffer = new StringBuffer(15);
        int lineWidth = 0;
        // wordEnded asks for the pending word to be flushed. lineEnded is set only by a newline
        // and also forces the current line out after the flush.
        boolean wordEnded = false;
        int wordWidth = 0;
        boolean lineEnded = false;

        for (int pos = 0; pos < length; ++pos) {
            char ch = text.charAt(pos);
            // A space only ends the word and is not stored; the separating space is added when the
            // next word joins the line. Consecutive spaces flush empty words, and each one adds a
            // space to a non-empty line.
            if (ch == ' ') {
                wordEnded = true;
            } else if (ch != '\r' && ch != '\t') {
                if (ch == '\n') {
                    wordEnded = true;
                    lineEnded = true;
                } else {
                    // The word grows only while it still fits within maxWidth on its own.
                    int nextWidth = this.font.getDrawWidth() + wordWidth;
                    if (nextWidth <= maxWidth) {
                        wordBuffer.append(ch);
                        wordWidth = nextWidth;
                    } else {
                        // A word wider than maxWidth is cut here. The word is flushed and pos
                        // steps back, so this character is read again as the start of a new word.
                        // With 6-pixel glyphs and maxWidth 18, "abcde" yields "abc" and "de".
                        wordEnded = true;
                        --pos;
                    }
                }
            }

            // The last index forces a flush even without a delimiter, so the trailing word is
            // kept.
            if (wordEnded || pos == lastIndex) {
                // The test reserves one character for the separating space even on an empty line.
                // An empty current line is not emitted, so a long first word simply becomes the
                // line.
                if (lineWidth + charWidth + wordWidth >= maxWidth) {
                    if (lineBuffer.length() > 0) {
                        lines.addElement(lineBuffer.toString());
                        lineBuffer.delete(0, lineBuffer.length());
                    }

                    lineBuffer.append(wordBuffer.toString());
                    wordBuffer.delete(0, wordBuffer.length());
                    lineWidth = wordWidth;
                } else {
                    // A word that starts a fresh line gets no leading space.
                    if (lineWidth != 0) {
                        lineBuffer.append(' ');
                        lineWidth += charWidth;
                    }

                    lineBuffer.append(wordBuffer.toString());
                    lineWidth += wordWidth;
                    wordBuffer.delete(0, wordBuffer.length());
                }

                // In the middle of the text only the word resets. A newline or the end of the text
                // also emits the line, so "a\n\nb" gives "a", "" and "b" when maxWidth is above
                // one glyph, while "a\n" gives only "a".
                if (!lineEnded && pos != lastIndex) {
                    wordEnded = false;
                    wordWidth = 0;
                } else {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                    wordEnded = false;
                    wordWidth = 0;
                    lineWidth = 0;
                    lineEnded = false;
                }
            }
        }

        return lines;
    }

    /**
     * Draws one line without wrapping. The anchor bits say which point of the text box (x, y)
     * refers to, and horizontal anchoring uses a width of length times glyph width.
     */
    public final void drawText(String text, int x, int y, int anchor, ScreenBuffer buffer) {
        int length = text.length();
        int charWidth = this.font.getDrawWidth();
        int charHeight = this.font.getDrawHeight();
        int textWidth = length * charWidth;
        int drawY;
        // Vertical placement: bit 16, or no vertical bit, puts the top at y. Bit 2 centres on y,
        // so a height of 9 lifts the text by 4 with integer division. Bit 32 puts the bottom at y.
        // If several bits are set, bit 16 wins.
        if ((anchor & 16) != 0) {
            drawY = y;
        } else if ((anchor & 2) != 0) {
            drawY = y - charHeight / 2;
        } else if ((anchor & 32) != 0) {
            drawY = y - charHeight;
        } else {
            drawY = y;
        }

        // Horizontal placement: bit 4 keeps x as the left edge. Bit 1 shifts left by half the
        // width, so 5 glyphs of 6 pixels move by 15. Bit 8 shifts by the full width. With no bit
        // set, x stays the left edge.
        if ((anchor & 4) != 0) {
            ;
        } else if ((anchor & 1) != 0) {
            x -= textWidth / 2;
        } else if ((anchor & 8) != 0) {
            x -= textWidth;
        }

        for (int pos = 0; pos < length; ++pos) {
            char ch = text.charAt(pos);
            int glyph;
            // Maps a character to a tile index. Digits use 1 to 10 and punctuation fills 11 to 42.
            // Each capital letter takes an odd index from 43 to 93, with its small letter on the
            // next even index. Letters with diacritics, 'ß' and '¿' use 95 to 142, and '´' shares
            // 23 with '-'. Space and any unlisted character fall to index 0 but still advance x.
            switch (ch) {
                case '!':
                    glyph = 11;
                    break;
                case '"':
                    glyph = 12;
                    break;
                case '#':
                    glyph = 13;
                    break;
                case '$':
                    glyph = 14;
                    break;
                case '%':
                    glyph = 15;
                    break;
                case '&':
                    glyph = 16;
                    break;
                case '\'':
                    glyph = 17;
                    break;
                case '(':
                    glyph = 18;
                    break;
                case ')':
                    glyph = 19;
                    break;
                case '*':
                    glyph = 20;
                    break;
                case '+':
                    glyph = 21;
                    break;
                case ',':
                    glyph = 22;
                    break;
                case '-':
                    glyph = 23;
                    break;
                case '.':
                    glyph = 24;
                    break;
                case '/':
                    glyph = 25;
                    break;
                case '0':
                    glyph = 1;
                    break;
                case '1':
                    glyph = 2;
                    break;
                case '2':
                    glyph = 3;
                    break;
                case '3':
                    glyph = 4;
                    break;
                case '4':
                    glyph = 5;
                    break;
                case '5':
                    glyph = 6;
                    break;
                case '6':
                    glyph = 7;
                    break;
                case '7':
                    glyph = 8;
                    break;
                case '8':
                    glyph = 9;
                    break;
                case '9':
                    glyph = 10;
                    break;
                case ':':
                    glyph = 26;
                    break;
                case ';':
                    glyph = 27;
                    break;
                case '<':
                    glyph = 28;
                    break;
                case '=':
                    glyph = 29;
                    break;
                case '>':
                    glyph = 30;
                    break;
                case '?':
                    glyph = 31;
                    break;
                case '@':
                    glyph = 32;
                    break;
                case 'A':
                    glyph = 43;
                    break;
                case 'B':
                    glyph = 45;
                    break;
                case 'C':
                    glyph = 47;
                    break;
                case 'D':
                    glyph = 49;
                    break;
                case 'E':
                    glyph = 51;
                    break;
                case 'F':
                    glyph = 53;
                    break;
                case 'G':
                    glyph = 55;
                    break;
                case 'H':
                    glyph = 57;
                    break;
                case 'I':
                    glyph = 59;
                    break;
                case 'J':
                    glyph = 61;
                    break;
                case 'K':
                    glyph = 63;
                    break;
                case 'L':
                    glyph = 65;
                    break;
                case 'M':
                    glyph = 67;
                    break;
                case 'N':
                    glyph = 69;
                    break;
                case 'O':
                    glyph = 71;
                    break;
                case 'P':
                    glyph = 73;
                    break;
                case 'Q':
                    glyph = 75;
                    break;
                case 'R':
                    glyph = 77;
                    break;
                case 'S':
                    glyph = 79;
                    break;
                case 'T':
                    glyph = 81;
                    break;
                case 'U':
                    glyph = 83;
                    break;
                case 'V':
                    glyph = 85;
                    break;
                case 'W':
                    glyph = 87;
                    break;
                case 'X':
                    glyph = 89;
                    break;
                case 'Y':
                    glyph = 91;
                    break;
                case 'Z':
                    glyph = 93;
                    break;
                case '[':
                    glyph = 33;
                    break;
                case '\\':
                    glyph = 34;
                    break;
                case ']':
                    glyph = 35;
                    break;
                case '^':
                    glyph = 36;
                    break;
                case '_':
                    glyph = 37;
                    break;
                case '`':
                    glyph = 38;
                    break;
                case 'a':
                    glyph = 44;
                    break;
                case 'b':
                    glyph = 46;
                    break;
                case 'c':
                    glyph = 48;
                    break;
                case 'd':
                    glyph = 50;
                    break;
                case 'e':
                    glyph = 52;
                    break;
                case 'f':
                    glyph = 54;
                    break;
                case 'g':
                    glyph = 56;
                    break;
                case 'h':
                    glyph = 58;
                    break;
                case 'i':
                    glyph = 60;
                    break;
                case 'j':
                    glyph = 62;
                    break;
                case 'k':
                    glyph = 64;
                    break;
                case 'l':
                    glyph = 66;
                    break;
                case 'm':
                    glyph = 68;
                    break;
                case 'n':
                    glyph = 70;
                    break;
                case 'o':
                    glyph = 72;
                    break;
                case 'p':
                    glyph = 74;
                    break;
                case 'q':
                    glyph = 76;
                    break;
                case 'r':
                    glyph = 78;
                    break;
                case 's':
                    glyph = 80;
                    break;
                case 't':
                    glyph = 82;
                    break;
                case 'u':
                    glyph = 84;
                    break;
                case 'v':
                    glyph = 86;
                    break;
                case 'w':
                    glyph = 88;
                    break;
                case 'x':
                    glyph = 90;
                    break;
                case 'y':
                    glyph = 92;
                    break;
                case 'z':
                    glyph = 94;
                    break;
                case '{':
                    glyph = 39;
                    break;
                case '|':
                    glyph = 40;
                    break;
                case '}':
                    glyph = 41;
                    break;
                case '©':
                    glyph = 42;
                    break;
                case '´':
                    glyph = 23;
                    break;
                case 'ß':
                    glyph = 101;
                    break;
                case 'ä':
                    glyph = 96;
                    break;
                case 'ö':
                    glyph = 98;
                    break;
                case 'ü':
                    glyph = 100;
                    break;
                case 'ÿ':
                    glyph = 131;
                    break;
                case 'À':
                    glyph = 104;
                    break;
                case 'Á':
                    glyph = 102;
                    break;
                case 'Â':
                    glyph = 106;
                    break;
                case 'Ä':
                    glyph = 95;
                    break;
                case 'Ç':
                    glyph = 132;
                    break;
                case 'È':
                    glyph = 108;
                    break;
                case 'É':
                    glyph = 110;
                    break;
                case 'Ê':
                    glyph = 112;
                    break;
                case 'Ë':
                    glyph = 114;
                    break;
                case 'Ì':
                    glyph = 134;
                    break;
                case 'Í':
                    glyph = 116;
                    break;
                case 'Î':
                    glyph = 118;
                    break;
                case 'Ï':
                    glyph = 120;
                    break;
                case 'Ñ':
                    glyph = 140;
                    break;
                case 'Ò':
                    glyph = 136;
                    break;
                case 'Ó':
                    glyph = 138;
                    break;
                case 'Ô':
                    glyph = 122;
                    break;
                case 'Ö':
                    glyph = 97;
                    break;
                case 'Ù':
                    glyph = 126;
                    break;
                case 'Ú':
                    glyph = 124;
                    break;
                case 'Û':
                    glyph = 128;
                    break;
                case 'Ü':
                    glyph = 99;
                    break;
                case 'Ÿ':
                    glyph = 130;
                    break;
                case 'à':
                    glyph = 105;
                    break;
                case 'á':
                    glyph = 103;
                    break;
                case 'â':
                    glyph = 107;
                    break;
                case 'ç':
                    glyph = 133;
                    break;
                case 'è':
                    glyph = 109;
                    break;
                case 'é':
                    glyph = 111;
                    break;
                case 'ê':
                    glyph = 113;
                    break;
                case 'ë':
                    glyph = 115;
                    break;
                case 'ì':
                    glyph = 135;
                    break;
                case 'í':
                    glyph = 117;
                    break;
                case 'î':
                    glyph = 119;
                    break;
                case 'ï':
                    glyph = 121;
                    break;
                case 'ñ':
                    glyph = 141;
                    break;
                case 'ò':
                    glyph = 137;
                    break;
                case 'ó':
                    glyph = 139;
                    break;
                case 'ô':
                    glyph = 123;
                    break;
                case 'ù':
                    glyph = 127;
                    break;
                case 'ú':
                    glyph = 125;
                    break;
                case 'û':
                    glyph = 129;
                    break;
                case '¿':
                    glyph = 142;
                    break;
                default:
                    glyph = 0;
            }

            // Each glyph resets the sheet's offset and index before drawing, and then x moves by
            // one fixed glyph width.
            this.font.setOffset(x, drawY);
            this.font.setIndex(glyph);
            this.font.draw(buffer);
            x += charWidth;
        }

    }
}
