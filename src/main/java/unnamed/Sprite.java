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
	 * Cell size is the image size divided by the grid: a 90x100 image with 9x10 cells gives 10x10.
	 * A missing image or zero count leaves both at 0.
	 */
	public Sprite(Image spriteImage, int columns, int rows) {
        try {
        	this.columns = columns;
        	this.rows = rows;
        	image = spriteImage;
        	cellWidth = image.getWidth() / this.columns;
    		cellHeight = image.getHeight() / this.rows;
        } catch(Exception exception) {
        }
    }

    public void drawCell(Graphics graphics, int x, int y, int column, int row) {
    	GameController.drawClipped(graphics, image, x, y, column * columns, row * rows, columns, rows);
    }
}
