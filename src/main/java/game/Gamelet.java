package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.UpgradeCanvas;

/**
 * The MIDlet the phone starts. It shows the game's canvas and runs its frame loop on a thread of
 * its own.
 */
public class Gamelet extends MIDlet {
	public static Gamelet midlet;
	private UpgradeCanvas canvas;

	public Gamelet() {
		midlet = this;
	}

	protected void startApp() {
		if(canvas == null) {
			canvas = new UpgradeCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if(canvas != null)
			canvas.stop();
	}
}
