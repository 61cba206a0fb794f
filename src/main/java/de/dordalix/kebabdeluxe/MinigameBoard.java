/*
 * Runs an 8 by 8 match-three board in one of two layouts chosen in the constructor. In the timed
 * work layout a timer drains random ingredient bars and matches refill them and earn money. In the
 * turn-based fight layout the player and a CPU each fill their own bars and send damage at the
 * other's avatar; a side wins by filling every bar or emptying the other's respect bar. onShow
 * builds the widgets, deals a board with no starting run and at least one move, and takes every
 * key target. Input moves a cursor and calls swapTiles; update then steps a state machine through
 * swap, findMatches, waits for the shared animation counters to reach 0, dropTiles and cascades.
 * Items go through a menu (state 9) and a popup (state 10) that calls applyItem; the static flags
 * paused and tutorialOpen stop update entirely while set.
 */
package de.dordalix.kebabdeluxe;

import java.util.Vector;

public final class MinigameBoard extends Widget {
   /**
    * Money earned in the current round, set to 0 by the constructor. countMatch adds three times
    * the multiplier for kind 6 runs made by player 0 and, in the work layout, three per tile of a
    * fresh run of 4 or more, and sets moneyDirty so update redraws moneyLabel. A won work round
    * also adds the bar total before it is folded into totalScore.
    */
   static int money;
   /**
    * Reset by the constructor; in this class it only grows when a work round is won, by that
    * round's final money.
    */
   static int totalScore;
   /**
    * While true, update returns at once, so this board's clock, drain timer, state machine and CPU
    * all stand still. onRightSoftkey sets and clears it together with the pause menu and rebuilds
    * deadline on resume.
    */
   static boolean paused;
   /**
    * Also stops update entirely. showResult sets it, which keeps the end-of-round checks in update
    * from calling showResult again on later ticks; the constructor clears it.
    */
   static boolean tutorialOpen;
   /**
    * Frames around the two avatars, built by onShow in the fight layout only; update pulses the
    * active one's stroke colour and state 5 resets both after each turn.
    */
   private BorderPanel[] avatarFrames;
   private PagedTextBox resultScroll;
   /**
    * Cursor cell, kept within 0..7. The tile there is put in pawn state 1 by moveCursor and
    * handlePress and back to 0 when the cursor leaves it; swapTiles swaps this tile with a
    * neighbour.
    */
   private byte selectedCol;
   private byte selectedRow;
   /**
    * Neighbour cell of the last swap. When the swap made no run, state 2 of update swaps the tiles
    * at selectedCol/selectedRow and this cell back, using the same screen positions.
    */
   private byte swapCol;
   private byte swapRow;
   /**
    * Indexed [col][row] with row 0 at the top; a settled tile sits at x + col*tileSize, y +
    * row*tileSize. Swaps and drops move Pawn references between cells, while scoreSwap,
    * findMatches and item 17 change kind in place.
    */
   private Pawn[][] board;
   /**
    * Kinds used for random fills, set by onShow: 0..5 and 6 in the work layout, 0..5 and 7 in the
    * fight layout. findMatches and scoreSwap try a joker as each of these kinds in turn.
    */
   private byte[] tileKinds;
   /**
    * Kinds dropTiles may give the special tile after a long or double match. In the fight layout
    * kind 9 sits at two of the three indices and kind 8 at one, so kind 9 is picked twice as
    * often.
    */
   private byte[] specialKinds;
   private BorderPanel selectionFrame;
   /**
    * Index into pulseColors, advanced every update tick and wrapped back to 0 at 8; it colours the
    * cursor frame, the active avatar frame and the item highlight.
    */
   private byte pulseIndex;
   /**
    * Frame 0..2 of the blinking arrows; state 0 advances it for the hint arrow and state 1 for the
    * four swap arrows.
    */
   private byte blinkFrame;
   private Sprite arrowLeft;
   private Sprite arrowRight;
   private Sprite arrowUp;
   private Sprite arrowDown;
   /**
    * Holds one arrow, built in onShow and null before that; showHint points it at the suggested
    * tile on the side it should move to, and clearHighlights hides it.
    */
   private Sprite[] hintArrows;
   private Sprite popupSprite;
   private TextBox popupText;
   private BorderPanel popupBackground;
   /**
    * Item waiting for the state 10 popup: set by onFire from the menu or by takeTurn for the CPU,
    * handed to applyItem at popup step 40, then cleared.
    */
   private ItemType pendingItem;
   /**
    * Run summary built by findMatches for player 0, one "length x count " group per length found:
    * two runs of 3 and one of 4 give "3x2 4x1 ". dropTiles shows it in front of comboText.
    */
   private String comboSummary;
   private long startTime;
   /**
    * Ticks left before showHint runs in state 0. It is set to 60 when a turn resolves, when a
    * failed work swap has slid back and when a selection is cancelled; after it reaches 0 the hint
    * arrow keeps blinking until the next selection.
    */
   private short idleTimer;
   /**
    * Item types offered in the menu, filled by onShow: upgrades 0..5 in the work layout, 6..20 in
    * the fight layout. Each entry's level is treated as uses left; onFire takes one per use and
    * updates the count label.
    */
   private Vector inventory;
   /**
    * Grid columns come from a resource and rows are the rounded-up quotient of items over columns;
    * moveMenu steps by inventoryCols for up and down.
    */
   private int inventoryCols;
   private int inventoryRows;
   private Sprite[] inventorySprites;
   private BorderPanel itemHighlight;
   private BorderPanel menuBackground;
   /**
    * Selected inventory entry, kept within 0..inventory.size()-1 by moveMenu.
    */
   private byte menuIndex;
   private TextBox[] inventoryLabels;
   private TextBox itemNameLabel;
   private boolean moneyDirty;
   /**
    * Set by findMatches for a run of 4 or more or for two runs in one pass; dropTiles clears it
    * once it has placed the special tile.
    */
   private boolean spawnSpecial;
   /**
    * Set by countMatch when a scoring-length run includes a joker; findMatches then gives every
    * marked tile of the pass the wildcard effect.
    */
   private boolean wildcardMatch;
   /**
    * Absolute time in ms at which the work round ends. Each time the clock restarts after the
    * pause menu, the item menu, the popup or a resume, it is rebuilt from remainingMillis, so
    * stopped time is not charged.
    */
   long deadline;
   /**
    * Milliseconds left in a work round. update recomputes it from deadline except in states 9 and
    * 10, where it keeps its last value; items 3 and 5 cut it directly. Reaching 0 ends the round
    * once no tile is fading.
    */
   int remainingMillis;
   /**
    * Incremented each time state 5 of update finishes a turn.
    */
   private short moveCount;
   /**
    * Best scored move per category from the last showHint, each a {kind, col, row, direction}
    * array from moves: kinds 7 or 8, a kind 0..5 whose own bar has room, kinds 9 or 10, and kind
    * 6.
    */
   private byte[] hintSpecial;
   private byte[] hintIngredient;
   private byte[] hintBonus;
   private byte[] hintFire;
   /**
    * Scratch arrays for one column in dropTiles: kept tiles and cleared tiles, both in bottom-up
    * order; eight entries hold a full column.
    */
   private Pawn[] fallingTiles;
   private Pawn[] refillTiles;
   /**
    * Eight stroke colours stepped through by pulseIndex, so a pulse repeats every eight ticks.
    */
   private int[] pulseColors;
   /**
    * 0 for the player, 1 for the CPU. Only state 5 of update changes it, and only in the fight
    * layout, so in the work layout it stays 0 and every player-only branch applies.
    */
   private byte activePlayer;
   /**
    * Tick count of the item popup in state 10: 0 builds it, reaching 40 applies the item, and it
    * returns to 0 when the popup is removed.
    */
   private byte popupStep;
   /**
    * 2 for the work layout, 1 for the fight layout. It is fixed in the constructor from whether
    * the current slot is walkable.
    */
   private byte gameMode;
   /**
    * Board width over 8 by integer division; cell positions, drops, the cursor and handlePress all
    * use it.
    */
   private int tileSize;
   private Sprite background;
   private MenuList pauseMenu;
   /**
    * Work round length in seconds, reputation / 2 + 60, so 80 at reputation 40. Items 3 and 5 take
    * a tenth or a fifth of it off the clock.
    */
   private int timeLimitSeconds;
   /**
    * Update ticks until a random work bar loses 1. It starts at 20..39 and is reloaded to
    * customerDelay..2*customerDelay-1, so 8..15 on level 0.
    */
   private short nextCustomerTimer;
   /**
    * Feeds customerCountLabel only; each drain moves it up or down by one and keeps it within 5
    * and reputation / 5 + 5.
    */
   private byte customerCount;
   private byte customerDelay;
   /**
    * Board state read by update and the input handlers: 0 cursor, 1 choosing a swap direction, 2
    * swap sliding, 3 failed swap sliding back, 4 runs clearing, 5 tiles falling and turn end, 7
    * won, 8 lost, 9 item menu, 10 item popup.
    */
   byte state;
   private Sprite clockSprite;
   CountBar timeBar;
   Sprite customerIcon;
   TextBox customerCountLabel;
   TextBox moneyLabel;
   /**
    * Bars indexed [player][kind]: one row in the work layout, two in the fight layout (0 player, 1
    * CPU). Work bars are built with barMax for both value arguments and drain; fight bars are
    * built with 0 and their maximum and must be filled.
    */
   CountBar[][] ingredientBars;
   private Sprite[][] ingredientSprites;
   // possible swaps, each {kind, col, row, direction}
   private Vector moves;
   /**
    * Score of the current findMatches pass per tile kind 0..8; scoreTiles holds the last tile of
    * each kind that scored, where the bubble or damage courier starts.
    */
   private short[] tileScores;
   private Pawn[] scoreTiles;
   /**
    * Runs found per length at index length - 3, so lengths 3 to 8 fill indices 0 to 5.
    */
   private byte[] matchCounts;
   private String comboText;
   private String jokerText;
   private String skullText;
   private String rageText;
   private String failText;
   AnimatedSprite leftSoftkey;
   private AnimatedSprite rightSoftkey;
   /**
    * CPU turns left before takeTurn considers an item: set to 5..9, lowered on each CPU turn, and
    * set to 5..9 again after an item is used.
    */
   private byte roundTimer;
   /**
    * Respect of player (0) and CPU (1). The player's is built from reputation, the CPU's from
    * opponent.kind * 15 + 100; either reaching 0 decides the fight.
    */
   CountBar[] respectBars;
   private Sprite[] avatars;
   /**
    * Items of the current opponent, chosen by the constructor's switch; takeTurn scans them in
    * order and treats level as uses left.
    */
   private ItemType[] cpuItems;
   /**
    * CPU level 0..3 from the opponent table; in this class it only matters above 1, where takeTurn
    * prefers kind 9 or 10 moves over ingredient moves.
    */
   private byte difficulty;
   /**
    * Per-player extra-turn counter: state 5 lowers the mover's by one after each turn and passes
    * the turn only when it is 0. A run of 4 or more raises it to 2 and items 15 and 18 add 3.
    */
   private byte[] rageLevels;
   /**
    * Turns during which a player's bar of a kind is shielded, indexed [player][kind]: the negative
    * items 7..12 and 19 skip a bar whose entry is above 0. State 5 lowers every positive entry by
    * one per fight turn.
    */
   private byte[][] cooldowns;

   /**
    * Picks the layout from whether the current level cell is walkable, then sizes bars, timers
    * and, in the fight layout, the opponent's bars, respect and items from GameView state. The
    * board, tiles and widgets are added to the stage later, by onShow.
    */
   public MinigameBoard() {
      this.moveCount = 0;
      this.hintSpecial = null;
      this.hintIngredient = null;
      this.hintBonus = null;
      this.hintFire = null;
      this.fallingTiles = new Pawn[8];
      this.refillTiles = new Pawn[8];
      this.pulseColors = new int[]{16777215, 16449389, 16765440, 16670216, 16670216, 16670216, 16765440, 16449389};
      this.activePlayer = 0;
      this.popupStep = 0;
      if (GameView.levels[GameView.currentLevel].cells[GameView.currentSlot].isWalkable()) {
         this.gameMode = 2;
      } else {
         this.gameMode = 1;
      }

      this.width = GameView.getIntResource("minigame_board_w");
      this.height = GameView.getIntResource("minigame_board_h");
      // Integer division: a width of 165 still gives 20, and the last 5 pixels hold no tile.
      this.tileSize = this.width / 8;
      this.background = new Sprite(GameView.getDrawable(GameView.bgTileImage), 0, 0, GameView.screenWidth, GameView.screenHeight);
      // Built hidden; onShow adds it to the stage and onRightSoftkey shows and hides it.
      this.pauseMenu = new MenuList((byte)5);
      this.pauseMenu.addRow(new TextBox(Strings.get(4), GameView.getIntResource("game_menu_maxlabelwidth")), new AnimatedSprite(GameView.getDrawable(GameView.menuIconsImage), 1), new Event((short)8));
      this.pauseMenu.addRow(new TextBox(Strings.get(51), GameView.getIntResource("game_menu_maxlabelwidth")), new AnimatedSprite(GameView.getDrawable(GameView.menuIconsImage), 8), new Event((short)25));
      this.pauseMenu.setPosition(GameView.getIntResource("game_menu_x"), GameView.getIntResource("game_menu_y"));
      this.pauseMenu.createArrows(true);
      this.pauseMenu.setVisible(false);
      TutorialStep.clearQueue();
      if (this.gameMode == 2) {
         this.x = GameView.getIntResource("minigame_board_work_x");
         this.y = GameView.getIntResource("minigame_board_work_y");
         // With reputation 40: bars hold up to 22, the round lasts 80 s and the count label starts
         // at 8.
         int barMax = GameView.reputation / 20 + 20;
         this.timeLimitSeconds = GameView.reputation / 2 + 60;
         this.nextCustomerTimer = (short)(GameView.nextRandom(20) + 20);
         this.customerCount = (byte)(GameView.reputation / 5);
         if (GameView.currentLevel == 0) {
            this.customerDelay = 8;
         } else if (GameView.currentLevel == 1) {
            this.customerDelay = 7;
         } else {
            this.customerDelay = 6;
         }

         // Queues the work tutorial once and then clears the flag, so later boards skip it. The
         // first work upgrade is given at least one use while the tutorial runs.
         if (GameView.workTutorial) {
            TutorialStep.enqueue((byte)0, this);
            TutorialStep.enqueue((byte)1, this);
            TutorialStep.enqueue((byte)3, this);
            TutorialStep.enqueue((byte)4, this);
            TutorialStep.enqueue((byte)5, this);
            TutorialStep.enqueueDelayed((byte)6, this, (byte)1);
            TutorialStep.enqueue((byte)8, this);
            TutorialStep.enqueue((byte)7, this);
            ItemType firstItem = GameView.upgrades[0];
            if (firstItem.level == 0) {
               firstItem.level = 1;
            }

            GameView.workTutorial = false;
         }

         this.state = 0;
         this.clockSprite = new Sprite(GameView.getDrawable(GameView.clockImage));
         this.clockSprite.setPosition(GameView.getIntResource("minigame_clock_x"), GameView.getIntResource("minigame_clock_y"));
         // The time bar starts at timeLimitSeconds; update then sets it to whole seconds left.
         this.timeBar = new CountBar(GameView.getIntResource("minigame_timebar_x"), GameView.getIntResource("minigame_timebar_y"), GameView.getDrawable(GameView.timebarImage), 0, 1, 2, GameView.getDrawable(GameView.timebarImage), 3, 4, 5, (byte)0, GameView.getIntResource("minigame_timebar_w"), this.timeLimitSeconds, this.timeLimitSeconds, (byte)0);
         this.customerIcon = new Sprite(GameView.getDrawable(GameView.customerImage), 0, 0);
         this.customerIcon.setPosition(GameView.getIntResource("minigame_customer_icon_x"), GameView.getIntResource("minigame_customer_icon_y"));
         this.customerCountLabel = new TextBox("0", GameView.screenWidth);
         this.customerCountLabel.setPosition(GameView.getIntResource("minigame_customer_count_x"), GameView.getIntResource("minigame_customer_count_y"));
         this.customerCountLabel.alignment = 20;
         this.moneyLabel = new TextBox("$0", GameView.screenWidth);
         this.moneyLabel.setPosition(GameView.getIntResource("minigame_money_x"), GameView.getIntResource("minigame_money_y"));
         this.ingredientBars = new CountBar[1][6];
         this.ingredientSprites = new Sprite[1][6];
         TileSheet barSheet = GameView.getDrawable(GameView.ibarImage);
         TileSheet pawnSheet = GameView.getDrawable(GameView.miniPawnsImage);

         for(int player = 0; player < this.ingredientBars.length; ++player) {
            for(int kind = 0; kind < this.ingredientBars[player].length; ++kind) {
               // Bars stand side by side, each one sheet tile width plus 1 px right of the
               // previous; the kind's tile sprite sits just below its bar and is the target of
               // flying pieces.
               this.ingredientBars[player][kind] = new CountBar(GameView.getIntResource("minigame_ibar_work_x") + (barSheet.getDrawWidth() + 1) * kind, GameView.getIntResource("minigame_ibar_work_y"), barSheet, -1, kind, -1, barSheet, -1, 6, -1, (byte)1, GameView.getIntResource("minigame_ibar_work_h"), barMax, barMax, (byte)3);
               this.ingredientSprites[player][kind] = new Sprite(pawnSheet, kind, 0);
               this.ingredientSprites[player][kind].setPosition(this.ingredientBars[player][kind].getX(), this.ingredientBars[player][kind].getY() + this.ingredientBars[player][kind].getHeight());
            }
         }

         this.moves = new Vector(10, 10);
      } else {
         this.x = GameView.getIntResource("minigame_board_fight_x");
         this.y = GameView.getIntResource("minigame_board_fight_y");
         // The opponent's kind indexes the table below: it fixes the base bar size, respect,
         // per-kind bar offsets, items and difficulty.
         Slot opponent = GameView.levels[GameView.currentLevel].findNextOpponent();
         int[] cpuBarMax = new int[6];
         // Kind 5, for example: base 35, CPU bars 38 each after the +3 below, CPU respect 175; the
         // player's fight bars keep the unadjusted 35.
         int barMax = opponent.kind * 3 + 20;

         for(int kind = 0; kind < 6; ++kind) {
            cpuBarMax[kind] = barMax;
         }

         int cpuRespect = opponent.kind * 15 + 100;
         // Positive offsets make the CPU fill more before it wins, negative ones less: kind 0
         // gives the CPU 30 per bar against the player's 20.
         switch(opponent.kind) {
         case 0:
            cpuBarMax[0] += 10;
            cpuBarMax[1] += 10;
            cpuBarMax[2] += 10;
            cpuBarMax[3] += 10;
            cpuBarMax[4] += 10;
            cpuBarMax[5] += 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)12, 0, 2)};
            this.difficulty = 0;
            break;
         case 1:
            cpuBarMax[0] += 5;
            cpuBarMax[1] += 5;
            cpuBarMax[2] += 5;
            cpuBarMax[3] += 5;
            cpuBarMax[4] += 5;
            cpuBarMax[5] += 5;
            this.cpuItems = new ItemType[]{new ItemType((byte)12, 0, 4)};
            this.difficulty = 0;
            break;
         case 2:
            cpuBarMax[2] -= 5;
            this.cpuItems = new ItemType[]{new ItemType((byte)9, 0, 4)};
            this.difficulty = 0;
            break;
         case 3:
            cpuBarMax[4] -= 5;
            this.cpuItems = new ItemType[]{new ItemType((byte)7, 0, 4)};
            this.difficulty = 0;
            break;
         case 4:
            cpuBarMax[0] += 5;
            cpuBarMax[1] += 5;
            cpuBarMax[2] += 5;
            cpuBarMax[3] += 5;
            cpuBarMax[4] += 5;
            cpuBarMax[5] += 5;
            this.cpuItems = new ItemType[]{new ItemType((byte)19, 0, 2), new ItemType((byte)15, 0, 2), new ItemType((byte)8, 0, 2)};
            this.difficulty = 0;
            break;
         case 5:
            cpuBarMax[0] += 3;
            cpuBarMax[1] += 3;
            cpuBarMax[2] += 3;
            cpuBarMax[3] += 3;
            cpuBarMax[4] += 3;
            cpuBarMax[5] += 3;
            this.cpuItems = new ItemType[]{new ItemType((byte)19, 0, 3), new ItemType((byte)15, 0, 2), new ItemType((byte)8, 0, 2), new ItemType((byte)7, 0, 2)};
            this.difficulty = 1;
            break;
         case 6:
            cpuBarMax[0] -= 10;
            cpuBarMax[1] -= 10;
            cpuBarMax[2] -= 10;
            cpuBarMax[3] -= 10;
            cpuBarMax[4] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)10, 0, 2), new ItemType((byte)20, 0, 2)};
            this.difficulty = 1;
            break;
         case 7:
            cpuBarMax[0] -= 10;
            cpuBarMax[2] -= 10;
            cpuBarMax[3] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)6, 0, 4), new ItemType((byte)13, 0, 2)};
            this.difficulty = 1;
            break;
         case 8:
            cpuBarMax[1] -= 10;
            cpuBarMax[2] -= 10;
            cpuBarMax[3] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)9, 0, 2), new ItemType((byte)10, 0, 2), new ItemType((byte)16, 0, 2), new ItemType((byte)6, 0, 2)};
            this.difficulty = 1;
            break;
         case 9:
            cpuBarMax[0] -= 10;
            cpuBarMax[1] -= 10;
            cpuBarMax[2] -= 10;
            cpuBarMax[3] -= 10;
            cpuBarMax[4] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)9, 0, 3), new ItemType((byte)10, 0, 3), new ItemType((byte)16, 0, 3), new ItemType((byte)6, 0, 3)};
            this.difficulty = 1;
            break;
         case 10:
            cpuBarMax[0] -= 10;
            cpuBarMax[1] -= 10;
            cpuBarMax[2] += 10;
            cpuBarMax[3] -= 10;
            cpuBarMax[4] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)9, 0, 2), new ItemType((byte)10, 0, 2), new ItemType((byte)16, 0, 2), new ItemType((byte)6, 0, 2)};
            this.difficulty = 1;
            break;
         case 11:
            cpuBarMax[0] -= 10;
            cpuBarMax[3] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)13, 0, 4), new ItemType((byte)6, 0, 2), new ItemType((byte)18, 0, 2)};
            this.difficulty = 1;
            break;
         case 12:
            this.cpuItems = new ItemType[]{new ItemType((byte)19, 0, 2), new ItemType((byte)18, 0, 2), new ItemType((byte)16, 0, 2)};
            this.difficulty = 1;
            break;
         case 13:
            this.cpuItems = new ItemType[]{new ItemType((byte)19, 0, 3), new ItemType((byte)18, 0, 2), new ItemType((byte)16, 0, 2), new ItemType((byte)13, 0, 2)};
            this.difficulty = 2;
            break;
         case 14:
            cpuBarMax[4] -= 10;
            cpuBarMax[1] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)19, 0, 2), new ItemType((byte)18, 0, 2), new ItemType((byte)16, 0, 4)};
            this.difficulty = 2;
            break;
         case 15:
            cpuBarMax[4] += 15;
            this.cpuItems = new ItemType[]{new ItemType((byte)14, 0, 2), new ItemType((byte)13, 0, 2), new ItemType((byte)16, 0, 2), new ItemType((byte)19, 0, 2)};
            this.difficulty = 2;
            break;
         case 16:
            cpuBarMax[0] -= 10;
            cpuBarMax[1] += 15;
            cpuBarMax[2] -= 10;
            cpuBarMax[3] -= 10;
            cpuBarMax[4] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)13, 0, 4), new ItemType((byte)17, 0, 2), new ItemType((byte)20, 0, 2)};
            this.difficulty = 2;
            break;
         case 17:
            cpuBarMax[0] -= 10;
            cpuBarMax[1] -= 10;
            cpuBarMax[2] -= 10;
            cpuBarMax[3] -= 10;
            cpuBarMax[4] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)13, 0, 4), new ItemType((byte)17, 0, 2), new ItemType((byte)20, 0, 2), new ItemType((byte)19, 0, 2)};
            this.difficulty = 2;
            break;
         case 18:
            cpuBarMax[0] -= 10;
            cpuBarMax[1] -= 10;
            cpuBarMax[2] -= 10;
            cpuBarMax[3] -= 10;
            cpuBarMax[4] -= 10;
            cpuBarMax[5] -= 10;
            this.cpuItems = new ItemType[]{new ItemType((byte)19, 0, 4)};
            this.difficulty = 2;
            break;
         case 19:
            cpuBarMax[0] -= 15;
            cpuBarMax[1] -= 15;
            cpuBarMax[2] -= 15;
            cpuBarMax[3] -= 15;
            cpuBarMax[4] -= 15;
            cpuBarMax[5] -= 15;
            this.cpuItems = new ItemType[]{new ItemType((byte)20, 0, 2), new ItemType((byte)16, 0, 2), new ItemType((byte)18, 0, 4)};
            this.difficulty = 3;
            break;
         case 20:
            cpuBarMax[0] -= 15;
            cpuBarMax[1] -= 15;
            cpuBarMax[2] -= 15;
            cpuBarMax[3] -= 15;
            cpuBarMax[4] -= 15;
            cpuBarMax[5] -= 15;
            this.cpuItems = new ItemType[]{new ItemType((byte)13, 0, 4), new ItemType((byte)18, 0, 4)};
            this.difficulty = 3;
            break;
         case 21:
            cpuBarMax[0] -= 15;
            cpuBarMax[1] -= 15;
            cpuBarMax[2] -= 15;
            cpuBarMax[3] -= 15;
            cpuBarMax[4] -= 15;
            cpuBarMax[5] -= 15;
            this.cpuItems = new ItemType[]{new ItemType((byte)13, 0, 4), new ItemType((byte)18, 0, 4), new ItemType((byte)19, 0, 4), new ItemType((byte)6, 0, 4)};
            this.difficulty = 3;
            break;
         // An index outside 0..21 leaves cpuItems null. takeTurn reads cpuItems.length once roundTimer
         // runs out.
         default:
            break;
         }

         // First item check comes after 5 to 9 CPU turns.
         this.roundTimer = (byte)(GameView.nextRandom(5) + 5);
         this.respectBars = new CountBar[2];
         // Player respect is built from reputation; both respect bars get labels.
         this.respectBars[0] = new CountBar(GameView.getIntResource("minigame_respect_player_x"), GameView.getIntResource("minigame_respect_player_y"), GameView.getDrawable(GameView.timebarImage), 0, 1, 2, GameView.getDrawable(GameView.timebarImage), 3, 4, 5, (byte)0, GameView.getIntResource("minigame_respect_w"), GameView.reputation, GameView.reputation, (byte)0);
         this.respectBars[1] = new CountBar(GameView.getIntResource("minigame_respect_cpu_x"), GameView.getIntResource("minigame_respect_cpu_y"), GameView.getDrawable(GameView.timebarImage), 0, 1, 2, GameView.getDrawable(GameView.timebarImage), 3, 4, 5, (byte)0, GameView.getIntResource("minigame_respect_w"), cpuRespect, cpuRespect, (byte)1);
         this.respectBars[0].createLabel();
         this.respectBars[1].createLabel();
         // Queues the fight tutorial once and clears the flag.
         if (GameView.fightTutorial) {
            TutorialStep.enqueue((byte)9, this);
            TutorialStep.enqueue((byte)10, this);
            TutorialStep.enqueue((byte)13, this);
            TutorialStep.enqueue((byte)11, this);
            TutorialStep.enqueue((byte)12, this);
            GameView.fightTutorial = false;
         }

         this.state = 0;
         this.avatars = new Sprite[2];
         this.avatars[0] = new Sprite(GameView.getDrawable(GameView.avatarPlayerImage));
         this.avatars[1] = new Sprite(GameView.getDrawable(opponent.avatarImage));
         this.avatars[0].setPosition(GameView.getIntResource("minigame_avatar_player_x"), GameView.getIntResource("minigame_avatar_player_y"));
         this.avatars[1].setPosition(GameView.getIntResource("minigame_avatar_cpu_x"), GameView.getIntResource("minigame_avatar_cpu_y"));
         this.ingredientBars = new CountBar[2][6];
         this.ingredientSprites = new Sprite[2][6];
         TileSheet barSheet = GameView.getDrawable(GameView.ibarImage);
         TileSheet pawnSheet = GameView.getDrawable(GameView.miniPawnsImage);

         for(int player = 0; player < this.ingredientBars.length; ++player) {
            for(int kind = 0; kind < this.ingredientBars[player].length; ++kind) {
               if (player == 0) {
                  // Player bars start at 0 with the unadjusted barMax as maximum; CPU bars use the
                  // per-kind cpuBarMax.
                  this.ingredientBars[player][kind] = new CountBar(GameView.getIntResource("minigame_ibar_fight_player_x") + (barSheet.getDrawWidth() + 1) * kind, GameView.getIntResource("minigame_ibar_fight_player_y"), barSheet, -1, kind, -1, barSheet, -1, 6, -1, (byte)1, GameView.getIntResource("minigame_ibar_fight_h"), 0, barMax, (byte)3);
               } else {
                  this.ingredientBars[player][kind] = new CountBar(GameView.getIntResource("minigame_ibar_fight_cpu_x") + (barSheet.getDrawWidth() + 1) * kind, GameView.getIntResource("minigame_ibar_fight_cpu_y"), barSheet, -1, kind, -1, barSheet, -1, 6, -1, (byte)1, GameView.getIntResource("minigame_ibar_fight_h"), 0, cpuBarMax[kind], (byte)3);
               }

               this.ingredientSprites[player][kind] = new Sprite(pawnSheet, kind, 0);
               this.ingredientSprites[player][kind].setPosition(this.ingredientBars[player][kind].getX(), this.ingredientBars[player][kind].getY() + this.ingredientBars[player][kind].getHeight());
            }
         }

         // Rage and cooldowns start at 0 for both sides, so the first turn passes normally and no
         // bar is shielded.
         this.rageLevels = new byte[2];
         this.cooldowns = new byte[2][6];
         this.moves = new Vector(10, 10);
      }

      // These statics are reset per board: the end flag is cleared and money and totalScore start
      // from 0.
      tutorialOpen = false;
      money = 0;
      totalScore = 0;
      // Nine scores by tile kind 0..8 and six run counts for lengths 3..8, all cleared by
      // findMatches each pass.
      this.tileScores = new short[9];
      this.scoreTiles = new Pawn[9];
      this.matchCounts = new byte[6];
      this.comboText = Strings.get(200);
      this.jokerText = Strings.get(201);
      this.skullText = Strings.get(202);
      this.rageText = Strings.get(203);
      this.failText = Strings.get(204);
      this.leftSoftkey = new AnimatedSprite(GameView.getDrawable(GameView.softkeysImage), 0);
      this.leftSoftkey.setPosition(0, GameView.screenHeight - this.leftSoftkey.getHeight());
      this.rightSoftkey = new AnimatedSprite(GameView.getDrawable(GameView.softkeysImage), 1);
      this.rightSoftkey.setPosition(GameView.screenWidth - this.rightSoftkey.getWidth(), GameView.screenHeight - this.rightSoftkey.getHeight());
      this.leftSoftkey.setPressedCommand(new Event((short)7));
      this.rightSoftkey.setPressedCommand(new Event((short)8));
   }

   /**
    * Scans every cell row by row, marking runs and adding scores through countMatch, then plays a
    * sound, adds score bubbles, sends fight damage and starts the clearing effects. Returns true
    * when a run of 3 or more was found; update then moves to state 4, while false ends a swap or a
    * cascade.
    */
   private boolean findMatches() {
      this.spawnSpecial = false;
      this.wildcardMatch = false;

      // Cleared per pass, so scores and run counts cover only this cascade step.
      for(int i = 0; i < this.tileScores.length; ++i) {
         this.tileScores[i] = 0;
         this.scoreTiles[i] = null;
      }

      for(int i = 0; i < this.matchCounts.length; ++i) {
         this.matchCounts[i] = 0;
      }

      int matchCount = 0;
      int longest = 0;

      for(int row = 0; row < 8; ++row) {
         for(int col = 0; col < 8; ++col) {
            // A run is counted once: for tiles at (2,4), (3,4), (4,4) the scan reaches (2,4) first
            // and gets 3; (3,4) and (4,4) then see a neighbour already marked, so countMatch
            // returns 0 for them while still adding their share of the score.
            if (!this.board[col][row].isJoker()) {
               int length = this.countMatch(col, row, this.board[col][row].scaleByKind(1), 1);
               if (length != 0) {
                  if (length > longest) {
                     longest = length;
                  }

                  ++matchCount;
                  // A run of 8 lands in matchCounts[5], the last slot.
                  ++this.matchCounts[length - 3];
               }
            } else {
               // a wildcard is tried as every normal kind
               byte kind = this.board[col][row].kind;
               int multiplier = this.board[col][row].scaleByKind(1);

               for(int k = 0; k < this.tileKinds.length; ++k) {
                  this.board[col][row].kind = this.tileKinds[k];
                  // realCount 0 keeps the joker from counting as a real tile, so a run needs at
                  // least one non-joker to score; one joker can complete runs of several kinds in
                  // one pass.
                  int length = this.countMatch(col, row, multiplier, 0);
                  if (length != 0) {
                     if (length > longest) {
                        longest = length;
                     }

                     ++matchCount;
                     ++this.matchCounts[length - 3];
                  }
               }

               // The joker's own kind is put back after the probe so the board is unchanged apart
               // from pawn states.
               this.board[col][row].kind = kind;
            }
         }
      }

      boolean matched;
      if (longest >= 3) {
         GameView.musicPlayer.play(longest > 3 ? 2 : 1, false);
         matched = true;
      } else {
         matched = false;
      }

      // A run of 4 or more, or two runs in one pass, sets spawnSpecial, so dropTiles turns one
      // refilled tile into a special kind. In the fight layout a long run also raises the mover's
      // rage to at least 2, which gives an extra turn.
      if (longest >= 4) {
         this.spawnSpecial = true;
         // Rage is raised, not added: a mover already at 2 or more keeps its value, and only the
         // player sees the bubble.
         if (this.gameMode == 1 && this.rageLevels[this.activePlayer] < 2) {
            this.rageLevels[this.activePlayer] = 2;
            if (this.activePlayer == 0) {
               SpeechBubble bubble = new SpeechBubble(this.rageText, this.x + this.width / 2, this.y + this.height / 2, 16777215, 12, this.width);
               bubble.riseSpeed = 1;
               GameView.stage.addWidget(bubble);
            }
         }
      }

      // Two runs counted separately in this pass also earn the special tile, even if each is only
      // 3 long.
      if (matchCount >= 2) {
         this.spawnSpecial = true;
      }

      // The summary is built only on the player's turn, since dropTiles only shows it then.
      if (this.spawnSpecial && this.activePlayer == 0) {
         this.comboSummary = "";

         for(int i = 0; i < this.matchCounts.length; ++i) {
            if (this.matchCounts[i] != 0) {
               this.comboSummary = this.comboSummary.concat(String.valueOf(i + 3)).concat("x").concat(String.valueOf(this.matchCounts[i])).concat(" ");
            }
         }
      }

      // Bubbles for kinds 0..5 only; each +N starts at the last scoring tile of that kind, drawn
      // in its colour.
      for(int kind = 0; kind < 6; ++kind) {
         if (this.tileScores[kind] != 0) {
            SpeechBubble bubble = new SpeechBubble("+" + this.tileScores[kind], this.scoreTiles[kind].getX() + this.scoreTiles[kind].getWidth() / 2, this.scoreTiles[kind].getY() + this.scoreTiles[kind].getHeight() / 2, this.scoreTiles[kind].getColor(), 16, this.width);
            GameView.stage.addWidget(bubble);
         }
      }

      // Kinds 7 and 8 become damage: with tileScores[7] at 6 and tileScores[8] at 3, a Courier
      // carries -9 from the last kind 8 tile (kind 7 if none scored) to the avatar of the side not
      // moving.
      if (this.tileScores[7] != 0 || this.tileScores[8] != 0) {
         Pawn source;
         if (this.scoreTiles[8] != null) {
            source = this.scoreTiles[8];
         } else {
            source = this.scoreTiles[7];
         }

         int target;
         if (this.activePlayer == 0) {
            target = 1;
         } else {
            target = 0;
         }

         int damage = this.tileScores[7] + this.tileScores[8];
         int startX = source.getX() + source.getWidth() / 2;
         int startY = source.getY() + source.getHeight() / 2;
         new Courier(startX, startY, this.avatars[target].getCenterX(), this.avatars[target].getCenterY(), source.kind, -damage, (byte)target, this);
         SpeechBubble bubble = new SpeechBubble("-" + damage, startX, startY, source.getColor(), 16, this.width);
         GameView.stage.addWidget(bubble);
         GameView.musicPlayer.play(5, true);
      }

      // Effect per marked tile: the wildcard effect first, then one for runs longer than 4, then a
      // lone run of 3 chooses by tile kind, and anything else, a run of 4 or several runs, gets
      // one shared effect.
      if (matched) {
         for(int row = 0; row < 8; ++row) {
            for(int col = 0; col < 8; ++col) {
               Pawn tile = this.board[col][row];
               int size = tile.getWidth();
               int tileX = tile.getX();
               int tileY = tile.getY();
               if (tile.isMatched()) {
                  if (this.wildcardMatch) {
                     new Spark(GameView.explosion7Sprite, tileX, tileY, size, size, 0, 2);
                  } else if (longest > 4) {
                     new Spark(GameView.explosion9Sprite, tileX, tileY, size, size, 0, 2);
                  } else if (longest <= 3 && matchCount <= 1) {
                     if (tile.kind == 1 || tile.kind == 4 || tile.kind == 5) {
                        new Spark(GameView.explosion2Sprite, tileX, tileY, size, size, 0, 2);
                     } else if (tile.kind == 0 || tile.kind == 2 || tile.kind == 3) {
                        new Spark(GameView.explosion3Sprite, tileX, tileY, size, size, 0, 2);
                     } else if (tile.kind == 6) {
                        new Spark(GameView.explosion4Sprite, tileX, tileY, size, size, 0, 2);
                     } else if (tile.kind == 7) {
                        new Spark(GameView.explosion5Sprite, tileX, tileY, size, size, 0, 2);
                     } else if (tile.kind == 8) {
                        new Spark(GameView.explosion6Sprite, tileX, tileY, size, size, 0, 2);
                     }
                  } else {
                     new Spark(GameView.explosion8Sprite, tileX, tileY, size, size, 0, 2);
                  }
               }
            }
         }
      }

      return matched;
   }

   /**
    * Runs once the clearing effects end. Each column is compacted downwards and its cleared tiles
    * are reused as new random tiles dropping from above; one may become a special, and if no swap
    * would make a run some fresh top tiles are recoloured. Refilled tiles stay in pawn state 5
    * until the last loop, which lets the special and recolour steps find them.
    */
   private void dropTiles() {
      for(int col = 0; col < 8; ++col) {
         int removedCount = 0;
         int keptCount = 0;

         // Bottom-up, so kept tiles are gathered in their order from the floor and keep that order
         // after falling.
         for(int row = 7; row >= 0; --row) {
            if (this.board[col][row].state != 5) {
               this.fallingTiles[keptCount] = this.board[col][row];
               ++keptCount;
            } else {
               this.refillTiles[removedCount] = this.board[col][row];
               ++removedCount;
            }
         }

         int targetRow = 7;

         // Column with cleared tiles at rows 5 and 6: the kept tiles of rows 7, 4, 3, 2, 1, 0 move
         // to rows 7 down to 2 and targetRow ends at 1, leaving rows 1 and 0 for the refills.
         for(int i = 0; i < keptCount; ++i) {
            this.board[col][targetRow] = this.fallingTiles[i];
            this.fallingTiles[i].setState((byte)2);
            this.fallingTiles[i].setTarget(this.fallingTiles[i].getX(), this.y + this.tileSize * targetRow);
            --targetRow;
         }

         // Refills start stacked above the board: in that example the first starts at y - tileSize
         // heading for row 1, the next one tile higher heading for row 0.
         int startY = this.y - this.tileSize;

         for(int i = 0; i < removedCount; ++i) {
            this.refillTiles[i].kind = this.tileKinds[GameView.nextRandom(this.tileKinds.length)];
            this.refillTiles[i].reload();
            this.board[col][targetRow] = this.refillTiles[i];
            this.refillTiles[i].setPosition(this.refillTiles[i].getX(), startY);
            this.refillTiles[i].setTarget(this.refillTiles[i].getX(), this.y + this.tileSize * targetRow);
            --targetRow;
            startY -= this.tileSize;
         }
      }

      if (this.spawnSpecial) {
         // Starts at a random column and steps right, wrapping at 8, until a column holds a
         // refilled cell, so at least one cell must have been cleared; the lowest refilled cell of
         // that column becomes the special.
         int col = GameView.nextRandom(8);

         while(this.spawnSpecial) {
            for(int row = 7; row >= 0; --row) {
               if (this.board[col][row].state == 5) {
                  this.board[col][row].kind = this.specialKinds[GameView.nextRandom(this.specialKinds.length)];
                  this.board[col][row].reload();
                  this.spawnSpecial = false;
                  if (this.activePlayer == 0) {
                     SpeechBubble comboBubble = new SpeechBubble(this.comboSummary + this.comboText, 0, 0, 16776960, 12, this.width);
                     SpeechBubble rewardBubble = new SpeechBubble(this.board[col][row].isJoker() ? this.jokerText : this.skullText, 0, 0, 16776960, 12, this.width);
                     comboBubble.setPosition(this.x + this.width / 2 - comboBubble.getWidth() / 2, this.y + this.height / 2 - comboBubble.getHeight());
                     rewardBubble.setPosition(this.x + this.width / 2 - rewardBubble.getWidth() / 2, this.y + this.height / 2);
                     comboBubble.riseSpeed = 2;
                     rewardBubble.riseSpeed = -2;
                     GameView.stage.addWidget(comboBubble);
                     GameView.stage.addWidget(rewardBubble);
                  }
                  break;
               }
            }

            ++col;
            if (col == 8) {
               col = 0;
            }
         }
      }

      // hasMatchAt without collecting stops at the first possible swap; it already sees refilled
      // tiles with their new kinds.
      boolean hasMove = false;

      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            if (this.hasMatchAt(col, row, false)) {
               hasMove = true;
               break;
            }
         }

         if (hasMove) {
            break;
         }
      }

      // no move left: recolour fresh tiles in the top row or column so that one exists
      if (!hasMove) {
         // At col 0, cells 0 and 1 take the kind K of cell 3 and cell 2 a random kind, so swapping
         // cells 2 and 3 lines up K, K, K. At col 2, cells 3 and 4 take the kind of cell 1, and
         // swapping cells 1 and 2 completes the run.
         for(int col = 0; col <= 5; ++col) {
            if (this.board[col][0].state == 5 && this.board[col + 1][0].state == 5 && this.board[col + 2][0].state == 5) {
               if (col == 0) {
                  byte kind = this.board[col + 3][0].kind;
                  this.board[col][0].kind = kind;
                  this.board[col + 1][0].kind = kind;
                  this.board[col + 2][0].kind = this.tileKinds[GameView.nextRandom(this.tileKinds.length)];
                  this.board[col][0].reload();
                  this.board[col + 1][0].reload();
                  this.board[col + 2][0].reload();
               } else {
                  byte kind = this.board[col - 1][0].kind;
                  this.board[col][0].kind = this.tileKinds[GameView.nextRandom(this.tileKinds.length)];
                  this.board[col + 1][0].kind = kind;
                  this.board[col + 2][0].kind = kind;
                  this.board[col][0].reload();
                  this.board[col + 1][0].reload();
                  this.board[col + 2][0].reload();
               }

               hasMove = true;
               break;
            }
         }

         if (!hasMove) {
            // Fallback on a column whose top three cells are fresh: rows 0 and 1 copy row 3, row 2
            // gets a random kind, and swapping rows 2 and 3 completes the run. If neither set of
            // fresh cells exists, the board stays as dealt.
            for(int col = 0; col < 8; ++col) {
               if (this.board[col][0].state == 5 && this.board[col][1].state == 5 && this.board[col][2].state == 5) {
                  byte kind = this.board[col][3].kind;
                  this.board[col][0].kind = kind;
                  this.board[col][1].kind = kind;
                  this.board[col][2].kind = this.tileKinds[GameView.nextRandom(this.tileKinds.length)];
                  this.board[col][0].reload();
                  this.board[col][1].reload();
                  this.board[col][2].reload();
                  break;
               }
            }
         }
      }

      // Refilled tiles still in state 5 are set moving only now, after the special and recolour
      // steps have used state 5 to find them.
      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            if (this.board[col][row].state == 5) {
               this.board[col][row].setState((byte)2);
            }
         }
      }
   }

   /**
    * Scoring half of countMatch without marking, money or pieces, used by scoreSwap. A run counts
    * when it is at least 3 long and holds a real non-joker tile; it scores its length times factor
    * times the multiplier threaded through scaleByKind for each of its tiles. Kind 6 and skulls
    * use factor 3; row and column scores add.
    */
   private int scoreLine(int col, int row, int multiplier, int realCount) {
      int score = 0;
      int rowMultiplier = multiplier;
      // Row and column keep separate multipliers and real-tile counts, both started from the
      // caller's values.
      int rowRealCount = realCount;
      int left = col;

      for(int i = col - 1; i >= 0 && this.board[i][row].isCompatible(this.board[col][row]); --i) {
         if (this.board[i][row].isJoker()) {
            rowMultiplier = this.board[i][row].scaleByKind(rowMultiplier);
         } else {
            ++rowRealCount;
            rowMultiplier = this.board[i][row].scaleByKind(rowMultiplier);
         }

         left = i;
      }

      int right = col;

      for(int i = col + 1; i <= 7 && this.board[i][row].isCompatible(this.board[col][row]); ++i) {
         if (this.board[i][row].isJoker()) {
            rowMultiplier = this.board[i][row].scaleByKind(rowMultiplier);
         } else {
            ++rowRealCount;
            rowMultiplier = this.board[i][row].scaleByKind(rowMultiplier);
         }

         right = i;
      }

      int top = row;

      for(int i = row - 1; i >= 0 && this.board[col][i].isCompatible(this.board[col][row]); --i) {
         if (this.board[col][i].isJoker()) {
            multiplier = this.board[col][i].scaleByKind(multiplier);
         } else {
            ++realCount;
            multiplier = this.board[col][i].scaleByKind(multiplier);
         }

         top = i;
      }

      int bottom = row;

      for(int i = row + 1; i <= 7 && this.board[col][i].isCompatible(this.board[col][row]); ++i) {
         if (this.board[col][i].isJoker()) {
            multiplier = this.board[col][i].scaleByKind(multiplier);
         } else {
            ++realCount;
            multiplier = this.board[col][i].scaleByKind(multiplier);
         }

         bottom = i;
      }

      // A plain row of 4 with multiplier m and no column run scores 4 × 1 × m; the same run of
      // kind 6 scores 12m.
      int rowLength = right - left + 1;
      int columnLength = bottom - top + 1;
      int factor = 1;
      if (this.board[col][row].kind == 6) {
         factor = 3;
      } else if (this.board[col][row].isSkull()) {
         factor = 3;
      }

      if (rowRealCount != 0 && rowLength >= 3) {
         score = rowLength * factor * rowMultiplier;
      }

      return realCount != 0 && columnLength >= 3 ? score + columnLength * factor * multiplier : score;
   }

   /**
    * Scores a {kind, col, row, direction} move by swapping the two kinds in place, scoring the
    * moved tile at its destination with scoreLine, and putting both kinds back. The tile it swaps
    * with is not scored.
    */
   private int scoreSwap(byte[] move) {
      byte fromCol = move[1];
      byte fromRow = move[2];
      byte direction = move[3];
      int toCol;
      int toRow;
      // Direction 0 moves right, 1 left, 2 up, 3 down, matching takeTurn's calls to swapTiles; any
      // other value scores the tile where it stands.
      if (direction == 1) {
         toCol = fromCol - 1;
         toRow = fromRow;
      } else if (direction == 0) {
         toCol = fromCol + 1;
         toRow = fromRow;
      } else if (direction == 2) {
         toRow = fromRow - 1;
         toCol = fromCol;
      } else if (direction == 3) {
         toRow = fromRow + 1;
         toCol = fromCol;
      } else {
         toRow = fromRow;
         toCol = fromCol;
      }

      byte fromKind = this.board[fromCol][fromRow].kind;
      byte toKind = this.board[toCol][toRow].kind;
      this.board[fromCol][fromRow].kind = toKind;
      this.board[toCol][toRow].kind = fromKind;
      int score;
      // A joker at the destination is scored as each tileKinds kind and the best result is kept.
      if (!this.board[toCol][toRow].isJoker()) {
         score = this.scoreLine(toCol, toRow, this.board[toCol][toRow].scaleByKind(1), 1);
      } else {
         byte kind = this.board[toCol][toRow].kind;
         int multiplier = this.board[toCol][toRow].scaleByKind(1);
         score = 0;

         for(int k = 0; k < this.tileKinds.length; ++k) {
            this.board[toCol][toRow].kind = this.tileKinds[k];
            int kindScore = this.scoreLine(toCol, toRow, multiplier, 0);
            if (kindScore > score) {
               score = kindScore;
            }
         }

         this.board[toCol][toRow].kind = kind;
      }

      this.board[fromCol][fromRow].kind = fromKind;
      this.board[toCol][toRow].kind = toKind;
      return score;
   }

   /**
    * Moves the selection by delta entries and clamps it: with 15 items and 4 columns, down from
    * index 13 gives 17, clamped to 14. It then moves the highlight, rewraps the name and
    * description and resizes the panel to fit them.
    */
   private void moveMenu(int delta) {
      this.menuIndex += (byte)delta;
      if (this.menuIndex < 0) {
         this.menuIndex = 0;
      } else if (this.menuIndex > this.inventory.size() - 1) {
         this.menuIndex = (byte)(this.inventory.size() - 1);
      }

      this.itemHighlight.setPosition(this.inventorySprites[this.menuIndex].getX(), this.inventorySprites[this.menuIndex].getY());
      ItemType item = (ItemType)this.inventory.elementAt(this.menuIndex);
      this.itemNameLabel.setTextWrapped(item.getLabel().concat("\n").concat(item.getDescription()), this.menuBackground.getWidth() - 4);
      // Sprite rows plus 1 px gaps: three rows of 20 px sprites give 3*20 + 2 = 62.
      int gridHeight = this.inventoryRows * this.inventorySprites[0].getHeight() + (this.inventoryRows - 1) * 1;
      this.menuBackground.setHeight(gridHeight + 4 + this.itemNameLabel.getHeight());
      this.itemNameLabel.setPosition(this.menuBackground.getX() + this.menuBackground.getWidth() / 2 - this.itemNameLabel.getWidth() / 2, this.menuBackground.getY() + this.menuBackground.getHeight() - 2 - this.itemNameLabel.getHeight());
   }

   /**
    * Carries out an item from the popup's centre: positive FlyingPieces to the mover's bars,
    * negative ones to the opponent's, and rage, cooldown, board and clock changes. State 10 waits
    * for the FlyingPiece, Courier and Spark counts to return to 0 before it closes the popup.
    */
   private void applyItem(ItemType item) {
      int opponent;
      if (this.activePlayer == 0) {
         opponent = 1;
      } else {
         opponent = 0;
      }

      int fromX = this.popupSprite.getCenterX();
      int fromY = this.popupSprite.getCenterY();
      switch(item.type) {
      case 0:
         // Items 0, 1, 2, 4, 6 and 16 send pieces of 3 or 6 to the mover's own bars: 0 and 2 to
         // bar 2 only, 1 and 4 to every bar but 2, 6 and 16 to all six.
         new FlyingPiece((byte)2, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][2].getCenterX(), this.ingredientSprites[this.activePlayer][2].getCenterY(), this);
         break;
      case 1:
         new FlyingPiece((byte)0, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][0].getCenterX(), this.ingredientSprites[this.activePlayer][0].getCenterY(), this);
         new FlyingPiece((byte)1, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][1].getCenterX(), this.ingredientSprites[this.activePlayer][1].getCenterY(), this);
         new FlyingPiece((byte)3, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][3].getCenterX(), this.ingredientSprites[this.activePlayer][3].getCenterY(), this);
         new FlyingPiece((byte)4, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][4].getCenterX(), this.ingredientSprites[this.activePlayer][4].getCenterY(), this);
         new FlyingPiece((byte)5, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][5].getCenterX(), this.ingredientSprites[this.activePlayer][5].getCenterY(), this);
         break;
      case 2:
         new FlyingPiece((byte)2, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][2].getCenterX(), this.ingredientSprites[this.activePlayer][2].getCenterY(), this);
         break;
      // Items 3 and 5 move the deadline earlier by a tenth or a fifth of the time limit. With an
      // 80 s limit, that is 8 s or 16 s. remainingMillis, held while the popup shows, loses as much
      // and is clamped at 0; state 10 then re-anchors deadline from it when the popup closes.
      case 3: {
         int seconds = this.timeLimitSeconds / 10;
         this.deadline -= seconds * 1000;
         this.remainingMillis -= seconds * 1000;
         if (this.remainingMillis < 0) {
            this.remainingMillis = 0;
         }

         this.timeBar.setValue(this.remainingMillis / 1000);
         break;
      }
      case 4:
         new FlyingPiece((byte)0, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][0].getCenterX(), this.ingredientSprites[this.activePlayer][0].getCenterY(), this);
         new FlyingPiece((byte)1, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][1].getCenterX(), this.ingredientSprites[this.activePlayer][1].getCenterY(), this);
         new FlyingPiece((byte)3, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][3].getCenterX(), this.ingredientSprites[this.activePlayer][3].getCenterY(), this);
         new FlyingPiece((byte)4, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][4].getCenterX(), this.ingredientSprites[this.activePlayer][4].getCenterY(), this);
         new FlyingPiece((byte)5, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][5].getCenterX(), this.ingredientSprites[this.activePlayer][5].getCenterY(), this);
         break;
      case 5: {
         int seconds = this.timeLimitSeconds / 5;
         this.deadline -= seconds * 1000;
         this.remainingMillis -= seconds * 1000;
         if (this.remainingMillis < 0) {
            this.remainingMillis = 0;
         }

         this.timeBar.setValue(this.remainingMillis / 1000);
         break;
      }
      case 6:
         new FlyingPiece((byte)0, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][0].getCenterX(), this.ingredientSprites[this.activePlayer][0].getCenterY(), this);
         new FlyingPiece((byte)1, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][1].getCenterX(), this.ingredientSprites[this.activePlayer][1].getCenterY(), this);
         new FlyingPiece((byte)2, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][2].getCenterX(), this.ingredientSprites[this.activePlayer][2].getCenterY(), this);
         new FlyingPiece((byte)3, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][3].getCenterX(), this.ingredientSprites[this.activePlayer][3].getCenterY(), this);
         new FlyingPiece((byte)4, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][4].getCenterX(), this.ingredientSprites[this.activePlayer][4].getCenterY(), this);
         new FlyingPiece((byte)5, this.activePlayer, 3, fromX, fromY, this.ingredientSprites[this.activePlayer][5].getCenterX(), this.ingredientSprites[this.activePlayer][5].getCenterY(), this);
         break;
      case 7:
         // Items 7 to 12 each send -6 at one opponent bar, only when that bar's cooldown is 0: 12
         // hits bar 0, 8 bar 1, 9 bar 2, 10 bar 3, 7 bar 4, 11 bar 5.
         if (this.cooldowns[opponent][4] == 0) {
            new FlyingPiece((byte)4, (byte)opponent, -6, fromX, fromY, this.ingredientSprites[opponent][4].getCenterX(), this.ingredientSprites[opponent][4].getCenterY(), this);
         }
         break;
      case 8:
         if (this.cooldowns[opponent][1] == 0) {
            new FlyingPiece((byte)1, (byte)opponent, -6, fromX, fromY, this.ingredientSprites[opponent][1].getCenterX(), this.ingredientSprites[opponent][1].getCenterY(), this);
         }
         break;
      case 9:
         if (this.cooldowns[opponent][2] == 0) {
            new FlyingPiece((byte)2, (byte)opponent, -6, fromX, fromY, this.ingredientSprites[opponent][2].getCenterX(), this.ingredientSprites[opponent][2].getCenterY(), this);
         }
         break;
      case 10:
         if (this.cooldowns[opponent][3] == 0) {
            new FlyingPiece((byte)3, (byte)opponent, -6, fromX, fromY, this.ingredientSprites[opponent][3].getCenterX(), this.ingredientSprites[opponent][3].getCenterY(), this);
         }
         break;
      case 11:
         if (this.cooldowns[opponent][5] == 0) {
            new FlyingPiece((byte)5, (byte)opponent, -6, fromX, fromY, this.ingredientSprites[opponent][5].getCenterX(), this.ingredientSprites[opponent][5].getCenterY(), this);
         }
         break;
      case 12:
         if (this.cooldowns[opponent][0] == 0) {
            new FlyingPiece((byte)0, (byte)opponent, -6, fromX, fromY, this.ingredientSprites[opponent][0].getCenterX(), this.ingredientSprites[opponent][0].getCenterY(), this);
         }
         break;
      case 13:
         // Item 13 sends a Courier worth 20 to the mover's own avatar.
         new Courier(fromX, fromY, this.avatars[this.activePlayer].getCenterX(), this.avatars[this.activePlayer].getCenterY(), (byte)7, 20, this.activePlayer, this);
         GameView.musicPlayer.play(5, true);
         break;
      case 14:
         // Item 14 adds 2 turns of shield to one random own bar; item 20 adds 4 to all six.
         this.cooldowns[this.activePlayer][GameView.nextRandom(this.cooldowns[this.activePlayer].length)] += 2;
         break;
      case 15:
         // Rage 3 lasts three turn ends: the popup's own pass through state 5 lowers it to 2, then
         // two further moves bring it to 0, so the mover gets two moves after the item. With rage
         // 0, any other item passes the turn at that same state 5.
         this.rageLevels[this.activePlayer] += 3;
         break;
      case 16:
         new FlyingPiece((byte)0, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][0].getCenterX(), this.ingredientSprites[this.activePlayer][0].getCenterY(), this);
         new FlyingPiece((byte)1, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][1].getCenterX(), this.ingredientSprites[this.activePlayer][1].getCenterY(), this);
         new FlyingPiece((byte)2, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][2].getCenterX(), this.ingredientSprites[this.activePlayer][2].getCenterY(), this);
         new FlyingPiece((byte)3, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][3].getCenterX(), this.ingredientSprites[this.activePlayer][3].getCenterY(), this);
         new FlyingPiece((byte)4, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][4].getCenterX(), this.ingredientSprites[this.activePlayer][4].getCenterY(), this);
         new FlyingPiece((byte)5, this.activePlayer, 6, fromX, fromY, this.ingredientSprites[this.activePlayer][5].getCenterX(), this.ingredientSprites[this.activePlayer][5].getCenterY(), this);
         break;
      case 17:
         for(int col = 0; col < 8; ++col) {
            for(int row = 0; row < 8; ++row) {
               // Item 17 turns every kind 1 tile into kind 5; takeTurn checks when that helps the
               // CPU.
               if (this.board[col][row].kind == 1) {
                  this.board[col][row].kind = 5;
                  this.board[col][row].reload();
               }
            }
         }
         break;
      case 18:
         this.rageLevels[this.activePlayer] += 3;
         break;
      case 19:
         // Item 19 sends -6 at every opponent bar that is not shielded.
         for(int kind = 0; kind < this.ingredientBars[opponent].length; ++kind) {
            if (this.cooldowns[opponent][kind] == 0) {
               new FlyingPiece((byte)kind, (byte)opponent, -6, fromX, fromY, this.ingredientSprites[opponent][kind].getCenterX(), this.ingredientSprites[opponent][kind].getCenterY(), this);
            }
         }
         break;
      case 20:
         for(int kind = 0; kind < this.cooldowns[this.activePlayer].length; ++kind) {
            this.cooldowns[this.activePlayer][kind] += 4;
         }
         break;
      default:
         break;
      }

      new Spark(GameView.explosion9Sprite, fromX, fromY, 1, 1, 0, 3);
   }

   // finds swaps that create a run through (col, row); with collect set they are added to moves
   private boolean hasMatchAt(int col, int row, boolean collect) {
      // Checks each shape in which a single step of one tile completes a run through (col, row). A
      // hit records {kind of (col, row), cell of the tile to move, direction}; without collect the
      // first hit returns true.
      boolean found;
      if (col <= 6 && this.board[col][row].isCompatible(this.board[col + 1][row])) {
         // Tiles at col and col+1 match and the one at col-2 matches both, so moving it right
         // (direction 0) to col-1 makes col-1, col, col+1.
         if (col - 2 >= 0 && this.board[col][row].isCompatible(this.board[col - 2][row]) && this.board[col + 1][row].isCompatible(this.board[col - 2][row])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col - 2), (byte)row, 0});
            found = true;
         } else {
            found = false;
         }

         // The tile diagonally up-left moves down (direction 3) into col-1 of this row.
         if (col - 1 >= 0 && row - 1 >= 0 && this.board[col][row].isCompatible(this.board[col - 1][row - 1]) && this.board[col + 1][row].isCompatible(this.board[col - 1][row - 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col - 1), (byte)(row - 1), 3});
            found = true;
         }

         if (col - 1 >= 0 && row + 1 <= 7 && this.board[col][row].isCompatible(this.board[col - 1][row + 1]) && this.board[col + 1][row].isCompatible(this.board[col - 1][row + 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col - 1), (byte)(row + 1), 2});
            found = true;
         }

         if (col + 3 <= 7 && this.board[col][row].isCompatible(this.board[col + 3][row]) && this.board[col + 1][row].isCompatible(this.board[col + 3][row])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col + 3), (byte)row, 1});
            found = true;
         }

         if (col + 2 <= 7 && row - 1 >= 0 && this.board[col][row].isCompatible(this.board[col + 2][row - 1]) && this.board[col + 1][row].isCompatible(this.board[col + 2][row - 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col + 2), (byte)(row - 1), 3});
            found = true;
         }

         if (col + 2 <= 7 && row + 1 <= 7 && this.board[col][row].isCompatible(this.board[col + 2][row + 1]) && this.board[col + 1][row].isCompatible(this.board[col + 2][row + 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col + 2), (byte)(row + 1), 2});
            found = true;
         }
      } else {
         found = false;
      }

      // The same six shapes for a vertical pair at row and row+1.
      if (row <= 6 && this.board[col][row].isCompatible(this.board[col][row + 1])) {
         if (row - 2 >= 0 && this.board[col][row].isCompatible(this.board[col][row - 2]) && this.board[col][row + 1].isCompatible(this.board[col][row - 2])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)col, (byte)(row - 2), 3});
            found = true;
         }

         if (row - 1 >= 0 && col - 1 >= 0 && this.board[col][row].isCompatible(this.board[col - 1][row - 1]) && this.board[col][row + 1].isCompatible(this.board[col - 1][row - 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col - 1), (byte)(row - 1), 0});
            found = true;
         }

         if (row - 1 >= 0 && col + 1 <= 7 && this.board[col][row].isCompatible(this.board[col + 1][row - 1]) && this.board[col][row + 1].isCompatible(this.board[col + 1][row - 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col + 1), (byte)(row - 1), 1});
            found = true;
         }

         if (row + 3 <= 7 && this.board[col][row].isCompatible(this.board[col][row + 3]) && this.board[col][row + 1].isCompatible(this.board[col][row + 3])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)col, (byte)(row + 3), 2});
            found = true;
         }

         if (row + 2 <= 7 && col - 1 >= 0 && this.board[col][row].isCompatible(this.board[col - 1][row + 2]) && this.board[col][row + 1].isCompatible(this.board[col - 1][row + 2])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col - 1), (byte)(row + 2), 0});
            found = true;
         }

         if (row + 2 <= 7 && col + 1 <= 7 && this.board[col][row].isCompatible(this.board[col + 1][row + 2]) && this.board[col][row + 1].isCompatible(this.board[col + 1][row + 2])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col + 1), (byte)(row + 2), 1});
            found = true;
         }
      }

      // Gap shapes: col and col+2 match and a tile above or below col+1 steps into the gap.
      if (col <= 5 && this.board[col][row].isCompatible(this.board[col + 2][row])) {
         if (row - 1 >= 0 && this.board[col][row].isCompatible(this.board[col + 1][row - 1]) && this.board[col + 2][row].isCompatible(this.board[col + 1][row - 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col + 1), (byte)(row - 1), 3});
            found = true;
         }

         if (row + 1 <= 7 && this.board[col][row].isCompatible(this.board[col + 1][row + 1]) && this.board[col + 2][row].isCompatible(this.board[col + 1][row + 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col + 1), (byte)(row + 1), 2});
            found = true;
         }
      }

      // The vertical gap: row and row+2 match and a tile left or right of row+1 steps in.
      if (row <= 5 && this.board[col][row].isCompatible(this.board[col][row + 2])) {
         if (col - 1 >= 0 && this.board[col][row].isCompatible(this.board[col - 1][row + 1]) && this.board[col][row + 2].isCompatible(this.board[col - 1][row + 1])) {
            if (!collect) {
               return true;
            }

            this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col - 1), (byte)(row + 1), 0});
            found = true;
         }

         if (col + 1 <= 7 && this.board[col][row].isCompatible(this.board[col + 1][row + 1]) && this.board[col][row + 2].isCompatible(this.board[col + 1][row + 1])) {
            // Without collect this branch sets found instead of returning early; the method still
            // returns true.
            if (collect) {
               this.moves.addElement(new byte[]{this.board[col][row].kind, (byte)(col + 1), (byte)(row + 1), 1});
               found = true;
            } else {
               found = true;
            }
         }
      }

      return found;
   }

   /**
    * Measures the row and column runs through (col, row) and marks the tile: pawn state 3 when the
    * longer is exactly 3, state 4 when either is longer. A marked tile adds its share to
    * tileScores and money and sends a FlyingPiece to its bar. Returns the longest run of at least
    * 3 with no tile marked earlier, or 0.
    */
   private int countMatch(int col, int row, int multiplier, int realCount) {
      int wildcardCount;
      // A joker caller passes realCount 0; wildcardCount then starts at 1 to count the joker
      // itself.
      if (realCount == 0) {
         wildcardCount = 1;
      } else {
         wildcardCount = 0;
      }

      Pawn tile = this.board[col][row];
      int rowMultiplier = multiplier;
      int rowRealCount = realCount;
      int rowWildcardCount = wildcardCount;
      int left = col;
      // A direction stays fresh while no neighbour in its run was marked earlier in this pass; the
      // tile at (col, row) itself is not checked.
      boolean rowFresh = true;

      for(int i = col - 1; i >= 0 && this.board[i][row].isCompatible(this.board[col][row]); --i) {
         if (this.board[i][row].isJoker()) {
            ++rowWildcardCount;
            rowMultiplier = this.board[i][row].scaleByKind(rowMultiplier);
         } else {
            ++rowRealCount;
            rowMultiplier = this.board[i][row].scaleByKind(rowMultiplier);
         }

         if (this.board[i][row].isMatched()) {
            rowFresh = false;
         }

         left = i;
      }

      int right = col;

      for(int i = col + 1; i <= 7 && this.board[i][row].isCompatible(this.board[col][row]); ++i) {
         if (this.board[i][row].isJoker()) {
            ++rowWildcardCount;
            rowMultiplier = this.board[i][row].scaleByKind(rowMultiplier);
         } else {
            ++rowRealCount;
            rowMultiplier = this.board[i][row].scaleByKind(rowMultiplier);
         }

         rowFresh = this.board[i][row].isMatched() ? false : rowFresh;
         right = i;
      }

      int top = row;
      boolean columnFresh = true;

      for(int i = row - 1; i >= 0 && this.board[col][i].isCompatible(this.board[col][row]); --i) {
         if (this.board[col][i].isJoker()) {
            ++wildcardCount;
            multiplier = this.board[col][i].scaleByKind(multiplier);
         } else {
            ++realCount;
            multiplier = this.board[col][i].scaleByKind(multiplier);
         }

         if (this.board[col][i].isMatched()) {
            columnFresh = false;
         }

         top = i;
      }

      int bottom = row;

      for(int i = row + 1; i <= 7 && this.board[col][i].isCompatible(this.board[col][row]); ++i) {
         if (this.board[col][i].isJoker()) {
            ++wildcardCount;
            multiplier = this.board[col][i].scaleByKind(multiplier);
         } else {
            ++realCount;
            multiplier = this.board[col][i].scaleByKind(multiplier);
         }

         if (this.board[col][i].isMatched()) {
            columnFresh = false;
         }

         bottom = i;
      }

      int rowLength = right - left + 1;
      int columnLength = bottom - top + 1;
      // Row 2 and column 3 give state 3; row 4 and column 1 give state 4; row 2 and column 2 leave
      // the state alone.
      if (rowLength <= 3 && columnLength <= 3) {
         if (rowLength == 3 || columnLength == 3) {
            this.board[col][row].setState((byte)3);
         }
      } else {
         this.board[col][row].setState((byte)4);
      }

      int longest = Math.max(rowFresh && rowLength >= 3 ? rowLength : 0, columnFresh && columnLength >= 3 ? columnLength : 0);
      if (longest != 0 && (rowWildcardCount != 0 || wildcardCount != 0)) {
         this.wildcardMatch = true;
      }

      if (this.board[col][row].isMatched()) {
         // Kind 6 turns straight into money for player 0, three times the multiplier per
         // direction, with no flying piece; on the CPU's turn it earns nothing.
         if (this.board[col][row].kind == 6) {
            if (this.activePlayer == 0) {
               int score = 0;
               if (rowRealCount != 0 && rowLength >= 3) {
                  score = rowMultiplier * 3;
               }

               if (realCount != 0 && columnLength >= 3) {
                  score += multiplier * 3;
               }

               if (score != 0) {
                  money += score;
                  this.moneyDirty = true;
                  byte kind = this.board[col][row].kind;
                  this.tileScores[kind] = (short)(score + this.tileScores[kind]);
                  this.scoreTiles[this.board[col][row].kind] = this.board[col][row];
               }
            }
         } else if (this.board[col][row].isSkull()) {
            int score = 0;
            if (rowRealCount != 0 && rowLength >= 3) {
               score = rowMultiplier * 3;
            }

            if (realCount != 0 && columnLength >= 3) {
               score += multiplier * 3;
            }

            if (score != 0) {
               byte kind = tile.kind;
               this.tileScores[kind] = (short)(score + this.tileScores[kind]);
               this.scoreTiles[tile.kind] = tile;
            }
         } else {
            // Plain tiles: each marked tile sends its own score to its bar, so a row of three with
            // multiplier m sends three pieces of m.
            int score = 0;
            if (rowRealCount != 0 && rowLength >= 3) {
               score = rowMultiplier * 1;
            }

            if (realCount != 0 && columnLength >= 3) {
               score += multiplier * 1;
            }

            if (score != 0) {
               this.tileScores[this.board[col][row].kind] += score;
               this.scoreTiles[this.board[col][row].kind] = this.board[col][row];
               byte kind = tile.kind;
               byte player = this.activePlayer;
               int startX = tile.getX() + tile.getWidth() / 2;
               int startY = tile.getY() + tile.getHeight() / 2;
               int targetX = this.ingredientSprites[this.activePlayer][tile.kind].getX() + this.ingredientSprites[this.activePlayer][tile.kind].getWidth() / 2;
               int targetY = this.ingredientSprites[this.activePlayer][tile.kind].getY() + this.ingredientSprites[this.activePlayer][tile.kind].getHeight() / 2;
               new FlyingPiece(kind, player, score, startX, startY, targetX, targetY, this);
               // Bonus money once per fresh run of 4 or more in the work layout: a fresh row of 5
               // adds 15, and the later tiles of that run are no longer fresh, so it is not
               // repeated.
               if (this.activePlayer == 0 && this.gameMode == 2) {
                  if (rowFresh && rowLength >= 4) {
                     money += rowLength * 3;
                     this.moneyDirty = true;
                  }

                  if (columnFresh && columnLength >= 4) {
                     money += columnLength * 3;
                     this.moneyDirty = true;
                  }
               }
            }
         }
      }

      return longest;
   }

   /**
    * True when (col, row) is the middle of three compatible tiles in its row; edge cells and rows
    * out of range give false.
    */
   private boolean isRowRun(int col, int row) {
      int left = col - 1;
      int right = col + 1;
      return left >= 0 && right <= 7 && row >= 0 && row <= 7 && this.board[col][row].isCompatible(this.board[left][row]) && this.board[col][row].isCompatible(this.board[right][row]) && this.board[left][row].isCompatible(this.board[right][row]);
   }

   /**
    * Removes every item menu element from the stage; onLeftSoftkey adds them back.
    */
   private void detachAll() {
      GameView.stage.removeWidget(this.menuBackground);

      for(int i = 0; i < this.inventorySprites.length; ++i) {
         GameView.stage.removeWidget(this.inventorySprites[i]);
         GameView.stage.removeWidget(this.inventoryLabels[i]);
      }

      GameView.stage.removeWidget(this.itemNameLabel);
      GameView.stage.removeWidget(this.itemHighlight);
   }

   /**
    * CPU turn, run when activePlayer becomes 1. Every roundTimer turns, it uses the first CPU
    * item that has uses left and whose condition holds, and goes to state 10. Otherwise it picks a
    * swap. If no item qualifies, roundTimer stays at 0, so items are checked again on the next
    * turn.
    */
   private void takeTurn() {
      int opponent;
      if (this.activePlayer == 0) {
         opponent = 1;
      } else {
         opponent = 0;
      }

      // Lowered on every CPU turn, so a run of turns without a usable item keeps it at 0.
      --this.roundTimer;
      if (this.roundTimer <= 0) {
         this.roundTimer = 0;
         ItemType chosen = null;

         // Items are tried in list order and the first one with uses left and a met condition is
         // taken.
         for(int i = 0; i < this.cpuItems.length; ++i) {
            ItemType item = this.cpuItems[i];
            if (item.level != 0) {
               switch(item.type) {
               case 6:
                  // Item 6 adds to all own bars, so one bar below its maximum is enough.
                  if (this.ingredientBars[this.activePlayer][0].currentValue < this.ingredientBars[this.activePlayer][0].maxValue || this.ingredientBars[this.activePlayer][1].currentValue < this.ingredientBars[this.activePlayer][1].maxValue || this.ingredientBars[this.activePlayer][2].currentValue < this.ingredientBars[this.activePlayer][2].maxValue || this.ingredientBars[this.activePlayer][3].currentValue < this.ingredientBars[this.activePlayer][3].maxValue || this.ingredientBars[this.activePlayer][4].currentValue < this.ingredientBars[this.activePlayer][4].maxValue || this.ingredientBars[this.activePlayer][5].currentValue < this.ingredientBars[this.activePlayer][5].maxValue) {
                     chosen = item;
                  }
                  break;
               case 7:
                  // Negative items wait for an unshielded opponent bar holding at least 6, the
                  // amount they take.
                  if (this.cooldowns[opponent][4] == 0 && this.ingredientBars[opponent][4].currentValue >= 6) {
                     chosen = item;
                  }
                  break;
               case 8:
                  if (this.cooldowns[opponent][1] == 0 && this.ingredientBars[opponent][1].currentValue >= 6) {
                     chosen = item;
                  }
                  break;
               case 9:
                  if (this.cooldowns[opponent][2] == 0 && this.ingredientBars[opponent][2].currentValue >= 6) {
                     chosen = item;
                  }
                  break;
               case 10:
                  if (this.cooldowns[opponent][3] == 0 && this.ingredientBars[opponent][3].currentValue >= 6) {
                     chosen = item;
                  }
                  break;
               case 11:
                  if (this.cooldowns[opponent][5] == 0 && this.ingredientBars[opponent][5].currentValue >= 6) {
                     chosen = item;
                  }
                  break;
               case 12:
                  if (this.cooldowns[opponent][0] == 0 && this.ingredientBars[opponent][0].currentValue >= 6) {
                     chosen = item;
                  }
                  break;
               case 13:
                  // Item 13 restores 20, so it waits until at least 20 respect is missing.
                  if (this.respectBars[this.activePlayer].currentValue <= this.respectBars[this.activePlayer].maxValue - 20) {
                     chosen = item;
                  }
                  break;
               case 14:
                  chosen = item;
                  break;
               case 15:
                  chosen = item;
                  break;
               case 16:
                  chosen = item;
                  break;
               case 17: {
                  // Item 17 changes every kind 1 tile into kind 5 (see applyItem). It is chosen
                  // when the own kind 5 bar still has room and a kind 5 tile has two kind 1 or
                  // wildcard tiles lined up beside it. Once that bar is full, it is chosen when
                  // the opponent's kind 1 bar has room and at least three kind 1 tiles are on the
                  // board.
                  boolean useful = false;
                  if (this.ingredientBars[this.activePlayer][5].currentValue < this.ingredientBars[this.activePlayer][5].maxValue) {

                     for(int row = 0; row < 8; ++row) {
                        for(int col = 0; col < 8; ++col) {
                           if (this.board[col][row].kind == 5) {
                              if (col <= 5 && (this.board[col + 1][row].kind == 1 && this.board[col + 2][row].kind == 1 || this.board[col + 1][row].kind == 1 && this.board[col + 2][row].isJoker() || this.board[col + 1][row].isJoker() && this.board[col + 2][row].kind == 1)) {
                                 useful = true;
                                 break;
                              }

                              if (col >= 2 && (this.board[col - 1][row].kind == 1 && this.board[col - 2][row].kind == 1 || this.board[col - 1][row].kind == 1 && this.board[col - 2][row].isJoker() || this.board[col - 1][row].isJoker() && this.board[col - 2][row].kind == 1)) {
                                 useful = true;
                                 break;
                              }

                              if (col > 0 && col < 7 && (this.board[col - 1][row].kind == 1 && this.board[col + 1][row].kind == 1 || this.board[col - 1][row].kind == 1 && this.board[col + 1][row].isJoker() || this.board[col - 1][row].isJoker() && this.board[col + 1][row].kind == 1)) {
                                 useful = true;
                                 break;
                              }

                              if (row <= 5 && (this.board[col][row + 1].kind == 1 && this.board[col][row + 2].kind == 1 || this.board[col][row + 1].kind == 1 && this.board[col][row + 2].isJoker() || this.board[col][row + 1].isJoker() && this.board[col][row + 2].kind == 1)) {
                                 useful = true;
                                 break;
                              }

                              if (row >= 2 && (this.board[col][row - 1].kind == 1 && this.board[col][row - 2].kind == 1 || this.board[col][row - 1].kind == 1 && this.board[col][row - 2].isJoker() || this.board[col][row - 1].isJoker() && this.board[col][row - 2].kind == 1)) {
                                 useful = true;
                                 break;
                              }

                              if (row > 0 && row < 7 && (this.board[col][row - 1].kind == 1 && this.board[col][row + 1].kind == 1 || this.board[col][row - 1].kind == 1 && this.board[col][row + 1].isJoker() || this.board[col][row - 1].isJoker() && this.board[col][row + 1].kind == 1)) {
                                 useful = true;
                                 break;
                              }
                           }
                        }

                        if (useful) {
                           break;
                        }
                     }
                  } else if (this.ingredientBars[opponent][1].currentValue < this.ingredientBars[opponent][1].maxValue) {
                     int count = 0;

                     for(int row = 0; row < 8; ++row) {
                        for(int col = 0; col < 8; ++col) {
                           if (this.board[col][row].kind == 1) {
                              ++count;
                           }
                        }
                     }

                     if (count >= 3) {
                        useful = true;
                     }
                  }

                  if (useful) {
                     chosen = item;
                  }
                  break;
               }
               case 18:
                  chosen = item;
                  break;
               case 19: {
                  int count = 0;

                  for(int kind = 0; kind < this.ingredientBars[opponent].length; ++kind) {
                     if (this.cooldowns[opponent][kind] == 0 && this.ingredientBars[opponent][kind].currentValue >= 6) {
                        ++count;
                     }
                  }

                  if (count >= 3) {
                     chosen = item;
                  }
                  break;
               }
               case 20:
                  chosen = item;
                  break;
               default:
                  break;
               }

               // Using an item spends the CPU's move: state 10 shows it and then resolves the turn
               // through state 5.
               if (chosen != null) {
                  this.roundTimer = (byte)(GameView.nextRandom(5) + 5);
                  chosen.level--;
                  this.pendingItem = chosen;
                  this.state = 10;
                  return;
               }
            }
         }
      }

      // Collects every possible swap on the board, then keeps the best scored one in each of three
      // categories.
      this.moves.removeAllElements();

      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            this.hasMatchAt(col, row, true);
         }
      }

      byte[] bestSpecial = null;
      byte[] bestBonus = null;
      int bestBonusScore = 0;
      int bestIngredientScore = 0;
      int bestSpecialScore = 0;
      byte[] bestIngredient = null;

      for(int i = 0; i < this.moves.size(); ++i) {
         byte[] move = (byte[])this.moves.elementAt(i);
         int score = this.scoreSwap(move);
         byte kind = move[0];
         if (kind == 7 || kind == 8) {
            if (bestSpecial == null) {
               bestSpecial = move;
               bestSpecialScore = score;
            } else if (score > bestSpecialScore) {
               bestSpecial = move;
               bestSpecialScore = score;
            }
         } else if (kind == 9 || kind == 10) {
            if (bestBonus == null) {
               bestBonus = move;
               bestBonusScore = score;
            } else if (score > bestBonusScore) {
               bestBonus = move;
               bestBonusScore = score;
            }
         } else if (kind <= 5 && this.ingredientBars[this.activePlayer][kind].currentValue < this.ingredientBars[this.activePlayer][kind].maxValue) {
            if (bestIngredient == null) {
               bestIngredient = move;
               bestIngredientScore = score;
            } else if (score > bestIngredientScore) {
               bestIngredient = move;
               bestIngredientScore = score;
            }
         }
      }

      // Preference: a kind 7 or 8 move, then a kind 9 or 10 move when difficulty is above 1, then
      // an ingredient whose bar still has room, else a random collected move.
      byte[] move = null;
      if (bestSpecial != null) {
         move = bestSpecial;
      }

      if (move == null && bestBonus != null && this.difficulty > 1) {
         move = bestBonus;
      }

      if (move == null && bestIngredient != null) {
         move = bestIngredient;
      }

      if (move == null) {
         move = (byte[])this.moves.elementAt(GameView.nextRandom(this.moves.size()));
      }

      // Moves the cursor by the difference to the move's cell, then swaps in its direction, so the
      // CPU's swap runs through the same states as the player's.
      this.moveCursor(move[1] - this.selectedCol, move[2] - this.selectedRow);
      if (move[3] == 1) {
         this.swapTiles(-1, 0);
      } else if (move[3] == 0) {
         this.swapTiles(1, 0);
      } else if (move[3] == 2) {
         this.swapTiles(0, -1);
      } else if (move[3] == 3) {
         this.swapTiles(0, 1);
      }
   }

   /**
    * True when (col, row) is the middle of three compatible tiles in its column; edge cells and
    * columns out of range give false.
    */
   private boolean isColumnRun(int col, int row) {
      int above = row - 1;
      int below = row + 1;
      return above >= 0 && below <= 7 && col >= 0 && col <= 7 && this.board[col][row].isCompatible(this.board[col][above]) && this.board[col][row].isCompatible(this.board[col][below]) && this.board[col][above].isCompatible(this.board[col][below]);
   }

   /**
    * Positions the cursor frame and the four swap arrows on the selected cell. The frame shows
    * only in state 0 and the arrows only in state 1, both only on the player's turn, and an arrow
    * is hidden at the board edge it would point past.
    */
   private void refreshCursor() {
      int cellX = this.x + this.selectedCol * this.tileSize;
      int cellY = this.y + this.selectedRow * this.tileSize;
      int half = this.tileSize / 2;
      this.selectionFrame.setVisible(this.state == 0 && this.activePlayer == 0);
      this.selectionFrame.setPosition(cellX, cellY);
      this.arrowLeft.setVisible(this.state == 1 && this.selectedCol > 0 && this.activePlayer == 0);
      this.arrowRight.setVisible(this.state == 1 && this.selectedCol < 7 && this.activePlayer == 0);
      this.arrowUp.setVisible(this.state == 1 && this.selectedRow > 0 && this.activePlayer == 0);
      this.arrowDown.setVisible(this.state == 1 && this.selectedRow < 7 && this.activePlayer == 0);
      this.arrowLeft.setPosition(cellX - this.arrowLeft.getWidth(), cellY + half - this.arrowLeft.getHeight() / 2);
      this.arrowRight.setPosition(this.tileSize + cellX, this.arrowLeft.getY());
      this.arrowUp.setPosition(cellX + half - this.arrowUp.getWidth() / 2, cellY - this.arrowUp.getHeight());
      this.arrowDown.setPosition(this.arrowUp.getX(), cellY + this.tileSize);
   }

   /**
    * Clamps at the edges, so a step of -1 at column 0 stays there; takeTurn passes larger deltas
    * to jump straight to a cell.
    */
   private void moveCursor(int deltaCol, int deltaRow) {
      this.board[this.selectedCol][this.selectedRow].setState((byte)0);
      this.selectedCol += deltaCol;
      if (this.selectedCol < 0) {
         this.selectedCol = 0;
      } else if (this.selectedCol > 7) {
         this.selectedCol = 7;
      }

      this.selectedRow += deltaRow;
      if (this.selectedRow < 0) {
         this.selectedRow = 0;
      } else if (this.selectedRow > 7) {
         this.selectedRow = 7;
      }

      this.board[this.selectedCol][this.selectedRow].setState((byte)1);
      this.refreshCursor();
   }

   /**
    * Swaps the selected tile with its neighbour at (deltaCol, deltaRow): both slide to each
    * other's cell, the board references swap at once and state becomes 2. A neighbour off the
    * board is ignored and the state stays as it was.
    */
   private void swapTiles(int deltaCol, int deltaRow) {
      this.swapCol = (byte)(this.selectedCol + deltaCol);
      this.swapRow = (byte)(this.selectedRow + deltaRow);
      int fromX = this.x + this.selectedCol * this.tileSize;
      int fromY = this.y + this.selectedRow * this.tileSize;
      int toX = this.x + this.swapCol * this.tileSize;
      int toY = this.y + this.swapRow * this.tileSize;
      if (this.swapCol >= 0 && this.swapCol <= 7 && this.swapRow >= 0 && this.swapRow <= 7) {
         Pawn selected = this.board[this.selectedCol][this.selectedRow];
         Pawn other = this.board[this.swapCol][this.swapRow];
         selected.setState((byte)2);
         selected.setTarget(toX, toY);
         other.setState((byte)2);
         other.setTarget(fromX, fromY);
         this.board[this.selectedCol][this.selectedRow] = other;
         this.board[this.swapCol][this.swapRow] = selected;
         this.state = 2;
         this.refreshCursor();
      }
   }

   /**
    * hintArrows is created only in onShow, hence the null check.
    */
   private void clearHighlights() {
      if (this.hintArrows != null) {
         for(int i = 0; i < this.hintArrows.length; ++i) {
            this.hintArrows[i].setVisible(false);
         }
      }

      this.hintSpecial = null;
      this.hintIngredient = null;
      this.hintBonus = null;
      this.hintFire = null;
   }

   /**
    * Same collection as takeTurn but in the player's order: kinds 7 or 8, a needed ingredient,
    * kinds 9 or 10, kind 6, else random. The hint arrow sits beside the tile to move, on the side
    * it should go, using the same sheet frame as the matching swap arrow.
    */
   private void showHint() {
      this.moves.removeAllElements();

      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            this.hasMatchAt(col, row, true);
         }
      }

      this.hintSpecial = null;
      this.hintIngredient = null;
      this.hintBonus = null;
      this.hintFire = null;
      int specialScore = 0;
      int bonusScore = 0;
      int fireScore = 0;
      int ingredientScore = 0;

      for(int i = 0; i < this.moves.size(); ++i) {
         byte[] move = (byte[])this.moves.elementAt(i);
         int score = this.scoreSwap(move);
         byte kind = move[0];
         if (kind == 7 || kind == 8) {
            if (this.hintSpecial == null) {
               this.hintSpecial = move;
               specialScore = score;
            } else if (score > specialScore) {
               this.hintSpecial = move;
               specialScore = score;
            }
         } else if (kind == 9 || kind == 10) {
            if (this.hintBonus == null) {
               this.hintBonus = move;
               bonusScore = score;
            } else if (score > bonusScore) {
               this.hintBonus = move;
               bonusScore = score;
            }
         } else if (kind <= 5 && this.ingredientBars[this.activePlayer][kind].currentValue < this.ingredientBars[this.activePlayer][kind].maxValue) {
            if (this.hintIngredient == null) {
               this.hintIngredient = move;
               ingredientScore = score;
            } else if (score > ingredientScore) {
               this.hintIngredient = move;
               ingredientScore = score;
            }
         } else if (kind == 6) {
            if (this.hintFire == null) {
               this.hintFire = move;
               fireScore = score;
            } else if (score > fireScore) {
               this.hintFire = move;
               fireScore = score;
            }
         }
      }

      byte[] hint = null;
      if (this.hintSpecial != null) {
         hint = this.hintSpecial;
      }

      if (hint == null && this.hintIngredient != null) {
         hint = this.hintIngredient;
      }

      if (hint == null && this.hintBonus != null) {
         hint = this.hintBonus;
      }

      if (hint == null && this.hintFire != null) {
         hint = this.hintFire;
      }

      if (hint == null) {
         hint = (byte[])this.moves.elementAt(GameView.nextRandom(this.moves.size()));
      }

      for(int i = 0; i < this.hintArrows.length; ++i) {
         this.hintArrows[i].setVisible(false);
      }

      int cellX = this.x + hint[1] * this.tileSize;
      int cellY = this.y + hint[2] * this.tileSize;
      int half = this.tileSize / 2;
      if (hint[3] == 1) {
         this.hintArrows[0].setSheetRow(0, 0, true);
         this.hintArrows[0].setPosition(cellX - this.hintArrows[0].getWidth(), cellY + half - this.hintArrows[0].getHeight() / 2);
      } else if (hint[3] == 0) {
         this.hintArrows[0].setSheetRow(0, 3, true);
         this.hintArrows[0].setPosition(cellX + this.tileSize, cellY + half - this.hintArrows[0].getHeight() / 2);
      } else if (hint[3] == 2) {
         this.hintArrows[0].setSheetRow(0, 5, true);
         this.hintArrows[0].setPosition(cellX + half - this.hintArrows[0].getWidth() / 2, cellY - this.hintArrows[0].getHeight());
      } else if (hint[3] == 3) {
         this.hintArrows[0].setSheetRow(0, 6, true);
         this.hintArrows[0].setPosition(cellX + half - this.hintArrows[0].getWidth() / 2, cellY + this.tileSize);
      }

      this.hintArrows[0].setVisible(true);
   }

   /**
    * Returns the first tile of either kind, scanning columns left to right and each from the top;
    * null when neither kind is on the board.
    */
   final Pawn findTile(byte firstKind, byte secondKind) {
      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            if (this.board[col][row].kind == firstKind || this.board[col][row].kind == secondKind) {
               return this.board[col][row];
            }
         }
      }

      return null;
   }

   /**
    * Shows the end text in a scroll panel that takes the left, right and fire keys. State 7 or 8
    * records the outcome for onFire.
    */
   private void showResult(String text, boolean won) {
      this.resultScroll = new PagedTextBox(GameView.getIntResource("tutorial_scroll_x"), GameView.getIntResource("tutorial_scroll_y"), GameView.getIntResource("tutorial_scroll_w"), GameView.getIntResource("tutorial_scroll_h"), text, 1, -1);
      this.resultScroll.createContinueButton();
      this.resultScroll.createAvatar();
      this.resultScroll.createTutorialAvatar();
      GameView.stage.addWidget(this.resultScroll);
      // Left and right keys now page the result panel and fire goes to this board, which onFire
      // handles in state 7 or 8.
      GameView.stage.removeWidget(this.rightSoftkey);
      GameView.stage.addWidget(this.leftSoftkey);
      GameView.stage.fireTarget = this;
      GameView.stage.rightSoftkeyTarget = null;
      GameView.stage.leftTarget = this.resultScroll;
      GameView.stage.rightTarget = this.resultScroll;
      GameView.stage.upTarget = null;
      GameView.stage.downTarget = null;
      if (won) {
         this.resultScroll.createSparkles();
      }

      // The item menu widgets are removed too, in case the menu was open.
      this.detachAll();
      this.leftSoftkey.reset(0, 0);
      tutorialOpen = true;
      if (won) {
         this.state = 7;
         GameView.musicPlayer.play(3, true);
      } else {
         this.state = 8;
         GameView.musicPlayer.play(4, true);
      }
   }

   /**
    * Per-tick driver. Unless paused or a result is shown, it runs the tutorial queue and colour
    * pulse, the work clock and bar drain or the fight turn highlight, checks for the end of the
    * round, then advances the state machine. Most states move on only when the relevant shared
    * animation counters are 0.
    */
   @Override
   final void update() {
      if (!paused && !tutorialOpen) {
         TutorialStep.processQueue();
         ++this.pulseIndex;
         if (this.pulseIndex == this.pulseColors.length) {
            this.pulseIndex = 0;
         }

         if (this.gameMode == 2) {
            // The clock is frozen in the item menu and popup; remainingMillis keeps its last value
            // there.
            if (this.state != 9 && this.state != 10) {
               this.remainingMillis = (int)(this.deadline - System.currentTimeMillis());
               if (this.remainingMillis < 0) {
                  this.remainingMillis = 0;
               }

               this.timeBar.setValue(this.remainingMillis / 1000);
               // The customer timer counts update ticks. When it expires, one random bar loses 1
               // and the next delay is set to at least customerDelay ticks (8, 7 or 6 by level).
               --this.nextCustomerTimer;
               if (this.nextCustomerTimer == 0) {
                  int kind = GameView.nextRandom(6);
                  this.ingredientBars[0][kind].addValue(-1);
                  this.nextCustomerTimer = (short)(this.customerDelay + GameView.nextRandom(this.customerDelay));
                  int emptyCount = 0;

                  // The icon frame is the number of empty bars, capped at 3.
                  for(int i = 0; i < this.ingredientBars[0].length; ++i) {
                     if (this.ingredientBars[0][i].currentValue == 0 && emptyCount < 3) {
                        ++emptyCount;
                     }
                  }

                  this.customerIcon.setFrame(emptyCount);
                  // Three of the six results of nextRandom(6) raise the count and three lower it.
                  if (GameView.nextRandom(6) <= 2) {
                     ++this.customerCount;
                  } else {
                     --this.customerCount;
                  }

                  if (this.customerCount < 5) {
                     this.customerCount = 5;
                  } else if (this.customerCount > GameView.reputation / 5 + 5) {
                     this.customerCount = (byte)(GameView.reputation / 5 + 5);
                  }

                  this.customerCountLabel.setText(String.valueOf(this.customerCount));
               }
            }

            if (this.moneyDirty) {
               this.moneyLabel.setText("$" + money);
               this.moneyDirty = false;
            }

            // End checks wait until no tile is fading.
            if (Pawn.fadingCount == 0) {
               // Running out of time is a win; when no bar is empty it pays their total, so bars
               // 4, 3, 6, 2, 5, 1 add $21. Three or more empty bars before that is a loss.
               if (this.remainingMillis == 0) {
                  int total = 0;
                  int filled = 0;

                  for(int i = 0; i < this.ingredientBars[0].length; ++i) {
                     if (this.ingredientBars[0][i].currentValue != 0) {
                        ++filled;
                        total += this.ingredientBars[0][i].currentValue;
                     }
                  }

                  String text = Strings.get(55).concat("\n\n").concat(Strings.get(161));
                  if (filled == this.ingredientBars[0].length) {
                     text = text.concat("\n\n").concat(Strings.get(205)).concat(" $").concat(String.valueOf(total));
                     money = total + money;
                  }

                  totalScore += money;
                  this.showResult(text, true);
               } else {
                  int emptyCount = 0;

                  for(int i = 0; i < this.ingredientBars[0].length; ++i) {
                     if (this.ingredientBars[0][i].currentValue == 0) {
                        ++emptyCount;
                     }
                  }

                  if (emptyCount >= 3) {
                     this.showResult(Strings.get(54).concat("\n\n").concat(Strings.get(162)), false);
                  }
               }
            }
         } else {
            this.avatarFrames[this.activePlayer].setStrokeColor(this.pulseColors[this.pulseIndex]);
            if (Pawn.fadingCount == 0) {
               int cpuFull = 0;
               int playerFull = 0;

               for(int i = 0; i < this.ingredientBars[0].length; ++i) {
                  if (this.ingredientBars[0][i].currentValue == this.ingredientBars[0][i].maxValue) {
                     ++playerFull;
                  }

                  if (this.ingredientBars[1][i].currentValue == this.ingredientBars[1][i].maxValue) {
                     ++cpuFull;
                  }
               }

               // The player's win is tested first: all own bars full or CPU respect at 0. Only if
               // that fails do a full set of CPU bars or zero player respect lose the fight.
               if (playerFull != this.ingredientBars[0].length && this.respectBars[1].currentValue != 0) {
                  if (cpuFull == this.ingredientBars[0].length || this.respectBars[0].currentValue == 0) {
                     this.showResult(Strings.get(54).concat("\n\n").concat(Strings.get(164)), false);
                  }
               } else {
                  this.showResult(Strings.get(55).concat("\n\n").concat(Strings.get(163)), true);
               }
            }
         }

         switch(this.state) {
         case 0:
            this.selectionFrame.setStrokeColor(this.pulseColors[this.pulseIndex]);
            // Hints run only on the player's turn after onShow: idleTimer counts down first, then
            // the visible arrow blinks.
            if (this.hintArrows != null && this.activePlayer == 0) {
               if (this.idleTimer > 0) {
                  --this.idleTimer;
                  if (this.idleTimer == 0) {
                     this.showHint();
                  }
                  break;
               }

               ++this.blinkFrame;
               if (this.blinkFrame == 3) {
                  this.blinkFrame = 0;
               }

               for(int i = 0; i < this.hintArrows.length; ++i) {
                  if (this.hintArrows[i].isVisible()) {
                     this.hintArrows[i].setFrame(this.blinkFrame);
                  }
               }
            }
            break;
         case 1:
            ++this.blinkFrame;
            if (this.blinkFrame == 3) {
               this.blinkFrame = 0;
            }

            this.arrowLeft.setFrame(this.blinkFrame);
            this.arrowRight.setFrame(this.blinkFrame);
            this.arrowUp.setFrame(this.blinkFrame);
            this.arrowDown.setFrame(this.blinkFrame);
            break;
         case 2:
            // Waits for the swap slide to end before looking for runs.
            if (Pawn.movingCount == 0) {
               if (this.findMatches()) {
                  this.state = 4;
                  this.refreshCursor();
                  break;
               }

               // no match: swap the tiles back
               int fromX = this.x + this.selectedCol * this.tileSize;
               int fromY = this.y + this.selectedRow * this.tileSize;
               int toX = this.x + this.swapCol * this.tileSize;
               int toY = this.y + this.swapRow * this.tileSize;
               Pawn selected = this.board[this.selectedCol][this.selectedRow];
               Pawn other = this.board[this.swapCol][this.swapRow];
               selected.setState((byte)2);
               selected.setTarget(toX, toY);
               other.setState((byte)2);
               other.setTarget(fromX, fromY);
               this.board[this.selectedCol][this.selectedRow] = other;
               this.board[this.swapCol][this.swapRow] = selected;
               this.state = 3;
               this.refreshCursor();
               // In the fight layout a failed swap still costs the turn: state 3 moves on to 5,
               // which finds no run and ends the turn.
               if (this.gameMode == 1) {
                  SpeechBubble bubble = new SpeechBubble(this.failText, this.x + this.width / 2, this.y + this.height / 2, 16711680, 12, this.width);
                  GameView.stage.addWidget(bubble);
               }
            }
            break;
         case 3:
            if (Pawn.movingCount == 0) {
               // In the work layout a failed swap returns straight to the cursor without counting
               // as a turn.
               if (this.gameMode == 2) {
                  this.state = 0;
                  this.board[this.selectedCol][this.selectedRow].setState((byte)1);
                  this.refreshCursor();
                  this.idleTimer = 60;
                  break;
               }

               this.state = 5;
            }
            break;
         case 4:
            // Tiles drop only when no tile is fading and no flying piece, courier or spark is
            // left.
            if (Pawn.fadingCount == 0 && FlyingPiece.count == 0 && Courier.activeCount == 0 && Spark.liveCount == 0) {
               this.dropTiles();
               this.state = 5;
               this.refreshCursor();
            }
            break;
         case 5:
            if (Pawn.movingCount == 0) {
               // A cascade: runs formed by the falling tiles go back to state 4 before the turn
               // can end.
               if (this.findMatches()) {
                  this.state = 4;
                  this.refreshCursor();
                  break;
               }

               this.state = 0;
               this.board[this.selectedCol][this.selectedRow].setState((byte)1);
               // Fight turn end: frames reset, the mover's rage drops by one (not below 0) and
               // every shield shortens by a turn.
               if (this.gameMode == 1) {
                  this.avatarFrames[0].setStrokeColor(13027014);
                  this.avatarFrames[1].setStrokeColor(13027014);
                  this.avatarFrames[0].setStrokeWidth(1);
                  this.avatarFrames[1].setStrokeWidth(1);
                  this.rageLevels[this.activePlayer]--;
                  if (this.rageLevels[this.activePlayer] < 0) {
                     this.rageLevels[this.activePlayer] = 0;
                  }

                  for(int player = 0; player < this.cooldowns.length; ++player) {
                     for(int kind = 0; kind < this.cooldowns[player].length; ++kind) {
                        if (this.cooldowns[player][kind] > 0) {
                           this.cooldowns[player][kind]--;
                        }
                     }
                  }

                  // The turn passes only when the mover's rage is 0. After a switch to the CPU its
                  // move starts at once; a CPU with rage left moves again on the next pass through
                  // this state.
                  if (this.rageLevels[this.activePlayer] == 0) {
                     this.activePlayer = this.activePlayer == 0 ? (byte)1 : (byte)0;
                     this.avatarFrames[this.activePlayer].setStrokeWidth(2);
                  }

                  if (this.activePlayer == 1) {
                     this.takeTurn();
                  }
               }

               ++this.moveCount;
               this.idleTimer = 60;
               this.refreshCursor();
               TutorialStep.markDirty();
            }
            break;
         case 9:
            this.itemHighlight.setStrokeColor(this.pulseColors[this.pulseIndex]);
            break;
         case 10:
            // First tick: builds the item picture, name and description centred on the board with
            // a panel behind them.
            if (this.popupStep == 0) {
               this.popupSprite = new Sprite(this.pendingItem.getSprite());
               this.popupText = new TextBox(this.pendingItem.getLabel().concat("\n").concat(this.pendingItem.getDescription()), this.width);
               int popupHeight = this.popupSprite.getHeight() + 2 + this.popupText.getHeight();
               this.popupSprite.setPosition(this.x + this.width / 2 - this.popupSprite.getWidth() / 2, this.y + this.height / 2 - popupHeight / 2);
               this.popupText.setPosition(this.x + this.width / 2 - this.popupText.getWidth() / 2, this.popupSprite.getY() + this.popupSprite.getHeight() + 2);
               this.popupBackground = new BorderPanel(this.popupText.getX() - 2, this.popupSprite.getY() - 2, this.popupText.getWidth() + 4, popupHeight + 4, 0, 13027014);
               GameView.stage.addWidget(this.popupBackground);
               GameView.stage.addWidget(this.popupSprite);
               GameView.stage.addWidget(this.popupText);
               ++this.popupStep;
               break;
            }

            // Shown for 40 ticks before the item acts; its effects then play with the popup still
            // up.
            if (this.popupStep < 40) {
               ++this.popupStep;
               if (this.popupStep == 40) {
                  this.applyItem(this.pendingItem);
                  this.pendingItem = null;
               }
               break;
            }

            // Closed once the item's effects finish; state 5 then looks for runs and ends the
            // turn, and the work clock restarts from the time left.
            if (FlyingPiece.count == 0 && Courier.activeCount == 0 && Spark.liveCount == 0) {
               GameView.stage.removeWidget(this.popupBackground);
               GameView.stage.removeWidget(this.popupSprite);
               GameView.stage.removeWidget(this.popupText);
               this.popupSprite = null;
               this.popupText = null;
               this.popupBackground = null;
               this.popupStep = 0;
               this.state = 5;
               if (this.gameMode == 2) {
                  this.deadline = System.currentTimeMillis() + this.remainingMillis;
               }
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Type 100 carries an inventory index from a tapped item sprite: a tap on the selected item
    * uses it through onFire, a tap on another one selects it.
    */
   @Override
   final void handleCommand(Event message) {
      switch(message.type) {
      case 100: {
         byte index = (Byte)message.data;
         if (index == this.menuIndex) {
            this.onFire();
            break;
         }

         this.menuIndex = index;
         this.moveMenu(0);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Rebuilds deadline from remainingMillis, as onResumed does, so time away from the board is not
    * charged to the work clock; the fight layout does not read deadline.
    */
   @Override
   final void reset() {
      this.deadline = System.currentTimeMillis() + this.remainingMillis;
   }

   @Override
   final void clear() {
      super.clear();
   }

   /**
    * Maps a pointer to a cell by integer division, which truncates toward zero: 5 px left of the
    * board with tileSize 20 gives (-5)/20 = 0, column 0. Taps on the CPU's turn or in other states
    * do nothing, and the press is reported as handled.
    */
   @Override
   final boolean handlePress(int pointerX, int pointerY) {
      int col = (pointerX - this.x) / this.tileSize;
      int row = (pointerY - this.y) / this.tileSize;
      if (this.activePlayer == 0 && col >= 0 && col <= 7 && row >= 0 && row <= 7) {
         switch(this.state) {
         case 0:
            this.board[this.selectedCol][this.selectedRow].setState((byte)0);
            this.selectedCol = (byte)col;
            this.selectedRow = (byte)row;
            this.board[this.selectedCol][this.selectedRow].setState((byte)1);
            this.onFire();
            break;
         case 1:
            // The tap picks a direction relative to the selected cell; only the same row or column
            // counts, and the swap is with the adjacent tile however far away the tap is.
            if (col == this.selectedCol && row == this.selectedRow) {
               this.onFire();
            } else if (col > this.selectedCol && row == this.selectedRow) {
               this.onRightKey();
            } else if (col < this.selectedCol && row == this.selectedRow) {
               this.onLeftKey();
            } else if (col == this.selectedCol && row < this.selectedRow) {
               this.onUpKey();
            } else if (col == this.selectedCol && row > this.selectedRow) {
               this.onDownKey();
            }
            break;
         default:
            break;
         }
      }

      return true;
   }

   /**
    * On the player's turn: cursor step in state 0, swap in state 1, previous item in state 9.
    */
   @Override
   final void onLeftKey() {
      if (this.activePlayer == 0) {
         switch(this.state) {
         case 0:
            this.moveCursor(-1, 0);
            break;
         case 1:
            this.swapTiles(-1, 0);
            break;
         case 9:
            this.moveMenu(-1);
            break;
         default:
            break;
         }
      }
   }

   /**
    * On the player's turn: cursor step in state 0, swap in state 1, next item in state 9.
    */
   @Override
   final void onRightKey() {
      if (this.activePlayer == 0) {
         switch(this.state) {
         case 0:
            this.moveCursor(1, 0);
            break;
         case 1:
            this.swapTiles(1, 0);
            break;
         case 9:
            this.moveMenu(1);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Builds the visible board: frame, per-layout HUD, bars, checkered squares, tiles, cursor,
    * arrows, item menu widgets, softkeys and pause menu. It also sets tileKinds and specialKinds,
    * deals a board with no run and at least one move, zeroes the shared animation counters, starts
    * the clock and takes every key target.
    */
   @Override
   final void onShow() {
      GameView.stage.addWidget(this.background);
      TileSheet frameSheet = GameView.getDrawable(GameView.boardBorderImage);
      Sprite topLeft = new Sprite(frameSheet, 0, 0);
      topLeft.setPosition(this.x - frameSheet.getDrawWidth(), this.y - frameSheet.getDrawHeight());
      Sprite topRight = new Sprite(frameSheet, 1, 0);
      topRight.setPosition(this.x + this.width, this.y - frameSheet.getDrawHeight());
      Sprite bottomLeft = new Sprite(frameSheet, 2, 0);
      bottomLeft.setPosition(topLeft.getX(), this.y + this.height);
      Sprite bottomRight = new Sprite(frameSheet, 3, 0);
      bottomRight.setPosition(topRight.getX(), bottomLeft.getY());
      // Edges are stretched to the board size; the corners sit just outside it.
      Sprite topEdge = new Sprite(frameSheet, 4, 0, this.width, frameSheet.getDrawHeight());
      topEdge.setPosition(this.x, topLeft.getY());
      Sprite bottomEdge = new Sprite(frameSheet, 5, 0, this.width, frameSheet.getDrawHeight());
      bottomEdge.setPosition(topEdge.getX(), bottomLeft.getY());
      Sprite leftEdge = new Sprite(frameSheet, 6, 0, frameSheet.getDrawWidth(), this.height);
      leftEdge.setPosition(topLeft.getX(), this.y);
      Sprite rightEdge = new Sprite(frameSheet, 7, 0, frameSheet.getDrawWidth(), this.height);
      rightEdge.setPosition(topRight.getX(), leftEdge.getY());
      GameView.stage.addWidget(topLeft);
      GameView.stage.addWidget(topRight);
      GameView.stage.addWidget(bottomLeft);
      GameView.stage.addWidget(bottomRight);
      GameView.stage.addWidget(leftEdge);
      GameView.stage.addWidget(rightEdge);
      GameView.stage.addWidget(topEdge);
      GameView.stage.addWidget(bottomEdge);
      if (this.gameMode == 2) {
         GameView.stage.addWidget(this.clockSprite);
         GameView.stage.addWidget(this.timeBar);
         GameView.stage.addWidget(this.moneyLabel);
         GameView.stage.addWidget(this.customerIcon);
         GameView.stage.addWidget(this.customerCountLabel);
         this.tileKinds = new byte[]{0, 1, 2, 3, 4, 5, 6};
         this.specialKinds = new byte[]{9, 9};
      } else {
         this.avatarFrames = new BorderPanel[2];
         this.avatarFrames[0] = new BorderPanel(this.avatars[0].getX() - 1, this.avatars[0].getY() - 1, this.avatars[0].getWidth() + 2, this.avatars[0].getHeight() + 2, -1, 13027014);
         this.avatarFrames[1] = new BorderPanel(this.avatars[1].getX() - 1, this.avatars[1].getY() - 1, this.avatars[1].getWidth() + 2, this.avatars[1].getHeight() + 2, -1, 13027014);
         GameView.stage.addWidget(this.avatars[0]);
         GameView.stage.addWidget(this.avatars[1]);
         GameView.stage.addWidget(this.avatarFrames[0]);
         GameView.stage.addWidget(this.avatarFrames[1]);
         this.avatarFrames[0].setStrokeWidth(2);
         Sprite playerHeart = new Sprite(GameView.getDrawable(GameView.heartImage));
         playerHeart.setPosition(GameView.getIntResource("minigame_heart_player_x"), GameView.getIntResource("minigame_heart_player_y"));
         GameView.stage.addWidget(playerHeart);
         Sprite cpuHeart = new Sprite(GameView.getDrawable(GameView.heartImage));
         cpuHeart.setPosition(GameView.getIntResource("minigame_heart_cpu_x"), GameView.getIntResource("minigame_heart_cpu_y"));
         GameView.stage.addWidget(cpuHeart);
         GameView.stage.addWidget(this.respectBars[0]);
         GameView.stage.addWidget(this.respectBars[1]);
         this.tileKinds = new byte[]{0, 1, 2, 3, 4, 5, 7};
         this.specialKinds = new byte[]{9, 9, 8};
      }

      for(int player = 0; player < this.ingredientBars.length; ++player) {
         for(int kind = 0; kind < this.ingredientBars[player].length; ++kind) {
            GameView.stage.addWidget(this.ingredientBars[player][kind]);
            GameView.stage.addWidget(this.ingredientSprites[player][kind]);
         }
      }

      for(int row = 0; row < 8; ++row) {
         for(int col = 0; col < 8; ++col) {
            BorderPanel square = new BorderPanel(this.x + this.tileSize * col, this.y + this.tileSize * row, this.tileSize, this.tileSize, row % 2 == col % 2 ? 4013373 : 2039583);
            GameView.stage.addWidget(square);
         }
      }

      int nextKind = 0;
      this.board = new Pawn[8][8];

      // Random fill. Kinds are changed below before any image is drawn, so reload is called
      // only after all adjustments.
      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            Pawn tile = new Pawn(this.tileKinds[GameView.nextRandom(this.tileKinds.length)]);
            tile.setPosition(this.x + this.tileSize * col, this.y + this.tileSize * row);
            this.board[col][row] = tile;
            GameView.stage.addWidget(tile);
         }
      }

      // recolour tiles until no run of three is on the board
      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            while(this.isRowRun(col, row) || this.isColumnRun(col, row)) {
               this.board[col][row].kind = this.tileKinds[nextKind];
               // nextKind cycles through tileKinds and is shared by all cells, so recolours vary
               // instead of always starting from the first kind.
               ++nextKind;
               if (nextKind == this.tileKinds.length) {
                  nextKind = 0;
               }
            }
         }
      }

      boolean hasMove = false;

      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            if (this.hasMatchAt(col, row, false)) {
               hasMove = true;
               break;
            }
         }

         if (hasMove) {
            break;
         }
      }

      // With no swap available, cells 0 and 1 of the top row copy cell 3, cell 2 is recoloured
      // until it does not finish the run, and row 1's first three cells are cleared of runs;
      // swapping cells 2 and 3 of row 0 then makes a run.
      if (!hasMove) {
         this.board[0][0].kind = this.board[3][0].kind;
         this.board[1][0].kind = this.board[3][0].kind;

         while(this.isRowRun(2, 0)) {
            this.board[2][0].kind = this.tileKinds[nextKind];
            ++nextKind;
            if (nextKind == this.tileKinds.length) {
               nextKind = 0;
            }
         }

         for(int col = 0; col < 3; ++col) {
            while(this.isRowRun(col, 1) || this.isColumnRun(col, 1)) {
               this.board[col][1].kind = this.tileKinds[nextKind];
               ++nextKind;
               if (nextKind == this.tileKinds.length) {
                  nextKind = 0;
               }
            }
         }
      }

      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            // Kinds are final here, so each tile loads its image once.
            this.board[col][row].reload();
         }
      }

      this.selectionFrame = new BorderPanel(this.x, this.y, this.tileSize, this.tileSize, -1, 16777215);
      GameView.stage.addWidget(this.selectionFrame);
      TileSheet arrowSheet = GameView.getDrawable(GameView.cursorArrowsImage);
      this.arrowLeft = new Sprite(arrowSheet, 0, 0);
      this.arrowRight = new Sprite(arrowSheet, 0, 3);
      this.arrowUp = new Sprite(arrowSheet, 0, 5);
      this.arrowDown = new Sprite(arrowSheet, 0, 6);
      GameView.stage.addWidget(this.arrowLeft);
      GameView.stage.addWidget(this.arrowRight);
      GameView.stage.addWidget(this.arrowUp);
      GameView.stage.addWidget(this.arrowDown);
      this.arrowLeft.setVisible(false);
      this.arrowRight.setVisible(false);
      this.arrowUp.setVisible(false);
      this.arrowDown.setVisible(false);
      this.hintArrows = new Sprite[1];

      for(int i = 0; i < this.hintArrows.length; ++i) {
         this.hintArrows[i] = new Sprite(arrowSheet, 0, 0);
         this.hintArrows[i].setVisible(false);
         GameView.stage.addWidget(this.hintArrows[i]);
      }

      // These counters are static and the state machine waits for them to be 0, so counts left by
      // an earlier board would stall it.
      Pawn.movingCount = 0;
      Pawn.fadingCount = 0;
      FlyingPiece.count = 0;
      Courier.activeCount = 0;
      Spark.liveCount = 0;
      // The results are dropped; these calls matter only through what getDrawable does on a
      // request, made here before play starts.
      GameView.getDrawable(GameView.matchEffectImage);
      GameView.getDrawable(GameView.flashImage);
      if (this.gameMode == 2) {
         GameView.getDrawable(GameView.explosion4Sprite);
      } else {
         GameView.getDrawable(GameView.thunderImage);
         GameView.getDrawable(GameView.explosion5Sprite);
         GameView.getDrawable(GameView.explosion6Sprite);
      }

      GameView.getDrawable(GameView.explosion2Sprite);
      GameView.getDrawable(GameView.explosion3Sprite);
      GameView.getDrawable(GameView.explosion7Sprite);
      GameView.getDrawable(GameView.explosion8Sprite);
      GameView.getDrawable(GameView.explosion9Sprite);
      if (this.gameMode == 2) {
         this.inventory = new Vector(6);
         this.inventory.addElement(GameView.upgrades[0]);
         this.inventory.addElement(GameView.upgrades[1]);
         this.inventory.addElement(GameView.upgrades[2]);
         this.inventory.addElement(GameView.upgrades[3]);
         this.inventory.addElement(GameView.upgrades[4]);
         this.inventory.addElement(GameView.upgrades[5]);
         this.inventoryCols = GameView.getIntResource("minigame_inventory_work_cols");
      } else {
         this.inventory = new Vector(15);
         this.inventory.addElement(GameView.upgrades[6]);
         this.inventory.addElement(GameView.upgrades[7]);
         this.inventory.addElement(GameView.upgrades[8]);
         this.inventory.addElement(GameView.upgrades[9]);
         this.inventory.addElement(GameView.upgrades[10]);
         this.inventory.addElement(GameView.upgrades[11]);
         this.inventory.addElement(GameView.upgrades[12]);
         this.inventory.addElement(GameView.upgrades[13]);
         this.inventory.addElement(GameView.upgrades[14]);
         this.inventory.addElement(GameView.upgrades[15]);
         this.inventory.addElement(GameView.upgrades[16]);
         this.inventory.addElement(GameView.upgrades[17]);
         this.inventory.addElement(GameView.upgrades[18]);
         this.inventory.addElement(GameView.upgrades[19]);
         this.inventory.addElement(GameView.upgrades[20]);
         this.inventoryCols = GameView.getIntResource("minigame_inventory_fight_cols");
      }

      // Rounded-up division: 15 items in 4 columns give 3 rows plus 1 for the remainder.
      this.inventoryRows = this.inventory.size() / this.inventoryCols;
      if (this.inventory.size() % this.inventoryCols != 0) {
         ++this.inventoryRows;
      }

      this.inventorySprites = new Sprite[this.inventory.size()];
      this.inventoryLabels = new TextBox[this.inventory.size()];
      int index = 0;

      for(int gridRow = 0; gridRow < this.inventoryRows; ++gridRow) {
         for(int gridCol = 0; gridCol < this.inventoryCols; ++gridCol) {
            ItemType item = (ItemType)this.inventory.elementAt(index);
            this.inventorySprites[index] = new Sprite(item.getSprite());
            this.inventoryLabels[index] = new TextBox(String.valueOf(item.level));
            // Each sprite's press wraps an event 100 with its own index, which handleCommand
            // receives.
            this.inventorySprites[index].setPressedCommand(new Event((short)46, new Object[]{this, new Event((short)100, new Byte((byte)index))}));
            ++index;
            if (index == this.inventory.size()) {
               break;
            }
         }
      }

      int gridWidth = this.inventoryCols * this.inventorySprites[0].getWidth() + (this.inventoryCols - 1) * 1;
      int gridHeight = this.inventoryRows * this.inventorySprites[0].getHeight() + (this.inventoryRows - 1) * 1;
      // The grid is centred on the screen, with the name and description label below it inside the
      // panel.
      int cellX = GameView.centerX - gridWidth / 2;
      int cellY = GameView.centerY - gridHeight / 2;
      ItemType firstItem = (ItemType)this.inventory.elementAt(0);
      this.itemNameLabel = new TextBox(firstItem.getLabel().concat("\n").concat(firstItem.getDescription()), gridWidth);
      this.menuBackground = new BorderPanel(cellX - 2, cellY - 2, gridWidth + 4, gridHeight + 4 + this.itemNameLabel.getHeight(), 0, 13027014);
      this.itemNameLabel.setPosition(this.menuBackground.getX() + this.menuBackground.getWidth() / 2 - this.itemNameLabel.getWidth() / 2, this.menuBackground.getY() + this.menuBackground.getHeight() - 2 - this.itemNameLabel.getHeight());
      index = 0;

      for(int gridRow = 0; gridRow < this.inventoryRows; ++gridRow) {
         for(int gridCol = 0; gridCol < this.inventoryCols; ++gridCol) {
            this.inventorySprites[index].setPosition(cellX, cellY);
            this.inventoryLabels[index].setPosition(cellX + 1, cellY + 1);
            cellX += this.inventorySprites[0].getWidth() + 1;
            ++index;
            if (index == this.inventory.size()) {
               break;
            }
         }

         cellX = GameView.centerX - gridWidth / 2;
         cellY += this.inventorySprites[0].getHeight() + 1;
      }

      this.itemHighlight = new BorderPanel(this.inventorySprites[0].getX(), this.inventorySprites[0].getY(), this.inventorySprites[0].getWidth(), this.inventorySprites[0].getHeight(), -1, 16777215);
      GameView.stage.addWidget(this.leftSoftkey);
      GameView.stage.addWidget(this.rightSoftkey);
      // Every key target points at this board until the pause menu or the result panel takes them.
      GameView.stage.leftSoftkeyTarget = this;
      GameView.stage.leftTarget = this;
      GameView.stage.rightTarget = this;
      GameView.stage.upTarget = this;
      GameView.stage.downTarget = this;
      GameView.stage.fireTarget = this;
      GameView.stage.rightSoftkeyTarget = this;
      // Play starts in state 0 with the cursor on (0, 0), the clock full and a hint after 60
      // ticks.
      this.state = 0;
      this.moveCursor(0, 0);
      paused = false;
      this.leftSoftkey.reset(3, 0);
      this.startTime = System.currentTimeMillis();
      this.remainingMillis = this.timeLimitSeconds * 1000;
      this.deadline = this.startTime + this.remainingMillis;
      this.idleTimer = 60;
      GameView.stage.addWidget(this.pauseMenu);
      GameView.musicPlayer.prepare(1);
      GameView.musicPlayer.prepare(2);
      if (this.gameMode == 1) {
         GameView.musicPlayer.prepare(5);
      }
   }

   /**
    * In state 0 on the player's turn it opens the item menu (state 9), which freezes the work
    * clock. In every other state it acts as fire, so it cancels a selection in state 1, uses the
    * item in state 9 and continues in states 7 and 8.
    */
   @Override
   final void onLeftSoftkey() {
      if (this.state == 0) {
         if (this.activePlayer == 0) {
            this.state = 9;
            this.refreshCursor();
            GameView.stage.addWidget(this.menuBackground);

            for(int i = 0; i < this.inventorySprites.length; ++i) {
               GameView.stage.addWidget(this.inventorySprites[i]);
               GameView.stage.addWidget(this.inventoryLabels[i]);
            }

            GameView.stage.addWidget(this.itemNameLabel);
            GameView.stage.addWidget(this.itemHighlight);
         }
      } else {
         this.onFire();
      }
   }

   /**
    * Closes the item menu and restarts the work clock; otherwise toggles the pause menu, moving
    * key targets to it and back and rebuilding deadline on resume.
    */
   @Override
   final void onRightSoftkey() {
      if (this.state == 9) {
         if (this.activePlayer == 0) {
            this.state = 0;
            this.detachAll();
            this.refreshCursor();
            if (this.gameMode == 2) {
               this.deadline = System.currentTimeMillis() + this.remainingMillis;
            }
         }
      } else if (this.pauseMenu.isVisible()) {
         this.pauseMenu.setVisible(false);
         GameView.stage.leftSoftkeyTarget = this;
         GameView.stage.fireTarget = this;
         GameView.stage.upTarget = this;
         GameView.stage.downTarget = this;
         GameView.stage.leftTarget = this;
         GameView.stage.rightTarget = this;
         paused = false;
         this.deadline = System.currentTimeMillis() + this.remainingMillis;
         this.leftSoftkey.reset(3, 0);
      } else {
         GameView.stage.moveToTop(this.pauseMenu);
         this.pauseMenu.setVisible(true);
         GameView.stage.addWidget(this.leftSoftkey);
         GameView.stage.leftSoftkeyTarget = this.pauseMenu;
         GameView.stage.fireTarget = this.pauseMenu;
         GameView.stage.upTarget = this.pauseMenu;
         GameView.stage.downTarget = this.pauseMenu;
         GameView.stage.leftTarget = null;
         GameView.stage.rightTarget = null;
         paused = true;
         this.leftSoftkey.reset(0, 0);
      }
   }

   /**
    * State 0 to 1 starts choosing a swap and hides the hint; state 1 back to 0 cancels it. In
    * state 9 an item with uses left loses one and runs the popup, otherwise the menu just closes.
    * States 7 and 8 post the end events, with event 49 only after a win.
    */
   @Override
   final void onFire() {
      if (this.state == 0) {
         if (this.activePlayer == 0) {
            this.state = 1;
            this.refreshCursor();
            this.clearHighlights();
         }
      } else if (this.state == 1) {
         if (this.activePlayer == 0) {
            this.state = 0;
            this.refreshCursor();
            this.idleTimer = 60;
         }
      } else if (this.state == 9) {
         if (this.activePlayer == 0) {
            ItemType item = (ItemType)this.inventory.elementAt(this.menuIndex);
            if (item.level > 0) {
               --item.level;
               this.inventoryLabels[this.menuIndex].setText(String.valueOf(item.level));
               this.pendingItem = item;
               this.state = 10;
            } else {
               if (this.gameMode == 2) {
                  this.deadline = System.currentTimeMillis() + this.remainingMillis;
               }

               this.state = 0;
            }

            this.clearHighlights();
            this.detachAll();
            this.refreshCursor();
         }
      } else if (this.state == 7) {
         GameView.postEvent(new Event((short)49));
         GameView.postEvent(new Event((short)41));
      } else if (this.state == 8) {
         GameView.postEvent(new Event((short)41));
      }
   }

   /**
    * On the player's turn: cursor up in state 0, swap up in state 1, one grid row back in state 9.
    */
   @Override
   final void onUpKey() {
      if (this.activePlayer == 0) {
         switch(this.state) {
         case 0:
            this.moveCursor(0, -1);
            break;
         case 1:
            this.swapTiles(0, -1);
            break;
         case 9:
            this.moveMenu(-this.inventoryCols);
            break;
         default:
            break;
         }
      }
   }

   /**
    * On the player's turn: cursor down in state 0, swap down in state 1, one grid row on in state
    * 9.
    */
   @Override
   final void onDownKey() {
      if (this.activePlayer == 0) {
         switch(this.state) {
         case 0:
            this.moveCursor(0, 1);
            break;
         case 1:
            this.swapTiles(0, 1);
            break;
         case 9:
            this.moveMenu(this.inventoryCols);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Rebuilds deadline from the time left, so the time spent away is not charged to the work
    * clock.
    */
   @Override
   final void onResumed() {
      this.deadline = System.currentTimeMillis() + this.remainingMillis;
   }
}
