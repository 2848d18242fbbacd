/*
 * Drives the menus through Phone, a fresh game per test, with taps at screen positions and key
 * codes, checking currentScene after each: 1 is the main menu, and its rows open scenes 2, 2, 4
 * and 3. Saved data is written straight into saveData and kept over a new start by
 * atMainMenu(true), which is how continue and the unlocked choices are reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu and the screens it opens. */
public class MenuScreensTest {
	static Phone atMainMenu(boolean keepSaved) {
		Phone phone = new Phone(keepSaved);
		// Any tap leaves the title.
		phone.tap(100, 100);
		assertEquals(1, phone.game.currentScene);
		return phone;
	}

	static void tapMenuRow(Phone phone, int row) {
		// Row r is centred at y 71 + 22r: row 0 at 71, row 3 at 137.
		phone.tap(120, 71 + 22 * row);
	}

	@Test
	public void mainMenuRowsOpenTheirScenes() {
		// Row 1, continue, also opens the settings because Phone(false) emptied the store.
		int[] scenes = {2, 2, 4, 3};
		for(int row = 0; row < scenes.length; row++) {
			Phone phone = atMainMenu(false);
			tapMenuRow(phone, row);
			assertEquals("row " + row, scenes[row], phone.game.currentScene);
		}
	}

	@Test
	public void settingsChooseOpponentsAndPartnerThenStartANewMatch() {
		Phone phone = atMainMenu(false);
		tapMenuRow(phone, 0);
		// Key 54, Canvas.KEY_NUM6, raises the opponents' level.
		phone.key(54);
		assertEquals(1, GameController.difficulty);
		phone.tap(5, 45);
		phone.tap(5, 45);
		// Level 3 is locked: going down from 0 wraps to 2.
		assertEquals(2, GameController.difficulty);
		phone.key(-4);
		phone.tap(200, 200);
		assertEquals(2, GameController.avatarIndex);
		phone.key(-3);
		phone.key(-3);
		phone.key(-3);
		// Partner 4 is locked: going down from 0 wraps to 3.
		assertEquals(3, GameController.avatarIndex);
		phone.key(-6);
		// The match starts at table mode 4, step 1, both sides at level 0; key 53 does not leave
		// it.
		assertEquals(16, phone.game.currentScene);
		assertEquals(4, phone.mode());
		assertEquals(1, phone.cards().stepCount);
		assertEquals(0, phone.cards().counters[0] + phone.cards().counters[1]);
		phone.key(53);
		assertEquals(16, phone.game.currentScene);
	}

	@Test
	public void unlockedOpponentsAndPartnerAreOffered() {
		Phone phone = new Phone(false);
		// Byte 7 at 3 offers opponents 3 and partner 4: down from 0 now wraps to them.
		phone.game.saveData.setByte((byte) 3, 7);
		phone.game.saveData.save();
		phone = atMainMenu(true);
		tapMenuRow(phone, 0);
		phone.key(52);
		phone.key(-3);
		assertEquals(3, GameController.difficulty);
		assertEquals(4, GameController.avatarIndex);
		phone.key(-7);
		assertEquals(1, phone.game.currentScene);
	}

	@Test
	public void continueOpensTheSavedMatch() {
		Phone phone = new Phone(false);
		byte[] saved = {1, 2, 3, 4, 2, 5, 6};
		// Bytes 0 to 6 in order: 1, difficulty, partner, step, dealer, then each side's level; the
		// stored step 4 opens as stepCount 5, and trumpLevel is the dealer's side's level,
		// counters[2 & 1].
		for(int i = 0; i < saved.length; i++)
			phone.game.saveData.setByte(saved[i], i);
		phone.game.saveData.save();
		phone = atMainMenu(true);
		tapMenuRow(phone, 1);
		assertEquals(16, phone.game.currentScene);
		BoardSolver cards = phone.cards();
		assertEquals(2, GameController.difficulty);
		assertEquals(3, GameController.avatarIndex);
		assertEquals(5, cards.stepCount);
		assertEquals(2, cards.dealer);
		assertEquals(5, cards.counters[0]);
		assertEquals(6, cards.counters[1]);
		assertEquals(5, cards.trumpLevel);
	}

	@Test
	public void continueWithNothingSavedOpensTheSettings() {
		Phone phone = atMainMenu(false);
		tapMenuRow(phone, 1);
		assertEquals(2, phone.game.currentScene);
	}

	@Test
	public void instructionsPageWithKeysAndArrowsThenReturn() {
		Phone phone = atMainMenu(false);
		tapMenuRow(phone, 2);
		UpgradeCanvas canvas = phone.canvas;
		assertEquals(4, phone.game.currentScene);
		// 13 entries a page, rounded up: 27 entries give (27 + 12) / 13 = 3 pages.
		assertEquals((canvas.itemCount + 12) / 13, canvas.pageCount);
		assertEquals(true, canvas.pageCount > 1);
		// The left arrow on page 0 stays there; paging does not wrap.
		phone.tap(5, 150);
		assertEquals(0, canvas.pageIndex);
		phone.key(54);
		assertEquals(1, canvas.pageIndex);
		phone.tap(5, 150);
		assertEquals(0, canvas.pageIndex);
		phone.tap(230, 150);
		assertEquals(1, canvas.pageIndex);
		for(int i = 0; i < canvas.pageCount; i++)
			phone.key(54);
		// Extra KEY_NUM6 presses stop on the last page.
		assertEquals(canvas.pageCount - 1, canvas.pageIndex);
		phone.key(52);
		assertEquals(canvas.pageCount - 2, canvas.pageIndex);
		// A tap at the bottom left returns to the main menu.
		phone.tap(10, 310);
		assertEquals(1, phone.game.currentScene);
	}

	@Test
	public void aboutShowsVersionAndReturns() {
		Phone phone = atMainMenu(false);
		tapMenuRow(phone, 3);
		assertEquals(3, phone.game.currentScene);
		// Key 53 leaves the about screen open; key -7 closes it.
		phone.key(53);
		assertEquals(3, phone.game.currentScene);
		phone.key(-7);
		assertEquals(1, phone.game.currentScene);
	}
}
