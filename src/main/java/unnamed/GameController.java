/*
 * Runs the game's screen flow from the title screen through the main menu, the opponent and
 * partner settings, the text pages and the about text, up to the card table. At the table, keys,
 * updates and painting all pass to the table object. A scene number picks which handler gets each
 * key id, what is ticked and what is drawn. A scene change is only recorded by setPendingScene and
 * takes effect when the canvas next calls enterPendingScene, which resets the counters and
 * rebuilds the touch slots. Each frame the canvas calls enterPendingScene, handleKey, tickScene
 * and then drawScene. The class also holds shared helpers for random numbers, clipped drawing and
 * index stepping.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameController {
	/**
	 * Stays -1 until the first scene is entered. The ids used are 0 title, 1 menu, 2 settings, 3
	 * about, 4 text pages and 16 card table.
	 */
	public int currentScene;
    /**
     * -1 means no change is pending. Only enterPendingScene applies it and sets it back to -1.
     */
    public int nextScene;
    /**
     * Per-scene frame counter, set to 0 on every scene entry. The canvas splash also uses it,
     * together with stepCounter, before any scene exists.
     */
    public int frame;
    public int stepCounter;
    private int selectedRow;
    public UpgradeCanvas canvas;
    private static Random random;
    public ResourceLoader resources;
    /**
     * Five 4-character labels packed into one string. The menu code cuts it into slices of 4, so
     * every label must stay exactly 4 characters long, padded with spaces as the fourth label is.
     */
    private String menuLabels;
    public SaveStore saveData;
    private Image cursorImage;
    public Menu cardSound;
    public Menu errorSound;
    public Menu winSound;
    public Menu titleSound;
    private CardTableScreen table;
    public Sprite cornerSprite;
    /**
     * Static so the settings-screen choice survives scene changes. It ranges from 0 to 2, or from
     * 0 to 3 when bit value 2 of settings is set.
     */
    public static byte difficulty;
    /**
     * Ranges from 0 to 3, or from 0 to 4 when bit value 1 of settings is set.
     */
    public static byte avatarIndex;
    public static int savedId;
    /**
     * Copy of save byte 7, reread each time the settings scene is entered.
     */
    public static int settings;
    /**
     * The scene the text-page screen returns to when it receives key -7.
     */
    public int returnScene;
    
	public GameController(UpgradeCanvas upgradecanvas) {
        nextScene = -1;
        menuLabels = "开始游戏继续游戏游戏说明关  于退出游戏";
        canvas = upgradecanvas;
        UpgradeCanvas.startPeriodicTimer();
        currentScene = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Bounds are inclusive and value1 must not exceed value2. For example, randomRange(2, 5) takes
     * a non-negative int modulo 4 and adds 2, giving a value from 2 to 5.
     */
    public static int randomRange(int value1, int value2)
    {
        if(value1 == value2)
            return value1;
        return Math.abs(random.nextInt()) % ((value2 - value1) + 1) + value1;
    }

    public static int randomInt() {
    	return Math.abs(random.nextInt());
    }

    public void initGame() {
        saveData = new SaveStore();
        // drawAbout cuts versionText into lines using lineLengths, so after this prefix is added
        // the first two widths are reset: 7 characters for the title, then 1 for the trailing
        // space.
        canvas.versionText = (new StringBuffer()).append("声色棋牌之升级 ").append(canvas.versionText).toString();
        canvas.lineLengths[0] = 7;
        canvas.lineLengths[1] = 1;
        table = new CardTableScreen(this);
        // loadImage and loadText take no argument, so which asset each field below receives
        // depends on the order of these calls.
        resources = new ResourceLoader('r', 15, 4);
        table.iconSprite = new Sprite(resources.loadImage(), 9, 10);
        table.markerSprite = new Sprite(resources.loadImage(), 9, 9);
        cursorImage = resources.loadImage();
        cornerSprite = new Sprite(resources.loadImage(), 7, 7);
        table.cardSprites = new Sprite(resources.loadImage(), 20, 30);
        table.texts = new CardPainter(resources.loadText());
        canvas.textList = new CardPainter(resources.loadText());
        canvas.itemCount = canvas.textList.count;
        // Ceiling division into pages of 13 entries. For example, 30 entries give 30 / 13 = 2, and
        // the remainder of 4 adds a third page.
        canvas.pageCount = canvas.textList.count / 13;
        if(canvas.itemCount % 13 != 0) {
        	canvas.pageCount++;
        }
        resources.prepare();
    }

    public void initSounds() {
        titleSound = new Menu(1);
        cardSound = new Menu(2);
        errorSound = new Menu(3);
        winSound = new Menu(4);
    }

    /**
     * Copies a width×height region of the image, starting at (srcX, srcY), to (dstX, dstY). It
     * clips to the target rectangle and draws the whole image shifted so that region lands inside
     * the clip. Anchor 20 is TOP|LEFT. The clip is then reset to the full 240×320 screen, not to
     * the caller's previous clip.
     */
    public static void drawClipped(Graphics graphics, Image image, int dstX, int dstY, int srcX, int srcY, int width, int height)
    {
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    private void handleMainMenuKey(int key)
    {
        // The ids are 0x8810 plus the row index registered in enterPendingScene for scene 1, so
        // 0x8810 is the first label and 0x8814 the fifth.
        switch(key)
        {
        default:
            break;

        case 0x8814:
            // Stopping the canvas ends its run loop, which then destroys the MIDlet.
            canvas.stop();
            break;

        case 0x8810:
            setPendingScene(2);
            break;

        case 0x8811:
            // 268500992 is 0x10010000, and SaveStore keeps only the low 16 bits, so this reads
            // byte 0. A positive value enters the table with startMatch(1) instead of going to
            // the settings screen.
            if(saveData.getByte(268500992) > 0)
            {
                setPendingScene(16);
                table.startMatch(1);
                break;
            } 
            setPendingScene(2);
            break;

        case 0x8812:
            returnScene = 1;
            setPendingScene(4);
            break;

        case 0x8813:
            setPendingScene(3);
            break;
        }
    }

    public void onKeySelected(int key, int value) {
    }

    public void onReleasedKey(int value) {
    }

    /**
     * Called once per frame even when no key arrived, in which case key is the 0x0FFFFFFF "no key"
     * value.
     */
    public void handleKey(int key) {
        switch(currentScene)
        {
        default:
            break;

        case 0: // '\0'
            // Any real key or touched slot leaves the title screen.
            if(key != 0x10000000 - 1) {
                setPendingScene(1);
            }
            break;

        case 1: // '\001'
            handleMainMenuKey(key);
            break;

        case 2: // '\002'
            handleSettingsKey(key);
            break;

        case 3: // '\003'
            switch(key)
            {
	            default:
	            	return;
	            case -7:
	                setPendingScene(1);
	                break;
            }
            break;

        case 4: // '\004'
            handleListKey(key);
            break;

        case 16: // '\020'
            table.onKey(key);
            break;
        }
    }

    public void tickScene() {
        switch(currentScene)
        {
        default:
            break;

        case 0: // '\0'
        	frame++;
            // Keeps frame in the range 0 to 7, and drawScene shows the prompt only while frame is
            // below 4. The prompt therefore blinks, 4 frames on and 4 frames off.
            frame &= 7;
            break;

        case 16: // '\020'
            table.update();
            break;
        }
    }

    /**
     * Called at the start of every frame. It does nothing unless setPendingScene ran since the
     * last call.
     */
    public void enterPendingScene() {
        if(nextScene < 0)
            return;
        // Drops the previous scene's touch slots so taps cannot reach its handlers. Soft-key slots
        // come back only when a draw method registers them again.
        canvas.clearSlots();
        currentScene = nextScene;
        nextScene = -1;
        frame = 0;
        stepCounter = 0;
        switch(currentScene)
        {
        case 0: // '\0'
            titleSound.show();
            canvas.addSlot(144, 0, 0, 240, 320);
            break;

        case 16: // '\020'
            resources.release();
            break;

        case 1: // '\001'
            selectedRow = 0;
            // The 20-character label string gives 5 slots, 60×22 each at x 90. Their tops are at y
            // 60, 82, 104, 126 and 148, and their ids run from 0x8810 to 0x8814, matching the
            // labels drawn by drawMenuList.
            int i = 60;
            Menu.reset();
            for(int k = 0; k < menuLabels.length() / 4; k++)
            {
                canvas.addSlot(0x8810 | k, 90, i, 60, 22);
                i += 22;
            }

            break;

        case 2: // '\002'
            // 268500999 is 0x10010007, and SaveStore keeps only its low 16 bits, so this reads
            // byte 7.
            settings = saveData.getByte(268500999);
            // Touch areas for the difficulty arrows (ids 52 and 54) and the partner arrows (-3 and
            // -4). They sit where drawSettings paints the corner arrows.
            canvas.addSlot(52, 0, 35, 50, 40);
            canvas.addSlot(54, 190, 35, 50, 40);
            canvas.addSlot(-3, 0, 190, 50, 40);
            canvas.addSlot(-4, 190, 190, 50, 40);
            break;

        case 4: // '\004'
            // The text pages always reopen on the first page.
            canvas.pageIndex = 0;
            break;
        }
    }

    public void setPendingScene(int value) {
    	nextScene = value;
    }

    public void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public void drawScene(Graphics g) {
        g.setFont(UpgradeCanvas.font);
        switch(currentScene)
        {
        case 0: // '\0'
        	fillBackground(g, 0x89ff1b);
        	
        	resources.select(0);
            // Anchor 17 is TOP|HCENTER, so the image is centred on x 120.
            g.drawImage(resources.frameImage, 240 >> 1, 20, 17);
            
        	int i = 200;
        	if(frame < 4)
            {
                // Four black copies, shifted one pixel up, down, left and right, under a white
                // copy give the prompt an outline.
                g.setColor(0);
                g.drawString("按任意键开始", (240 >> 1) - 1, i, 17);
                g.drawString("按任意键开始", (240 >> 1) + 1, i, 17);
                g.drawString("按任意键开始", 240 >> 1, i + 1, 17);
                g.drawString("按任意键开始", 240 >> 1, i - 1, 17);
                g.setColor(0xffffff);
                g.drawString("按任意键开始", 240 >> 1, i, 17);
            }
        	g.setColor(0);
            // Anchor 33 is BOTTOM|HCENTER. The two lines are drawn as a black shadow offset by one
            // pixel, then again in white.
            g.drawString("示例网", (240 >> 1) + 1, 320 - 22 + 1, 33);
            g.drawString("www.portal.example", (240 >> 1) + 1, 320, 33);
            g.setColor(0xffffff);
            g.drawString("示例网", 240 >> 1, 320 - 22, 33);
        	g.drawString("www.portal.example", 240 >> 1, 320 - 1, 33);
        	break;

        case 1: // '\001'
            drawMenuList(g);
            break;

        case 2: // '\002'
        	drawSettings(g);
            break;

        case 3: // '\003'
            canvas.drawAbout(g);
            break;

        case 4: // '\004'
        	canvas.drawList(g);
            break;

        case 16: // '\020'
            table.paint(g);
            break;
        }
    }

    public void drawRightSoftKey(Graphics g, String s, int i) {
        canvas.drawRightSoftKey(g, s, i);
    }

    public void drawLeftSoftKey(Graphics g, String s, int i)
    {
        canvas.drawLeftSoftKey(g, s, i);
    }

    private void drawMenuList(Graphics g) {
        int i = 60;
        g.setColor(0x89ff1b);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
        g.drawRect(1, 1, 237, 317);
        // Anchor 36 is BOTTOM|LEFT. With y = 82 + 22 × row, the cursor's bottom lines up with the
        // bottom of that row's label; row 0 ends at 60 + 22.
        g.drawImage(cursorImage, 70, i + 22 + 22 * selectedRow, 36);
        g.setColor(0);
        for(int k = 0; k < menuLabels.length() / 4; k++)
        {
            // k << 2 is the start of label k, which is 4 characters long.
            g.drawSubstring(menuLabels, k << 2, 4, 240 >> 1, i, 17);
            i += 22;
        }

    }

    private void handleListKey(int key) {
        switch(key)
        {
        default:
            break;

        case 52: // '4'
        case -3:
        	canvas.pageIndex = prevIndex(canvas.pageIndex, canvas.pageCount, false);
            break;

        case 54: // '6'
        case -4:
        	canvas.pageIndex = nextIndex(canvas.pageIndex, canvas.pageCount, false);
            break;

        case -7:
            setPendingScene(returnScene);
            break;
        }
    }

    /**
     * With flag true the index wraps; with flag false it stops at the last index. For example,
     * nextIndex(2, 3, false) gives 2 and nextIndex(2, 3, true) gives 0.
     */
    public static int nextIndex(int i, int j, boolean flag) {
        if(++i >= j)
            i = flag ? 0 : j - 1;
        return i;
    }

    /**
     * Mirror of nextIndex. For example, prevIndex(0, 3, true) gives 2 and prevIndex(0, 3, false)
     * gives 0.
     */
    public static int prevIndex(int i, int j, boolean flag) {
        if(--i < 0)
            i = flag ? j - 1 : 0;
        return i;
    }

    private void handleSettingsKey(int key) {
        switch(key)
        {
        default:
            break;

        case 52: // '4'
            // Wraps around. Decrementing from 0 lands on 2, or on 3 when settings bit value 2 is
            // set. Incrementing past that top value goes back to 0.
            difficulty--;
            if(difficulty < 0)
                difficulty = (byte)((settings & 2) != 0 ? 3 : 2);
            break;

        case 54: // '6'
            difficulty++;
            if(difficulty > ((settings & 2) == 0 ? 2 : 3))
                difficulty = 0;
            break;

        case 53:
        case -5:
        case -6:
            // Enters the table with startMatch(0); the main menu's saved-game path uses 1. -6 is
            // the right soft-key id.
            setPendingScene(16);
            table.startMatch(0);
            break;

        case -4:
            avatarIndex++;
            // The same wrap for the partner choice, with a top value of 3, or 4 when settings bit
            // value 1 is set.
            if(avatarIndex > ((settings & 1) == 0 ? 3 : 4))
                avatarIndex = 0;
            break;

        case -3:
            avatarIndex--;
            if(avatarIndex < 0)
                avatarIndex = (byte)((settings & 1) == 0 ? 3 : 4);
            break;

        case -7:
            setPendingScene(1);
            break;
        }
    }

    private void drawSettings(Graphics graphics) {
        fillBackground(graphics, 0x89ff1b);
        // Difficulty 0 to 3 uses frames 2 to 5 and 11 to 14, and avatarIndex 0 to 4 uses frames 6
        // to 10. The two difficulty images are anchored BOTTOM|RIGHT and BOTTOM|LEFT at x 120, so
        // they meet at the screen centre with their bottoms at y 85.
        resources.select(2 + difficulty);
        graphics.drawImage(resources.frameImage, 240 >> 1, 85, 40);
        resources.select(11 + difficulty);
        graphics.drawImage(resources.frameImage, 240 >> 1, 85, 36);
        // Leaves a one-pixel green line at y 74 above a yellow band from y 75, which the
        // difficulty name below is drawn into.
        graphics.setColor(0x89ff1b);
        graphics.fillRect(0, 74, 240, 22);
        graphics.setColor(0xffff88);
        graphics.fillRect(0, 75, 240, 22);
        graphics.setColor(0);
        resources.select(6 + avatarIndex);
        graphics.drawImage(resources.frameImage, 240 >> 1, 190, 17);
        switch(difficulty)
        {
        default:
            break;
            
        case 0: // '\0'
            graphics.drawString("小学生(初级)", 240 >> 1, 75, 17);
            break;

        case 1: // '\001'
            graphics.drawString("成年人(中级)", 240 >> 1, 75, 17);
            break;
        case 2:
        	graphics.drawString("机器人(高级)", 240 >> 1, 75, 17);
        	break;
        case 3:
        	graphics.drawString("国王王后(?级)", 240 >> 1, 75, 17);
        	break;
        }
        // Cells 8 and 9 are drawn at the same four corners that enterPendingScene registers as
        // touch areas.
        cornerSprite.drawCell(graphics, 12, 50, 8, 0);
        cornerSprite.drawCell(graphics, 223, 50, 9, 0);
        cornerSprite.drawCell(graphics, 12, 220, 8, 0);
        cornerSprite.drawCell(graphics, 223, 220, 9, 0);
        graphics.setColor(0xff);
        graphics.drawString("选择对手", 10, 20, 20);
        graphics.setColor(0xff);
        graphics.drawString("选择对家", 10, 177, 20);
        // Both soft-key draws also register their touch slots again on every paint.
        drawRightSoftKey(graphics, "开始", 0);
        drawLeftSoftKey(graphics, "返回", 0);
    }
}
