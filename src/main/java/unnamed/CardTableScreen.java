/*
 * Runs one card-table match as a mode machine. onKey routes taps and soft keys by mode, update
 * advances timers once per tick, and paint draws the current mode; all three share mode, counter,
 * step, result and frame. setMode resets counter and step, clears the canvas tap slots and may
 * chain into another mode: 4 starts a round, 6 deals and takes trump calls, 7 exchanges the
 * bottom, 2 and 3 alternate player and computer plays, and 5 ends the round; 8 or 9 follow when a
 * side's counter passes 12. Card sets are longs with one bit per card, kept in BoardSolver, and
 * tap slots carry keys that onKey decodes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Card game controller and renderer. Owns the menu, round setup, trick play,
 * auto-play and scoring logic for one card-table match and draws every phase of it.
 */
public class CardTableScreen {
    /**
     * Sheet drawn by drawCell with a column and a row; drawCard passes suit and level, and puts
     * jokers in row 13.
     */
    public Sprite cardSprites;
    /** Marker drawn next to the current seat in the HUD. */
    public Sprite markerSprite;
    /** Suit icons shown beside the trump call counts. */
    public Sprite iconSprite;
    /**
     * Holds all hand, trick, trump and score state; every handler reads and writes its fields
     * directly.
     */
    private BoardSolver cardState;
    /**
     * Wraps through 0..7 by masking with 7 on each tick in modes 2, 6 and 7.
     */
    private byte frame;
    /**
     * Set only for codes 8, 9 and 10. While it and prompting are both true, onKey sends every key
     * to handlePromptKey instead of the mode handler, and drawPrompt adds the two soft keys.
     */
    private boolean awaitingChoice = false;
    private boolean prompting = false;
    /**
     * messageTimer counts ticks since the last showMessage. nextCode is the message shown after 12
     * ticks, or -1 to keep the current one.
     */
    private byte messageCode;
    private byte messageTimer;
    private byte nextCode;
    private String message;
    private int textColor;
    private int menuIndex;
    public CardPainter texts;
    private boolean paused = false;
    private boolean animating = true;
    /**
     * Reused per mode: four suit tallies while dealing, 99 or 199 to pick the menu's card display,
     * the packed summary from encodeState in mode 5, and the dialog choice 0..2 in mode 8.
     */
    private int result = 0;
    /**
     * In mode 6, the index of the next dealt card (100 once trump is called). In mode 4, a tick
     * count.
     */
    private int counter;
    /**
     * Ticks within the current deal or play cycle; in mode 8 it selects the dialog page.
     */
    private int step;
    private int mode;
    /** Scene controller. */
    public GameController game;
    /** Menu labels, four characters each. */
    private String menuLabels = "\u7ee7\u7eed\u6e38\u620f\u5b58\u50a8\u8fdb\u5ea6\u67e5\u770b\u5e95\u724c\u67e5\u770b\u5206\u724c\u97f3\u6548 \u5f00\u6e38\u620f\u5e2e\u52a9\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173";

    /**
     * Only the solver is created here. texts and the sprite fields start null and must be set
     * before paint runs or before showMessage is called with null text.
     */
    public CardTableScreen(GameController game) {
        this.game = game;
        cardState = new BoardSolver();
    }

    /**
     * Only requests scene 1 from the controller; the local mode is left as it is.
     */
    public void openMenu() {
        game.setPendingScene(1);
    }

    /**
     * Mode 4 either starts the loaded round or goes straight to an end screen if a side's counter
     * is already past 12.
     */
    public void startMatch(int saveId) {
        cardState.load(saveId, game.saveData);
        setMode(4);
    }

    /**
     * Resets the timer so a chained message stays up for 13 ticks. Null text is looked up in texts
     * by code.
     */
    private void showMessage(int code, String text) {
        messageTimer = 0;
        messageCode = (byte) code;
        prompting = true;
        awaitingChoice = false;
        if (text != null) {
            message = text;
        } else {
            message = texts.getText(messageCode);
        }

        // Codes form cycles that update follows. 20→24→25→26→27→28→21→20 repeats, and 29 and 56
        // join it at 21. 31→33→34→35→40→31 repeats, and 32 joins it at 31. Codes 8–10 wait for a
        // key, and any other code stays until it is replaced.
        switch (messageCode) {
            case 8:
            case 9:
            case 10: {
                awaitingChoice = true;
                nextCode = -1;
                break;
            }
            case 20: {
                nextCode = 24;
                break;
            }
            case 21: {
                nextCode = 20;
                break;
            }
            case 24: {
                nextCode = 25;
                break;
            }
            case 25: {
                nextCode = 26;
                break;
            }
            case 26: {
                nextCode = 27;
                break;
            }
            case 27: {
                nextCode = 28;
                break;
            }
            case 28: {
                nextCode = 21;
                break;
            }
            case 29: {
                nextCode = 21;
                break;
            }
            case 31: {
                nextCode = 33;
                break;
            }
            case 32: {
                nextCode = 31;
                break;
            }
            case 33: {
                nextCode = 34;
                break;
            }
            case 34: {
                nextCode = 35;
                break;
            }
            case 35: {
                nextCode = 40;
                break;
            }
            case 40: {
                nextCode = 31;
                break;
            }
            case 56: {
                nextCode = 21;
                break;
            }
            default:
                nextCode = -1;
        }
    }

    /**
     * nextCode is left unchanged; update checks prompting first, so the chain stops anyway.
     */
    private void dismissPrompt() {
        awaitingChoice = false;
        prompting = false;
    }

    /**
     * In each question, -7 declines and -6 takes the action. Code 8 saves, code 9 leaves for the
     * menu scene, and code 10 ends the bottom exchange.
     */
    private void handlePromptKey(int key) {
        switch (messageCode) {
            case 8: {
                switch (key) {
                    case -7: {
                        dismissPrompt();
                        break;
                    }
                    case -6: {
                        // Writes the match to save slot 1, then shows 39. That code has no
                        // follow-up, so its bar stays until another message or mode replaces it.
                        cardState.save(1, game.saveData);
                        showMessage(39, null);
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (key) {
                    case -7: {
                        dismissPrompt();
                        break;
                    }
                    case -6: {
                        openMenu();
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (key) {
                    case -7: {
                        // Declining the exchange confirmation restarts the 31 message cycle, and
                        // the player stays in mode 7.
                        showMessage(31, null);
                        break;
                    }
                    case -6: {
                        // Play begins with seat 0 in mode 2, and each seat's ordering is rebuilt
                        // from the exchanged card sets.
                        setMode(2);
                        for (int seat = 0; seat < 4; seat++)
                            cardState.rebuildOrder(seat);
                        break;
                    }
                }
            }
        }
    }

    private void handleSuitKey(int key) {
        // Ignores every key once trump has been called, whether by the player or by a computer
        // seat.
        if (cardState.trumpSuit < 0) {
            switch (key) {
                default:
                    // Only taps on the trump cards laid out by drawDeal match: they are
                    // registered as 0xDEA10 (911888) plus the column, and the column sits in the
                    // low nibble. Taps are ignored until at least one of the low four bits of
                    // callableSuits has been set during the deal.
                    if ((cardState.callableSuits & 15) > 0 && (key & 0xffff0) == 0xdea10) {
                        cardState.trumpSuit = (byte) (key & 15);
                        // Derived the same way as for a computer call, from the chosen suit and
                        // the current trumpLevel.
                        cardState.reservedBits = BoardSolver.slotMask(cardState.trumpSuit, cardState.trumpLevel);
                        // Only the first call of a match sets the dealer. In later rounds the
                        // existing dealer and lead stay.
                        if (cardState.dealer < 0) {
                            cardState.headSlot = 0;
                            cardState.dealer = 0;
                        }
                        // Setting result above 20 and counter above 13 makes advanceDeal
                        // switch to mode 7 on the next tick. This skips the delay that follows a
                        // computer seat's call.
                        result = 100;
                        counter = 100;
                    }
            }
        }
    }

    /**
     * resultFlag packs a slot index in bits 0–4 and a side flag in bit 5. Taps from
     * drawBottomExchange are 0xD1100 plus k for the hand row and 0xD1200 plus k for the bottom
     * row, where k counts drawn cards from bit 62 downward. Each tap moves one card across.
     */
    private void moveCard(int key) {
        int count1 = BoardSolver.popCount(cardState.slotBits[0]);
        int count2 = BoardSolver.popCount(cardState.pendingBits);
        int slot = cardState.resultFlag & 31;
        int turn = cardState.resultFlag >> 5;
        switch (key) {
            // The confirm question appears only when exactly six cards sit in the bottom;
            // otherwise message 32 starts the 31 cycle again.
            case -6: {
                if (count2 == 6) {
                    showMessage(10, null);
                } else {
                    showMessage(32, null);
                }
                break;
            }
            default:
                // 856064 is 0xD1000. Bits 8–11 then give 0x100 for the hand row or 0x200 for the
                // bottom row, and the low byte gives k. For example, 0xD1202 moves the third
                // bottom card into the hand.
                if ((key & 0xff000) == 856064) {
                    slot = key & 255;
                    switch (key & 3840) {
                        case 256: {
                            // nthBit is given the source set and the tapped index. The returned
                            // bit is cleared there and set in the other set, so the total card
                            // count stays fixed.
                            long bit = cardState.nthBit(cardState.slotBits[0], slot);
                            cardState.slotBits[0] &= ~bit;
                            cardState.pendingBits |= bit;
                            if (--count1 == 0) {
                                turn = 1;
                            }
                            break;
                        }
                        case 512: {
                            long bit = cardState.nthBit(cardState.pendingBits, slot);
                            cardState.pendingBits &= ~bit;
                            cardState.slotBits[0] |= bit;
                            if (--count2 == 0) {
                                turn = 0;
                            }
                        }
                    }
                }
        }

        cardState.resultFlag = (byte) (slot + (turn << 5));
    }

    /**
     * Hand taps toggle picks. The table-wide slot 990749, registered by paint in mode 2, plays
     * them: picks become card bits in slotChoices[0], and the solver judges them as a lead
     * (checkLead) if seat 0 leads, or as a follow to the leading seat (checkFollow).
     */
    private void handleRoundKey(int key) {
        int cntHand = BoardSolver.popCount(cardState.slotBits[0]);
        // Every path writes this low-nibble slot back to resultFlag, so bit 5 from the exchange is
        // cleared once play starts.
        int slot = cardState.resultFlag & 15;
        switch (key) {
            // The menu soft key switches to mode 1, whose paint overlays the menu panel on the
            // hand.
            case -6: {
                setMode(1);
                break;
            }
            case 990749: {
                cardState.slotChoices[0] = 0L;
                for (int i = 0; i < 12; i++) {
                    // slotOrder entries pack suit in the high nibble and level in the low nibble.
                    // Level 13 with suit 0 or 1 maps to joker bits 62 and 61, matching drawCard;
                    // for example, 0x1D becomes bit 61.
                    if ((cardState.pickedCards & 1 << i) > 0) {
                        if ((cardState.slotOrder[0][i] & 15) == 13) {
                            if (cardState.slotOrder[0][i] >> 4 == 0) {
                                cardState.slotChoices[0] |= 4611686018427387904L;
                                continue;
                            }
                            if (cardState.slotOrder[0][i] >> 4 == 1) {
                                cardState.slotChoices[0] |= 2305843009213693952L;
                                continue;
                            }
                        }
                        cardState.slotChoices[0] |= BoardSolver.bitFor(cardState.slotOrder[0][i] >> 4, cardState.slotOrder[0][i] & 15);
                    }
                }
                int code;
                if (cardState.headSlot == 0) {
                    code = cardState.checkLead(0);
                } else {
                    code = cardState.checkFollow(cardState.headSlot, 0);
                }

                // -2 falls to the rejection block after this switch, and -1 puts the pick back with
                // 29. 1 plays the pick and hands the turn onward. Any other value keeps the pick.
                switch (code) {
                    case -2:
                        break;
                    case -1: {
                        game.errorSound.play();
                        UpgradeCanvas.notifySound(50, 150);
                        cardState.slotChoices[0] = 0L;
                        cardState.pickedCards = 0;
                        showMessage(29, null);
                        cardState.resultFlag = (byte) slot;
                        return;
                    }
                    case 1: {
                        game.cardSound.play();
                        // After advance, setMode(3) decides whether a computer seat plays next or
                        // seat 0 is back in turn.
                        cardState.advance();
                        setMode(3);
                        cardState.resultFlag = (byte) slot;
                        return;
                    }
                    default:
                        cardState.resultFlag = (byte) slot;
                        return;
                }
                // Reached only for code -2. Picks and choices are cleared so the hand redraws
                // flat, and message 56 leads into the 21 cycle.
                game.errorSound.play();
                UpgradeCanvas.notifySound(50, 150);
                cardState.slotChoices[0] = 0L;
                cardState.pickedCards = 0;
                showMessage(56, null);
                break;
            }
            default:
                // Hand taps carry 0xCA7D00 plus the slot. Each tap toggles that slot's bit in
                // pickedCards.
                if ((key & 0xffff00) == 0xca7d00) {
                    slot = key & 255;
                    if ((cardState.pickedCards & 1 << slot) == 0) {
                        cardState.pickedCards |= 1 << slot;
                    } else {
                        cardState.pickedCards &= ~(1 << slot);
                    }
                }
        }

        cardState.resultFlag = (byte) slot;
    }

    private void handleMenuKey(int key) {
        // 34848 is 0x8820. Masking with 0xFFF0 matches all seven rows, so any row tap first clears
        // result and hides a card row opened earlier.
        if ((key & 65520) == 34848) {
            result = 0;
        }

        switch (key) {
            case 34848: {
                setMode(2);
                break;
            }
            case 34849: {
                showMessage(8, null);
                break;
            }
            case 34850: {
                // When another seat is the dealer, result stays 0 and nothing is shown.
                if (cardState.dealer == 0) {
                    // The bottom is shown only when seat 0 is the dealer.
                    result = 99;
                }
                break;
            }
            case 34851: {
                result = 199;
                break;
            }
            case 34852: {
                // Toggles between 0 and 255. drawMenu reads the same field to relabel row 4.
                Menu.soundVolume = Menu.soundVolume == 0 ? 255 : 0;
                break;
            }
            case 34853: {
                // Opens scene 4 and records 16 in returnScene.
                game.returnScene = 16;
                game.setPendingScene(4);
                break;
            }
            case 34854: {
                showMessage(9, null);
                break;
            }
        }

    }

    /**
     * A question that waits for a choice takes every key first. Modes 3, 4 and 6 never advance on
     * a key; they advance on ticks. In mode 6, the only keys handled are trump taps.
     */
    public void onKey(int key) {
        if (prompting && awaitingChoice) {
            handlePromptKey(key);
        } else {
            switch (mode) {
                case 1:
                    handleMenuKey(key);
                    break;
                case 2:
                    handleRoundKey(key);
                    break;
                case 5:
                    // On the round summary, any key except 0x0FFFFFFF starts the next round or, if
                    // a counter passed 12, an end screen.
                    if (key != 0x10000000 - 1) {
                        setMode(4);
                    }
                case 3:
                case 4:
                default:
                    break;
                case 6:
                    handleSuitKey(key);
                    break;
                case 7:
                    moveCard(key);
                    break;
                case 8:
                    // 144 is the full-screen slot added by setMode. On page 0, dialog choice 1 or
                    // 2 moves to page 1; choice 0, or any key on page 1, returns to the menu
                    // scene.
                    if (key == 144) {
                        if (step == 0) {
                            switch (result) {
                                case 0:
                                    openMenu();
                                    return;
                                case 1:
                                    step = 1;
                                    return;
                                case 2:
                                    step = 1;
                                    return;
                                default:
                                    return;
                            }
                        }

                        openMenu();
                    }
                    break;
                case 9:
                    if (key == 144) {
                        openMenu();
                    }
            }

        }
    }

    // Deals one card every 20 frames and lets the seats call trump.
    private void advanceDeal() {
        frame++;
        frame &= 7;
        step++;
        // A decision is made every 20 ticks while trump is unset. Below 12, counter indexes the
        // card being dealt to seat 0. Seats are asked in turn order, and a computer seat calls if
        // findWinningSlot returns a suit of 0 or more.
        if (step == 20 && cardState.trumpSuit < 0) {
            if (counter < 12) {
                for (int attempt = 0; attempt < 4; attempt++) {
                    // + binds tighter than &, so this is (headSlot + attempt) & 3. With headSlot 2
                    // the seats go 2, 3, 0, 1.
                    int seat = cardState.headSlot + attempt & 3;
                    if (seat == 0) {
                        long bit = 1L << cardState.slotOrder[0][counter];
                        // result holds four 4-bit tallies, one per suitOf value. Dealing two
                        // cards with suitOf 1 and one with suitOf 0 gives 0x21. With at
                        // most 12 cards, no tally reaches 16 and carries into the next nibble.
                        result += 1 << (BoardSolver.suitOf(bit) << 2);

                        for (int j = 0; j < 4; j++) {
                            // If the dealt card equals bitFor(j, trumpLevel), bit j of callableSuits
                            // is set. That lets handleSuitKey accept a call for j.
                            if (bit == BoardSolver.bitFor(j, cardState.trumpLevel)) {
                                cardState.callableSuits |= 1 << j;
                                cardState.resultFlag = (byte) j;
                            }
                        }

                        // A single space as text makes drawPrompt show code 23's bar with the four
                        // suit tallies and icons.
                        showMessage(23, " ");
                    } else {
                        // A computer seat may call on any deal step; the first seat whose call
                        // succeeds stops the loop with break.
                        int pos = cardState.findWinningSlot(seat, counter);
                        if (pos >= 0) {
                            cardState.trumpSuit = (byte) pos;
                            cardState.reservedBits = BoardSolver.slotMask(cardState.trumpSuit, cardState.trumpLevel);
                            if (cardState.dealer < 0) {
                                cardState.headSlot = (byte) seat;
                                cardState.dealer = (byte) seat;
                            }

                            // Setting counter to 100 ends dealing, because counter < 12 fails, and
                            // meets the counter > 13 check below. result briefly holds the seat so
                            // charAt can pick its two-character name, then is reset to 0 to count
                            // ticks.
                            counter = 100;
                            result = seat;
                            showMessage(
                                    22,
                                    new StringBuffer().append("\u672c\u4e0b\u5bf9\u4e0a".charAt(result)).append("\u5bb6\u5b9a")
                                            .append("\u65b9\u7247\u6885\u82b1\u7ea2\u6843\u9ed1\u6843".substring(cardState.trumpSuit * 2, cardState.trumpSuit * 2 + 2))
                                            .toString());
                            result = 0;
                            break;
                        }
                    }
                }
            } else {
                // All 12 cards have been dealt and seat 0 did not call, so computer seats get
                // another turn every 20 ticks. If none calls, message 37 is shown.
                for (int attempt = 0; attempt < 4; attempt++) {
                    int seat = cardState.headSlot + attempt & 3;
                    if (seat != 0) {
                        int pos = cardState.findWinningSlot(seat, counter);
                        if (pos >= 0) {
                            cardState.trumpSuit = (byte) pos;
                            cardState.reservedBits = BoardSolver.slotMask(cardState.trumpSuit, cardState.trumpLevel);
                            if (cardState.dealer < 0) {
                                cardState.headSlot = (byte) seat;
                                cardState.dealer = (byte) seat;
                            }

                            counter = 100;
                            result = seat;
                            showMessage(
                                    22,
                                    new StringBuffer().append("\u672c\u4e0b\u5bf9\u4e0a".charAt(result)).append("\u5bb6\u5b9a")
                                            .append("\u65b9\u7247\u6885\u82b1\u7ea2\u6843\u9ed1\u6843".substring(cardState.trumpSuit * 2, cardState.trumpSuit * 2 + 2))
                                            .toString());
                            result = 0;
                            break;
                        }
                    }
                }

                if (cardState.trumpSuit < 0) {
                    showMessage(37, null);
                }
            }

            counter++;
            step = 0;
        }

        // After a call, result counts ticks and mode 7 begins on the 21st. This is why
        // handleSuitKey sets result to 100, which skips the count.
        if (counter > 13 && cardState.trumpSuit >= 0) {
            result++;
            if (result > 20) {
                setMode(7);
            }
        }

    }

    /**
     * Skipped entirely while paused. Otherwise one call advances the prompt chain and then the
     * active mode.
     */
    public void update() {
        if (paused) {
            return;
        }

        // Each showMessage resets the timer, so a chained message replaces the current one every
        // 13 ticks.
        if (prompting && nextCode >= 0) {
            messageTimer++;
            if (messageTimer > 12) {
                showMessage(nextCode, null);
            }
        }

        switch (mode) {
            case 2:
                frame++;
                frame &= 7;
                break;
            // One computer play per 20-tick cycle. At tick 10 the seat at (slotCount + headSlot) &
            // 3 chooses its cards, which drawHand shows; at tick 20 advance commits them.
            // Re-entering mode 3 then resets step and routes to seat 0, the next computer seat or
            // the round end.
            case 3:
                step++;
                if (step == 10) {
                    cardState.choosePlay(cardState.slotCount + cardState.headSlot & 3);
                    game.cardSound.play();
                }
                if (step == 20) {
                    cardState.advance();
                    setMode(3);
                    // Shown after advance when slotCount is back to 0 and headSlot is not seat 0;
                    // lastResult picks the seat name.
                    if (cardState.slotCount == 0 && cardState.headSlot != 0) {
                        showMessage(30, new StringBuffer().append("\u672c\u4e0b\u5bf9\u4e0a".charAt(cardState.lastResult)).append("\u5bb6 \u5927").toString());
                    }
                }
                break;
            case 4:
                // Waits five ticks on the round-start message before dealing begins.
                counter++;
                if (counter >= 5) {
                    setMode(6);
                }
                break;
            case 6:
                advanceDeal();
                break;
            case 7:
                frame++;
                frame &= 7;
        }

    }

    /**
     * Can re-enter itself, as in 3→2, 3→5 and 4→8. The inner call's resets and message take
     * effect, and the outer switch then only finishes its break.
     */
    public void setMode(int mode) {
        this.mode = mode;
        counter = 0;
        step = 0;
        game.canvas.clearSlots();
        switch (this.mode) {
            case 1:
                menuIndex = 0;
                dismissPrompt();
                break;
            case 2:
                showMessage(24, null);
                break;
            case 3:
                dismissPrompt();
                // 48 occupied bits means every card has been played, so the round summary follows.
                if (BoardSolver.popCount(cardState.occupiedBits) == 48) {
                    setMode(5);
                } else if ((cardState.headSlot + cardState.slotCount & 3) == 0) {
                    setMode(2);
                }
                break;
            case 4:
                // Past 12 ends the match: index 0 leads to the win screen (mode 8) and index 1 to
                // the loss screen (mode 9). Both screens print these counters as levels.
                if (cardState.counters[0] > 12) {
                    setMode(8);
                } else if (cardState.counters[1] > 12) {
                    setMode(9);
                } else {
                    // restart sets up the next round before its number is shown in message 11.
                    cardState.restart();
                    showMessage(11, new StringBuffer().append("\u7b2c ").append(cardState.stepCount).append(" \u5c40\u5f00\u59cb")
                            .toString());
                }
                break;
            case 5:
                // The summary layout, as read by drawRoundEnd: bits 28–31 dealer seat, bits 24–27
                // the seat named next, bits 16–23 bottom points, bits 8–15 points, and the low
                // byte for the level change.
                result = cardState.encodeState();
                // Seats 0 and 2 form one side, so an even dealer plays the win sound.
                if ((cardState.dealer & 1) == 0) {
                    game.winSound.play();
                } else {
                    UpgradeCanvas.notifySound(50, 250);
                }

                game.canvas.addSlot(144, 0, 0, 240, 320);
                break;
            case 6:
                result = 0;
                break;
            case 7:
                // A computer dealer takes the bottom itself and play starts at once. When seat 0
                // is the dealer, the player exchanges by hand in mode 7 under the 31 cycle, and
                // handlePromptKey later starts play.
                if (cardState.dealer != 0) {
                    cardState.takeBits(cardState.dealer);
                    setMode(3);

                    for (int seat = 0; seat < 4; seat++) {
                        cardState.rebuildOrder(seat);
                    }
                } else {
                    showMessage(31, null);
                }

                cardState.slotCount = 0;
                break;
            case 8: {
                // Save-data flag bits record which win dialogs were shown. For example, at
                // difficulty 2 with flags 0, result becomes 2 and flags 2. The next win gives
                // result 1 and flags 3, and later wins give result 0, which skips page 1 in onKey.
                int flags = game.saveData.getByte(268500999);
                result = 0;
                if ((flags & 1) == 0) {
                    if (GameController.difficulty != 2) {
                        result = 1;
                        flags |= 1;
                    } else if ((flags & 2) > 0) {
                        result = 1;
                        flags |= 1;
                    }
                }

                if (result == 0 && GameController.difficulty == 2 && (flags & 2) == 0) {
                    result = 2;
                    flags |= 2;
                }

                // Saved at once, so the flags survive even if the dialog is closed without reading
                // it.
                game.saveData.setByte((byte) flags, 268500999);
                game.saveData.save();
                game.canvas.addSlot(144, 0, 0, 240, 320);
            }
            case 9: {
                game.canvas.addSlot(144, 0, 0, 240, 320);
            }
        }

    }

    private void drawSprite(Graphics g, int x, int y, int index, int frame) {
        cardSprites.drawCell(g, x, y, index, frame);
    }

    // Bits 62 and 61 stand for the two jokers; any other bit is drawn by suit and rank.
    private void drawCard(Graphics g, int x, int y, long card) {
        if ((card & 4611686018427387904L) > 0L) {
            cardSprites.drawCell(g, x, y, 0, 13);
        } else if ((card & 2305843009213693952L) > 0L) {
            cardSprites.drawCell(g, x, y, 1, 13);
        } else {
            // Suit picks the sheet column and level picks the row.
            int col = BoardSolver.suitOf(card);
            int row = BoardSolver.levelOf(card);
            cardSprites.drawCell(g, x, y, col, row);
        }
    }

    // Message bar at the bottom, with yes/no soft keys for questions.
    private void drawPrompt(Graphics g) {
        // Messages fill a bar from y 226 to 250, centred at x 120.
        if (!prompting) return;
        g.setColor(textColor);
        if (message != null) {
            g.setColor(6684927);
            g.fillRect(0, 226, 240, 24);
            g.setColor(16777215);
            g.drawString(message, 120, 228, 17);
            if (messageCode == 23) {
                for (int i = 0; i < 4; i++) {
                    iconSprite.drawCell(g, 9 + i * 40, 228, i, 0);
                    // Icon i is paired with nibble 3 − i. With result 0x21, icons 2 and 3 read 2
                    // and 1, and icons 0 and 1 read 0.
                    int digit = result >> (3 - i << 2) & 0xF;
                    g.drawString((new StringBuffer()).append("").append(digit).toString(), 20 + i * 40, 228, 20);
                }
            }
        }
        if (awaitingChoice) {
            game.drawRightSoftKey(g, "\u662f", 0);
            game.drawLeftSoftKey(g, "\u5426", 0);
        }
    }

    // Round number, score, trump suit and the marker at the current seat.
    private void drawHud(Graphics g) {
        g.setColor(0);
        g.drawString(Integer.toString(cardState.stepCount), 37, 5, 17);
        g.drawString(Integer.toString(cardState.totalScore), 130, 5, 20);
        // Column 4 is drawn while no trump is set; otherwise the column is the trump suit, always
        // at trumpLevel's row.
        cardSprites.drawCell(g, 216, 5, cardState.trumpSuit < 0 ? 4 : cardState.trumpSuit, cardState.trumpLevel);
        if (mode != 1 && cardState.dealer >= 0) {
            // Both coordinates take one byte from a packed constant, chosen by shifting it right
            // by dealer × 8.
            markerSprite.drawCell(g, -427556378 >> (cardState.dealer << 3) & 255, 80 + (-1622847539 >> (cardState.dealer << 3) & 255), 0, 0);
        }
    }

    // The player's hand along the bottom (picked cards raised), then the cards each seat has played.
    private void drawHand(Graphics g) {
        game.canvas.clearSlots();
        int y = 255;
        long bit = 4611686018427387904L;
        int x = 9;
        int mask = 1;

        // Only slots still holding a card (entries of 0 or more) are drawn and tappable; they pack
        // left at 17-pixel steps from x 9. Tap slots stay at y 255 even when the card is drawn
        // raised.
        for (int slot = 0; slot < 12; slot++) {
            if (cardState.slotOrder[0][slot] >= 0) {
                drawSprite(g, x, y - ((mask & cardState.pickedCards) == 0 ? 0 : 5), cardState.slotOrder[0][slot] >> 4, cardState.slotOrder[0][slot] & 15);
                game.canvas.addSlot(0xca7d00 | slot, x, y, 17, 30);
                x += 17;
                mask <<= 1;
            }
        }

        // The count comes from the leading seat's played cards, so nothing is drawn until the lead
        // has played. The loop variable named suit runs over seats, since it indexes slotChoices.
        int count = BoardSolver.popCount(cardState.slotChoices[cardState.headSlot]);
        if (count > 0) {
            for (int suit = 0; suit < 4; suit++) {
                long bit2 = 4611686018427387904L;
                int sx = -1267584910 >> (suit << 3) & 255;
                switch (suit) {
                    case 0:
                    case 2:
                        // Seats 0 and 2 are centred by half the row width, and seat 3 is
                        // right-aligned. For example, three cards shift seat 0 left by 17 and seat
                        // 3 by 34.
                        sx -= ((count - 1) * 17) >> 1;
                        break;
                    case 3:
                        sx -= (count - 1) * 17;
                }

                int sy = -1281051704 >> (suit << 3) & 255;

                while (bit2 > 0L) {
                    if ((bit2 & cardState.slotChoices[suit]) > 0L) {
                        drawCard(g, sx, sy, bit2);
                        sx += 17;
                    }

                    bit2 >>= 1;
                }
            }

        }
    }

    // Menu panel with seven entries, optionally followed by a row of cards.
    private void drawMenu(Graphics g) {
        g.setColor(15330803);
        g.fillRect(60, 34, 120, 173);
        g.setColor(6781374);
        g.fillRect(60, 34, 120, 2);
        g.fillRect(60, 205, 120, 2);
        g.setColor(0);
        int y = 40;

        // Rows sit 23 pixels apart from y 40. Each registers 34848 plus its row, which is the key
        // handleMenuKey matches.
        for (int row = 0; row < 7; row++) {
            game.canvas.addSlot(34848 | row, 90, y, 60, 22);
            int col = row << 2;
            switch (row) {
                case 4:
                    if (Menu.soundVolume == 0) {
                        col = 28;
                    }
            }

            g.drawSubstring(menuLabels, col, 4, 120, y, 17);
            y += 23;
        }

        // Bottom cards, when chosen from the menu.
        if (result == 99) {
            // Fixed for a five-card span, so the row starts at x 67 whatever the bottom holds.
            int x = (240 - 5 * 17 - 20) >> 1;
            int by = 206;

            for (long bit = 4611686018427387904L; bit > 0L; bit >>= 1) {
                if ((bit & cardState.pendingBits) > 0L) {
                    drawCard(g, x, by, bit);
                    x += 17;
                }
            }
        }

        // Cards of usedBits, when chosen from the menu.
        if (result != 199) {
            return;
        }

        // Centred on the usedBits count. Five cards give (240 − 68 − 20) >> 1 = 76.
        int x = (240 - (BoardSolver.popCount(cardState.usedBits) - 1) * 17 - 20) >> 1;
        int by = 206;

        for (long bit = 4611686018427387904L; bit > 0L; bit >>= 1) {
            if ((bit & cardState.usedBits) > 0L) {
                drawCard(g, x, by, bit);
                x += 17;
            }
        }

    }

    // Hand and bottom cards; tapping a card moves it to the other row.
    public void drawBottomExchange(Graphics g) {
        game.canvas.clearSlots();
        int y = 255;
        int hand = 0;
        int x = 0;
        int k = 0;

        // Only seat 0's hand is drawn here. Tap indexes count cards in the same order moveCard
        // uses.
        for (long bit = 4611686018427387904L; bit > 0L; bit >>= 1) {
            if ((bit & cardState.slotBits[hand]) > 0L) {
                drawCard(g, x, y, bit);
                game.canvas.addSlot(856320 | k, x, y, 17, 30);
                k++;
                x += 17;
            }
        }

        // The bottom row sits 70 pixels above the hand, at y 185.
        y -= 70;
        x = 0;
        int count2 = 0;

        for (long bit = 4611686018427387904L; bit > 0L; bit >>= 1) {
            if ((bit & cardState.pendingBits) > 0L) {
                drawCard(g, x, y, bit);
                game.canvas.addSlot(856576 | count2, x, y, 17, 30);
                count2++;
                x += 17;
            }
        }
    }

    // Match-won screen; step 1 shows the message chosen in setMode(8).
    private void drawResultDialog(Graphics g) {
        g.setColor(2178);
        g.fillRect(0, 0, 240, 320);
        game.drawRightSoftKey(g, "\u786e\u5b9a", 0);
        g.setColor(16777215);
        int y = 5;

        switch (step) {
            case 0:
                // Levels use two characters per value at counters × 2. Counter 8 gives "10", and
                // 12 or more gives " A".
                g.drawString((new StringBuffer()).append(" 2 3 4 5 6 7 8 910 J Q K A A A A".substring(cardState.counters[0] << 1, (cardState.counters[0] << 1) + 2)).append("\u6bd4")
                        .append(" 2 3 4 5 6 7 8 910 J Q K A A A A".substring(cardState.counters[1] << 1, (cardState.counters[1] << 1) + 2)).toString(), 120, y, 17);
                y += 25;
                g.drawString(texts.getText(41), 120, y, 17);
                y += 25;
                y += 25;
                // Each difficulty has two consecutive text entries, from 43 + 2 × difficulty
                // onward.
                g.drawString(texts.getText(43 + (GameController.difficulty << 1)), 120, y, 17);
                y += 25;
                g.drawString(texts.getText(44 + (GameController.difficulty << 1)), 120, y, 17);
                break;
            case 1: {
                y += 25;
                // Choice 1 reads texts 51 and 52, and choice 2 reads 53 and 54.
                g.drawString(texts.getText(51 + (result << 1) - 2), 120, y, 17);
                y += 25;
                g.drawString(texts.getText(52 + (result << 1) - 2), 120, y, 17);
                y += 25;
                int y2 = 276;
                if (result == 1) {
                    game.resources.load(10);
                    g.drawImage(game.resources.image, 120, y2, 33);
                } else {
                    game.resources.load(5);
                    g.drawImage(game.resources.image, 120, y2, 40);
                    game.resources.load(14);
                    g.drawImage(game.resources.image, 120, y2, 36);
                    g.setColor(2178);
                    g.fillRect(0, y2, 240, 22);
                }
            }
            default:
        }
    }

    // Match-lost screen with the final levels of both sides.
    private void drawLoss(Graphics g) {
        g.setColor(2178);
        g.fillRect(0, 0, 240, 320);
        game.drawRightSoftKey(g, "\u786e\u5b9a", 0);
        g.setColor(16777215);
        g.drawString((new StringBuffer())
                .append(" 2 3 4 5 6 7 8 910 J Q K A A A A".substring(cardState.counters[0] << 1, (cardState.counters[0] << 1) + 2)).append("\u6bd4")
                .append(" 2 3 4 5 6 7 8 910 J Q K A A A A".substring(cardState.counters[1] << 1, (cardState.counters[1] << 1) + 2)).toString(), 120, 140, 17);
        g.drawString("\u4f60\u8f93\u4e86\u4e0b\u6b21\u52a0\u6cb9\u554a", 120, 160, 17);
    }

    // Round summary: dealer, points, bottom cards and level change, all packed in result.
    private void drawRoundEnd(Graphics g) {
        g.setColor(2178);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        int x = 0;
        int y = 9;
        g.drawString(new StringBuffer().append("\u7b2c").append(cardState.stepCount).append("\u5c40\u7ed3\u675f").toString(), x, y, 20);
        y += 29;
        g.drawString(new StringBuffer().append("\u5e84\u5bb6").append("\u672c\u4e0b\u5bf9\u4e0a".charAt(result >> 28 & 15)).append("\u5bb6 ")
                .append("\u672c\u4e0b\u5bf9\u4e0a".charAt(result >> 24 & 15)).append("\u5bb6 \u6263\u5e95").toString(), x, y, 20);
        y += 22;
        g.drawString(new StringBuffer().append("\u5f97\u4e86").append(result >> 8 & 255).append("\u5206").toString(), x, y, 20);
        // Bottom cards and points are shown only when the two seat fields differ in parity, that
        // is, when they belong to opposite sides.
        if ((result >> 24 & 1) != (result >> 28 & 1)) {
            int sx = 120;
            int sy = y;

            for (long bit = 4611686018427387904L; bit > 0L; bit >>= 1) {
                if ((bit & cardState.pendingBits) > 0L) {
                    drawCard(g, sx, sy, bit);
                    sx += 17;
                }
            }

            y += 22;
            g.drawString(new StringBuffer().append("\u5e95\u724c").append(result >> 16 & 255).append("\u5206").toString(), x, y, 20);
            y += 22;
            g.drawString(new StringBuffer().append("\u5171\u8ba1").append((result >> 16 & 255) + (result >> 8 & 255)).append("\u5206").toString(), x, y, 20);
        }

        y += 29;
        // A low byte of 0 gives the first message. A high nibble of 0 raises the dealer side by
        // the low nibble; otherwise the other side rises. For example, 0x12 raises the other side
        // by 2.
        if ((result & 255) == 0) {
            g.drawString("\u8f6e\u6362\u5e84\u5bb6 \u4e0d\u5347\u7ea7", x, y, 20);
        } else if ((result & 240) == 0) {
            g.drawString(new StringBuffer().append("\u5e84\u5bb6\u65b9\u5347").append(result & 15).append("\u7ea7").toString(), x, y, 20);
        } else {
            g.drawString(new StringBuffer().append("\u6293\u5206\u65b9\u5347").append(result & 15).append("\u7ea7").toString(), x, y, 20);
        }

        int footY = 291;
        g.drawString("(\u6309\u4efb\u610f\u952e\u7ee7\u7eed)", x, footY, 20);
        // Mode 5 returns from paint before drawPrompt, and this also clears prompting while the
        // summary is up.
        dismissPrompt();
    }

    // Cards dealt so far; cards matching the mask are laid out above and can be tapped to call trump.
    private void drawDeal(Graphics g) {
        game.canvas.clearSlots();
        int x = 9;
        int y = 255;
        // The mask sets one bit in each 16-bit group, shifted by trumpLevel. Dealt cards on those
        // bits move to the upper, tappable row at a fixed column, while the rest pack along the
        // bottom.
        long mask = 281479271743489L << cardState.trumpLevel;

        int i;
        // Only the first counter cards, at most 12, are drawn, so the hand grows as the deal
        // advances. The loop ends once counter reaches 100.
        for (i = 0; i < counter && i < 12; ++i) {
            if ((mask & 1L << cardState.slotOrder[0][i]) <= 0L) {
                drawCard(g, x, y, (1L << cardState.slotOrder[0][i]));
                x += 17;
            }
        }

        x = 86;
        y -= 70;

        for (i = 0; i < counter && i < 12; ++i) {
            // Each suit gets a fixed column at 86 + 17 × suit on the upper row. For example, with
            // trumpLevel 3 a dealt card on bit 19 lands in this row.
            if ((mask & 1L << cardState.slotOrder[0][i]) != 0L) {
                int col = BoardSolver.suitOf(1L << cardState.slotOrder[0][i]);
                drawCard(g, x + 17 * col, y, (1L << cardState.slotOrder[0][i]));
                game.canvas.addSlot(0xdea10 | col, x + 17 * col, y, 17, 30);
            }
        }
    }

    /**
     * Background and three portraits come first, then the mode's view. Modes 5, 8 and 9 fill the
     * whole screen and return early; the others end with the HUD and prompt bar, and mode 4 shows
     * only those.
     */
    public void paint(Graphics g) {
        game.resources.load(1);
        g.drawImage(game.resources.image, 0, 0, 20);
        game.resources.load(2 + GameController.difficulty);
        g.drawImage(game.resources.image, 10, 159, 20);
        game.resources.load(6 + GameController.avatarIndex);
        g.drawImage(game.resources.image, 120, 159, 33);
        game.resources.load(11 + GameController.difficulty);
        g.drawImage(game.resources.image, 186, 157, 20);
        switch (mode) {
            case 1:
                if (animating) {
                    drawHand(g);
                    drawMenu(g);
                } else {
                    drawHand(g);
                    drawMenu(g);
                }
                break;
            case 2:
                if (animating) {
                    drawHand(g);
                } else {
                    drawHand(g);
                }

                // Covers the table from y 80 to 240 with the key handleRoundKey treats as the play
                // command.
                game.canvas.addSlot(990749, 0, 80, 240, 160);
                if (!awaitingChoice) {
                    game.drawRightSoftKey(g, "\u83dc\u5355", 0);
                }
                break;
            case 3:
                if (animating) {
                    drawHand(g);
                } else {
                    drawHand(g);
                }
                break;
            case 5:
                drawRoundEnd(g);
                return;
            case 6:
                drawDeal(g);
                break;
            case 7:
                drawBottomExchange(g);
                if (!awaitingChoice) {
                    game.drawRightSoftKey(g, "\u786e\u5b9a", 0);
                }
                break;
            case 8:
                drawResultDialog(g);
                return;
            case 9:
                drawLoss(g);
                return;
        }
        drawHud(g);
        drawPrompt(g);
    }
}
