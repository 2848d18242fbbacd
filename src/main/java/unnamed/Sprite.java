package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public Image image;
	public int cellWidth;
	public int cellHeight;
	public int columns;
	public int rows;

	/**
	 * The cell size is given in pixels; the grid is the image size divided by it: a 90x100 image
	 * with 9x10 cells holds 10 columns and 10 rows. A missing image or zero size leaves both at 0.
	 */
	public Sprite(Image spriteImage, int cellWidth, int cellHeight) {
        try {
        	this.cellWidth = cellWidth;
        	this.cellHeight = cellHeight;
        	image = spriteImage;
        	columns = image.getWidth() / this.cellWidth;
    		rows = image.getHeight() / this.cellHeight;
        } catch(Exception exception) {
        }
    }

    public void drawCell(Graphics graphics, int x, int y, int column, int row) {
    	GameController.drawClipped(graphics, image, x, y, column * cellWidth, row * cellHeight, cellWidth, cellHeight);
    }
}
