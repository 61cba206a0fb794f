/*
 * Plain data for one map district; the constructor fills only the picture and the position, so
 * cells, items and avatars stay null until they are assigned.
 */
package de.dordalix.kebabdeluxe;

/**
 * One district of the map: its picture and position, a lock flag (true shows it grey on the
 * map), its cells, the items its shop sells and its opponents.
 */
public final class Level {
	short imageId;
	short x;
	short y;
	boolean locked;
	Cell[] cells;
	ItemType[] items;
	Slot[] avatars;

	public Level(short imageId, int x, int y) {
		this.imageId = imageId;
		this.x = (short) x;
		this.y = (short) y;
	}

	/**
	 * The next opponent: the first avatar not yet beaten, or null when every one is.
	 */
	final Slot findNextOpponent() {
		// Avatars are checked in array order, so an earlier entry is always fought before a later
		// one.
		for (int i = 0; i < avatars.length; i++) {
			if (!avatars[i].beaten) {
				return avatars[i];
			}
		}
		return null;
	}
}
