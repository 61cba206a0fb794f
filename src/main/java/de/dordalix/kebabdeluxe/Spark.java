/*
 * Plays a one-shot sprite animation at a random spot within a spread area, then removes itself.
 * The constructor loads the sprite, places it, counts it in liveCount and appends it to the stage.
 * Update advances one tile per unpaused update and repaints while the frame is in range. At the
 * last tile it detaches, clears, decrements the count and may spawn children.
 */
package de.dordalix.kebabdeluxe;

public final class Spark extends Widget
{
	//The active count
	public static byte liveCount;
	
	private TileSheet sprite;
	private byte frame;
	private short spriteId;
	private byte childCount = 0;
	
	public Spark(final short spriteId, final int x, final int y, final int spreadX, final int spreadY)
	{
		this(spriteId, x, y, spreadX, spreadY, 10, 0);
	}
	
	public Spark(final short spriteId, final int x, final int y, final int spreadX, final int spreadY, final int delay, final int childCount)
	{
		sprite = GameView.getDrawable(spriteId);
		this.spriteId = spriteId;
		width = sprite.getDrawWidth();
		height = sprite.getDrawHeight();
		this.childCount = (byte)childCount;
		
		this.x = x+GameView.nextRandom(spreadX) - width / 2;
		this.y = y+GameView.nextRandom(spreadY) - height / 2;
		// The frame starts below zero by the delay plus a random extra, so the spark waits that
		// many updates before paint draws anything.
		frame -= (delay+GameView.nextRandom(5));
		
		liveCount ++;
		
		GameView.stage.appendWidget(this);
	}
	
	@Override
	final void update()
	{
		if (MinigameBoard.paused)
			return;
			
		final int len;
			
		frame++;
		
		len = sprite.tileCount;
		if (frame < 0 || frame >= len)
		{
			// A finished spark spawns children sparks, each with one fewer child. They are built
			// from spriteId, x and y, since clear() has nulled the sprite. Example: childCount 2 yields 1
			// + 2 + 2 = 5 sparks.
			if (frame == len) {
				GameView.stage.detachWidget(this); //Remove from list
				this.clear();
			
				liveCount--; //Remove from count
			
				if (childCount > 0) {
					for (int i = 0; i < childCount; i++)
						new Spark(spriteId, x, y, width, height, 0, childCount - 1);
				}
			}
		}
		else
		{
			this.repaint();
		}
	}
	
	@Override
	final void paint(ScreenBuffer g)
	{
		if (frame >= 0)
		{
			int oldx = g.clipBounds.left;
			int oldy = g.clipBounds.top;
			int oldwidth = g.getClipWidth();
			int oldheight = g.getClipHeight();
				
			g.intersectClip(x, y, width, height);
			sprite.setIndex(frame);
			// Each paint picks a new random mode for the same tile.
			sprite.mode = GameView.nextRandom(8);
			sprite.setOffset(x, y);
			sprite.draw(g);
			g.setClip(oldx, oldy, oldwidth, oldheight);
		}
	}
	
	@Override
	final void clear()
	{
		super.clear();
		
		sprite = null;
	}
}
