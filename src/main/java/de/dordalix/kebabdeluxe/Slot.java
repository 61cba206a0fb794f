package de.dordalix.kebabdeluxe;

        public final class Slot {
                boolean beaten;
                byte kind;
                short avatarImage;

                /**
                 * avatarImage is narrowed to short, so 40000 is stored as -25536.
                 */
                public Slot(byte kind, int avatarImage) {
                        this.kind = kind;
                        this.avatarImage = (short) avatarImage;
                }
        }
