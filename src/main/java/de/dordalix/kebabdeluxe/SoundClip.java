/*
 * Maps a sound file path to a raw resource id and creates its MediaPlayer on demand in prepare.
 * state is 0 with no player, 2 once the player is created and 5 after playback completes. An error
 * releases the player so a later prepare builds a new one.
 */
package de.dordalix.kebabdeluxe;

import android.media.MediaPlayer;

public final class SoundClip implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private int resId;
	private short loopMode;

	MediaPlayer player;
	byte state = 0;

	// negative loop count: loop forever
	public SoundClip(String name, int loops) {
		if(name.startsWith("/")) {
			name = name.substring(1);
		}

		// The name must contain a dot, so "/sfx/hit.ogg" becomes "sfx/hit".
		name = name.substring(0, name.lastIndexOf("."));
		resId = GameView.resources.getIdentifier(name, "raw", "de.dordalix.kebabdeluxe");
		loopMode = (short) loops;
	}

	final boolean prepare() {
		boolean prepared = false;
		
		if(player != null) {
			prepared = true;
		}
		else {
			player = MediaPlayer.create(GameView.activity, resId);

			if(player != null) {
				if(loopMode < 0) {
					player.setLooping(true);
				}

				state = 2;
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				prepared = true;
			}
		}

		return prepared;
	}

	final void release() {
		if(player != null) {
			player.release();
			player = null;
			state = 0;
		}
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		state = 5;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
}
