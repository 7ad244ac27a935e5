/*
 * Cuts a sheet image into fixed 17 by 24 pixel tiles and draws one tile by column and row through
 * MenuScreen.drawClippedImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {

    private Image image;
    private int tileWidth, tileHeight;

    public TileSheet(Image image, int slice, int vertical) {
        try {
            this.tileWidth = 17;
            this.tileHeight = 24;
            this.image = image;
        } catch (Exception ex) {
        }
    }

    public final void draw(Graphics g, int x, int y, int col, int row) {
        // Tile (2, 1) starts at source pixel (34, 24).
        MenuScreen.drawClippedImage(g, image, x, y, col * tileWidth, row * tileHeight, tileWidth, tileHeight);
    }
}
