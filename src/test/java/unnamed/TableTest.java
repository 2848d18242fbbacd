/*
 * Plays the card table end to end through Phone: savedMatch writes a save and opens it with
 * continue, then the helpers step the deal with ticks, call trump, bury and play legal cards by
 * reading BoardSolver's state and tapping where those cards are drawn. The table's mode is read by
 * reflection; as these tests use it, 4 and 6 are the deal, 7 the player burying, 2 the player's
 * turn, 3 while computer seats act, 5 the round's end, 1 the table menu, and 8 and 9 a match won
 * or lost.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The card table: deal, bottom, tricks, round and match end, its menu, sound and saving. */
public class TableTest {
	/** The table at a saved match whose next round the given seat deals. */
	static Phone savedMatch(int dealer, int ourLevel, int theirLevel) {
		Phone phone = new Phone(false);
		// Save bytes as MenuScreensTest reads them: 1, difficulty 0, partner 0, step 1, then the
		// dealer and both levels; continue opens this at step 2.
		byte[] saved = {1, 0, 0, 1, (byte) dealer, (byte) ourLevel, (byte) theirLevel};
		for(int i = 0; i < saved.length; i++)
			phone.game.saveData.setByte(saved[i], i);
		phone.game.saveData.save();
		phone = MenuScreensTest.atMainMenu(true);
		MenuScreensTest.tapMenuRow(phone, 1);
		return phone;
	}

	/** Deals until the bottom is handled; once the deal is over and nobody called, the player calls. */
	static void deal(Phone phone) {
		BoardSolver cards = phone.cards();
		while(phone.mode() == 4 || phone.mode() == 6) {
			if(phone.mode() == 6 && cards.trumpSuit < 0 && phone.message() == 37)
				callTrump(phone);
			phone.ticks(1);
		}
	}

	/** The player's first lead, the player dealing and burying the bottom as dealt. */
	static Phone playersLead() {
		Phone phone = savedMatch(0, 0, 0);
		deal(phone);
		// As dealer the player is burying; the first -6 asks, the second confirms, leaving the
		// bottom as dealt.
		phone.key(-6);
		phone.key(-6);
		return phone;
	}

	static int callTrump(Phone phone) {
		int lane = 0;
		// Takes the lowest callable lane; the caller makes sure one is set.
		while((phone.cards().callableSuits & 1 << lane) == 0)
			lane++;
		// Lane buttons are 17 px apart: lane 2 is tapped at x 86 + 34 + 3 = 123.
		phone.tap(86 + 17 * lane + 3, 195);
		return lane;
	}

	static int laneClass(BoardSolver cards, long bit) {
		// Class 5 for any card in the trump mask, otherwise its suit.
		return (bit & BoardSolver.slotMask(cards.trumpSuit, cards.trumpLevel)) != 0 ? 5 : BoardSolver.suitOf(bit);
	}

	static long bitOf(int code) {
		// Hand codes 13 and 29 are bits 62 and 61; any other code is its own bit number.
		return code == 13 ? 1L << 62 : code == 29 ? 1L << 61 : 1L << code;
	}

	static void tapCard(Phone phone, int position) {
		// Positions are 17 px apart from x 12, position 11 at 199, all on y 270.
		phone.tap(9 + 17 * position + 3, 270);
	}

	/** On the player's turn, picks the lead's count, of the lead's class first, and plays it. */
	static void playLegal(Phone phone) {
		BoardSolver cards = phone.cards();
		int head = cards.headSlot;
		// Leading (head 0) needs one card and gets class -1, which no card has, so pass 0 picks
		// nothing; following needs the lead's count.
		int need = head == 0 ? 1 : BoardSolver.popCount(cards.slotChoices[head]);
		int lead = head == 0 ? -1 : laneClass(cards, cards.nthBit(cards.slotChoices[head], 0));
		int picked = 0;
		// Pass 0 takes cards of the lead's class, pass 1 fills the count from the rest: against a
		// two-card class-0 lead with one class-0 card held, it takes that card and then the first
		// other.
		for(int pass = 0; pass < 2; pass++)
			for(int i = 0; i < 12 && picked < need; i++) {
				// A negative code is an emptied position and is skipped.
				int code = cards.slotOrder[0][i];
				if(code >= 0 && (pass == 0) == (laneClass(cards, bitOf(code)) == lead)) {
					tapCard(phone, i);
					picked++;
				}
			}
		// A tap at the table's centre plays the picked cards.
		phone.tap(120, 150);
	}

	static void playRound(Phone phone) {
		deal(phone);
		while(phone.mode() != 5) {
			if(phone.mode() == 7) {
				phone.key(-6);
				phone.key(-6);
			} else if(phone.mode() == 2) {
				int held = BoardSolver.popCount(phone.cards().slotBits[0]);
				playLegal(phone);
				// A refused play would leave mode 2 and loop forever; this assert fails the test
				// instead.
				assertTrue(BoardSolver.popCount(phone.cards().slotBits[0]) < held);
			} else {
				phone.ticks(1);
			}
		}
	}

	static void tapTableMenuRow(Phone phone, int row) {
		// Table menu rows are 23 px apart from y 50: row 4 at 142.
		phone.tap(120, 50 + 23 * row);
	}

	static boolean anySoundStarted(GameController game) {
		Menu[] sounds = {game.titleSound, game.cardSound, game.errorSound, game.winSound};
		for(int i = 0; i < sounds.length; i++)
			if(sounds[i].player.getState() == Player.STARTED)
				return true;
		return false;
	}

	@Test
	public void dealShowsTheHandAndATappedLevelCardCallsTrump() {
		// Up to 40 fresh deals: a computer seat may call first, or the player may hold nothing
		// callable.
		for(int attempt = 0; attempt < 40; attempt++) {
			Phone phone = MenuScreensTest.atMainMenu(false);
			MenuScreensTest.tapMenuRow(phone, 0);
			phone.key(-6);
			BoardSolver cards = phone.cards();
			phone.ticks(5);
			assertEquals(6, phone.mode());
			assertEquals(11, phone.message());
			// Waits until a seat has called or the low four bits of callableSuits offer the player
			// a lane.
			while(cards.trumpSuit < 0 && (cards.callableSuits & 15) == 0)
				phone.ticks(1);
			if(cards.trumpSuit >= 0) {
				// A computer seat called first: it deals, and the call is shown.
				assertTrue(cards.dealer > 0);
				assertEquals(22, phone.message());
				continue;
			}
			int lane = callTrump(phone);
			assertEquals(lane, cards.trumpSuit);
			assertEquals(0, cards.dealer);
			phone.ticks(2);
			// The caller has become dealer and is burying, hand still at 12 without the bottom.
			assertEquals(7, phone.mode());
			assertEquals(12, BoardSolver.popCount(cards.slotBits[0]));
			return;
		}
		throw new AssertionError("the player never had a level card to call with");
	}

	@Test
	public void computerDealerBuriesTheBottomItself() {
		Phone phone = savedMatch(1, 0, 0);
		deal(phone);
		BoardSolver cards = phone.cards();
		// A computer dealer buries without the player; its 12 and the bottom's 6 are disjoint.
		assertEquals(3, phone.mode());
		assertEquals(6, BoardSolver.popCount(cards.pendingBits));
		assertEquals(12, BoardSolver.popCount(cards.slotBits[1]));
		assertEquals(0L, cards.pendingBits & cards.slotBits[1]);
	}

	@Test
	public void playerBuriesExactlySixAfterTheQuestion() {
		Phone phone = savedMatch(0, 0, 0);
		deal(phone);
		BoardSolver cards = phone.cards();
		assertEquals(7, phone.mode());
		long cardsHeld = cards.pendingBits | cards.slotBits[0];
		// A tap on the hand adds a card to the bottom, 7 there; confirming then gives message 32
		// instead of the question.
		phone.tap(3, 270);
		assertEquals(7, BoardSolver.popCount(cards.pendingBits));
		phone.key(-6);
		assertEquals(32, phone.message());
		// A tap on the bottom at y 200 moves one back.
		phone.tap(3, 200);
		assertEquals(6, BoardSolver.popCount(cards.pendingBits));
		phone.key(-6);
		assertEquals(10, phone.message());
		// Declining the question, message 10, keeps the player burying with message 31.
		phone.key(-7);
		assertEquals(31, phone.message());
		assertEquals(7, phone.mode());
		phone.key(-6);
		phone.key(-6);
		assertEquals(2, phone.mode());
		assertEquals(12, BoardSolver.popCount(cards.slotBits[0]));
		assertEquals(6, BoardSolver.popCount(cards.pendingBits));
		// Burying only moves cards between hand and bottom; their union is unchanged.
		assertEquals(cardsHeld, cards.pendingBits | cards.slotBits[0]);
	}

	@Test
	public void trickRejectsWrongPicksThenPlaysAndTheWinnerLeads() {
		Phone phone = playersLead();
		BoardSolver cards = phone.cards();
		assertEquals(2, phone.mode());
		// Playing with nothing picked gives message 56 and the error sound.
		phone.tap(120, 150);
		assertEquals(56, phone.message());
		assertTrue(phone.game.errorSound.player.getState() == Player.STARTED);
		tapCard(phone, 0);
		tapCard(phone, 11);
		// Two classes in one play are refused with message 29, the picks are dropped and the hand
		// keeps 12.
		assertTrue(laneClass(cards, bitOf(cards.slotOrder[0][0])) != laneClass(cards, bitOf(cards.slotOrder[0][11])));
		phone.tap(120, 150);
		assertEquals(29, phone.message());
		assertEquals(0, cards.pickedCards);
		assertEquals(12, BoardSolver.popCount(cards.slotBits[0]));
		tapCard(phone, 0);
		phone.tap(120, 150);
		assertEquals(3, phone.mode());
		assertEquals(11, BoardSolver.popCount(cards.slotBits[0]));
		assertEquals(Player.STARTED, phone.game.cardSound.player.getState());
		// Ticks until all four cards are down and the trick is closed.
		while(BoardSolver.popCount(cards.occupiedBits) < 4 || cards.slotCount != 0)
			phone.ticks(1);
		assertEquals(cards.lastResult, cards.headSlot);
		// The player deals, so only an odd seat's win scores the trick's scoreBits.
		int points = (cards.lastResult & 1) != 0 ? BoardSolver.scoreBits(cards.occupiedBits) : 0;
		assertEquals(points, cards.totalScore);
		// A computer winner leads with message 30; if the player won, it is the player's turn
		// again.
		if(cards.headSlot != 0)
			assertEquals(30, phone.message());
		else
			assertEquals(2, phone.mode());
	}

	@Test
	public void roundEndsAfterAllCardsWithSummaryAndAKeyDealsTheNext() {
		Phone phone = savedMatch(1, 0, 0);
		playRound(phone);
		BoardSolver cards = phone.cards();
		// Every card gets played: 4 × 12 = 48 occupied bits.
		assertEquals(48, BoardSolver.popCount(cards.occupiedBits));
		int summary = ((Integer) Phone.get(phone.table(), "result")).intValue();
		// The result's top four bits read 1, bits 8 to 15 the round's score.
		assertEquals(1, summary >>> 28);
		assertEquals(cards.totalScore, summary >> 8 & 255);
		assertEquals(cards.trumpLevel, cards.counters[cards.dealer & 1]);
		// winSound plays when the next dealer is an even seat.
		if((cards.dealer & 1) == 0)
			assertEquals(Player.STARTED, phone.game.winSound.player.getState());
		phone.frames(3);
		assertEquals(5, phone.mode());
		// Key 53 deals the next round: step 2 becomes 3 and the player holds 12 again.
		phone.key(53);
		assertEquals(3, cards.stepCount);
		assertEquals(12, BoardSolver.popCount(cards.slotBits[0]));
	}

	@Test
	public void tableMenuRows() {
		Phone phone = playersLead();
		phone.key(-6);
		assertEquals(1, phone.mode());
		tapTableMenuRow(phone, 0);
		assertEquals(2, phone.mode());
		phone.key(-6);
		tapTableMenuRow(phone, 1);
		// Row 1 asks with message 8 and -6 saves, message 39; byte 0 of the store then reads 1.
		assertEquals(8, phone.message());
		phone.key(-6);
		assertEquals(39, phone.message());
		assertEquals(1, new SaveStore().getByte(0));
		tapTableMenuRow(phone, 2);
		// Rows 2 and 3 set result to 99 and 199.
		assertEquals(99, ((Integer) Phone.get(phone.table(), "result")).intValue());
		tapTableMenuRow(phone, 3);
		assertEquals(199, ((Integer) Phone.get(phone.table(), "result")).intValue());
		tapTableMenuRow(phone, 4);
		// Row 4 toggles soundVolume between 0 and 255.
		assertEquals(0, Menu.soundVolume);
		tapTableMenuRow(phone, 4);
		assertEquals(255, Menu.soundVolume);
		tapTableMenuRow(phone, 5);
		// Row 5 opens the instructions, scene 4; -7 returns to the table with its menu open.
		assertEquals(4, phone.game.currentScene);
		phone.key(-7);
		assertEquals(16, phone.game.currentScene);
		assertEquals(1, phone.mode());
		tapTableMenuRow(phone, 6);
		// Row 6 asks with message 9; -7 keeps the menu, -6 goes to the main menu.
		assertEquals(9, phone.message());
		phone.key(-7);
		assertEquals(1, phone.mode());
		tapTableMenuRow(phone, 6);
		phone.key(-6);
		assertEquals(1, phone.game.currentScene);
	}

	/** Plays a round at the given difficulty, then a key after it with the sides at these levels. */
	static Phone matchOver(int difficulty, int ourLevel, int theirLevel) {
		Phone phone = savedMatch(1, 0, 0);
		// Set after savedMatch, since continue loads difficulty 0 from the saved bytes.
		GameController.difficulty = (byte) difficulty;
		playRound(phone);
		// Levels are overwritten after the round, so the next key's round step sees these values.
		phone.cards().counters[0] = (byte) ourLevel;
		phone.cards().counters[1] = (byte) theirLevel;
		phone.key(53);
		return phone;
	}

	@Test
	public void matchWonUnlocksAndSavesAtOnceThenATapGoesOn() {
		// Byte 7 after a win, by difficulty: 1 at 0 and 2 at 2; the loop skips index 1.
		int[] unlocks = {1, 0, 2};
		for(int difficulty = 0; difficulty <= 2; difficulty += 2) {
			Phone phone = matchOver(difficulty, 13, 4);
			assertEquals(8, phone.mode());
			// The unlock is in the record store before any tap; each pass starts from an emptied
			// store.
			assertEquals(unlocks[difficulty], new SaveStore().getByte(7));
			phone.tap(100, 100);
			// The first tap moves the win screen to step 1, the second goes to the main menu.
			assertEquals(1, ((Integer) Phone.get(phone.table(), "step")).intValue());
			phone.tap(100, 100);
			assertEquals(1, phone.game.currentScene);
		}
	}

	@Test
	public void matchLostShowsLossThenATapGoesOn() {
		Phone phone = matchOver(0, 4, 13);
		assertEquals(9, phone.mode());
		phone.tap(100, 100);
		assertEquals(1, phone.game.currentScene);
		// A loss writes no unlock.
		assertEquals(0, new SaveStore().getByte(7));
	}

	@Test
	public void soundSwitchedOffStartsNothing() {
		Phone phone = playersLead();
		phone.key(-6);
		tapTableMenuRow(phone, 4);
		tapTableMenuRow(phone, 0);
		// Sound is switched off and play resumed; reset stops any sound started earlier, so only
		// what follows is checked.
		Menu.reset();
		playLegal(phone);
		phone.ticks(60);
		// Menu.play returns before starting anything while soundVolume is 0.
		assertEquals(false, anySoundStarted(phone.game));
	}

	@Test
	public void savedMatchIsThereAfterARestart() {
		Phone phone = savedMatch(1, 3, 2);
		// Seat 1 deals; ticks reach the player's turn, then the match is saved from the menu.
		deal(phone);
		while(phone.mode() != 2)
			phone.ticks(1);
		phone.key(-6);
		tapTableMenuRow(phone, 1);
		phone.key(-6);
		BoardSolver before = phone.cards();
		// A new start keeping the store; continue must bring back the same step and dealer and
		// levels 3 and 2.
		phone = MenuScreensTest.atMainMenu(true);
		MenuScreensTest.tapMenuRow(phone, 1);
		BoardSolver after = phone.cards();
		assertEquals(before.stepCount, after.stepCount);
		assertEquals(before.dealer, after.dealer);
		assertEquals(3, after.counters[0]);
		assertEquals(2, after.counters[1]);
	}
}
