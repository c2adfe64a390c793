/**
 * One side of a battle, made from a unit: its type, its hp before the blow, its map cell and the
 * formation its figures stand in.
 */
public final class Level {
    /**
     * Formation of each unit type, x and y on a 0..127 scale (y marks the feet).
     */
    public static final int[][][] waveUnits = {
            {{10, 62}, {60, 62}, {10, 88}, {60, 88}, {10, 114}, {60, 114}},
            {{4, 64}, {44, 82}, {4, 100}, {44, 118}},
            {{2, 80}, {30, 100}, {2, 122}}};
    public byte type;
    public int number;
    public int mapCols;
    public int mapRows;
    public int[][] positions;

    public Level(Unit unit) {
        this.type = (byte) unit.type;
        this.number = unit.hp;
        this.mapCols = unit.col;
        this.mapRows = unit.row;
        // The formation array is shared with waveUnits, not copied. The type must be 0, 1 or 2.
        this.positions = waveUnits[this.type];
    }

    /**
     * Figures shown for number hp out of 100: any hp left shows at least one, and never more than
     * the formation holds.
     */
    public int getUnitCount() {
        // This rounds up. With 6 places, hp 50 gives (300 + 99) / 100 = 3, hp 1 gives 1 and hp 0
        // gives 0.
        int count = (this.number * this.positions.length + 99) / 100;
        // This caps hp above 100 at the full formation.
        if (count > this.positions.length) {
            count = this.positions.length;
        }
        return count;
    }
}
