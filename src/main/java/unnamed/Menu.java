package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One of the game's sounds, "/s1.mid" to "/s4.mid" by its number. soundVolume 0 silences them
 * all. Sound failures are swallowed, so the game plays on where there is no audio device.
 */
public class Menu {
	public static int soundVolume = 255;
	private static Menu playing;
	public Player player;

	public Menu(int number) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/s" + number + ".mid"), "audio/midi");
		} catch(Exception exception) {
		}
	}

	public void show() {
		play();
	}

	/** Starts the sound from its beginning, stopping the one that plays. */
	public void play() {
		if(soundVolume == 0)
			return;
		reset();
		playing = this;
		try {
			player.setMediaTime(0L);
			player.start();
		} catch(Exception exception) {
		}
	}

	public static void reset() {
		try {
			playing.player.stop();
		} catch(Exception exception) {
		}
		playing = null;
	}
}
