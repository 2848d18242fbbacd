/*
 * Checks BoardSolver's card rules on hand-built tables: a card is a bit of a long, picked with
 * bit(lane, level), and each test sets only the fields the call under test reads. The deal, the
 * trick's winner and score, the lead and follow checks, the cards a computer seat counts as seen,
 * the computer dealer's burying, the round's level changes, and save and load are each pinned with
 * exact bit sets or numbers. GameController supplies the random source and the static difficulty
 * and avatarIndex that some of these read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the card table rests on. */
public class BoardSolverTest {
	private static final long LEVEL_COLUMN = 281479271743489L;

	@BeforeClass
	public static void random() {
		// GameController's constructor sets up the random numbers BoardSolver draws from.
		new GameController(null);
	}

	static long bit(int lane, int level) {
		return BoardSolver.bitFor(lane, level);
	}

	static BoardSolver table(int trumpLane, int level, int dealer) {
		BoardSolver cards = new BoardSolver();
		cards.trumpSuit = (byte) trumpLane;
		cards.trumpLevel = (byte) level;
		cards.dealer = (byte) dealer;
		return cards;
	}

	@Test
	public void dealGivesTwelveEachAndSixToTheBottom() {
		BoardSolver cards = new BoardSolver();
		cards.restart();
		long all = cards.pendingBits;
		assertEquals(6, BoardSolver.popCount(cards.pendingBits));
		for(int seat = 0; seat < 4; seat++) {
			assertEquals(12, BoardSolver.popCount(cards.slotBits[seat]));
			assertEquals(0L, all & cards.slotBits[seat]);
			all |= cards.slotBits[seat];
			long ordered = 0L;
			for(int i = 0; i < 12; i++)
				ordered |= 1L << cards.slotOrder[seat][i];
			// slotOrder lists exactly the cards of the hand, so the drawn order and the bit set
			// agree.
			assertEquals(cards.slotBits[seat], ordered);
		}
		// 4 × 12 + 6 = 54: the hands and the bottom, checked pairwise disjoint above, cover the
		// whole pack.
		assertEquals(54, BoardSolver.popCount(all));
		// No card lies outside the four 13-bit groups of the mask and the two high bits 61 and 62.
		assertEquals(0L, all & ~(0x1fff1fff1fff1fffL | 3L << 61));
	}

	@Test
	public void dealThatBuriesTheWholeLevelColumnIsDealtAgain() throws Exception {
		Field random = GameController.class.getDeclaredField("random");
		random.setAccessible(true);
		long seed = 0;
		// Tries seeds 0, 1, 2 and on until fillSlots, a single deal, puts every bit of
		// LEVEL_COLUMN into the bottom.
		while(true) {
			random.set(null, new Random(seed));
			BoardSolver probe = new BoardSolver();
			probe.fillSlots();
			if((probe.pendingBits & LEVEL_COLUMN) == LEVEL_COLUMN)
				break;
			seed++;
		}
		// The same seed makes restart's first deal that very one, so a bottom without the whole
		// mask shows restart dealt again.
		random.set(null, new Random(seed));
		BoardSolver cards = new BoardSolver();
		cards.restart();
		assertTrue((cards.pendingBits & LEVEL_COLUMN) != LEVEL_COLUMN);
		assertEquals(6, BoardSolver.popCount(cards.pendingBits));
	}

	/** Seat 1 leads; each seat plays one card of its hand; returns the cards after the trick. */
	static BoardSolver trick(long lead, long second, long third, long fourth) {
		BoardSolver cards = table(1, 0, 0);
		cards.headSlot = 1;
		// Seats are filled 0 to 3, so seat 1 plays lead, then seats 2, 3 and 0 follow; each hand
		// also holds bit(2, 6), which nobody plays.
		long[] plays = {fourth, lead, second, third};
		for(int seat = 0; seat < 4; seat++) {
			cards.slotBits[seat] = plays[seat] | bit(2, 6);
			cards.slotChoices[seat] = plays[seat];
		}
		// Four advances, one per seat, complete and score the trick.
		for(int i = 0; i < 4; i++)
			cards.advance();
		return cards;
	}

	@Test
	public void trickGoesToTheBestCardAndOnlyTheNonDealersScore() {
		// Trump lane 1 beats the lead's lane 0; the 5 and the 10 go to the non-dealers.
		BoardSolver cards = trick(bit(0, 5), bit(0, 12), bit(1, 3), bit(0, 8));
		// The winner, seat 3, leads next; 15 is what the odd seats took.
		assertEquals(3, cards.lastResult);
		assertEquals(3, cards.headSlot);
		assertEquals(0, cards.slotCount);
		assertEquals(15, cards.totalScore);
		// usedBits ends up with the cards of seats 3 and 0 only, not the lead or seat 2's card.
		assertEquals(bit(1, 3) | bit(0, 8), cards.usedBits);
		// Without trump the highest of the lead's lane wins; the dealer's side scores nothing.
		cards = trick(bit(0, 5), bit(0, 12), bit(2, 12), bit(0, 8));
		// bit(2, 12) neither follows lane 0 nor is trump, so seat 2's bit(0, 12) wins; seat 2 is
		// on the dealer's even side, so nothing is scored.
		assertEquals(2, cards.lastResult);
		assertEquals(0, cards.totalScore);
		// A level card outranks the trump lane, and a joker outranks both.
		cards = trick(bit(0, 5), bit(1, 12), bit(3, 0), bit(0, 8));
		assertEquals(3, cards.lastResult);
		cards = trick(bit(0, 5), 1L << 61, bit(3, 0), bit(1, 0));
		assertEquals(2, cards.lastResult);
	}

	@Test
	public void leadIsLegalWhenNoOtherHandHoldsAHigherCardOfItsLane() {
		for(int trump = 1; trump <= 2; trump++) {
			BoardSolver cards = table(trump, 0, 0);
			cards.slotBits[0] = bit(0, 1) | bit(0, 5) | bit(3, 2);
			cards.slotBits[2] = bit(0, 4);
			cards.slotChoices[0] = bit(0, 1) | bit(0, 5);
			// Results as pinned: 1 legal, -1 refused, -2 nothing picked. Seat 2's bit(0, 4)
			// outranks bit(0, 1), so this pair is refused, whichever lane is trump.
			assertEquals("trump lane " + trump, -1, cards.checkLead(0));
			cards.slotChoices[0] = bit(0, 5);
			// Alone, bit(0, 5) has no higher lane-0 card in another hand.
			assertEquals(1, cards.checkLead(0));
			cards.slotChoices[0] = bit(0, 5) | bit(3, 2);
			// Cards of two lanes in one lead are refused.
			assertEquals(-1, cards.checkLead(0));
			cards.slotChoices[0] = 0L;
			assertEquals(-2, cards.checkLead(0));
		}
		BoardSolver cards = table(1, 0, 0);
		cards.slotBits[0] = bit(0, 11) | bit(0, 12);
		cards.slotBits[2] = bit(0, 4);
		cards.slotChoices[0] = cards.slotBits[0];
		// Nobody else holds above levels 11 and 12 of lane 0, so the pair stands.
		assertEquals(1, cards.checkLead(0));
	}

	@Test
	public void followMustMatchTheCountAndTheLeadsLaneWhileHeld() {
		BoardSolver cards = table(1, 0, 0);
		cards.slotChoices[2] = bit(0, 7);
		cards.slotBits[0] = bit(0, 3) | bit(2, 9) | bit(3, 4);
		cards.slotChoices[0] = bit(2, 9) | bit(3, 4);
		// Two cards against a one-card lead: wrong count, -2.
		assertEquals(-2, cards.checkFollow(2, 0));
		cards.slotChoices[0] = bit(2, 9);
		// Seat 0 still holds bit(0, 3) of the lead's lane, so bit(2, 9) is refused.
		assertEquals(-1, cards.checkFollow(2, 0));
		cards.slotChoices[0] = bit(0, 3);
		assertEquals(1, cards.checkFollow(2, 0));
		cards.slotBits[0] = bit(2, 9) | bit(3, 4);
		cards.slotChoices[0] = bit(2, 9);
		// With no lane-0 card left, any single card follows.
		assertEquals(1, cards.checkFollow(2, 0));
	}

	@Test
	public void seenCardsHoldTheWholeTrickAndAtLevelTwoTheTrumpsAndHighCardsPlayed() {
		BoardSolver cards = table(1, 0, 0);
		cards.reservedBits = BoardSolver.slotMask(1, 0);
		cards.occupiedBits = bit(1, 2) | bit(0, 12) | bit(0, 9) | bit(2, 4);
		cards.slotChoices[2] = bit(3, 5);
		cards.slotChoices[3] = bit(0, 6);
		// difficulty is static; it is set back before the assert so a failure cannot leave level 2
		// for later tests.
		GameController.difficulty = 2;
		long seen = cards.seenCards(1);
		GameController.difficulty = 0;
		// bit(2, 4) is left out, played but neither trump nor high; the picks of seats 2 and 3 are
		// in because the trick shows them.
		assertEquals(bit(1, 2) | bit(0, 12) | bit(0, 9) | bit(3, 5) | bit(0, 6), seen);
	}

	@Test
	public void computerDealerBuriesFromTheTrumpLaneLast() {
		BoardSolver cards = table(0, 0, 1);
		// Seat 1's cards with the bottom: the low 13 bits, both high bits and bit(1, 0) to bit(1,
		// 2), 18 in all.
		long held = 0x1fffL | 3L << 61 | bit(1, 0) | bit(1, 1) | bit(1, 2);
		cards.pendingBits = 3L << 61 | bit(0, 0) | bit(0, 1) | bit(0, 2) | bit(0, 3);
		cards.slotBits[1] = held & ~cards.pendingBits;
		long buried = bit(1, 1) | bit(1, 2) | bit(0, 1) | bit(0, 2) | bit(0, 4) | bit(0, 5);
		// takeBits returns the six it buries, makes them the bottom and takes them from the hand:
		// 18 − 6 = 12 left, the high bits among them.
		assertEquals(buried, cards.takeBits(1));
		assertEquals(buried, cards.pendingBits);
		assertEquals(held & ~buried, cards.slotBits[1]);
	}

	@Test
	public void roundScoreMovesTheDealAndTheLevels() {
		// totalScore, bottom cards, last trick's seat -> our level, their level, next dealer, code
		int[][] rounds = {
			{0, 0, 0, 2, 0, 2, 2},
			{35, 0, 0, 1, 0, 2, 1},
			{40, 0, 0, 0, 0, 1, 0},
			{80, 0, 0, 0, 1, 1, 17},
			{100, 0, 0, 0, 2, 1, 18},
			{30, 1, 1, 0, 0, 1, 0},
			{30, 1, 2, 1, 0, 2, 1},
		};
		// Dealer 0 and trump level 0 throughout. At 35 points the dealer's side, counters[0],
		// rises by 1 and the deal passes to seat 2 on the same side; at 40 neither level moves and
		// seat 1 deals.
		for(int i = 0; i < rounds.length; i++) {
			int[] round = rounds[i];
			BoardSolver cards = table(1, 0, 0);
			cards.totalScore = round[0];
			// With one bottom card, bit(2, 3), a 30-point round follows the last trick's seat:
			// seat 1 gives the 40-point outcome, seat 2 the 35-point one.
			cards.pendingBits = round[1] == 1 ? bit(2, 3) : 0L;
			cards.lastResult = (byte) round[2];
			int summary = cards.encodeState();
			assertEquals("round " + i, round[3], cards.counters[0]);
			assertEquals("round " + i, round[4], cards.counters[1]);
			assertEquals("round " + i, round[5], cards.dealer);
			assertEquals("round " + i, round[6], summary & 255);
			// The new trump level is the level of the new dealer's side.
			assertEquals("round " + i, cards.counters[round[5] & 1], cards.trumpLevel);
			// Bits 8 to 15 of the summary keep the score as set, even where the bottom changed the
			// outcome.
			assertEquals("round " + i, round[0], summary >> 8 & 255);
		}
	}

	@Test
	public void savedMatchLoadsBackAndNoSaveMeansANewMatch() {
		Phone.start();
		BoardSolver cards = table(2, 5, 3);
		cards.counters[0] = 4;
		cards.counters[1] = 5;
		cards.stepCount = 7;
		GameController.difficulty = 1;
		GameController.avatarIndex = 2;
		cards.save(1, new SaveStore());
		// Cleared so the load must restore them.
		GameController.difficulty = 0;
		GameController.avatarIndex = 0;
		BoardSolver loaded = new BoardSolver();
		loaded.load(1, new SaveStore());
		assertEquals(1, GameController.difficulty);
		assertEquals(2, GameController.avatarIndex);
		// A match saved at stepCount 7 loads back at 6.
		assertEquals(6, loaded.stepCount);
		assertEquals(3, loaded.dealer);
		assertEquals(5, loaded.trumpLevel);
		assertEquals(4, loaded.counters[0]);
		// load with 0 instead of 1 gives a new match: dealer -1 and every count zero.
		loaded.load(0, new SaveStore());
		assertEquals(-1, loaded.dealer);
		assertEquals(0, loaded.counters[0] + loaded.counters[1] + loaded.stepCount);
	}
}
