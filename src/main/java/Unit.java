import javax.microedition.lcdui.Graphics;

/**
 * One troop on the battle map. Its type indexes Wave.unitNames; only types 0 (archers), 1
 * (infantry) and 2 (cavalry) take the field.
 */
public final class Unit {
    public static final String[] typeNames = {"\u5f13\u5175", "\u6b65\u5175", "\u9a91\u5175"};
    /**
     * Per type: lowest attack, highest attack, defense, price, move range.
     */
    public static final int[][] stats = {{20, 30, 4, 120, 3}, {22, 32, 8, 100, 3}, {26, 38, 6, 160, 5}};
    /**
     * Indexed by terrain code (Game.findPattern): plain, road, woods, hill, water, bridge, castle
     * of side 0 and 1, town of side 0 and 1.
     */
    public static final int[] attackBonuses = {0, 0, 0, 3, 0, -2, 0, 0, 0, 0};
    public static final int[] defenseBonuses = {0, 0, 3, 2, 0, -2, 5, 5, 3, 3};
    public int type;
    public String name;
    public int hp = 100;
    public int level = 1;
    public int experience;
    public int minAttack;
    public int maxAttack;
    public int defense;
    public int price;
    public int moveRange;
    public int col;
    public int row;
    public int side;
    public int width = 24;
    public int height = 24;
    public int offsetX;
    public int offsetY;
    public boolean acted;

    public Unit(int type, int side, int col, int row) {
        this.type = type;
        this.side = side;
        this.col = col;
        this.row = row;
        // The type indexes typeNames and stats, so it must be 0..2.
        this.name = typeNames[type];
        this.minAttack = stats[type][0];
        this.maxAttack = stats[type][1];
        this.defense = stats[type][2];
        this.price = stats[type][3];
        this.moveRange = stats[type][4];
    }

    /**
     * One unit of each type for the given side, as the shop offers them.
     */
    public static Unit[] forPlayer(int side) {
        Unit[] units = new Unit[typeNames.length];
        for (int i = 0; i < units.length; i++) {
            // Shop entries sit at 0,0 until they are placed.
            units[i] = new Unit(i, side, 0, 0);
        }
        return units;
    }

    public int maxExperience() {
        // Level 1 needs 60 and level 2 needs 120.
        return this.level * 60;
    }

    /**
     * Adds experience; reaching maxExperience raises the level and the stats. Returns true on a
     * level-up.
     */
    public boolean gainExperience(int amount) {
        this.experience += amount;
        // This gains at most one level per call, and the surplus carries over even past the next
        // threshold. At level 1 with 59, adding 5 makes 64, and 64 - 60 leaves 4 at level 2.
        if (this.experience < this.maxExperience()) {
            return false;
        }
        this.experience -= this.maxExperience();
        this.level++;
        this.minAttack += 2;
        this.maxAttack += 2;
        this.defense += 1;
        return true;
    }

    /**
     * The attack bonus of the terrain the unit stands on; the other unit may be null.
     */
    public int attackBonus(Unit other) {
        // The bonus comes only from this unit's own cell. The terrain code indexes attackBonuses,
        // so it must be 0..9.
        return attackBonuses[DialogPanel.game.findPattern(this.col, this.row)];
    }

    public int defenseBonus(Unit other) {
        return defenseBonuses[DialogPanel.game.findPattern(this.col, this.row)];
    }

    public void draw(Graphics g, int x, int y) {
        this.draw(g, x, y, false);
    }

    /**
     * Draws the unit's frame of its side's man sheet; greyed draws it faint.
     */
    public void draw(Graphics g, int x, int y, boolean greyed) {
        // The side picks the sheet and the type picks the frame.
        Sprite frame = DialogPanel.game.manSprites[this.side].frames[this.type];
        if (greyed) {
            // The unit's offset applies in both branches.
            DialogPanel.drawSpriteFade(g, frame, x + this.offsetX, y + this.offsetY, 0, 0, 0);
        } else {
            frame.drawSprite(g, x + this.offsetX, y + this.offsetY);
        }
    }
}
