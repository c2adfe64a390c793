import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that the canvas updates and paints, and the game's shared helpers: the text table,
 * line wrapping and a fixed-point sine.
 */
public abstract class Scene {
    public static GameCanvas manager;
    private static String[] texts;
    public int sceneWidth = GameCanvas.screenWidth;
    public int sceneHeight = GameCanvas.screenHeight;

    /**
     * Reads a UTF-8 text table, one string a line; a string's index is its line number.
     */
    public static void load(String name) throws Exception {
        InputStream in = GameMidlet.midlet.getClass().getResourceAsStream(name);
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int ch;
        // '\r' is dropped, so CRLF and LF files give the same strings.
        while ((ch = reader.read()) != -1) {
            if (ch == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (ch != '\r') {
                line.append((char) ch);
            }
        }
        // The text after the last '\n' is kept, so a trailing newline adds an empty last entry.
        lines.addElement(line.toString());
        reader.close();
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static String getText(int index) {
        return texts[index];
    }

    /**
     * Breaks text into lines no wider than width, between any two characters and at '\n'.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // A line always takes at least one character. A character wider than width therefore
            // sits alone on its own line instead of producing empty lines.
            if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(ch) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(ch);
        }
        // The last line is always added, so empty text gives one empty line and text ending in
        // '\n' ends with an empty line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The sine of an angle in degrees, scaled by 1024.
     */
    public static int sin(int degrees) {
        // The cast truncates toward zero, so sin(90) is 1024 and sin(-90) is -1024.
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    public abstract void update() throws Exception;

    public abstract void paint(Graphics g);

    public abstract void reset();

    public void onKey(int key) {
    }

    public void start() throws Exception {
    }
}
