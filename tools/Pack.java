import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into a class folder: the two splash images and the resource pack
 * (string.pac with the entry names, game.bin with each entry as a 4-byte length and its bytes).
 * Every image is a blank placeholder, a flat rectangle of the size the code cuts, in a colour taken
 * from its name; the levels are copied from their text files.
 * Run: java tools/Pack.java OUTPUT_DIR LEVELS_DIR
 */
public class Pack {
    static List<String> names = new ArrayList<>();
    static List<byte[]> data = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        out.mkdirs();
        // The splash images are plain files, kept outside the pack.
        Files.write(new File(out, "mw.png").toPath(), png("mw", 240, 320));
        Files.write(new File(out, "company.png").toPath(), png("company", 240, 320));
        // sheets loaded as numbered images: name, count, width, height
        frames("menub", 8, 15, 16);
        frames("bigcircle", 2, 32, 33);
        frames("arrow_icons", 2, 7, 7);
        frames("hud_icons_2", 2, 11, 11);
        frames("hud_icons", 3, 13, 16);
        frames("portraits", 4, 49, 61);
        frames("logo", 4, 136, 118);
        frames("b_smoke", 4, 13, 10);
        frames("action_icons", 8, 16, 16);
        frames("cursor", 6, 18, 18);
        frames("alpha", 2, 24, 24);
        frames("chars", 12, 6, 7);
        frames("lchars", 13, 8, 11);
        frames("road", 3, 24, 24);
        frames("gongj", 4, 35, 40);
        frames("bubing", 4, 74, 45);
        frames("qingb", 8, 90, 75);
        frames("gongg", 4, 20, 36);
        frames("gonge", 2, 38, 34);
        // These are named map00 to map48.
        for (int i = 0; i < 49; i++) {
            image(String.format("map%02d", i), 24, 24);
        }
        for (int i = 0; i < 14; i++) {
            image(String.format("man0_%02d", i), 24, 24);
        }
        for (int i = 0; i < 18; i++) {
            image(String.format("man1_%02d", i), 24, 24);
        }
        // sheets cut into tiles, and single images
        sheet("small_circle", 2, 1, 20, 21);
        sheet("side_arrow", 2, 1, 8, 14);
        sheet("arrow", 2, 1, 14, 8);
        sheet("mini_icons", 4, 1, 10, 10);
        sheet("gamemenu", 1, 6, 49, 13);
        sheet("blast", 4, 1, 20, 20);
        image("levelup", 47, 11);
        image("road_bg", 24, 40);
        image("city", 16, 16);
        image("logobg", 240, 320);
        image("citymap", 240, 320);
        // Each level's entry name is its file name without ".txt".
        for (File level : new File(args[1]).listFiles()) {
            names.add(level.getName().replace(".txt", ""));
            data.add(Files.readAllBytes(level.toPath()));
        }
        DataOutputStream pac = new DataOutputStream(new FileOutputStream(new File(out, "string.pac")));
        DataOutputStream bin = new DataOutputStream(new FileOutputStream(new File(out, "game.bin")));
        // string.pac holds a count and then writeUTF names, while game.bin holds no count. The
        // i-th name belongs to the i-th blob, so both lists must stay aligned.
        pac.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            pac.writeUTF(names.get(i));
            // The length is 4 bytes, big-endian.
            bin.writeInt(data.get(i).length);
            bin.write(data.get(i));
        }
        pac.close();
        bin.close();
    }

    static void frames(String name, int count, int w, int h) throws Exception {
        for (int i = 0; i < count; i++) {
            image(name + i, w, h);
        }
    }

    static void image(String name, int w, int h) throws Exception {
        sheet(name, 1, 1, w, h);
    }

    /** A sheet of cols by rows tiles, each a flat rectangle of its own colour. */
    static void sheet(String name, int cols, int rows, int w, int h) throws Exception {
        names.add(name);
        data.add(png(name, cols, rows, w, h));
    }

    static byte[] png(String name, int w, int h) throws Exception {
        return png(name, 1, 1, w, h);
    }

    /** Flat rectangles; the range overlay and the cursor are half transparent. */
    static byte[] png(String name, int cols, int rows, int w, int h) throws Exception {
        // ARGB keeps the alpha set below.
        BufferedImage image = new BufferedImage(cols * w, rows * h, BufferedImage.TYPE_INT_ARGB);
        int alpha = name.startsWith("alpha") || name.startsWith("cursor") ? 0x80 : 0xFF;
        for (int y = 0; y < rows * h; y++) {
            for (int x = 0; x < cols * w; x++) {
                // Tiles are numbered row by row: in a 2 by 1 sheet of 20-pixel tiles, x 25 falls
                // in tile 1.
                int tile = y / h * cols + x / w;
                // The top 8 bits of the mixed hash, 0..255, give the hue, and the mask drops the
                // alpha HSBtoRGB sets.
                int rgb = Color.HSBtoRGB(((name + tile).hashCode() * 0x9E3779B1 >>> 24) / 255f, 0.5f, 0.8f) & 0xFFFFFF;
                image.setRGB(x, y, alpha << 24 | rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
