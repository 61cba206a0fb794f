package de.dordalix.kebabdeluxe;

public final class Spark extends Component
{
	//The active count
	public static byte liveCount;
	
	private Sprite sprite;
	private byte frame;
	private short spriteId;
	private byte children = 0;
	
	public Spark(final short sprites, final int x, final int y, final int dx, final int dy)
	{
		// Short form: a base delay of 10 ticks and no child sparks.
		this(sprites, x, y, dx, dy, 10, 0);
	}
	
	public Spark(final short sprites, final int x, final int y, final int dx, final int dy, final int delay, final int cp)
	{
		sprite = GameView.getSprite(sprites);
		spriteId = sprites;
		width = sprite.getDrawWidth();
		height = sprite.getDrawHeight();
		children = (byte)cp;
		
		this.x = x+GameView.random(dx) - width / 2;
		this.y = y+GameView.random(dy) - height / 2;
		// A negative frame delays the spark by delay plus random(5) ticks. It is neither drawn nor
		// repainted until frame reaches 0.
		frame -= (delay+GameView.random(5));
		
		liveCount ++;
		
		GameView.stage.addAnimation(this);
	}
	
	@Override
	final void update()
	{
		if (Game.paused)
			return;
			
		final int len;
			
		frame++;
		
		len = sprite.frameCount;
		if (frame < 0 || frame >= len)
		{
			// A finished spark spawns children sparks, each with one fewer child. They are built
			// from spriteId, x and y, since clear() has nulled the sprite. Example: cp 2 yields 1
			// + 2 + 2 = 5 sparks.
			if (frame == len) {
				GameView.stage.removeAnimation(this); //Remove from list
				this.clear();
			
				liveCount--; //Remove from count
			
				if (children > 0) {
					for (int i = 0; i < children; i++)
						new Spark(spriteId, x, y, width, height, 0, children - 1);
				}
			}
		}
		else
		{
			this.repaint();
		}
	}
	
	@Override
	final void paint(Painter g)
	{
		if (frame >= 0)
		{
			int oldx = g.clipBounds.left;
			int oldy = g.clipBounds.top;
			int oldwidth = g.getClipWidth();
			int oldheight = g.getClipHeight();
				
			g.intersectClip(x, y, width, height);
			sprite.setFrame(frame);
			sprite.mode = GameView.random(8);
			sprite.setPosition(x, y);
			sprite.paint(g);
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
