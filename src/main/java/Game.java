/*
 * Runs the whole game from one scene object. start builds the sprite sheets, reads the saved
 * progress and shows the main menu, and every panel then reports back through onDialogAction,
 * which routes to the menu, campaign, unit, buy and game-menu handlers. While terrain is non-null
 * a battle is on: update plays the battle Waves, then the enemy turn (one enemy per frame), and
 * otherwise moves the cursor, whose confirm works through the mode state (roam, pick move, pick
 * attack). attack stores attacker, defender and resultHp so that applyAttack can apply them, now
 * or after the Waves finish, and then check for a loss or a conquered city.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game: loads the sheets and the saved progress, answers every DialogPanel through
 * onDialogAction, and is itself the battle map scene. With the battle animation on, an attack
 * first plays the split-screen battle of two Waves: the defender on the left, the attacker on the
 * right.
 */
public final class Game extends Scene {
    /**
     * Key bits given to the canvas key tests; update also takes bit 16 as confirm, and drawSoftKey
     * chooses its label by whether it gets confirmKey.
     */
    public static final int confirmKey = 1024;
    public static final int backKey = 2048;
    /**
     * Height of the large digits that show the battle numbers.
     */
    public static final int fontSize = 11;
    /**
     * Tile frame of each terrain code: plain, road, woods, hill, water, bridge, then the castles
     * and the towns of side 0 and side 1.
     */
    public static final int[] tileFrames = {0, 1, 2, 3, 4, 5, 10, 11, 10, 11};
    /**
     * Codes from this value up are the castles and towns, and (code - 6) % 2 is the side that
     * holds them. confirm opens the buy panel only on a cell whose code is 6 plus the current
     * player, so player 0 buys on code 6 cells.
     */
    public static final int tileThreshold = 6;
    public static final int[] markerFrames = {1, 2};
    /**
     * Pixel size of one map cell; cell (col, row) is drawn at (col * 24, row * 24).
     */
    private static final int TILE = 24;
    /**
     * Terrain code that distances never steps onto, so units can neither move over it nor path
     * through it.
     */
    private static final int WATER = 4;
    /**
     * The three step arrays run in parallel by direction: index 0 is key 1 with a step of (0, -1),
     * 1 is key 8 with (1, 0), 2 is key 2 with (0, 1), and 3 is key 4 with (-1, 0). update and
     * distances both use this order.
     */
    private static final int[] stepKeys = {1, 8, 2, 4};
    private static final int[] stepCol = {0, 1, 0, -1};
    private static final int[] stepRow = {-1, 0, 1, 0};
    /**
     * Layout sizes that start derives from the scene size.
     */
    public int viewWidth;
    public int viewHeight;
    public int screenWidth;
    public int screenHeight;
    public int mapWidth;
    public int battleLine;
    public int hudY;
    public Sprite2 borderSprite;
    public Sprite2 smallSlot;
    public Sprite2 largeSlot;
    public Sprite2 leftRightArrows;
    public Sprite2 upDownArrows;
    public Sprite2 bonusArrows;
    public Sprite2 coinIcon;
    public Sprite2 statIcons;
    public Sprite2 unitMarkers;
    public Sprite2 speakerIcons;
    public Sprite2 menuItemsSprite;
    public Sprite2 menuAnimSprite;
    public Sprite2 smokeSprite;
    public Sprite2 effectSprite;
    public Sprite2 pageHeader;
    public Sprite2 cursorSprite;
    public Sprite2 rangeSprite;
    public Sprite2 levelUpSprite;
    public Sprite2[] manSprites = new Sprite2[2];
    public Sprite[] icons;
    public Sprite[] tiles;
    public Sprite cityMap;
    /**
     * Every unit of both sides. unitAt and the win and loss checks scan it in order, and
     * startLevel puts the cursor on its first element.
     */
    public Vector units = new Vector();
    public int cursorX;
    public int cursorY;
    /**
     * Side whose units take keyboard input, receive the gold shown in the HUD and get counted for
     * the win and loss checks; units of any other side are moved in the enemy turn.
     */
    public int currentPlayer;
    public int[] gold = new int[2];
    /**
     * These three progress values are saved as one three-byte record; conqueredCities modulo 7
     * picks the story text and the level file.
     */
    public int heroChoice;
    public int heroUnlocked;
    public int conqueredCities;
    /**
     * Advances by 65 on each frame while the battle Waves play, and only then.
     */
    public long time;
    /**
     * Set by refresh and cleared by paint.
     */
    public boolean dirty;
    /**
     * Chosen on the settings picker; when false, attack applies its result at once with no Waves.
     */
    public boolean animation = true;
    /**
     * Terrain codes of the battle map, [col][row]; null when no battle is on.
     */
    public byte[][] terrain;
    public int mapCols;
    public int mapRows;
    public int turn;
    /**
     * 0 the cursor roams, 1 it picks the selected unit's move target, 2 its attack target.
     */
    public int mode;
    /**
     * Set when confirm opens the action strip for a unit. Modes 1 and 2 and paint read it.
     */
    public Unit selectedUnit;
    /**
     * Move range of the selected unit: steps from it plus one, 0 out of reach.
     */
    public int[][] steps;
    /**
     * Short-lived effect sprites. update drops each one once its alive flag is cleared, and paint
     * draws them in insertion order, so later ones sit on top.
     */
    public Vector sprites = new Vector();
    /**
     * Both Waves are set together by attack and cleared together by update. A non-null rightWave
     * is what switches update and paint into the battle view.
     */
    public Wave leftWave;
    public Wave rightWave;
    /**
     * Kept from attack until applyAttack, which may run frames later once the Waves have finished.
     */
    private Unit attacker;
    private Unit defender;
    public int resultHp;
    /**
     * Snapshot of the non-player units taken when the turn ends, so units bought or killed later
     * in the turn do not shift the order.
     */
    private Unit[] enemies;
    /**
     * The enemy that acts next in the enemy turn, -1 outside it.
     */
    public int enemyIndex = -1;
    public DialogPanel mainMenu;
    public DialogPanel actionStrip;
    public DialogPanel buyPanel;
    public DialogPanel gameMenu;

    public void start() throws Exception {
        // Assigned before any panel is built below.
        DialogPanel.game = this;
        // Example with a 240 by 320 scene and 20-pixel line spacing: viewHeight 300 (the last line
        // is kept for the soft keys), screenWidth 120 (each battle half), screenHeight 276 and
        // hudY 288, halfway into the tile-high strip under screenHeight.
        this.viewWidth = this.sceneWidth;
        this.viewHeight = this.sceneHeight - GameCanvas.plainLineSpacing;
        this.screenWidth = this.sceneWidth / 2;
        this.mapWidth = this.screenWidth;
        this.battleLine = this.sceneWidth;
        this.screenHeight = this.viewHeight - TILE;
        this.hudY = this.screenHeight + TILE / 2;
        GameCanvas.loadResources();
        GameCanvas.loadGlyphSets();
        this.borderSprite = new Sprite2("menub");
        this.smallSlot = new Sprite2("small_circle");
        this.largeSlot = new Sprite2("bigcircle");
        this.leftRightArrows = new Sprite2("side_arrow");
        this.upDownArrows = new Sprite2("arrow");
        this.bonusArrows = new Sprite2("arrow_icons");
        this.coinIcon = new Sprite2("hud_icons_2");
        this.statIcons = new Sprite2("hud_icons");
        this.unitMarkers = new Sprite2("mini_icons");
        this.speakerIcons = new Sprite2("portraits");
        this.menuItemsSprite = new Sprite2("gamemenu");
        this.menuAnimSprite = new Sprite2("logo");
        this.smokeSprite = new Sprite2("b_smoke");
        this.effectSprite = new Sprite2("blast");
        this.cursorSprite = new Sprite2("cursor");
        this.rangeSprite = new Sprite2("alpha");
        this.levelUpSprite = new Sprite2("levelup");
        this.manSprites[0] = new Sprite2("man", (byte) 0);
        this.manSprites[1] = new Sprite2("man", (byte) 1);
        this.icons = new Sprite2("action_icons").frames;
        this.tiles = new Sprite2("map").frames;
        this.cityMap = new Sprite("citymap", true);
        // the header of later pages holds one scroll arrow
        this.pageHeader = this.upDownArrows;
        // The result is ignored here; with no record the three progress fields keep their defaults
        // of 0.
        this.loadProgress();
        // Texts 0 to 5 label the six main menu entries, in the index order that mainMenuAction
        // handles.
        String[] labels = new String[6];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Scene.getText(i);
        }
        this.mainMenu = new DialogPanel((byte) 0, 0);
        this.mainMenu.initLogo(labels, this.sceneWidth, this.sceneHeight);
        Scene.manager.setCurrent(this.mainMenu);
    }

    /**
     * Reads record 0 of the "save" store, in the byte order saveProgress writes. With no record it
     * returns false and leaves the fields alone, and mainMenuAction uses that to choose between
     * the campaign and a message.
     */
    private boolean loadProgress() throws Exception {
        byte[] data = GameCanvas.loadRecord("save", 0);
        if (data == null) {
            return false;
        }
        this.conqueredCities = data[0];
        this.heroChoice = data[1];
        this.heroUnlocked = data[2];
        return true;
    }

    /**
     * Writes the three progress values in the order loadProgress reads them back; each is narrowed
     * to a byte.
     */
    private void saveProgress() throws Exception {
        GameCanvas.saveRecord("save", 0, new byte[]{(byte) this.conqueredCities, (byte) this.heroChoice, (byte) this.heroUnlocked});
    }

    /**
     * Action 0 confirms, 1 goes back (the panel has already returned to its attached scene), 2
     * and 3 report a moved selection.
     */
    public void onDialogAction(DialogPanel panel, int index, String text, byte action) throws Exception {
        // On the animation picker every action, a moved selection included, sets the flag at once.
        // Index 1 means on, which matches settingsPage selecting 1 when animation is on.
        if (panel.kind == 14) {
            this.animation = index == 1;
        } else if (action != 0) {
            if (panel == this.buyPanel && action > 1) {
                panel.subPanel.unit = panel.units[index];
                panel.subPanel.dirty = true;
            }
        } else if (panel == this.mainMenu) {
            this.mainMenuAction(index);
        } else if (panel.kind == 6) {
            this.conqueredCities = 0;
            this.saveProgress();
            Scene.manager.setCurrent(this.campaign());
        } else if (panel.kind == 9) {
            DialogPanel story = new DialogPanel((byte) 10, 0);
            story.initFromText(Scene.getText(32 + this.conqueredCities % 7), this.viewWidth, this.viewHeight / 2, (byte) (this.heroChoice * 3));
            story.setPosition(0, this.viewHeight, 32);
            Scene.manager.setCurrent(story);
        } else if (panel.kind == 7) {
            this.startLevel(this.conqueredCities % 7);
        } else if (panel == this.actionStrip) {
            this.unitAction(index);
        } else if (panel == this.buyPanel) {
            this.buy(panel.units[index]);
        } else if (panel == this.gameMenu) {
            this.gameMenuAction(index);
        } else if (panel.kind == 15) {
            Scene.manager.setCurrent(panel.attachedView);
        }
    }

    /**
     * Indexes 0 to 4 are new game, continue, settings, help and the page holding text 16. Any
     * other index stops the program.
     */
    private void mainMenuAction(int index) throws Exception {
        switch (index) {
            case 0:
                DialogPanel heroes = new DialogPanel((byte) 6, 0);
                heroes.setAttached(this.mainMenu);
                Scene.manager.setCurrent(heroes);
                break;
            case 1:
                if (this.loadProgress()) {
                    Scene.manager.setCurrent(this.campaign());
                } else {
                    this.message(Scene.getText(8), this.mainMenu);
                }
                break;
            case 2:
                Scene.manager.setCurrent(this.settingsPage(this.mainMenu));
                break;
            case 3:
                Scene.manager.setCurrent(this.textPage(Scene.getText(3), this.helpText(), this.mainMenu));
                break;
            case 4:
                Scene.manager.setCurrent(this.textPage(Scene.getText(4), Scene.getText(16), this.mainMenu));
                break;
            default:
                Scene.manager.stopRunning();
                break;
        }
    }

    /**
     * Campaign map panel whose back action leads to the main menu; a fresh panel is built on each
     * call.
     */
    private DialogPanel campaign() {
        DialogPanel map = new DialogPanel((byte) 9, 15);
        map.setAttached(this.mainMenu);
        return map;
    }

    /**
     * Lists the labels of keys 1, 4, 8 and 2 (up, left, right and down in stepKeys order), then
     * key 16 and texts 13 to 15, and then texts 39 to 46, one per line.
     */
    private String helpText() {
        GameCanvas keys = Scene.manager;
        StringBuffer text = new StringBuffer().append(Scene.getText(12)).append(keys.getKeyLabel(1)).append(keys.getKeyLabel(4))
                .append(keys.getKeyLabel(8)).append(keys.getKeyLabel(2)).append('\n').append(Scene.getText(13))
                .append(keys.getKeyLabel(16)).append('\n').append(Scene.getText(14)).append('\n')
                .append(Scene.getText(15));
        for (int i = 39; i <= 46; i++) {
            text.append('\n').append(Scene.getText(i));
        }
        return text.toString();
    }

    /**
     * Full-view text page that goes back to the given scene.
     */
    private DialogPanel textPage(String title, String text, Scene back) {
        DialogPanel page = new DialogPanel((byte) 10, 0);
        page.setText(title, text, this.viewWidth, this.viewHeight);
        page.setAttached(back);
        return page;
    }

    /**
     * A page with a label and an on/off picker for the battle animation.
     */
    private DialogPanel settingsPage(Scene back) {
        // The page holds two children, the label and then the picker. focusIndex 1 gives the focus
        // to the picker, and the picker sits 8 pixels below the label's bottom edge (40 + label
        // height + 8).
        DialogPanel page = new DialogPanel((byte) 15, 0);
        page.width = this.viewWidth;
        page.height = this.viewHeight;
        DialogPanel label = new DialogPanel((byte) 10, 0);
        label.setText(null, Scene.getText(9), this.viewWidth - 40, -1);
        page.addChild(label, this.viewWidth / 2, 40, 1);
        DialogPanel picker = new DialogPanel((byte) 14, 0);
        picker.initTextList(new String[]{Scene.getText(10), Scene.getText(11)}, this.viewWidth - 80, -1);
        picker.selected = this.animation ? 1 : 0;
        page.addChild(picker, this.viewWidth / 2, 48 + label.height, 1);
        page.focusIndex = 1;
        page.setSoftKey((byte) 0, true);
        page.setAttached(back);
        return page;
    }

    /**
     * A short message that returns to next by itself.
     */
    private void message(String text, Scene next) {
        DialogPanel panel = new DialogPanel((byte) 10, 0);
        panel.setText(null, text, this.viewWidth - 40, -1);
        panel.setPosition(this.sceneWidth / 2, this.viewHeight / 2, 3);
        // The panel stays up for this countdown and then returns to next, with no key needed.
        panel.countdown = 1500;
        panel.setAttached(next);
        Scene.manager.setCurrent(panel);
    }

    /**
     * Reads a level: columns, rows and starting gold, the terrain codes row by row, then one line
     * per unit: side, type, column, row.
     */
    public void startLevel(int index) throws Exception {
        // Builds the resource name from the index; index 2 opens "level2".
        InputStream in = GameCanvas.openResource(new StringBuffer().append("level").append(index).toString());
        this.mapCols = readInt(in);
        this.mapRows = readInt(in);
        this.gold[0] = readInt(in);
        this.terrain = new byte[this.mapCols][this.mapRows];
        // Values come in row by row but are stored [col][row], so the inner loop walks the
        // columns.
        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                this.terrain[col][row] = (byte) readInt(in);
            }
        }
        // The unit list ends when readInt returns a negative side, which it does only at the end
        // of the stream.
        this.units.removeAllElements();
        int side;
        while ((side = readInt(in)) >= 0) {
            int type = readInt(in);
            int col = readInt(in);
            this.units.addElement(new Unit(type, side, col, readInt(in)));
        }
        // The file must hold at least one unit, since the cursor starts on the first one read.
        Unit first = (Unit) this.units.elementAt(0);
        this.cursorX = first.col;
        this.cursorY = first.row;
        // Each level begins on turn 1 with the cursor roaming, no enemy turn running and no effect
        // sprites left over.
        this.turn = 1;
        this.mode = 0;
        this.enemyIndex = -1;
        this.sprites.removeAllElements();
        Scene.manager.setCurrent(this);
    }

    /**
     * Parses one unsigned decimal number, such as 12 from "  12 7". It skips spaces and line
     * breaks before the number and consumes the first character after it. There is no sign
     * handling, so the only negative result is -1, returned when the stream ends before a digit.
     */
    private static int readInt(InputStream in) throws Exception {
        int ch = in.read();
        while (ch == ' ' || ch == '\n' || ch == '\r') {
            ch = in.read();
        }
        if (ch < 0) {
            return -1;
        }
        int value = 0;
        while (ch >= '0' && ch <= '9') {
            value = value * 10 + ch - '0';
            ch = in.read();
        }
        return value;
    }

    /**
     * The unit on a cell; side 0 takes any unit, 1 only side 0's, 2 only side 1's.
     */
    public Unit unitAt(int col, int row, byte side) {
        for (int i = 0; i < this.units.size(); i++) {
            Unit unit = (Unit) this.units.elementAt(i);
            // Side filter example: passing 2 matches only units whose side is 1. The first match
            // in list order is returned.
            if (unit.col == col && unit.row == row && (side == 0 || unit.side == side - 1)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Returns the raw terrain code of a cell, which must be inside the map.
     */
    public int findPattern(int col, int row) {
        return this.terrain[col][row];
    }

    /**
     * Steps plus one from a cell to every cell within limit steps, around water and, when
     * unitsBlock is set, around units; 0 marks a cell out of reach.
     */
    public int[][] distances(int col, int row, int limit, boolean unitsBlock) {
        // Breadth-first search. A cell is marked before it is queued, so each cell enters the
        // queue at most once and mapCols * mapRows slots are enough. A cell is stored as col *
        // mapRows + row and split again with / and %.
        int[][] result = new int[this.mapCols][this.mapRows];
        int[] queue = new int[this.mapCols * this.mapRows];
        int head = 0;
        int tail = 0;
        // The start cell is marked 1 with no water or unit check, so a unit never blocks its own
        // search.
        result[col][row] = 1;
        queue[tail++] = col * this.mapRows + row;
        while (head < tail) {
            int c = queue[head] / this.mapRows;
            int r = queue[head++] % this.mapRows;
            // Cells already at limit + 1 are not spread from. With limit 2 the start is 1, its
            // neighbours 2, theirs 3, and nothing beyond that is reached.
            if (result[c][r] > limit) {
                continue;
            }
            for (int d = 0; d < 4; d++) {
                int nc = c + stepCol[d];
                int nr = r + stepRow[d];
                if (nc >= 0 && nr >= 0 && nc < this.mapCols && nr < this.mapRows && result[nc][nr] == 0
                        && this.terrain[nc][nr] != WATER && !(unitsBlock && this.unitAt(nc, nr, (byte) 0) != null)) {
                    result[nc][nr] = result[c][r] + 1;
                    queue[tail++] = nc * this.mapRows + nr;
                }
            }
        }
        return result;
    }

    public void update() throws Exception {
        // Runs backwards so that removing a finished sprite does not skip the one after it.
        for (int i = this.sprites.size() - 1; i >= 0; i--) {
            Sprite2 sprite = (Sprite2) this.sprites.elementAt(i);
            sprite.update();
            if (!sprite.alive) {
                this.sprites.removeElementAt(i);
            }
        }
        // During a battle only the Waves run. It ends when the right Wave has finished and the
        // left one's progress has reached its goal; only then is the stored result applied.
        if (this.rightWave != null) {
            this.time += 65;
            this.leftWave.update();
            this.rightWave.update();
            if (this.rightWave.finished && this.leftWave.progress == this.leftWave.goal) {
                this.leftWave = null;
                this.rightWave = null;
                this.sprites.removeAllElements();
                this.applyAttack();
            }
            return;
        }
        // The enemy turn moves one enemy per frame and takes no key input.
        if (this.enemyIndex >= 0) {
            this.enemyStep();
            return;
        }
        this.cursorSprite.update();
        GameCanvas keys = Scene.manager;
        // All four directions are tested every frame, so two keys held at once move the cursor
        // diagonally. A step that would leave the map is ignored.
        for (int d = 0; d < 4; d++) {
            if (keys.isKeyPressed(stepKeys[d]) || keys.isLongPressed(stepKeys[d])) {
                int col = this.cursorX + stepCol[d];
                int row = this.cursorY + stepRow[d];
                if (col >= 0 && row >= 0 && col < this.mapCols && row < this.mapRows) {
                    this.cursorX = col;
                    this.cursorY = row;
                }
            }
        }
        // The non-short-circuit | calls both key tests.
        if (keys.isKeyPressed(confirmKey) | keys.isKeyPressed(16)) {
            this.confirm();
        } else if (keys.isKeyPressed(backKey)) {
            // In a pick mode, back only cancels the pick and the unit may still act; in roam mode
            // it opens the five-entry game menu that gameMenuAction handles.
            if (this.mode != 0) {
                this.mode = 0;
            } else {
                this.gameMenu = new DialogPanel((byte) 11, 0);
                this.gameMenu.initSelectList(new String[]{Scene.getText(22), Scene.getText(23), GameCanvas.menuItems[0],
                        GameCanvas.menuItems[1], Scene.getText(24)}, this.sceneWidth / 2, this.viewHeight / 2, this.sceneWidth / 2, this.viewHeight, 3, 4);
                this.gameMenu.setAttached(this);
                Scene.manager.setCurrent(this.gameMenu);
            }
        }
    }

    /**
     * Invalid picks in modes 1 and 2 change nothing, so the player can pick again or cancel with
     * back.
     */
    private void confirm() throws Exception {
        Unit unit = this.unitAt(this.cursorX, this.cursorY, (byte) 0);
        if (this.mode == 1) {
            // A move target must be reachable, must not be the unit's own cell (steps of 1) and
            // must be empty. Moving marks the unit as acted, so it can no longer open the action
            // strip that turn.
            if (this.steps[this.cursorX][this.cursorY] > 1 && unit == null) {
                this.selectedUnit.col = this.cursorX;
                this.selectedUnit.row = this.cursorY;
                this.selectedUnit.acted = true;
                this.mode = 0;
            }
        } else if (this.mode == 2) {
            // An attack target must belong to another side and sit on one of the four orthogonal
            // neighbour cells.
            if (unit != null && unit.side != this.selectedUnit.side && Math.abs(unit.col - this.selectedUnit.col) + Math.abs(unit.row - this.selectedUnit.row) == 1) {
                this.mode = 0;
                this.attack(this.selectedUnit, unit);
            }
        } else if (unit != null && unit.side == this.currentPlayer && !unit.acted) {
            this.selectedUnit = unit;
            this.actionStrip = new DialogPanel((byte) 13, 0);
            this.actionStrip.initMenu(new String[]{Scene.getText(17), Scene.getText(18), Scene.getText(19), Scene.getText(20)},
                    new Sprite[]{this.icons[0], this.icons[1], this.icons[3], this.icons[4]}, this.sceneWidth / 2, this.viewHeight, 33);
            this.actionStrip.setSoftKey((byte) 0, true);
            this.actionStrip.setAttached(this);
            Scene.manager.setCurrent(this.actionStrip);
        } else if (unit != null) {
            this.showCard();
        } else if (this.terrain[this.cursorX][this.cursorY] == tileThreshold + this.currentPlayer) {
            this.buyPanel = new DialogPanel((byte) 3, 0);
            this.buyPanel.lines = Unit.typeNames;
            this.buyPanel.setPosition(0, this.viewHeight, 32);
            this.buyPanel.setSoftKey((byte) 0, true);
            this.buyPanel.setAttached(this);
            DialogPanel card = new DialogPanel((byte) 2, 0);
            card.unit = this.buyPanel.units[0];
            card.setPosition(0, this.buyPanel.destY, 32);
            this.buyPanel.subPanel = card;
            Scene.manager.setCurrent(this.buyPanel);
        }
    }

    /**
     * Card panel at the bottom of the view that returns to the map.
     */
    private void showCard() {
        DialogPanel card = new DialogPanel((byte) 5, 0);
        card.setPosition(0, this.viewHeight, 32);
        card.setAttached(this);
        Scene.manager.setCurrent(card);
    }

    /**
     * Returns to the map first so that the strip closes before the chosen mode starts. Move
     * computes steps with units blocking, and paint reads them while mode is 1.
     */
    private void unitAction(int index) throws Exception {
        Scene.manager.setCurrent(this);
        if (index == 0) {
            this.steps = this.distances(this.selectedUnit.col, this.selectedUnit.row, this.selectedUnit.moveRange, true);
            this.mode = 1;
        } else if (index == 1) {
            this.mode = 2;
        } else if (index == 2) {
            this.showCard();
        } else {
            this.selectedUnit.acted = true;
        }
    }

    /**
     * A price equal to the gold on hand is allowed: with 300 gold and a price of 300, 0 is left.
     * The new unit stands on the cursor's castle cell and is marked as acted, so it cannot move on
     * the turn it is bought.
     */
    private void buy(Unit unit) throws Exception {
        if (unit.price > this.gold[this.currentPlayer]) {
            this.message(Scene.getText(25), this);
            return;
        }
        this.gold[this.currentPlayer] -= unit.price;
        unit.col = this.cursorX;
        unit.row = this.cursorY;
        unit.acted = true;
        this.units.addElement(unit);
        Scene.manager.setCurrent(this);
    }

    /**
     * Index 0 ends the player's turn: every unit not on the current side is copied into enemies,
     * and setting enemyIndex to 0 hands control to enemyStep through update. Index 4 clears
     * terrain, which ends the battle before the main menu is shown.
     */
    private void gameMenuAction(int index) throws Exception {
        if (index == 0) {
            Scene.manager.setCurrent(this);
            Vector list = new Vector();
            for (int i = 0; i < this.units.size(); i++) {
                if (((Unit) this.units.elementAt(i)).side != this.currentPlayer) {
                    list.addElement(this.units.elementAt(i));
                }
            }
            this.enemies = new Unit[list.size()];
            list.copyInto(this.enemies);
            this.enemyIndex = 0;
        } else if (index == 1) {
            DialogPanel overview = new DialogPanel((byte) 8, 0);
            overview.initGrid(this.viewWidth, this.viewHeight, this.terrain, this.units);
            overview.setPosition(this.sceneWidth / 2, this.viewHeight / 2, 3);
            overview.setAttached(this);
            Scene.manager.setCurrent(overview);
        } else if (index == 2) {
            Scene.manager.setCurrent(this.textPage(GameCanvas.menuItems[0], this.helpText(), this));
        } else if (index == 3) {
            Scene.manager.setCurrent(this.settingsPage(this));
        } else {
            this.terrain = null;
            Scene.manager.setCurrent(this.mainMenu);
        }
    }

    /**
     * One enemy a call: it attacks a neighbour of the player's side, or else steps toward the
     * nearest one. After the last: a new turn, income, and its banner.
     */
    private void enemyStep() throws Exception {
        // An enemy killed earlier in the same enemy turn is still in the snapshot, so it is
        // skipped here, which takes one frame.
        if (this.enemyIndex < this.enemies.length) {
            Unit enemy = this.enemies[this.enemyIndex++];
            if (!this.units.contains(enemy)) {
                return;
            }
            Unit nearest = null;
            for (int i = 0; i < this.units.size(); i++) {
                Unit unit = (Unit) this.units.elementAt(i);
                int distance = Math.abs(unit.col - enemy.col) + Math.abs(unit.row - enemy.row);
                // A unit replaces the current nearest only when it is strictly closer, so ties go
                // to the unit found first in the list.
                if (unit.side == this.currentPlayer && (nearest == null || distance < Math.abs(nearest.col - enemy.col) + Math.abs(nearest.row - enemy.row))) {
                    nearest = unit;
                }
            }
            // With the animation on, attack starts the Waves here, and update plays them to the
            // end before the next enemy acts.
            if (Math.abs(nearest.col - enemy.col) + Math.abs(nearest.row - enemy.row) == 1) {
                this.attack(enemy, nearest);
                return;
            }
            // way is the distance to the target across the whole map with units ignored; reach is
            // the enemy's own move range with units blocking, which also keeps the target's cell
            // out.
            int[][] way = this.distances(nearest.col, nearest.row, this.mapCols * this.mapRows, false);
            int[][] reach = this.distances(enemy.col, enemy.row, enemy.moveRange, true);
            int bestCol = enemy.col;
            int bestRow = enemy.row;
            for (int col = 0; col < this.mapCols; col++) {
                for (int row = 0; row < this.mapRows; row++) {
                    // Picks the reachable cell closest to the target, with ties kept by the first
                    // cell found, column by column. Example: target 4 steps away with move range 2
                    // gives way 5 at the enemy's cell and 3 at the chosen cell. If the enemy's own
                    // cell has no way value, the first cell that has one replaces it.
                    if (reach[col][row] > 0 && way[col][row] > 0 && (way[bestCol][bestRow] == 0 || way[col][row] < way[bestCol][bestRow])) {
                        bestCol = col;
                        bestRow = row;
                    }
                }
            }
            enemy.col = bestCol;
            enemy.row = bestRow;
            return;
        }
        // Past the last enemy: the turn ends, every unit of both sides may act again, and both
        // sides collect income.
        this.enemyIndex = -1;
        this.turn++;
        for (int i = 0; i < this.units.size(); i++) {
            ((Unit) this.units.elementAt(i)).acted = false;
        }
        // 100 a turn, and 50 for each castle or town a side holds
        for (int side = 0; side < 2; side++) {
            this.gold[side] += 100;
            for (int col = 0; col < this.mapCols; col++) {
                for (int row = 0; row < this.mapRows; row++) {
                    int code = this.terrain[col][row];
                    // Code 8 gives (8 - 6) % 2 = 0, which counts for side 0, and code 9 counts for
                    // side 1. A side holding two such cells gains 100 + 2 * 50 = 200.
                    if (code >= tileThreshold && (code - tileThreshold) % 2 == side) {
                        this.gold[side] += 50;
                    }
                }
            }
        }
        // The turn banner returns to the map on its own.
        this.message(new StringBuffer().append(Scene.getText(26)).append(this.turn).append(Scene.getText(27)).toString(), this);
    }

    /**
     * A roll between the attacker's lowest and highest attack, plus its terrain bonus, less the
     * defender's defense and terrain bonus; at least 1.
     */
    public int damage(Unit attacker, Unit defender) {
        // Example: an attack range of 5 to 8 that rolls 6, an attack bonus of 1, defense 4 and a
        // defense bonus of 2 give 1. A total of 0 or below is also raised to 1.
        int damage = GameCanvas.randomRange(attacker.minAttack, attacker.maxAttack + 1) + attacker.attackBonus(defender)
                - defender.defense - defender.defenseBonus(attacker);
        return damage < 1 ? 1 : damage;
    }

    /**
     * The result is computed first; with the battle animation on, the two Waves play it before
     * the map shows it.
     */
    public void attack(Unit attacker, Unit defender) throws Exception {
        // The result is fixed before any animation plays; an hp of 10 hit for 13 gives -3, which
        // is clamped to 0 below.
        this.attacker = attacker;
        this.defender = defender;
        this.resultHp = defender.hp - this.damage(attacker, defender);
        if (this.resultHp < 0) {
            this.resultHp = 0;
        }
        attacker.acted = true;
        if (!this.animation) {
            this.applyAttack();
            return;
        }
        // Left holds a Level built from the defender, and the right Wave is given the left Wave.
        // Only the right Wave is started here.
        this.sprites.removeAllElements();
        Level left = new Level(defender);
        this.leftWave = new Wave(this, left, null);
        this.rightWave = new Wave(this, new Level(attacker), this.leftWave);
        // the defender's side counts down to its hp after the blow, and keeps the figures for it
        left.number = this.resultHp;
        this.leftWave.goal = (byte) this.resultHp;
        this.leftWave.survivorCount = (byte) left.getUnitCount();
        this.rightWave.start();
    }

    /**
     * The defender's hp has not changed since attack, so the difference gives the damage just
     * dealt.
     */
    private void applyAttack() throws Exception {
        int damage = this.defender.hp - this.resultHp;
        this.defender.hp = this.resultHp;
        if (this.attacker.gainExperience(damage)) {
            Sprite2 label = Sprite2.create(this.levelUpSprite, 0, -1, 0, 1, 800, (byte) 0);
            // Centres the level-up label above the attacker's cell: at column 3 a 16-pixel label
            // gets x = 72 + 4 = 76, and it sits its own height above the cell's top edge.
            label.setPosition(this.attacker.col * TILE + (TILE - label.width) / 2, this.attacker.row * TILE - label.height);
            this.spawnSprite(label);
        }
        if (this.defender.hp == 0) {
            this.units.removeElement(this.defender);
            Sprite2 burst = Sprite2.create(null, 0, 0, 0, 1, 1000, (byte) 2);
            // The burst goes to the centre of the defender's cell, 12 pixels into it on each axis.
            burst.setPosition(this.defender.col * TILE + TILE / 2, this.defender.row * TILE + TILE / 2);
            this.spawnSprite(burst);
        }
        // This runs after every attack, enemy attacks too. No units left on the player's side is a
        // loss. Only the player's side remaining is a conquest, which is counted and saved; the
        // seventh one sets heroUnlocked and leads back to the main menu instead of the campaign
        // map.
        int own = 0;
        for (int i = 0; i < this.units.size(); i++) {
            if (((Unit) this.units.elementAt(i)).side == this.currentPlayer) {
                own++;
            }
        }
        if (own == 0) {
            this.terrain = null;
            this.message(Scene.getText(29), this.mainMenu);
        } else if (own == this.units.size()) {
            this.terrain = null;
            this.conqueredCities++;
            Scene next = this.campaign();
            String text = Scene.getText(28);
            if (this.conqueredCities >= 7) {
                this.heroUnlocked = 1;
                next = this.mainMenu;
                text = Scene.getText(30);
            }
            this.saveProgress();
            this.message(text, next);
        }
    }

    public void spawnSprite(Sprite2 sprite) {
        this.sprites.addElement(sprite);
    }

    public void removeSprite(Sprite2 sprite) {
        this.sprites.removeElement(sprite);
    }

    /**
     * Plays MIDI note 69 (A4) for the given number of milliseconds at volume 80. Any failure is
     * swallowed, so sound problems leave the game silent and running.
     */
    public void playSound(int ms) {
        try {
            Manager.playTone(69, ms, 80);
        } catch (Exception e) {
        }
    }

    /**
     * Only marks the scene for redrawing.
     */
    public void reset() {
        this.refresh();
    }

    public void refresh() {
        this.dirty = true;
    }

    /**
     * Battle view: both grids first, then the effect sprites, then the progress and overlay of
     * each side. The right Wave's parts are drawn with the origin shifted by screenWidth and
     * shifted back afterwards, so later drawing is unaffected.
     */
    public void paint(Graphics g) {
        this.dirty = false;
        if (this.rightWave != null) {
            g.setColor(0);
            g.fillRect(0, 0, this.sceneWidth, this.sceneHeight);
            this.leftWave.drawGrid(g, 0, 0);
            this.rightWave.drawGrid(g, this.screenWidth, 0);
            this.drawSprites(g);
            this.leftWave.drawProgress(g);
            this.leftWave.drawOverlay(g);
            g.translate(this.screenWidth, 0);
            this.rightWave.drawProgress(g);
            this.rightWave.drawOverlay(g);
            g.translate(-this.screenWidth, 0);
            return;
        }
        this.paintBackground(g);
        if (this.terrain == null) {
            return;
        }
        for (int col = 0; col < this.mapCols; col++) {
            for (int row = 0; row < this.mapRows; row++) {
                // In mode 1 each reachable cell except the unit's own gets frame 0; in mode 2 the
                // four neighbours of the unit get frame 1. Anchor 20 is TOP | LEFT.
                boolean inRange = this.mode == 1 && this.steps[col][row] > 1;
                if (inRange || this.mode == 2 && Math.abs(col - this.selectedUnit.col) + Math.abs(row - this.selectedUnit.row) == 1) {
                    this.rangeSprite.drawFrame(g, inRange ? 0 : 1, col * TILE, row * TILE, 20);
                }
            }
        }
        // The cursor is drawn 3 pixels in from the cell's top-left corner.
        this.cursorSprite.drawSprite(g, this.cursorX * TILE + 3, this.cursorY * TILE + 3);
        this.drawSprites(g);
        g.setFont(GameCanvas.plainFont);
        g.setColor(16777215);
        // The gold and turn line sits 4 pixels below the last map row: with 10 rows, at y = 244.
        g.drawString(new StringBuffer().append(Scene.getText(31)).append(' ').append(this.gold[this.currentPlayer]).append("   ")
                .append(Scene.getText(26)).append(this.turn).append(Scene.getText(27)).toString(), 4, this.mapRows * TILE + 4, 20);
        // Soft key bar from viewHeight down, with confirm on the left half and back on the right.
        this.drawSoftKey(g, confirmKey, 0, this.viewHeight);
        this.drawSoftKey(g, backKey, 1, this.viewHeight);
    }

    /**
     * Each sprite draws at its own position, since the origin passed is 0, 0.
     */
    private void drawSprites(Graphics g) {
        for (int i = 0; i < this.sprites.size(); i++) {
            ((Sprite2) this.sprites.elementAt(i)).drawSprite(g, 0, 0);
        }
    }

    /**
     * Clears the screen and, while a battle is on, draws its map and units under the panels.
     */
    public void paintBackground(Graphics g) {
        // Clears the screen; when no battle is on, it stops there.
        g.setColor(0);
        g.fillRect(0, 0, this.sceneWidth, this.sceneHeight);
        if (this.terrain == null) {
            return;
        }
        for (int col = 0; col < this.mapCols; col++) {
            for (int row = 0; row < this.mapRows; row++) {
                int code = this.terrain[col][row];
                // Castle and town codes move two frames on for each pair: code 8 gives 10 + 2 * 1
                // = 12, and code 9 gives 11 + 2 = 13.
                int tile = tileFrames[code];
                if (code >= tileThreshold) {
                    tile += 2 * ((code - tileThreshold) / 2);
                }
                this.tiles[tile].drawSprite(g, col * TILE, row * TILE);
            }
        }
        // Units are drawn after every tile so they cover the terrain, and each gets its acted
        // flag.
        for (int i = 0; i < this.units.size(); i++) {
            Unit unit = (Unit) this.units.elementAt(i);
            unit.draw(g, unit.col * TILE, unit.row * TILE, unit.acted);
        }
    }

    /**
     * The label of a soft key on its half of the bar below the view.
     */
    public void drawSoftKey(Graphics g, int key, int side, int y) {
        g.setColor(2370117);
        // Side 0 fills the left half starting at x 0; side 1 fills the right half starting at
        // sceneWidth / 2. The bar runs from y to the bottom of the scene.
        g.fillRect(side * this.sceneWidth / 2, y, this.sceneWidth / 2, this.sceneHeight - y);
        g.setFont(GameCanvas.plainFont);
        g.setColor(16777215);
        // Text 6 labels the confirm key and text 7 any other key. Anchors 36 and 40 are BOTTOM |
        // LEFT and BOTTOM | RIGHT, each 2 pixels from the screen edge.
        String label = Scene.getText(key == confirmKey ? 6 : 7);
        if (side == 0) {
            g.drawString(label, 2, this.sceneHeight, 36);
        } else {
            g.drawString(label, this.sceneWidth - 2, this.sceneHeight, 40);
        }
    }

    /**
     * Each channel moves from the first colour toward the second by part out of whole.
     */
    public static int blendColor(int from, int to, int part, int whole) {
        // part is clamped to whole but not from below, and whole must not be 0.
        if (part > whole) {
            part = whole;
        }
        int color = 0;
        // Covers the three low bytes only; any top byte of the inputs is dropped. Integer division
        // truncates: a channel moving from 200 to 0 with part 1 of 3 gives 200 + (-200) / 3 = 134.
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 255;
            int b = to >> shift & 255;
            color |= a + (b - a) * part / whole << shift;
        }
        return color;
    }

    /**
     * Fills the given rectangle with one fixed colour.
     */
    public static void drawMapBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(1056816);
        g.fillRect(x, y, w, h);
    }

    /**
     * Covers the area with colour, from startAlpha at step 0 to opaque at the last step.
     */
    public static void drawFade(Graphics g, int color, int step, int steps, int startAlpha, int x, int y, int w, int h) {
        // Example: startAlpha 64 at step 2 of 4 gives 64 + 191 * 2 / 4 = 159. steps must not be 0.
        // color should hold only its 24 colour bits, since anything above them would merge into
        // the alpha.
        int alpha = startAlpha + (255 - startAlpha) * step / steps;
        // A fresh w * h pixel buffer is built on each call, and drawRGB blends it because
        // processAlpha is true.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = alpha << 24 | color;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }
}
