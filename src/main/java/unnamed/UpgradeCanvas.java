/*
 * Full-screen canvas that runs the game loop on its own thread. Each loop repaints roughly every
 * 70 ms, and each paint first steps the controller and then draws. While state is 0 or above,
 * paint drives a splash sequence that loads resources and sounds. Once state turns negative,
 * painting and per-frame logic pass to GameController. Key and pointer events only record key ids;
 * the next paint consumes them, so each press acts once. Taps are matched against a fixed table of
 * rectangular touch slots that the controller and the soft-key draws fill in.
 */
package unnamed;

import game.Gamelet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UpgradeCanvas extends Canvas implements Runnable {
	 public static final Font font = Font.getFont(0, 0, 16);
	/**
	 * Minimum length of one loop pass in milliseconds.
	 */
	private final long framePeriod;
    /**
     * Key id waiting for the next frame. 0x0FFFFFFF means no key, here and in every slot and key
     * field of this class.
     */
    public int pendingKey;
    public int activeKey;
    public int releasedKey;
    /**
     * Frames since the last press or tap. It is reset by keyPressed and pointerPressed and counted
     * up in applyPendingKey.
     */
    public int idleFrames;
    private GameController controller;
    /**
     * Parallel slot arrays of 128 entries. Entry 1 is the right soft key and entry 2 the left one;
     * addSlot fills entries from 3 upward.
     */
    private int[] slotIds;
    private short[] slotX;
    private short[] slotY;
    private short[] slotWidth;
    private short[] slotHeight;
    public static int pointerX;
    public static int pointerY;
    private boolean stopped;
    /**
     * 0 and above are splash steps; -100 means the game scenes are running.
     */
    private int state;
    private Image splashImage;
    public byte[] lineLengths;
    public String versionText;
    public CardPainter textList;
    public int pageIndex;
    public int pageCount;
    public int itemCount;
    private static long timeStartMs;
    private static long timerDeadline;
    private static boolean timerRepeat;
    private static int timerMode;
    public static boolean enabled;
    
	static {
        enabled = true;
    }

    public UpgradeCanvas() {
        framePeriod = 70L;
        state = 0;
        lineLengths = (new byte[] { 4, 8, 7, 7, 10, 1, 13, 16 });
        versionText = "版本：V1.0中国大陆地区由示例发行公司独家发行 (C) 示例开发 2004Power by EXAMPLE";
        setFullScreenMode(true);
        controller = new GameController(this);
        pendingKey = 0x10000000 - 1;
        activeKey = 0x10000000 - 1;
        releasedKey = 0x10000000 - 1;
        idleFrames = 0;
        stopped = false;
        slotIds = new int[128];
        slotX = new short[128];
        slotY = new short[128];
        slotWidth = new short[128];
        slotHeight = new short[128];
        clearSlots();
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Each pass takes at least framePeriod: it repaints, waits for painting to finish, then yields
     * until the frame's end time. Any exception ends the loop the same way stop does.
     */
    public void run() {
        try {
            while(!stopped)  {
	            tickTimer();
	            long frameEnd = System.currentTimeMillis() + framePeriod;
	            repaint();
	            serviceRepaints();
	            while(frameEnd > System.currentTimeMillis())
	                Thread.yield();
	        }
        }
        catch(Exception exception) {
        }
        // The application shuts down whether the loop ended through stop or through an exception.
        Gamelet.midlet.notifyDestroyed();
    }

    /**
     * Order matters: a pending scene is entered before the key is handled, so a key never reaches
     * the scene that requested the change.
     */
    private void processPending() {
        if(state < 0)  {
	        controller.enterPendingScene();
	        applyPendingKey();
	        controller.tickScene();
	    }
        System.gc();
    }

    private void applyPendingKey() {
        controller.handleKey(pendingKey);
        // Reset straight away so the same press is not handled again next frame.
        pendingKey = 0x10000000 - 1;
        idleFrames++;
        controller.onKeySelected(activeKey, idleFrames);
        // A release clears both the release and the held key, ending the hold that onKeySelected
        // reports each frame.
        if(releasedKey != 0x10000000 - 1) {
            controller.onReleasedKey(releasedKey);
            releasedKey = 0x10000000 - 1;
            activeKey = 0x10000000 - 1;
        }
    }

    public void paint(Graphics g) {
        if(controller == null)
            return;
        processPending();
        if(state < 0)
            controller.drawScene(g);
        else
            drawState(g);
    }

    /**
     * The splash runs 0, 10, 1, 20, 2, then -100, one step per paint. State 10 loads game
     * resources and 20 loads the sounds. Both must finish before scene 0 is entered, since scene 0
     * plays titleSound and draws from resources.
     */
    private void drawState(Graphics graphics) {
        switch(state)
        {
        case 10: // '\n'
        	controller.frame = 0;
            controller.stepCounter = 0;
            controller.initGame();
            state = 1;
            break;
        case 0: // '\0'
            // A temporary loader shows the first image at once and keeps the second in splashImage
            // for the loading-bar animation that follows.
            ResourceLoader loader = new ResourceLoader('l', 0, 0);
        	splashImage = loader.loadImage();
            controller.fillBackground(graphics, 0xffffff);
            loader.select(0);
            graphics.drawImage(splashImage, 5, 60, 20);
            splashImage = null;
            splashImage = loader.loadImage();
            loader.prepare();
            loader.release();
            loader = null;
            state = 10;
            break;
        case 20: // '\024'
        	controller.initSounds();
            state = 2;
            break;
        case 1: // '\001'
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 209, 240, 51);
            // First phase: frame goes 1 to 5, drawing at x 0, 48, 96, 144 and 192. The sixth step
            // switches to phase two and draws at -48.
            if(controller.stepCounter == 0)
            {
                controller.frame++;
                if(controller.frame > 5)
                {
                	controller.stepCounter = 1;
                	controller.frame = 0;
                }
                graphics.drawImage(splashImage, controller.frame * 48 - 48, 260, 36);
                break;
            }
            // Second phase: frame goes 1 to 6, drawing at x 191 down to 186. After frame 6 the
            // state moves to 20.
            controller.frame++;
            if(controller.frame > 5)
                state = 20;
            graphics.drawImage(splashImage, 192 - controller.frame, 260, 36);
            break;
        case 2: // '\002'
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 209, 240, 51);
            graphics.drawImage(splashImage, 187, 260, 36);
            // Holds the final image at x 187 for 10 frames, then requests scene 0 and clears any
            // input gathered during the splash.
            controller.stepCounter++;
            if(controller.stepCounter == 10)
            {
                System.gc();
                controller.setPendingScene(0);
                pendingKey = 0x10000000 - 1;
                activeKey = 0x10000000 - 1;
                releasedKey = 0x10000000 - 1;
                idleFrames = 0;
                state = -100;
            }
            break;
        }
    }

    public void drawAbout(Graphics graphics) {
        int i = 0;
        int j = 10;
        graphics.setColor(0x89ff1b);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(1, 1, 237, 317);
        graphics.setColor(0x168723);
        // The lines take consecutive slices of versionText, one per lineLengths entry, spaced 22
        // pixels apart.
        for(int k = 0; k < lineLengths.length; k++)
        {
            graphics.drawSubstring(versionText, i, lineLengths[k], 5, j, 20);
            j += 22;
            i += lineLengths[k];
        }

        drawLeftSoftKey(graphics, "返回", 0x168723);
    }

    public void drawList(Graphics graphics) {
        int i = 7;
        // Page p starts at entry 13 × p. For example, page 1 shows entries 13 to 25, with fewer on
        // the last page when itemCount runs out.
        int j = pageIndex * 13;
        graphics.setColor(0x89ff1b);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(1, 1, 237, 317);
        graphics.setColor(0x168723);
        if(pageIndex > 0)
        {
            graphics.drawLine(6, 160, 6, 154);
            graphics.drawLine(5, 160, 2, 157);
            graphics.drawLine(2, 157, 5, 154);
            // Ids 52 and 54 are '4' and '6', which handleListKey treats as previous and next page.
            // Adding them on every frame is harmless because addSlot rejects an id already
            // present.
            addSlot(52, 0, 146, 24, 24);
        }
        // The next arrow and its touch slot appear only when a later page exists.
        if(pageIndex < pageCount - 1)
        {
            graphics.drawLine(233, 160, 233, 154);
            graphics.drawLine(234, 160, 237, 157);
            graphics.drawLine(237, 157, 234, 154);
            addSlot(54, 216, 146, 24, 24);
        }
        int i1 = 0;
        do
        {
            if(i1 >= 13 || j >= itemCount)
                break;
            graphics.drawString(textList.getText(j), 10, i, 20);
            i += 22;
            i1++;
            j++;
        } while(true);
        // Footer such as "- 2/3 -" for pageIndex 1 of 3 pages, anchored BOTTOM|HCENTER at the
        // screen's bottom edge.
        graphics.drawString((new StringBuffer()).append("- ").append(pageIndex + 1).append("/").append(pageCount).append(" -").toString(), 120, 317, 33);
        drawLeftSoftKey(graphics, "返回", 0x168723);
    }

    public void drawLeftSoftKey(Graphics graphics, String label, int color) {
        graphics.setColor(color);
        graphics.drawString(label, 2, 318, 36);
        // Writes slot 2 directly instead of using addSlot, so the left soft key keeps a fixed
        // slot, sized to the label plus a 2-pixel margin and reaching the screen bottom.
        slotIds[2] = -7;
        slotX[2] = 0;
        slotY[2] = 296;
        slotWidth[2] = (short)(2 + font.stringWidth(label));
        slotHeight[2] = 24;
    }

    public void drawRightSoftKey(Graphics graphics, String label, int color) {
        graphics.setColor(color);
        graphics.drawString(label, 237, 318, 40);
        slotIds[1] = -6;
        // The label is anchored BOTTOM|RIGHT at x 237, and the slot runs from the label's left
        // edge to the screen's right edge.
        slotX[1] = (short)(237 - font.stringWidth(label));
        slotY[1] = 296;
        slotWidth[1] = (short)(240 - slotX[1]);
        slotHeight[1] = 24;
    }

    public void clearSlots() {
        // Also clears the soft-key slots 1 and 2.
        for(int i = 0; i < 128; i++)
            slotIds[i] = 0x10000000 - 1;

    }

    /**
     * Returns the slot index, 3 or above, where the id was stored. It returns -1 if the id is
     * already present and -2 if all 125 slots from 3 upward are taken.
     */
    public int addSlot(int id, int x, int y, int width, int height) {
        for(int j1 = 3; j1 < 128; j1++)
            if(slotIds[j1] == id)
                return -1;

        for(int k1 = 3; k1 < 128; k1++)
            if(slotIds[k1] == 0x10000000 - 1)
            {
                slotIds[k1] = id;
                slotX[k1] = (short)x;
                slotY[k1] = (short)y;
                slotWidth[k1] = (short)width;
                slotHeight[k1] = (short)height;
                return k1;
            }

        return -2;
    }

    public void keyPressed(int keyCode) {
        pendingKey = keyCode;
        activeKey = keyCode;
        idleFrames = 0;
    }

    public void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    /**
     * The bounds test is inclusive, so a 24-wide slot at x 0 catches x 0 to 24. The lowest
     * matching index wins, which means soft keys take priority over added slots.
     */
    public void pointerPressed(int x, int y) {
        idleFrames = 0;
        pointerX = x;
        pointerY = y;
        for(int k = 0; k < 128; k++)
            if(slotIds[k] != 0x10000000 - 1 && x >= slotX[k] && y >= slotY[k] && x <= slotX[k] + slotWidth[k] && y <= slotY[k] + slotHeight[k])
            {
                pendingKey = slotIds[k];
                activeKey = slotIds[k];
                break;
            }

    }

    public void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /**
     * There is no break here, so when slots overlap, the highest matching index becomes the
     * released key.
     */
    public void pointerReleased(int x, int y) {
        for(int k = 0; k < 128; k++)
            if(slotIds[k] != 0x10000000 - 1 && x >= slotX[k] && y >= slotY[k] && x <= slotX[k] + slotWidth[k] && y <= slotY[k] + slotHeight[k])
                releasedKey = slotIds[k];

    }

    /**
     * Both timer starts set a deadline time milliseconds from now and differ only in timerRepeat.
     */
    public static void startRepeatingTimer(long time) {
        timeStartMs = System.currentTimeMillis();
        timerDeadline = timeStartMs + time;
        timerRepeat = true;
    }

    public static void startTimer(long time) {
        timeStartMs = System.currentTimeMillis();
        timerDeadline = timeStartMs + time;
        timerRepeat = false;
    }

    private static void tickTimer() {
        switch(timerMode)
        {
        default:
            break;

        case 1: // '\001'
            if(timerDeadline <= System.currentTimeMillis())
                if(timerRepeat)
                    startTimer(timerDeadline - timeStartMs);
                else
                    startRepeatingTimer(timerDeadline - timeStartMs);
            break;

        case 2: // '\002'
            // In mode 2, each time the deadline passes a fresh 1000 ms window begins.
            if(timerDeadline <= System.currentTimeMillis())
                startRepeatingTimer(1000L);
            break;
        }
    }

    /**
     * Selects mode 2, so tickTimer keeps restarting a one-second window from the run loop.
     */
    public static void startPeriodicTimer() {
        timerMode = 2;
        startRepeatingTimer(1000L);
    }

    public static void notifySound(int i, int j) {
        if(enabled)
            ;
    }
}
