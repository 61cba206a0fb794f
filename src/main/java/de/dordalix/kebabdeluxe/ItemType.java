/*
 * Describes one shop item by a type code and turns that code into display data: a label and a
 * description from the Strings table, and a drawable from GameView's shop sprite list. Price and
 * level are stored values that nothing in this class reads.
 */
package de.dordalix.kebabdeluxe;

/**
 * Shop item descriptor. type selects the text and the sprite; price is the shop price, and
 * level is stored narrowed to a byte.
 */
public final class ItemType {
        byte type;
        int price;
        byte level;

        /**
         * Price and level default to 0.
         */
        public ItemType(byte type) {
                this(type, 0, 0);
        }

        public ItemType(byte type, int price) {
                this(type, price, 0);
        }

        /**
         * level is cast to byte, so 300 becomes 44 and 200 becomes -56.
         */
        public ItemType(byte type, int price, int level) {
                this.type = type;
                this.price = price;
                this.level = (byte) level;
        }

        /**
         * Label string ids run from 118 to 138, one for each type from 0 to 20, so type 5 reads id
         * 123. Any other type gets an empty string.
         */
        final String getLabel() {
                switch (this.type) {
                case 0:
                        return Strings.get(118);
                case 1:
                        return Strings.get(119);
                case 2:
                        return Strings.get(120);
                case 3:
                        return Strings.get(121);
                case 4:
                        return Strings.get(122);
                case 5:
                        return Strings.get(123);
                case 6:
                        return Strings.get(124);
                case 7:
                        return Strings.get(125);
                case 8:
                        return Strings.get(126);
                case 9:
                        return Strings.get(127);
                case 10:
                        return Strings.get(128);
                case 11:
                        return Strings.get(129);
                case 12:
                        return Strings.get(130);
                case 13:
                        return Strings.get(131);
                case 14:
                        return Strings.get(132);
                case 15:
                        return Strings.get(133);
                case 16:
                        return Strings.get(134);
                case 17:
                        return Strings.get(135);
                case 18:
                        return Strings.get(136);
                case 19:
                        return Strings.get(137);
                case 20:
                        return Strings.get(138);
                default:
                        return "";
                }
        }

        /**
         * Description ids follow the same pattern starting at 139, so type 0 reads 139 and type 20
         * reads 159. Other types give an empty string.
         */
        final String getDescription() {
                switch (this.type) {
                case 0:
                        return Strings.get(139);
                case 1:
                        return Strings.get(140);
                case 2:
                        return Strings.get(141);
                case 3:
                        return Strings.get(142);
                case 4:
                        return Strings.get(143);
                case 5:
                        return Strings.get(144);
                case 6:
                        return Strings.get(145);
                case 7:
                        return Strings.get(146);
                case 8:
                        return Strings.get(147);
                case 9:
                        return Strings.get(148);
                case 10:
                        return Strings.get(149);
                case 11:
                        return Strings.get(150);
                case 12:
                        return Strings.get(151);
                case 13:
                        return Strings.get(152);
                case 14:
                        return Strings.get(153);
                case 15:
                        return Strings.get(154);
                case 16:
                        return Strings.get(155);
                case 17:
                        return Strings.get(156);
                case 18:
                        return Strings.get(157);
                case 19:
                        return Strings.get(158);
                case 20:
                        return Strings.get(159);
                default:
                        return "";
                }
        }

        /**
         * type is used directly as an array index, so it must lie within GameView.shopSprites; an
         * out-of-range or negative value throws ArrayIndexOutOfBoundsException. The array entry is
         * then passed to GameView.getDrawable to obtain the sheet.
         */
        final TileSheet getSprite() {
                return GameView.getDrawable(GameView.shopSprites[this.type]);
        }
}
