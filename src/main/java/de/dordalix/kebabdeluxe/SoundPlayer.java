/*
 * Keeps up to six sound clips in numbered slots and drives their players through a state number on
 * each clip. play starts a clip in state 2, or restarts one in state 5 from the beginning, and
 * marks it 3. pauseAll turns state 3 into 5, and isPlaying reports state 3. While paused is true,
 * play does nothing.
 */
package de.dordalix.kebabdeluxe;

public final class SoundPlayer {
        boolean paused;
        private SoundClip[] players;

        /**
         * The argument is ignored. Slot indices must be 0 to 5, or the array access throws.
         */
        public SoundPlayer(int unused) {
                this.players = new SoundClip[6];
        }

        /**
         * Because play rewinds state-5 clips with seekTo(0), a clip paused here restarts from the
         * beginning instead of resuming.
         */
        final void pauseAll() {
                for (int index = 0; index < this.players.length; ++index) {
                        SoundClip clip = this.players[index];
                        if (clip != null && clip.state == 3) {
                                clip.state = 5;
                                clip.player.pause();
                        }
                }

        }

        public final void prepare(int index) {
                SoundClip clip = this.players[index];
                if (clip != null) {
                        clip.prepare();
                }

        }

        /**
         * Creates the clip without preparing it; play prepares it later when needed. Any clip
         * already in the slot is replaced.
         */
        final void load(int index, String name, int loops) {
                SoundClip clip = new SoundClip(name, loops);
                this.players[index] = clip;
        }

        /**
         * With force false, a clip already in state 3 is skipped. Exceptions from start or seekTo
         * are swallowed and leave the state as it was. A clip whose player is still null after
         * prepare is not played.
         */
        final void play(int index, boolean force) {
                if (!this.paused) {
                        SoundClip clip = this.players[index];
                        if (clip != null && (!this.isPlaying(index) || force)) {
                                if (clip.player == null) {
                                        clip.prepare();
                                }

                                if (clip.player != null) {
                                        try {
                                                if (clip.state == 2) {
                                                        clip.player.start();
                                                        clip.state = 3;
                                                } else if (clip.state == 5) {
                                                        clip.player.seekTo(0);
                                                        clip.player.start();
                                                        clip.state = 3;
                                                }
                                        } catch (Exception ignored) {
                                        }

                                }
                        }
                }
        }

        /**
         * Releases every loaded clip but leaves the clips in their slots.
         */
        final void stopAll() {
                for (int index = 0; index < this.players.length; ++index) {
                        SoundClip clip = this.players[index];
                        if (clip != null) {
                                clip.release();
                        }
                }

        }

        final boolean isPlaying(int index) {
                SoundClip clip = this.players[index];
                return clip != null ? clip.state == 3 : false;
        }
}
