/*
 * Builds and runs small animated objects: named image sets are turned into an array of frame
 * images plus a sequence of frame numbers, and the same class also serves as a text label, a
 * particle burst and a few line-drawn effects chosen by the type field. A caller makes an object
 * by sheet name, by an existing frame array, by copying another object (usually through create) or
 * through createLabel. It then calls update once per tick and draws with drawAt or drawSprite. The
 * two halves share state: update advances ticks, frameIndex, position and particle data, and the
 * draw methods read them back without changing them. For sheets that define several sequences,
 * selectSequence must be called before drawing so that sequence points at the wanted one.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Frames are reached in two steps: frameIndex is a position in sequence, and the byte stored there
 * is the index into frames. For example, with sequence {1,1,1,2} and frameIndex 3, drawAt draws
 * frames[2].
 */
public class Sprite2 {
    /**
     * Images in load order; values in sequence and in sequences index into this array. Several
     * named sheets fill the later half with mode-1 copies so that selectSequence's flag can reach
     * them.
     */
    public Sprite[] frames;
    /**
     * Current animation, held by reference; it may be one of the rows of sequences or an array
     * passed to setSequence, and nothing here copies it.
     */
    private byte[] sequence;
    /**
     * Position within sequence, not a frame number; nextFrame wraps it to 0 past the end and
     * setSequence resets it.
     */
    public int frameIndex = 0;
    public int x = 0;
    public int y = 0;
    public boolean visible = true;
    /**
     * Tile size used when load cuts a sheet into frames, or the measured text size for labels made
     * by createLabel.
     */
    public int width;
    public int height;
    /**
     * Alternative sequences picked by selectSequence; left null by sheets that define none, which
     * makes selectSequence do nothing.
     */
    public byte[][] sequences;
    /**
     * Running total of velocity kept by update; the bouncing label branch resets it to 0 each time
     * it reaches or passes zero.
     */
    public int fallAccum;
    /**
     * Selects the update and draw path: 2 and 4 are five-particle bursts, 3 a short line, 5 a text
     * label, 6 a filled circle with a bar, and any other value the frame animation path, where
     * only 0 counts loops down through phase.
     */
    public byte type = 0;
    /**
     * On the animation path, 0 stops frame stepping, a positive value is the number of loops left
     * when type is 0, and -1 loops without end. For labels, -1 means still bouncing and any other
     * value starts the 400-tick fade-out.
     */
    public int phase = -1;
    /**
     * Grows by 50 on each update; cleared after each frame step, by setSequence, and when a label
     * stops bouncing.
     */
    public int ticks;
    /**
     * Ticks needed before each frame step on the animation path, and the lifetime for types 2, 4
     * and 6.
     */
    public int duration;
    /**
     * Added to x on each update by setPosition; for type 3 and type 6 drawing its sign also picks
     * the direction.
     */
    public int dx;
    /**
     * Added to y on each update on the animation path and for type 3.
     */
    public int dy;
    /**
     * Per-update change of fallAccum; for labels it also grows by 1 each update until fallAccum
     * reaches zero.
     */
    public int velocity;
    /**
     * Cleared when an effect ends; update then returns at once, so the object stops moving and
     * animating.
     */
    public boolean alive = true;
    /**
     * Set by every call to create; makes the animation path clear alive once its last counted loop
     * ends.
     */
    public boolean oneShot;
    public boolean flipped;
    /**
     * Counted down by update while at 0 or above, so it stops at -1; while above 0, drawSprite
     * shifts the frame by a random amount.
     */
    public int shakeTicks = -1;
    public byte lastFrame = -1;
    public boolean loop;
    public int spawnCount;
    /**
     * When non-null and visible, drawSprite draws this string in font fontId instead of a frame.
     */
    public String text;
    public int fontId;
    public Sprite2 next;
    public Sprite2 child;
    /**
     * Five x,y pairs in 1/1024-pixel units relative to x and y; they start at 0 and drawSprite
     * shifts them right by 10 to get pixels.
     */
    public int[][] particlePos;
    /**
     * Per-update change of particlePos in the same 1/1024-pixel units, stored as shorts.
     */
    public short[][] particleVel;
    /**
     * RGB fill for particles; create replaces it for type 4, and updateParticles lowers it each
     * update for other particle types.
     */
    public int colour = 0xFFE000;
    /**
     * Side of each particle square in pixels, 1 or 2 as chosen by create.
     */
    public byte[] particleSize;
    /**
     * Particles drawn and moved only while their flag is set; create sets all five.
     */
    public boolean[] particleActive;
    /**
     * load assigns the same constant here for every name, before it looks at the name.
     */
    String sheetName;

    /**
     * Loads the named sheet with variation 1. Only the "man" branch reads variation, so this form
     * gives its 18-frame set; a name that matches no branch leaves frames and sequence null.
     */
    public Sprite2(String string) throws Exception {
        load(string, 1);
    }


    /**
     * Wraps ready-made frames with the identity sequence 0,1,2,... and takes its size from the
     * first frame, so the array must not be empty. The byte loop counter limits the array to 127
     * frames.
     */
    public Sprite2(Sprite[] frames) {
        this.frames = frames;
        this.sequence = new byte[this.frames.length];
        for (byte b = 0; b < this.frames.length; b = (byte) (b + 1)) {
            this.sequence[b] = b;
        }
        this.width = this.frames[0].width;
        this.height = this.frames[0].height;
    }


    /**
     * Same as the one-argument form, but the caller chooses variation. For "man", 0 loads 14
     * frames and any other value loads 18.
     */
    public Sprite2(String string, byte variation) throws Exception {
        load(string, variation);
    }

    // Loads the frames and animation sequences of the named sprite sheet.
    private void load(String string, int variation) throws Exception {
        this.sheetName = "action_icons2";
        // Cut from one sheet image into 20x20 tiles, six per row, with the row count taken from
        // the sheet height. A sheet 20 pixels high gives one row of six tiles, exactly filling
        // drawable.
        if (string.equals("redspark")) {
            int frameCount = 6;

            this.width = 20;
            this.height = 20;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int row = sheet.height / this.height;
            int tilecount = 0;

            // Tiles are stored row by row, so the tile in column i of row j lands at index j*6+i.
            for (int j = 0; j < row; j++) {
                for (int i = 0; i < 6; i++) {
                    drawable[tilecount] = new Sprite(sheet, i, j, this.width, this.height);
                    tilecount++;
                }
            }
            // Each tile is wrapped again with mode 0, and frames holds these wrappers, not the raw
            // tiles.
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            // Identity sequence: position n shows frame n.
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("planef")) {
            // Loads two numbered images, "planef0" and "planef1", into four frames: frames 0 and 1
            // show image 0 with mode 0, and frames 2 and 3 show image 1 with mode 1.
            int frameCount = 4;
            this.width = 32;
            this.height = 8;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];

            // If any image fails to load, the loop stops, later drawable slots stay null, and
            // those nulls are still passed to the wrapper below.
            try {
                for (int i = 0; i < 2; i++) {
                    StringBuffer stringBuffer = new StringBuffer(string);
                    stringBuffer.append(i);
                    drawable[i] = new Sprite(stringBuffer.toString(), true);
                }
            } catch (Exception ignored) {
            }
            // Maps frame slot to image: slots 0 and 1 use image 0, slots 2 and 3 use image 1.
            byte[] sequence = {0, 0, 1, 1};
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                // From slot 2 on, mode becomes 1 and stays 1 for the rest of the loop.
                if (i > 1) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[sequence[i]], mode);
            }
            // The single sequence {0,1} plays the mode-0 pair; selectSequence(0, true) adds 4/2 =
            // 2 and plays {2,3} instead.
            this.sequences = new byte[][]{{0, 1}};
            this.sequence = this.sequences[0];
        } else if (string.equals("arrow_icons")) {
            // Two 7x7 frames from the files "arrow_icons0" and "arrow_icons1", shown in order.
            int frameCount = 2;
            this.width = 7;
            this.height = 7;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int j = 0; j < frameCount; j++) {
                    StringBuffer stringBuffer2 = new StringBuffer(string);
                    stringBuffer2.append(j);
                    drawable[j] = new Sprite(stringBuffer2.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("menub")) {
            // Eight 15x16 frames from "menub0" to "menub7", shown in order.
            int frameCount = 8;
            this.width = 15;
            this.height = 16;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer3 = new StringBuffer(string);
                    stringBuffer3.append(i);
                    drawable[i] = new Sprite(stringBuffer3.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("arrow")) {
            // Cut from one sheet into 14x8 tiles, two per row; a sheet 8 pixels high gives exactly
            // the two frames.
            int frameCount = 2;
            this.width = 14;
            this.height = 8;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int row = sheet.height / this.height;
            int tilecount = 0;

            for (int j = 0; j < row; j++) {
                for (int i = 0; i < 2; i++) {
                    drawable[tilecount] = new Sprite(sheet, i, j, this.width, this.height);
                    tilecount++;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("side_arrow")) {
            // Same two-per-row cut as "arrow", but with 8x14 tiles.
            int frameCount = 2;
            this.width = 8;
            this.height = 14;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int row = sheet.height / this.height;
            int tilecount = 0;

            for (int j = 0; j < row; j++) {
                for (int i = 0; i < 2; i++) {
                    drawable[tilecount] = new Sprite(sheet, i, j, this.width, this.height);
                    tilecount++;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("tanke")) {
            // Same layout as "planef": two images spread over four frames, with the mode-1 pair
            // reached through selectSequence's flag.
            int frameCount = 4;
            this.width = 31;
            this.height = 16;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < 2; i++) {
                    StringBuffer stringBuffer4 = new StringBuffer(string);
                    stringBuffer4.append(i);
                    drawable[i] = new Sprite(stringBuffer4.toString(), true);
                }
            } catch (Exception ignored) {
            }
            byte[] sequence = {0, 0, 1, 1};
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 1) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[sequence[i]], mode);
            }
            this.sequences = new byte[][]{{0, 1}};
            this.sequence = this.sequences[0];
        } else if (string.equals("qingb")) {
            // Eight 90x75 frames from numbered files; frames 4 to 7 get mode 1.
            int frameCount = 8;
            this.width = 90;
            this.height = 75;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer5 = new StringBuffer(string);
                    stringBuffer5.append(i);
                    drawable[i] = new Sprite(stringBuffer5.toString(), true);
                }
            } catch (Exception ignored) {
            }
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 3) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[i], mode);
            }
            // Sequence 1 holds each of frames 1, 2 and 3 for three steps. With the flag, 8/2 = 4
            // is added, giving {5,5,5,6,6,6,7,7,7}.
            this.sequences = new byte[][]{{0, 0}, new byte[]{1, 1, 1, 2, 2, 2, 3, 3, 3}, {0, 0}};
            this.sequence = this.sequences[0];
        } else if (string.equals("m")) {
            // Fourteen 10x10 frames from "m0" to "m13", shown in order.
            int frameCount = 14;
            this.width = 10;
            this.height = 10;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer6 = new StringBuffer(string);
                    stringBuffer6.append(i);
                    drawable[i] = new Sprite(stringBuffer6.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("spark")) {
            // Sheet cut into 24x24 tiles, six per row; a sheet 24 pixels high gives the six
            // frames.
            int frameCount = 6;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int row = sheet.height / this.height;
            int tilecount = 0;

            for (int j = 0; j < row; j++) {
                for (int k = 0; k < 6; k++) {
                    drawable[tilecount] = new Sprite(sheet, k, j, this.width, this.height);
                    tilecount++;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("bigcircle")) {
            // Two 32x33 frames from numbered files, shown in order.
            int frameCount = 2;
            this.width = 32;
            this.height = 33;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer7 = new StringBuffer(string);
                    stringBuffer7.append(i);
                    drawable[i] = new Sprite(stringBuffer7.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("bridge")) {
            // Three 24x24 frames from numbered files, shown in order.
            int frameCount = 3;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer8 = new StringBuffer(string);
                    stringBuffer8.append(i);
                    drawable[i] = new Sprite(stringBuffer8.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("grass")) {
            // A single 24x24 frame from "grass0"; nextFrame on a one-entry sequence always returns
            // to position 0.
            int frameCount = 1;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer9 = new StringBuffer(string);
                    stringBuffer9.append(i);
                    drawable[i] = new Sprite(stringBuffer9.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("town")) {
            // Three 24x24 frames from numbered files, shown in order.
            int frameCount = 3;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer10 = new StringBuffer(string);
                    stringBuffer10.append(i);
                    drawable[i] = new Sprite(stringBuffer10.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("road")) {
            // Three 24x24 frames from numbered files, shown in order.
            int frameCount = 3;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer11 = new StringBuffer(string);
                    stringBuffer11.append(i);
                    drawable[i] = new Sprite(stringBuffer11.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("woods")) {
            // A single 24x24 frame from "woods0"; the loop bound 1 equals frameCount.
            int frameCount = 1;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < 1; i++) {
                    StringBuffer stringBuffer12 = new StringBuffer(string);
                    stringBuffer12.append(i);
                    drawable[i] = new Sprite(stringBuffer12.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("bking")) {
            // Four 63x44 frames from numbered files, with frames 2 and 3 in mode 1; the flag turns
            // sequence {0,1} into {2,3}.
            int frameCount = 4;
            this.width = 63;
            this.height = 44;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer13 = new StringBuffer(string);
                    stringBuffer13.append(i);
                    drawable[i] = new Sprite(stringBuffer13.toString(), true);
                }
            } catch (Exception ignored) {
            }
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 1) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[i], mode);
            }
            this.sequences = new byte[][]{{0, 1}};
            this.sequence = this.sequences[0];
        } else if (string.equals("gongg")) {
            // Same two-image, four-frame layout as "planef", at 20x36.
            int frameCount = 4;
            this.width = 20;
            this.height = 36;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer14 = new StringBuffer(string);
                    stringBuffer14.append(i);
                    drawable[i] = new Sprite(stringBuffer14.toString(), true);
                }
            } catch (Exception ignored) {
            }
            byte[] sequence = {0, 0, 1, 1};
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 1) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[sequence[i]], mode);
            }
            this.sequences = new byte[][]{{0, 1}};
            this.sequence = this.sequences[0];
        } else if (string.equals("gongj")) {
            // Four 35x40 frames, with frames 2 and 3 in mode 1.
            int frameCount = 4;
            this.width = 35;
            this.height = 40;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer15 = new StringBuffer(string);
                    stringBuffer15.append(i);
                    drawable[i] = new Sprite(stringBuffer15.toString(), true);
                }
            } catch (Exception ignored) {
            }
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 1) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[i], mode);
            }
            // Sequence 1 holds frames 0 and 1 for three steps each; with the flag, 2 is added,
            // giving {2,2,2,3,3,3}.
            this.sequences = new byte[][]{{0, 0}, new byte[]{0, 0, 0, 1, 1, 1}, {0, 0}};
            this.sequence = this.sequences[0];
        } else if (string.equals("paoEf")) {
            // Same two-image, four-frame layout as "planef", at 30x36.
            int frameCount = 4;
            this.width = 30;
            this.height = 36;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer16 = new StringBuffer(string);
                    stringBuffer16.append(i);
                    drawable[i] = new Sprite(stringBuffer16.toString(), true);
                }
            } catch (Exception ignored) {
            }
            byte[] sequence = {0, 0, 1, 1};
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 1) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[sequence[i]], mode);
            }
            this.sequences = new byte[][]{{0, 1}};
            this.sequence = this.sequences[0];
        } else if (string.equals("zangb")) {
            // Six 113x43 frames, with frames 3 to 5 in mode 1, so the flag offset is 6/2 = 3.
            int frameCount = 6;
            this.width = 113;
            this.height = 43;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer17 = new StringBuffer(string);
                    stringBuffer17.append(i);
                    drawable[i] = new Sprite(stringBuffer17.toString(), true);
                }
            } catch (Exception ignored) {
            }
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 2) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[i], mode);
            }
            // With the flag, sequence 1 {1,1,1,2,2,2} becomes {4,4,4,5,5,5}, and sequence 0
            // becomes {3,3}.
            this.sequences = new byte[][]{{0, 0}, {1, 1, 1, 2, 2, 2}};
            this.sequence = this.sequences[0];
        } else if (string.equals("bubing")) {
            // Four 74x45 frames, with frames 2 and 3 in mode 1; with the flag, sequences 0 and 2
            // become {2,2} and sequence 1 becomes {3,3}.
            int frameCount = 4;
            this.width = 74;
            this.height = 45;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer18 = new StringBuffer(string);
                    stringBuffer18.append(i);
                    drawable[i] = new Sprite(stringBuffer18.toString(), true);
                }
            } catch (Exception ignored) {
            }
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 1) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[i], mode);
            }
            this.sequences = new byte[][]{{0, 0}, {1, 1}, {0, 0}};
            this.sequence = this.sequences[0];
        } else if (string.equals("blast")) {
            // Sheet cut into 20x20 tiles, with both column and row counts taken from the sheet
            // size. A sheet 80 wide and 20 high gives 4 columns and 1 row, which fills the four
            // slots.
            int frameCount = 4;
            this.width = 20;
            this.height = 20;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int columns = sheet.width / this.width;
            int row = sheet.height / this.height;
            int tilecount = 0;
            for (int j = 0; j < row; j++) {
                for (int i = 0; i < columns; i++) {
                    drawable[tilecount] = new Sprite(sheet, i, j, this.width, this.height);
                    tilecount++;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("mini_icons")) {
            // Same sheet cut as "blast" with 10x10 tiles; for example, a sheet 40 wide and 10 high
            // gives four frames.
            int frameCount = 4;
            this.width = 10;
            this.height = 10;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int columns = sheet.width / this.width;
            int row = sheet.height / this.height;
            int tilecount = 0;
            for (int j = 0; j < row; j++) {
                for (int i = 0; i < columns; i++) {
                    drawable[tilecount] = new Sprite(sheet, i, j, this.width, this.height);
                    tilecount++;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("hud_icons_2")) {
            // Two 11x11 frames from numbered files, shown in order.
            int frameCount = 2;
            this.width = 11;
            this.height = 11;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int k = 0; k < frameCount; k++) {
                    StringBuffer stringBuffer19 = new StringBuffer(string);
                    stringBuffer19.append(k);
                    drawable[k] = new Sprite(stringBuffer19.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("hud_icons")) {
            // Three 13x16 frames from numbered files, shown in order.
            int frameCount = 3;
            this.width = 13;
            this.height = 16;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer20 = new StringBuffer(string);
                    stringBuffer20.append(i);
                    drawable[i] = new Sprite(stringBuffer20.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("action_icons")) {
            // Eight numbered images are loaded, but frames are built through the table below.
            int frameCount = 8;
            this.width = 16;
            this.height = 16;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer21 = new StringBuffer(string);
                    stringBuffer21.append(i);
                    drawable[i] = new Sprite(stringBuffer21.toString(), true);
                }
            } catch (Exception ignored) {
            }
            // Frames 1 and 2 both show image 1, and each later frame shows the image one below its
            // own index, so frame 7 shows image 6.
            byte[] sequence = {0, 1, 1, 2, 3, 4, 5, 6};
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[sequence[i]], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("buttons")) {
            // Sheet cut into 14x12 tiles, four per row; a sheet 12 pixels high gives the four
            // frames.
            int frameCount = 4;
            this.width = 14;
            this.height = 12;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int row = sheet.height / this.height;
            int tilecount = 0;

            for (int j = 0; j < row; j++) {
                for (int i = 0; i < 4; i++) {
                    drawable[tilecount] = new Sprite(sheet, i, j, this.width, this.height);
                    tilecount++;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("small_circle")) {
            // Same sheet cut as "blast" with 20x21 tiles; a sheet 40 wide and 21 high gives the
            // two frames.
            int frameCount = 2;
            this.width = 20;
            this.height = 21;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int columns = sheet.width / this.width;
            int row = sheet.height / this.height;
            int tilecount = 0;
            for (int j = 0; j < row; j++) {
                for (int i = 0; i < columns; i++) {
                    drawable[tilecount] = new Sprite(sheet, i, j, this.width, this.height);
                    tilecount++;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("portraits")) {
            // Four 49x61 frames from numbered files; each wrapper then gets setRegion with 6 and
            // the frame size.
            int frameCount = 4;
            this.width = 49;
            this.height = 61;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer22 = new StringBuffer(string);
                    stringBuffer22.append(i);
                    drawable[i] = new Sprite(stringBuffer22.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
                this.frames[i].setRegion(6, this.width, this.height);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("gonge")) {
            // Two 38x34 frames, the second in mode 1, each given setRegion with 36 and the frame
            // size.
            int frameCount = 2;
            this.width = 38;
            this.height = 34;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer23 = new StringBuffer(string);
                    stringBuffer23.append(i);
                    drawable[i] = new Sprite(stringBuffer23.toString(), true);
                }
            } catch (Exception ignored) {
            }
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 0) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[i], mode);
                this.frames[i].setRegion(36, this.width, this.height);
            }
            // With the flag, 2/2 = 1 is added, so {0,0} becomes {1,1} and shows the mode-1 frame.
            this.sequences = new byte[][]{{0, 0}};
            this.sequence = this.sequences[0];
        } else if (string.equals("bwater")) {
            // Three 8x19 frames from numbered files, shown in order.
            int frameCount = 3;
            this.width = 8;
            this.height = 19;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer24 = new StringBuffer(string);
                    stringBuffer24.append(i);
                    drawable[i] = new Sprite(stringBuffer24.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("b_smoke")) {
            // Four 13x10 frames from numbered files, shown in order.
            int frameCount = 4;
            this.width = 13;
            this.height = 10;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer25 = new StringBuffer(string);
                    stringBuffer25.append(i);
                    drawable[i] = new Sprite(stringBuffer25.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("waterb")) {
            // Three 24x24 frames from numbered files, shown in order.
            int frameCount = 3;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer stringBuffer26 = new StringBuffer(string);
                    stringBuffer26.append(i);
                    drawable[i] = new Sprite(stringBuffer26.toString(), true);
                }
            } catch (Exception ignored) {
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("boutfe")) {
            // Same two-image, four-frame layout as "planef", at 32x16.
            int frameCount = 4;
            this.width = 32;
            this.height = 16;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < 2; i++) {
                    StringBuffer stringBuffer27 = new StringBuffer(string);
                    stringBuffer27.append(i);
                    drawable[i] = new Sprite(stringBuffer27.toString(), true);
                }
            } catch (Exception ignored) {
            }
            byte[] sequence = {0, 0, 1, 1};
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 1) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[sequence[i]], mode);
            }
            this.sequences = new byte[][]{{0, 1}};
            this.sequence = this.sequences[0];
        } else if (string.equals("boutf")) {
            // Four images spread over six 65x85 frames: frame 0 shows image 0, frames 1 and 2 show
            // image 1 (all mode 0), frame 3 shows image 2, and frames 4 and 5 show image 3 (mode
            // 1).
            int frameCount = 6;
            this.width = 65;
            this.height = 85;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            try {
                for (int i = 0; i < 4; i++) {
                    StringBuffer stringBuffer29 = new StringBuffer(string);
                    stringBuffer29.append(i);
                    drawable[i] = new Sprite(stringBuffer29.toString(), true);
                }
            } catch (Exception ignored) {
            }
            byte[] sequence = {0, 1, 1, 2, 3, 3};
            int mode = 0;
            for (int i = 0; i < frameCount; i++) {
                if (i > 2) {
                    mode = 1;
                }
                this.frames[i] = new Sprite(drawable[sequence[i]], mode);
            }
            // With the flag, 6/2 = 3 is added, so sequence 0 {0,0,0,1,1,1} becomes {3,3,3,4,4,4},
            // and sequence 2 {2,2} becomes {5,5}.
            this.sequences = new byte[][]{{0, 0, 0, 1, 1, 1}, {1}, {2, 2}, {1}};
            this.sequence = this.sequences[0];
        } else if (string.equals("levelup")) {
            // The single frame is the image loaded by the bare name, with no number suffix and no
            // mode wrapper.
            int frameCount = 1;
            this.width = 47;
            this.height = 11;
            this.frames = new Sprite[frameCount];
            this.frames[0] = new Sprite(string, true);
            this.sequence = new byte[1];
            this.sequence[0] = 0;
        } else if (string.equals("lchars")) {
            // Thirteen 8x11 frames. There is no try block here, so a file that fails to load ends
            // the constructor with that exception.
            int frameCount = 13;
            this.width = 8;
            this.height = 11;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                StringBuffer stringBuffer31 = new StringBuffer(string);
                stringBuffer31.append(i);
                drawable[i] = new Sprite(stringBuffer31.toString(), true);
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("chars")) {
            // Twelve 6x7 frames from numbered files; a load failure propagates to the caller.
            int frameCount = 12;
            this.width = 6;
            this.height = 7;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                StringBuffer stringBuffer31 = new StringBuffer(string);
                stringBuffer31.append(i);
                drawable[i] = new Sprite(stringBuffer31.toString(), true);
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("cursor")) {
            // Six 18x18 frames from numbered files; a load failure propagates to the caller.
            int frameCount = 6;
            this.width = 18;
            this.height = 18;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                StringBuffer stringBuffer31 = new StringBuffer(string);
                stringBuffer31.append(i);
                drawable[i] = new Sprite(stringBuffer31.toString(), true);
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("gamemenud")) {
            // Three 79x33 frames from numbered files; a load failure propagates to the caller.
            int frameCount = 3;
            this.width = 79;
            this.height = 33;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                StringBuffer stringBuffer31 = new StringBuffer(string);
                stringBuffer31.append(i);
                drawable[i] = new Sprite(stringBuffer31.toString(), true);
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("gamemenu")) {
            // Sheet cut into 49x13 tiles, with columns and rows taken from the sheet size; a sheet
            // 49 wide and 78 high gives one column of six frames.
            int frameCount = 6;
            this.width = 49;
            this.height = 13;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            Sprite sheet = new Sprite(string, true);
            int columns = sheet.width / this.width;
            int row = sheet.height / this.height;
            int tilecount = 0;
            for (int j = 0; j < row; j++) {
                for (int i = 0; i < columns; i++) {
                    drawable[tilecount] = new Sprite(sheet, i, j, this.width, this.height);
                    tilecount++;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("alpha")) {
            // Two 24x24 frames from numbered files; a load failure propagates to the caller.
            int frameCount = 2;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                StringBuffer stringBuffer32 = new StringBuffer(string);
                stringBuffer32.append(i);
                drawable[i] = new Sprite(stringBuffer32.toString(), true);
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("man")) {
            // Variation picks both the file set and its size: variation 0 loads 14 frames and any
            // other value loads 18.
            int frameCount = 18;
            if (variation == 0) {
                frameCount = 14;
            }
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                StringBuffer stringBuffer34 = new StringBuffer(string);
                // File names are the base name, the variation, an underscore and a two-digit
                // index: variation 1 gives "man1_07" for frame 7 and "man1_12" for frame 12.
                stringBuffer34.append(variation).append("_");
                if (i < 10) {
                    stringBuffer34.append("0");
                }
                stringBuffer34.append(i);
                drawable[i] = new Sprite(stringBuffer34.toString(), true);
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("map")) {
            // Forty-nine 24x24 frames named with a two-digit index, "map00" to "map48".
            int frameCount = 49;
            this.width = 24;
            this.height = 24;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                StringBuffer stringBuffer35 = new StringBuffer(string);
                if (i < 10) {
                    stringBuffer35.append('0');
                }
                stringBuffer35.append(i);
                drawable[i] = new Sprite(stringBuffer35.toString(), true);
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        } else if (string.equals("logo")) {
            // Four 136x118 frames from numbered files, shown in order.
            int frameCount = 4;
            this.width = 136;
            this.height = 118;
            this.frames = new Sprite[frameCount];
            Sprite[] drawable = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                StringBuffer stringBuffer36 = new StringBuffer(string);
                stringBuffer36.append(i);
                drawable[i] = new Sprite(stringBuffer36.toString(), true);
            }
            for (int i = 0; i < frameCount; i++) {
                this.frames[i] = new Sprite(drawable[i], 0);
            }
            this.sequence = new byte[frameCount];
            for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
                this.sequence[b] = b;
            }
        }
    }

    /**
     * Shares frames, sequence and sequences with the source by reference and copies its frame
     * position, place, fallAccum, visibility, size and duration. Type, phase, motion, text and
     * particle data keep their defaults, so create sets them afterwards.
     */
    public Sprite2(Sprite2 sprite) {
        this.frames = sprite.frames;
        this.sequence = sprite.sequence;
        this.frameIndex = sprite.frameIndex;
        this.x = sprite.x;
        this.y = sprite.y;
        this.fallAccum = sprite.fallAccum;
        this.visible = sprite.visible;
        this.width = sprite.width;
        this.height = sprite.height;
        this.duration = sprite.duration;
        this.sequences = sprite.sequences;
    }

    /**
     * Sets only the size and leaves frames and sequence null. Only the label and particle paths of
     * drawSprite can draw it, and update's animation path needs a sequence.
     */
    public Sprite2(int width, int height) {
        this.width = width;
        this.height = height;
    }


    private Sprite2() {
    }

    /**
     * Number of steps in the current sequence, which can differ from the number of images.
     */
    public final int getSequenceLength() {
        return this.sequence.length;
    }


    /**
     * Number of images; selectSequence adds half of this when its flag is set.
     */
    public final int getFrameCount() {
        return this.frames.length;
    }

    /**
     * Moves to position n of the current sequence; an n at or past its length leaves the position
     * unchanged.
     */
    public final void setFrame(int n) {
        if (n < this.sequence.length) {
            this.frameIndex = (byte) n;
        }
    }

    /**
     * Both values are cut to 16 bits, so 40000 is stored as -25536.
     */
    public final void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /**
     * Steps one position and wraps to 0 past the last entry, so a three-entry sequence goes 0, 1,
     * 2, 0.
     */
    public final void nextFrame() {
        this.frameIndex++;
        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 0;
        }
    }

    /**
     * Clearing ticks makes the first entry of the new sequence wait a full duration before update
     * steps past it.
     */
    public final void setSequence(byte[] sequence) {
        this.sequence = sequence;
        this.frameIndex = 0;
        this.ticks = 0;
    }

    // When flag is set, the sequence is shifted into the second half of the frames.
    public final void selectSequence(int index, boolean flag) {
        // A missing table or an out-of-range index leaves the current animation running unchanged.
        if (this.sequences == null || index >= this.sequences.length) {
            return;
        }
        byte[] sequence = this.sequences[index];
        if (flag) {
            // Shifts a copy, so the stored row in sequences keeps its original frame numbers.
            byte[] toCopy = new byte[sequence.length];
            for (int i = 0; i < toCopy.length; i++) {
                // For an 8-frame sheet the offset is 8/2 = 4, so entry 1 becomes 5.
                toCopy[i] = (byte) (sequence[i] + getFrameCount() / 2);
            }
            sequence = toCopy;
        }
        setSequence(sequence);
    }

    /**
     * Draws frame number frame, not a sequence position, at the sprite's place plus the offset.
     * Types 2, 3 and 4 are passed to drawSprite instead, which ignores frame and scale.
     */
    public final void drawFrame(Graphics graphics, int frame, int xOff, int yOff, int scale) {
        if (type == 2 || type == 4 || type == 3) {
            drawSprite(graphics, xOff, yOff);
            return;
        }
        if (!visible) {
            return;
        }
        int px = x + xOff;
        int py = y + yOff;
        Sprite frameImage = this.frames[frame];
        frameImage.drawAt(graphics, px, py, scale);
    }


    public final void drawAt(Graphics g, int xOff, int yOff, int scale) {
        // Turns the current position into a frame number through sequence before drawing.
        int frameIdx = this.sequence[this.frameIndex];
        drawFrame(g, frameIdx, xOff, yOff, scale);
    }

    /**
     * Type checks come before the visibility check, so particle, circle-and-bar and line effects
     * draw even when visible is false. The last two also ignore xOff and yOff.
     */
    public void drawSprite(Graphics graphics, int xOff, int yOff) {
        try {
            // Each particle's pixel position is its fixed-point offset divided by 1024 plus the
            // sprite's place and the draw offset; 5120 becomes 5 pixels.
            if (type == 2 || type == 4) {
                graphics.setColor(colour);
                for (int i = 0; i < 5; i++) {
                    if (particleActive[i]) {
                        graphics.fillRect((particlePos[i][0] >> 10) + xOff + x, (particlePos[i][1] >> 10) + yOff + y, particleSize[i], particleSize[i]);
                    }
                }
                return;
            }
            if (type == 6) {
                // update toggles frameIndex between 0 and 1 for type 6, so the fill alternates
                // between two colours on each tick.
                if (frameIndex == 0) {
                    graphics.setColor(0xEFD700);
                } else {
                    graphics.setColor(0xFFFFFF);
                }
                int halfWidth;
                // With dx > 0 and x = 50, the circle covers 50 to 80 and the bar runs from 65 to
                // the right screen edge. Otherwise the circle ends at x and the bar runs from the
                // left edge to x - 15.
                if (dx > 0) {
                    halfWidth = x + 15;
                    graphics.fillArc(x, y - 15, 30, 30, 0, 360);
                    graphics.fillRect(halfWidth, y - 15, GameCanvas.screenWidth - halfWidth, 30);
                } else {
                    halfWidth = x - 15;
                    graphics.fillArc(x - 30, y - 15, 30, 30, 0, 360);
                    graphics.fillRect(0, y - 15, halfWidth, 30);
                }
                return;
            }
            if (type == 3) {
                // A 4-pixel black line rising 2 pixels toward the direction of travel; a dx of 0
                // takes the leftward branch.
                graphics.setColor(0);
                if (dx > 0) {
                    graphics.drawLine(x, y, x + 4, y - 2);
                    return;
                } else {
                    graphics.drawLine(x - 4, y - 2, x, y);
                    return;
                }
            }
            if (!visible) {
                return;
            }
            int px = x + xOff;
            int py = y + yOff;
            // Labels draw their text at the offset position and skip frames and shaking.
            if (text != null) {
                GameCanvas.drawAlignedText(graphics, text, px, py, fontId, 33);
                return;
            }
            // While shakeTicks is above 0, the position is moved by a random amount before the
            // frame is drawn.
            if (shakeTicks > 0) {
                px += GameCanvas.randomRange(-4, 5);
                py += GameCanvas.randomRange(-1, 2);
            }
            // The frame number is taken through the current sequence, just as in drawAt.
            byte frameIdx = sequence[frameIndex];
            Sprite frameImage = frames[frameIdx];
            frameImage.drawSprite(graphics, px, py);
        } catch (Exception e) {
            System.out.println("wore");
        }
    }


    /**
     * Sizes the object from the font's text width and glyph height and sets type 5. Phase stays
     * -1, so update runs the bouncing branch, which expects a negative starting velocity; a
     * velocity of 0 ends the bounce on the first update.
     */
    public static Sprite2 createLabel(String text, int dx, int velocity, byte fontId) {
        int textWidth = GameCanvas.textWidth(fontId, text);
        int lineHeight = GameCanvas.glyphHeight(fontId);
        Sprite2 label = new Sprite2(textWidth, lineHeight);
        label.fontId = fontId;
        label.text = text;
        label.dx = dx;
        label.velocity = velocity;
        label.type = 5;
        return label;
    }

    /**
     * With a source sprite, the new object shares its frames and copies its place. Without one, it
     * is a blank object, and for types 2 and 4 it gets five particles at its origin. In both cases
     * the motion, timing and type fields given here are applied.
     */
    public static Sprite2 create(Sprite2 fxSprite, int dx, int dy, int velocity, int phase, int duration, byte type) {
        Sprite2 sprite = null;
        if (fxSprite != null) {
            sprite = new Sprite2(fxSprite);
        } else {
            sprite = new Sprite2(0, 0);
            // Particles are built only on the blank path; copying a source sprite never creates
            // particle arrays.
            if (type == 2 || type == 4) {
                if (type == 4) {
                    sprite.colour = 0xEEEEFF;
                }
                sprite.particlePos = new int[5][2];
                sprite.particleVel = new short[5][2];
                sprite.particleSize = new byte[5];
                sprite.particleActive = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    sprite.particleActive[i] = true;
                    if (type == 4) {
                        // The remainder of a signed int is between -3 and 3, so after the shift
                        // each velocity is a multiple of 1024 from -3072 to 3072, up to 3 pixels
                        // per update.
                        sprite.particleVel[i][0] = (short) ((GameCanvas.random.nextInt() % 4) << 10);
                        sprite.particleVel[i][1] = (short) ((GameCanvas.random.nextInt() % 4) << 10);
                    } else {
                        // Horizontal speed falls between -4096 and 4095 and vertical speed between
                        // -2048 and 2047, both in 1/1024-pixel units.
                        sprite.particleVel[i][0] = (short) ((Math.abs(GameCanvas.random.nextInt()) % 8192) - 4096);
                        sprite.particleVel[i][1] = (short) ((Math.abs(GameCanvas.random.nextInt()) % 4096) - 2048);
                    }
                    // Each particle is 1 or 2 pixels square.
                    sprite.particleSize[i] = (byte) ((Math.abs(GameCanvas.random.nextInt()) % 2) + 1);
                }
            }
        }
        sprite.type = type;
        sprite.phase = phase;
        sprite.duration = duration;
        sprite.dx = dx;
        sprite.dy = dy;
        sprite.velocity = velocity;
        // Every object made here ends its counted animation by clearing alive instead of holding
        // the last frame.
        sprite.oneShot = true;
        return sprite;
    }

    /**
     * Call once per tick before drawing; each call adds 50 to ticks, and every lifetime and frame
     * delay is compared against that total.
     */
    public void update() {
        if (!this.alive) {
            return;
        }
        this.ticks += 50;
        // The count stops at -1, so a shakeTicks of 3 shakes the sprite for the next two draws.
        if (shakeTicks >= 0) {
            shakeTicks--;
        }
        switch (type) {
            case 2:
            case 4:
                updateParticles();
                return;
            case 5:
                // Once settled, the label stays alive until ticks reaches 400, which takes eight
                // more updates.
                if (phase != -1) {
                    if (ticks >= 400) {
                        alive = false;
                    }
                    return;
                } else {
                    // Bouncing label: moves sideways and settles after its bounces die out.
                    setPosition(x + dx, y);
                    // Starting velocity -6 moves fallAccum to -21 and back to 0, then bounces with
                    // velocity -3, then -1, and settles when velocity halves to 0.
                    fallAccum += velocity;
                    if (fallAccum >= 0) {
                        fallAccum = 0;
                        // Integer division truncates toward zero, so a velocity of 1 becomes 0 and
                        // ends the bouncing.
                        velocity = (-velocity) / 2;
                        if (velocity == 0) {
                            phase = 1;
                            ticks = 0;
                        }
                    } else {
                        velocity++;
                    }
                    return;
                }
            case 3:
                // Type 3 moves in a straight line and has no lifetime check here.
                setPosition(x + dx, y + dy);
                return;
            case 6:
                // Alternates between 0 and 1 each update to switch the fill colour that drawSprite
                // uses.
                frameIndex = (frameIndex + 1) % 2;
                if (ticks >= duration) {
                    alive = false;
                    return;
                }
                break;
            default:
                // Movement and fallAccum change on every update, even when phase has stopped the
                // frame stepping.
                setPosition(x + dx, y + dy);
                fallAccum += velocity;
                if (phase != 0) {
                    if (ticks >= duration) {
                        nextFrame();
                        // Only type 0 counts loops, and a loop ends when nextFrame wraps to 0.
                        // With phase 2 and a three-entry sequence, the second wrap drops phase to
                        // 0.
                        if (type == 0 && frameIndex == 0 && phase > 0) {
                            phase--;
                            if (phase <= 0) {
                                // Holds the last entry of the sequence; a sprite that is not
                                // oneShot keeps showing it, since phase 0 stops further steps.
                                setFrame(getSequenceLength() - 1);
                                if (oneShot) {
                                    alive = false;
                                }
                            }
                        }
                        // Restarting ticks makes each frame last duration ticks.
                        ticks = 0;
                    }
                }
                break;
        }
    }

    /**
     * Runs only for types 2 and 4 through update, and ends the effect once ticks reaches duration.
     */
    public final void updateParticles() {
        if (type != 4) {
            // Lowers the top two bytes of the RGB value by 4 each update; starting from 0xFFE000,
            // the middle byte reaches zero after 56 updates.
            colour -= 0x040400;
        }
        for (int i = 0; i < 5; i++) {
            if (particleActive[i]) {
                // Each axis is pulled 256 units toward zero per update. Because create sets these
                // speeds to multiples of 1024, they land exactly on 0; a speed of 3072 stops after
                // 12 updates.
                if (type == 4) {
                    particlePos[i][0] += particleVel[i][0];
                    particlePos[i][1] += particleVel[i][1];
                    if (particleVel[i][0] < 0) {
                        particleVel[i][0] += 256;
                    } else if (particleVel[i][0] > 0) {
                        particleVel[i][0] -= 256;
                    }
                    if (particleVel[i][1] < 0) {
                        particleVel[i][1] += 256;
                    } else if (particleVel[i][1] > 0) {
                        particleVel[i][1] -= 256;
                    }
                } else {
                    // Falling particles accelerate downwards.
                    particlePos[i][0] += particleVel[i][0];
                    particlePos[i][1] += particleVel[i][1];
                    // Adds a downward quarter-pixel per update to the vertical speed, so paths
                    // curve down.
                    particleVel[i][1] += 256;
                }
            }
        }
        // All five particles end together when the object's lifetime runs out.
        if (ticks >= duration) {
            alive = false;
        }
    }
}
