/*
 * Chooses and scores plays for four seats of a trick-taking card game whose cards are bits of
 * 64-bit masks: four 16-bit lanes of 13 levels plus two special bits, where trumpSuit and
 * trumpLevel make one lane, one level column and the specials trump-ranked. restart deals 12 cells
 * to each seat through fillSlots and leaves the rest in pendingBits, which takeBits merges into a
 * hand before putting six cells back. For each play choosePlay sends the seat to selectMove when
 * it leads or to selectFollowUp otherwise; these walk tableA or tableB and call the try helpers,
 * and the first helper that succeeds writes slotChoices. advance then commits the choice of seat
 * (headSlot + slotCount) & 3, and after the fourth play it scores the trick and gives the lead to
 * the seat trickWinner returns. encodeState scores the finished deal and moves the dealer and
 * levels, while load and save keep the dealer, levels and step count in a SaveStore.
 */
package unnamed;

// Move-selection engine for four slots.
// Each slot owns a 16-bit lane of 13 levels; bits 62 and 61 are two special cells.
// A lane is a suit and a level a rank; the blocked lane is the trump suit, the special cells are
// the two jokers. Seats hold hands.
// slotOrder entries encode a cell as (slot << 4) + level; the special cells are recorded as 13 and 29.
public class BoardSolver {
	// Bit field: bit layout encodes (slot, level) as (slot * 16 + level)
	// Score map: level 3 of each lane is worth 5, levels 8 and 11 are worth 10
	
	public long pendingBits;
	/**
	 * Cells committed by advance from each finished choice; seenCards reads it to decide which
	 * played cells a seat may count as gone.
	 */
	public long occupiedBits;
	/**
	 * Mask that splits a hand into a free part (cells outside it) and a reserved part; tryRelocate
	 * and tryAssign draw from the free part, tryMerge, tryPair and tryFill from the reserved part,
	 * and seenCards treats played reserved cells as seen on difficulties 1 and 2.
	 */
	public long reservedBits;
	public long usedBits;       // scoring cells collected against the dealer's side
	public long[] slotBits;      // bitmask per slot
	public long[] slotChoices;   // chosen bits per slot
	public byte[][] slotOrder;    // order of the bits per slot; 0 = empty while dealing
	/**
	 * Number of seats that have played in the current trick, 0 to 4; advance commits seat
	 * (headSlot + slotCount) & 3 and resets the count through resetSlot once it reaches 4.
	 */
	public byte slotCount;
	public byte headSlot;        // slot that opened the current round
	/**
	 * Seat of the dealer, -1 before the first scored deal; its parity (dealer & 1) names the
	 * dealer's side everywhere, and for -1 that parity is 1.
	 */
	public byte dealer;
	/**
	 * Deals started: restart raises it, and save stores it one lower.
	 */
	public byte stepCount;
	/**
	 * Running sum over tricks of the lead's cell count, added in advance and cleared by restart.
	 */
	public byte scoreDelta;
	public int totalScore;       // points collected in the current round
	public byte callableSuits;
	/**
	 * Seat that won the most recent trick; encodeState adds the doubled pending points only when
	 * its parity differs from the dealer's.
	 */
	public byte lastResult;
	public byte trumpSuit;
	/**
	 * Level whose column of four cells ranks above plain cells in every lane; it is read from
	 * counters for the dealer's side.
	 */
	public byte trumpLevel;
	/**
	 * Level reached by each side, indexed by seat parity; encodeState raises the entries and load
	 * and save persist them.
	 */
	public byte[] counters;
	
	// Scratch arrays for move search
	private long scratchBits[];
	/**
	 * Per-lane scratch for the search, indexed by lane 0 to 3; tryPair also uses scratchBits[4],
	 * which is why both arrays hold five entries.
	 */
	private long scratchChoices[];
	
	/**
	 * Both this and resultFlag are cleared by advance after each committed play.
	 */
	public int pickedCards;
	public byte resultFlag;
	
	// Permutation tables for move selection
	// tableA: three groups of ten opening tactics; values above 15 go to tryFill, the others to tryAssign
	private byte[] tableA = new byte[] {
		2, 0, 1, 5, 3, 17, 16, 19, 18, 4, 2, 0,
		5, 1, 3, 4, 17, 16, 19, 18, 16, 19, 17, 18,
		1, 2, 5, 3, 4, 0
	};
	// tableB: follow-up tactics, fifteen per group and play position; the high nibble picks the tactic family
	private byte tableB[] = new byte[] {
		34, 32, 33, 17, 0, 1, 16, 3, 19, 2, 18, 35, 20, 21, 4, 0, 2, 34, 18, 3, 19, 33, 1, 17, 32, 16, 35, 20, 21, 4,
		4, 2, 18, 34, 21, 3, 19, 33, 1, 17, 0, 32, 16, 35, 20, 34, 32, 33, 17, 0, 16, 1, 3, 19, 2, 18, 35, 20, 21, 4,
		33, 34, 32, 17, 0, 1, 16, 3, 19, 2, 18, 35, 20, 21, 4, 4, 34, 21, 17, 33, 1, 32, 0, 16, 3, 19, 2, 18, 35, 20,
		33, 1, 3, 19, 21, 4, 2, 0, 34, 32, 35, 17, 16, 18, 20, 33, 1, 3, 0, 21, 4, 2, 34, 32, 35, 17, 16, 19, 18, 20,
		4, 34, 21, 3, 19, 17, 33, 1, 32, 0, 16, 2, 18, 35, 20
	};
	/**
	 * Option bits for the pick and collect helpers: FLAG_ONE admits the special cells, FLAG_TWO
	 * the column cell of the given lane, FLAG_FOUR the column cells of other lanes, FLAG_EIGHT the
	 * cells those helpers otherwise filter through fixed masks, and FLAG_SIXTEEN moves level 3
	 * first in pickFlagged. FLAG_ALL is 15, so it admits everything but does not reorder
	 * pickFlagged.
	 */
	private static byte FLAG_ONE = 1;
	private static byte FLAG_TWO = 2;
	private static byte FLAG_FOUR = 4;
	private static byte FLAG_EIGHT = 8;
	private static byte FLAG_SIXTEEN = 16;
	private static byte FLAG_ALL = (byte) (FLAG_ONE+FLAG_TWO+FLAG_FOUR+FLAG_EIGHT);
	
	/**
	 * Sizes the per-seat arrays for four seats with twelve ordered cells each; dealer starts at
	 * -1, so restart leads from seat 0 on the first deal.
	 */
	public BoardSolver() {
		this.scratchBits = new long[5];
		this.scratchChoices = new long[5];
		this.slotBits = new long[4];
		this.slotChoices = new long[4];
		this.slotOrder = new byte[4][12];
		this.counters = new byte[2];
		this.dealer = -1;
		this.stepCount = 0;
	}
	
	public void load(int id, SaveStore store) {
		// Defaults are written first, so id 0 or a stored marker of 0 leaves a fresh game with no
		// dealer and both levels at 0.
		this.counters[0] = 0;
		this.counters[1] = 0;
		this.stepCount = 0;
		this.dealer = -1;
		this.trumpLevel = 0;
		if (id > 0 && store.getByte(0x10010000) > 0) {
			GameController.difficulty = store.getByte(0x10010001);
			GameController.avatarIndex = store.getByte(0x10010002);
			this.counters[0] = store.getByte(0x10010005);
			this.counters[1] = store.getByte(0x10010006);
			this.stepCount = store.getByte(0x10010003);
			// A stored step count of 0 or less means the save was made during the first deal (save
			// stores stepCount - 1), so dealer and levels return to their starting values.
			if (this.stepCount > 0) {
				this.dealer = store.getByte(0x10010004);
			} else {
				this.dealer = -1;
				this.trumpLevel = 0;
				this.counters[0] = 0;
				this.counters[1] = 0;
			}
			// With dealer -1, -1 & 1 is 1, so trumpLevel reads counters[1], which was just set
			// to 0.
			this.trumpLevel = this.counters[this.dealer & 1];
		}
	}
	
	public void save(int id, SaveStore store) {
		if (id > 0) {
			store.setByte((byte) id, 0x10010000);
			store.setByte(GameController.difficulty, 0x10010001);
			store.setByte(GameController.avatarIndex, 0x10010002);
			// Stored one lower than the live count, because restart adds one when it deals again
			// after a load.
			store.setByte((byte) (this.stepCount - 1), 0x10010003);
			store.setByte(this.dealer, 0x10010004);
			store.setByte(this.counters[0], 0x10010005);
			store.setByte(this.counters[1], 0x10010006);
			store.save();
			GameController.savedId = id;
		}
	}
	
	public void advance() {
		// + binds tighter than &, so this is the seat whose turn it is; with headSlot 3 and
		// slotCount 2 it is seat 1.
		int slot = this.headSlot + this.slotCount & 3;
		// Commits the seat's choice: it becomes played, leaves the hand, and the hand's order is
		// rebuilt. slotChoices itself stays set until the trick ends, so that trickWinner can
		// compare all four plays.
		this.occupiedBits |= this.slotChoices[slot];
		this.slotBits[slot] &= ~this.slotChoices[slot];
		this.rebuildOrder(slot);
		this.resultFlag = 0;
		this.pickedCards = 0;
		this.slotCount ++;
		if (this.slotCount == 4) {
			// After the fourth play the trick is judged from the head seat across all four seats.
			int winner = this.trickWinner(this.headSlot, 4);
			this.scoreDelta += this.popCount(this.slotChoices[this.headSlot]);
			if ((winner & 1) != (this.dealer & 1)) {
				// Addition stands in for OR as long as the four choices share no cells, which
				// holds when each comes from a different hand.
				long union = this.slotChoices[0] + this.slotChoices[1] + this.slotChoices[2] + this.slotChoices[3];
				int unionScore = this.scoreBits(union);
				this.usedBits |= union;
				// Only scoring cells stay in usedBits. The points of the whole trick go to
				// totalScore only when the winner's parity differs from dealer's.
				this.usedBits &= 0x908090809080908L;
				this.totalScore += unionScore;
			}
			// The winner leads the next trick: resetSlot makes it headSlot, zeroes slotCount and
			// clears every choice.
			this.resetSlot(winner);
			this.lastResult = (byte) winner;
		}
	}
	
	/**
	 * The tactic code the selectors return is dropped here; the result is the cells left in
	 * slotChoices[slot] for advance to commit.
	 */
	public void choosePlay(int slot) {
		if (this.slotCount == 0) {
			this.selectMove(slot);
		} else {
			this.selectFollowUp(slot);
		}
	}
	
	private int selectMove(int slot) {
		long candidates = this.seenCards(slot);
		// Points this seat has not yet seen: the points of the seen cells subtracted from 100.
		int baseScore = 100 - scoreBits(candidates);
		int none = -1;
		int zero = 0;
		int width = 10;
		int group;
		// Seats on the dealer's side use group 0 unless the seat is the dealer and pendingBits
		// holds points. In that case they use group 1 if collectAdjacent finds the seat holding
		// the top unseen trump-ranked cells, and group 2 otherwise.
		if ((slot & 1) == (this.dealer & 1)) {
			int forced = zero;
			if (slot == this.dealer) forced = scoreBits(this.pendingBits);
			if (forced == 0) {
				group = zero;
			} else if (this.collectAdjacent(this.slotBits[slot], candidates, this.trumpSuit, this.trumpLevel) > 0L) {
				group = 1;
			} else {
				group = 2;
			}
		} else if (baseScore + this.totalScore < 40) {
			if (this.collectAdjacent(this.slotBits[slot], candidates, this.trumpSuit, this.trumpLevel) > (long) zero) {
				group = 1;
			} else {
				group = 2;
			}
		} else {
			group = zero;
		}
		// Each group spans ten entries; group 1 scans tableA[10..19], where 17 runs tryFill kind 1
		// and 5 runs tryAssign kind 5. The first helper that returns 0 has set slotChoices, and
		// its entry is returned; -1 means no tactic applied and slotChoices is left unchanged.
		int end = group * width + width;
		for (int k = group * width; k < end; k++) {
			if (tableA[k] > 15) {
				if (this.tryFill(slot, tableA[k] & 0xf) == zero) return (int) tableA[k];
			} else {
				if (this.tryAssign(slot, tableA[k] & 0xf) == zero) return (int) tableA[k];
			}
		}
		return none;
	}
	
	private int selectFollowUp(int slot) {
		int baseScore = 100 - this.scoreBits(this.seenCards(slot));
		int none = -1;
		// current is the seat now winning the partial trick of slotCount plays, and firstScore is
		// the lane code of its play (5 when trump-ranked, -1 when mixed).
		int current = this.trickWinner(this.headSlot, this.slotCount);
		int firstScore = this.singleSlot(this.slotChoices[current], this.trumpSuit, this.trumpLevel);
		int forcedGroup = 15;
		int zero = 0;
		int group;
		// Group 0 is used when the current winner is on this seat's side and group 1 when it is an
		// opponent. Group 2 is used when this seat is the dealer and pendingBits holds points, or
		// for the non-dealer side while unseen plus won points stay under 40.
		if ((slot & 1) == (this.dealer & 1)) {
			int forced = zero;
			if (slot == this.dealer) forced = scoreBits(this.pendingBits);
			if (forced == 0) {
				if ((slot & 1) == (current & 1)) {
					group = zero;
				} else {
					group = 1;
				}
			} else {
				group = 2;
			}
		} else if (baseScore + this.totalScore < 40) {
			group = 2;
		} else if ((slot & 1) == (current & 1)) {
			group = zero;
		} else {
			group = 1;
		}
		// headScore is the lane code of the lead; scoreA counts this seat's cells in that lane and
		// scoreB its trump-ranked cells.
		int headScore = this.singleSlot(this.slotChoices[this.headSlot], this.trumpSuit, this.trumpLevel);
		int scoreA = this.countInMask(this.slotBits[slot], headScore, this.trumpSuit, this.trumpLevel);
		int scoreB = this.countInMask(this.slotBits[slot], 5, this.trumpSuit, this.trumpLevel);
		// Rows of fifteen are indexed by group * 3 + slotCount - 1, so slotCount 1 to 3 picks the
		// play position; group 1 at slotCount 2 scans tableB[60..74].
		int end = (group * 3 + this.slotCount -1) * forcedGroup + forcedGroup;
		for (int k = (group * 3 + this.slotCount -1)* forcedGroup; k < end; k ++) {
			// The high nibble selects the family (0 tryRelocate, 16 tryPair, 32 tryMerge) and the
			// low nibble the kind; each break moves on to the next entry.
			switch (tableB[k] & 0xf0) {
			case 0:
				// Relocate tactics are skipped when trump-ranked cells were led and this seat
				// still holds some.
				if ((headScore == 5 && scoreB > 0)) break;
				if (this.tryRelocate(slot, tableB[k] & 0xf, current, headScore) != 0) break;
				return (int) tableB[k];
			case 16:
				// tryPair runs only when the seat was led trump-ranked cells or holds none of the
				// lead lane, and only when the current winner's play is trump-ranked.
				if ((scoreB < scoreA || (headScore != 5 && scoreA > 0))) break;
				if (firstScore != 5) break;
				if (this.tryPair(slot, tableB[k] & 0xf, current, headScore) != 0) break;
				return (int) tableB[k];
			case 32:
				// tryMerge runs only when the seat holds none of the lead lane and the current
				// winner's play is not trump-ranked.
				if (scoreB < scoreA || firstScore == 5 || scoreA > 0) break;
				if (this.tryMerge(slot, tableB[k] & 0xf, current, headScore) != 0) break;
				return (int) tableB[k];
			}
		}
		return none;
	}
	
	public int findWinningSlot(int slot, int count) {
		// mask holds the first count - 1 entries of the seat's slotOrder, capped at its 12
		// entries; each entry is a bit index, so 1L << entry restores the cell.
		long mask = 0L;
		for (int i = 0; i < count - 1 && i < 12; i++) {
			mask |= 1L << this.slotOrder[slot][i];
		}
		int bestScore = -1;
		int bestSlot = -1;
		// Among lanes whose trumpLevel cell is in mask, the one with most cells under slotMask
		// wins; on a tie the lower lane stays, because the test is strict.
		for (int s = 0; s < 4; s++) {
			if (this.hasBit(mask, s, this.trumpLevel)) {
				int score = this.countInMask(mask, 5, s, this.trumpLevel);
				if (score > bestScore) {
					bestScore = score;
					bestSlot = s;
				}
			}
		}
		// A result needs at least one matching cell. When dealer is set and belongs to another
		// seat, it also needs 6 or more cells, or count of at least 11.
		if (bestScore > 0) {
			if (this.dealer < 0) return bestSlot;
			if (this.dealer == slot) return bestSlot;
			if (bestScore >= 6) return bestSlot;
			if (count >= 11) return bestSlot;
		}
		return -1;
	}
	
	public long takeBits(int slot) {
		// The original pending cells are kept, so that a failed search can put the hand and
		// pendingBits back as they were.
		long result = this.pendingBits;
		this.slotBits[slot] |= this.pendingBits;
		this.pendingBits = 0L;
		// Six cells must go back to pendingBits; need counts those still missing.
		int need = 6;
		int start = GameController.randomRange(0, 3);
		long remaining = this.slotBits[slot];
		for (int i = 0; i < 4; i++) {
			int s = i + start & 3;
			if (s == this.trumpSuit) continue;
			// Stage one takes a non-trump lane's cells outside the unbroken run held down from
			// level 12, without special or column cells. A lane whose count fits within need moves
			// whole: with need 6, a lane holding 2 such cells sends both, and need drops to 4.
			long masked = remaining & ~this.collectBits(remaining, 0L, s, this.trumpSuit, this.trumpLevel);
			masked = this.maskSlot(masked, s, this.trumpSuit, this.trumpLevel);
			if (this.popCount(masked) > need) continue;
			int got = this.popCount(masked);
			this.pendingBits |= masked;
			remaining &= ~masked;
			if (got == need) {
				// Each success path removes every pending cell from the hand before returning
				// them.
				this.slotBits[slot] &= ~this.pendingBits;
				return this.pendingBits;
			}
			need -= got;
		}
		// Skipped only when the slot holds special bit 62 and at least six bits of its slotMask
		if (!(this.containsAll(this.slotBits[slot], 0x4000000000000000L) & this.countInMask(this.slotBits[slot], 5, this.trumpSuit, this.trumpLevel) >= 6)) {
			// Stage two takes the lowest cells of each non-trump lane outside its top run, leaving
			// out what the 0xf6f7f6f7f6f7f6f7L mask clears, since FLAG_EIGHT is absent.
			int start2 = GameController.randomRange(0, 3);
			for (int i = 0; i < 4; i++) {
				int s = i + start2 & 3;
				if (s == this.trumpSuit) continue;
				long got = this.collectFlagged(remaining & ~this.collectBits(remaining, 0L, s, this.trumpSuit, this.trumpLevel), s, need, this.trumpLevel, 0);
				int gotCount = this.popCount(got);
				this.pendingBits |= got;
				remaining &= ~got;
				if (gotCount == need) {
					this.slotBits[slot] &= ~this.pendingBits;
					return this.pendingBits;
				}
				need -= gotCount;
			}
		}
		// Stage three admits those masked cells too, still from non-trump lanes only.
		int start3 = GameController.randomRange(0, 3);
		for (int i = 0; i < 4; i++) {
			int s = i + start3 & 3;
			if (s == this.trumpSuit) continue;
			long got = this.collectFlagged(remaining, s, need, this.trumpLevel, FLAG_EIGHT);
			int gotCount = this.popCount(got);
			this.pendingBits |= got;
			remaining &= ~got;
			if (gotCount == need) {
				this.slotBits[slot] &= ~this.pendingBits;
				return this.pendingBits;
			}
			need -= gotCount;
		}
		// Last come the lowest trump-lane cells from collectMasked; flags 0 excludes column,
		// special and fixed-mask cells.
		long rest = this.collectMasked(remaining, need, this.trumpSuit, this.trumpLevel, 0);
		int restCount = this.popCount(rest);
		this.pendingBits |= rest;
		if (restCount == need) {
			this.slotBits[slot] &= ~this.pendingBits;
			return this.pendingBits;
		}
		// Falling through restores the original pending cells and strips them from the hand again,
		// which undoes the merge.
		this.pendingBits = result;
		this.slotBits[slot] &= ~this.pendingBits;
		return this.pendingBits;
	}
	
	public void resetSlot(int slot) {
		this.headSlot = (byte) slot;
		this.slotCount = 0;
		for (int i = 0; i < 4; i++) this.slotChoices[i] = 0L;
	}
	
	public int encodeState() {
		byte oldTurn = this.dealer;
		int parity = this.dealer & 1;
		// Pending cells count double. One level-3 cell and one level-8 cell give (5 + 10) × 2 =
		// 30, which is added only when the last trick went to the parity other than dealer's.
		int counted = this.scoreBits(this.pendingBits) << 1;
		int score = this.totalScore;
		if ((this.lastResult & 1) != (this.dealer & 1)) score += counted;
		int code = 0;
		// Below 40 the dealer's side goes up (2 levels at score 0, else 1), and the deal moves two
		// seats on, keeping the same parity. From 40 the deal moves one seat to the other side,
		// which gains 1 level at 80 and 2 at 100. Example: score 85 adds 1 to counters[1 -
		// parity], returns code 17 and moves the dealer from 2 to 3.
		if (score >= 40) {
			if (score >= 80) {
				this.counters[1 - parity] += 1;
				code = 17;
				if (score >= 100) {
					this.counters[1 - parity] += 1;
					code = 18;
				}
			}
			this.dealer++;
		} else {
			if (score == 0) {
				this.counters[parity] += 2;
				code = 2;
			} else {
				this.counters[parity] += 1;
				code = 1;
			}
			this.dealer += 2;
		}
		this.dealer &= 3;
		// trumpLevel becomes the level of the new dealer's side. It is used throughout as the
		// level of the special column.
		this.trumpLevel = this.counters[this.dealer & 1];
		// Packing: bits 0-7 hold the result code, bits 8-15 totalScore, bits 16-23 the doubled
		// pending points, bits 24-27 lastResult, and bit 28 up the dealer before this call.
		// totalScore fits in 8 bits because all scoring cells together are worth 4 × 25 = 100.
		return code + (this.totalScore << 8) + (counted << 16) + (this.lastResult << 24) + (oldTurn << 28);
	}
	
	public void restart() {
		this.usedBits = 0L;
		this.lastResult = 0;
		this.scoreDelta = 0;
		// The dealer leads the first trick; with no dealer yet, seat 0 leads.
		this.headSlot = this.dealer;
		if (this.dealer < 0) this.headSlot = 0;
		this.trumpSuit = -1;
		this.occupiedBits = 0L;
		this.pendingBits = 0L;
		this.callableSuits = 0;
		this.totalScore = 0;
		for (int i = 0; i < 4; i++) {
			this.slotBits[i] = 0L;
			this.slotChoices[i] = 0L;
			for (int j = 0; j < 12; j++) this.slotOrder[i][j] = 0;
		}
		// Hands, choices and order entries are cleared above because fillSlots only fills
		// slotOrder entries still at 0 and only deals bits absent from the hand.
		this.fillSlots();
		// 281479271743489L is bit 0 of every lane, shifted here to trumpLevel. A deal
		// that leaves all four cells of that column in pendingBits is dealt again.
		long mask = 281479271743489L << this.trumpLevel;
		if (this.containsAll(this.pendingBits, mask)) this.restart();
		this.stepCount++;
	}
	
	public void fillSlots() {
		// remaining starts as the set of cells to deal; subtracting a dealt cell clears it, since
		// the cell is present.
		long remaining = 9223125742492000255L;
		long bit = 1L;
		// Each bit of a random int serves as a coin; a fresh int is drawn once roll has shifted
		// down to 0.
		int roll = 0;
		int slot = 0;
		int placed = 0;
		int bitIndex = 0;
		while (true) {
			if (roll == 0) roll = GameController.randomInt();
			// After bit 62 the shift reaches the sign bit, so the walk restarts at bit 0 and
			// repeats until enough cells are dealt; bit 63 is never tried.
			if (bit < 0L) {
				bit = 1L;
				bitIndex = 0;
			}
			// A cell goes to the current seat only if it is still undealt and its coin is 1; seats
			// then rotate 0, 1, 2, 3, so each hand gets 12 of the 48 dealt cells.
			if ((bit & remaining) > 0L && (roll & 1) > 0 && (this.slotBits[slot] & bit) == 0L) {
				// The cell's bit index goes into a random free slotOrder entry, probing forward
				// from a random start and wrapping from 12 to 0.
				int start = GameController.randomRange(0, 11);
				int tries = 0;
				while (tries < 12) {
					if (start == 12) start = 0;
					if (this.slotOrder[slot][start] == 0) {
						this.slotOrder[slot][start] = (byte) bitIndex;
						break;
					}
					tries++;
					start++;
				}
				this.slotBits[slot] |= bit;
				slot++;
				slot &= 3;
				remaining -= bit;
				// After 48 dealt bits the rest stays pending
				if (++placed == 0x30) {
					this.pendingBits = remaining;
					return;
				}
			}
			roll >>= 1;
			bit <<= 1;
			bitIndex++;
		}
	}
	
	private int trickWinner(int slot, int target) {
		// target is the number of plays counted from the lead seat: no plays means no winner, and
		// one play wins by itself. The lead's cell count then decides how plays compare.
		if (target == 0) return -1;
		if (target == 1) return slot;
		switch (this.popCount(this.slotChoices[slot])) {
		case 0:
			return -1;
		case 1: {
			// Single bits: the slot holding the best special, column or lane bit wins
			long union = 0L;
			for (int i = 0; i < target; i++) {
				union |= this.slotChoices[i + slot & 3];
			}
			// pickBit with FLAG_ALL returns the strongest trump-ranked cell in the union: bit 62,
			// bit 61, the trump column cell, other column cells, then the highest trump-lane cell.
			long best = this.pickBit(union, this.trumpSuit, this.trumpLevel, FLAG_ALL);
			if (best > 0L) {
				for (int i = 0; i < target; i++) {
					int s = i + slot & 3;
					if (this.containsAll(this.slotChoices[s], best)) return s;
				}
			}
			// With no trump-ranked cell played, the highest cell in the led lane wins; if the lead
			// is lane 2 level 5 and another seat plays lane 2 level 9, that seat wins.
			long high = this.pickHighBit(union, suitOf(this.slotChoices[slot]), this.trumpLevel, FLAG_EIGHT);
			if (high > 0L) {
				for (int i = 0; i < target; i++) {
					int s = i + slot & 3;
					if (this.containsAll(this.slotChoices[s], high)) return s;
				}
			}
			return slot;
		}
		default: {
			// For multi-cell leads, only follower plays made wholly of trump-ranked cells compete,
			// judged by their strongest cell; otherwise the lead seat keeps the trick.
			long union = 0L;
			for (int i = 1; i < target; i++) {
				int s = i + slot & 3;
				if (this.singleSlot(this.slotChoices[s], this.trumpSuit, this.trumpLevel) == 5) {
					union |= this.slotChoices[s];
				}
			}
			if (union == 0L) return slot;
			long best = this.pickBit(union, this.trumpSuit, this.trumpLevel, FLAG_ALL);
			if (best <= 0L) return slot;
			for (int i = 0; i < target; i++) {
				int s = i + slot & 3;
				if (this.containsAll(this.slotChoices[s], best)) return s;
			}
			return slot;
		}
		}
	}
	
	public long seenCards(int slot) {
		long result = 0L;
		// scoring cells only
		long masked = this.occupiedBits & 0x908090809080908L;
		long full = this.occupiedBits & 0x908090809080908L;
		switch (GameController.difficulty) {
		// By default only scoring cells of the played ones count. Difficulty 1 uses the
		// reservedBits ones, and 3 uses every played cell. The dealer also sees pendingBits.
		case 1:
			full = this.occupiedBits & this.reservedBits;
			break;
		case 2: {
			full = this.occupiedBits & this.reservedBits;
			// Difficulty 2 adds every played cell at levels 12 down to 8, shifting a
			// one-cell-per-lane column mask down one level per step.
			long mask = 281479271743489L << 12;
			for (int i = 12; i >= 8; i--) {
				full |= this.occupiedBits & mask;
				mask >>= 1;
			}
			break;
		}
		case 3:
			full = this.occupiedBits;
			break;
		}
		if (slot == this.dealer) {
			full |= this.pendingBits;
		}
		// Cells already placed in the current trick are always visible.
		for (int i = 0; i < 4; i++) {
			full |= this.slotChoices[i];
		}
		return full;
	}
	
	private int tryRelocate(int slot, int kind, int other, int target) {
		// Follow tactics: other is the current winner and target the lead's lane code; only cells
		// outside reservedBits form the free pool.
		long free = this.slotBits[slot] & ~this.reservedBits;
		long otherChoice = this.slotChoices[other];
		int otherPopCount = this.popCount(otherChoice);
		// When the winner's play is as large as the hand, the whole hand is played.
		if (otherPopCount == this.popCount(this.slotBits[slot])) {
			// Take all bits whole
			this.slotChoices[slot] = this.slotBits[slot];
			return 0;
		}
		int scoreT = this.countInMask(this.slotBits[slot], target, this.trumpSuit, this.trumpLevel);
		int otherScore = this.singleSlot(this.slotChoices[other], this.trumpSuit, this.trumpLevel);
		switch (kind) {
		case 0:
			// Beat a single bit with the highest bit of the target lane
			if (otherScore == 5) return -1;
			if (target == 5) return -1;
			if (scoreT == 0) return -1;
			// Numeric comparison works for single cells, because a higher level in the same lane
			// is a higher bit; pickHighBit with flags 0 skips cells in the fixed
			// 650780076270946568L mask.
			if (otherPopCount == 1) {
				long high = this.pickHighBit(this.slotBits[slot], target, this.trumpLevel, 0);
				if (high > otherChoice) {
					this.slotChoices[slot] = high;
					return 0;
				}
			}
			break;
		case 1:
			if (otherScore == 5) return -1;
			if (target == 5) return -1;
			if (scoreT == 0) return -1;
			if (otherPopCount == 1) {
				// Cells neither in the hand nor in the winner's play are marked as passed, so
				// collectBits gathers the hand's lead-lane cells above the winner's cell and stops
				// there. pickLowBit then takes the lowest of them: with the winner at level 6 and
				// the hand holding 9 and 11, level 9 is the candidate.
				this.scratchBits[target] = ~this.slotBits[slot] & ~otherChoice;
				long low = this.pickLowBit(this.collectBits(this.slotBits[slot], this.scratchBits[target], target, this.trumpSuit, this.trumpLevel), target, this.trumpLevel, 0);
				if (low > otherChoice) {
					this.slotChoices[slot] = low;
					return 0;
				}
			}
			break;
		case 2: {
			// Match the count from the target lane, then from other lanes, then from the reserved cells
			if (otherPopCount == 1) {
				if (scoreT == 0) {
					for (int i = 0; i < 4; i++) {
						if (i == target) continue;
						long pick = this.pickFlagged(this.slotBits[slot], i, this.trumpSuit, this.trumpLevel, 0);
						if (pick <= 0L) continue;
						this.slotChoices[slot] = pick;
						return 0;
					}
					break;
				}
				long pick = this.pickFlagged(this.slotBits[slot], target, this.trumpSuit, this.trumpLevel, 0);
				if (pick > 0L) {
					this.slotChoices[slot] = pick;
					return 0;
				}
				break;
			}
			long chosen = 0L;
			long pool = free;
			long inLane = this.maskSlot(free, target, this.trumpSuit, this.trumpLevel);
			int need = otherPopCount;
			int got;
			// For larger plays, need starts at the winner's cell count; a short lead lane is
			// played whole and topped up from elsewhere.
			if (scoreT <= otherPopCount) {
				// Take every bit of the target lane
				got = this.popCount(inLane);
				chosen |= inLane;
				pool &= ~inLane;
				if (got == need) {
					this.slotChoices[slot] = chosen;
					return 0;
				}
				need -= got;
			} else {
				// Take the scoring bits of the target lane first
				long scoring = inLane & 0x908090809080908L;
				got = this.popCount(scoring);
				chosen |= scoring;
				pool &= ~scoring;
				if (got == need) {
					this.slotChoices[slot] = chosen;
					return 0;
				}
				need -= got;
				long flagged = this.collectFlagged(pool, target, need, this.trumpLevel, 0);
				got = this.popCount(flagged);
				chosen |= flagged;
				pool &= ~flagged;
				if (got == need) {
					this.slotChoices[slot] = chosen;
					return 0;
				}
				need -= got;
			}
			// The remaining need is filled from the lowest cells of other non-trump lanes in
			// random order, then from reserved cells with widening flags. Each step subtracts what
			// it got, and slotChoices is written only when the count comes out exact.
			int start = GameController.randomRange(0, 3);
			for (int i = 0; i < 4; i++) {
				int s = i + start & 3;
				if (s == this.trumpSuit || s == target) continue;
				if (this.countInMask(pool, s, this.trumpSuit, this.trumpLevel) <= 0) continue;
				long picked = this.collectFlagged(pool, s, need, this.trumpLevel, FLAG_EIGHT);
				int pickedCount = this.countInMask(picked, s, this.trumpSuit, this.trumpLevel);
				chosen |= picked;
				pool &= ~picked;
				if (pickedCount == need) {
					this.slotChoices[slot] = chosen;
					return 0;
				}
				need -= pickedCount;
			}
			long reserved = this.slotBits[slot] & this.reservedBits;
			long picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, FLAG_EIGHT);
			int pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, FLAG_FOUR + FLAG_EIGHT);
			pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, FLAG_FOUR + FLAG_EIGHT + FLAG_TWO);
			pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, FLAG_ALL);
			pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			break;
		}
		case 3: {
			// Give up low bits: target lane first, then other lanes, then the reserved cells
			if (otherPopCount == 1) {
				if (scoreT == 0) {
					for (int i = 0; i < 4; i++) {
						if (i == this.trumpSuit || i == target) continue;
						// A non-trump lane holding exactly one cell is played out whole, emptying
						// that lane from the hand.
						if (this.countInMask(this.slotBits[slot], i, this.trumpSuit, this.trumpLevel) == 1) {
							this.slotChoices[slot] = free & 0x1fffL << (i << 4);
							return 0;
						}
					}
					// Otherwise the lowest cell in any non-trump lane is played, first without and
					// then with the fixed-mask cells.
					long pick = this.pickInLanes(free, 15, this.trumpSuit, this.trumpLevel, 0);
					if (pick > 0L) {
						this.slotChoices[slot] = pick;
						return 0;
					}
					long pickAny = this.pickInLanes(free, 15, this.trumpSuit, this.trumpLevel, FLAG_EIGHT);
					if (pickAny > 0L) {
						this.slotChoices[slot] = pickAny;
						return 0;
					}
					break;
				}
				long low = this.pickLowBit(free, target, this.trumpLevel, 0);
				if (low > 0L) {
					this.slotChoices[slot] = low;
					return 0;
				}
				long lowAny = this.pickLowBit(free, target, this.trumpLevel, FLAG_EIGHT);
				if (lowAny > 0L) {
					this.slotChoices[slot] = lowAny;
					return 0;
				}
				break;
			}
			long pool = free;
			// Larger plays take the lowest lead-lane cells, first without and then with fixed-mask
			// cells; a full match is played at once.
			long lanePick = this.collectFlagged(pool, target, otherPopCount, this.trumpLevel, 0);
			if (this.countInMask(lanePick, target, this.trumpSuit, this.trumpLevel) == otherPopCount) {
				this.slotChoices[slot] = lanePick;
				return 0;
			}
			long laneAny = this.collectFlagged(pool, target, otherPopCount, this.trumpLevel, FLAG_EIGHT);
			int laneCount = this.countInMask(laneAny, target, this.trumpSuit, this.trumpLevel);
			if (laneCount == otherPopCount) {
				this.slotChoices[slot] = laneAny;
				return 0;
			}
			long chosen = laneAny;
			int need = otherPopCount - laneCount;
			// The shortfall comes first from other lanes that fit inside need, then from any other
			// lane, then from reserved cells, widening the flags until the count is exact.
			int start = GameController.randomRange(0, 3);
			for (int i = 0; i < 4; i++) {
				int s = i + start & 3;
				if (s == this.trumpSuit || s == target) continue;
				if (this.countInMask(pool, s, this.trumpSuit, this.trumpLevel) > need) continue;
				long picked = this.collectFlagged(pool, s, need, this.trumpLevel, 0);
				int pickedCount = this.countInMask(picked, s, this.trumpSuit, this.trumpLevel);
				chosen |= picked;
				pool &= ~picked;
				if (pickedCount == need) {
					this.slotChoices[slot] = chosen;
					return 0;
				}
				need -= pickedCount;
			}
			int start2 = GameController.randomRange(0, 3);
			for (int i = 0; i < 4; i++) {
				int s = i + start2 & 3;
				if (s == this.trumpSuit || s == target) continue;
				if (this.countInMask(pool, s, this.trumpSuit, this.trumpLevel) <= 0) continue;
				long picked = this.collectFlagged(pool, s, need, this.trumpLevel, 0);
				int pickedCount = this.countInMask(picked, s, this.trumpSuit, this.trumpLevel);
				chosen |= picked;
				pool &= ~picked;
				if (pickedCount == need) {
					this.slotChoices[slot] = chosen;
					return 0;
				}
				need -= pickedCount;
			}
			long reserved = this.slotBits[slot] & this.reservedBits;
			long picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, 0);
			int pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			int start3 = GameController.randomRange(0, 3);
			for (int i = 0; i < 4; i++) {
				int s = i + start3 & 3;
				if (s == this.trumpSuit || s == target) continue;
				if (this.countInMask(pool, s, this.trumpSuit, this.trumpLevel) <= 0) continue;
				picked = this.collectFlagged(pool, s, need, this.trumpLevel, FLAG_EIGHT);
				pickedCount = this.countInMask(picked, s, this.trumpSuit, this.trumpLevel);
				chosen |= picked;
				pool &= ~picked;
				if (pickedCount == need) {
					this.slotChoices[slot] = chosen;
					return 0;
				}
				need -= pickedCount;
			}
			picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, FLAG_EIGHT);
			pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, FLAG_FOUR + FLAG_EIGHT);
			pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, FLAG_FOUR + FLAG_EIGHT + FLAG_TWO);
			pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			picked = this.collectMasked(reserved, need, this.trumpSuit, this.trumpLevel, FLAG_ALL);
			pickedCount = this.countInMask(picked, 5, this.trumpSuit, this.trumpLevel);
			chosen |= picked;
			reserved &= ~picked;
			if (pickedCount == need) {
				this.slotChoices[slot] = chosen;
				return 0;
			}
			need -= pickedCount;
			break;
		}
		case 4:
			// Beat a single bit with a preferred bit of the target lane
			if (otherScore == 5) return -1;
			if (target == 5) return -1;
			if (scoreT == 0) return -1;
			if (otherPopCount == 1) {
				long pick = this.pickFlagged(this.slotBits[slot], target, this.trumpSuit, this.trumpLevel, 0);
				if (pick > otherChoice) {
					this.slotChoices[slot] = pick;
					return 0;
				}
			}
			break;
		}
		return -1;
	}
	
	private int tryAssign(int slot, int kind) {
		// Lead tactics. candidates are the cells this seat counts as seen, so a run built against
		// them holds the hand's cells that are highest among those still unseen.
		long candidates = this.seenCards(slot);
		long remaining = this.slotBits[slot] & ~this.reservedBits;
		switch (kind) {
		case 0: {
			for (int i = 0; i < 4; i++) {
				if (i == this.trumpSuit) continue;
				this.scratchBits[i] = this.collectBits(this.slotBits[slot], candidates, i, this.trumpSuit, this.trumpLevel);
			}
			int start = GameController.randomRange(0, 3);
			for (int i = 0; i < 4; i++) {
				int s = i + start & 3;
				if (s == this.trumpSuit) continue;
				// Lanes are tried in random order; a preferred cell (level 8, 11, then 3) from
				// such a run is played first, else the highest cell of the first non-empty run.
				this.scratchChoices[s] = this.pickFlagged(this.scratchBits[s], s, this.trumpSuit, this.trumpLevel, 0);
				if (this.scratchChoices[s] > 0L) {
					this.slotChoices[slot] = this.scratchChoices[s];
					return 0;
				}
			}
			int start2 = GameController.randomRange(0, 3);
			for (int i = 0; i < 4; i++) {
				int s = i + start2 & 3;
				if (s == this.trumpSuit) continue;
				if (this.scratchBits[s] > 0L) {
					this.slotChoices[slot] = this.pickHighBit(this.scratchBits[s], s, this.trumpLevel, FLAG_EIGHT);
					return 0;
				}
			}
			break;
		}
		case 1: {
			// Lowest-level cell of any non-trump lane, fixed-mask cells excluded.
			long pick = this.pickInLanes(this.slotBits[slot], 15, this.trumpSuit, this.trumpLevel, 0);
			if (pick > 0L) {
				this.slotChoices[slot] = pick;
				return 0;
			}
			break;
		}
		case 2: {
			int start = GameController.randomRange(0, 3);
			for (int i = 0; i < 4; i++) {
				int s = i + start & 3;
				if (s == this.trumpSuit) continue;
				long run = this.collectBits(this.slotBits[slot], candidates, s, this.trumpSuit, this.trumpLevel);
				// A run of two or more top cells in one lane is led together.
				if (run > 0L && this.popCount(run) > 1) {
					this.slotChoices[slot] = run;
					return 0;
				}
			}
			break;
		}
		case 3: {
			// The probe walks down from a random bit and wraps from bit 0 to bit 62, so 64 steps
			// reach every cell from 0 to 62; the first free hand cell is led.
			long probe = 1L << GameController.randomRange(0, 62);
			for (int i = 0; i < 64; i++) {
				if ((probe & remaining) > 0L) {
					this.slotChoices[slot] = probe;
					return 0;
				}
				probe >>= 1;
				if (probe == 0L) probe = 0x4000000000000000L;
			}
			break;
		}
		case 4: {
			// Scored cells only
			long scoring = remaining & 0x908090809080908L;
			long probe = 1L << GameController.randomRange(0, 62);
			for (int i = 0; i < 64; i++) {
				if ((probe & scoring) > 0L) {
					this.slotChoices[slot] = probe;
					return 0;
				}
				probe >>= 1;
				if (probe == 0L) probe = 0x4000000000000000L;
			}
			break;
		}
		case 5: {
			// Shortest non-empty lane outside the blocked slot
			long lane = 8191L;
			int best = -1;
			int bestCount = 13;
			for (int i = 0; i < 4; i++) {
				if (i != this.trumpSuit) {
					int laneCount = this.popCount(remaining & lane);
					if (laneCount != 0 && laneCount < bestCount) {
						bestCount = laneCount;
						best = i;
					}
				}
				// lane moves to the next 16-bit lane for every index, including the skipped trump
				// lane.
				lane <<= 16;
			}
			if (best >= 0) {
				// The highest cell of the shortest lane is led, fixed-mask cells included.
				this.slotChoices[slot] = this.pickHighBit(this.slotBits[slot], best, this.trumpLevel, FLAG_EIGHT);
				return 0;
			}
			break;
		}
		}
		return -1;
	}
	
	private int tryMerge(int slot, int kind, int other, int target) {
		this.seenCards(slot);
		// remaining is the reserved part of the hand; trump cells are taken from it except where
		// the whole hand is searched.
		long remaining = this.slotBits[slot] & this.reservedBits;
		int otherPop = this.popCount(this.slotChoices[other]);
		// Proceeds only when the seat holds at least as many trump-ranked cells as the winner
		// played and the winner's play lies in one plain lane.
		if (this.countInMask(this.slotBits[slot], 5, this.trumpSuit, this.trumpLevel) < otherPop) return -1;
		int otherScore = this.singleSlot(this.slotChoices[other], this.trumpSuit, this.trumpLevel);
		if (otherScore < 0 || otherScore == 5) return -1;
		switch (kind) {
		case 0: {
			if (otherPop == 1) {
				// For a single cell the order is the trump column, other columns, then the highest
				// trump-lane cell outside the fixed mask.
				long pick = this.pickBit(this.slotBits[slot], this.trumpSuit, this.trumpLevel, FLAG_FOUR+FLAG_TWO);
				if (pick > 0L) {
					this.slotChoices[slot] = pick;
					return 0;
				}
				break;
			}
			long pick = this.pickBit(remaining, this.trumpSuit, this.trumpLevel, FLAG_FOUR+FLAG_TWO);
			if (pick > 0L) {
				// For k cells, the pick is joined by k - 1 more trump-ranked cells from
				// collectMasked with FLAG_ALL; the subtraction removes pick, since pick was taken
				// from remaining.
				long rest = this.collectMasked(remaining - pick, otherPop - 1, this.trumpSuit, this.trumpLevel, FLAG_ALL);
				if (this.popCount(rest) == otherPop - 1) {
					this.slotChoices[slot] = pick | rest;
					return 0;
				}
				break;
			}
			return -1;
		}
		case 1: {
			if (otherPop == 1) {
				// pickBitAlt goes weakest first: lowest trump-lane cell, then other columns, the
				// trump column and the specials as the flags allow.
				long pick = this.pickBitAlt(this.slotBits[slot], this.trumpSuit, this.trumpLevel, FLAG_EIGHT+FLAG_FOUR);
				if (pick > 0L) {
					this.slotChoices[slot] = pick;
					return 0;
				}
				break;
			}
			long pick = this.pickBitAlt(this.slotBits[slot], this.trumpSuit, this.trumpLevel, FLAG_FOUR);
			if (pick > 0L) {
				long rest = this.collectMasked(remaining - pick, otherPop - 1, this.trumpSuit, this.trumpLevel, FLAG_ALL);
				if (this.popCount(rest) == otherPop - 1) {
					this.slotChoices[slot] = pick | rest;
					return 0;
				}
				break;
			}
			return -1;
		}
		case 2:
			if (otherPop == 1) {
				// Level 3 of the trump lane comes first (FLAG_SIXTEEN), then 8 and 11; column
				// cells are tried only when the trump column cell lies in the fixed
				// 650780076270946568L mask.
				long pick = this.pickFlagged(remaining, this.trumpSuit, this.trumpSuit, this.trumpLevel, FLAG_SIXTEEN+FLAG_FOUR+FLAG_TWO);
				if (pick > 0L) {
					this.slotChoices[slot] = pick;
					return 0;
				}
			}
			break;
		case 3: {
			if (otherPop == 1) {
				// Special bit 62 is tried before bit 61.
				if ((0x4000000000000000L & remaining) > 0L) {
					this.slotChoices[slot] = 0x4000000000000000L;
					return 0;
				}
				if ((0x2000000000000000L & remaining) > 0L) {
					this.slotChoices[slot] = 0x2000000000000000L;
					return 0;
				}
				break;
			}
			long pick = this.pickBit(remaining, this.trumpSuit, this.trumpLevel, FLAG_ALL);
			if (pick > 0L) {
				long rest = this.collectMasked(remaining - pick, otherPop - 1, this.trumpSuit, this.trumpLevel, FLAG_ALL);
				if (this.popCount(rest) == otherPop - 1) {
					this.slotChoices[slot] = pick | rest;
					return 0;
				}
				break;
			}
			return -1;
		}
		}
		return -1;
	}
	
	private int tryPair(int slot, int kind, int other, int target) {
		this.seenCards(slot);
		long remaining = this.slotBits[slot] & this.reservedBits;
		long otherChoice = this.slotChoices[other];
		int otherPop = this.popCount(otherChoice);
		// rank is the winner's strongest cell on the countSlotBits scale, where plain levels are 0
		// to 12 and column and special cells are 17 to 20.
		int rank;
		if (otherPop == 1) {
			rank = this.countSlotBits(otherChoice, this.trumpSuit, this.trumpLevel);
		} else {
			rank = this.countSlotBits(this.pickBit(otherChoice, this.trumpSuit, this.trumpLevel, FLAG_ALL), this.trumpSuit, this.trumpLevel);
			otherChoice = this.slotChoices[other];
		}
		switch (kind) {
		case 0: {
			// Without FLAG_ONE the pick ranks at most 18, so a winner at 18 or above cannot be
			// beaten by the required higher rank.
			if (rank >= 18) return -1;
			if (otherPop == 1) {
				long pick = this.pickBit(remaining, this.trumpSuit, this.trumpLevel, FLAG_FOUR+FLAG_TWO);
				if (pick > 0L && this.countSlotBits(pick, this.trumpSuit, this.trumpLevel) > rank) {
					this.slotChoices[slot] = pick;
					return 0;
				}
				break;
			}
			long pick = this.pickBit(remaining, this.trumpSuit, this.trumpLevel, FLAG_FOUR+FLAG_TWO);
			if (pick > 0L) {
				if (this.countSlotBits(pick, this.trumpSuit, this.trumpLevel) > rank) {
					long rest = this.collectMasked(remaining - pick, otherPop - 1, this.trumpSuit, this.trumpLevel, FLAG_ALL);
					if (this.popCount(rest) == otherPop - 1) {
						this.slotChoices[slot] = pick | rest;
						return 0;
					}
					break;
				}
				return -1;
			}
			return -1;
		}
		case 1:
			// Trump-lane picks rank at most 12, so a winner at 12 or above is out of reach.
			if (rank >= 12) return -1;
			if (otherPop == 1) {
				// collectAdjacent walks the ranking down from bit 62, adding reserved hand cells
				// and passing cells held elsewhere, and stops at the winner's cell; pickBitAlt
				// then takes the lowest trump-lane cell above it.
				this.scratchBits[4] = this.collectAdjacent(remaining, ~remaining & ~otherChoice, this.trumpSuit, this.trumpLevel);
				if (this.scratchBits[4] > 0L) {
					long pick = this.pickBitAlt(this.scratchBits[4], this.trumpSuit, this.trumpLevel, 0);
					if (pick > 0L) {
						this.slotChoices[slot] = pick;
						return 0;
					}
				}
				break;
			}
			this.scratchBits[4] = this.collectAdjacent(remaining, ~remaining & ~otherChoice, this.trumpSuit, this.trumpLevel);
			if (this.scratchBits[4] > 0L) {
				long pick = this.pickBitAlt(this.scratchBits[4], this.trumpSuit, this.trumpLevel, 0);
				if (pick > 0L) {
					long rest = this.collectMasked(remaining - pick, otherPop - 1, this.trumpSuit, this.trumpLevel, FLAG_ALL);
					if (this.popCount(rest) == otherPop - 1) {
						this.slotChoices[slot] = pick | rest;
						return 0;
					}
					break;
				}
				return -1;
			}
			return -1;
		case 2:
			if (otherPop == 1) {
				long pick = this.pickFlagged(remaining, this.trumpSuit, this.trumpSuit, this.trumpLevel, FLAG_SIXTEEN+FLAG_FOUR);
				if (pick > 0L) {
					this.slotChoices[slot] = pick;
					return 0;
				}
			}
			break;
		case 3:
			if (otherPop == 1) {
				long pick = this.pickBitAlt(remaining, this.trumpSuit, this.trumpLevel, 0);
				if (pick > 0L) {
					this.slotChoices[slot] = pick;
					return 0;
				}
				long pickAll = this.pickBitAlt(remaining, this.trumpSuit, this.trumpLevel, FLAG_ALL);
				if (pickAll > 0L) {
					this.slotChoices[slot] = pickAll;
					return 0;
				}
			}
			break;
		case 4: {
			if (otherPop == 1) {
				if ((remaining & 0x4000000000000000L) > 0L) {
					this.slotChoices[slot] = 0x4000000000000000L;
					return 0;
				}
				if ((remaining & 0x2000000000000000L) > 0L) {
					this.slotChoices[slot] = 0x2000000000000000L;
					return 0;
				}
				break;
			}
			// When both specials are held, the second test leaves bit 61 in special.
			long special = 0L;
			if ((remaining & 0x4000000000000000L) > 0L) {
				special = 0x4000000000000000L;
			}
			if ((remaining & 0x2000000000000000L) > 0L) {
				special = 0x2000000000000000L;
			}
			if (special > 0L) {
				long rest = this.collectMasked(remaining - special, otherPop - 1, this.trumpSuit, this.trumpLevel, FLAG_ALL);
				if (this.popCount(rest) == otherPop - 1) {
					this.slotChoices[slot] = special | rest;
					return 0;
				}
				break;
			}
			return -1;
		}
		case 5:
			if (otherPop == 1) {
				// Without FLAG_SIXTEEN the order is level 8, 11, then 3, then column cells; the
				// pick must outrank the winner.
				long pick = this.pickFlagged(remaining, this.trumpSuit, this.trumpSuit, this.trumpLevel, FLAG_ALL);
				if (pick > 0L && this.countSlotBits(pick, this.trumpSuit, this.trumpLevel) > rank) {
					this.slotChoices[slot] = pick;
					return 0;
				}
			}
			break;
		}
		return -1;
	}
	
	private int tryFill(int slot, int kind) {
		// Trump leads by strength: kind 0 plays a column cell, then the highest trump-lane cell;
		// kind 1 the lowest trump-lane cell, then other columns; kind 2 a special from the
		// reserved part; kind 3 the strongest trump-ranked cell.
		this.seenCards(slot);
		long remaining = this.slotBits[slot] & this.reservedBits;
		switch (kind) {
		case 0: {
			long pick = this.pickBit(this.slotBits[slot], this.trumpSuit, this.trumpLevel, FLAG_FOUR+FLAG_TWO);
			if (pick > 0L) {
				this.slotChoices[slot] = pick;
				return 0;
			}
			break;
		}
		case 1: {
			long pick = this.pickBitAlt(this.slotBits[slot], this.trumpSuit, this.trumpLevel, FLAG_FOUR);
			if (pick > 0L) {
				this.slotChoices[slot] = pick;
				return 0;
			}
			break;
		}
		case 2:
			if ((remaining & 0x4000000000000000L) > 0L) {
				this.slotChoices[slot] = 0x4000000000000000L;
				return 0;
			}
			if ((remaining & 0x2000000000000000L) > 0L) {
				this.slotChoices[slot] = 0x2000000000000000L;
				return 0;
			}
			break;
		case 3: {
			long gte = this.pickBit(this.slotBits[slot], this.trumpSuit, this.trumpLevel, FLAG_ALL);
			if (gte > 0L) {
				this.slotChoices[slot] = gte;
				return 0;
			}
			break;
		}
		}
		return -1;
	}
	
	public int checkFollow(int a, int b) {
		// Checks seat b's play against seat a's. It returns -2 for a different cell count and 1
		// when both share a lane code. Otherwise it returns 1 only when b holds no other cells of
		// a's lane (trump-ranked cells when a's code is 5) and -1 when it does. The choice cells
		// are still in slotBits here, so they are masked out.
		if (this.popCount(this.slotChoices[a]) != this.popCount(this.slotChoices[b])) return -2;
		int scoreA = this.singleSlot(this.slotChoices[a], this.trumpSuit, this.trumpLevel);
		if (scoreA == this.singleSlot(this.slotChoices[b], this.trumpSuit, this.trumpLevel)) return 1;
		int free;
		if (scoreA == 5) {
			free = this.countInMask(this.slotBits[b] & ~this.slotChoices[b], 5, this.trumpSuit, this.trumpLevel);
		} else {
			free = this.countInMask(this.slotBits[b] & ~this.slotChoices[b], scoreA, this.trumpSuit, this.trumpLevel);
		}
		return free == 0 ? 1 : -1;
	}
	
	public int checkLead(int slot) {
		long bits = this.slotChoices[slot];
		switch (this.popCount(bits)) {
		case 0:
			return -2;
		case 1:
			return 1;
		// A multi-cell lead must lie in one plain lane, and no other hand may hold a cell of that
		// lane above the lead's lowest cell. pickHighBit returns -1 when they hold none, which
		// compares below any cell. Example: leading levels 10 and 12 fails if another hand holds
		// level 11.
		default: {
			int score = this.singleSlot(bits, this.trumpSuit, this.trumpLevel);
			if (score < 0) return -1;
			if (score == 5) return -1;
			long others = 0L;
			for (int i = 0; i < 4; i++) {
				if (slot != i) others |= this.slotBits[i];
			}
			if (this.pickHighBit(others, score, this.trumpLevel, FLAG_EIGHT) > this.pickLowBit(bits, score, this.trumpLevel, FLAG_EIGHT)) {
				return -1;
			}
			return 1;
		}
		}
	}
	
	// Lane shared by all bits, 5 when all lie in slotMask, -1 when mixed
	private int singleSlot(long bits, int excludeSlot, int level) {
		// The trump-ranked part is split off first, so the trump lane's own cells report 5, never
		// their lane index; empty input returns -1.
		long masked = bits & slotMask(excludeSlot, level);
		long rest = bits - masked;
		if (masked > 0L && rest > 0L) return -1;
		if (masked > 0L) return 5;
		long mask = 0x1fffL;
		int found = -1;
		for (int i = 0; i < 4; i++) {
			if (i != excludeSlot && (rest & mask) > 0L) {
				if (found >= 0) return -1;
				found = i;
			}
			mask <<= 16;
		}
		return found;
	}
	
	private int countSlotBits(long bits, int slot, int level) {
		// special bits 62 and 61 rank highest
		if (bits == 0x4000000000000000L) return 20;
		if (bits == 0x2000000000000000L) return 19;
		// Other cells rank by level, except the trumpLevel column: 18 in the trump lane and 17 in
		// other lanes, so a plain level-12 cell ranks 12.
		int lane = suitOf(bits);
		int count = levelOf(bits);
		if (count == level) {
			if (lane == slot) return 18;
			return 17;
		}
		return count;
	}
	
	public static int suitOf(long bits) {
		// Special bits report 5. Otherwise the value is shifted one lane at a time until it is
		// empty, which gives the lane of the highest set bit: bit 35 survives two shifts and
		// returns 2, while 0 returns 0.
		if ((bits & 0x4000000000000000L) > 0L) return 5;
		if ((bits & 0x2000000000000000L) > 0L) return 5;
		for (int i = 0; i < 4; i++) {
			bits >>= 16;
			if (bits == 0L) return i;
		}
		return -1;
	}
	
	public static int levelOf(long bits) {
		// Specials report the ranks 20 and 19 used by countSlotBits; otherwise a one-cell-per-lane
		// column mask is shifted up until it meets a bit, giving the lowest level present, or -1
		// for none.
		if ((bits & 0x4000000000000000L) > 0L) return 20;
		if ((bits & 0x2000000000000000L) > 0L) return 19;
		long mask = 281479271743489L;
		for (int i = 0; i < 13; i++) {
			if ((mask & bits) > 0L) return i;
			mask <<= 1;
		}
		return -1;
	}
	
	public static long bitFor(int slot, int level) {
		// The slot is masked to 0..3, so trumpSuit -1 addresses lane 3. For level 0..12 the cell
		// stays inside the 13-bit lane; slot 2, level 3 gives bit 35.
		return (long) (1 << level) << ((slot & 3) << 4);
	}
	
	public static int countInMask(long bits, int slot, int excludeSlot, int level) {
		// Slot 5 counts the cells of slotMask(excludeSlot, level), meaning that lane, the column
		// and both special bits. Any other slot counts its own lane without special bits or column
		// cells.
		if (slot == 5) {
			return BoardSolver.popCount(bits & slotMask(excludeSlot, level));
		}
		long masked = bits & 0xbfffffffffffffffL & 0xdfffffffffffffffL;
		for (int i = 0; i < 4; i++) masked &= ~bitFor(i, level);
		return BoardSolver.popCount(masked & 8191L << (slot << 4));
	}
	
	public static int popCount(long bits) {
		// Counts one bits by shifting right while the value stays positive.
		int count = 0;
		while (bits > 0L) {
			if ((bits & 1L) == 1L) count++;
			bits >>= 1;
		}
		return count;
	}
	
	// Rebuilds the order of a slot's bits: special bits, the trumpLevel column (trump lane first),
	// the rest of the blocked lane, then the other lanes from high to low
	public void rebuildOrder(int slot) {
		// Entries are reset to -1 first; cells are then written in rank order, and the walk stops
		// as soon as the hand is used up.
		long remaining = this.slotBits[slot];
		int index = 0;
		for (int i = 0; i < 12; i++) this.slotOrder[slot][i] = -1;
		if (remaining == 0L) return;
		if (containsAll(remaining, 0x4000000000000000L)) {
			remaining -= 0x4000000000000000L;
			this.slotOrder[slot][index] = 13;
			index++;
			if (remaining == 0L) return;
		}
		if (containsAll(remaining, 0x2000000000000000L)) {
			remaining -= 0x2000000000000000L;
			this.slotOrder[slot][index] = 29;
			index++;
			if (remaining == 0L) return;
		}
		if (hasBit(remaining, this.trumpSuit, this.trumpLevel)) {
			remaining -= bitFor(this.trumpSuit, this.trumpLevel);
			this.slotOrder[slot][index] = (byte) ((this.trumpSuit << 4) + this.trumpLevel);
			index++;
			if (remaining == 0L) return;
		}
		for (int i = 0; i < 4; i++) {
			if (i == this.trumpSuit) continue;
			if (this.hasBit(remaining, i, this.trumpLevel)) {
				remaining -= bitFor(i, this.trumpLevel);
				this.slotOrder[slot][index] = (byte) ((i << 4) + this.trumpLevel);
				index++;
				if (remaining == 0L) return;
			}
		}
		// This step takes the rest of the trump lane, high levels first. The trumpLevel
		// was already taken as a column cell.
		for (int i = 12; i >= 0; i--) {
			if (i == this.trumpLevel) continue;
			if (this.hasBit(remaining, this.trumpSuit, i)) {
				remaining -= bitFor(this.trumpSuit, i);
				this.slotOrder[slot][index] = (byte) ((this.trumpSuit << 4) + i);
				index++;
				if (remaining == 0L) return;
			}
		}
		for (int i = 0; i < 4; i++) {
			if (i == this.trumpSuit) continue;
			for (int j = 12; j >= 0; j--) {
				if (j == this.trumpLevel) continue;
				if (hasBit(remaining, i, j)) {
					remaining -= bitFor(i, j);
					this.slotOrder[slot][index] = (byte) ((i << 4) + j);
					index++;
					if (remaining == 0L) return;
				}
			}
		}
	}
	
	// Mask of a slot's whole lane, one level across all lanes, and both special bits
	public static long slotMask(int slot, int level) {
		long result = 0L;
		result |= 0x1fffL << (slot << 4);
		result |= 281479271743489L << level;
		result |= 0x4000000000000000L;   // index 13
		result |= 0x2000000000000000L;   // index 29
		return result;
	}
	
	public static int scoreBits(long bits) {
		// Adds 5 per cell of the first mask and 10 per cell of the second, so a mask holding one
		// of each scores 15.
		int quad = popCount(bits & 0x8000800080008L) * 5;
		return quad + popCount(bits & 0x900090009000900L) * 10;
	}
	
	private boolean hasBit(long bits, int slot, int level) {
		return (bitFor(slot, level) & bits) > 0L;
	}
	
	private boolean containsAll(long bits, long mask) {
		return (mask & bits) == mask;
	}
	
	public boolean hasFlag(int flags, int flag) {
		return (flags & flag) == flag;
	}
	
	private long pickBit(long bits, int slot, int level, int flags) {
		// Strongest-first search, each step gated by a flag except the final lane scan. That scan
		// runs from level 12 down, skipping the column and, without FLAG_EIGHT, cells in the fixed
		// 650780076270946568L mask. It returns -1L when nothing fits, which callers treat as no
		// pick by testing > 0.
		if (this.hasFlag(flags, FLAG_ONE)) {
			if (this.containsAll(bits, 0x4000000000000000L)) return 0x4000000000000000L;
			if (this.containsAll(bits, 0x2000000000000000L)) return 0x2000000000000000L;
		}
		if (this.hasFlag(flags, FLAG_TWO) && this.hasBit(bits, slot, level)) {
			return bitFor(slot, level);
		}
		if (this.hasFlag(flags, FLAG_FOUR)) {
			for (int i = 0; i < 4; i++) {
				if (i == slot) continue;
				if (this.hasBit(bits, i, level)) return bitFor(i, level);
			}
		}
		long lane = bitFor(slot, 12);
		boolean allowAll = this.hasFlag(flags, FLAG_EIGHT);
		for (int i = 12; i >= 0; i--) {
			if (i != level && (allowAll || !this.containsAll(650780076270946568L, lane)) && this.containsAll(bits, lane)) {
				return lane;
			}
			lane >>= 1;
		}
		return -1L;
	}
	
	private long pickBitAlt(long bits, int slot, int level, int flags) {
		// Mirror of pickBit, weakest first: the lane scan runs upward from level 0, then columns
		// and specials as the flags allow.
		long lane = bitFor(slot, 0);
		boolean allowAll = this.hasFlag(flags, FLAG_EIGHT);
		for (int i = 0; i < 13; i++) {
			if (i != level && (allowAll || !this.containsAll(650780076270946568L, lane)) && this.containsAll(bits, lane)) {
				return lane;
			}
			lane <<= 1;
		}
		if (this.hasFlag(flags, FLAG_FOUR)) {
			for (int i = 0; i < 4; i++) {
				if (i == slot) continue;
				if (this.hasBit(bits, i, level)) return bitFor(i, level);
			}
		}
		if (this.hasFlag(flags, FLAG_TWO) && this.hasBit(bits, slot, level)) {
			return bitFor(slot, level);
		}
		if (this.hasFlag(flags, FLAG_ONE)) {
			if (this.containsAll(bits, 0x4000000000000000L)) return 0x4000000000000000L;
			if (this.containsAll(bits, 0x2000000000000000L)) return 0x2000000000000000L;
		}
		return -1L;
	}
	
	// Run of the slot's lane from the top, skipping bits already in mask
	private long collectBits(long bits, long mask, int slot, int excludeSlot, int level) {
		// wanted excludes trump-ranked cells, so for the trump lane the result is 0. Example: a
		// hand holding levels 12, 11 and 9 with level 10 in mask gives {12, 11, 9}, stopping at
		// level 8.
		long wanted = bits & ~slotMask(excludeSlot, level) & 0x1fffL << (slot << 4);
		long have = mask & 0x1fffL << (slot << 4);
		long result = 0L;
		long lane = bitFor(slot, 12);
		for (int i = 12; i >= 0; i--) {
			if (i != level && !this.containsAll(have, lane)) {
				if (!this.containsAll(wanted, lane)) return result;
				result |= lane;
			}
			lane >>= 1;
		}
		return result;
	}
	
	private long collectAdjacent(long bits, long mask, int slot, int level) {
		// Walks cells in ranking order: 62, 61, the slot's column cell, other column cells, then
		// the slot's lane from the top. Cells in bits join the result, cells in mask are passed
		// over, and the first cell in neither ends the walk.
		long result = 0L;
		long lane = 0x4000000000000000L;
		if (this.containsAll(bits, lane)) result |= lane;
		else if (!this.containsAll(mask, lane)) return result;
		lane = 0x2000000000000000L;
		if (this.containsAll(bits, lane)) result |= lane;
		else if (!this.containsAll(mask, lane)) return result;
		lane = bitFor(slot, level);
		if (this.containsAll(bits, lane)) result |= lane;
		else if (!this.containsAll(mask, lane)) return result;
		for (int i = 0; i < 4; i++) {
			if (i == slot) continue;
			lane = bitFor(i, level);
			if (this.containsAll(bits, lane)) result |= lane;
			else if (!this.containsAll(mask, lane)) return result;
		}
		lane = bitFor(slot, 12);
		for (int i = 12; i >= 0; i--) {
			if (i != level && !this.containsAll(mask, lane)) {
				if (!this.containsAll(bits, lane)) return result;
				result |= lane;
			}
			lane >>= 1;
		}
		return result;
	}
	
	private long pickHighBit(long bits, int slot, int level, int flags) {
		// Highest lane cell from level 12 down, skipping the column and, without FLAG_EIGHT,
		// fixed-mask cells; -1L when none.
		long lane = bitFor(slot, 12);
		boolean allowAll = this.hasFlag(flags, FLAG_EIGHT);
		for (int i = 12; i >= 0; i--) {
			if (i != level && (allowAll || !this.containsAll(650780076270946568L, lane)) && this.containsAll(bits, lane)) {
				return lane;
			}
			lane >>= 1;
		}
		return -1L;
	}
	
	// Lowest level found in any allowed lane, lanes probed from a random start
	private long pickInLanes(long bits, int laneMask, int excludeSlot, int excludeLevel, int flags) {
		// Bit s of laneMask enables lane s, so 15 enables all four; the fixed-mask test uses lane
		// 0's cell at each level for every lane.
		int start = GameController.randomRange(0, 3);
		boolean allowAll = this.hasFlag(flags, FLAG_EIGHT);
		for (int level = 0; level < 13; level++) {
			if (level != excludeLevel && (allowAll || !this.hasBit(650780076270946568L, 0, level))) {
				for (int i = 0; i < 4; i++) {
					int s = i + start & 3;
					if (s != excludeSlot && (1 << s & laneMask) != 0 && this.hasBit(bits, s, level)) {
						return bitFor(s, level);
					}
				}
			}
		}
		return -1L;
	}
	
	private long pickLowBit(long bits, int slot, int level, int flags) {
		// Lowest lane cell from level 0 up, with the same column and fixed-mask skips as
		// pickHighBit.
		long lane = bitFor(slot, 0);
		boolean allowAll = this.hasFlag(flags, FLAG_EIGHT);
		for (int i = 0; i < 13; i++) {
			if (i != level && (allowAll || !this.containsAll(650780076270946568L, lane)) && this.containsAll(bits, lane)) {
				return lane;
			}
			lane <<= 1;
		}
		return -1L;
	}
	
	// Prefers levels 3, 8 and 11 of the slot's lane, then the level column
	public long pickFlagged(long bits, int slot, int excludeSlot, int level, int flags) {
		// FLAG_SIXTEEN moves level 3 ahead of 8 and 11. Column cells of other lanes (FLAG_FOUR)
		// and then of excludeSlot (FLAG_TWO) are tried only when slot equals excludeSlot and the
		// excludeSlot column cell lies in the fixed mask.
		boolean allowMask = this.hasFlag(flags, FLAG_SIXTEEN);
		if (allowMask && level != 3) {
			long lane = bitFor(slot, 3);
			if (this.containsAll(bits, lane)) return lane;
		}
		if (level != 8) {
			long lane = bitFor(slot, 8);
			if (this.containsAll(bits, lane)) return lane;
		}
		if (level != 11) {
			long lane = bitFor(slot, 11);
			if (this.containsAll(bits, lane)) return lane;
		}
		if (!allowMask && level != 3) {
			long lane = bitFor(slot, 3);
			if (this.containsAll(bits, lane)) return lane;
		}
		if (this.containsAll(650780076270946568L, bitFor(excludeSlot, level))) {
			boolean four = this.hasFlag(flags, FLAG_FOUR);
			boolean two = this.hasFlag(flags, FLAG_TWO);
			if (excludeSlot == slot) {
				if (four) {
					for (int i = 0; i < 4; i++) {
						if (i == excludeSlot) continue;
						long lane = bitFor(i, level);
						if (this.containsAll(bits, lane)) return lane;
					}
				}
				if (two) {
					long lane = bitFor(excludeSlot, level);
					if (this.containsAll(bits, lane)) return lane;
				}
			}
		}
		return -1L;
	}
	
	private long collectFlagged(long bits, int slot, int count, int level, int flags) {
		// Works on lane cells without specials or column cells. A lane holding count or fewer
		// cells is returned whole, otherwise its lowest count cells: count 2 from levels 1, 4 and
		// 9 gives levels 1 and 4.
		long masked = bits & 0xbfffffffffffffffL & 0xdfffffffffffffffL;
		for (int i = 0; i < 4; i++) masked &= ~bitFor(i, level);
		long lane = masked & 0x1fffL << (slot << 4);
		if (!this.hasFlag(flags, FLAG_EIGHT)) {
			lane &= 0xf6f7f6f7f6f7f6f7L;
		}
		if (BoardSolver.popCount(lane) <= count) return lane;
		long cell = bitFor(slot, 0);
		long result = 0L;
		int taken = 0;
		for (int i = 0; i < 13; i++) {
			if (i != level && this.containsAll(lane, cell)) {
				result |= cell;
				taken++;
				if (taken == count) return result;
			}
			cell <<= 1;
		}
		return -1L;
	}
	
	private long collectMasked(long bits, int count, int slot, int level, int flags) {
		// Starts from the trump-ranked cells of bits and drops each group whose flag is missing.
		// If more than count remain, it takes the lowest lane cells first, then other columns, the
		// own column, bit 61 and bit 62, and returns -1L when count is not met.
		long masked = bits & slotMask(slot, level);
		if (!this.hasFlag(flags, FLAG_EIGHT)) {
			masked &= 0xf6f7f6f7f6f7f6f7L;
		}
		if (!this.hasFlag(flags, FLAG_TWO)) {
			masked &= ~bitFor(slot, level);
		}
		if (!this.hasFlag(flags, FLAG_FOUR)) {
			for (int i = 0; i < 4; i++) masked &= ~bitFor(i, level);
		}
		if (!this.hasFlag(flags, FLAG_ONE)) {
			masked = masked & 0xbfffffffffffffffL & 0xdfffffffffffffffL;
		}
		if (BoardSolver.popCount(masked) <= count) return masked;
		long cell = bitFor(slot, 0);
		long result = 0L;
		int taken = 0;
		for (int i = 0; i < 13; i++) {
			if (i != level && this.containsAll(masked, cell)) {
				result |= cell;
				taken++;
				if (taken == count) return result;
			}
			cell <<= 1;
		}
		if (this.hasFlag(flags, FLAG_FOUR)) {
			for (int i = 0; i < 4; i++) {
				if (i == slot) continue;
				if (!this.containsAll(bits, bitFor(i, level))) continue;
				result |= bitFor(i, level);
				taken++;
				if (taken == count) return result;
			}
		}
		if (this.hasFlag(flags, FLAG_TWO) && this.containsAll(bits, bitFor(slot, level))) {
			result |= bitFor(slot, level);
			taken++;
			if (taken == count) return result;
		}
		if (this.hasFlag(flags, FLAG_ONE)) {
			if (this.containsAll(bits, 0x2000000000000000L)) {
				result |= 0x2000000000000000L;
				taken++;
				if (taken == count) return result;
			}
			if (this.containsAll(bits, 0x4000000000000000L)) {
				long withSpecial = result | 0x4000000000000000L;
				taken++;
				if (taken == count) return withSpecial;
			}
		}
		return -1L;
	}
	
	public long maskSlot(long bits, int slot, int excludeSlot, int level) {
		// A lane index gives that lane's cells without specials or columns; a negative index gives
		// every trump-ranked cell of excludeSlot.
		if (slot >= 0) {
			long masked = bits & 0xbfffffffffffffffL & 0xdfffffffffffffffL;
			for (int i = 0; i < 4; i++) masked &= ~bitFor(i, level);
			return masked & 0x1fffL << (slot << 4);
		}
		return bits & slotMask(excludeSlot, level);
	}
	
	/**
	 * Returns the zero-based n-th set bit counting down from bit 62: with bits 62, 40 and 3 set, n
	 * = 1 gives bit 40. It returns -1L when fewer bits are set.
	 */
	public long nthBit(long bits, int n) {
		int count = 0;
		long lane = 0x4000000000000000L;
		while (lane > 0L) {
			if (this.containsAll(bits, lane)) {
				if (count == n) return lane;
				count++;
			}
			lane >>= 1;
		}
		return -1L;
	}
}
