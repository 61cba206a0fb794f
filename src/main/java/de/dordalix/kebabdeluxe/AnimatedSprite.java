/*
 * Draws one fixed frame of a TileSheet at the widget's position and can animate it through
 * setState. Each call to update either shakes the sprite sideways or toggles its visibility.
 */
package de.dordalix.kebabdeluxe;

public class AnimatedSprite extends Widget {
        /**
         * Selects what update does; 0 and any value other than 1, 2 or 3 leave the sprite still.
         */
        int state = 0;
        private int tick = 0;
        private int direction = 0;
        TileSheet model;
        int frame;
        int mode;

        public AnimatedSprite(TileSheet model, int index) {
                this.model = model;
                this.frame = index;
                this.width = model.getDrawWidth();
                this.height = model.getDrawHeight();
        }

        public AnimatedSprite(TileSheet model, int index, int mode) {
                this(model, index);
                this.mode = mode;
        }

        @Override
        final void update() {
                // States 1 and 2 step one pixel per update and reverse after three steps. Starting
                // from x = 10 in state 1, the sprite goes to 9, 8 and 7, then back to 8, 9 and 10,
                // and repeats.
                switch (this.state) {
                case 1:
                case 2:
                        if (this.direction < 0) {
                                this.setPosition(this.x - 1, this.y);
                                ++this.tick;
                                if (this.tick >= 3) {
                                        this.direction = 1;
                                        this.tick = 0;
                                }
                        } else {
                                this.setPosition(this.x + 1, this.y);
                                ++this.tick;
                                if (this.tick >= 3) {
                                        this.direction = -1;
                                        this.tick = 0;
                                }
                        }
                        break;
                // State 3 counts tick down and flips visibility each time it reaches zero, so the
                // sprite blinks every five updates.
                case 3:
                        --this.tick;
                        if (this.tick <= 0) {
                                this.tick = 5;
                                this.setVisible(!this.visible);
                        }
                }

        }

        final void setState(byte newState) {
                this.state = newState;
                switch (this.state) {
                case 1:
                        this.direction = -1;
                        return;
                case 2:
                        this.direction = 1;
                        return;
                // Starting at 5 delays the first visibility flip by five updates.
                case 3:
                        this.tick = 5;
                default:
                }
        }

        @Override
        public void paint(ScreenBuffer buffer) {
                // Index, mode and offset are stored on the sheet, not on the sprite, so they are
                // set again right before each draw.
                this.model.setIndex(this.frame);
                this.model.mode = this.mode;
                this.model.setOffset(this.x, this.y);
                this.model.draw(buffer);
        }

        @Override
        void clear() {
                this.model = null;
        }

        /**
         * Only the frame changes here. The second argument is ignored and mode goes back to 0.
         */
        final void reset(int newFrame, int unused) {
                this.frame = newFrame;
                this.mode = 0;
                this.repaint();
        }
}
