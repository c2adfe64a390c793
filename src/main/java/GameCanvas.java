/*
 * Runs the game's full-screen canvas: the constructor shows it, loads the splash image and
 * language data, and starts a thread whose run method plays a two-stage splash reveal and then
 * drives a fixed-rate loop of scene update and repaint. Key events are turned into bit masks and
 * kept in held and pressed fields, which the scene reads through the polling methods. Static
 * helpers serve the rest of the game: random numbers, record store saves keyed by name plus slot,
 * bitmap-glyph text drawing, and resource lookup. loadResources must run before getResource or
 * openResource.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public Scene scene;
    private boolean running;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Bit set on press and cleared on release, so it tells which actions are down right now.
     */
    public int heldKeys;   //持续按键
    /**
     * Bit set on press and cleared only when isKeyPressed reads it, so each press is seen once
     * even if the key was already released.
     */
    public int pressedKeys;  //触发按键
    /**
     * Action of the most recent press, cleared when that same action is released; with lastKeyTime
     * it drives isLongPressed.
     */
    public int lastKey;
    public long lastKeyTime;
    public static final Font boldFont;
    public static final Font plainFont;
    public static final int plainBaseline;
    public static final int plainLineSpacing;

    public static final int boldBaseline;
    public static final int boldLineSpacing;

    private static Display display;
    /**
     * Indexed by font index 0 or 1; filled by loadGlyphSets and read by textWidth, glyphHeight and
     * drawGlyphText.
     */
    public static Sprite2[] glyphSets = new Sprite2[2];

    public static Random random = new Random();
    /**
     * For each glyph set, the lowest and highest character it handles; characters outside that
     * range are skipped when drawing.
     */
    public static final short[] glyphRangeMin = {'-', '+'};
    public static final short[] glyphRangeMax = {'9', '9'};
    /**
     * Maps ch minus the range start to a sprite frame, where -1 means draw with the system font.
     * In set 0, starting at '-', '-' gives frame 10, '.' gives 11, '/' gives -1, and '0' to '9'
     * give frames 0 to 9.
     */
    public static final byte[][] glyphCharMap = {{10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};

    public static boolean[] glyphSetLoaded = new boolean[]{true,true};
    public static String[] menuItems;
    public boolean ready;
    public boolean suspended;
    public static int currentIndex = -1;
    public static int frame;
    /**
     * Shared pause flag: while set, the loop skips update, paint shows the pause text, and
     * keyPressed only listens for the star key.
     */
    public static boolean paused = false;

    public boolean introPlaying;
    /**
     * Reaches 2 at the end of run's intro loop; paint then clears introPlaying.
     */
    public int introStage;   //标识开头加载阶段
    public Image splashImage;
    public static int counter;
    public static int loadedCount;
    /**
     * Width of each white bar in the intro; run counts it down from 16 to 0, uncovering the splash
     * image step by step.
     */
    private static int barWidth = 16;




    //初始化
    public GameCanvas(MIDlet midlet){
        // The canvas covers the whole screen, and the size used below is fixed at 240x320 rather
        // than read from the device.
        super.setFullScreenMode(true);
        this.running = false;
        this.heldKeys = 0;
        this.lastKey = 0;
        this.suspended = false;
        this.introPlaying = true;
        this.introStage = 0;
        this.splashImage = null;
        try {
            // Scenes reach this canvas through Scene.manager, so it is set before anything else is
            // loaded.
            Scene.manager = this;
            screenWidth = 240;
            screenHeight = 320;

            display = Display.getDisplay(midlet);  // 指向 当前 midlet
            display.setCurrent(this);
            this.splashImage = Image.createImage("/mw.png");   //开头图片
            Scene.load("/lang.dat");
            // The thread starts last, after the splash image exists, so the intro has its image
            // from the first frame.
            new Thread(this).start();
        } catch (Exception e) {
            // Any load failure replaces the canvas with an error form whose Exit command ends the
            // MIDlet through commandAction.
            showFatalError(e.toString());
        }
    }

    public static int randomBelow(int bound) {
        return randomRange(0, bound);
    }
    public static int randomRange(int min, int max) {
        // The remainder of the absolute random value gives a number from min up to max minus one;
        // for example, min 5 and max 8 give 5, 6 or 7.
        return min + Math.abs(random.nextInt()) % (max - min);
    }
    public static int nextRandom() {
        return random.nextInt();
    }

    private void showFatalError(String errorMessage) {
        this.running = false;
        Form form = new Form("Fatal error!");
        form.append(errorMessage);
        // Type 7 is Command.EXIT, with priority 1.
        form.addCommand(new Command("Exit", 7, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }


    /***
     * 读存档
     */
    public static byte[] loadRecord(String name, int slot) throws Exception {
        // Each slot has its own store named by appending the slot number, so name "save" with slot
        // 2 opens "save2".
        name = (new StringBuffer()).append(name).append(slot).toString();
        RecordStore store = null;
        byte[] data = null;

        try {
            // Opened without create, so a slot that was never written gives back null; the data
            // lives in record 1 only.
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
        // Closing runs on both paths, and errors from closing are ignored.
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * 写存档
     */
    public static void saveRecord(String name, int slot, byte[] data) throws Exception {
        name = (new StringBuffer()).append(name).append(slot).toString();

        try {
            // Deleting first usually leaves the reopened store empty, so the addRecord branch
            // below stores the data as record 1.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }

        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Reached only when the delete failed and the store still holds records; record 1
                // is then overwritten.
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception closeError) {
                return;
            }
        }
        try {
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static int recordSize(String name) {
        int size = 0;
        RecordStore store = null;

        try {
            // Opens with create set, so asking about a missing store creates it; returns the free
            // bytes reported for that store, or 0 if opening fails.
            size = (store = RecordStore.openRecordStore(name, true)).getSizeAvailable();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return size;
    }




    public static int textWidth(byte fontIndex, String text) {
        // Every character counts as one glyph width; for example, a 5-character text with 8-pixel
        // glyphs is 40 pixels wide.
        return glyphSets[fontIndex].width * text.length();
    }



    public static int glyphHeight(byte fontIndex) {
        return glyphSets[fontIndex].height;
    }

    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static void fillColorRect(Graphics g, int color,
                                     int x, int y, int width, int height)  //填充颜色矩形
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public final void showNotify() {
        // Keys are cleared on both show and hide, so no key stays held across an interruption.
        this.clearKeys();
        if (this.scene != null) {
            this.scene.reset();
        }
    }

    public final void hideNotify() {
        this.clearKeys();
        if (this.scene != null) {
            // Going to the background sets paused unless suspended is set, so the player must
            // resume with the star key.
            if (!this.suspended) {
                paused = true;
            }

            if (!this.ready) {
                this.suspended = false;
                return;
            }
        } else {
            paused = true;
        }

    }


    public static void drawAlignedText(Graphics g, String text,   //按对齐标志调整坐标后，交给定制的写字函数
                                              int x, int y, int index,
                                              int alignFlags) {
        // Bits follow the MIDP anchors: 8 is RIGHT, 1 HCENTER, 32 BOTTOM and 2 VCENTER, with right
        // and bottom taking priority. With HCENTER and a 40-pixel text, x moves left by 20.
        if ((alignFlags & 8) != 0) {  //在右
            x -= textWidth((byte)index, text);
        } else if ((alignFlags & 1) != 0) {  //在hcen
            x -= textWidth((byte)index, text) / 2;
        }
        if ((alignFlags & 32) != 0) {   //在底
            y -= glyphHeight((byte)index);
        } else if ((alignFlags & 2) != 0) {  //在vcen
            y -= glyphHeight((byte)index) / 2;
        }
        drawGlyphText(g, text, x, y, index);
    }


    public static void drawGlyphText(Graphics g, String text, int x, int y, int index) {
        int length = text.length();

        // Characters outside the set's range are skipped with no gap; mapped ones draw a sprite
        // frame, and unmapped ones inside the range fall back to the current font.
        for(int i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) >= glyphRangeMin[index] && ch <= glyphRangeMax[index]) {
                byte frameIndex;
                if ((frameIndex = glyphCharMap[index][ch - glyphRangeMin[index]]) != -1) {
                    glyphSets[index].setFrame(frameIndex);
                    glyphSets[index].drawSprite(g, x, y);
                    x += glyphSets[index].width;
                } else {
                    // The character becomes a one-byte string drawn with anchor 20 (TOP|LEFT), and
                    // x advances by its font width.
                    byte[] bytes = new byte[]{(byte)ch};
                    String str = new String(bytes);
                    g.drawString(str, x, y, 20);
                    x += g.getFont().stringWidth(str);
                }
            }
        }

    }
    public static void drawPlainText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * The new scene is reset before it becomes current, and keys pressed for the old scene are
     * dropped.
     */
    public final void setCurrent(Scene scene) {
        this.clearKeys();
        scene.reset();
        this.scene = scene;
    }

    /**
     * serviceRepaints blocks until paint has run, so each loop iteration finishes drawing before
     * it sleeps.
     */
    public final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

/******
 * 早期 画面逻辑
 */

    private void paintIntro(Graphics g) {
        // Stages 0 and 1 draw the same way: the splash is centered (anchor 3, HCENTER|VCENTER),
        // then 11 white bars 16 pixels apart are drawn, and their width barWidth shrinks so the
        // image shows through more each frame.
        switch (this.introStage) {
            case 0:
                if (this.splashImage != null) {
                    g.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, 3);
                }

                for(int i = 0; i < 11; ++i) {
                    g.setColor(16777215);
                    g.fillRect(0 + i * 16, 0, barWidth, screenHeight);
                }

                return;
            case 1:   ////////////// 第二
                g.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, 3);

                for(int i = 0; i < 11; ++i) {
                    g.setColor(16777215);
                    g.fillRect(0 + i * 16, 0, barWidth, screenHeight);
                }

                return;
            default:
        }
    }

    public final void paint(Graphics g) {
        if (this.introPlaying) {    //开头动画
            this.paintIntro(g);
            // Stage 2 is set by run once both reveals are done; the splash image is dropped here
            // so it can be collected.
            if (this.introStage >= 2) {
                this.introStage = 0;
                this.introPlaying = false;
                this.splashImage = null;
            }

        } else if (paused) {
            g.setFont(plainFont);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);

            // Operator precedence makes y equal (screenHeight - plainBaseline) >> 1, for example
            // 154 for a 12-pixel baseline; anchor 17 is TOP|HCENTER.
            g.drawString(Scene.getText(21), screenWidth >> 1, screenHeight - plainBaseline >> 1, 17);

        } else {
            this.scene.paint(g);
        }
    }

    /**
     * Overrides Canvas.getGameAction to return this game's own bit masks. The negative codes and
     * the digit keys both map in, so '2' (50) and -1 both give 1, and '5' (53) and -5 both give
     * 16; unknown codes give 0.
     */
    public final int getGameAction(int keyCode) {
        int action = 0;
        switch (keyCode) {
            case -7:
                action = 2048;
                break;
            case -6:
                action = 1024;
                break;
            case -5:
                action = 16;
                break;
            case -4:
                action = 8;
                break;
            case -3:
                action = 4;
                break;
            case -2:
                action = 2;
                break;
            case -1:
                action = 1;
                break;
            case 48:
                action = 32;
                break;
            case 49:
                action = 64;
                break;
            case 50:
                action = 1;
                break;
            case 51:
                action = 128;
                break;
            case 52:
                action = 4;
                break;
            case 53:
                action = 16;
                break;
            case 54:
                action = 8;
                break;
            case 55:
                action = 256;
                break;
            case 56:
                action = 2;
                break;
            case 57:
                action = 512;
        }

        return action;
    }

    /**
     * Inverse for the digit keys: turns an action bit back into a key code between '0' and '9' and
     * asks the device for its name, so 16 gives 53, the '5' key. Any other value asks for key code
     * 0.
     */
    public final String getKeyLabel(int key) {
        int keyCode = 0;

        switch(key) {
            case 1:
                keyCode = 50;
                break;
            case 2:
                keyCode = 56;
                break;
            case 4:
                keyCode = 52;
                break;
            case 8:
                keyCode = 54;
                break;
            case 16:
                keyCode = 53;
                break;
            case 32:
                keyCode = 48;
                break;
            case 64:
                keyCode = 49;
                break;
            case 128:
                keyCode = 51;
                break;
            case 256:
                keyCode = 55;
                break;
            case 512:
                keyCode = 57;
        }

        return super.getKeyName(keyCode);
    }

    /**
     * While paused, only key code 42 (the '*' key) does anything, and it only clears the pause.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == 42) {
                paused = false;
            }
            return;
        }
        // Pressed state is recorded before the scene's onKey runs, so the scene already sees the
        // key as held.
        keyCode = this.getGameAction(keyCode);
        this.pressKey(keyCode);
        if (this.scene != null) {
            this.scene.onKey(keyCode);
        }
    }

    public final boolean anyKeyHeld() {
        return this.heldKeys != 0;
    }

    public final void clearKeys() {
        this.lastKey = 0;
        this.heldKeys = this.pressedKeys = 0;
    }

    /**
     * Reading clears the bits it tested, so a second call for the same press returns false until
     * the key is pressed again.
     */
    public final synchronized boolean isKeyPressed(int mask) {
        boolean wasPressed = (this.pressedKeys & mask) != 0;
        this.pressedKeys &= ~mask;
        return wasPressed;
    }

    public final boolean isHeld(int mask) {
        return (this.heldKeys & mask) != 0;
    }

    public final void keyReleased(int keyCode) {
        keyCode = this.getGameAction(keyCode);
        this.releaseKey(keyCode);
    }

    /**
     * True while the last pressed action has been down 400 ms or more; releaseKey clears lastKey,
     * which stops this.
     */
    public final boolean isLongPressed(int keyCode) {
        return this.lastKey == keyCode && System.currentTimeMillis() - this.lastKeyTime >= 400L;
    }

    public final synchronized void pressKey(int action) {
        this.lastKey = action;
        this.lastKeyTime = System.currentTimeMillis();
        this.heldKeys |= action;
        this.pressedKeys |= action;
    }

    public final synchronized void releaseKey(int action) {
        // Only the matching action clears lastKey, so releasing a different key leaves the long
        // press of the last key running.
        if (action == this.lastKey) {
            this.lastKey = 0;
        }
        // Pressed bits stay set, so a quick tap released before the next frame is still seen by
        // isKeyPressed.
        this.heldKeys &= ~action;
    }

    /*****  开头画面与主循环
     */
    public final void run() {
        try {
            // Each intro stage runs 16 frames of 62 ms, about one second, while barWidth falls
            // from 16 to 0. Stage 1 first switches to the company image, and stage 0 holds its
            // image for one more second.
            while(this.introStage < 2) {
                this.barWidth = 16;

                try {
                    switch (this.introStage) {
                        case 1:
                            this.splashImage = Image.createImage("/company.png");
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }

                while(this.barWidth > 0) {
                    --this.barWidth;

                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(62L);
                }

                if (this.introStage != 1) {
                    Thread.sleep(1000L);
                }


                ++this.introStage;
            }

            menuItems = new String[]{"\u5e2e\u52a9","\u6218\u6597\u52a8\u753b"};
            Game game = new Game();
            this.scene = game;

            // running is set before start; stopRunning clears it, which ends the loop and then the
            // MIDlet.
            this.running = true;
            game.start();

            while (this.running) {
                long frameStart = System.currentTimeMillis();

                // Updates stop while the canvas is hidden or paused, but the loop keeps turning at
                // the frame rate.
                if (this.isShown()) {
                    if (!paused) {  // 暂停
                        this.scene.update();
                        this.repaintNow();
                    }
                }


                long now = System.currentTimeMillis();
                long delay;

                // Aims at 65 ms per frame with at least 10 ms of sleep: a frame taking 40 ms
                // sleeps 25, and one taking 60 ms sleeps 10 instead of 5.
                if ((delay = 65L - (now - frameStart)) < 10L) {
                    delay = 10L;
                }

                if (delay > 0L) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {
                    }
                }
            }
            if (GameMidlet.midlet != null) {
                GameMidlet.midlet.notifyDestroyed();
                GameMidlet.midlet.destroyApp(false);
            }
            return;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }



    public final void stopRunning() {
        this.running = false;
    }

    public static void loadGlyphSets() throws Exception {
        // Sets 0 and 1 here line up with entries 0 and 1 of glyphRangeMin, glyphRangeMax and
        // glyphCharMap.
        glyphSets[0] = new Sprite2("chars");
        glyphSets[1] = new Sprite2("lchars");
    }

    /**
     * Any command ends the MIDlet; the Exit command of the error form is the one added in this
     * class.
     */
    public final void commandAction(Command command, Displayable displayable) {
        GameMidlet.midlet.notifyDestroyed();
    }
    /*******   资源逻辑
     */
    public static byte[][] resourceData;
    public static String[] resourceNames;
    // 读取资源名表与资源数据
    public static void loadResources() throws Exception {
        int i = 0;

        // string.pac holds an int count, then that many UTF strings, giving names in the same
        // order as the blocks in game.bin.
        InputStream namesIn = GameMidlet.midlet.getClass().getResourceAsStream("/string.pac");
        DataInputStream namesData = new DataInputStream(namesIn);
        try{
            resourceNames = new String[namesData.readInt()];
            for (i = 0; i < resourceNames.length; ++i) {
                resourceNames[i] = namesData.readUTF();
            }
            namesData.close();
            namesIn.close();
            namesIn = null;
            namesData = null;
            System.gc();
        }catch (Exception e){
            e.printStackTrace();
            System.gc();
        }
        // Sized from the name count, so both files must list the same number of resources in the
        // same order.
        resourceData = new byte[resourceNames.length][];
        InputStream dataIn = GameMidlet.midlet.getClass().getResourceAsStream("/game.bin");
        DataInputStream dataStream = new DataInputStream(dataIn);
        try{
            for (i = 0; i < resourceNames.length; ++i) {
                // 每个资源前有 4 字节大端长度
                int size =
                        (dataStream.read() & 255) << 24 |
                                (dataStream.read() & 255) << 16 |
                                (dataStream.read() & 255) << 8 |
                                (dataStream.read() & 255);
                // Blocks are read back to back with no index, so block i belongs to
                // resourceNames[i].
                resourceData[i] = new byte[size];
                // readFully waits for every byte, so the next length stays aligned.
                dataStream.readFully(resourceData[i], 0, resourceData[i].length);
            }
            dataStream.close();
            dataIn.close();
            dataIn = null;
            dataStream = null;
            System.gc();
        }catch (Exception e){
            e.printStackTrace();
            System.gc();
        }
    }

    //////////////   返回资源文件
    public static byte[] getResource(String name) throws Exception {
        // Linear search by exact name; it returns the stored array itself, or null when no name
        // matches.
        for (int i = 0; i < resourceNames.length; ++i) {
            if (name.equals(resourceNames[i])) {
                return resourceData[i];
            }
        }
        return  null;
    }
    public static InputStream openResource(String name) throws Exception {
        return new ByteArrayInputStream(getResource(name));
    }
    static {
        // Face 0 is SYSTEM, style 1 BOLD or 0 PLAIN, and size 8 SMALL. Line spacing adds 6 pixels
        // to the plain baseline and 8 to the bold one, so a 12-pixel plain baseline gives 18.
        boldFont = Font.getFont(0, 1, 8);
        plainFont = Font.getFont(0, 0, 8);
        plainBaseline = plainFont.getBaselinePosition();  //基线位置
        plainLineSpacing = plainBaseline + 6;
        boldBaseline = boldFont.getBaselinePosition();
        boldLineSpacing = boldBaseline + 8;

    }
}
