package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game once in MicroEmulator's headless host on the large device (record
 * stores in memory), then gives each test a canvas of its own, stepped a frame at a time on an
 * off-screen Graphics.
 */
public class Phone {
	private static boolean started;
	public final UpgradeCanvas canvas;
	public final GameController game;
	private final Graphics graphics;

	public static synchronized void start() {
		if(!started) {
			started = true;
			Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "game.Gamelet"});
		}
	}

	/**
	 * A new start of the program, its static fields as a new start leaves them; keepSaved false
	 * empties the record store first.
	 */
	public Phone(boolean keepSaved) {
		start();
		GameController.difficulty = 0;
		GameController.avatarIndex = 0;
		Menu.soundVolume = 255;
		if(!keepSaved) {
			try {
				RecordStore.deleteRecordStore("levelup_v11");
			} catch(Exception exception) {
			}
		}
		canvas = new UpgradeCanvas();
		game = (GameController) get(canvas, "controller");
		graphics = Image.createImage(240, 320).getGraphics();
		frames(30);
	}

	public void frames(int count) {
		for(int i = 0; i < count; i++)
			canvas.paint(graphics);
	}

	/** Runs the table's update without drawing, for the long waits of the deal and the tricks. */
	public void ticks(int count) {
		for(int i = 0; i < count; i++)
			game.tickScene();
	}

	public void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		frames(2);
	}

	/** Taps what the screen shows: a frame is drawn first, which registers its tap areas. */
	public void tap(int x, int y) {
		frames(1);
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		frames(2);
	}

	public CardTableScreen table() {
		return (CardTableScreen) get(game, "table");
	}

	public BoardSolver cards() {
		return (BoardSolver) get(table(), "cardState");
	}

	public int mode() {
		return ((Integer) get(table(), "mode")).intValue();
	}

	public int message() {
		return ((Byte) get(table(), "messageCode")).intValue();
	}

	public static Object get(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch(Exception exception) {
			throw new RuntimeException(exception);
		}
	}
}
