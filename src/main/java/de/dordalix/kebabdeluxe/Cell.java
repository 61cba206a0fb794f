/*
 * Stores a grid cell's type, visibility flag, state, tile position and text id, and tests whether
 * it can be walked on.
 */
package de.dordalix.kebabdeluxe;

public final class Cell 
{
	//Misc data
	byte type;
	boolean visible;
	byte state;

	//Spacial informations
	short posX;
	short posY;
	
	short textId;

	public Cell(final byte type, final int x, final int y, final short textId)
	{
		this.type = type;
		posX = (short)x;
		posY = (short)y;
		this.textId = textId;
	}
	
	final boolean isWalkable()
	{
		// Type 1 always blocks; for any other type only states 0, 2 and 3 let the cell be walked
		// on.
		if (type == 1 || (state !=0 && state != 2 && state != 3))
			return false;
		return true;
	}
}
