package de.dordalix.kebabdeluxe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Main game view: loads the assets, runs the game loop and dispatches the queued events.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	// misc
	private boolean paused = false;
	private static Random random;
	private boolean started = false;
	
	// persistence
	private static Vector imageEntries;
	private static Vector spriteEntries;
	private static Vector fontEntries;
	
	// cached images
	private static short fontImage;
	private static short font2Image;
	
	// cached loaded sprites
	private static short fontSheet;
	private static short font2Sheet;	
	
	// screen variables
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
	static int lastWidth;
	static int lastHeight;
	
	// persistent variables
	private static boolean soundOn;
	private static boolean hintsOn;
	static boolean shopTutorial;
	static boolean workTutorial;
	static boolean fightTutorial;
	static short currentSlot;
	static int money;
	static int reputation;
	static ItemType upgrades[];
	
	// input state flags
	private boolean leftDown;
	private boolean rightDown;
	private boolean upDown;
	private boolean downDown;
	private boolean fireDown;
	private boolean leftSoftkeyDown;
	private boolean rightSoftkeyDown;
	
	// input state and repeat counters for held navigation keys
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	private int upRepeat;
	private int downRepeat;
	private int leftRepeat;
	private int rightRepeat;
	
	// application state
	static boolean mapTutorial;
	static short currentLevel;
	private static int score;
	
	// widget stage
	static WidgetManager stage;
	
	// levels information objects
	static Level levels[];
	
	// resources
	private ScreenBuffer backBuffer;
	
	// KebabDeluxe activity reference
	static KebabDeluxe activity;
	
	// resources folder reference
	static Resources resources;
	
	// screen size tier
	static private byte screenTier;
	
	// menu selections and event queue
	static Hashtable menuSelections;
	private static Vector eventQueue;
	
	// background music variables
	static SoundPlayer musicPlayer;

	// sprite variables
	static short scrollBorderImage;
	static short scrollBorderCloudImage;
	static short scrollButtonsImage;
	static short menuIconHighlightImage;
	static short menuIconsImage;
	static short softkeysImage;
	static short timebarImage;
	static short shopBgImage;
	static short mapPointImage;
	static short mapPointHighlightImage;
	static short avatarOldmanImage;
	static short avatarPlayerImage;
	static short cursorArrowsImage;
	static short ibarImage;
	static short boardBorderImage;
	static short customerImage;
	static short press5Image;
	static short clockImage;
	static short heartImage;
	static short matchEffectImage;
	static short explosionImage;
	static short miniPawnsImage;
	static short bgTileImage;
	static short flashImage;
	static short thunderImage;
	static short explosion2Sprite;
	static short explosion3Sprite;
	static short explosion4Sprite;
	static short explosion5Sprite;
	static short explosion6Sprite;
	static short explosion7Sprite;
	static short explosion8Sprite;
	static short explosion9Sprite;
	private static short splashImage;
	private static short menuBgImage;
	// shop item sprites
	static short shopSprites[];
	
	static byte language = 0;
	/**
	 * These defaults equal the font-table handles that loadAssets assigns to the two fonts.
	 */
	static short fontPrimary = 0;
	static short fontSecondary = 1;
	
	// pawn sprites
	static short pawnSprites[];
	
	// true while the surface orientation matches the layout orientation
	private static boolean inLayoutOrientation;

	// orientation flag (0 portrait, 1 landscape)
	private static byte orientation;
	
	// application state
	static boolean gameComplete;
	
	// highscore data
	private Object[] highScores;
	private boolean quitRequested;
	
	// frame timing variables
	private long frameStart;
	private long frameEnd;
	private long frameTime;
	
	// main game thread
	private Thread gameThread;
	
	// Surface holder for drawing to the screen
	private static SurfaceHolder holder;

	// screen shown while the surface orientation differs from the layout
	private TitleScreen transition;
	
	/**
	 * The queue and the menu selections are created here, before the game thread exists, because
	 * surface and input callbacks can post events before loadAssets has run.
	 */
	public GameView(KebabDeluxe game) {
		
		super(game);
	    
	    // Get the surface holder and add the callback
	    // so we can react to the surface state changes
	    holder = getHolder();
	    holder.addCallback(this);
	    setFocusable(true);
	    
	    activity = game;
	    
	    eventQueue = new Vector(10, 10);
	    menuSelections = new Hashtable(10);
	    quitRequested = false;
	}
	
	// compatibility method (random number generator)
	static int nextRandom(int max) {
		// random is created at the end of loadAssets. max must be positive, or nextInt throws
		// IllegalArgumentException.
		return random.nextInt(max);
	}
	
	// compatibility method (fixed point division)
	public final static int divideFixed(int dividend, int divisor) {
        // Both operands are 16.16 fixed point. Shifting the dividend by 32 gives the quotient 32
        // fraction bits, and the final shift by 16 brings it back to 16.16. Example: 3.0 (196608)
        // / 2.0 (131072) = 6442450944, >> 16 = 98304, which is 1.5. A divisor of zero throws
        // ArithmeticException.
        return (int) (((long) dividend << 32) / divisor >> 16);
	}
	
	// compatibility method (integer material)
	public static int getIntResource(String resourceName) {
		
		// get the resource prefix for the current screen size tier
		String resourcePrefix = (screenTier == 0 ? "l_" : (screenTier == 1 ? "m_" : "h_"));
    	
    	// create a prefixed resource identifier string from the given argument
    	int prefixedIdentifier = resources.getIdentifier(resourcePrefix + resourceName, "integer", "de.dordalix.kebabdeluxe");
    	
    	// if the prefixed resource identifier isn't found try to find it without prefix
    	if (prefixedIdentifier == 0) {
    		// Example: at tier 1, "img_font_w" is looked up as "m_img_font_w" first and then as
    		// "img_font_w". When neither exists, 0 is returned. As a clip size, 0 makes
    		// getDrawable use the whole bitmap.
    		prefixedIdentifier = resources.getIdentifier(resourceName, "integer", "de.dordalix.kebabdeluxe");
    	}
    	
    	// if the resource is found
    	if (prefixedIdentifier != 0) {
            
            // return from the resources folder
    		return resources.getInteger(prefixedIdentifier);
    	}

    	// no resource found
		return 0;
	}
	
	// compatibility method, called on initialization
	private static short addSpriteEntry(int imageHandle, int clipWidth, int clipHeight) {

		// Handles are table positions handed out in registration order. Entries are never removed,
		// only their caches cleared, so a handle stays valid as long as the table exists. The
		// short cast limits the table to 32767 entries.
		short handle = (short) spriteEntries.size();
    	
    	// create an entry for the sprite table (image handle, clipWidth, clipHeight, cache)
    	Object[] newEntry = new Object[] {new Short((short) imageHandle), new Short((short) clipWidth), new Short((short) clipHeight), null};
    	
    	// add this entry to the sprite table
    	spriteEntries.addElement(newEntry);
		
		return handle;
	}
	
	// queue an event for the game loop
	static void postEvent(Event message) {
		
		// this method is static because the message can be posted from sprites regardless of the origin
        
        // use the eventQueue monitor as lock
        synchronized(eventQueue) {
        	
        	// add the message to the event queue
            if (message != null) {
            	// The game thread, the input callbacks and the widgets all post here. The append
            	// therefore takes the same monitor the loop holds while draining. A null message
            	// is ignored.
            	eventQueue.addElement(message);
            }
        }
	}
	
	// compatibility method (file management helper)
    private static void writeFile(String file, byte[] buffer) {
        
        // declare a FileOutputStream reference for writing the file
    	FileOutputStream oStream = null;
    	
    	// MODE_PRIVATE replaces any existing file of that name. Errors are ignored and no result
    	// is returned. Callers build the full content in memory first, so it is written in one
    	// call.
    	try {
            
            // open the file in the internal storage
        	oStream = activity.openFileOutput(file, Context.MODE_PRIVATE);
        	
        	// write all of the input buffer to the output file
        	oStream.write(buffer);
    	}
    	
    	// catch an exception
    	catch (Exception e) { 
            
            // no handling needed here
    	}
    	
    	finally {
            
            // if we have been able to create the file output stream
    		if (oStream != null) { 
    		 
    			// try to close the file output stream
    			try {oStream.close();}
    			
    			// catch an exception
    			catch (Exception e) { 
                    
                    // no handling needed here
    			}
    		}
    	}
    }
	
	// compatibility method (fixed point multiplication)
	public final static int multiplyFixed(int a, int b) {
		
		// The product is formed in a long so that two 16.16 values don't overflow before the shift
		// by 16 removes the extra scale. Example: 1.5 (98304) * 2.0 (131072) = 12884901888, >> 16
		// = 196608, which is 3.0. The cast truncates results beyond the int range.
		return (int) ((long) a * b >> 16);
	}
	
	// helps to load needed image resources by string
	static Bitmap loadBitmap(int index) {
	    
		// The bitmap is decoded on first use and kept in entry[1] until clearImage or clearCaches
		// drops it. Example: "font.png" becomes "font", which is tried as "m_font" at tier 1
		// before "font". A null decode leaves the slot empty, so a later call tries again. Any
		// exception, including a bad index, returns null.
		try {
    		
    		// get the entry object for the requested image
    		Object[] entry = (Object[]) imageEntries.elementAt(index);
    		
    		// if this entry object's cache position is empty
    		if (entry[1] == null) {
    			
                // get the filename of the requested bitmap
    			String file = (String) entry[0];
    			
                // build the filename without extension
    			String identifier = file.substring(0, file.lastIndexOf("."));
    			
            	// find the corresponding resource prefix for the current screen size tier
    			String prefix = (screenTier == 0 ? "l_" : (screenTier == 1 ? "m_" : "h_"));
            	
    	    	// create a prefixed resource identifier string from the given arguments
            	int prefixedIdentifier = resources.getIdentifier(prefix + identifier, "drawable", "de.dordalix.kebabdeluxe");
            	
            	// if the prefixed resource identifier isn't found try to find it without prefix
            	if (prefixedIdentifier == 0) {
            		prefixedIdentifier = resources.getIdentifier(identifier, "drawable", "de.dordalix.kebabdeluxe");
            	}
            	
            	// disable built-in scaling
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	// Without this, BitmapFactory scales drawables for the screen density, and the
            	// tile sizes read from the integer resources would no longer match the pixels.
            	options.inScaled = false;
            	
    	    	// decode the bitmap and store it in the cache
            	entry[1] = BitmapFactory.decodeResource(resources, prefixedIdentifier, options);
            }
    		
    		// return the cached bitmap
            return (Bitmap) entry[1];
    	}
    	
    	// catch any exceptions
        catch(Exception e) { 
            
    		// return a null reference
    		return null;
        }
	}
	
	// compatibility method (file management helper)
    private static void deleteSaveFile(String file) {
        
    	// call the deleteFile method from the activity object
        activity.deleteFile(file);
    }
	
	// compatibility method (TileSheet's Drawable)
	static TileSheet getDrawable(int tile) {
		
		TileSheet image = null;
		
		// The TileSheet is built once per entry and cached in entry[3]. A width or height of 0, as
		// loadAssets passes for plain images, wraps the whole bitmap; otherwise the bitmap is cut
		// into tiles of that size. If the bitmap can't be loaded or the index is out of range,
		// null is returned and nothing is cached.
		try {
    		
    		// get a pointer for the requested table entry
    		Object[] entry = (Object[]) spriteEntries.elementAt(tile);
    		
    		// if the requested element hasn't been loaded yet
    		if (entry[3] == null) {
    			
    			// get the handle for the corresponding image for the requested table
    			short handle = (Short) entry[0];
    			
    			// get the clipping width for the requested image
    			short clipWidth = (Short) entry[1];
    			
    			// get the clipping height for the requested image
    			short clipHeight = (Short) entry[2];
    			
    			// load the requested image from the resources and store it in the cache
    			Bitmap source = loadBitmap(handle);
    			
    	    	// if the requested image could be loaded
    	    	if (source != null) {
    				
    				// if the corresponding table's clipping attributes are valid
    				if (clipWidth > 0 && clipHeight > 0) {
    					
    					// create a new TileSheet with the given tile size
    					entry[3] = new TileSheet(source, clipWidth, clipHeight);
    				}
    				
    				// the corresponding table has no clipping attributes so the bitmap is not cropped
    				else {
    					
    					// create a new TileSheet and store it into the cache
    					entry[3] = new TileSheet(source);
    				}
    			}
    		}
    		
    		// retrieve the Drawable stored in the cache for the requested table entry
    		image = (TileSheet) entry[3];
    	}
    	
    	// catch an exception if the entry can't be accessed
        catch (Exception e) {
        	
        	// no handling needed here, image will be null
        }
		
		// return the requested table entry's Drawable object
		return image;
	}
	
	// compatibility method (file management helper)
    private static DataInputStream openReadStream(String path) {

		// declare an input stream reference
		FileInputStream iStream = null;
		
		// The whole file is copied into memory and the file stream is closed in finally, so the
		// returned stream holds no file handle. For a missing file, length() is 0 and
		// openFileInput throws FileNotFoundException, so null is returned. Callers then see their
		// first read on that null reference fail.
		try {

			// retrieve the file size
	    	int length = (int) activity.getFileStreamPath(path).length();
	    	
			// open the file from the internal storage
        	iStream = activity.openFileInput(path);
        	
        	int offset = 0;
			
			// create a buffer for the file contents
			byte[] data = new byte[length];
			
			// declare an integer field to hold the read bytes
			int read = 0;

			// read through the entire file
			while (offset != length && read != -1) {
				// read may return fewer bytes than requested, so it is called repeatedly until the
				// buffer is full.
				read = iStream.read(data, offset, length - offset);
				offset += read;
			}
			
			// return a data input stream over the buffer array
            return new DataInputStream(new ByteArrayInputStream(data));
		}

		// catch any exceptions that occur in this block
		catch (Exception e) {
			
			// no handling needed here
		}
		
		finally {

			// if we have been able to create the file input stream
			if (iStream != null) {
				
				// try to close the file input stream
				try {
					
					iStream.close();
				}

				// catch any exceptions that occur in this block
				catch (Exception e) {
					
					// no handling needed here
				}
			}
		}
		
		return null;
	}
    
    /**
     * Clears the given area of the back buffer to opaque black and shows it immediately, without
     * waiting for the stage to paint.
     */
    private void clearScreen(int width, int height) {
    	
    	// fill with black
    	backBuffer.setColor(0xff000000);
    	backBuffer.setClip(0, 0, width, height);
    	backBuffer.fillRect(0, 0, width, height);
    	
    	// blit to surface
		presentFrame();
    }
    
    // compatibility method (random number generator)
	static int nextRandomInt() {
		
		// return the next random integer
		return random.nextInt();
	}
	
	// define a helper method for retrieving the FontRenderer objects
	static FontRenderer getFontRenderer(int index) {

		FontRenderer renderer = null;
		
		// The FontRenderer is built once from the sprite handle in entry[0] and kept in entry[1],
		// and clearCaches drops it again. An invalid index returns null.
		try {
			
			// get the entry object for the requested font
			Object[] entry = (Object[]) fontEntries.elementAt(index);
			
			// if this entry object's cache position is empty
			if (entry[1] == null) {
				
				// create a new font renderer from the entry's sprite
				entry[1] = new FontRenderer(getDrawable(((Short) entry[0]).shortValue()));
			}
			
			// return the cached font renderer
			renderer = (FontRenderer) entry[1];
		}
		
			// catch any exceptions
	        catch(Exception e) { 
	            
	        	// return a null reference
	    		renderer = null;
	        }
			
		return renderer;
	}
	
	// check if a file exists in the file system
	private static boolean fileExists(String file) {
    	
    	// retrieve the list of files in the file system
    	String[] files = activity.fileList();
    	
        // if the list of files retrieved is not null
    	if (files != null) { 
    		
    		// for each file in the list
        	for(int i = 0; i < files.length; i++) {
                
                // if there is a filename match
        		if (files[i].compareTo(file) == 0) { 
                    
        			// This is an exact, case-sensitive name match within the app's private file
        			// list.
        			return true;
                }
        	}
        }
        
		return false;
    }
	
	// add string entry to bitmap table and return the table index
	private static short addImage(String path) {
		
		// get the bitmap table vector's size (the amount of registered bitmaps)
		short index = (short) imageEntries.size();
    	
    	// create an entry for the bitmap table (filename, cache)
    	Object[] newEntry = new Object[] {path, null};
    	
    	// add this entry to the bitmap table
    	imageEntries.addElement(newEntry);
		
		// return the table index
		return index;
	}
	
	/**
	 * Runs on the game thread before the loop starts. resources and screenTier are set first
	 * because every getIntResource and loadBitmap call depends on them. The tier comes from the
	 * smaller view dimension: below 320 gives 0, below 480 gives 1, anything else gives 2.
	 * Example: 480x800 gives tier 2 and loads h_ resources. random is created last, so nextRandom
	 * and nextRandomInt must not be used before this method has returned.
	 */
	private void loadAssets() {
        
    	// get the application's resources
        resources = activity.getResources();
        
        // compute the smaller display dimension
        int minDimension = Math.min(getWidth(), getHeight());
        
        // pick the appropriate screen tier based on the smaller dimension
        if (minDimension < 320) {  // "l"
            
        	// small screen
            screenTier = 0;
        }
        else if (minDimension < 480) {  // "m"
            
        	// medium screen
            screenTier = 1;
        }
        else {  // "h"

            // large screen
            screenTier = 2;
        }
        
    	// create a bitmap table
    	imageEntries = new Vector(100, 50);
    	
    	// create an sprites table
    	spriteEntries = new Vector(100, 50);
    	
    	// create a font table
    	fontEntries = new Vector(2, 1);
		
		
		// load the fonts
    	fontImage = addImage("font.png");
    	font2Image = addImage("font2.png");
		// These images are registered without keeping their handles, but they still occupy
		// image-table positions 2, 3 and 4.
		addImage("game1.png");
		addImage("game2.png");
		addImage("game3.png");
		
		
		// add the font images to the sprites table
		fontSheet = addSpriteEntry(fontImage, getIntResource("img_font_w"), getIntResource("img_font_h"));
    	font2Sheet = addSpriteEntry(font2Image, getIntResource("img_font_w"), getIntResource("img_font_h"));
    	
    	// add the sprite images to the sprites table
    	scrollBorderImage = addSpriteEntry(addImage("scroll_border.png"), getIntResource("img_scrollborder_w"), getIntResource("img_scrollborder_h"));
    	boardBorderImage = addSpriteEntry(addImage("board_border.png"), getIntResource("img_boardborder_w"), getIntResource("img_boardborder_h"));
    	scrollButtonsImage = addSpriteEntry(addImage("scroll_buttons.png"), getIntResource("img_scrollbutton_w"), getIntResource("img_scrollbutton_h"));
    	menuIconsImage = addSpriteEntry(addImage("menu_icons.png"), getIntResource("img_menuicons_w"), getIntResource("img_menuicons_h"));
    	softkeysImage = addSpriteEntry(addImage("softkeys.png"), getIntResource("img_softkeys_w"), getIntResource("img_softkeys_h"));
    	timebarImage = addSpriteEntry(addImage("timebar.png"), getIntResource("img_timebar_w"), getIntResource("img_timebar_h"));
    	ibarImage = addSpriteEntry(addImage("ibar.png"), getIntResource("img_ibar_w"), getIntResource("img_ibar_h"));
    	mapPointImage = addSpriteEntry(addImage("map_point.png"), getIntResource("img_mappoint_w"), getIntResource("img_mappoint_h"));
    	customerImage = addSpriteEntry(addImage("customer.png"), getIntResource("img_customer_w"), getIntResource("img_customer_h"));
    	miniPawnsImage = addSpriteEntry(addImage("mini_pawns.png"), getIntResource("img_minipawn_w"), getIntResource("img_minipawn_h"));
    	flashImage = addSpriteEntry(addImage("flash.png"), getIntResource("img_flash_w"), getIntResource("img_flash_h"));
    	thunderImage = addSpriteEntry(addImage("thunder.png"), getIntResource("img_thunder_w"), getIntResource("img_thunder_h"));
    	cursorArrowsImage = addSpriteEntry(addImage("cursor_arrows.png"), getIntResource("img_cursorarrows_w"), getIntResource("img_cursorarrows_h"));
    	matchEffectImage = addSpriteEntry(addImage("match_effect.png"), getIntResource("img_matcheffect_w"), getIntResource("img_matcheffect_h"));
    	explosionImage = addSpriteEntry(addImage("explosion.png"), getIntResource("img_explosion_w"), getIntResource("img_explosion_h"));
    	
    	// add the non sprite images to the sprites table
    	press5Image = addSpriteEntry(addImage("press5.png"), 0, 0);
    	scrollBorderCloudImage = addSpriteEntry(addImage("scroll_border_cloud.png"), 0, 0);
    	splashImage = addSpriteEntry(addImage("splash.png"), 0, 0);
    	menuBgImage = addSpriteEntry(addImage("menu_bg.png"), 0, 0);
    	menuIconHighlightImage = addSpriteEntry(addImage("menu_icon_hl.png"), 0, 0);
    	
    	// add the cached fonts
    	fontPrimary = addFontEntry(fontSheet);
    	// The font images, font sprite entries and font entries are the first ones registered.
    	// These calls therefore return 0 and 1, the values fontPrimary and fontSecondary start
    	// with. Registering anything earlier would shift them.
    	fontSecondary = addFontEntry(font2Sheet);
    	
    	shopBgImage = addSpriteEntry(addImage("shop_bg.png"), 0, 0);
    	mapPointHighlightImage = addSpriteEntry(addImage("map_point_hl.png"), 0, 0);
    	avatarOldmanImage = addSpriteEntry(addImage("avatar_oldman.png"), 0, 0);
    	avatarPlayerImage = addSpriteEntry(addImage("avatar_player.png"), 0, 0);
    	bgTileImage = addSpriteEntry(addImage("bg_tile.png"), 0, 0);
    	
    	pawnSprites = new short[11];
		
    	// load pawn images
    	pawnSprites[0] = addSpriteEntry(addImage("pawn_garlic.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[1] = addSpriteEntry(addImage("pawn_cabbage.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[2] = addSpriteEntry(addImage("pawn_chicken.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[3] = addSpriteEntry(addImage("pawn_pita_bread.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[4] = addSpriteEntry(addImage("pawn_tomato.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[5] = addSpriteEntry(addImage("pawn_lettuce.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[6] = addSpriteEntry(addImage("pawn_coin.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[7] = addSpriteEntry(addImage("pawn_skull.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[8] = addSpriteEntry(addImage("pawn_red_skull.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[9] = addSpriteEntry(addImage("pawn_jocker2.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	pawnSprites[10] = addSpriteEntry(addImage("pawn_jocker3.png"), getIntResource("img_pawn_w"), getIntResource("img_pawn_h"));
    	
    	clockImage = addSpriteEntry(addImage("clock.png"), 0, 0);
    	heartImage = addSpriteEntry(addImage("heart.png"), 0, 0);
    	
    	explosion2Sprite = addSpriteEntry(addImage("explosion_2.png"), getIntResource("img_explosion2_w"), getIntResource("img_explosion2_h"));
    	explosion3Sprite = addSpriteEntry(addImage("explosion_3.png"), getIntResource("img_explosion2_w"), getIntResource("img_explosion2_h"));
    	explosion4Sprite = addSpriteEntry(addImage("explosion_4.png"), getIntResource("img_explosion2_w"), getIntResource("img_explosion2_h"));
    	explosion5Sprite = addSpriteEntry(addImage("explosion_5.png"), getIntResource("img_explosion2_w"), getIntResource("img_explosion2_h"));
    	explosion6Sprite = addSpriteEntry(addImage("explosion_6.png"), getIntResource("img_explosion2_w"), getIntResource("img_explosion2_h"));
    	explosion7Sprite = addSpriteEntry(addImage("explosion_7.png"), getIntResource("img_explosion2_w"), getIntResource("img_explosion2_h"));
    	explosion8Sprite = addSpriteEntry(addImage("explosion_8.png"), getIntResource("img_explosion2_w"), getIntResource("img_explosion2_h"));
    	explosion9Sprite = addSpriteEntry(addImage("explosion_9.png"), getIntResource("img_explosion2_w"), getIntResource("img_explosion2_h"));
    	
    	// load shop item images
    	shopSprites = new short[] {
    		addSpriteEntry(addImage("shop_long_kebab_stick.png"), 0, 0),
    		addSpriteEntry(addImage("shop_small_refrigerator.png"), 0, 0),
    		addSpriteEntry(addImage("shop_double_kebab.png"), 0, 0),
    		addSpriteEntry(addImage("shop_night_illumination.png"), 0, 0),
    		addSpriteEntry(addImage("shop_big_refrigerator.png"), 0, 0),
    		addSpriteEntry(addImage("shop_full_night_illumination.png"), 0, 0),
    		addSpriteEntry(addImage("shop_oil_drop.png"), 0, 0),
    		addSpriteEntry(addImage("shop_mr_pepper.png"), 0, 0),
    		addSpriteEntry(addImage("shop_cabbagino.png"), 0, 0),
    		addSpriteEntry(addImage("shop_chicken_nugget.png"), 0, 0),
    		addSpriteEntry(addImage("shop_baker_dream.png"), 0, 0),
    		addSpriteEntry(addImage("shop_salat_twister.png"), 0, 0),
    		addSpriteEntry(addImage("shop_garlicinio.png"), 0, 0),
    		addSpriteEntry(addImage("shop_respectus.png"), 0, 0),
    		addSpriteEntry(addImage("shop_randomizo.png"), 0, 0),
    		addSpriteEntry(addImage("shop_bananana.png"), 0, 0),
    		addSpriteEntry(addImage("shop_balsamico.png"), 0, 0),
    		addSpriteEntry(addImage("shop_salat_powder.png"), 0, 0),
    		addSpriteEntry(addImage("shop_crispy_fusion.png"), 0, 0),
    		addSpriteEntry(addImage("shop_spicy_boost.png"), 0, 0),
    		addSpriteEntry(addImage("shop_veg_leaf.png"), 0, 0)
    	};
    	
    	// create the level objects
    	levels = new Level[6];
    	
    	levels[0] = new Level(addImage("slums.png"), getIntResource("slums_x"), getIntResource("slums_y"));
    	levels[1] = new Level(addImage("chinese.png"), getIntResource("chinese_x"), getIntResource("chinese_y"));
    	levels[2] = new Level(addImage("arabic.png"), getIntResource("arabic_x"), getIntResource("arabic_y"));
    	levels[3] = new Level(addImage("turkish.png"), getIntResource("turkish_x"), getIntResource("turkish_y"));
    	levels[4] = new Level(addImage("american.png"), getIntResource("american_x"), getIntResource("american_y"));
    	levels[5] = new Level(addImage("russian.png"), getIntResource("russian_x"), getIntResource("russian_y"));
    	
    	// create the cells for the slums level
    	levels[0].cells = new Cell[4];
    	// Cell 0 of every level has type 1, and case 41 leaves it out of the completion count.
    	levels[0].cells[0] = new Cell((byte) 1, getIntResource("slums_p0_x"), getIntResource("slums_p0_y"), (short) 187);
    	levels[0].cells[1] = new Cell((byte) 0, getIntResource("slums_p1_x"), getIntResource("slums_p1_y"), (short) 166);
    	levels[0].cells[2] = new Cell((byte) 0, getIntResource("slums_p2_x"), getIntResource("slums_p2_y"), (short) 165);
    	levels[0].cells[3] = new Cell((byte) 0, getIntResource("slums_p3_x"), getIntResource("slums_p3_y"), (short) 210);
    	levels[0].items = new ItemType[] {
    			new ItemType((byte) 0, 10),
    	        new ItemType((byte) 1, 50),
    	        new ItemType((byte) 6, 60),
    	        new ItemType((byte) 7, 20)
    	};
    	
    	// Each level's avatar count is part of the save layout, with one flag per slot.
    	levels[0].avatars = new Slot[] {
    		new Slot((byte) 0, addSpriteEntry(addImage("avatar_nick.png"), 0, 0)),
    		new Slot((byte) 1, addSpriteEntry(addImage("avatar_1.png"), 0, 0))
        };
    	
    	// create the cells for the chinese level
    	levels[1].cells = new Cell[6];
    	levels[1].cells[0] = new Cell((byte) 1, getIntResource("chinese_p0_x"), getIntResource("chinese_p0_y"), (short) 187);
    	levels[1].cells[1] = new Cell((byte) 0, getIntResource("chinese_p1_x"), getIntResource("chinese_p1_y"), (short) 167);
    	levels[1].cells[2] = new Cell((byte) 0, getIntResource("chinese_p2_x"), getIntResource("chinese_p2_y"), (short) 168);
    	levels[1].cells[3] = new Cell((byte) 0, getIntResource("chinese_p3_x"), getIntResource("chinese_p3_y"), (short) 169);
    	levels[1].cells[4] = new Cell((byte) 0, getIntResource("chinese_p4_x"), getIntResource("chinese_p4_y"), (short) 170);
    	levels[1].cells[5] = new Cell((byte) 0, getIntResource("chinese_p5_x"), getIntResource("chinese_p5_y"), (short) 211);
    	levels[1].items = new ItemType[] {
    			new ItemType((byte) 0, 15),
    	        new ItemType((byte) 1, 55),
    	        new ItemType((byte) 2, 25),
    	        new ItemType((byte) 6, 65),
    	        new ItemType((byte) 7, 25),
    	        new ItemType((byte) 8, 25),
    	        new ItemType((byte) 9, 25),
    	        new ItemType((byte) 13, 65)
        };
    	
    	levels[1].avatars = new Slot[] {
    		new Slot((byte) 2, addSpriteEntry(addImage("avatar_xuan.png"), 0, 0)),
    		new Slot((byte) 3, addSpriteEntry(addImage("avatar_tran.png"), 0, 0)),
        	new Slot((byte) 4, addSpriteEntry(addImage("avatar_mao.png"), 0, 0)),
        	new Slot((byte) 5, addSpriteEntry(addImage("avatar_5.png"), 0, 0))
        };
    	
    	// create the cells for the arabic level
    	levels[2].cells = new Cell[6];
    	levels[2].cells[0] = new Cell((byte) 1, getIntResource("arabic_p0_x"), getIntResource("arabic_p0_y"), (short) 187);
    	levels[2].cells[1] = new Cell((byte) 0, getIntResource("arabic_p1_x"), getIntResource("arabic_p1_y"), (short) 171);
    	levels[2].cells[2] = new Cell((byte) 0, getIntResource("arabic_p2_x"), getIntResource("arabic_p2_y"), (short) 172);
    	levels[2].cells[3] = new Cell((byte) 0, getIntResource("arabic_p3_x"), getIntResource("arabic_p3_y"), (short) 173);
    	levels[2].cells[4] = new Cell((byte) 0, getIntResource("arabic_p4_x"), getIntResource("arabic_p4_y"), (short) 174);
    	levels[2].cells[5] = new Cell((byte) 0, getIntResource("arabic_p5_x"), getIntResource("arabic_p5_y"), (short) 212);
    	levels[2].items = new ItemType[] {
    			new ItemType((byte) 0, 20),
    	        new ItemType((byte) 1, 60),
    	        new ItemType((byte) 2, 30),
    	        new ItemType((byte) 3, 70),
    	        new ItemType((byte) 6, 70),
    	        new ItemType((byte) 7, 30),
    	        new ItemType((byte) 8, 30),
    	        new ItemType((byte) 9, 30),
    	        new ItemType((byte) 13, 70),
    	    	new ItemType((byte) 10, 30),
    	        new ItemType((byte) 11, 30),
    	        new ItemType((byte) 12, 30)
        };
    	
    	levels[2].avatars = new Slot[] {
    		new Slot((byte) 6, addSpriteEntry(addImage("avatar_avaz.png"), 0, 0)),
        	new Slot((byte) 7, addSpriteEntry(addImage("avatar_bakhram.png"), 0, 0)),
        	new Slot((byte) 8, addSpriteEntry(addImage("avatar_jamal.png"), 0, 0)),
        	new Slot((byte) 9, addSpriteEntry(addImage("avatar_9.png"), 0, 0))
        };
    	
    	// create the cells for the turkish level
    	levels[3].cells = new Cell[6];
    	levels[3].cells[0] = new Cell((byte) 1, getIntResource("turkish_p0_x"), getIntResource("turkish_p0_y"), (short) 187);
    	levels[3].cells[1] = new Cell((byte) 0, getIntResource("turkish_p1_x"), getIntResource("turkish_p1_y"), (short) 175);
    	levels[3].cells[2] = new Cell((byte) 0, getIntResource("turkish_p2_x"), getIntResource("turkish_p2_y"), (short) 176);
    	levels[3].cells[3] = new Cell((byte) 0, getIntResource("turkish_p3_x"), getIntResource("turkish_p3_y"), (short) 177);
    	levels[3].cells[4] = new Cell((byte) 0, getIntResource("turkish_p4_x"), getIntResource("turkish_p4_y"), (short) 178);
    	levels[3].cells[5] = new Cell((byte) 0, getIntResource("turkish_p5_x"), getIntResource("turkish_p5_y"), (short) 213);
    	levels[3].items = new ItemType[] {
    			new ItemType((byte) 0, 25),
    	        new ItemType((byte) 1, 65),
    	        new ItemType((byte) 2, 35),
    	        new ItemType((byte) 3, 75),
    	        new ItemType((byte) 4, 115),
    	        new ItemType((byte) 6, 75),
    	        new ItemType((byte) 7, 35),
    	        new ItemType((byte) 8, 35),
    	        new ItemType((byte) 9, 35),
    	        new ItemType((byte) 13, 75),
    	        new ItemType((byte) 10, 35),
    	        new ItemType((byte) 11, 35),
    	        new ItemType((byte) 12, 35),
    	        new ItemType((byte) 14, 35),
    	    	new ItemType((byte) 15, 75),
    	    	new ItemType((byte) 16, 135)
        };
    	
    	levels[3].avatars = new Slot[] {
    		new Slot((byte) 10, addSpriteEntry(addImage("avatar_yasmin.png"), 0, 0)),
        	new Slot((byte) 11, addSpriteEntry(addImage("avatar_kazak.png"), 0, 0)),
        	new Slot((byte) 12, addSpriteEntry(addImage("avatar_turok.png"), 0, 0)),
        	new Slot((byte) 13, addSpriteEntry(addImage("avatar_13.png"), 0, 0))
        };
    	
    	// create the cells for the american level
    	levels[4].cells = new Cell[6];
    	levels[4].cells[0] = new Cell((byte) 1, getIntResource("american_p0_x"), getIntResource("american_p0_y"), (short) 187);
    	levels[4].cells[1] = new Cell((byte) 0, getIntResource("american_p1_x"), getIntResource("american_p1_y"), (short) 179);
    	levels[4].cells[2] = new Cell((byte) 0, getIntResource("american_p2_x"), getIntResource("american_p2_y"), (short) 180);
    	levels[4].cells[3] = new Cell((byte) 0, getIntResource("american_p3_x"), getIntResource("american_p3_y"), (short) 181);
    	levels[4].cells[4] = new Cell((byte) 0, getIntResource("american_p4_x"), getIntResource("american_p4_y"), (short) 182);
    	levels[4].cells[5] = new Cell((byte) 0, getIntResource("american_p5_x"), getIntResource("american_p5_y"), (short) 214);
    	levels[4].items = new ItemType[] {
    			new ItemType((byte) 0, 30),
    	        new ItemType((byte) 1, 70),
    	        new ItemType((byte) 2, 40),
    	        new ItemType((byte) 3, 80),
    	        new ItemType((byte) 4, 120),
    	        new ItemType((byte) 5, 140),
    	        new ItemType((byte) 6, 80),
    	        new ItemType((byte) 7, 40),
    	        new ItemType((byte) 8, 40),
    	        new ItemType((byte) 9, 40),
    	        new ItemType((byte) 13, 80),
    	        new ItemType((byte) 10, 40),
    	        new ItemType((byte) 11, 40),
    	        new ItemType((byte) 12, 40),
    	    	new ItemType((byte) 14, 40),
    	    	new ItemType((byte) 15, 80),
    	    	new ItemType((byte) 16, 140),
    	    	new ItemType((byte) 17, 50),
    	    	new ItemType((byte) 18, 50)
        };
    	
    	levels[4].avatars = new Slot[] {
    		new Slot((byte) 14, addSpriteEntry(addImage("avatar_steavy.png"), 0, 0)),
        	new Slot((byte) 15, addSpriteEntry(addImage("avatar_darren.png"), 0, 0)),
        	new Slot((byte) 16, addSpriteEntry(addImage("avatar_spike.png"), 0, 0)),
        	new Slot((byte) 17, addSpriteEntry(addImage("avatar_17.png"), 0, 0))
        };
    	
    	// create the cells for the russian level
    	levels[5].cells = new Cell[6];
    	levels[5].cells[0] = new Cell((byte) 1, getIntResource("russian_p0_x"), getIntResource("russian_p0_y"), (short) 187);
    	levels[5].cells[1] = new Cell((byte) 0, getIntResource("russian_p1_x"), getIntResource("russian_p1_y"), (short) 183);
    	levels[5].cells[2] = new Cell((byte) 0, getIntResource("russian_p2_x"), getIntResource("russian_p2_y"), (short) 184);
    	levels[5].cells[3] = new Cell((byte) 0, getIntResource("russian_p3_x"), getIntResource("russian_p3_y"), (short) 185);
    	levels[5].cells[4] = new Cell((byte) 0, getIntResource("russian_p4_x"), getIntResource("russian_p4_y"), (short) 186);
    	levels[5].cells[5] = new Cell((byte) 0, getIntResource("russian_p5_x"), getIntResource("russian_p5_y"), (short) 215);
    	levels[5].items = new ItemType[] {
    			new ItemType((byte) 0, 35),
    	        new ItemType((byte) 1, 75),
    	        new ItemType((byte) 2, 45),
    	        new ItemType((byte) 3, 85),
    	        new ItemType((byte) 4, 125),
    	        new ItemType((byte) 5, 145),
    	        new ItemType((byte) 6, 85),
    	        new ItemType((byte) 7, 45),
    	        new ItemType((byte) 8, 45),
    	        new ItemType((byte) 9, 45),
    	        new ItemType((byte) 13, 85),
    	        new ItemType((byte) 10, 45),
    	        new ItemType((byte) 11, 45),
    	        new ItemType((byte) 12, 45),
    	    	new ItemType((byte) 14, 45),
    	    	new ItemType((byte) 15, 85),
    	    	new ItemType((byte) 16, 145),
    	    	new ItemType((byte) 17, 55),
    	    	new ItemType((byte) 18, 55),
    	    	new ItemType((byte) 19, 145),
    	    	new ItemType((byte) 20, 85)
        };
    	
    	levels[5].avatars = new Slot[] {
    		new Slot((byte) 18, addSpriteEntry(addImage("avatar_petr.png"), 0, 0)),
        	new Slot((byte) 19, addSpriteEntry(addImage("avatar_sergey.png"), 0, 0)),
        	new Slot((byte) 20, addSpriteEntry(addImage("avatar_ivanovich.png"), 0, 0)),
        	new Slot((byte) 21, addSpriteEntry(addImage("avatar_21.png"), 0, 0))
        };
        
        // One entry per id from 0 to 20. saveProgress writes one byte per entry, so this count is
        // part of the save layout.
        upgrades = new ItemType[] {
        	new ItemType((byte) 0),
        	new ItemType((byte) 1),
        	new ItemType((byte) 2),
        	new ItemType((byte) 3),
        	new ItemType((byte) 4),
        	new ItemType((byte) 5),
        	new ItemType((byte) 6),
        	new ItemType((byte) 7),
        	new ItemType((byte) 8),
        	new ItemType((byte) 9),
        	new ItemType((byte) 10),
        	new ItemType((byte) 11),
        	new ItemType((byte) 12),
        	new ItemType((byte) 13),
        	new ItemType((byte) 14),
        	new ItemType((byte) 15),
        	new ItemType((byte) 16),
        	new ItemType((byte) 17),
        	new ItemType((byte) 18),
        	new ItemType((byte) 19),
        	new ItemType((byte) 20)
        };

        // initialize sound manager streams with an allocation for six streams
        musicPlayer = new SoundPlayer(6);

        // add sound streams to the sound manager (-1 loops, 1 plays once)
        musicPlayer.load(0, "/music.mid", -1);
        musicPlayer.load(1, "/match3.mid", 1);
        musicPlayer.load(2, "/match4.mid", 1);
        musicPlayer.load(3, "/win.mid", 1);
        musicPlayer.load(4, "/lose.mid", 1);
        musicPlayer.load(5, "/thunder.amr", 1);
        
        // retrieve the layout width
        screenWidth = getIntResource("fullcanvaswidth");
    	
    	// retrieve the layout height
        screenHeight = getIntResource("fullcanvasheight");
        
        // calculate the horizontal center of the screen
        centerX = screenWidth / 2;
    	
    	// calculate the vertical center of the screen
        centerY = screenHeight / 2;
    	
    	// check for the layout orientation
    	orientation = (screenHeight >= screenWidth) ? (byte) 0 : (byte) 1;
        
      	// the surface starts out in the layout orientation
    	inLayoutOrientation = true;
    	
    	// initialize the program-wide widget stage manager
    	stage = new WidgetManager();
    	
    	// set the initial clipping region to the draw space size
        stage.setClip(0, 0, screenWidth, screenHeight);
        
        // create a new random number generator
        random = new Random();
	}

	// compatibility method (misc)
	static void clearImage(int index) {
    	
    	try {
    		
    		// get the entry object for the requested image
    		Object[] entry = (Object[]) imageEntries.elementAt(index);
    		
    		// clear the cached image
            entry[1] = null;
    	}
    	
    	// catch any exceptions
        catch(Exception e) { 
            
        	// no handling needed here
        }
	}
	
	/**
	 * stage.clear() on every screen change removes the transition widget from the stage, while
	 * this field still refers to it. Each screen therefore calls this method after adding its own
	 * widgets, so the transition screen is added after them.
	 */
	private void updateTransition() {
		
		// back in the layout orientation: remove the transition screen
		if (inLayoutOrientation && transition != null) { 
           
            // remove the transition object from the content layer
			stage.removeWidget(transition); 
            
            transition = null;
        }
        
		// orientation differs from the layout: show the transition screen
        else if (!inLayoutOrientation) { 
			
			// create a transition screen in case we don't have one
			if (transition == null) { 
               
				transition = new TitleScreen(); 
            }
			
			// add the transition screen to the content layer
			stage.addWidget(transition);
        }
	}
	
	// compatibility method (misc)
	static void clearSprite(int index) {
    	
    	try {
    		
    		// get a pointer for the requested table entry
    		Object[] entry = (Object[]) spriteEntries.elementAt(index);
    		
    		// clear the cached image
            short handle = (Short) entry[0];
            
            // The bitmap is dropped together with the tile sheet, so the next getDrawable decodes
            // it again rather than reusing a sheet built from a released image.
            clearImage(handle);
            
            // clear the cached drawable
            entry[3] = null;
    	}
    	
    	// catch any exceptions
        catch(Exception e) { 
            
        	// no handling needed here
        }
	}
	
	private void insertHighScore(String playerName) {
        
		// highScores must already be loaded. The bubble sort puts the entries in descending order
		// so that the insertion scan below can take the first lower or equal entry.
		boolean sorted = false;
		
		// sort the list by score, highest first
        while (!sorted) {
            
        	sorted = true;
            
            for (int i = 0; i < highScores.length - 1; i++) {
            
            	Object[] current = (Object[])(highScores[i]);
            	Object[] next = (Object[])(highScores[i + 1]);
            	
                if (((Integer) next[1]).intValue() > 
                	((Integer) current[1]).intValue()) {
                	
                    Object tmp = highScores[i];
                    highScores[i] = highScores[i + 1];
                    highScores[i + 1] = tmp;
                    sorted = false;
                }
            }
        }
        
        // insert the score before the first lower or equal entry
        for (int i = 0; i < highScores.length; i++) {
        	
        	Object[] entry = (Object[])highScores[i];
        	
            Integer entryScore = ((Integer) entry[1]);
            
            // The new score goes in front of the first entry it equals or beats, so on a tie the
            // newer score ranks higher. Example: with 500, 300, 300 and a score of 300, the entry
            // lands at index 1, the old 300s move to 2 and 3, and the last entry falls off. A
            // score below every entry inserts and saves nothing.
            if (score < entryScore.intValue()) {
                continue;
            }
            
            for (int j = highScores.length - 1; j > i; j--) {
                highScores[j] = highScores[j - 1];
            }
            
            entry = new Object[] { playerName, new Integer(score) };
            highScores[i] = entry;
            
            saveHighScores();
            break;
        }
    }
	
	// compatibility method, called on initialization
	private static short addFontEntry(int spriteHandle) {

		// Same rule as the sprite table: the handle is the position in fontEntries, assigned in
		// call order.
		short handle = (short) fontEntries.size();
    	
    	// create an entry for the font table (sprite handle, cache)
    	Object[] newEntry = new Object[] {new Short((short) spriteHandle), null};
    	
    	// add this entry to the font table
    	fontEntries.addElement(newEntry);
		
		return handle;
	}
    
    private void redrawFull() {
    	
    	clearScreen(screenWidth, screenHeight);
    }
    
    /**
     * lockCanvas returns null while the surface is not available, and the frame is then dropped.
     * The back buffer is drawn unscaled at 0,0.
     */
    private void presentFrame() {
		
    	// lock the canvas for drawing
        Canvas canvas = holder.lockCanvas();
        
        // check safety
        if (canvas != null) {
        	
        	// draw the backbuffer bitmap to the canvas
        	canvas.drawBitmap(backBuffer.bitmap, 0, 0, null);
        	
        	// unlock the canvas and show it
            holder.unlockCanvasAndPost(canvas);
        }
    }
    
    /**
     * Repeat counters are left unchanged. They only advance while a held flag is set, and a new
     * press resets them.
     */
    private void clearInputFlags() {
    	
        // clear all the remaining input flags
        leftDown = false;
        rightDown = false;
        upDown = false;
        downDown = false;
        fireDown = false;
        leftSoftkeyDown = false;
    	rightSoftkeyDown = false;
    	upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
    }
    
    private boolean loadSettings() {
    	
    	// The file holds language as one byte and soundOn as one boolean, in the order
    	// saveSettings writes them. A missing file gives a null stream, so the first read throws
    	// and false is returned. The close in finally then fails and is ignored.
    	DataInputStream dataInput = openReadStream("kebabconf");
        
    	try {
        	
            // read the settings values from the DataInput
            language = dataInput.readByte();
            soundOn = dataInput.readBoolean();
        }
        
        // catch any exceptions
        catch(Exception e) { 
            
        	return false;
        }
        
        finally {
        	
        	try {dataInput.close();}
        	
        	// catch any exceptions that occur in this block
			catch (Exception e) { 
			
				// no handling needed here
			}
        }
        
        return true;
    }
    
    private void saveSettings() {
    	
    	// The content is built in memory and handed to writeFile only when every field was
    	// written.
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	DataOutputStream dataOutput = new DataOutputStream(buffer);
    	
    	try {
        	
        	// write the settings to the DataOutput
    		dataOutput.writeByte(language);
    		dataOutput.writeBoolean(soundOn);
        }
    	
    	// catch any exceptions
        catch(Exception exception) { 
        	
        	// nothing is saved
        	return;
        }
        
        finally {
        	
        	try {dataOutput.close();}
        	
        	// catch any exceptions that occur in this block
			catch (Exception e) { 
			
				// no handling needed here
			}
        }
        
        // save the settings bytes to the settings file
    	writeFile("kebabconf", buffer.toByteArray());
    }
    
    private void loadProgress() {
    	
    	DataInputStream dataInput = openReadStream("kebabdeluxesave");
        
    	// The read order must mirror saveProgress exactly. The record layout follows the level,
    	// cell, avatar and upgrade counts built in loadAssets. With the current tables the record
    	// is 138 bytes: 6 level flags, 34 cells of 2 bytes each, 22 avatar flags, 2 shorts, 3
    	// ints, 21 upgrade bytes and 5 flags. If the data ends early, fields already read keep
    	// their new values and the rest keep what they held. A missing file gives a null stream
    	// whose first read throws, so nothing changes.
    	try {
        	
        	// read the progress values from the DataInput
    		for (int i = 0; i < levels.length; i++) {
        		
        		levels[i].locked = dataInput.readBoolean();
        		
        		for (int j = 0; j < levels[i].cells.length; j++) {
        			
        			levels[i].cells[j].state = dataInput.readByte();
        			levels[i].cells[j].visible = dataInput.readBoolean();
        		}
        		
        		for (int j = 0; j < levels[i].avatars.length; j++) {
        			
        			levels[i].avatars[j].beaten = dataInput.readBoolean();
        		}
        	}
    		
    		currentLevel = dataInput.readShort();
    		currentSlot = dataInput.readShort();
    		money = dataInput.readInt();
    		reputation = dataInput.readInt();
    		score = dataInput.readInt();
    		
    		for (int i = 0; i < upgrades.length; i++) {
        		
        		upgrades[i].level = dataInput.readByte();
        	}
    		
    		mapTutorial = dataInput.readBoolean();
    		hintsOn = dataInput.readBoolean();
    		shopTutorial = dataInput.readBoolean();
    		workTutorial = dataInput.readBoolean();
    		fightTutorial = dataInput.readBoolean();
        }
        
        // catch any exceptions
        catch(Exception e) { 
            
        	// no handling needed here
        }
        
        finally {
        	
        	try {dataInput.close();}
        	
        	// catch any exceptions that occur in this block
			catch (Exception e) { 
			
				// no handling needed here
			}
        }
    }
    
    private void saveProgress() {
    	
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	DataOutputStream dataOutput = new DataOutputStream(buffer);
    	
    	// The fields and their order here define the save layout read by loadProgress. Adding a
    	// level, cell, avatar or upgrade changes the layout as well.
    	try {
        	
        	// write the progress values to the DataOutput
    		for (int i = 0; i < levels.length; i++) {
    			
        		dataOutput.writeBoolean(levels[i].locked);
        		
        		for (int j = 0; j < levels[i].cells.length; j++) {
        			
        			dataOutput.writeByte(levels[i].cells[j].state);
            		dataOutput.writeBoolean(levels[i].cells[j].visible);
        		}
        		
        		for (int j = 0; j < levels[i].avatars.length; j++) {
        			
        			dataOutput.writeBoolean(levels[i].avatars[j].beaten);
        		}
        	}
    		
    		dataOutput.writeShort(currentLevel);
    		dataOutput.writeShort(currentSlot);
    		dataOutput.writeInt(money);
    		dataOutput.writeInt(reputation);
    		dataOutput.writeInt(score);
    		
    		for (int i = 0; i < upgrades.length; i++) {
        		
    			dataOutput.writeByte(upgrades[i].level);
        	}
    		
    		dataOutput.writeBoolean(mapTutorial);
    		dataOutput.writeBoolean(hintsOn);
    		dataOutput.writeBoolean(shopTutorial);
    		dataOutput.writeBoolean(workTutorial);
    		dataOutput.writeBoolean(fightTutorial);
        }
    	
    	// catch any exceptions
        catch(Exception exception) { 
        	
        	// nothing is saved
        	return;
        }
        
        finally {
        	
        	try {dataOutput.close();}
        	
        	// catch any exceptions that occur in this block
			catch (Exception e) { 
			
				// no handling needed here
			}
        }
        
        // save the progress bytes to the save file
    	writeFile("kebabdeluxesave", buffer.toByteArray());
    }
    
    private void loadHighScores() {
    	
    	// The list is only built when it is null, so repeated calls keep changes made in memory.
    	// Placeholder entries stay in any slot the file doesn't cover.
    	if (highScores == null) {
    		
        	highScores = new Object[10];
        	
        	for (int i = 0; i < highScores.length; i++) {
        		highScores[i] = new Object[] {"...", new Integer(0)};
        	}

        	// highscores file exists and needs to be loaded
        	if (fileExists("kebabdeluxescore")) {
        		
            	// open the highscores file
        		DataInputStream dataInput = openReadStream("kebabdeluxescore");
            	
            	try {
                	
                	// for each entry in the highscore list
                	for (int i = 0; i < highScores.length; i++) {
                		
                		Object[] entry = (Object[])(highScores[i]);
            			
                		// Each entry is a UTF name followed by an int score, the layout
                		// saveHighScores writes.
                		entry[0] = dataInput.readUTF();
            			entry[1] = new Integer(dataInput.readInt());
            		}
                }
                
                // catch any exceptions
                catch(Exception exception) { 
                    
                	// no handling needed here
                }
                
                finally {
                	
                	try {dataInput.close();}
                	
                	// catch any exceptions that occur in this block
        			catch (Exception e) { 
        			
        				// no handling needed here
        			}
                }
        	}
        }
    }
    
    private void saveHighScores() {
    	
    	if (highScores != null) {
    		
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        	DataOutputStream dataOutput = new DataOutputStream(buffer);
        	
        	try {
            	
            	// for each entry in the highscore list
        		for (int i = 0; i < highScores.length; i++) {

            		Object[] entry = (Object[])(highScores[i]);
        			
            		dataOutput.writeUTF((String) entry[0]);
    				dataOutput.writeInt(((Integer)(entry[1])).intValue());
    			}
            }
        	
        	// catch any exceptions
            catch(Exception exception) { 
            	
            	// nothing is saved
            	return;
            }
            
            finally {
            	
            	try {dataOutput.close();}
            	
            	// catch any exceptions that occur in this block
    			catch (Exception e) { 
    			
    				// no handling needed here
    			}
            }
            
            // save the highscore bytes to the highscores file
        	writeFile("kebabdeluxescore", buffer.toByteArray());
    	}
    }
	
	// compatibility method (misc)
	private static void clearCaches() {
    	
        // drop all cached bitmaps
        for (int i = 0; i < imageEntries.size(); i++) {
        	
        	// Every screen builder calls stage.clear() before this method. No widget on the stage
        	// then still draws with the bitmaps, tile sheets and font renderers released here. The
        	// next getDrawable or getFontRenderer call loads them again.
        	Object[] entry = (Object[]) imageEntries.elementAt(i);
        	
        	entry[1] = null;
        }
        
        // The tile sheets are dropped too, because they were built from the bitmaps just released.
        for (int i = 0; i < spriteEntries.size(); i++) {
        	
        	Object[] entry = (Object[]) spriteEntries.elementAt(i);
        	
        	entry[3] = null;
        }
        
        for (int i = 0; i < fontEntries.size(); i++) {
        	
        	Object[] entry = (Object[]) fontEntries.elementAt(i);
        	
        	if (entry[1] != null) {
        		
        		FontRenderer renderer = (FontRenderer) entry[1];
            	
            	// The renderer is detached from its tile sheet before its cache slot is emptied.
            	renderer.font = null;
            	entry[1] = null;
        	}
        }
        
        // call the garbage collector to free the heap memory
    	System.gc();
    }
	
	private boolean isHighScore() {
        
		// A score of 0 never qualifies. Otherwise the score qualifies when it is at least equal to
		// any entry, which does not depend on the list order. Example: with the ten placeholder
		// entries at 0, any positive score qualifies.
		if (score != 0) {
			
			loadHighScores();    
			
	        for (int i = 0; i < highScores.length; i++) {
	        	
	            Object[] entry = (Object[])highScores[i];
	            
	            Integer entryScore = ((Integer) entry[1]);
	            
	            if (score >= entryScore.intValue()) {
	            	
	                return true;
	            }
	        }
	        return false;
		}
		
		return false;
    }
	
	/**
	 * The flag keeps repeated calls from queuing duplicate notifications. In run, paused stops
	 * stage.updateAll while painting continues.
	 */
	final void pause() {
        
        // if the display thread is not suspended already
        if (!paused) {
            
            // pause the display thread
        	paused = true;
        	
            // post a notification for the widget stage manager
            postEvent(new Event((short) 20));
        }
    }
    
    /**
     * Mirrors pause: only a real state change posts message 21.
     */
    final void resume() {
        
    	// if the display thread is suspended
    	if (paused) {
            
            // resume the display thread
    		paused = false;
            
            // post a notification for the widget stage manager
            postEvent(new Event((short) 21));
        }
    }
    
    /**
     * The loop checks this flag only at the start of each frame, so the current frame and its
     * queued events finish first. After that the music stops and the activity is finished.
     */
    final void requestStop() {
    	
    	// end the game loop
		quitRequested = true;
    }
	
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        
    	// only handle callbacks on state change
        if (event.getRepeatCount() != 0) {
        	
            // System auto-repeat events are passed on unhandled. Holding a direction repeats
            // through the held flag and the five-frame counter in run instead.
            return false;
        }
        
        switch (keyCode) {
        
        	case KeyEvent.KEYCODE_DPAD_UP:
        		
        		upDown = true;
        		// A press sets the one-shot flag for the next frame and the held flag for
        		// repeating. It also restarts the count, so the first repeat comes five frames
        		// after the press.
        		upHeld = true;
                upRepeat = 0;
        		return true;
        		
        	case KeyEvent.KEYCODE_DPAD_DOWN:
        		
        		downDown = true;
        		downHeld = true;
                downRepeat = 0;
        		return true;
        		
        	case KeyEvent.KEYCODE_DPAD_LEFT:
        		
        		leftDown = true;
        		leftHeld = true;
                leftRepeat = 0;
        		return true;
        		
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
        		
        		rightDown = true;
        		rightHeld = true;
                rightRepeat = 0;
        		return true;
        		
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        		
        		fireDown = true;
        		return true;
        		
            // ENTER acts like the centre key. Fire has no held state and never repeats.
            case KeyEvent.KEYCODE_ENTER:
            	
                fireDown = true;
                return true;
        }
        
        return false;
    }
    
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
    	
        // A release only clears the held flag. A press whose one-shot flag the loop has not
        // consumed yet still fires once.
        switch (keyCode) {
        
	    	case KeyEvent.KEYCODE_DPAD_UP:
	    		
	    		upHeld = false;
	    		return true;
	    		
	    	case KeyEvent.KEYCODE_DPAD_DOWN:
	    		
	    		downHeld = false;
	    		return true;
	    	
	    	case KeyEvent.KEYCODE_DPAD_LEFT:
	    		
	    		leftHeld = false;
	    		return true;
	    		
	    	case KeyEvent.KEYCODE_DPAD_RIGHT:
	    		
	    		rightHeld = false;
	    		return true;
        }
        
        return false;
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // Runs on the UI thread and only queues the coordinates; widgets are reached on the game
        // thread. Secondary-pointer actions carry a pointer index in getAction and match none of
        // the branches, but the event is still reported as consumed. Coordinates are truncated to
        // whole pixels.
        final int eventAction 	= event.getAction();
        final int xPosition 	= (int) event.getX();
        final int yPosition 	= (int) event.getY();
        
        // switch through the possible event actions
    	if (eventAction == MotionEvent.ACTION_DOWN) {
        	
            // signal that the screen is being pressed
    		postEvent(new Event((short) 16, 
    			new Integer[] {new Integer(xPosition), new Integer(yPosition)}));
        }
        
        else if(eventAction == MotionEvent.ACTION_UP) {
        	
            // signal that the press has been released
    		postEvent(new Event((short) 18, 
    			new Integer[] {new Integer(xPosition), new Integer(yPosition)}));
        }
        
        else if (eventAction == MotionEvent.ACTION_MOVE) {
        	
            // signal that the screen is being dragged
        	postEvent(new Event((short) 17, 
            	new Integer[] {new Integer(xPosition), new Integer(yPosition)}));
        }
        
        // signal that an event has been consumed
        return true;
    }
    
    @Override
    public final void run() {
    	
    	// load all assets and set up objects
        loadAssets();
        
        // backBuffer must exist before redrawFull and before any queued message is handled.
        // Messages posted earlier, such as a surface size change, wait in the queue until the loop
        // starts.
        backBuffer = new ScreenBuffer();
    	
    	// clear the screen
        redrawFull();
    	
    	// issue the redraw message
        postEvent(new Event((short) 0));
        
        // without stored settings show the language selection, else the sound question
        if (!loadSettings()) {
        	
        	// loadSettings returns false when the settings file is missing or too short for its
        	// two fields.
        	postEvent(new Event((short) 23));
        }
        
        else {
        	
        	postEvent(new Event((short) 28));
        }
        
        // run until a quit is requested
        while(!quitRequested) {

            // get the millisecond time at the start of the frame
            frameStart = System.currentTimeMillis();
            
			// Key flags are handled before the queue. A flag set by a queued message (2 to 8)
			// therefore takes effect on the next frame. Each flag goes to whichever widget the
			// current screen registered as its target; with no target, the press is dropped.
			if (fireDown) {
            	
            	final Widget selectTarget = stage.fireTarget; 
        		
        		if (selectTarget != null) {
        			
        			selectTarget.onFire();
        		}
        		
        		// clear the input flag for this frame
                fireDown = false;
            }
			
			if (leftSoftkeyDown) {
            	
            	final Widget leftSoftkeyTarget = stage.leftSoftkeyTarget; 
        		
        		if (leftSoftkeyTarget != null) {
        			
        			leftSoftkeyTarget.onLeftSoftkey();
        		}
        		
        		// clear the input flag for this frame
                leftSoftkeyDown = false;
            }
			
			if (rightSoftkeyDown) {
            	
            	final Widget rightSoftkeyTarget = stage.rightSoftkeyTarget; 
        		
        		if (rightSoftkeyTarget != null) {
        			
        			rightSoftkeyTarget.onRightSoftkey();
        		}
        		
        		// clear the input flag for this frame
        		rightSoftkeyDown = false;
            }
            
            if (upDown) {
            	
            	final Widget upTarget = stage.upTarget; 
        		
        		if (upTarget != null) {
        			
        			upTarget.onUpKey();
        		}
        		
        		// clear the input flag for this frame
        		upDown = false;
            }
            
            if (downDown) {
            	
            	final Widget downTarget = stage.downTarget; 
        		
        		if (downTarget != null) {
        			
        			downTarget.onDownKey();
        		}
        		
        		// clear the input flag for this frame
        		downDown = false;
            }
            
            if (leftDown) {
            	
            	final Widget leftTarget = stage.leftTarget; 
        		
        		if (leftTarget != null) {
        			
        			leftTarget.onLeftKey();
        		}
        		
        		// clear the input flag for this frame
                leftDown = false;
            }
            
            if (rightDown) {
            	
            	final Widget rightTarget = stage.rightTarget; 
        		
        		if (rightTarget != null) {
        			
        			rightTarget.onRightKey();
        		}
        		
        		// clear the input flag for this frame
        		rightDown = false;
            }
        	
        	// process all queued events
            synchronized(eventQueue) {
            	
                // While this loop runs, the game thread holds the eventQueue monitor. A postEvent
                // from the UI thread therefore waits until the queue is drained. Handlers may call
                // postEvent themselves because Java monitors are reentrant. Their messages are
                // appended and handled later in this same pass.
                while (!eventQueue.isEmpty()) {
                    
                    // The message is read at index 0 and removed only after its case has run.
                    // postEvent always appends, so index 0 still holds this message at removal
                    // time, even when the handler posted more messages.
                    Event message = (Event)eventQueue.elementAt(0);
                    
                    switch (message.type) {
                    
                    	// redraw the whole screen
                    	case 0:
                            
                    		redrawFull();
                            break;
                    	
                    	// simulated key presses
                    	case 2:
                    		
                    		// Messages 2 to 8 let touch widgets set the same flags as the keys.
                    		// They take effect in the key section of the next frame.
                    		fireDown = true;
                    		break;
                    		
                    	case 3:
                    		
                    		upDown = true;
                    		upHeld = true;
                    		upRepeat = 0;
                    		break;
                    		
                    	case 4:
                    		
                    		downDown = true;
                    		downHeld = true;
                    		downRepeat = 0;
                    		break;
                    		
                    	case 5:
                    		
                    		leftDown = true;
                    		leftHeld = true;
                    		leftRepeat = 0;
                    		break;
                    		
                    	case 6:
                    		
                    		rightDown = true;
                    		rightHeld = true;
                    		rightRepeat = 0;
                    		break;
                    		
                    	case 7:
                    		
                    		leftSoftkeyDown = true;
                    		break;
                    		
                    	case 8:
                    		
                    		rightSoftkeyDown = true;
                    		break;
                    	
                    	// simulated key releases
                        case 10:
                        	
                            upHeld = false;
                            break;
                            
                        case 11:
                            
                        	downHeld = false;
                            break;
                            
                        case 12:
                            
                        	leftHeld = false;
                            break;
                            
                        case 13:
                            
                        	rightHeld = false;
                            break;
                        
                        // pointer pressed
                        case 16: {
                        	
                            // Data is the Integer pair built in onTouchEvent, with x at index 0
                            // and y at index 1.
                            Integer[] positions = (Integer[])(message.data);

                            int xPosition = positions[0].intValue();
                            int yPosition = positions[1].intValue();
                            
                            // let the widget stage manager forward the press to the widgets
                            stage.pointerPressed(xPosition, yPosition);
                            break;
                        }
                        
                        // pointer dragged
                        case 17: {
                            
                            // dragging is not forwarded
                            break;
                        }
                        
                        // pointer released
                        case 18: {
                            
                    		// A release is only delivered to the widget chosen by the press; with
                    		// no pressed widget it is dropped. The release coordinates are not
                    		// used.
							// only release a widget that has been pressed
							if (stage.pointerTarget != null) {
								
								// notify the pressed widget
								stage.pointerTarget.fireReleased();
								
								// clear the press handle
								stage.pointerTarget = null;
							}
							break;
                        }
                        
                        // surface size changed
                        case 19: {
                			
                			int[] dimensions = (int[]) message.data;
                			
                    		int newWidth = dimensions[0];
    	                	int newHeight = dimensions[1];
                			
    	                	// check for the surface orientation
        	            	int newOrientation = (newHeight >= newWidth) ? 0 : 1;
        	            	
        	            	// Orientation is 0 when height is at least width. Example: a 320x480
        	            	// layout is orientation 0, so a 480x320 surface mismatches. The buffer
        	            	// then takes the surface size, widget updates stop and the transition
        	            	// screen is shown.
        	            	if (newOrientation != orientation) {
        	            		
        	            		// the surface doesn't match the layout -> widgets are not updated
        	            		inLayoutOrientation = false;
        	            		
        	            		// store these as last dimensions
    	    					lastWidth = newWidth;
    	    					// lastWidth and lastHeight are only updated on a mismatch.
    	    					lastHeight = newHeight;
    	    					
    	    					// resize the screen buffer to the given dimensions
    	    		            backBuffer.setBufferSize(newWidth, newHeight);
    	    		            
    	    		            // correct the widget stage size
    	    		            stage.setClip(0, 0, newWidth, newHeight);
        	            		
        	            		// add the whole screen as dirty region
        		            	stage.addDirtyRegion(0, 0, newWidth, newHeight);
        		            	
        		            	// clear the screen
        		            	clearScreen(newWidth, newHeight);
        	            	}
        	            	
        	            	// the surface matches the layout orientation
        	            	else {

        	            		// Back in the layout orientation, the buffer and clip return to
        	            		// the fixed layout size from the resources, not to the reported
        	            		// surface size.
        	            		inLayoutOrientation = true;
        	            		
        	            		// resize the screen buffer to the layout dimensions
    	    		            backBuffer.setBufferSize(screenWidth, screenHeight);
    	    		            
    	    		            // correct the widget stage size
    	    		            stage.setClip(0, 0, screenWidth, screenHeight);
        	            		
        	            		// add the whole screen as dirty region
        		            	stage.addDirtyRegion(0, 0, screenWidth, screenHeight);
        	            		
        	            		// clear the screen
        		            	clearScreen(screenWidth, screenHeight);
            	            }
                        	
                            // The transition screen is added or removed only after the buffer and
                            // the stage clip have been resized.
                            stage.resetAll();
                            
                    		// check if a transition screen needs to be set up
    	    				updateTransition();
                        	break;
                		}
                        
                        // paused
                        case 20: {
                	           
                            break;
                        }
                        
                        // resumed
                        case 21: {
                            
                            // notify every widget
                            for (int i = 0; i < stage.widgets.size(); i++) {
                	    		
                                // Resuming calls onResumed on every widget on the stage.
                                Widget target = (Widget) stage.widgets.elementAt(i);
            	    			
                                target.onResumed();
                            }
                            break;
                        }
                        
                        // post a batch of events
                        case 22: {
                        	
                        	Event[] batch = (Event[]) message.data;
                        	
                        	// Each sub-message is appended behind anything already queued and runs
                        	// later in the same drain, in array order. Example: a row posting 24
                        	// then 28 stores and saves the value before the sound question is
                        	// built.
                        	for (int i = 0; i < batch.length; i++) {
                        		
                        		postEvent(batch[i]);
                        	}
                        	break;
                        }
                        
                        // language selection on first start
                        case 23:
                        {
                        	// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		// Screen builders share one order. They remove the widgets, drop the
                    		// caches those widgets used, and then clear input, so a key pressed on
                    		// the old screen doesn't act on the new one.
                    		clearInputFlags();
                    		
                    		// add a background
                    		Sprite background = new Sprite(getDrawable(menuBgImage));
                    		stage.addWidget(background);
                    		
                    		MenuList menuWidget = new MenuList((byte) 1);
                    		// Each row stores its byte value through message 24 and then opens the
                    		// sound question (28). Case 24 writes that value to the settings file
                    		// as language.
                    		menuWidget.addRow(new TextBox(Strings.get(13)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 0)), new Event((short) 28)}));
                    		menuWidget.addRow(new TextBox(Strings.get(15)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 2)), new Event((short) 28)}));
                    		menuWidget.addRow(new TextBox(Strings.get(17)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 4)), new Event((short) 28)}));
                    		menuWidget.addRow(new TextBox(Strings.get(18)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 5)), new Event((short) 28)}));
                    		menuWidget.addRow(new TextBox(Strings.get(19)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 6)), new Event((short) 28)}));
                    		menuWidget.setPosition(getIntResource("menu_x"), getIntResource("menu_y"));
                    		stage.addWidget(menuWidget);
                    		
                    		// add the left softkey
                    		AnimatedSprite buttonLeft = new AnimatedSprite(getDrawable(softkeysImage), 0);
                            buttonLeft.setPosition(0, screenHeight - buttonLeft.getHeight());
                            stage.addWidget(buttonLeft);
                            
                            // route the key actions to the menu
                    		stage.fireTarget = menuWidget;
                    		stage.leftSoftkeyTarget = menuWidget;
                    		stage.upTarget = menuWidget;
                    		stage.downTarget = menuWidget;
                    		
                            // pressing the softkey simulates the fire key
                    		buttonLeft.setPressedCommand(new Event((short) 2));

                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	            break;
                    	}
                        
                        // store the selected setting
                        case 24:
                        	
                        	// message.data must be a Byte. The value is saved straight away
                        	// together with the current soundOn.
                        	language = ((Byte) message.data).byteValue();
    						
    						// save modified game settings immediately
    						saveSettings();
                        	break;
                        
                        // main menu
                    	case 25:
                    	{
                    		// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();

                    		if (highScores != null) {
								
								// Setting the list to null makes the next loadHighScores read the
								// file again.
								highScores = null;
							}
                    				
            	    		// add a background
                    		Sprite background = new Sprite(getDrawable(menuBgImage));
                    		stage.addWidget(background);
                    		
                    		MenuList menuWidget = new MenuList((byte) 0);
                    		
                    		// With a save file, the first row loads the progress (45) and opens
                    		// the game menu (41), and the second row asks for confirmation (48).
                    		// Without a save file, a new game resets the progress (39) and opens
                    		// the game menu (41) at once.
                    		if (fileExists("kebabdeluxesave")) {
                    			
                    			menuWidget.addRow(new TextBox(Strings.get(4)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                                		new Event[] {new Event((short) 45), new Event((short) 41)}));
                    			menuWidget.addRow(new TextBox(Strings.get(5)), new AnimatedSprite(getDrawable(menuIconsImage), 9), new Event((short) 48));
                            }
                    		
                    		else {
                    			menuWidget.addRow(new TextBox(Strings.get(5)), new AnimatedSprite(getDrawable(menuIconsImage), 9), new Event((short) 22,
                    				new Event[] {new Event((short) 39), new Event((short) 41)}));
                    		}
                    		
                            menuWidget.addRow(new TextBox(Strings.get(6)), new AnimatedSprite(getDrawable(menuIconsImage), 3), new Event((short) 35));
                            menuWidget.addRow(new TextBox(Strings.get(7)), new AnimatedSprite(getDrawable(menuIconsImage), 2), new Event((short) 40));
                            menuWidget.addRow(new TextBox(Strings.get(8)), new AnimatedSprite(getDrawable(menuIconsImage), 7), new Event((short) 38));
                            menuWidget.addRow(new TextBox(Strings.get(23)), new AnimatedSprite(getDrawable(menuIconsImage), 6), new Event((short) 51));
                            menuWidget.addRow(new TextBox(Strings.get(9)), new AnimatedSprite(getDrawable(menuIconsImage), 8), new Event((short) 26));
                    		menuWidget.setPosition(getIntResource("menu_x"), getIntResource("menu_y"));
                    		stage.addWidget(menuWidget);
                    		
                    		// add the left softkey
                    		AnimatedSprite buttonLeft = new AnimatedSprite(getDrawable(softkeysImage), 0);
                            buttonLeft.setPosition(0, screenHeight - buttonLeft.getHeight());
            	    		
            	    		// add the right - exit softkey
            	            AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 2);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            stage.addWidget(buttonLeft);
                            stage.addWidget(buttonRight);
                            
                            // route the key actions to the menu
                    		stage.fireTarget = menuWidget;
                    		stage.leftSoftkeyTarget = menuWidget;
                    		stage.upTarget = menuWidget;
                    		stage.downTarget = menuWidget;
                    		
            	    		// the right softkey asks for exit
                    		buttonRight.setCommand(new Event((short) 26));
                    		stage.rightSoftkeyTarget = buttonRight;
                            
                            // if no background music is currently playing
                            if (!musicPlayer.isPlaying(0)) {
                            	
                            	// start the background music
                            	musicPlayer.stopAll();
                            	// stopAll ends any one-shot sound so the looping track starts on
                            	// its own.
                            	musicPlayer.play(0, false);
                            }
                            
                            // pressing the softkeys simulates the softkey keys
                            buttonLeft.setPressedCommand(new Event((short) 7));
                            buttonRight.setPressedCommand(new Event((short) 8));
                            
                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	            break;
                        }
                    	
                    	// exit confirmation
                    	case 26:
                		{
                	    	// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		TextBox suresText = new TextBox(Strings.get(2), screenWidth);
                    		suresText.setPosition(centerX - suresText.getWidth() / 2, screenHeight / 3 * 2 - suresText.getHeight() / 2);
                    		
                    		// add the left - yes softkey
                    		AnimatedSprite buttonLeft = new AnimatedSprite(getDrawable(softkeysImage), 0);
                            buttonLeft.setPosition(0, screenHeight - buttonLeft.getHeight());
                            
            	    		// add the right - no softkey
            	            AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 2);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            
                            Sprite kebabBackground = new Sprite(getDrawable(menuBgImage));
							stage.addWidget(kebabBackground);
                            
                    		stage.addWidget(suresText);
                            stage.addWidget(buttonLeft);
                            stage.addWidget(buttonRight);

                    		buttonLeft.setCommand(new Event((short) 27));
                    		stage.leftSoftkeyTarget = buttonLeft;
            	    		
                    		buttonRight.setCommand(new Event((short) 25));
                    		stage.rightSoftkeyTarget = buttonRight;
                            
                            // pressing the softkeys simulates the softkey keys
                            buttonLeft.setPressedCommand(new Event((short) 7));
                            buttonRight.setPressedCommand(new Event((short) 8));

                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
                		}
                		
                		// quit the game
                		case 27:
                			
                			// Messages still queued behind this one are handled before the loop
                			// sees the flag.
                			musicPlayer.stopAll();
                    		quitRequested = true;
                    		break;
                    	
                    	// sound question
                		case 28:
            		    {
                	    	// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
            				
                    		TextBox soundText = new TextBox(Strings.get(1), screenWidth);
                    		soundText.setPosition(centerX - soundText.getWidth() / 2, screenHeight / 3 * 2 - soundText.getHeight() / 2);
                    		
                    		// add the left - yes softkey
                    		AnimatedSprite buttonLeft = new AnimatedSprite(getDrawable(softkeysImage), 0);
                            buttonLeft.setPosition(0, screenHeight - buttonLeft.getHeight());
                            
            	    		// add the right - no softkey
            	            AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 2);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            
                            Sprite kebabBackground = new Sprite(getDrawable(menuBgImage));
							stage.addWidget(kebabBackground);
                            
                    		stage.addWidget(soundText);
                            stage.addWidget(buttonLeft);
                            stage.addWidget(buttonRight);

                    		// Both answers store the choice through message 29 and then show the
                    		// splash screen (30).
                    		buttonLeft.setCommand(new Event((short) 22,
                    				new Event[] {new Event((short) 29, new Boolean(true)), new Event((short) 30)}));
                    		stage.leftSoftkeyTarget = buttonLeft;
            	    		
                    		buttonRight.setCommand(new Event((short) 22,
                    				new Event[] {new Event((short) 29, new Boolean(false)), new Event((short) 30)}));
                    		stage.rightSoftkeyTarget = buttonRight;
                            
                            // pressing the softkeys simulates the softkey keys
                            buttonLeft.setPressedCommand(new Event((short) 7));
                            buttonRight.setPressedCommand(new Event((short) 8));

                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
            		    }
                		
                		// switch the sound on or off
                		case 29:
                			
                			// message.data must be a Boolean. The choice is written to the
                			// settings file immediately, together with language.
                			soundOn = ((Boolean) message.data).booleanValue();
                			
                			if (soundOn) {
                				
                				musicPlayer.paused = false;
                				musicPlayer.play(0, false);
                			}
                			
                			else {
                				
                				musicPlayer.paused = true;
                				musicPlayer.pauseAll();
                			}
                			
                			saveSettings();
                			break;
                		
                		// splash screen
                		case 30: {
                	    	
                    		// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();

                    		TextBox titleText = new TextBox(Strings.get(0), screenWidth);
                    		titleText.setPosition(centerX - titleText.getWidth() / 2, screenHeight - titleText.getHeight() - 5);
                    		titleText.blinking = true;
                    		
                    		Sprite kebabBackground = new Sprite(getDrawable(splashImage));
                    		
                    		stage.addWidget(kebabBackground);
                            stage.addWidget(titleText);

                            // Confirming the splash by key or touch leads to the main menu (25).
                            kebabBackground.setCommand(new Event((short) 25));
                    		
                    		stage.leftSoftkeyTarget = kebabBackground;
                    		stage.fireTarget = kebabBackground;

                            // pressing anywhere simulates the left softkey
                            titleText.setPressedCommand(new Event((short) 7));
                            kebabBackground.setPressedCommand(new Event((short) 7));
                            
                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
						}
                		
                		// options menu
                        case 35: {
                	    	
                	    	// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		MenuList menuWidget = new MenuList((byte) 2);
                    		// The toggle posts 29 with false or true, and its initial state is
                    		// taken from soundOn.
                    		menuWidget.addRow(new TextBox(Strings.get(10)), new ToggleButton(getDrawable(menuIconsImage), 8, 0, 4, 0, new Event((short) 29, new Boolean(false)),
                    				new Event((short) 29, new Boolean(true)), soundOn), null);
                    		menuWidget.addRow(new TextBox(Strings.get(12)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 37));
                    		menuWidget.setPosition(getIntResource("menu_x"), getIntResource("menu_y"));
                    		
                    		// add the left softkey
                    		AnimatedSprite buttonLeft = new AnimatedSprite(getDrawable(softkeysImage), 0);
                            buttonLeft.setPosition(0, screenHeight - buttonLeft.getHeight());
                            
            	    		// add the right - back softkey
            	            AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 1);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            
                            Sprite kebabBackground = new Sprite(getDrawable(menuBgImage));
							stage.addWidget(kebabBackground);
                            
                    		stage.addWidget(menuWidget);
                            stage.addWidget(buttonLeft);
                            stage.addWidget(buttonRight);

                    		stage.fireTarget = menuWidget;
                    		stage.leftSoftkeyTarget = menuWidget;
            	    		stage.upTarget = menuWidget;
            	    		stage.downTarget = menuWidget;

            	    		// the right softkey returns to the main menu
                    		buttonRight.setCommand(new Event((short) 25));
                    		stage.rightSoftkeyTarget = buttonRight;

                            // pressing the softkeys simulates the softkey keys
                            buttonLeft.setPressedCommand(new Event((short) 7));
                            buttonRight.setPressedCommand(new Event((short) 8));
                            
                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	            
                            break;
                        }
                        
                        // language selection from the options
                        case 37: {
                	    	
                    		// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		// add a background
                    		Sprite background = new Sprite(getDrawable(menuBgImage));
                    		stage.addWidget(background);
                    		
                    		MenuList menuWidget = new MenuList((byte) 3);
                    		menuWidget.addRow(new TextBox(Strings.get(13)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 0)), new Event((short) 35)}));
                    		menuWidget.addRow(new TextBox(Strings.get(15)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 2)), new Event((short) 35)}));
                    		menuWidget.addRow(new TextBox(Strings.get(17)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 4)), new Event((short) 35)}));
                    		menuWidget.addRow(new TextBox(Strings.get(18)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 5)), new Event((short) 35)}));
                    		menuWidget.addRow(new TextBox(Strings.get(19)), new AnimatedSprite(getDrawable(menuIconsImage), 1), new Event((short) 22,
                    				new Event[] {new Event((short) 24, new Byte((byte) 6)), new Event((short) 35)}));
                    		menuWidget.setPosition(getIntResource("menu_x"), getIntResource("menu_y"));
                    		stage.addWidget(menuWidget);
                    		
                    		// add the left softkey
                    		AnimatedSprite buttonLeft = new AnimatedSprite(getDrawable(softkeysImage), 0);
                            buttonLeft.setPosition(0, screenHeight - buttonLeft.getHeight());
                            stage.addWidget(buttonLeft);
            	    		
            	    		// add the right - back softkey
            	            AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 1);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            buttonRight.setCommand(new Event((short) 35));
                            stage.addWidget(buttonRight);
                            stage.rightSoftkeyTarget = buttonRight;
                            
                            // route the key actions to the menu
                    		stage.fireTarget = menuWidget;
                    		stage.leftSoftkeyTarget = menuWidget;
                    		stage.upTarget = menuWidget;
                    		stage.downTarget = menuWidget;

                            // pressing the softkeys simulates the softkey keys
                            buttonLeft.setPressedCommand(new Event((short) 7));
                            buttonRight.setPressedCommand(new Event((short) 8));
                            
                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
                    	}
                        
                        // help text
                        case 38: {
                	    	
                    		// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		Sprite background = new Sprite(getDrawable(menuBgImage));
                    		stage.addWidget(background);
                    		
                    		// create a scrollable textbox widget
                    		PagedTextBox textBox = new PagedTextBox(getIntResource("menu_scroll_x"), getIntResource("menu_scroll_y"),
                    			getIntResource("menu_scroll_w"), getIntResource("menu_scroll_h"), Strings.get(20), 1, 8);
                    		stage.addWidget(textBox);
                    		
                    		// left and right scroll the text
                    		stage.leftTarget = textBox;
                    		stage.rightTarget = textBox;
                    		
            	    		// add a right softkey
            	    		AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 1);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            stage.addWidget(buttonRight);
                            
                            // add a right command for back navigation
                    		buttonRight.setCommand(new Event((short) 25));
                    		stage.rightSoftkeyTarget = buttonRight;

                    		// pressing the softkey simulates the right softkey key
                            buttonRight.setPressedCommand(new Event((short) 8));
                            
                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
                    	}
                        
                        // reset the progress for a new game
                        case 39: {
                			
                			// Sets the starting state for a new game and deletes the old save, so
                			// the main menu no longer finds one. locked is set to true for every
                			// level, and case 41 sets it to false for each level reached.
                			// currentSlot starts at 2, money at 10 and reputation at 100.
                			for (int i = 0; i< levels.length; i++) {
                	    		
                	    		levels[i].locked = true;
                	    		
                	    		for (int j = 0; j< levels[i].cells.length; j++) {
                	    			
                	    			levels[i].cells[j].state = 0;
                	    			levels[i].cells[j].visible = false;
                	    		}
                	    		
                	    		for (int j = 0; j< levels[i].avatars.length; j++) {
                	    			
                	    			levels[i].avatars[j].beaten = false;
                	    		}
                	    	}
                			
                			for (int i = 0; i< upgrades.length; i++) {
                	    		
                	    		upgrades[i].level = 0;
                	    	}
                			
                			mapTutorial = true;
                			hintsOn = true;
	                		shopTutorial = true;
	                		workTutorial = true;
	                		fightTutorial = true;
	                		currentLevel = 0;
	                		currentSlot = 2;
	                		money = 10;
	                		reputation = 100;
	                		score = 0;
	                		gameComplete = false;
	                		
	                		// delete the progress file
	                		deleteSaveFile("kebabdeluxesave");
                			break;
                		}
                        
                        // credits text
                        case 40: {
                	    	
                    		// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		Sprite background = new Sprite(getDrawable(menuBgImage));
                    		stage.addWidget(background);
                    		
                    		// create a scrollable textbox widget
                    		PagedTextBox textBox = new PagedTextBox(getIntResource("menu_scroll_x"), getIntResource("menu_scroll_y"),
                    			getIntResource("menu_scroll_w"), getIntResource("menu_scroll_h"),
                    			Strings.get(59).concat("\n\n").concat(Strings.get(60)).concat("\n\n").concat(Strings.get(61))
                    			.concat("\n\n").concat(Strings.get(62)).concat("\n\n").concat(Strings.get(63)).concat("\n\n")
                    			.concat(Strings.get(64)).concat("\n\n").concat(Strings.get(57)).concat("\n\n").concat(Strings.get(58)),
                    			1, 7);
                    		stage.addWidget(textBox);
                    		
                    		// left and right scroll the text
                    		stage.leftTarget = textBox;
                    		stage.rightTarget = textBox;
                    		
            	    		// add a right softkey
            	    		AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 1);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            stage.addWidget(buttonRight);
                            
                            // add a right command for back navigation
                    		buttonRight.setCommand(new Event((short) 25));
                    		stage.rightSoftkeyTarget = buttonRight;

                    		// pressing the softkey simulates the right softkey key
                            buttonRight.setPressedCommand(new Event((short) 8));
                            
                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
                    	}
                    	
                    	// game menu of the current level
                    	case 41: {
                	    	
                    		// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		// if no background music is currently playing
                            if (!musicPlayer.isPlaying(0)) {
                            	
                            	// start the background music
                            	musicPlayer.stopAll();
                            	musicPlayer.play(0, false);
                            }
                    		
                    		int completedCells = 0;
                    		
                    		for (int i = 0; i< levels[currentLevel].cells.length; i++) {
                    			
                    			if (levels[currentLevel].cells[i].type == 0 && levels[currentLevel].cells[i].state == 3) {
                    				
                    				completedCells++;
                    			}
                    		}
                    		
                    		// Cell 0 of every level is created with type 1 and is never counted. A
                    		// level is done when every other cell has type 0 and state 3. Example:
                    		// the slums level has 4 cells, so 3 completed cells finish it.
                    		if (completedCells == levels[currentLevel].cells.length - 1) {
                    			
                    			// check if the last level was cleared
                    			if (currentLevel == levels.length - 1) {
                    				
                    				// set a completion flag
                    				gameComplete = true;
                    			}
                    			
                    			else {
                    				
                    				// go on to the next level on the map
                    				currentLevel++;
                    				
                    				// Moving on marks the new level's locked as false, makes all
                    				// its cells visible, resets currentSlot to 0 and puts cell 0
                    				// into state 1.
                    				levels[currentLevel].locked = false;
                    				
                    				for (int i = 0; i < levels[currentLevel].cells.length; i++) {
                    	    			
                    	    			levels[currentLevel].cells[i].visible = true;
                    	    			currentSlot = 0;
                    	    		}
                    	    		
                    	    		levels[currentLevel].cells[0].state = 1;
                    			}
                    		}
                    		
                    		if (!gameComplete) {

                        		// Progress is saved here only while levels[0].locked is false.
                        		// Case 39 sets locked to true on every level.
                        		if (!levels[0].locked) {

        							// save the progress
        							saveProgress();
        						}
						    }
                    		
                    		// the last level was cleared
							else {
								
								// erase any save data
								deleteSaveFile("kebabdeluxesave");
							}
                    		
                    		// display the ingame menu screen
                    		GameMenuScreen board = new GameMenuScreen();
                    		stage.addWidget(board);

                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
                    	}
                    	
                    	// game over
                    	case 42: {
                    		
                    		// erase any save data
							deleteSaveFile("kebabdeluxesave");
                    		
		                    // The save is deleted before the high-score check, so the finished run
		                    // can't be loaded again on either path.
		                    if (isHighScore()) {
		                    	
		                    	// ask for the player name
		                    	postEvent(new Event((short) 50));
		                    }
		                    
		                    else {
		                    	
								// forward to the main menu
								postEvent(new Event((short) 25));
		                    }
            	    		break;
                    	}
                        
                        // shop
                        case 43: {
                			
                			// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		ShopScreen shop = new ShopScreen();
                    		
							// add the shop screen to the content layer
		                    stage.addWidget(shop);

                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
                		}
                    	
                    	// minigame
                    	case 44: {
                			
                			// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		// stop any music currently playing
            		    	musicPlayer.stopAll();
                    		
            		    	MinigameBoard board = new MinigameBoard();
                    		
							// add the minigame board to the content layer
		                    stage.addWidget(board);

                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
                		}
                        
                        // load the saved progress
                        case 45:
            	    	{
            	    		// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		// Only loads the data and builds no screen. The main menu pairs it
                    		// with 41, which builds the screen.
                    		loadProgress();
                    		break;
            	    	}
                    	
                    	// forward a command to a widget
                    	case 46:
                		{
                			Object[] args = (Object[]) message.data;
                			
                			// Data is an Object pair: the receiving widget at index 0 and the
                			// Event to hand it at index 1. A null receiver drops the command.
                			Widget receiver = (Widget) args[0];
                			
                			// exclude nulls
                			if (receiver != null) {
                				
                				receiver.handleCommand((Event) args[1]);
                			}
                    		break;
                		}
                		
                		// new game confirmation
                		case 48:
                		{
                			// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                    		
                    		TextBox newGameText = new TextBox(Strings.get(21), screenWidth);
                    		newGameText.setPosition(centerX - newGameText.getWidth() / 2, centerY - newGameText.getHeight() / 2);
                    		
                    		// add the left - yes softkey
                    		AnimatedSprite buttonLeft = new AnimatedSprite(getDrawable(softkeysImage), 0);
                            buttonLeft.setPosition(0, screenHeight - buttonLeft.getHeight());
                            
            	    		// add the right - no softkey
            	            AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 2);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            
                            Sprite kebabBackground = new Sprite(getDrawable(menuBgImage));
							stage.addWidget(kebabBackground);
                            
                    		stage.addWidget(newGameText);
                            stage.addWidget(buttonLeft);
                            stage.addWidget(buttonRight);

                    		buttonLeft.setCommand(new Event((short) 22, new Event[] {new Event((short) 39),
								new Event((short) 41)}));
                    		stage.leftSoftkeyTarget = buttonLeft;
            	    		
                    		buttonRight.setCommand(new Event((short) 25));
                    		stage.rightSoftkeyTarget = buttonRight;
                            
                            // pressing the softkeys simulates the softkey keys
                            buttonLeft.setPressedCommand(new Event((short) 7));
                            buttonRight.setPressedCommand(new Event((short) 8));

                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	    		break;
                    	}
                		
                		// apply the result of a minigame to the current slot
                		case 49:
		                {
		                	// Applies to the cell at currentSlot of the current level. On a
		                	// walkable cell, state 0 becomes 3 and every other type-0 cell is set
		                	// to 1, while state 2 becomes 3. Otherwise the cell gets state 2, the
		                	// opponent returned by findNextOpponent is marked beaten and reputation
		                	// rises by 10. MinigameBoard's earned money and score are added in
		                	// every case.
		                	Cell goalSlot = levels[currentLevel].cells[currentSlot];
	            			
	            			if (goalSlot.isWalkable()) {
	            				
	            				if (goalSlot.state == 0) {

		            				goalSlot.state = 3;
		            				
		            				for (int i = 0; i< levels[currentLevel].cells.length; i++) {
		        	    				
		            					if (levels[currentLevel].cells[i].type == 0 && i != currentSlot) {
		            						
		            						levels[currentLevel].cells[i].state = 1;
		            					}
			    	    			}
	        		    		}
		            			
	            				else if (goalSlot.state == 2) {
	        		    			
	        		    			goalSlot.state = 3;
	        		    		}
	        		    	}
	            			
	            			else {
	            				
	            				goalSlot.state = 2;
	            				
	            				// show the occupant
				            	levels[currentLevel].findNextOpponent().beaten = true;
				            	
				            	reputation += 10;
					    	}
	            			
	            			// increase player money value
							money += MinigameBoard.money;
		                	
		                	// increase player score value
							score += MinigameBoard.totalScore;
		                    
		                	break;
		                }
                		
                		// ask the activity for the player name
                		case 50: {
                			
                			// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
                			
            		    	Message nameRequest = new Message();
	        	     		nameRequest.what = 0;
	        	     		// The name is requested outside the game loop through this handler
	        	     		// message. Case 51 inserts a String it finds in message.data into the
	        	     		// list.
	        	     		KebabDeluxe.dialogHandler.sendMessage(nameRequest);
            	            
        		    		break;
						}
                        
                		// highscore list
                        case 51:
                		{
                	    	// remove all widgets from display
                    		stage.clear();
                    		
                    		// clear all sprite buffers to reduce heap size
                    		clearCaches();
                    		clearInputFlags();
            		    	
            			    loadHighScores();
            			    
            			    String playerName = (String)(message.data);
            	    		
                    		if (playerName != null) {
            		    	
            		    		insertHighScore(playerName);
            		    	}
                            
                    		String name;
                    		Integer entryScore;
                    		Object[] entry;
                    		
                            Sprite background = new Sprite(getDrawable(menuBgImage));
                            stage.addWidget(background);
                            
                            // headline
                            TextBox highScoreWidget = new TextBox(Strings.get(23));
                            highScoreWidget.setPosition(centerX - highScoreWidget.getWidth() / 2, 5);
                            stage.addWidget(highScoreWidget);
        		    		
                    		// The first row starts 10 pixels below the headline, which sits at y
                    		// 5. Each row then advances by the score widget's height. Example: a
                    		// 20-pixel headline and 20-pixel rows put the rows at 30, 50, 70 and
                    		// so on.
                    		int rowY = highScoreWidget.getHeight() + 5 + 5;
                    		
                            // add a name and a score widget per entry
                            for (int i = 0; i < highScores.length; i++) {
                
                            	entry = (Object[])(highScores[i]);
                	            name = (String)(entry[0]);
                	            entryScore = (Integer)(entry[1]);

                		    	TextBox nameWidget = new TextBox(name);
                		    	nameWidget.setPosition(5, rowY);

                		    	highScoreWidget = new TextBox(entryScore.toString());
                		    	// Scores are right-aligned with a 5-pixel margin.
                		    	highScoreWidget.setPosition(screenWidth - highScoreWidget.getWidth() - 5, rowY);
                		    	
                	            stage.addWidget(nameWidget);
                	            stage.addWidget(highScoreWidget);
        		    			
                	            // recalculate the offset for the next item
                	            rowY = highScoreWidget.getHeight() + rowY;
                            }
        	            	
                	    	// add right softkey to go back to main menu
                    		AnimatedSprite buttonRight = new AnimatedSprite(getDrawable(softkeysImage), 1);
                            buttonRight.setPosition(screenWidth - buttonRight.getWidth(), screenHeight - buttonRight.getHeight());
                            stage.addWidget(buttonRight);
                            
                            // add a right command for back navigation
                    		buttonRight.setCommand(new Event((short) 25));
                    		stage.rightSoftkeyTarget = buttonRight;

                    		// pressing the softkey simulates the right softkey key
                            buttonRight.setPressedCommand(new Event((short) 8));
                            
                            stage.resetAll();
            				
            	            // check if a transition screen has to be set up
            	            updateTransition();
            	            
                            break;
                		}
                		
                		default:
                			break;
                    }
        			eventQueue.removeElementAt(0);
                }
            }
            
            // repeat fires each 5 frames for held navigation keys
            if (upHeld) {
                // At the 50 ms frame interval, a held key repeats about every 250 ms.
                upRepeat++;
                if (upRepeat >= 5) {
                    upDown = true;
                    upRepeat = 0;
                }
            }
            if (downHeld) {
                downRepeat++;
                if (downRepeat >= 5) {
                    downDown = true;
                    downRepeat = 0;
                }
            }
            if (leftHeld) {
                leftRepeat++;
                if (leftRepeat >= 5) {
                    leftDown = true;
                    leftRepeat = 0;
                }
            }
            if (rightHeld) {
                rightRepeat++;
                if (rightRepeat >= 5) {
                    rightDown = true;
                    rightRepeat = 0;
                }
            }

	        // do not update if paused
	        if (!paused) {
	        	
	        	// do not update while the surface doesn't match the layout
		        if (inLayoutOrientation) {
		        	
		            // call the update routine of the widget stage
		            stage.updateAll();
		        }
        	}
	        
        	// call the paint routine of the widget stage
            stage.paint(backBuffer);
            
            // blit backbuffer to surface if the widget manager has something to redraw
            if (stage.dirty) {
            	
            	// Painting continues while paused or while the orientation mismatches; only
            	// stage.updateAll stops. The surface is only written when some region is dirty.
            	presentFrame();
            }
            
            // calculate the time taken with updating and painting
            frameEnd = System.currentTimeMillis();
            frameTime = frameEnd - frameStart;

            // keep a frame interval of 50 ms
            if (frameTime < 50) {

            	// A frame that took 50 ms or longer is followed by the next one at once, so slow
            	// frames slow the game down instead of skipping updates. An interrupted sleep just
            	// ends the wait early.
            	try { Thread.sleep(50 - (frameTime)); }
                
            	// catch any exceptions that occur in this block
    			catch (Exception e) {
    				
    				// no handling needed here
    			}
            }
        }
        
        // stop any background music currently playing
        musicPlayer.stopAll();
        
        // application exit
        activity.finish();
    }

    @Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        
		// Called on the UI thread. The new size goes to the game thread as message 19, so the
		// buffer and the stage are only changed there.
		postEvent(new Event((short) 19, new int[]{width, height}));
    }

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		
	    // The game thread is started only once, and it loads the assets itself. A surface created
	    // again later only resumes the loop.
	    if (gameThread == null) {
	        gameThread = new Thread(this);
	        gameThread.start();
	    } else {
	        // Thread exists → resume game
	        resume();
	    }
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		
		// Held flags are cleared so that a key still down when the surface went away does not keep
		// repeating after resume.
		pause();
		clearInputFlags();
	}
}
