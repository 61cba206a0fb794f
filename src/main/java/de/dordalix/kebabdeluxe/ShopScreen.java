package de.dordalix.kebabdeluxe;

public final class ShopScreen extends Component
{
	private Picture[] itemIcons;
	private Picture background;
	private Label[] itemLabels;
	private SelectionFrame selector;
	private short selected;
	private byte cols;
	private byte rows;
	private short offset;
	private Label moneyLabel;
	private TextScroller scroller;
	private byte mode; //0:normal 1:item info 2:tutorial
	private Picture icon;
	private Label descLabel;
	private Label closeLabel;
	private Picture[] sparkles;

	private Button buyButton;
	private Button prevButton;
	private Button leftArrow;
	private Button rightArrow;
	
	private short pageCount;
	private short cellWidth;
	private short cellHeight;
	
	public ShopScreen()
	{
		x = GameView.getValue("shop_x");
		y = GameView.getValue("shop_y");
		width = GameView.getValue("shop_w");
		height = GameView.getValue("shop_h");
		rows = (byte)GameView.getValue("shop_rows");
		cols = (byte)GameView.getValue("shop_cols");
		// shop_rows and shop_cols must be non-zero. pageCount rounds up, so 10 items on a 2 by 3
		// grid give 2 pages.
		cellWidth = (short)(width / cols);
		cellHeight = (short)(height / rows);
		
		offset = 0;
		int i = rows * cols;
		pageCount = (short)(GameView.levels[GameView.currentLevel].shopItems.length / i);
		if (GameView.levels[GameView.currentLevel].shopItems.length % i != 0)
			pageCount++;
		
		background = new Picture(GameView.getSprite(GameView.shopBackgroundSprite));
		
		selector = new SelectionFrame(x, y, cellWidth, cellHeight, -1, 0xffffff);

		if (GameView.shopTutorial)
		{
			scroller = new TextScroller(GameView.getValue("tutorial_scroll_x"), GameView.getValue("tutorial_scroll_y"), 
					GameView.getValue("tutorial_scroll_w"), GameView.getValue("tutorial_scroll_h"), Strings.getString(104), 1, -1);
			scroller.layout();
			scroller.showScrollBar();
			scroller.scrollToTop();
			
			// The tutorial shows only once, because the flag is cleared as soon as it is built.
			GameView.shopTutorial = false;
			
			mode = 2;
		}
		else
		{
			mode = 0;
		}
		
		moneyLabel = new Label("$" + GameView.money, GameView.screenWidth);
		moneyLabel.setPosition(GameView.screenCenterX - moneyLabel.getWidth()/2, GameView.screenHeight - moneyLabel.getHeight() - 2);
				
		buyButton = new Button(GameView.getSprite(GameView.softKeySprite), 0);
		buyButton.setPosition(0, GameView.screenHeight - buyButton.getHeight());
		prevButton = new Button(GameView.getSprite(GameView.softKeySprite), 1);
		prevButton.setPosition(GameView.screenWidth - prevButton.getWidth(), GameView.screenHeight - prevButton.getHeight());
		leftArrow = new Button(GameView.getSprite(GameView.arrowSprite), 0);
		rightArrow = new Button(GameView.getSprite(GameView.arrowSprite), 0, 2);
		leftArrow.setPosition(x - leftArrow.getWidth()/2, y + height / 2);
		rightArrow.setPosition(x + width - rightArrow.getWidth()/2, y + height / 2);
		leftArrow.setDirection((byte)1);
		rightArrow.setDirection((byte)2);

		buyButton.setAction(new Event((short)7));
		prevButton.setAction(new Event((short)8));
		leftArrow.setAction(new Event((short)5));
		rightArrow.setAction(new Event((short)6));
		leftArrow.setReleaseAction(new Event((short)12));
		rightArrow.setReleaseAction(new Event((short)13));
	}
	
	/**
	 * Draws the frame 2 pixels around the selected icon. Needs at least one item on the page and
	 * selected within it.
	 */
	private void updateSelector()
	{
		selector.setPosition(itemIcons[selected].getX() - 2, itemIcons[selected].getY() - 2);
		selector.setWidth(itemIcons[selected].getWidth() + 4);
		selector.setHeight(itemIcons[selected].getHeight() + 4);
	}
	
	@Override
	final void update()
	{
		// Advances each purchase sparkle with a random mode and drops finished ones. Once all are
		// done the array is released, so the next purchase allocates a new one.
		if (mode == 1 && sparkles != null)
		{
			int count = 0;
			for (int i = 0; i < sparkles.length; i++)
			{
				if (sparkles[i] != null)
				{
					if (sparkles[i].hasNextFrame())
					{
						sparkles[i].setFrame(sparkles[i].frame + 1, GameView.random(8));
						count ++;
					}
					else
					{
						GameView.stage.removeAnimation(sparkles[i]);
						sparkles[i] = null;
					}
				}
			}
			if (count == 0)
				sparkles = null;
		}
	}
	
	@Override
	final void clear()
	{
		super.clear();
	}
	
	@Override
	final boolean handlePress(int px, int py)
	{
		// Presses act only on the grid. Tapping an icon selects it and opens its info view.
		if (mode == 0)
		{
			for (int i = 0; i < itemIcons.length; i++)
			{
				if (itemIcons[i].contains(px, py))
				{
					selected = (short)i;
					updateSelector();
					this.onRight();
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	final void onShow()
	{
		GameView.stage.add(background);
		GameView.stage.add(moneyLabel);
		
		//Remove old components
		int i;
		// Components of the previously shown page are removed and cleared before the page is
		// rebuilt.
		if (itemIcons != null)
		{
			for (i = 0; i < itemIcons.length; i++)
			{
				GameView.stage.remove(itemIcons[i]);
				itemIcons[i].clear();
				itemIcons[i] = null;
			}
		}
		if (itemLabels != null)
		{
			for (i = 0; i < itemLabels.length; i++)
			{
				GameView.stage.remove(itemLabels[i]);
				itemLabels[i].clear();
				itemLabels[i] = null;
			}
		}
		
		//Prepare the sprites of all items
		for (i = 0; i < GameView.levels[GameView.currentLevel].shopItems.length; i++)
			GameView.preloadSprite(GameView.itemSprites[GameView.levels[GameView.currentLevel].shopItems[i].id]);
		
		// Takes the slice of items for page offset, clipped to the end of the list. Example: a 2
		// by 3 grid, offset 1 and 10 items give items 6 to 9.
		int i1 = rows * cols * offset;
		int i2 = i1 + rows * cols;
		if (i2 > GameView.levels[GameView.currentLevel].shopItems.length)
			i2 = GameView.levels[GameView.currentLevel].shopItems.length;
		
		itemIcons = new Picture[i2 - i1];
		itemLabels = new Label[i2 - i1];
		int index = 0;
		// index and i1 advance for every cell, but slots are filled only while i1 < i2, so the
		// arrays never overflow.
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < cols; x++)
			{
				if (i1 < i2)
				{
					final ShopItem cell = GameView.levels[GameView.currentLevel].shopItems[i1];
					itemIcons[index] = new Picture(cell.getIcon());
					itemIcons[index].setPosition(this.x + cellWidth * x + cellWidth / 2 - itemIcons[index].getWidth() / 2, 
						this.y + cellHeight * y + 2);
					
					itemLabels[index] = new Label(cell.getName() + " ($" + (cell.price)+")", 
							cellWidth - 4);
					itemLabels[index].setPosition(this.x + cellWidth * x + cellWidth / 2 - itemLabels[index].getWidth() / 2, 
							itemIcons[index].getY() + itemIcons[index].getHeight() + 2);
						
					GameView.stage.add(itemIcons[index]);
					GameView.stage.add(itemLabels[index]);
				}
				index ++;
				i1++;
			}
		}
		
		leftArrow.setEnabled(false);
		// The right arrow is enabled only when there is more than one page.
		rightArrow.setEnabled(pageCount - 1 > 0);
		GameView.stage.refresh(leftArrow);
		GameView.stage.refresh(rightArrow);
		GameView.stage.refresh(selector);
		
		// Selection returns to the first item each time the page is shown.
		selected = 0;
		updateSelector();

		// Tutorial mode shows only the scroller and the buy button. Up and down scroll the text,
		// and left and right are disabled.
		if (mode == 2)
		{
			GameView.stage.add(scroller);
			GameView.stage.add(buyButton);
			
			GameView.stage.focus = this;
			GameView.stage.upHandler = scroller;
			GameView.stage.downHandler = scroller;
			GameView.stage.leftHandler = null;
			GameView.stage.rightHandler = null;
			GameView.stage.leftSoftKeyHandler = this;
			GameView.stage.rightSoftKeyHandler = this;
		}
		else
		{
			GameView.stage.add(buyButton);
			GameView.stage.add(prevButton);
			GameView.stage.add(leftArrow);
			GameView.stage.add(rightArrow);
			GameView.stage.add(selector);
			GameView.stage.focus = this;
			GameView.stage.upHandler = this;
			GameView.stage.downHandler = this;
			GameView.stage.leftHandler = this;
			GameView.stage.rightHandler = this;
			GameView.stage.leftSoftKeyHandler = this;
			GameView.stage.rightSoftKeyHandler = this;
		}
	}
	
	@Override
	final void onUp() {}
	
	@Override
	final void onDown()
	{
		// Down acts like right: it opens the info view or buys.
		this.onRight();
	}
	
	@Override
	final void onLeft()
	{
		if (mode == 0)
		{
			GameView.postEvent(new Event((short)41));
		}
		else if (mode == 1)
		{
			// Leaving the info view restores the grid and discards the info components.
			int i;
			for (i = 0; i < itemIcons.length; i++)
				GameView.stage.add(itemIcons[i]);
			for (i = 0; i < itemLabels.length; i++)		
				GameView.stage.add(itemLabels[i]);
			
			GameView.stage.add(selector);
			GameView.stage.add(buyButton);
			GameView.stage.add(leftArrow);
			GameView.stage.add(rightArrow);
			
			GameView.stage.remove(icon);
			GameView.stage.remove(descLabel);
			GameView.stage.remove(closeLabel);
			icon.clear();
			icon = null;
			descLabel = null;
			closeLabel.clear();
			closeLabel = null;
			
			GameView.stage.upHandler = this;
			GameView.stage.downHandler = this;
			mode = 0;
		}
	}
	
	@Override
	final void onRight()
	{
		if (mode == 2)
		{
			// Dismissing the tutorial adds the grid controls. The buy button is already on stage.
			GameView.stage.remove(scroller);
			
			GameView.stage.add(prevButton);
			GameView.stage.add(leftArrow);
			GameView.stage.add(rightArrow);
			GameView.stage.add(selector);
			
			GameView.stage.focus = this;
			GameView.stage.upHandler = this;
			GameView.stage.downHandler = this;
			GameView.stage.leftHandler = this;
			GameView.stage.rightHandler = this;
			GameView.stage.leftSoftKeyHandler = this;
			GameView.stage.rightSoftKeyHandler = this;

			mode = 0;
		}
		else if (mode == 0)
		{
			int i;
			for (i = 0; i < itemIcons.length; i++)
				GameView.stage.remove(itemIcons[i]);
			for (i = 0; i < itemLabels.length; i++)		
				GameView.stage.remove(itemLabels[i]);
			
			GameView.stage.remove(selector);
			GameView.stage.remove(buyButton);
			GameView.stage.remove(leftArrow);
			GameView.stage.remove(rightArrow);
			
			// The item index is the page start plus the selection. Example: a 2 by 3 grid, page 1
			// and selection 2 give item 8.
			final int base = rows * offset * cols;
			final ShopItem cell = GameView.levels[GameView.currentLevel].shopItems[base + selected];
			icon = new Picture(cell.getIcon());
			icon.setPosition(x + width / 2 - icon.getWidth() / 2, y);
			
			final String text;
			String s = cell.getName() + "\n\n" + 
			cell.getDescription() + "\n\n($" + cell.price + ")" + "\n\n"
			+ Strings.getString(188) + " " + GameView.upgrades[cell.id].level;
			// String 189 is appended only when it is non-empty.
			if (Strings.getString(189).length() != 0)
				text = s + " " + Strings.getString(189);
			else
				text = s;
			
			descLabel = new Label(text, width);
			descLabel.setPosition(x + width / 2 - descLabel.getWidth() / 2, icon.getY() + icon.getHeight() + 10);

			closeLabel = new Label(Strings.getString(160));
			closeLabel.setPosition(2, GameView.screenHeight - closeLabel.getHeight() - 2);
			closeLabel.setAction(new Event((short)2));
			
			GameView.stage.add(icon);
			GameView.stage.add(descLabel);
			GameView.stage.add(closeLabel);
			

			mode = 1;
		}
		else if (mode == 1)
		{
			//Buy upgrade
			final int base = rows * offset * cols;
			final ShopItem cell = GameView.levels[GameView.currentLevel].shopItems[base + selected];

			// Buying needs enough money and caps the upgrade level at 127.
			if (GameView.money >= cell.price && GameView.upgrades[cell.id].level < 127)
			{
				//Pay for it
				GameView.upgrades[cell.id].level++;
				GameView.money -= cell.price;
				moneyLabel.setText("$" + GameView.money, GameView.screenWidth);
				moneyLabel.setPosition(GameView.screenCenterX - moneyLabel.getWidth()/2, GameView.screenHeight - moneyLabel.getHeight() - 2);
				
				//Update desc text
				final String text;
				final String s = cell.getName() + "\n\n" + 
				cell.getDescription() + "\n\n($" + cell.price + ")" + "\n\n"
				+ Strings.getString(188) + " " + GameView.upgrades[cell.id].level;
				if (Strings.getString(189).length() != 0)
					text = s + " " + Strings.getString(189);
				else
					text = s;

				descLabel.setText(text, width);
				descLabel.setPosition(x + width / 2 - descLabel.getWidth() / 2, descLabel.getY());			
				
				// Sparkle 0 bursts over the money label, and sparkles 1 to 3 land at random points
				// over the item icon. Existing sparkles are reused and restarted at frame 0.
				if (sparkles == null)
					sparkles = new Picture[4];				
				
				if (sparkles[0] == null)
				{
					sparkles[0] = new Picture(GameView.getSprite(GameView.sparkleSprite));
					sparkles[0].setPosition(moneyLabel.getCenterX() - sparkles[0].getWidth()/2, moneyLabel.getCenterY() - sparkles[0].getHeight()/2);
					GameView.stage.addAnimation(sparkles[0]);
				}
				
				sparkles[0].setFrame(0, GameView.random(8));
				
				for (int i = 1; i < sparkles.length; i++)
				{
					if (sparkles[i] == null)
					{
						sparkles[i] = new Picture(GameView.getSprite(GameView.sparkleSprite));
						GameView.stage.addAnimation(sparkles[i]);
					}
					
					sparkles[i].setPosition(icon.getX() - sparkles[i].getWidth() / 2 + GameView.random(icon.getWidth()), icon.getY() - sparkles[i].getHeight() / 2 + GameView.random(icon.getHeight()));
					sparkles[i].setFrame(0, GameView.random(8));
				}
			}
		}
	}
	
	@Override
	final void onBack() {}
	
	@Override
	final void onSelect() {}
	
	@Override
	final void onMenu() {}
}
