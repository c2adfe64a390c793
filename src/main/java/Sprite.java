import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image from the resource pack: a whole picture, a tile cut from a sheet, or a left-right
 * mirrored copy.
 */
public class Sprite {
    public Image image;
    public int width;
    public int height;

    /**
     * Loads the named image from the resource pack.
     */
    public Sprite(String name, boolean fromPack) throws Exception {
        byte[] data = GameCanvas.getResource(name);
        this.setImage(Image.createImage(data, 0, data.length));
    }

    /**
     * Copies a sprite; mode 1 mirrors it left to right, any other mode shares the image.
     */
    public Sprite(Sprite source, int mode) {
        if (mode == 1) {
            // Transform 2 is the MIDP mirror transform, so the copy is a new image.
            this.setImage(Image.createImage(source.image, 0, 0, source.width, source.height, 2));
        } else {
            this.setImage(source.image);
        }
    }

    /**
     * Cuts the tile at col, row of a sheet whose tiles are w by h pixels.
     */
    public Sprite(Sprite sheet, int col, int row, int w, int h) {
        // The tile must lie inside the sheet, or createImage throws.
        this.setImage(Image.createImage(sheet.image, col * w, row * h, w, h, 0));
    }

    private void setImage(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /**
     * Keeps only a w by h region of the image, placed by the anchor bits (Graphics.LEFT, HCENTER,
     * RIGHT and TOP, VCENTER, BOTTOM).
     */
    public void setRegion(int anchor, int w, int h) {
        int x = 0;
        int y = 0;
        // These are MIDP anchor bits: 1 is HCENTER, 8 is RIGHT, 2 is VCENTER and 32 is BOTTOM,
        // while LEFT and TOP leave 0. For example, width 30, w 20 and HCENTER give x = 5.
        if ((anchor & 1) != 0) {
            x = (this.width - w) / 2;
        } else if ((anchor & 8) != 0) {
            x = this.width - w;
        }
        if ((anchor & 2) != 0) {
            y = (this.height - h) / 2;
        } else if ((anchor & 32) != 0) {
            y = this.height - h;
        }
        this.setImage(Image.createImage(this.image, x, y, w, h, 0));
    }

    public void drawSprite(Graphics g, int x, int y) {
        // 20 is TOP | LEFT.
        g.drawImage(this.image, x, y, 20);
    }

    public void drawAt(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.image, x, y, anchor);
    }
}
