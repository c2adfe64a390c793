/*
 * Builds, animates and draws the game's dialog panels: message boxes, scrolling text and selection
 * lists, a unit shop carousel, unit stat cards, hero and city selection screens, a scrollable tile
 * map, icon menus and a paged container of child panels. A panel is made with a kind and border
 * flags, and one of the init methods then sizes it, often overwriting kind. Each frame, update()
 * reads keys through Scene.manager, moves selection, scroll and animation state, and reports
 * choices to the shared static game through onDialogAction with an action code: 0 confirm, 1 back,
 * 2 and 3 selection moves. paint() redraws only while dirty is set. Flag bits 1, 2, 4 and 8 remove
 * the top, bottom, left and right borders, which otherwise take 5, 5, 8 and 8 pixels of inner
 * space.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel extends Scene {
    /**
     * Panels use 2-pixel spacing units on screens taller than 143 pixels and 1-pixel units
     * otherwise. The value is fixed once, when the class loads.
     */
    public static final int SCALE = GameCanvas.screenHeight > 143 ? 2 : 1;
    /**
     * Padding derived from SCALE: 5 pixels on tall screens, 3 on short ones.
     */
    public static final int PADDING = SCALE * 2 + 1;
    /**
     * Shared by every panel. Kind 6 cycles it from 0 to 10, one step per update.
     */
    private static int blinkTick = 0;
    /**
     * Selects both input handling and layout. The init methods overwrite it: layoutLines sets 10,
     * then initFromText sets 7 and initSelectList sets 11; initMenu sets 13, initTextList 14 and
     * initGrid 8.
     */
    public byte kind;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Index 0 enables the confirm soft key and index 1 the back soft key. They gate key handling
     * in updateInput and the labels drawn at the end of paintContent.
     */
    public boolean[] softKeyEnabled = new boolean[]{false, false};
    /**
     * Number of updates between flashFrame toggles. A full blink cycle therefore lasts twice this
     * many updates.
     */
    public short frameDelay = 3;
    /**
     * Counts updates up to frameDelay, then resets to 0.
     */
    public int flashCounter;
    /**
     * Alternates between 0 and 2. Kind 15 uses it as a pixel bob for its page arrows, and kind 8
     * shows its markers and arrows only while it is 0.
     */
    public int flashFrame;
    /**
     * Shared game state for all panels. It must be assigned before any kind or init method that
     * reads it, such as kinds 2, 3, 5, 6, 9 and 15.
     */
    public static Game game;
    public int flags;
    /**
     * Number of entries in lines or units. In kind 0 it is instead the chosen button, from 0 to 5.
     */
    public int count;
    /**
     * Panel painted before this one and marked dirty on reset, so it shows beneath this panel.
     */
    public DialogPanel subPanel;
    /**
     * Child panels of a kind-15 container, filled by addChild.
     */
    public Vector children;
    /**
     * Index of the focused child in a kind-15 container. At -1 the arrow keys change no focus.
     */
    public int focusIndex = -1;
    /**
     * Scene that Scene.manager switches to when the back key is pressed or the countdown runs out.
     */
    public Scene attachedView;
    /**
     * Enables the flashFrame blink in updateInput.
     */
    public boolean animated = true;
    /**
     * 0 slides in, 2 takes input, 1 becomes 3 on the next update, and 3 stops both update and
     * paint.
     */
    public byte state = 2;
    public boolean needsScroll = false;
    /**
     * Line spacing minus font baseline, used as the gap that centres text within a row.
     * halfContent holds half of it.
     */
    public int contentHeight;
    public int halfContent;
    /**
     * Fade weight out of 5, passed to Game.blendColor against the fill colour. reset sets it to 4
     * and each update lowers it by 1 unless a kind-10 countdown is running.
     */
    public int highlight;
    /**
     * Despite its name, a pixel offset. A scroll sets it to plus or minus one row pitch and the
     * update decays it to 0; paint shifts rows by it, so the list glides into place.
     */
    public int scrollSpeed;
    public String[] lines;
    /**
     * Wrapped title lines drawn above the list, with a divider under them.
     */
    public String[] subLines;
    public int visibleCount;
    /**
     * Index of the first visible line or item. In kind 3 it wraps modulo count.
     */
    public int scrollOffset;
    public int lineColor = 13553358;
    public Sprite[] icons;
    public int destX;
    public int destY;
    /**
     * Pitch of one row or item. For text it is the font line spacing; kind 3 uses the slot width
     * it computes, and kind 13 uses the icon pitch.
     */
    public int lineHeight;
    public Font font = GameCanvas.plainFont;
    public int selected;
    public boolean dirty = false;
    /**
     * When set and this panel is the current scene, paintContent first repaints the game
     * background. Each paint clears it, so only the paint after reset does this.
     */
    public boolean focused = false;
    public Unit[] units;
    /**
     * Frame of game.speakerIcons drawn at the left of kind-7 text. -1 means no icon and no left
     * margin.
     */
    public byte iconIndex = -1;
    public int leftMargin;
    /**
     * -1 disables the timer. Otherwise each update subtracts 50, and once it is at or below zero
     * the kinds 7, 10 and 11 switch to attachedView. For example, 500 expires after 10 updates.
     */
    public int countdown = -1;
    /**
     * Counts the halving steps of a kind-13 slide; the slide snaps into place at 2.
     */
    public int fadeStep;
    public Unit unit;
    public boolean active = true;
    /**
     * Spare space between the border and the rows. Kind 3 uses it horizontally, to centre the item
     * strip.
     */
    public int padTop;
    public Sprite2[] buttons;
    public Sprite background;
    public Sprite2 buttonA;
    public Sprite2 overlaySprite;
    public Sprite2 buttonB;
    public Sprite portraitA;
    public Sprite portraitB;
    private int portraitW;
    private int portraitH;
    private Sprite backdrop;
    private Sprite cityIcons;
    private int flashTicks;
    /**
     * Cycles 0 to 5 in kind 9. The next city icon is drawn only at phase 0, so it blinks.
     */
    private int cityPhase;
    /**
     * Set by confirm in kind 9. The screen then fades over 16 ticks before the choice is reported.
     */
    private boolean cityLit;
    /**
     * Marks kinds 3 and 14 and any other panel a caller flags. stepFocus lets only such children
     * take focus.
     */
    public boolean isList;
    /**
     * In a kind-15 container, sends input to every child at once and turns off focus movement.
     */
    public boolean selectAll;
    /**
     * Horizontal scroll position of the kind-8 map, counted in the first index of grid. gridCol is
     * the vertical position, counted in the second index.
     */
    public int gridRow;
    public int gridCol;
    public int gridViewRows;
    public int gridViewCols;
    /**
     * Tile codes indexed as grid[x][y]. The first index runs across the screen and the second runs
     * down it.
     */
    public byte[][] grid;
    public Vector events;
    public int gridRows;
    public int gridCols;
    public int borderColor = 2370117;
    public int fillColor = 2370117;
    public Sprite overlayImage;
    public int stepIndex;
    /**
     * One past the highest page index that addChild had to shorten. While stepIndex is below it,
     * paint shows a down arrow for more pages.
     */
    public int maxStep;
    /**
     * Usable heights of at most five pages in a kind-15 container. addChild lowers a page's height
     * when a child crosses its bottom edge.
     */
    public int[] stepHeights;
    public int baseHeight;
    /**
     * When 0 or more, list text is left-anchored at this x instead of centred. initSelectList sets
     * it.
     */
    public int textIndent = -1;
    public short[] angles;
    public int rotation;
    public int radialB;
    public int radialA;
    public int radialC;
    public int halfAngle;
    public int angleStep;
    public int auxValue;
    /**
     * Kind-0 slide offset. Each update halves it toward 0, and updateButtons runs when it reaches
     * 0.
     */
    public int slideOffset;
    public int itemHeight;
    public int radialR;
    public byte layoutMode;
    public Sprite2 wheel;
    /**
     * True fills the panel with a solid colour; false draws a translucent wash, through
     * drawPanelFrameAt.
     */
    public boolean useBackdrop;

    /**
     * Sets the size and input defaults for the given kind. Kinds 2, 3, 5, 6 and 9 read game, so
     * the static field must be set first, and every path ends with dirty set so the first paint
     * draws the panel.
     */
    public DialogPanel(byte kind, int flags) {
        this.kind = kind;
        this.flags = flags;
        switch (kind) {
            case 0:
            case 11:
                this.softKeyEnabled[0] = true;
                this.softKeyEnabled[1] = true;
                break;
            case 2:
                this.animated = false;
                // Card height: a fixed block for the unit row and separators, plus two small-slot
                // rows for the stat grid below it.
                this.height = 30 + 3 * SCALE + PADDING + game.smallSlot.height * 2;
                this.width = game.viewWidth;
                break;
            case 3:
                this.wheel = game.largeSlot;
                this.animated = false;
                this.isList = true;
                // Kind 3 is a horizontal carousel of the current player's units, with wheel
                // pointing at the large slot sprite.
                this.contentHeight = GameCanvas.plainLineSpacing - GameCanvas.plainBaseline;
                this.width = game.viewWidth;
                this.height = game.largeSlot.height + PADDING;
                if ((flags & 2) == 0) {
                    this.height += 5;
                }
                this.units = Unit.forPlayer(game.currentPlayer);
                this.count = this.units.length;
                // Space left for items between the two side arrows, less 8 pixels for each side
                // border that flags keep. For example, a view width of 240 with 10-pixel arrows
                // and flags 0 leaves 240 - 20 - 16 = 204.
                int viewW = this.width - game.leftRightArrows.width * 2;
                if ((flags & 4) == 0) {
                    viewW -= 8;
                }
                if ((flags & 8) == 0) {
                    viewW -= 8;
                }
                // Items that fit at slot width plus 3. With the example above and a 30-pixel slot
                // that is 204 / 33 = 6, but never more than the number of units.
                this.visibleCount = viewW / (game.largeSlot.width + 3);
                if (this.visibleCount > this.count) {
                    this.visibleCount = this.count;
                }
                // Spreads the strip evenly across the space. With 4 units, the pitch is 204 / 4 =
                // 51 and padTop is 0. The player needs at least one unit, because visibleCount is
                // the divisor here.
                this.lineHeight = viewW / this.visibleCount;
                // Centres the strip. It takes up the remainder left by the integer division of the
                // pitch.
                this.padTop = (viewW - this.lineHeight * this.visibleCount) / 2;
                this.state = 2;
                break;
            case 5:
                this.animated = false;
                this.height = 30 + 3 * SCALE + PADDING + game.smallSlot.height * 2;
                this.height += PADDING + GameCanvas.plainBaseline;
                // Unit under the map cursor. The kind-5 card shows its stats, and selected holds
                // its type.
                this.unit = game.unitAt(game.cursorX, game.cursorY, (byte) 0);
                this.selected = this.unit.type;
                this.width = game.viewWidth;
                break;
            case 6:
                this.animated = false;
                try {
                    this.portraitA = new Sprite("portraits0", true);
                    this.portraitB = new Sprite("portraits3", true);
                } catch (Exception e) {
                }
                this.height = game.sceneHeight;
                this.width = game.sceneWidth;
                this.softKeyEnabled[0] = true;
                this.state = 2;
                // Each time the screen opens, the choice starts on the first hero.
                game.heroChoice = 0;
                // Each portrait box is three portraits wide and 8 pixels taller than one portrait.
                this.portraitW = this.portraitA.width * 3;
                this.portraitH = this.portraitA.height + 8;
                break;
            case 8:
                this.frameDelay = 8;
                this.softKeyEnabled[0] = true;
                break;
            case 9:
                if (this.cityIcons == null) {
                    try {
                        this.cityIcons = new Sprite("city", true);
                    } catch (Exception e) {
                    }
                }
                // Full-scene map with conquered cities. cityPhase drives the blinking of the next
                // city.
                this.backdrop = game.cityMap;
                this.cityPhase = 0;
                this.height = game.sceneHeight;
                this.width = game.sceneWidth;
                this.cityLit = false;
                this.flashTicks = 0;
                this.softKeyEnabled[0] = true;
                this.state = 2;
                break;
            case 15:
                // First-page height. addChild gives every later page this height minus the page
                // header.
                this.baseHeight = game.viewHeight - game.pageHeader.height;
                this.animated = true;
                break;
            default:
                break;
        }
        this.dirty = true;
    }

    /**
     * Forces a complete repaint with a fade-in. It clears the slide, sets highlight to 4, and
     * marks this panel, its sub-panel and the game for redraw.
     */
    public final void reset() {
        this.slideOffset = 0;
        this.highlight = 4;
        this.dirty = true;
        this.focused = true;
        if (game != null) {
            game.refresh();
        }
        if (this.subPanel != null) {
            this.subPanel.dirty = true;
        }
        // Only kind-15 containers go on to reset their children. Children must already have been
        // added, because children is read without a null check.
        if (this.kind != 15) {
            return;
        }
        for (int i = 0; i < this.children.size(); i++) {
            DialogPanel child = (DialogPanel) this.children.elementAt(i);
            child.reset();
            // Clears the focus flag that the child's own reset set, so only the container repaints
            // the game background.
            child.focused = false;
        }
    }

    public final void setSoftKey(byte keyIndex, boolean enable) {
        this.softKeyEnabled[keyIndex] = enable;
    }

    /**
     * Sets the scene to return to, and enables the back soft key exactly when one is given.
     */
    public final void setAttached(Scene scene) {
        this.attachedView = scene;
        this.softKeyEnabled[1] = scene != null;
    }

    /**
     * Makes a kind-10 text panel the full view width, with height -1 so layoutLines sizes it to
     * the text. It is kept as subPanel and drawn under this one.
     */
    public final DialogPanel openSubPanel(String text) {
        this.subPanel = new DialogPanel((byte) 10, 0);
        this.subPanel.setText(null, text, game.viewWidth, -1);
        return this.subPanel;
    }

    /**
     * Positions a child with setPosition's anchor bits and records it. On first use it creates the
     * five page heights: page 0 uses baseHeight and later pages lose the header height.
     */
    public final void addChild(DialogPanel panel, int x, int y, int align) {
        if (this.children == null) {
            this.children = new Vector();
        }
        if (this.stepHeights == null) {
            this.stepHeights = new int[5];
            for (int i = 0; i < 5; i++) {
                this.stepHeights[i] = this.baseHeight;
                if (i > 0) {
                    this.stepHeights[i] -= game.pageHeader.height;
                }
            }
        }
        // The child's destY is measured from the top of page 0, across all pages.
        panel.setPosition(x, y, align);
        int startY = panel.destY;
        // find the page the child starts on; a child crossing the page end shortens that page
        for (int i = 0; i < 5; i++) {
            // Example with pages 280 and 260: a child at y 300 skips page 0, leaving 20, and fits
            // page 1. A child at y 250 and height 50 crosses 280, so page 0 is cut to 250 and
            // maxStep becomes 1.
            if (startY >= this.stepHeights[i]) {
                startY -= this.stepHeights[i];
                continue;
            }
            if (startY + panel.height > this.stepHeights[i]) {
                this.stepHeights[i] = startY;
                if (i + 1 > this.maxStep) {
                    this.maxStep = i + 1;
                }
            }
            break;
        }
        // Children neither handle confirm or back nor label soft keys. The container reports
        // confirm with the focused child's index.
        panel.setSoftKey((byte) 0, false);
        panel.setSoftKey((byte) 1, false);
        this.children.addElement(panel);
    }

    /**
     * Turns the panel into a bordered-less, scrollable tile map of grid. Outer size is the cell
     * count times the tile size plus 8, which leaves a 4-pixel margin on each side where the first
     * cell is drawn.
     */
    public final void initGrid(int maxWidth, int maxHeight, byte[][] grid, Vector events) {
        this.flags = 15;
        this.grid = grid;
        this.events = events;
        this.frameDelay = 8;
        this.softKeyEnabled[0] = true;
        this.animated = true;
        this.gridRows = this.grid.length;
        this.gridCols = this.grid[0].length;
        this.width = this.gridRows * game.tiles[0].width + 8;
        this.height = this.gridCols * game.tiles[0].height + 8;
        // Too wide: shows only the whole columns that fit. For example, 20 columns of 16 pixels
        // against maxWidth 240 shows (240 - 8) / 16 = 14 columns, and width becomes 232.
        if (this.width > maxWidth) {
            int cellW = game.tiles[0].width;
            this.gridViewRows = (maxWidth - 8) / cellW;
            this.width = cellW * this.gridViewRows + 8;
        } else {
            this.gridViewRows = this.gridRows;
        }
        if (this.height > maxHeight) {
            int cellH = game.tiles[0].height;
            this.gridViewCols = (maxHeight - 8) / cellH;
            this.height = cellH * this.gridViewCols + 8;
        } else {
            this.gridViewCols = this.gridCols;
        }
        this.kind = 8;
    }

    /**
     * The align bits match the MIDP Graphics anchors: 1 is HCENTER, 8 is RIGHT, 2 is VCENTER and
     * 32 is BOTTOM; anything else anchors top-left. For example, x 120, width 100 and align 1
     * gives destX 70.
     */
    public final void setPosition(int x, int y, int align) {
        this.destX = x;
        this.destY = y;
        if ((align & 1) != 0) {
            this.destX -= this.width >> 1;
        } else if ((align & 8) != 0) {
            this.destX -= this.width;
        }
        if ((align & 2) != 0) {
            this.destY -= this.height >> 1;
        } else if ((align & 32) != 0) {
            this.destY -= this.height;
        }
        // The current position jumps straight to the destination. A slide-in happens only if a
        // caller moves x away afterwards and sets state 0.
        this.x = this.destX;
        this.y = this.destY;
    }

    /**
     * Builds a kind-7 message, optionally with a speaker icon at the left. The text is wrapped 16
     * pixels narrower than the panel, for the two side borders.
     */
    public final void initFromText(String text, int width, int height, byte iconIdx) {
        this.iconIndex = iconIdx;
        // Without an icon, flags 14 leave only the top border. With one, the icon's width becomes
        // the left margin and the flags stay as given.
        if (this.iconIndex == -1) {
            this.flags = 14;
        } else {
            this.leftMargin = game.speakerIcons.width;
        }
        this.lines = Scene.wrapText(text, width - this.leftMargin - 16, GameCanvas.plainFont);
        layoutLines(null, this.lines, width, height);
        // Kind 7 pages through its text with the down or back key instead of a scroll bar, so the
        // bar is turned off.
        this.needsScroll = false;
        this.kind = 7;
    }

    /**
     * Shared layout for text panels. It resets selection and scrolling, works out how many rows
     * fit, and with height below 0 shrinks the panel to fit them.
     */
    private void layoutLines(String title, String[] lines, int width, int height) {
        this.animated = false;
        this.width = width;
        this.height = height;
        this.count = lines.length;
        this.selected = 0;
        this.scrollOffset = 0;
        this.scrollSpeed = 0;
        this.needsScroll = false;
        int wrapW = width - this.leftMargin - 16;
        if (title != null) {
            this.subLines = Scene.wrapText(title, wrapW, GameCanvas.plainFont);
        }
        this.lines = lines;
        this.lineHeight = GameCanvas.plainLineSpacing;
        this.contentHeight = GameCanvas.plainLineSpacing - GameCanvas.plainBaseline;
        this.halfContent = this.contentHeight / 2;
        // A height of 0 or less counts rows against the full scene height.
        int availH = height <= 0 ? this.sceneHeight : height;
        if ((this.flags & 1) == 0) {
            availH -= 5;
        }
        if ((this.flags & 2) == 0) {
            availH -= 5;
        }
        if (title != null) {
            availH -= this.subLines.length * this.lineHeight;
        }
        // Example: scene 320, flags 0 and no title give 310, so (310 - 2) / 16 = 19 rows. Five
        // lines cap this at 5. With height 100 and 10 lines, availH is 90, 5 rows fit, and
        // scrolling is needed.
        this.visibleCount = (availH - 2) / this.lineHeight;
        if (this.visibleCount > this.lines.length) {
            this.visibleCount = this.lines.length;
        } else if (this.visibleCount < this.lines.length) {
            this.needsScroll = true;
        }
        // Auto height: the title rows plus the visible rows, plus the borders and 2 pixels. For 5
        // lines of 16 pixels with flags 0 this is 80 + 10 + 2 = 92.
        if (height < 0) {
            this.height = 0;
            if (this.subLines != null) {
                this.height = this.subLines.length * this.lineHeight;
            }
            this.height += this.visibleCount * this.lineHeight;
            if ((this.flags & 1) == 0) {
                this.height += 5;
            }
            if ((this.flags & 2) == 0) {
                this.height += 5;
            }
            this.height += 2;
            this.padTop = 1;
        } else {
            // Fixed height: the rows are centred vertically. In the 100-pixel example padTop is
            // (90 - 80) / 2 = 5.
            this.padTop = (availH - this.visibleCount * this.lineHeight) / 2;
        }
        // Always sets kind 10 and state 2. Callers that want another kind overwrite it afterwards.
        this.kind = 10;
        this.state = 2;
    }

    /**
     * Wraps text to the inner width and lays it out. If that layout needs a scroll bar, it wraps
     * again narrower by the arrow width and repeats the layout, which can add lines.
     */
    public final void setText(String title, String text, int width, int height) {
        int wrapW = width - this.leftMargin;
        if ((this.flags & 4) == 0) {
            wrapW -= 8;
        }
        if ((this.flags & 8) == 0) {
            wrapW -= 8;
        }
        this.lines = Scene.wrapText(text, wrapW, GameCanvas.plainFont);
        layoutLines(title, this.lines, width, height);
        if (this.needsScroll) {
            // rewrap leaving room for the scroll bar
            this.lines = Scene.wrapText(text, wrapW - game.upDownArrows.width, GameCanvas.plainFont);
            layoutLines(title, this.lines, width, height);
        }
    }

    /**
     * Makes the two animated sprites used by kinds 0 and the radial layout, both visible.
     */
    private void initButtons() {
        this.buttonA = new Sprite2(game.menuItemsSprite);
        this.buttonB = new Sprite2(game.menuAnimSprite);
        this.buttonB.visible = true;
        this.buttonA.visible = true;
    }

    /**
     * Places each entry of buttons at a random point inside the wheel sprite's area, on a random
     * frame. buttons and wheel must both be set.
     */
    private void updateButtons() {
        for (int i = 0; i < this.buttons.length; i++) {
            this.buttons[i].visible = true;
            this.buttons[i].setPosition(GameCanvas.randomBelow(this.wheel.width), GameCanvas.randomBelow(this.wheel.height));
            this.buttons[i].setFrame(GameCanvas.randomBelow(this.buttons[i].getFrameCount()));
        }
    }

    /**
     * Builds kind 13, a one-slot-high bar of icons with the selected label. Example: a widest
     * label of 60, 4 items, a 24-pixel slot and a gap of 4 give pitch 28 and width 60 + 112 + 32 =
     * 204, capped at the scene width.
     */
    public final void initMenu(String[] itemLabels, Sprite[] icons, int x, int y, int align) {
        this.flags = 15;
        this.lines = itemLabels;
        this.icons = icons;
        this.count = this.lines.length;
        this.width = 0;
        for (int i = 0; i < this.count; i++) {
            int w = GameCanvas.plainFont.stringWidth(this.lines[i]);
            if (w > this.width) {
                this.width = w;
            }
        }
        this.contentHeight = GameCanvas.plainLineSpacing - GameCanvas.plainBaseline;
        this.halfContent = this.contentHeight / 2;
        this.itemHeight = game.smallSlot.width;
        this.lineHeight = this.itemHeight + this.contentHeight;
        this.width += this.count * this.lineHeight;
        this.width += 32;
        if (this.width > sceneWidth) {
            this.width = sceneWidth;
        }
        this.height = this.itemHeight;
        setPosition(x, y, align);
        // state 2 means no slide. The halving slide in updateInput runs only if a caller sets
        // state 0 later.
        this.kind = 13;
        this.state = 2;
    }

    /**
     * Builds kind 14, which shows one line at a time between left and right arrows. It is wide
     * enough for the longest line plus the arrows and 16 pixels, but never narrower than the width
     * asked for.
     */
    public final void initTextList(String[] lines, int width, int height) {
        this.lines = lines;
        this.count = this.lines.length;
        this.isList = true;
        this.animated = false;
        this.height = height;
        int maxW = 0;
        for (int i = 0; i < this.lines.length; i++) {
            int w = GameCanvas.plainFont.stringWidth(this.lines[i]);
            if (w > maxW) {
                maxW = w;
            }
        }
        this.width = maxW + 16 + game.leftRightArrows.width * 2;
        if (this.width < width) {
            this.width = width;
        }
        // A negative height asks for one text line, or the arrow height if that is taller, plus
        // the kept borders.
        if (this.height < 0) {
            this.height = GameCanvas.plainLineSpacing;
            if (game.leftRightArrows.height > this.height) {
                this.height = game.leftRightArrows.height;
            }
            if ((this.flags & 1) == 0) {
                this.height += 5;
            }
            if ((this.flags & 2) == 0) {
                this.height += 5;
            }
        }
        this.kind = 14;
        this.state = 2;
    }

    /**
     * Builds kind 11, a scrolling list with a highlighted selection, and anchors it with
     * setPosition after its final size is known.
     */
    public final void initSelectList(String[] lines, int x, int y, int width, int height, int align, int textAlign) {
        this.lines = lines;
        this.count = this.lines.length;
        this.contentHeight = GameCanvas.plainLineSpacing - GameCanvas.plainBaseline;
        this.lineHeight = GameCanvas.plainLineSpacing;
        int maxW = 0;
        for (int i = 0; i < this.lines.length; i++) {
            int w = GameCanvas.plainFont.stringWidth(this.lines[i]);
            if (w > maxW) {
                maxW = w;
            }
        }
        // The longest line plus 20 pixels, capped at the scene width.
        this.width = maxW + 4 + 16;
        if (this.width > sceneWidth) {
            this.width = sceneWidth;
        } else if (this.width < width) {
            // Widening to the requested width with textAlign 4 (MIDP LEFT) left-anchors the text
            // at half the extra width. For example, 80 widened to 140 gives textIndent 30.
            if (textAlign == 4) {
                this.textIndent = (width - this.width) / 2;
            }
            this.width = width;
        }
        // Every line plus spacing and 16 pixels, cut to the height asked for. layoutLines then
        // decides whether the cut needs scrolling.
        this.height = (this.lineHeight * this.lines.length) + this.contentHeight + 16;
        if (this.height > height) {
            this.height = height;
        }
        layoutLines(null, this.lines, this.width, this.height);
        // The scroll bar gets its own extra width rather than taking text space, unless the panel
        // already spans the scene.
        if (this.width < sceneWidth && this.needsScroll) {
            this.width += game.upDownArrows.width;
        }
        this.kind = 11;
        setPosition(x, y, align);
    }

    /**
     * Loads the kind-0 background, printing any load error, and prepares the animated sprites.
     * kind is not changed here.
     */
    public final void initLogo(String[] lines, int width, int height) {
        try {
            this.background = new Sprite("logobg", true);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        this.lines = lines;
        this.flags = 15;
        initButtons();
        this.width = width;
        this.height = height;
    }

    /**
     * Lays items on a circle. angleStep splits 360 degrees evenly, so 5 items sit 72 degrees apart
     * with halfAngle 36. Layout 1 uses the large slot and layout 2 the small one.
     */
    public final void initRadial(String[] itemLabels, Sprite[] sprites, int x, int y, int height, int align, byte radialKind) {
        this.layoutMode = radialKind;
        this.lines = itemLabels;
        this.icons = sprites;
        this.count = this.lines.length;
        if (this.layoutMode == 1) {
            this.wheel = game.largeSlot;
        } else if (this.layoutMode == 2) {
            this.wheel = game.smallSlot;
            // The small-slot layout always has at least four positions. The added label entries
            // are null.
            if (this.count < 4) {
                String[] padded = new String[4];
                System.arraycopy(this.lines, 0, padded, 0, this.count);
                this.lines = padded;
                this.count = 4;
            }
        }
        this.contentHeight = GameCanvas.plainLineSpacing - GameCanvas.plainBaseline;
        this.flags = 15;
        this.itemHeight = this.wheel.width;
        this.radialR = this.itemHeight >> 1;
        initButtons();
        this.angles = new short[this.count];
        this.angleStep = 360 / this.count;
        this.halfAngle = this.angleStep / 2;
        this.radialC = this.halfAngle;
        for (int i = 0; i < this.count; i++) {
            this.angles[i] = (short) (this.angleStep * i);
        }
        // One item sits at the centre. With auto height, radialB is the slot width shifted left 10
        // and divided by twice Scene.sin(45), radialA adds half a slot, and the height fits that
        // diameter plus a text line.
        if (this.count == 1) {
            this.radialB = 0;
        } else if (height <= 0) {
            this.radialB = (this.wheel.width << 10) / (2 * Scene.sin(45));
            this.radialA = this.radialB + this.wheel.width / 2;
            height = this.radialA * 2 + GameCanvas.plainLineSpacing + 2;
        } else {
            int maxRadius = (this.wheel.width << 10) / Scene.sin(this.halfAngle) + this.wheel.height / 2;
            this.radialA = (height - GameCanvas.plainLineSpacing) / 2 - 2;
            if (this.radialA > maxRadius) {
                this.radialA = maxRadius;
            }
            this.radialB = this.radialA - this.wheel.height / 2;
        }
        this.rotation = 0;
        this.width = this.radialA * 2;
        this.height = height;
        // Radial panels start in state 0 and run the slide step before taking input.
        this.state = 0;
        setPosition(x, y, align);
    }

    /**
     * Returns the next child index with isList set, moving by dir and wrapping at both ends. At
     * least one child must have isList set, or the loop never ends.
     */
    private int stepFocus(int dir) {
        int start = this.focusIndex;
        int index = start;
        int size = this.children.size();
        // wrap around, skipping children that can't take focus
        do {
            index += dir;
            if (index < 0) {
                index = size - 1;
            } else if (index >= this.children.size()) {
                // With no focus yet, stepping forward past the last child returns -1 instead of
                // wrapping.
                if (start < 0) {
                    return -1;
                }
                index = 0;
            }
        } while (!((DialogPanel) this.children.elementAt(index)).isList);
        return index;
    }

    public final void update() throws Exception {
        updateInput(true);
    }

    /**
     * One frame of behaviour, in this order: the highlight fade, key handling for the kind, the
     * back key, the blink timer, then the state step. Inactive children skip the key handling but
     * keep animating.
     */
    private void updateInput(boolean active) throws Exception {
        if (this.state == 3) {
            return;
        }
        // While a kind-10 countdown is in its last 250 units, highlight rises each update, so the
        // text blends further toward the fill colour until the panel leaves.
        if (this.kind == 10 && this.countdown > 0 && this.countdown <= 250) {
            this.highlight++;
            this.dirty = true;
        } else if (this.highlight > 0) {
            this.highlight--;
            this.dirty = true;
        }
        if (active && this.state == 2) {
            int action = 0;
            // Either Game.confirmKey or key code 16 counts as confirm. Both are released so one
            // press fires once.
            if (this.softKeyEnabled[0] && (Scene.manager.isKeyPressed(Game.confirmKey) || Scene.manager.isKeyPressed(16))) {
                action = 1;
                Scene.manager.releaseKey(Game.confirmKey);
                Scene.manager.releaseKey(16);
            }
            if (this.kind == 0) {
                this.buttonB.update();
                this.dirty = true;
            }
            switch (this.kind) {
                case 0:
                    this.dirty = true;
                    // The six kind-0 choices wrap: key 4 steps back from 0 to 5 and key 8 steps
                    // forward from 5 to 0.
                    if (Scene.manager.isKeyPressed(4)) {
                        this.count--;
                        if (this.count < 0) {
                            this.count = 5;
                        }
                    } else if (Scene.manager.isKeyPressed(8)) {
                        this.count++;
                        if (this.count >= 6) {
                            this.count = 0;
                        }
                    }
                    // Halves the slide toward 0. From -20: -10, -5, -3, -2, -1, then 0, when the
                    // buttons are scattered again.
                    if (this.slideOffset != 0) {
                        int slideInc = (-this.slideOffset) / 2;
                        if (slideInc == 0) {
                            this.slideOffset = 0;
                        } else {
                            this.slideOffset += slideInc;
                        }
                        if (this.slideOffset == 0) {
                            updateButtons();
                        }
                    }
                    // Reports the chosen index with lines[count], so lines needs at least six
                    // entries.
                    if (action != 0) {
                        game.onDialogAction(this, this.count, this.lines[this.count], (byte) 0);
                        return;
                    }
                    break;
                case 3:
                    // Halves the carousel offset each update. 34 becomes 17, 9, 5, 3, 2, 1, and
                    // then 0.
                    if (this.scrollSpeed != 0) {
                        if (Math.abs(this.scrollSpeed) < 2) {
                            this.scrollSpeed = 0;
                        } else {
                            this.scrollSpeed -= this.scrollSpeed / 2;
                        }
                        this.dirty = true;
                    }
                    if (action != 0) {
                        game.onDialogAction(this, this.selected, this.lines[this.selected], (byte) 0);
                        return;
                    }
                    // The carousel wraps. When selected sits left of scrollOffset because the
                    // window has wrapped, adding count makes the comparisons linear. Example with
                    // 8 units, offset 6 and selected 0: 0 becomes 8, then 7, and 7 % 8 leaves 7.
                    if (Scene.manager.isKeyPressed(4)) {
                        if (this.selected < this.scrollOffset) {
                            this.selected += this.count;
                        }
                        this.selected--;
                        if (this.selected < this.scrollOffset) {
                            if (this.selected < 0) {
                                this.selected += this.count;
                            }
                            this.scrollOffset = this.selected;
                            // A negative offset makes paint draw one extra item on the right, and
                            // the strip glides toward the new window.
                            this.scrollSpeed = -this.lineHeight;
                        }
                        this.selected %= this.count;
                        game.onDialogAction(this, this.selected, null, (byte) 2);
                        this.dirty = true;
                        break;
                    }
                    // Example with 8 units, 4 visible, offset 6 and selected 1: it becomes 9, then
                    // 10, which reaches 6 + 4, so the offset wraps to 7 and selected becomes 2.
                    if (Scene.manager.isKeyPressed(8)) {
                        if (this.selected < this.scrollOffset) {
                            this.selected += this.count;
                        }
                        this.selected++;
                        if (this.selected >= this.scrollOffset + this.visibleCount) {
                            this.scrollSpeed = this.lineHeight;
                            this.scrollOffset = (this.scrollOffset + 1) % this.count;
                        }
                        this.selected %= this.count;
                        game.onDialogAction(this, this.selected, null, (byte) 3);
                        this.dirty = true;
                    }
                    break;
                case 6:
                    this.dirty = true;
                    blinkTick++;
                    if (blinkTick > 10) {
                        blinkTick = 0;
                    }
                    // The second hero can be chosen only once unlocked. Key 1 always lands on 0,
                    // while key 2 toggles between 0 and 1.
                    if (game.heroUnlocked == 1) {
                        if (Scene.manager.isKeyPressed(1)) {
                            game.heroChoice++;
                            if (game.heroChoice > 0) {
                                game.heroChoice = 0;
                            }
                        } else if (Scene.manager.isKeyPressed(2)) {
                            game.heroChoice--;
                            if (game.heroChoice < 0) {
                                game.heroChoice = 1;
                            }
                        }
                    }
                    if (action != 0) {
                        game.onDialogAction(this, game.heroChoice, "", (byte) 0);
                        return;
                    }
                    break;
                case 7:
                case 10:
                case 11:
                    // Any countdown that has reached zero or below, other than -1, switches scenes
                    // on every update until the panel is replaced.
                    if (this.countdown != -1) {
                        if (this.countdown > 0) {
                            this.countdown -= 50;
                        } else {
                            Scene.manager.setCurrent(this.attachedView);
                        }
                    }
                    // Decays the glide linearly by a third of a row plus 1. With 16-pixel rows:
                    // 16, 10, 4, 0.
                    if (this.scrollSpeed > 0) {
                        this.scrollSpeed -= (this.lineHeight / 3) + 1;
                        if (this.scrollSpeed < 0) {
                            this.scrollSpeed = 0;
                        }
                        this.dirty = true;
                    } else if (this.scrollSpeed < 0) {
                        this.scrollSpeed += (this.lineHeight / 3) + 1;
                        if (this.scrollSpeed > 0) {
                            this.scrollSpeed = 0;
                        }
                        this.dirty = true;
                    }
                    // Keys are read only after the glide has stopped, so a scroll never starts in
                    // the middle of another.
                    if (this.scrollSpeed == 0) {
                        if ((this.kind == 11 || this.kind == 10) && action != 0) {
                            game.onDialogAction(this, this.selected, this.lines[this.selected], (byte) 0);
                            return;
                        }
                        // Kind 11 moves its selection up, wrapping to the last item and scrolling
                        // to the end. Plain text only scrolls up while lines are hidden above.
                        if (this.kind != 7 && Scene.manager.isKeyPressed(1)) {
                            if (this.kind == 11) {
                                this.selected--;
                                if (this.selected < 0) {
                                    this.selected = this.count - 1;
                                    this.scrollOffset = this.count - this.visibleCount;
                                    if (this.kind == 3) {
                                        this.scrollOffset = this.selected;
                                    }
                                } else if (this.selected < this.scrollOffset) {
                                    this.scrollSpeed = -this.lineHeight;
                                    this.scrollOffset--;
                                }
                                game.onDialogAction(this, this.selected, null, (byte) 2);
                                this.dirty = true;
                            } else if (this.scrollOffset > 0) {
                                this.scrollSpeed = -this.lineHeight;
                                this.scrollOffset--;
                                this.dirty = true;
                            }
                            // Clears every key, so the down check below sees nothing in the same
                            // frame.
                            Scene.manager.clearKeys();
                        }
                        // Kind 7 also accepts the back key to advance. On the last page it reports
                        // action 0 instead, which closes the message.
                        if (Scene.manager.isKeyPressed(2) || (this.kind == 7 && Scene.manager.isKeyPressed(Game.backKey))) {
                            if (this.kind == 11) {
                                this.selected++;
                                if (this.selected >= this.count) {
                                    this.selected = 0;
                                    this.scrollOffset = 0;
                                } else if (this.selected >= this.scrollOffset + this.visibleCount) {
                                    this.scrollSpeed = this.lineHeight;
                                    this.scrollOffset++;
                                }
                                game.onDialogAction(this, this.selected, null, (byte) 3);
                                this.dirty = true;
                            } else if (this.scrollOffset + this.visibleCount < this.lines.length) {
                                this.scrollSpeed = this.lineHeight;
                                this.scrollOffset++;
                                this.dirty = true;
                            } else if (this.kind == 7) {
                                game.onDialogAction(this, 0, null, (byte) 0);
                                return;
                            }
                            Scene.manager.clearKeys();
                        }
                    }
                    break;
                case 8:
                    // Keys 1 and 2 move the map view up and down one cell and keys 4 and 8 move it
                    // left and right, each stopping at the grid edge.
                    if (Scene.manager.isKeyPressed(1)) {
                        if (this.gridCol > 0) {
                            this.gridCol--;
                            this.dirty = true;
                        }
                    } else if (Scene.manager.isKeyPressed(2) && this.gridCol + this.gridViewCols < this.gridCols) {
                        this.gridCol++;
                        this.dirty = true;
                    }
                    if (Scene.manager.isKeyPressed(4)) {
                        if (this.gridRow > 0) {
                            this.gridRow--;
                            this.dirty = true;
                        }
                        break;
                    }
                    if (Scene.manager.isKeyPressed(8) && this.gridRow + this.gridViewRows < this.gridRows) {
                        this.gridRow++;
                        this.dirty = true;
                    }
                    break;
                case 9:
                    this.dirty = true;
                    // After confirm, 16 ticks of fade run before the choice is reported and the
                    // flag clears.
                    if (this.cityLit) {
                        this.flashTicks++;
                        if (this.flashTicks > 16) {
                            this.cityLit = false;
                            this.flashTicks = 0;
                            game.onDialogAction(this, 0, "", (byte) 0);
                            return;
                        }
                        break;
                    }
                    this.cityPhase = (this.cityPhase + 1) % 6;
                    // Confirm starts the fade and returns, which also skips the back key this
                    // frame.
                    if (action != 0) {
                        this.cityLit = true;
                        return;
                    }
                    break;
                case 13:
                case 14:
                    // Selection wraps at both ends. Only kind 14 reports moves, and both
                    // directions use action 2.
                    if (Scene.manager.isKeyPressed(4)) {
                        this.selected--;
                        if (this.selected < 0) {
                            this.selected = this.count - 1;
                        }
                        if (this.kind == 14) {
                            game.onDialogAction(this, this.selected, null, (byte) 2);
                        }
                        this.dirty = true;
                        break;
                    }
                    if (Scene.manager.isKeyPressed(8)) {
                        this.selected++;
                        if (this.selected >= this.count) {
                            this.selected = 0;
                        }
                        if (this.kind == 14) {
                            game.onDialogAction(this, this.selected, null, (byte) 2);
                        }
                        this.dirty = true;
                        break;
                    }
                    if (action != 0) {
                        game.onDialogAction(this, this.selected, this.lines[this.selected], (byte) 0);
                        return;
                    }
                    break;
                case 15:
                    // Focus moves to the previous or next focusable child. If that child lies on
                    // another page, reset repaints everything and stepIndex follows it.
                    if (!this.selectAll && this.focusIndex >= 0) {
                        if (Scene.manager.isKeyPressed(1)) {
                            ((DialogPanel) this.children.elementAt(this.focusIndex)).dirty = true;
                            this.focusIndex = stepFocus(-1);
                            DialogPanel child = (DialogPanel) this.children.elementAt(this.focusIndex);
                            child.dirty = true;
                            // Finds the child's page with the same walk as addChild. With pages
                            // 250 and 260, a child at y 300 lands on page 1.
                            int childY = child.destY;
                            for (int s = 0; s < 5; s++) {
                                if (childY < this.stepHeights[s]) {
                                    if (this.stepIndex != s) {
                                        reset();
                                        this.stepIndex = s;
                                    }
                                    break;
                                }
                                childY -= this.stepHeights[s];
                            }
                        } else if (Scene.manager.isKeyPressed(2)) {
                            ((DialogPanel) this.children.elementAt(this.focusIndex)).dirty = true;
                            this.focusIndex = stepFocus(1);
                            DialogPanel child = (DialogPanel) this.children.elementAt(this.focusIndex);
                            child.dirty = true;
                            int childY = child.destY;
                            for (int s = 0; s < 5; s++) {
                                if (childY < this.stepHeights[s]) {
                                    if (this.stepIndex != s) {
                                        reset();
                                        this.stepIndex = s;
                                    }
                                    break;
                                }
                                childY -= this.stepHeights[s];
                            }
                        }
                    }
                    // Confirm reports the focused child's index. The container handles this,
                    // because addChild turned off the children's confirm key.
                    if (action != 0) {
                        game.onDialogAction(this, this.focusIndex, "", (byte) 0);
                        return;
                    }
                    // Children receive input only while focused, or all of them do when selectAll
                    // is set. The container is redrawn every update.
                    for (int i = 0; i < this.children.size(); i++) {
                        DialogPanel child = (DialogPanel) this.children.elementAt(i);
                        if (this.selectAll) {
                            child.updateInput(true);
                        } else {
                            child.updateInput(i == this.focusIndex);
                        }
                    }
                    this.dirty = true;
                    break;
                default:
                    break;
            }
            // Back works only while the panel is still idle after the handling above. It returns
            // to attachedView if one is set and reports action 1, with the selected line or with
            // -1 and null.
            if (this.state == 2 && this.softKeyEnabled[1] && Scene.manager.isKeyPressed(Game.backKey)) {
                Scene.manager.releaseKey(Game.backKey);
                Scene.manager.clearKeys();
                if (this.attachedView != null) {
                    Scene.manager.setCurrent(this.attachedView);
                }
                if (this.lines != null) {
                    game.onDialogAction(this, this.selected, this.lines[this.selected], (byte) 1);
                    return;
                }
                game.onDialogAction(this, -1, null, (byte) 1);
                return;
            }
        }
        // Toggles flashFrame every frameDelay updates. With a delay of 8, arrows and markers
        // change every 8 updates.
        if (this.animated) {
            this.flashCounter++;
            if (this.flashCounter >= this.frameDelay) {
                if (this.flashFrame == 0) {
                    this.flashFrame = 2;
                } else {
                    this.flashFrame = 0;
                }
                this.flashCounter = 0;
                this.dirty = true;
            }
        }
        switch (this.state) {
            case 0:
                if (this.kind == 0) {
                    this.state = 2;
                } else if (this.kind == 13) {
                    // Kind 13 halves the distance twice and then snaps to destX.
                    this.x += (this.destX - this.x) / 2;
                    this.fadeStep++;
                    if (this.fadeStep == 2) {
                        this.state = 2;
                        this.x = this.destX;
                    }
                } else {
                    // Moves a quarter of the remaining distance, at least 1 pixel to the right, so
                    // x must start at or left of destX. From 0 toward 20 the steps are 5, 3, 3, 2,
                    // 1 and so on, then 1-pixel steps.
                    int inc = (this.destX - this.x) / 4;
                    if (inc <= 0) {
                        inc = 1;
                    }
                    this.x += inc;
                    if (this.x == this.destX) {
                        this.state = 2;
                    }
                }
                this.dirty = true;
                return;
            // Closing takes one update: state 1 becomes 3, which stops both update and paint.
            case 1:
                this.state = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Fills a rectangle with its four corner pixels left out by drawing two overlapping
     * rectangles. Heights of 2 or less get a plain rectangle.
     */
    public static void fillFrame(Graphics g, int x, int y, int w, int h) {
        if (h <= 2) {
            g.fillRect(x, y, w, h);
            return;
        }
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
    }

    /**
     * Draws the sprite with every pixel's alpha replaced by 30 out of 255, so even transparent
     * pixels show faintly. With no sprite, it draws a block of fallW by fallH in fallColor at the
     * same alpha.
     */
    public void drawFadedSprite(Graphics g, Sprite spr, int x, int y, int fallW, int fallH, int fallColor) {
        if (spr != null) {
            Image img = spr.image;
            int[] pixels = new int[(img.getWidth() * img.getHeight())];
            img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            int alpha = 0x1E;
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (pixels[i] & 0xFFFFFF) | (alpha << 24);
            }
            g.drawRGB(pixels, 0, img.getWidth(), x, y, img.getWidth(), img.getHeight(), true);
            return;
        }
        int[] pixels = new int[(fallW * fallH)];
        int alpha = 0x1E;
        for (int i = 0; i < fallW * fallH; i++) {
            pixels[i] = (alpha << 24) | (fallColor & 0xFFFFFF);
        }
        g.drawRGB(pixels, 0, fallW, x, y, fallW, fallH, true);
    }

    /**
     * Static form of drawFadedSprite with the same output, for callers without a panel.
     */
    public static void drawSpriteFade(Graphics g, Sprite spr, int x, int y, int fallW, int fallH, int fallColor) {
        if (spr != null) {
            Image img = spr.image;
            int[] pixels = new int[(img.getWidth() * img.getHeight())];
            img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            int alpha = 0x1E;
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (pixels[i] & 0xFFFFFF) | (alpha << 24);
            }
            g.drawRGB(pixels, 0, img.getWidth(), x, y, img.getWidth(), img.getHeight(), true);
            return;
        }
        int[] pixels = new int[(fallW * fallH)];
        int alpha = 0x1E;
        for (int i = 0; i < fallW * fallH; i++) {
            pixels[i] = (alpha << 24) | (fallColor & 0xFFFFFF);
        }
        g.drawRGB(pixels, 0, fallW, x, y, fallW, fallH, true);
    }

    public final void paint(Graphics g) {
        paintContent(g, 0, 0, false);
    }

    /**
     * Draws the panel shifted by offX and offY. A kind-15 container uses the shift to place its
     * children on the current page, and highlighted adds the selection fill behind the content.
     */
    private void paintContent(Graphics g, int offX, int offY, boolean highlighted) {
        if (this.state == 3) {
            return;
        }
        // Nothing changed since the last paint, so the previous drawing stays on screen.
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        // Kind 0 always repaints the game background. Other kinds repaint it only on the paint
        // after reset, while they are the current scene.
        if ((Scene.manager.scene == this && this.focused) || this.kind == 0) {
            game.paintBackground(g);
        }
        this.focused = false;
        // The clip is reset before each drawing stage, because the frame and the kind cases narrow
        // it.
        g.setClip(0, 0, sceneWidth, sceneHeight);
        if (this.subPanel != null) {
            this.subPanel.paint(g);
        }
        int drawX = this.x + offX;
        int drawY = this.y + offY;
        // Kind 13 draws its own bar and kind 9 a full-scene backdrop, so neither gets the frame.
        if (this.kind != 13 && this.kind != 9) {
            drawPanelFrameAt(g, drawX, drawY, this.width, this.height, this.flags, this.fillColor, this.borderColor, this.highlight, 5);
            g.setClip(0, 0, sceneWidth, sceneHeight);
        }
        int innerW = this.width;
        int innerH = this.height;
        // Shrinks the drawing area by each border the flags keep, and moves the origin past the
        // top and left ones.
        if ((this.flags & 1) == 0) {
            innerH -= 5;
            drawY += 5;
        }
        if ((this.flags & 2) == 0) {
            innerH -= 5;
        }
        if ((this.flags & 4) == 0) {
            drawX += 8;
            innerW -= 8;
        }
        if ((this.flags & 8) == 0) {
            innerW -= 8;
        }
        // From here on every coordinate is inside the borders, until the matching translate back
        // at the end.
        g.translate(drawX, drawY);
        g.setFont(this.font);
        if (highlighted) {
            g.setColor(5594742);
            fillFrame(g, 0, 0, innerW, innerH);
        }
        if (this.kind == 0) {
            this.background.drawSprite(g, 0, 0);
            this.buttonB.drawSprite(g, -2, 133);
            this.buttonA.drawFrame(g, this.count, innerW >> 1, 304, 33);
        }
        switch (this.kind) {
            case 2:
            // Unit card. Kind 2 shows the price with a coin icon and base stats, and kind 5 shows
            // level, an experience bar, hp, and stats with bonuses and their arrows.
            case 5: {
                g.setClip(0, 0, innerW, innerH);
                int digitW = GameCanvas.glyphSets[0].width;
                int top = SCALE;
                // The sprite's own offsets are cancelled, so the unit's top-left lands one SCALE
                // inside the corner.
                this.unit.draw(g, -this.unit.offsetX + SCALE, -this.unit.offsetY + top);
                int rowMid = top + this.unit.height / 2;
                g.setFont(GameCanvas.plainFont);
                g.setColor(this.lineColor);
                GameCanvas.drawPlainText(g, this.unit.name, SCALE + this.unit.width + SCALE, rowMid - GameCanvas.plainBaseline / 2, 20);
                String text;
                if (this.kind == 2) {
                    text = new StringBuffer().append("").append(this.unit.price).toString();
                    game.coinIcon.drawFrame(g, 1, innerW - SCALE - GameCanvas.textWidth((byte) 1, text), rowMid, 10);
                } else {
                    text = new StringBuffer().append("").append(this.unit.level).toString();
                }
                GameCanvas.drawAlignedText(g, text, innerW - SCALE, rowMid, 1, 10);
                this.contentHeight = GameCanvas.plainLineSpacing - GameCanvas.plainBaseline;
                int lineY = top + (this.unit.height + SCALE);
                g.setColor(this.lineColor);
                g.drawLine(SCALE, lineY, innerW - SCALE - SCALE, lineY);
                int rowY = lineY + (1 + SCALE);
                if (this.kind == 5) {
                    int barH = GameCanvas.plainBaseline;
                    int barMid = rowY + barH / 2;
                    int labelX = SCALE;
                    GameCanvas.drawPlainText(g, Scene.getText(97), labelX, rowY, 20);
                    int barX = labelX + (GameCanvas.plainFont.stringWidth(Scene.getText(97)) + SCALE);
                    int barW = innerW - barX - SCALE - game.statIcons.width - digitW - SCALE;
                    g.setColor(this.lineColor);
                    fillFrame(g, barX, rowY, barW, barH);
                    g.setColor(2370117);
                    // Bar fill in proportion to experience, at least 1 pixel. For example, width
                    // 100 with 30 of 120 fills 25. maxExperience must not be 0.
                    int fillW = barW * this.unit.experience / this.unit.maxExperience();
                    if (fillW <= 0) {
                        fillW = 1;
                    }
                    g.fillRect(barX + 1, rowY + 1, fillW, barH - 2);
                    int valueX = innerW - SCALE - digitW;
                    game.statIcons.drawFrame(g, 2, valueX, barMid, 10);
                    GameCanvas.drawAlignedText(g, new StringBuffer().append("").append(this.unit.hp).toString(), valueX, barMid, 0, 6);
                    int barLineY = rowY + (barH + SCALE);
                    g.setColor(this.lineColor);
                    g.drawLine(SCALE, barLineY, innerW - SCALE - SCALE, barLineY);
                    rowY = barLineY + (1 + SCALE);
                }
                // Two cells per row, with SCALE gaps at the sides and between them.
                int cellW = (innerW - SCALE * 3) / 2;
                int iconH = game.statIcons.height;
                int cellH = game.smallSlot.height;
                int halfCell = cellH / 2;
                // 2x2 stat grid without the bottom-right cell
                for (int row = 0; row < 2; row++) {
                    // Each bar is centred vertically on its slot row.
                    int barY = rowY + halfCell - iconH / 2;
                    int cellX = SCALE;
                    for (int col = 0; col < 2; col++) {
                        // Skips the bottom-right cell, so three cells show: attack range, defense
                        // and unit type.
                        if (row == 0 || col == 0) {
                            int contentX = cellX + halfCell;
                            fillFrame(g, contentX, barY, cellW - halfCell, iconH);
                            game.smallSlot.drawSprite(g, cellX, rowY);
                            int stat = row * 2 + col;
                            if (stat == 0 || stat == 1) {
                                game.statIcons.drawFrame(g, stat, contentX, rowY + halfCell, 3);
                            }
                            int delta = 0;
                            // Bonuses apply only to kind 5. In kind 2 delta stays 0, so no arrow
                            // is drawn and base values show.
                            if (stat == 0) {
                                if (this.kind == 5) {
                                    delta = this.unit.attackBonus(null);
                                }
                                text = new StringBuffer().append(this.unit.minAttack + delta).append("-").append(this.unit.maxAttack + delta).toString();
                            } else if (stat == 1) {
                                if (this.kind == 5) {
                                    delta = this.unit.defenseBonus(null);
                                }
                                text = new StringBuffer().append("").append(this.unit.defense + delta).toString();
                            } else if (stat == 2) {
                                game.icons[5].drawAt(g, contentX, rowY + halfCell, 3);
                                text = new StringBuffer().append("").append(Unit.typeNames[this.unit.type]).toString();
                            }
                            GameCanvas.drawAlignedText(g, text, cellX + cellH + 1, rowY + halfCell, 0, 6);
                            // Arrow frame 0 marks a positive bonus and frame 1 a negative one, at
                            // the right end of the cell.
                            if (delta > 0) {
                                game.bonusArrows.drawFrame(g, 0, contentX + cellW - halfCell - 1, rowY + halfCell, 10);
                            } else if (delta < 0) {
                                game.bonusArrows.drawFrame(g, 1, contentX + cellW - halfCell - 1, rowY + halfCell, 10);
                            }
                            cellX += cellW + SCALE;
                        }
                    }
                    rowY += cellH;
                }
                int bottomY = rowY + SCALE;
                g.setColor(this.lineColor);
                g.drawLine(SCALE, bottomY, innerW - SCALE - SCALE, bottomY);
                break;
            }
            case 3: {
                g.setClip(0, 0, innerW, innerH);
                int top = SCALE;
                g.setColor(11515819);
                g.drawLine(SCALE, top, innerW - SCALE * 2, top);
                int slotTop = top + (1 + SCALE);
                int slotMid = slotTop + game.largeSlot.height / 2;
                // The strip starts after the left arrow and centring margin, shifted by the glide
                // offset.
                int itemX = game.leftRightArrows.width + this.scrollSpeed + this.padTop;
                int start = this.scrollOffset;
                int end = this.scrollOffset + this.visibleCount;
                // During a glide, one extra item is drawn on the side it moves in from. A positive
                // offset adds the item before scrollOffset, one pitch further left.
                if (this.scrollSpeed > 0) {
                    start--;
                    itemX -= this.lineHeight;
                } else if (this.scrollSpeed < 0) {
                    end++;
                }
                for (int i = start; i < end; i++) {
                    // Wraps a negative index too. With 8 units, index -1 shows unit 7.
                    int idx = i % this.count;
                    if (idx < 0) {
                        idx += this.count;
                    }
                    int centerX = itemX + this.lineHeight / 2;
                    if (idx == this.selected) {
                        game.largeSlot.drawFrame(g, 1, centerX, slotMid, 3);
                    } else {
                        game.largeSlot.drawFrame(g, 0, centerX, slotMid, 3);
                    }
                    Unit item = this.units[idx];
                    // The last argument tells draw whether the unit costs more than the current
                    // player's gold.
                    item.draw(g, centerX - item.offsetX - item.width / 2, slotMid - item.offsetY - item.height / 2, item.price > game.gold[game.currentPlayer]);
                    itemX += this.lineHeight;
                }
                game.leftRightArrows.drawFrame(g, 0, 0, slotMid, 6);
                game.leftRightArrows.drawFrame(g, 1, innerW, slotMid, 10);
                break;
            }
            case 6: {
                // Shift binds looser than minus, so this is half of innerW minus the box width.
                // Together with the next line, it centres two boxes and their 8-pixel gap.
                int boxX = innerW - this.portraitW >> 1;
                int boxY = innerH - this.portraitH * 2 - 8 >> 1;
                g.setColor(15527148);
                fillFrame(g, boxX, boxY, this.portraitW, this.portraitH);
                this.portraitA.drawAt(g, boxX + this.portraitW, boxY + SCALE, 24);
                // The first name's colour swaps with the second's to show which hero is chosen.
                // While locked, they keep fixed colours.
                if (game.heroUnlocked == 1 && game.heroChoice == 0) {
                    g.setColor(255);
                } else if (game.heroUnlocked == 1 && game.heroChoice == 1) {
                    g.setColor(0);
                } else {
                    g.setColor(255);
                }
                g.drawString("曹操", boxX + SCALE * 2, boxY + SCALE, 0);
                g.setColor(15527148);
                fillFrame(g, boxX, boxY + 8 + this.portraitH, this.portraitW, this.portraitH);
                // A locked second hero shows as a faint portrait with a hidden-character label.
                if (game.heroUnlocked == 1) {
                    this.portraitB.drawSprite(g, boxX + SCALE, boxY + 8 + this.portraitH + SCALE);
                } else {
                    drawFadedSprite(g, this.portraitB, boxX + 2 * SCALE, boxY + 8 + this.portraitH + 2 * SCALE, 0, 0, 0);
                }
                if (game.heroUnlocked == 1 && game.heroChoice == 0) {
                    g.setColor(0);
                } else if (game.heroUnlocked == 1 && game.heroChoice == 1) {
                    g.setColor(255);
                } else {
                    g.setColor(0);
                }
                String name;
                if (game.heroUnlocked == 1) {
                    name = "袁绍";
                } else {
                    name = "隐藏人物";
                }
                g.drawString(name, boxX + SCALE * 2 + this.portraitA.width, boxY + 8 + this.portraitH + SCALE, 0);
                break;
            }
            case 7:
            case 10:
            case 11: {
                g.setFont(GameCanvas.plainFont);
                // The speaker icon sits at the bottom left, with its bottom edge on the inner
                // height.
                if (this.iconIndex != -1) {
                    game.speakerIcons.drawFrame(g, this.iconIndex, 0, innerH, 36);
                }
                int areaW = innerW - this.leftMargin;
                g.setClip(0, 0, areaW, this.height - 10);
                int contentTop = 0;
                int rowY = 0;
                // Title rows are centred over the text area, faded with highlight, and underlined.
                // The list starts below them.
                if (this.subLines != null) {
                    g.setColor(Game.blendColor(16777215, this.fillColor, this.highlight, 5));
                    for (int i = 0; i < this.subLines.length; i++) {
                        GameCanvas.drawPlainText(g, this.subLines[i], this.leftMargin + areaW / 2, rowY + this.halfContent, 17);
                        rowY += this.lineHeight;
                    }
                    g.setColor(10463131);
                    g.drawLine(0, rowY, areaW - 1, rowY);
                    contentTop = rowY;
                }
                // Top edge of the list rows. Rows that move above it during a glide are faded.
                int listTop = rowY + this.padTop;
                g.setColor(this.lineColor);
                int listStart = this.scrollOffset;
                int listEnd = this.scrollOffset + this.visibleCount;
                // During a glide, the row entering from outside is drawn as well. A positive
                // offset starts one row earlier, a negative one ends one later.
                if (this.scrollSpeed > 0) {
                    listStart--;
                    rowY -= this.lineHeight;
                } else if (this.scrollSpeed < 0) {
                    listEnd++;
                }
                int lineY = rowY + (this.scrollSpeed + this.padTop);
                g.setClip(this.leftMargin, contentTop, areaW, innerH - contentTop);
                int rowW = areaW;
                if (this.needsScroll) {
                    rowW -= game.upDownArrows.width;
                }
                int centerX = this.leftMargin + rowW / 2;
                for (int i = listStart; i < listEnd; i++) {
                    // rows partly outside the list fade toward the fill colour
                    int cutH = 0;
                    // cutH is how many pixels of the row lie outside the list. With 16-pixel rows,
                    // a row 6 pixels above the top gets 10/16 of the text colour.
                    if (lineY < listTop) {
                        cutH = listTop - lineY;
                    } else if (lineY + this.lineHeight > innerH - this.padTop) {
                        cutH = lineY + this.lineHeight - innerH + this.padTop;
                    }
                    int textColor;
                    // Kind 11 puts a selection bar behind the selected row and blends its text
                    // from the fill colour instead of lineColor.
                    if (this.kind == 11 && i == this.selected) {
                        g.setColor(5594742);
                        fillFrame(g, 0, lineY, rowW, this.lineHeight);
                        textColor = Game.blendColor(this.fillColor, 16777215, this.lineHeight - cutH, this.lineHeight);
                    } else {
                        textColor = Game.blendColor(this.fillColor, this.lineColor, this.lineHeight - cutH, this.lineHeight);
                    }
                    g.setColor(Game.blendColor(textColor, this.fillColor, this.highlight, 5));
                    // initSelectList sets textIndent only for left-aligned text. Otherwise rows
                    // are centred in the width left of the scroll bar.
                    if (this.textIndent >= 0) {
                        GameCanvas.drawPlainText(g, this.lines[i], this.textIndent, lineY + this.halfContent, 20);
                    } else {
                        GameCanvas.drawPlainText(g, this.lines[i], centerX, lineY + this.halfContent, 17);
                    }
                    lineY += this.lineHeight;
                }
                if (this.needsScroll) {
                    int arrowH = game.upDownArrows.height;
                    int arrowW = game.upDownArrows.width;
                    int barW = game.upDownArrows.width / 2;
                    int trackH = innerH - arrowH * 2 - 2;
                    int trackX = areaW - (arrowW + barW) / 2;
                    // The track runs between the two arrows and the thumb size is in proportion to
                    // the visible share. For example, a track of 100 with 5 of 20 lines visible
                    // gives a thumb of 98 * 5 / 20 = 24.
                    if (trackH > 2) {
                        g.setColor(this.lineColor);
                        fillFrame(g, trackX, arrowH + 1, barW, trackH);
                        int thumbH = (trackH - 2) * this.visibleCount / this.count;
                        if (thumbH < 1) {
                            thumbH = 1;
                        }
                        g.setColor(2370117);
                        fillFrame(g, trackX + 1, arrowH + (trackH - 2) * this.scrollOffset / this.count + 2, barW - 2, thumbH);
                        game.upDownArrows.drawFrame(g, 0, areaW - arrowW, 0, 20);
                        game.upDownArrows.drawFrame(g, 1, areaW - arrowW, innerH, 36);
                    } else {
                        if (this.scrollOffset > 0) {
                            game.upDownArrows.drawFrame(g, 0, areaW - arrowW, 0, 20);
                        }
                        if (this.scrollOffset + this.visibleCount < this.count) {
                            game.upDownArrows.drawFrame(g, 1, areaW - arrowW, innerH, 36);
                        }
                    }
                }
                // Kind 7 also draws a down arrow below its bottom-right corner, outside the clip,
                // as a prompt to go on.
                if (this.kind != 7) {
                    break;
                }
                g.setClip(0, 0, sceneWidth, sceneHeight);
                int arrowY = innerH;
                if ((this.flags & 2) == 0) {
                    arrowY += 5;
                }
                game.upDownArrows.drawFrame(g, 1, areaW + this.leftMargin, arrowY, 40);
                break;
            }
            case 8: {
                Game.drawMapBackground(g, 0, 0, this.width, this.height);
                int cellW = game.tiles[0].width;
                int cellH = game.tiles[0].height;
                int endCol = this.gridViewCols + this.gridCol;
                int endRow = this.gridViewRows + this.gridRow;
                int cellY = 4;
                for (int col = this.gridCol; col < endCol; col++) {
                    int cellX = 4;
                    for (int row = this.gridRow; row < endRow; row++) {
                        // A code at or above tileThreshold moves to a later tile by 2 for every
                        // pair above the threshold. For example, a threshold of 10 and code 13
                        // adds 2.
                        int tile = game.tileFrames[this.grid[row][col]];
                        if (this.grid[row][col] >= game.tileThreshold) {
                            tile += 2 * ((this.grid[row][col] - game.tileThreshold) / 2);
                        }
                        game.tiles[tile].drawSprite(g, cellX, cellY);
                        cellX += cellW;
                    }
                    cellY += cellH;
                }
                // Unit markers blink with flashFrame and appear only when events is set. A unit's
                // col is tested against the horizontal window and its row against the vertical
                // one.
                if (this.events != null && this.flashFrame == 0) {
                    int originX = -this.gridRow * cellW + 4;
                    int originY = -this.gridCol * cellH + 4;
                    int unitCount = game.units.size();
                    for (int i = 0; i < unitCount; i++) {
                        Unit mapUnit = (Unit) game.units.elementAt(i);
                        if (mapUnit.col >= this.gridRow && mapUnit.col < endRow && mapUnit.row >= this.gridCol
                                && mapUnit.row < endCol) {
                            game.unitMarkers.drawFrame(g, game.markerFrames[mapUnit.side] - 1, mapUnit.col * cellW + originX, mapUnit.row * cellH + originY, 0);
                        }
                    }
                }
                if (this.flashFrame != 0) {
                    break;
                }
                // Arrows show only on sides where more map lies, and only in the visible blink
                // phase.
                if (this.gridCol > 0) {
                    game.upDownArrows.drawFrame(g, 0, innerW / 2, 0, 17);
                }
                if (this.gridCol + this.gridViewCols < this.gridCols) {
                    game.upDownArrows.drawFrame(g, 1, innerW / 2, innerH, 33);
                }
                if (this.gridRow > 0) {
                    game.leftRightArrows.drawFrame(g, 0, 0, innerH / 2, 6);
                }
                if (this.gridRow + this.gridViewRows < this.gridRows) {
                    game.leftRightArrows.drawFrame(g, 1, innerW, innerH / 2, 10);
                }
                break;
            }
            case 9:
                this.backdrop.drawSprite(g, 0, 0);
                // Draws every city already conquered at its fixed map position. Each case adds one
                // more city to the previous set.
                if (game.conqueredCities > 0) {
                    switch (game.conqueredCities - 1) {
                        case 0:
                            this.cityIcons.drawSprite(g, 38, 272);
                            break;
                        case 1:
                            this.cityIcons.drawSprite(g, 38, 272);
                            this.cityIcons.drawSprite(g, 64, 210);
                            break;
                        case 2:
                            this.cityIcons.drawSprite(g, 38, 272);
                            this.cityIcons.drawSprite(g, 64, 210);
                            this.cityIcons.drawSprite(g, 139, 199);
                            break;
                        case 3:
                            this.cityIcons.drawSprite(g, 38, 272);
                            this.cityIcons.drawSprite(g, 64, 210);
                            this.cityIcons.drawSprite(g, 139, 199);
                            this.cityIcons.drawSprite(g, 18, 159);
                            break;
                        case 4:
                            this.cityIcons.drawSprite(g, 38, 272);
                            this.cityIcons.drawSprite(g, 64, 210);
                            this.cityIcons.drawSprite(g, 139, 199);
                            this.cityIcons.drawSprite(g, 18, 159);
                            this.cityIcons.drawSprite(g, 98, 151);
                            break;
                        case 5:
                            this.cityIcons.drawSprite(g, 38, 272);
                            this.cityIcons.drawSprite(g, 64, 210);
                            this.cityIcons.drawSprite(g, 139, 199);
                            this.cityIcons.drawSprite(g, 18, 159);
                            this.cityIcons.drawSprite(g, 98, 151);
                            this.cityIcons.drawSprite(g, 184, 112);
                            break;
                        default:
                            break;
                    }
                }
                // the next city blinks until it is chosen
                if (!this.cityLit && this.cityPhase == 0) {
                    // The next city, at index conqueredCities, is drawn only when cityPhase is 0,
                    // so it shows for one update in six.
                    switch (game.conqueredCities) {
                        case 0:
                            this.cityIcons.drawSprite(g, 38, 272);
                            break;
                        case 1:
                            this.cityIcons.drawSprite(g, 64, 210);
                            break;
                        case 2:
                            this.cityIcons.drawSprite(g, 139, 199);
                            break;
                        case 3:
                            this.cityIcons.drawSprite(g, 18, 159);
                            break;
                        case 4:
                            this.cityIcons.drawSprite(g, 98, 151);
                            break;
                        case 5:
                            this.cityIcons.drawSprite(g, 184, 112);
                            break;
                        case 6:
                            this.cityIcons.drawSprite(g, 152, 71);
                            break;
                        default:
                            break;
                    }
                }
                // After confirm, Game.drawFade darkens the screen over flashTicks out of 16.
                if (this.cityLit) {
                    Game.drawFade(g, 0, this.flashTicks, 16, 0, 0, 0, innerW, innerH);
                }
                break;
            case 13: {
                // Centres a label bar of one line's height. The selected label sits 16 pixels in.
                int lineH = GameCanvas.plainLineSpacing;
                int barY = (this.height - lineH) / 2;
                g.setColor(Game.blendColor(1645370, 16777215, this.highlight, 5));
                fillFrame(g, 0, barY, this.width, lineH);
                g.setFont(GameCanvas.plainFont);
                g.setColor(16777215);
                GameCanvas.drawPlainText(g, this.lines[this.selected], 16, barY + this.halfContent, 20);
                // Icons go from right to left, one pitch apart, starting one pitch in from the
                // right edge. The selected one uses slot frame 1.
                int itemX = this.width - this.lineHeight;
                for (int i = this.count - 1; i >= 0; i--) {
                    if (i == this.selected) {
                        game.smallSlot.drawFrame(g, 1, itemX, 0, 20);
                    } else {
                        game.smallSlot.drawFrame(g, 0, itemX, 0, 20);
                    }
                    this.icons[i].drawAt(g, itemX + game.smallSlot.width / 2, this.height / 2, 3);
                    itemX -= this.lineHeight;
                }
                break;
            }
            case 14: {
                g.setFont(GameCanvas.plainFont);
                g.setColor(Game.blendColor(16777215, 1645370, this.highlight, 5));
                int midY = innerH / 2;
                // Draws only the selected line, centred between the two arrows.
                GameCanvas.drawPlainText(g, this.lines[this.selected], innerW / 2, (innerH - GameCanvas.plainBaseline) / 2, 17);
                game.leftRightArrows.drawFrame(g, 0, 0, midY, 6);
                game.leftRightArrows.drawFrame(g, 1, innerW, midY, 10);
                break;
            }
            case 15: {
                // Adds up the page heights to find the current page's range. With pages 250 and
                // 260 and stepIndex 1, the range runs from 250 to 510.
                int pageTop = 0;
                int pageOffset = 0;
                int pageBottom = this.stepHeights[0];
                for (int s = 1; s <= this.stepIndex; s++) {
                    pageTop = pageBottom;
                    pageBottom += this.stepHeights[s];
                }
                // Pages after the first are moved up by their top and down by the header height,
                // so their first child sits just under the header.
                if (this.stepIndex > 0) {
                    pageOffset = -pageTop + game.pageHeader.height;
                }
                for (int i = 0; i < this.children.size(); i++) {
                    DialogPanel child = (DialogPanel) this.children.elementAt(i);
                    // Only children whose top lies on the current page are drawn. The focused
                    // child gets the highlight fill.
                    if (child.destY >= pageTop && child.destY < pageBottom) {
                        // the page has just painted over its children, so each is drawn again
                        child.dirty = true;
                        child.paintContent(g, 0, pageOffset, i == this.focusIndex);
                    }
                }
                g.setClip(0, 0, game.viewWidth, game.viewHeight);
                // Later pages get a header bar with an up arrow that bobs with flashFrame.
                if (this.stepIndex > 0) {
                    g.setColor(2370117);
                    g.fillRect(0, 0, sceneWidth, game.pageHeader.height);
                    game.upDownArrows.drawFrame(g, 0, game.sceneWidth / 2, -this.flashFrame, 17);
                }
                // The last page needs no cover or down arrow.
                if (this.stepIndex >= this.maxStep) {
                    break;
                }
                g.setColor(2370117);
                // Covers everything below the current page's end, which hides children that start
                // on the next page, and adds a bobbing down arrow.
                int coverY = this.stepHeights[this.stepIndex];
                if (this.stepIndex > 0) {
                    coverY += game.pageHeader.height;
                }
                g.fillRect(0, coverY, sceneWidth, game.viewHeight - coverY);
                game.upDownArrows.drawFrame(g, 1, game.viewWidth / 2, game.viewHeight + this.flashFrame, 33);
                break;
            }
            default:
                break;
        }
        // Undoes the inner-area translate and restores the full clip.
        g.translate(-drawX, -drawY);
        g.setClip(0, 0, sceneWidth, sceneHeight);
        // Soft key labels are drawn only by the current scene and only while it is idle, so
        // children and panels still sliding in show none.
        if (Scene.manager.scene == this && this.state == 2) {
            if (this.softKeyEnabled[0]) {
                game.drawSoftKey(g, Game.confirmKey, 0, game.viewHeight);
            }
            if (this.softKeyEnabled[1]) {
                game.drawSoftKey(g, Game.backKey, 1, game.viewHeight);
            }
        }
    }

    /**
     * Draws a plain frame in the default panel colour. With the border and panel colours equal, no
     * gradient is drawn.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int flags) {
        drawPanelFrame(g, x, y, w, h, flags, 2370117, 2370117, 0, 0);
    }

    /**
     * Fills the box, then, if borderColor differs, draws a gradient band over two fifths of the
     * height starting 5 pixels down, faded toward the panel colour by highlight2 out of depth. It
     * then tiles the kept borders from borderSprite. clipRect narrows the current clip, which
     * callers reset afterwards.
     */
    public static void drawPanelFrame(Graphics g, int x, int y, int w, int h, int flags, int panelColor, int borderColor, int highlight2, int depth) {
        Sprite2 sprite = game.borderSprite;
        g.clipRect(x, y, w, h);
        g.setColor(panelColor);
        g.fillRect(x, y, w, h);
        if (borderColor != panelColor) {
            int borderH = (h * 2) / 5;
            int by = 5 + y;
            for (int i = 0; i < borderH; i++) {
                g.setColor(Game.blendColor(Game.blendColor(borderColor, panelColor, i, borderH), panelColor, highlight2, depth));
                g.fillRect(x, by, w, 1);
                by++;
            }
        }
        // Flags 15 keep no border, so only the fill is drawn.
        if (flags != 15) {
            int borderW = (flags & 4) == 0 ? 1 : 0;
            int borderE = (flags & 8) == 0 ? 1 : 0;
            int borderN = (flags & 1) == 0 ? 1 : 0;
            int borderS = (flags & 2) == 0 ? 1 : 0;
            // Edge tile count. For example, width 100 with 8-pixel tiles gives 12 - 2 = 10, plus 1
            // for the partial tile, so edge tiles run from x 8 to 88. Each missing side border
            // adds a tile where its corner would be.
            int cols = (w / sprite.width) - 2;
            if (w % sprite.width != 0) {
                cols++;
            }
            if (borderW == 0) {
                cols++;
            }
            if (borderE == 0) {
                cols++;
            }
            int rows = (h / sprite.height) - 2;
            if (h % sprite.height != 0) {
                rows++;
            }
            if (borderN == 0) {
                rows++;
            }
            if (borderS == 0) {
                rows++;
            }
            // Top and bottom edge tiles start after the left corner when that border is kept.
            int cx = x;
            if (borderW != 0) {
                cx += sprite.width;
            }
            int cy = y + h - sprite.height;
            for (int col = 0; col < cols; col++) {
                if (borderN != 0) {
                    sprite.drawFrame(g, 1, cx, y, 0);
                }
                if (borderS != 0) {
                    sprite.drawFrame(g, 6, cx, cy, 0);
                }
                cx += sprite.width;
            }
            int dy = y;
            if (borderN != 0) {
                dy += sprite.height;
            }
            // Side tiles start below the top corner, and the corners are drawn last, on top of the
            // edges.
            int dx = (x + w) - sprite.width;
            for (int row = 0; row < rows; row++) {
                if (borderW != 0) {
                    sprite.drawFrame(g, 3, x, dy, 0);
                }
                if (borderE != 0) {
                    sprite.drawFrame(g, 4, dx, dy, 0);
                }
                dy += sprite.height;
            }
            if (borderW != 0 && borderN != 0) {
                sprite.drawFrame(g, 0, x, y, 0);
            }
            if (borderE != 0 && borderN != 0) {
                sprite.drawFrame(g, 2, dx, y, 0);
            }
            if (borderW != 0 && borderS != 0) {
                sprite.drawFrame(g, 5, x, cy, 0);
            }
            if (borderE != 0 && borderS != 0) {
                sprite.drawFrame(g, 7, dx, cy, 0);
            }
        }
    }

    /**
     * Works like drawPanelFrame but with no gradient band. The fill is solid when useBackdrop is
     * set and otherwise a translucent wash from drawFadedSprite.
     */
    public void drawPanelFrameAt(Graphics g, int x, int y, int w, int h, int flags, int panelColor, int borderColor, int highlight2, int depth) {
        Sprite2 sprite = game.borderSprite;
        g.clipRect(x, y, w, h);
        if (this.useBackdrop) {
            g.setColor(panelColor);
            g.fillRect(x, y, w, h);
        } else {
            drawFadedSprite(g, null, x, y, w, h, panelColor);
        }
        if (flags != 15) {
            int borderW = (flags & 4) == 0 ? 1 : 0;
            int borderE = (flags & 8) == 0 ? 1 : 0;
            int borderN = (flags & 1) == 0 ? 1 : 0;
            int borderS = (flags & 2) == 0 ? 1 : 0;
            int cols = (w / sprite.width) - 2;
            if (w % sprite.width != 0) {
                cols++;
            }
            if (borderW == 0) {
                cols++;
            }
            if (borderE == 0) {
                cols++;
            }
            int rows = (h / sprite.height) - 2;
            if (h % sprite.height != 0) {
                rows++;
            }
            if (borderN == 0) {
                rows++;
            }
            if (borderS == 0) {
                rows++;
            }
            int cx = x;
            if (borderW != 0) {
                cx += sprite.width;
            }
            int cy = y + h - sprite.height;
            for (int col = 0; col < cols; col++) {
                if (borderN != 0) {
                    sprite.drawFrame(g, 1, cx, y, 0);
                }
                if (borderS != 0) {
                    sprite.drawFrame(g, 6, cx, cy, 0);
                }
                cx += sprite.width;
            }
            int dy = y;
            if (borderN != 0) {
                dy += sprite.height;
            }
            int dx = (x + w) - sprite.width;
            for (int row = 0; row < rows; row++) {
                if (borderW != 0) {
                    sprite.drawFrame(g, 3, x, dy, 0);
                }
                if (borderE != 0) {
                    sprite.drawFrame(g, 4, dx, dy, 0);
                }
                dy += sprite.height;
            }
            if (borderW != 0 && borderN != 0) {
                sprite.drawFrame(g, 0, x, y, 0);
            }
            if (borderE != 0 && borderN != 0) {
                sprite.drawFrame(g, 2, dx, y, 0);
            }
            if (borderW != 0 && borderS != 0) {
                sprite.drawFrame(g, 5, x, cy, 0);
            }
            if (borderE != 0 && borderS != 0) {
                sprite.drawFrame(g, 7, dx, cy, 0);
            }
        }
    }
}
