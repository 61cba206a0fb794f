/*
 * Draws an animated connection between two screen points, then credits an amount to one side's
 * respect bar. The constructor routes a tile path from start to end, stores each tile as a step
 * array and adds the widget to the stage. Each update first reveals the steps two at a time, holds
 * for five updates, then hides them from the start. Sparks burst at the end tile when revealing
 * finishes and again when hiding finishes; at that point the score is applied and the widget
 * removes itself. Paint draws every revealed step with a tile and mode chosen from its code.
 */
package de.dordalix.kebabdeluxe;

import java.util.Vector;

public final class Courier extends Widget
{
	/**
	 * Counts couriers that are created and not yet finished; the constructor increments it and the
	 * final hiding step decrements it.
	 */
	public static byte activeCount;
	
	private byte frame;
	/**
	 * Animation phase: 0 reveals, 1 holds, 2 hides; frame is a step index in phases 0 and 2 and a
	 * hold counter in phase 1.
	 */
	private byte phase = 0;
	private byte kind;
	private short amount;
	private TileSheet sprite;
	/**
	 * Each element is a byte array of drawing code, tile column, tile row and visible flag, so
	 * tile indices must fit in a byte.
	 */
	private Vector steps;
	private byte side;
	private MinigameBoard game;

	public Courier(int fromX, int fromY, final int toX, final int toY, final byte type, final int amount, final byte side, MinigameBoard owner)
	{
		kind = type;
		this.amount = (short)amount;
		game = owner;
		this.side = side;
		
		sprite = GameView.getDrawable(GameView.thunderImage);
		
		final int tileSize = sprite.getDrawWidth();
		final int halfTile = tileSize / 2;
		// Bounds pad both ends by half a tile. Example: with tile 16, fromX 10 and toX 50, x is 2,
		// width is 64, the start tile is 0 and the end tile is 3.
		x = (Math.min(fromX, toX) - halfTile);
		y = (Math.min(fromY, toY) - halfTile);
		width = (Math.abs(toX - fromX) + tileSize + halfTile);
		height = (Math.abs(toY - fromY) + tileSize + halfTile);
		int dx1 = fromX - x;
		int dy1 = fromY - y;
		int dx2 = toX - x;
		int dy2 = toY - y;
		int tileX = dx1 / tileSize;
		int tileY = dy1 / tileSize;
		int endTileX = dx2 / tileSize;
		int endTileY = dy2 / tileSize;
		
		steps = new Vector(10, 10);
		
		//Calculate path
		
		byte[] step;
		// dir is the move taken from the current tile; lastDir is the move that arrived at it,
		// which decides corner and end codes.
		int dir = -1;
		int lastDir = -1;
		while (true)
		{
			// Directions: 0 decreases tileY, 1 increases tileY, 2 decreases tileX, 3 increases tileX, and -1
			// means arrived. Diagonal cases pick an axis at random, which gives a staircase. Every
			// step closes the gap by one tile, so the loop always ends.
			if (tileX == endTileX && tileY > endTileY)
				dir = 0;
			else if (tileX < endTileX && tileY > endTileY)
			{
				if (GameView.nextRandom(2) == 0)
					dir = 0;
				else
					dir = 3;
			}
			else if (tileX < endTileX && tileY == endTileY)
				dir = 3;
			else if (tileX < endTileX && tileY < endTileY)
			{
				if (GameView.nextRandom(2) == 0)
					dir = 1;
				else
					dir = 3;
			}
			else if (tileX == endTileX && tileY < endTileY)
				dir = 1;
			else if (tileX > endTileX && tileY < endTileY)
			{
				if (GameView.nextRandom(2) == 0)
					dir = 1;
				else
					dir = 2;
			}
			else if (tileX > endTileX && tileY == endTileY)
				dir = 2;
			else if (tileX > endTileX && tileY > endTileY)
			{
				if (GameView.nextRandom(2) == 0)
					dir = 0;
				else
					dir = 2;
			}
			else if (tileX == endTileX && tileY == endTileY)
				dir = -1;
				
			step = new byte[]{(byte)dir, (byte)tileX, (byte)tileY, 0};
			steps.addElement(step);
			
			// When the move turns away from the previous one, the straight code is replaced by a
			// corner code from 4 to 11, one for each pair of incoming and outgoing directions.
			if (dir == 0)
			{
				if (lastDir == 3)
					step[0] = 4;
				else if (lastDir == 2)
					step[0] = 5;
					
				tileY--;
			}
			else if (dir == 1)
			{
				if (lastDir == 3)
					step[0] = 6;
				else if (lastDir == 2)
					step[0] = 7;
					
				tileY++;
			}
			else if (dir == 2)
			{
				if (lastDir == 0)
					step[0] = 8;
				else if (lastDir == 1)
					step[0] = 9;
					
				tileX--;
			}
			else if (dir == 3)
			{
				if (lastDir == 0)
					step[0] = 10;
				else if (lastDir == 1)
					step[0] = 11;
				
				tileX++;
			}
			else
			{
				// The arrival step gets an end code from 12 to 15 chosen by the direction it was
				// entered from; on a one-tile path lastDir is -1 and the code stays -1.
				if (lastDir == 0)
					step[0] = 12;
				else if (lastDir == 1)
					step[0] = 13;
				else if (lastDir == 2)
					step[0] = 14;
				else if (lastDir == 3)
					step[0] = 15;
					
				// The first step also becomes an end code, mapped from its outgoing move. For
				// example, a first move of 0 gives 13, the same code an arrival entered by move 1
				// gets.
				byte[] firstStep = (byte[])steps.elementAt(0);
					
				if (firstStep[0] == 0)
					firstStep[0] = 13;
				else if (firstStep[0] == 1)
					firstStep[0] = 12;
				else if (firstStep[0] == 2)
					firstStep[0] = 15;
				else if (firstStep[0] == 3)
					firstStep[0] = 14;
				
				break;
			}
			lastDir = dir;
		}
		
		activeCount ++;
		GameView.stage.appendWidget(this);
	}
	
	@Override
	final void update()
	{
		if (MinigameBoard.paused)
			return;
			
		final int tileSize;
		final int px, py;

		if (phase == 0)
		{
			// Two steps are revealed per update, and reaching the end switches to phase 1 at once.
			// Example: seven steps are revealed over four updates, showing two, four, six and then
			// seven.
			for (int i = 0; i < 2; i++)
			{
				byte step[] = (byte[])steps.elementAt(frame);
				step[3] = 1;
				frame ++;
				if (frame == steps.size())
				{
					tileSize = sprite.getDrawWidth();
					frame = 0;
					phase = 1;
					
					// Sparks appear at the last step's tile, converted back to screen coordinates
					// from the widget's top-left corner.
					px = x + step[1]*tileSize;
					py = y + step[2]*tileSize;
					
					final short spark;
					
					if (kind == 8)
						spark = GameView.explosion6Sprite;
					else
						spark = GameView.explosion5Sprite; //The normal spark
					
					for (int i1 = 0; i1 < 3; i1 ++)
						new Spark(spark, px, py, tileSize, tileSize, 0, 2);

					break;
				}
			}
			this.repaint();
		}
		else if (phase == 1)
		{
			frame ++;
			// Frame was reset to 0 when revealing ended, so the whole path stays shown for five
			// updates.
			if (frame == 5)
			{
				frame = 0;
				phase = 2;
			}
			
			this.repaint();
		}
		else
		{
			// Hiding walks the steps from the start in the same order, two per update.
			for (int i = 0; i < 2; i ++)
			{
				byte step[] = (byte[])steps.elementAt(frame);
				step[3] = 0;
				frame ++;
				if (frame == steps.size())
				{
					// The amount goes to the respect bar of this side; the total score grows by
					// its size only when side 0 gains or side 1 loses.
					game.respectBars[side].addValue(amount);
					
					//Add to count
					if ((side == 0 && amount > 0) || (side == 1 && amount < 0))
						MinigameBoard.totalScore += Math.abs(amount);
						
					GameView.stage.detachWidget(this);
					// The tile size is read before clear() nulls the sprite.
					tileSize = sprite.getDrawWidth();
					
					px = x + step[1]*tileSize;
					py = y + step[2]*tileSize;
					
					final short spark;
					if (kind == 8)
						spark = GameView.explosion6Sprite;
					else
						spark = GameView.explosion5Sprite;
					
					for (int i1 = 0; i1 < 3; i1 ++)
						new Spark(spark, px, py, tileSize, tileSize, 0, 2);
					
					this.clear();					
					activeCount --;
					break;
				}
			}
			this.repaint();
		}
	}
	
	@Override
	final void paint(ScreenBuffer g)
	{
		final int oldx, oldy, oldwidth, oldheight;
		
		oldx = g.clipBounds.left;
		oldy = g.clipBounds.top;
		oldwidth = g.getClipWidth();
		oldheight = g.getClipHeight();
		
		// Clipping to the widget bounds keeps the tiles inside the area sized in the constructor;
		// the old clip is restored at the end.
		g.intersectClip(x, y, width, height);
		final int tileSize = sprite.getDrawWidth();
		byte code;
		
		// Kind 8 uses the second set of three tiles; the straight, corner and end tiles are at
		// offset, offset+1 and offset+2.
		int offset = 0;
		if (kind == 8)
			offset = 3;
			
		for (int i = 0; i < steps.size(); i++)
		{
			byte step[] = (byte[])steps.elementAt(i);
			if (step[3] != 0)
			{
				code = step[0];
				if (code == 3 || code == 2)
				{
					sprite.setIndex(offset + 0);
					sprite.mode = 0;
				}
				else if (code == 0 || code == 1)
				{
					sprite.setIndex(offset + 0);
					sprite.mode = 5;
				}
				else if (code == 4)
				{
					sprite.setIndex(offset + 1);
					sprite.mode = 0;
				}
				else if (code == 5)
				{
					sprite.setIndex(offset + 1);
					sprite.mode = 2;
				}
				else if (code == 6)
				{
					sprite.setIndex(offset + 1);
					sprite.mode = 1;
				}
				else if (code == 7)
				{
					sprite.setIndex(offset + 1);
					sprite.mode = 3;
				}
				else if (code == 8)
				{
					sprite.setIndex(offset + 1);
					sprite.mode = 6;
				}
				else if (code == 9)
				{
					sprite.setIndex(offset + 1);
					sprite.mode = 0;
				}
				else if (code == 10)
				{
					sprite.setIndex(offset + 1);
					sprite.mode = 3;
				}
				else if (code == 11)
				{
					sprite.setIndex(offset + 1);
					sprite.mode = 2;
				}
				else if (code == 12)
				{
					sprite.setIndex(offset + 2);
					sprite.mode = 6;
				}
				else if (code == 13)
				{
					sprite.setIndex(offset + 2);
					sprite.mode = 5;
				}
				else if (code == 15)
				{
					sprite.setIndex(offset + 2);
					sprite.mode = 0;
				}
				else if (code == 14)
				{
					sprite.setIndex(offset + 2);
					sprite.mode = 2;
				}
				sprite.setOffset(x + step[1]*tileSize, y + step[2]*tileSize);
				sprite.draw(g);
			}
		}
		g.setClip(oldx, oldy, oldwidth, oldheight);
	}
	
	@Override
	final void clear()
	{
		super.clear();
		
		sprite = null;
		game = null;
		steps = null;
	}
	
}
