/*
 * Runs the real MIDlet in the headless host, where its own canvas thread draws frames while the
 * test thread sends keys and taps, so every check polls with waitFor instead of reading at once.
 * Both tests share the one started MIDlet, so name order matters: job1, which leaves the title,
 * runs before job7, which ends the MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameController;
import unnamed.Phone;
import unnamed.UpgradeCanvas;

/** Starting and leaving the game as the host starts it, its own frame loop running. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameletTest {
	/** The game that the host started, once its splash has ended. */
	private static GameController running() throws InterruptedException {
		Phone.start();
		waitFor("the game's canvas", new Condition() {
			public boolean holds() {
				// midlet is set by the Gamelet constructor and the canvas made current in
				// startApp, both done by the host, which may not have got there yet when start
				// returns.
				return Gamelet.midlet != null && Display.getDisplay(Gamelet.midlet).getCurrent() instanceof UpgradeCanvas;
			}
		});
		final GameController game = (GameController) Phone.get(Display.getDisplay(Gamelet.midlet).getCurrent(), "controller");
		waitFor("the splash's end", new Condition() {
			public boolean holds() {
				// currentScene stays negative while the splash shows.
				return game.currentScene >= 0;
			}
		});
		return game;
	}

	private static void waitFor(String what, Condition condition) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart, about ten seconds, then asserts, so a timeout fails
		// with the named condition.
		for(int i = 0; i < 200 && !condition.holds(); i++)
			Thread.sleep(50);
		assertTrue(what, condition.holds());
	}

	interface Condition {
		boolean holds();
	}

	@Test
	public void job1SplashThenTitleWithSoundThenAnyKeyOpensMenu() throws InterruptedException {
		final GameController game = running();
		assertEquals(0, game.currentScene);
		assertEquals(Player.STARTED, game.titleSound.player.getState());
		game.canvas.keyPressed(35);
		waitFor("main menu", new Condition() {
			public boolean holds() {
				return game.currentScene == 1;
			}
		});
	}

	@Test
	public void job7ExitEndsTheMidlet() throws InterruptedException {
		final GameController game = running();
		final Gamelet midlet = Gamelet.midlet;
		// After job1 the game is already on the menu; key 35, Canvas.KEY_POUND, is only needed
		// while still on the title.
		if(game.currentScene == 0)
			game.canvas.keyPressed(35);
		waitFor("main menu", new Condition() {
			public boolean holds() {
				return game.currentScene == 1;
			}
		});
		// y 158 falls on the fifth menu row, the one after the four rows MenuScreensTest opens.
		game.canvas.pointerPressed(120, 60 + 4 * 22 + 10);
		waitFor("MIDlet ended", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}
}
