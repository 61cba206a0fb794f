package de.dordalix.kebabdeluxe;

        public final class Slot {
                boolean visible;
                byte kind;
                short value;

                /**
                 * value is narrowed to short, so 40000 is stored as -25536.
                 */
                public Slot(byte kind, int value) {
                        this.kind = kind;
                        this.value = (short) value;
                }
        }
