/*
 * Shows the current level's purchasable items as a paged grid and lets the player inspect them and
 * buy upgrades. The constructor reads layout resources, computes the cell size and page count, and
 * builds the controls. onShow fills the stage with one page of icons and labels and routes keys
 * here. The mode field drives every handler: in the grid, fire opens the selected item's detail
 * view; in the detail view, fire buys one upgrade level and the right softkey returns to the grid;
 * in the tutorial, fire dismisses the text and enters the grid. Update advances the sparkle
 * sprites left by a purchase.
 */
package de.dordalix.kebabdeluxe;

public final class ShopScreen extends Widget
{
	private Sprite[] itemIcons;
	private Sprite background;
	private TextBox[] itemLabels;
	private BorderPanel selector;
	/**
	 * Index of the selected item within the current page, not within the level's whole item list.
	 */
	private short selected;
	private byte cols;
	private byte rows;
	private short page;
	private TextBox moneyLabel;
	private PagedTextBox scroller;
	private byte mode; //0:normal 1:item info 2:tutorial
	private Sprite icon;
	private TextBox descLabel;
	private TextBox closeLabel;
	/**
	 * Purchase effects: slot 0 sits over the money label and the others over the item icon; null
	 * when no effect is running.
	 */
	private Sprite[] sparkles;

	private AnimatedSprite buyButton;
	private AnimatedSprite backButton;
	private AnimatedSprite leftArrow;
	private AnimatedSprite rightArrow;
	
	private short pageCount;
	private short cellWidth;
	private short cellHeight;
	
	public ShopScreen()
	{
		x = GameView.getIntResource("shop_x");
		y = GameView.getIntResource("shop_y");
		width = GameView.getIntResource("shop_w");
		height = GameView.getIntResource("shop_h");
		rows = (byte)GameView.getIntResource("shop_rows");
		cols = (byte)GameView.getIntResource("shop_cols");
		// Cells split the shop area evenly; integer division drops any leftover pixels.
		cellWidth = (short)(width / cols);
		cellHeight = (short)(height / rows);
		
		page = 0;
		int itemsPerPage = rows * cols;
		// The page count rounds up. Example: 10 items in a 2 by 3 grid give 10 / 6 = 1, plus one
		// for the remainder of 4, so two pages.
		pageCount = (short)(GameView.levels[GameView.currentLevel].items.length / itemsPerPage);
		if (GameView.levels[GameView.currentLevel].items.length % itemsPerPage != 0)
			pageCount++;
		
		background = new Sprite(GameView.getDrawable(GameView.shopBgImage));
		
		// These starting bounds are replaced by updateSelector once a page is shown.
		selector = new BorderPanel(x, y, cellWidth, cellHeight, -1, 0xffffff);

		if (GameView.shopTutorial)
		{
			scroller = new PagedTextBox(GameView.getIntResource("tutorial_scroll_x"), GameView.getIntResource("tutorial_scroll_y"), 
					GameView.getIntResource("tutorial_scroll_w"), GameView.getIntResource("tutorial_scroll_h"), Strings.get(104), 1, -1);
			scroller.createContinueButton();
			scroller.createAvatar();
			scroller.createTutorialAvatar();
			
			// The flag is cleared here, so the tutorial appears only in the first shop built after
			// the flag is set.
			GameView.shopTutorial = false;
			
			mode = 2;
		}
		else
		{
			mode = 0;
		}
		
		// The money label is centered horizontally, 2 pixels above the bottom of the screen; the
		// same placement is recomputed after each purchase.
		moneyLabel = new TextBox("$" + GameView.money, GameView.screenWidth);
		moneyLabel.setPosition(GameView.centerX - moneyLabel.getWidth()/2, GameView.screenHeight - moneyLabel.getHeight() - 2);
				
		buyButton = new AnimatedSprite(GameView.getDrawable(GameView.softkeysImage), 0);
		buyButton.setPosition(0, GameView.screenHeight - buyButton.getHeight());
		backButton = new AnimatedSprite(GameView.getDrawable(GameView.softkeysImage), 1);
		backButton.setPosition(GameView.screenWidth - backButton.getWidth(), GameView.screenHeight - backButton.getHeight());
		leftArrow = new AnimatedSprite(GameView.getDrawable(GameView.scrollButtonsImage), 0);
		rightArrow = new AnimatedSprite(GameView.getDrawable(GameView.scrollButtonsImage), 0, 2);
		leftArrow.setPosition(x - leftArrow.getWidth()/2, y + height / 2);
		rightArrow.setPosition(x + width - rightArrow.getWidth()/2, y + height / 2);
		leftArrow.setState((byte)1);
		rightArrow.setState((byte)2);

		buyButton.setPressedCommand(new Event((short)7));
		backButton.setPressedCommand(new Event((short)8));
		leftArrow.setPressedCommand(new Event((short)5));
		rightArrow.setPressedCommand(new Event((short)6));
		leftArrow.setReleasedCommand(new Event((short)12));
		rightArrow.setReleasedCommand(new Event((short)13));
	}
	
	private void updateSelector()
	{
		// Frames the selected icon with a 2 pixel margin. Example: a 32 by 32 icon at (40, 20)
		// gives a selector at (38, 18) that is 36 by 36.
		selector.setPosition(itemIcons[selected].getX() - 2, itemIcons[selected].getY() - 2);
		selector.setWidth(itemIcons[selected].getWidth() + 4);
		selector.setHeight(itemIcons[selected].getHeight() + 4);
	}
	
	@Override
	final void update()
	{
		// Sparkles advance only in the detail view; each moves one frame per update with a random
		// mode.
		if (mode == 1 && sparkles != null)
		{
			int count = 0;
			for (int i = 0; i < sparkles.length; i++)
			{
				if (sparkles[i] != null)
				{
					if (sparkles[i].hasNextFrame())
					{
						sparkles[i].setFrameAndMode(sparkles[i].frame + 1, GameView.nextRandom(8));
						count ++;
					}
					else
					{
						GameView.stage.detachWidget(sparkles[i]);
						sparkles[i] = null;
					}
				}
			}
			// The count includes only sparkles that advanced, so the array is dropped once every
			// one has finished and the next purchase builds new ones.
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
		// Presses register only in the grid; a hit selects that icon and opens its detail view in
		// one step.
		if (mode == 0)
		{
			for (int i = 0; i < itemIcons.length; i++)
			{
				if (itemIcons[i].contains(px, py))
				{
					selected = (short)i;
					updateSelector();
					this.onFire();
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	final void onShow()
	{
		GameView.stage.addWidget(background);
		GameView.stage.addWidget(moneyLabel);
		
		//Remove old components
		int i;
		// onShow can run again on the same screen, so the previous page's icons and labels are
		// taken off the stage and cleared before new ones are built.
		if (itemIcons != null)
		{
			for (i = 0; i < itemIcons.length; i++)
			{
				GameView.stage.removeWidget(itemIcons[i]);
				itemIcons[i].clear();
				itemIcons[i] = null;
			}
		}
		if (itemLabels != null)
		{
			for (i = 0; i < itemLabels.length; i++)
			{
				GameView.stage.removeWidget(itemLabels[i]);
				itemLabels[i].clear();
				itemLabels[i] = null;
			}
		}
		
		//Prepare the sprites of all items
		for (i = 0; i < GameView.levels[GameView.currentLevel].items.length; i++)
			GameView.getDrawable(GameView.shopSprites[GameView.levels[GameView.currentLevel].items[i].type]);
		
		// Takes the slice of items for the page, clipped to the end of the list. Example: a 2
		// by 3 grid, page 1 and 10 items give items 6 to 9.
		int itemIndex = rows * cols * page;
		int endIndex = itemIndex + rows * cols;
		if (endIndex > GameView.levels[GameView.currentLevel].items.length)
			endIndex = GameView.levels[GameView.currentLevel].items.length;
		
		// The arrays are sized to the items on this page, which can be fewer than rows times cols
		// on the last page.
		itemIcons = new Sprite[endIndex - itemIndex];
		itemLabels = new TextBox[endIndex - itemIndex];
		int index = 0;
		// index and itemIndex advance for every cell, but slots are filled only while itemIndex < endIndex, so the
		// arrays never overflow.
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < cols; x++)
			{
				if (itemIndex < endIndex)
				{
					final ItemType item = GameView.levels[GameView.currentLevel].items[itemIndex];
					itemIcons[index] = new Sprite(item.getSprite());
					// Each icon is centered in its cell, 2 pixels below the cell top; its label,
					// wrapped to the cell width less 4, is centered 2 pixels below the icon.
					itemIcons[index].setPosition(this.x + cellWidth * x + cellWidth / 2 - itemIcons[index].getWidth() / 2, 
						this.y + cellHeight * y + 2);
					
					itemLabels[index] = new TextBox(item.getLabel() + " ($" + item.price+")", 
							cellWidth - 4);
					itemLabels[index].setPosition(this.x + cellWidth * x + cellWidth / 2 - itemLabels[index].getWidth() / 2, 
							itemIcons[index].getY() + itemIcons[index].getHeight() + 2);
						
					GameView.stage.addWidget(itemIcons[index]);
					GameView.stage.addWidget(itemLabels[index]);
				}
				index ++;
				itemIndex++;
			}
		}
		
		leftArrow.setVisible(false);
		// The right arrow shows only when there is more than one page; the left arrow starts
		// hidden.
		rightArrow.setVisible(pageCount - 1 > 0);
		GameView.stage.moveToTop(leftArrow);
		GameView.stage.moveToTop(rightArrow);
		GameView.stage.moveToTop(selector);
		
		// Each shown page starts with its first item selected.
		selected = 0;
		updateSelector();

		// Tutorial mode shows only the scroller and the buy button. Left and right scroll the text,
		// and up and down are disabled.
		if (mode == 2)
		{
			GameView.stage.addWidget(scroller);
			GameView.stage.addWidget(buyButton);
			
			// Fire and both softkeys still reach this screen, and onFire in mode 2 is what ends
			// the tutorial.
			GameView.stage.fireTarget = this;
			GameView.stage.leftTarget = scroller;
			GameView.stage.rightTarget = scroller;
			GameView.stage.upTarget = null;
			GameView.stage.downTarget = null;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.rightSoftkeyTarget = this;
		}
		else
		{
			GameView.stage.addWidget(buyButton);
			GameView.stage.addWidget(backButton);
			GameView.stage.addWidget(leftArrow);
			GameView.stage.addWidget(rightArrow);
			GameView.stage.addWidget(selector);
			GameView.stage.fireTarget = this;
			GameView.stage.leftTarget = this;
			GameView.stage.rightTarget = this;
			GameView.stage.upTarget = this;
			GameView.stage.downTarget = this;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.rightSoftkeyTarget = this;
		}
	}
	
	@Override
	final void onRightKey() { step(1); }
	
	@Override
	final void onLeftSoftkey()
	{
		this.onFire();
	}
	
	@Override
	final void onRightSoftkey()
	{
		if (mode == 0)
		{
			// In the grid, the right softkey posts event 41 instead of changing this screen.
			GameView.postEvent(new Event((short)41));
		}
		else if (mode == 1)
		{
			// Leaving the detail view puts the grid widgets back and drops the detail widgets; the
			// money label and back button were never removed.
			int i;
			for (i = 0; i < itemIcons.length; i++)
				GameView.stage.addWidget(itemIcons[i]);
			for (i = 0; i < itemLabels.length; i++)		
				GameView.stage.addWidget(itemLabels[i]);
			
			GameView.stage.addWidget(selector);
			GameView.stage.addWidget(buyButton);
			GameView.stage.addWidget(leftArrow);
			GameView.stage.addWidget(rightArrow);
			
			GameView.stage.removeWidget(icon);
			GameView.stage.removeWidget(descLabel);
			GameView.stage.removeWidget(closeLabel);
			icon.clear();
			icon = null;
			descLabel = null;
			closeLabel.clear();
			closeLabel = null;
			
			// Only left and right are reset, because entering the detail view left the other
			// targets pointing here.
			GameView.stage.leftTarget = this;
			GameView.stage.rightTarget = this;
			mode = 0;
		}
	}
	
	@Override
	final void onFire()
	{
		if (mode == 2)
		{
			// The buy button was already added in onShow, so only the remaining grid controls are
			// added here.
			GameView.stage.removeWidget(scroller);
			
			GameView.stage.addWidget(backButton);
			GameView.stage.addWidget(leftArrow);
			GameView.stage.addWidget(rightArrow);
			GameView.stage.addWidget(selector);
			
			GameView.stage.fireTarget = this;
			GameView.stage.leftTarget = this;
			GameView.stage.rightTarget = this;
			GameView.stage.upTarget = this;
			GameView.stage.downTarget = this;
			GameView.stage.leftSoftkeyTarget = this;
			GameView.stage.rightSoftkeyTarget = this;

			mode = 0;
		}
		else if (mode == 0)
		{
			int i;
			for (i = 0; i < itemIcons.length; i++)
				GameView.stage.removeWidget(itemIcons[i]);
			for (i = 0; i < itemLabels.length; i++)		
				GameView.stage.removeWidget(itemLabels[i]);
			
			GameView.stage.removeWidget(selector);
			GameView.stage.removeWidget(buyButton);
			GameView.stage.removeWidget(leftArrow);
			GameView.stage.removeWidget(rightArrow);
			
			// The level's item index is the page start plus the selection. Example: a 2 by 3 grid
			// on page 1 with selection 2 gives item 8.
			final int base = rows * page * cols;
			final ItemType item = GameView.levels[GameView.currentLevel].items[base + selected];
			icon = new Sprite(item.getSprite());
			icon.setPosition(x + width / 2 - icon.getWidth() / 2, y);
			
			final String text;
			// The detail text lists the label, description, price, and string 188 with the item
			// type's current upgrade level; string 189 is appended only when it is not empty.
			String s = item.getLabel() + "\n\n" + 
			item.getDescription() + "\n\n($" + item.price + ")" + "\n\n"
			+ Strings.get(188) + " " + GameView.upgrades[item.type].level;
			if (Strings.get(189).length() != 0)
				text = s + " " + Strings.get(189);
			else
				text = s;
			
			descLabel = new TextBox(text, width);
			descLabel.setPosition(x + width / 2 - descLabel.getWidth() / 2, icon.getY() + icon.getHeight() + 10);

			closeLabel = new TextBox(Strings.get(160));
			closeLabel.setPosition(2, GameView.screenHeight - closeLabel.getHeight() - 2);
			closeLabel.setPressedCommand(new Event((short)2));
			
			GameView.stage.addWidget(icon);
			GameView.stage.addWidget(descLabel);
			GameView.stage.addWidget(closeLabel);
			

			mode = 1;
		}
		else if (mode == 1)
		{
			//Buy upgrade
			final int base = rows * page * cols;
			final ItemType item = GameView.levels[GameView.currentLevel].items[base + selected];

			// A purchase needs enough money and a level below 127; otherwise fire does nothing in
			// the detail view.
			if (GameView.money >= item.price && GameView.upgrades[item.type].level < 127)
			{
				//Pay for it
				GameView.upgrades[item.type].level++;
				GameView.money -= item.price;
				moneyLabel.setTextWrapped("$" + GameView.money, GameView.screenWidth);
				moneyLabel.setPosition(GameView.centerX - moneyLabel.getWidth()/2, GameView.screenHeight - moneyLabel.getHeight() - 2);
				
				//Update desc text
				final String text;
				// The description is rebuilt to show the new level, then re-centered while keeping
				// its vertical position.
				final String s = item.getLabel() + "\n\n" + 
				item.getDescription() + "\n\n($" + item.price + ")" + "\n\n"
				+ Strings.get(188) + " " + GameView.upgrades[item.type].level;
				if (Strings.get(189).length() != 0)
					text = s + " " + Strings.get(189);
				else
					text = s;

				descLabel.setTextWrapped(text, width);
				descLabel.setPosition(x + width / 2 - descLabel.getWidth() / 2, descLabel.getY());			
				
				// Sparkle sprites that are still present are reused and restarted at frame 0, so
				// buying again while effects run adds no extra sprites.
				if (sparkles == null)
					sparkles = new Sprite[4];				
				
				if (sparkles[0] == null)
				{
					sparkles[0] = new Sprite(GameView.getDrawable(GameView.explosionImage));
					sparkles[0].setPosition(moneyLabel.getCenterX() - sparkles[0].getWidth()/2, moneyLabel.getCenterY() - sparkles[0].getHeight()/2);
					GameView.stage.appendWidget(sparkles[0]);
				}
				
				sparkles[0].setFrameAndMode(0, GameView.nextRandom(8));
				
				for (int i = 1; i < sparkles.length; i++)
				{
					if (sparkles[i] == null)
					{
						sparkles[i] = new Sprite(GameView.getDrawable(GameView.explosionImage));
						GameView.stage.appendWidget(sparkles[i]);
					}
					
					// Sparkles 1 to 3 are centered on random points over the item icon.
					sparkles[i].setPosition(icon.getX() - sparkles[i].getWidth() / 2 + GameView.nextRandom(icon.getWidth()), icon.getY() - sparkles[i].getHeight() / 2 + GameView.nextRandom(icon.getHeight()));
					sparkles[i].setFrameAndMode(0, GameView.nextRandom(8));
				}
			}
		}
	}
	
	@Override
	final void onUpKey() { step(-cols); }
	
	@Override
	final void onLeftKey() { step(-1); }
	
	@Override
	final void onDownKey() { step(cols); }

	/** In the item grid, moves the selection by the given number of items if it stays on the page. */
	private void step(int by)
	{
		// The bound is the icon count, so moves past the page edge or into the empty cells of a
		// short last row are ignored, and the selection never changes page. Example: with 3
		// columns, 5 icons and selection 4, down would give 7 and is ignored.
		if (mode == 0 && selected + by >= 0 && selected + by < itemIcons.length)
		{
			selected = (short)(selected + by);
			updateSelector();
		}
	}
}
