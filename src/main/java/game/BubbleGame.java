/*
 * Runs a path-based orb shooting game as a per-frame state machine: update dispatches on state,
 * and each handler both advances and draws. A stage loads a byte map, traces it into a chain of
 * path slots, and fills a stack of queued orbs that feedQueue moves onto slot 0 when there is
 * room. In play the front group rolls forward and a fired orb is inserted beside the orb it hits.
 * Runs of three or more same-colored orbs vanish, and the group ahead is then pulled back to close
 * the gap, which can chain further removals. Orb positions are a slot plus an offset in path
 * units, kept in static arrays that newStage rebuilds.
 */
package game;

import com.qrj.act.Rect;
import com.qrj.tool.BitmapFont;
import com.qrj.tool.FixedMath;
import com.qrj.tool.GameUtil;
import exterior.GameCanvas;
import exterior.GameScreen;

import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BubbleGame extends GameScreen {
    /**
     * Counts every update call; updateFlyingOrb uses it to time how long a hit orb left in flight
     * stays drawn.
     */
    int frameCount;
    public static BubbleGame instance;
    /**
     * Orb spacing in slots; touching orbs lie cellSize * 10 = 240 path units apart, the distance
     * linkOrbs, slotAhead, slotBehind and feedQueue all use.
     */
    public static int cellSize = 24;
    public static int halfCell = 12;
    /**
     * Number of orbs newStage puts in bubbleQueue; set per stage and multiplied by the stage tier.
     */
    public int queueLength;
    public int bubbleTypeCount;
    /**
     * Path units the front group advances per frame in normal play, and the units the reverse
     * effect pulls back per frame.
     */
    public int rollSpeed;
    Image[] dialFrames;
    Image[] bubbleBombRes;
    Image bubbleBombFlashRes;
    Image nextColorRes;
    Image guidImg;
    public static int mode = 0; // 0 闯关, 1 挑战
    public static int stageID = 1;
    /**
     * Written by the loader thread started in start and read by update on the game thread;
     * volatile makes that write visible across the two threads.
     */
    volatile boolean init;
    Orb[] loadingOrbs;
    Image loadingImage;
    int loadingFrame;
    /**
     * Raw map rows read by loadMap; generateSlots marks cells while tracing and then drops the
     * array.
     */
    byte[][] mapData;
    /**
     * Current screen of the state machine dispatched in update; changes go through setState so the
     * init and release hooks run, except the pause menu's resume, which restores prevState
     * directly.
     */
    public int state = -1;
    /**
     * State before the last change; updateScoreStat reads it to tell a cleared stage (3) from a
     * failure (4), and the pause menu returns to it.
     */
    public int prevState;
    Image topBarRes;
    Image lifeIconRes;
    Image powerBarRes;
    BitmapFont bubbleNumFont;
    BitmapFont lifeFont;
    BitmapFont labelFont;
    int topBarFrame;
    int score;
    /**
     * Points earned but not yet shown; drawHud moves them into score two per frame, and
     * initScoreStat flushes the rest.
     */
    int pendingScore;
    int lives = 2;
    /**
     * Remaining skips of the held orb; newStage sets it to 5, and it sets the width of the HUD
     * power bar at 26 pixels per skip.
     */
    int skipCount;
    /**
     * Counts gap closures begun after a removal; shown on the score screen with maxRemoved, the
     * largest single group removed.
     */
    int comboCount;
    int maxRemoved;
    /**
     * Frames spent in the arrange state; initIntro resets it.
     */
    int introTicks;
    int[] introOffsets;
    Image introRes;
    /**
     * Phase of the play state: 0 rolling, 2 inserting a fired orb, 3 removal animation, 4 pulling
     * a gap closed, 6 bomb blast; updatePlaying dispatches on it.
     */
    int playState;
    Image[] bgFrames;
    int[] cloudX;
    int[] cloudY;
    /**
     * Each entry is an int array {x, y, value, font number, age}, moved and aged by
     * drawFloatingScores.
     */
    Vector floatingScores = new Vector<>();
    BitmapFont[] scorePopFonts;
    /**
     * Only consulted while playState is 0: 0 pushes the front group forward, 1 pulls the last
     * group back, 2 holds the line still.
     */
    int effectState;
    int bombFrame;
    int bombX;
    int bombY;
    int reverseTicks;
    int pauseTicks;
    int blinkDelay;
    /**
     * The orb in flight, null when none; fireAngle is in the cos and sin convention, gunAngle +
     * 90, and fireHit marks that it touched an orb.
     */
    Orb fireOrb;
    int fireAngle;
    boolean fireHit;
    Orb insertingOrb;
    int insertFrame;
    /**
     * Orb pushed forward, with every orb linked ahead of it, during the insert animation, and its
     * destination as slot * 100 + offset; offsets stay below 100 because slot capacities are 10 or
     * 13.
     */
    Orb pushOrb;
    int pushTarget;
    /**
     * Group removed last, sorted by slot in removeOrbs; updateRemove, findJoinOrb and updateBomb
     * read it.
     */
    Orb[] removedOrbs;
    /**
     * Depth of the current chain reaction; each level adds 10 points per removed orb, and it
     * resets when no gap closes.
     */
    int chainLevel;
    /**
     * Counts removed groups, chain removals included; shown on the score screen.
     */
    int fireCount;
    int removeFrame;
    /**
     * Set to the first orb of the group whose removal left the path and queue empty; a non-null
     * value ends the stage into the bonus state, and initBonus starts from its slot.
     */
    public Orb lastOrb;
    int[] bonusSlots;
    int[] bonusDelays;
    Image gameOverImg;
    Image retryImg;
    int failTicks = 0;
    /**
     * Orb ahead of a removed gap that updatePull moves back, and the units it may move in the
     * current frame.
     */
    Orb chainOrb;
    int pullSteps;
    /**
     * Orb at the gun muzzle, and the one after it, which drawGun shows as a small color mark.
     */
    Orb currentOrb;
    Orb nextOrb;
    /**
     * Gun direction in degrees, 0 pointing down and 90 left; drawGun brings it back into 0..359.
     */
    int gunAngle;
    int gunStartPointX;
    int gunStartPointY;
    /**
     * Map coordinates of the path's start and end cells, also drawn directly as screen pixels.
     */
    static int pathStartX;
    static int pathStartY;
    static int pathEndX;
    static int pathEndY;
    /**
     * Per-slot path data built by generateSlots: pixel position, length in path units (10 for a
     * straight step, 13 for a diagonal one), and the occupying orb. Any orb in slots[i] has slot
     * == i, which stepForward and stepBack keep while moving orbs.
     */
    static int[] slotX;
    static int[] slotY;
    static int[] slotCapacity;
    static Orb[] slots;
    static int slotCount;
    /**
     * Queued orbs not yet on the path; feedQueue pops from the top, and stepBack pushes an orb
     * back on top when it is pulled off the start.
     */
    Stack bubbleQueue = new Stack<>();
    Image menuBg;
    Image menuTitleRes;
    Image arrowRes;
    BitmapFont titleFont;
    BitmapFont menuFont;
    BitmapFont numberFont;
    int menuPage;
    /**
     * Labels for pause items 0 to 3, which updatePauseMain maps to resume, the settings page, the
     * help page and the exit confirmation.
     */
    String[] pauseItems = {"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u5b9a", "\u6559\u7a0b\u5e2e\u52a9",
            "\u8fd4\u56de\u83dc\u5355"};
    int pauseIndex;
    /**
     * Y of the selection arrows; slides 8 pixels per frame toward the selected row.
     */
    int cursorY;
    Image helpImg;
    int helpPage;
    int settingsIndex;
    /**
     * Last pointer position while pressed or dragged, and where it was released; -1 means no
     * point, and each handler clears the other pair.
     */
    int pressX = -1;
    int pressY = -1;
    int releaseX = -1;
    int releaseY = -1;

    /**
     * Builds the first stage synchronously, which ends in state 0, then switches to the loading
     * screen while a background thread loads images, fonts and sounds. update leaves loading once
     * init is set and starts music there, which is why newStage gets false here.
     */
    public void start() {
        instance = this;
        GameUtil.init();
        newStage(stageID, false);
        setState(-1);

        Thread t = new Thread() {
            public void run() {
                loadRes();
                init = true;
            }
        };
        t.start();
    }

    /**
     * Runs on the loader thread. prepareOrbs is called here so the gun holds a current and a next
     * orb before play, and lives are set per mode: 3 for mode 0, 1 otherwise.
     */
    public void loadRes() {
        loadFrames();
        bubbleBombRes = new Image[6];
        for (int i = 0; i < bubbleBombRes.length; i++) {
            bubbleBombRes[i] = GameUtil.loadImage(31 + i);
        }
        bubbleBombFlashRes = GameUtil.loadImage(4);
        nextColorRes = GameUtil.loadImage(10);
        guidImg = GameUtil.loadImage(6);
        scorePopFonts = new BitmapFont[6];
        for (int i = 0; i < scorePopFonts.length; i++) {
            // Six score fonts, one per orb color; drawFloatingScores picks one by an entry's color
            // value minus one.
            scorePopFonts[i] = new BitmapFont(GameUtil.loadImage(i + 100), "1234567890+", 6, 8);
        }
        prepareOrbs();
        loadHud();
        loadMenuRes();

        if (mode == 0) {
            lives = 3;
        } else {
            lives = 1;
        }

        for (int i = 0; i < 4; i++) {
            GameUtil.loadSound(i);
        }
    }

    /**
     * Creates the loading row once, 200 orbs cycling through types 1 to 6; later calls only reset
     * the frame counter.
     */
    public void initLoading() {
        if (loadingOrbs == null) {
            loadingOrbs = new Orb[200];
            for (int i = 0; i < loadingOrbs.length; i++) {
                loadingOrbs[i] = new Orb((i % 6) + 1, 0);
            }
            loadingImage = GameUtil.loadImageFile("29.png");
        }
        loadingFrame = 0;
    }

    public void releaseLoading() {
        loadingOrbs = null;
        loadingImage = null;
    }

    public void drawLoading() {
        clearWithColor(0);

        loadingFrame++;
        int baseY = 240;
        graphics.drawImage(loadingImage, 0, baseY, Graphics.LEFT | Graphics.VCENTER);

        for (int i = 0; i < loadingOrbs.length; i++) {
            // Scrolls 4 pixels a frame with orbs cellSize apart.
            loadingOrbs[i].drawAt(graphics, loadingFrame * 4 - i * cellSize, baseY);
        }
    }

    /**
     * Nine dial images, one per 10 degrees of a quarter turn; a failed load leaves that entry null
     * instead of stopping the loader.
     */
    public void loadFrames() {
        dialFrames = new Image[9];
        for (int i = 0; i < dialFrames.length; i++) {
            try {
                dialFrames[i] = GameUtil.loadImage(110 + i);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets the board for stageNum: stageNum % 10 selects map, background, queue length and gun
     * position, and stageNum / 10 raises difficulty. Stage 13 picks case 3 with tier 1, giving 90
     * * 2 = 180 queued orbs and a roll speed of 5 + 10 = 15 units per frame. It ends in state 0 so
     * the intro plays.
     */
    public void newStage(int stageNum, boolean startMusic) {
        // In mode 0 the furthest stage reached is kept at index 40 of the record table and saved
        // when beaten.
        if (mode == 0 && stageNum > GameUtil.scores[40]) {
            GameUtil.insertScore(stageNum, GameUtil.scores, 40);
            GameUtil.saveRecords();
        }

        // Drops the old map, path arrays and backgrounds before loading new ones, then requests a
        // collection and yields briefly so memory can be reclaimed first.
        mapData = null;
        slotX = null;
        slotY = null;
        slotCapacity = null;
        slots = null;
        bgFrames = null;
        System.gc();

        try {
            Thread.sleep(20L);
            Thread.yield();
        } catch (Exception e) {
        }

        // Each case calls loadMap before generateSlots, which reads mapData. Cases 6 and 9 replace
        // the second background image with their own overlay but keep the shared cloud images.
        switch (stageNum % 10) {
            case 0:
                loadMap(5);
                generateSlots();
                bgFrames = new Image[1];
                bgFrames[0] = GameUtil.loadImage(78);
                queueLength = 300;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 132;
                gunStartPointY = 210;
                break;
            case 1:
                loadMap(1);
                generateSlots();
                bgFrames = new Image[5];
                for (int i = 0; i < bgFrames.length; i++) {
                    bgFrames[i] = GameUtil.loadImage(71 + i);
                }
                queueLength = 30;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 128;
                gunStartPointY = 185;
                break;
            case 2:
                loadMap(2);
                generateSlots();
                bgFrames = new Image[1];
                bgFrames[0] = GameUtil.loadImage(70);
                queueLength = 60;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 115;
                gunStartPointY = 174;
                break;
            case 3:
                loadMap(3);
                generateSlots();
                bgFrames = new Image[1];
                bgFrames[0] = GameUtil.loadImage(76);
                queueLength = 90;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 85;
                gunStartPointY = 182;
                break;
            case 4:
                loadMap(4);
                generateSlots();
                bgFrames = new Image[1];
                bgFrames[0] = GameUtil.loadImage(77);
                queueLength = 120;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 40;
                gunStartPointY = 170;
                break;
            case 5:
                loadMap(5);
                generateSlots();
                bgFrames = new Image[1];
                bgFrames[0] = GameUtil.loadImage(78);
                queueLength = 150;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 132;
                gunStartPointY = 210;
                break;
            case 6:
                loadMap(6);
                generateSlots();
                bgFrames = new Image[5];
                for (int i = 0; i < bgFrames.length; i++) {
                    if (i == 1) {
                        bgFrames[1] = GameUtil.loadImage(79);
                    } else {
                        bgFrames[i] = GameUtil.loadImage(71 + i);
                    }
                }
                queueLength = 180;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 137;
                gunStartPointY = 179;
                break;
            case 7:
                loadMap(7);
                generateSlots();
                bgFrames = new Image[1];
                bgFrames[0] = GameUtil.loadImage(80);
                queueLength = 210;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 120;
                gunStartPointY = 170;
                break;
            case 8:
                loadMap(8);
                generateSlots();
                bgFrames = new Image[1];
                bgFrames[0] = GameUtil.loadImage(81);
                queueLength = 240;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 40;
                gunStartPointY = 160;
                break;
            case 9:
                loadMap(9);
                generateSlots();
                bgFrames = new Image[5];
                for (int i = 0; i < bgFrames.length; i++) {
                    if (i == 1) {
                        bgFrames[1] = GameUtil.loadImage(82);
                    } else {
                        bgFrames[i] = GameUtil.loadImage(71 + i);
                    }
                }
                queueLength = 270;
                bubbleTypeCount = 6;
                rollSpeed = 5;
                gunStartPointX = 126;
                gunStartPointY = 236;
                break;
            default:
                break;
        }
        // Stages 0 to 9 multiply the queue by 1 and add 5 to speed, stages 10 to 19 multiply by 2
        // and add 10, and so on.
        queueLength *= (stageNum / 10) + 1;
        rollSpeed += 5 * ((stageNum / 10) + 1);

        // Runs have length runLeft, set to 1 or 2 when a color is picked and counted down one per
        // orb.
        bubbleQueue.removeAllElements();

        // runs of one or two bubbles of the same random color
        int runType = 0;
        int runLeft = 0;
        for (int i = 0; i < queueLength; i++) {
            if (--runLeft <= 0) {
                runType = GameUtil.random(bubbleTypeCount) + 1;
                runLeft = GameUtil.random(2) + 1;
            }
            bubbleQueue.push(new Orb(runType, 0));
        }
        // Clears per-stage counters and the cloud positions so drawBackground re-seeds them;
        // score, lives and chainLevel carry over.
        fireOrb = null;
        lastOrb = null;
        comboCount = 0;
        maxRemoved = 0;
        skipCount = 5;
        fireCount = 0;
        gunAngle = 0;
        playState = 0;
        effectState = 0;
        cloudX = null;
        cloudY = null;
        floatingScores.removeAllElements();

        setState(0);

        GameUtil.stopAll();
        if (startMusic) {
            playBgm();
        }
    }

    /**
     * Reads /<mapId>.sql from the class path: a big-endian 16-bit width, a big-endian 16-bit
     * height, then height rows of width bytes. A header of 0x01 0x40 0x00 0xF0 gives a 320 by 240
     * map. Any exception, including a missing resource, is swallowed and leaves mapData null.
     */
    public void loadMap(int mapId) {
        try {
            InputStream in = "".getClass().getResourceAsStream("/" + mapId + ".sql");
            int x = in.read() << 8 | in.read();
            int y = in.read() << 8 | in.read();
            mapData = new byte[y][x];
            for (int i = 0; i < y; i++) {
                in.read(mapData[i]);
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Ignores a switch to the current state so init hooks do not rerun. Leaving loading frees its
     * images; entering -1, 0, 3, 4, 5 or 6 runs that state's init, while states 1 and 2 have no
     * hook.
     */
    public void setState(int state) {
        if (this.state == state) {
            return;
        }
        prevState = this.state;
        switch (this.state) {
            case -1:
                releaseLoading();
                break;
            default:
                break;
        }
        this.state = state;
        switch (this.state) {
            case -1:
                initLoading();
                break;
            case 0:
                initIntro();
                break;
            case 3:
                initBonus();
                break;
            case 4:
                initGameOver();
                break;
            case 5:
                initScoreStat();
                break;
            case 6:
                initPauseMenu();
                break;
            default:
                break;
        }
    }

    /**
     * lifeFont carries glyphs only for the digits 1, 2 and 3.
     */
    public void loadHud() {
        topBarRes = GameUtil.loadImage(64);
        lifeIconRes = GameUtil.loadImage(62);
        bubbleNumFont = new BitmapFont(GameUtil.loadImage(60), "1234567890", 6, 8);
        lifeFont = new BitmapFont(GameUtil.loadImage(63), "123", 12, 13);
        lifeFont.setAlignY(2);
        labelFont = new BitmapFont(GameUtil.loadImage(61), "\u7b49\u7ea7\u5206\u6570:", 12, 11);
        topBarFrame = 0;
        powerBarRes = GameUtil.loadImage(9);
    }

    public void drawHud() {
        // pending points are added to the score two at a time
        if (pendingScore > 0) {
            if (pendingScore > 2) {
                pendingScore -= 2;
                score += 2;
            } else {
                score += pendingScore;
                pendingScore = 0;
            }
        }
        int x = 2;
        // The top bar plays its first five frames over ten calls, two calls per frame, before the
        // still frame with lives, stage and score appears.
        if (topBarFrame < 10) {
            GameUtil.drawFrameVertical(topBarRes, graphics, 236, 37, x, 0, topBarFrame / 2);
        } else {
            GameUtil.drawFrameVertical(topBarRes, graphics, 236, 37, x, 0, 5);
            graphics.drawImage(lifeIconRes, x + 30, 8, 0);
            lifeFont.drawText(graphics, "" + lives, 80, 25);
            labelFont.drawText(graphics, "\u7b49\u7ea7:", 100, 10);
            bubbleNumFont.drawText(graphics, "" + stageID, 130, 10);
            labelFont.drawText(graphics, "\u5206\u6570:", 150, 10);
            bubbleNumFont.drawText(graphics, "" + score, 180, 10);
        }
        // Clips the power bar to 26 pixels per remaining skip, so 5 skips show 130 pixels, then
        // restores the full-screen clip.
        graphics.setClip(x + 68, 28, 26 * skipCount, 5);
        graphics.drawImage(powerBarRes, x + 68, 28, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        topBarFrame++;
    }

    /**
     * Fifteen markers start staggered 20 slots apart (0, -20, ..., -280) so they enter the path
     * one after another.
     */
    public void initIntro() {
        introOffsets = new int[15];
        introRes = GameUtil.loadImage(5);
        for (int i = 0; i < introOffsets.length; i++) {
            introOffsets[i] = -i * 20;
        }
        introTicks = 0;
    }

    /**
     * Each frame moves every marker 30 slots along the path and draws it while inside
     * 0..slotCount-1. The intro ends when the last marker passes the end: on a 600-slot path it
     * starts at -280 and reaches 620 after 30 frames. feedQueue runs here so an orb is on slot 0
     * before arranging begins.
     */
    public void updateIntro() {
        drawBackground();
        for (int i = 0; i < introOffsets.length; i++) {
            introOffsets[i] += 30;
            if (introOffsets[i] >= 0 && introOffsets[i] < slotCount) {
                GameUtil.drawFrame(introRes, graphics, 9, 9, getSlotX(introOffsets[i]) - 5,
                        getSlotY(introOffsets[i]) - 5, i);
            }
        }
        drawGun(false);
        drawHud();
        graphics.drawImage(guidImg, pathStartX, pathStartY, Graphics.HCENTER | Graphics.VCENTER);
        feedQueue();
        if (introOffsets[introOffsets.length - 1] >= slotCount) {
            setState(1);
        }
    }

    /**
     * Rolls the line in at 120 units per frame, five spacings, for 30 frames before play starts;
     * feedQueue adds another orb each time the front group has cleared a full spacing from the
     * start.
     */
    public void updateArrange() {
        drawBackground();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].draw(graphics);
            }
        }
        drawGun(false);
        drawHud();
        graphics.drawImage(guidImg, pathStartX, pathStartY, Graphics.HCENTER | Graphics.VCENTER);
        feedQueue();
        pushFromFront(cellSize * 5);
        if (++introTicks >= 30) {
            setState(2);
        }
    }

    /**
     * Called once per frame with the held key and the key pressed this frame. Key code -666 during
     * play opens the pause menu and returns before the play frame runs.
     */
    public void update(int heldKey, int pressedKey) {
        frameCount++;
        switch (state) {
            case -1:
                drawLoading();
                if (init) {
                    setState(0);
                    playBgm();
                }
                break;
            case 0:
                updateIntro();
                break;
            case 1:
                updateArrange();
                break;
            case 2:
                if (pressedKey == -666 && state != 6) {
                    setState(6);
                    return;
                }
                updatePlaying(heldKey, pressedKey);
                break;
            case 3:
                updateBonus();
                break;
            case 4:
                updateGameOver();
                break;
            case 5:
                updateScoreStat(pressedKey);
                break;
            case 6:
                updatePauseMenu(pressedKey);
                break;
            default:
                break;
        }
    }

    /**
     * Stages ending in 1, 6 or 9 draw three clouds between the base image and the overlay
     * bgFrames[1]; cloud i uses bgFrames[i + 2] and drifts left 3 - i pixels per frame. A cloud
     * fully off the left edge wraps past the right edge at a new random height. Positions are
     * seeded lazily and cleared by newStage.
     */
    public void drawBackground() {
        switch (stageID % 10) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                graphics.drawImage(bgFrames[0], 0, 0, 0);
                break;
            case 1:
            case 6:
            case 9:
                if (cloudX == null) {
                    cloudX = new int[3];
                    cloudY = new int[3];
                    for (int i = 0; i < cloudX.length; i++) {
                        cloudX[i] = GameUtil.random(screenWidth);
                        cloudY[i] = GameUtil.random(screenHeight);
                    }
                }
                graphics.drawImage(bgFrames[0], 0, 0, 0);
                for (int i = 0; i < cloudX.length; i++) {
                    graphics.drawImage(bgFrames[i + 2], cloudX[i], cloudY[i], Graphics.HCENTER | Graphics.VCENTER);
                    cloudX[i] -= 3 - i;
                    if (cloudX[i] < -bgFrames[i + 2].getWidth()) {
                        cloudX[i] = screenWidth + bgFrames[i + 2].getWidth();
                        cloudY[i] = GameUtil.random(screenHeight);
                    }
                }
                graphics.drawImage(bgFrames[1], 0, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * One play frame: draw the path orbs, feed the queue, advance the current playState, draw gun,
     * flying orb, score pops and HUD, and only then apply input, so a turn or shot shows on the
     * next frame.
     */
    public void updatePlaying(int heldKey, int pressedKey) {
        drawBackground();
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null) {
                slots[i].draw(graphics);
                // Consistency check of the slots invariant; it only prints.
                if (slots[i].slot != i) {
                    System.out.println("\u51fa\u9519!!!!!!!!!!!!");
                }
            }
        }
        feedQueue();
        switch (playState) {
            case 0:
                switch (effectState) {
                    case 0:
                        pushFromFront(rollSpeed);
                        break;
                    case 1:
                        updateReverse();
                        break;
                    case 2:
                        updatePause();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                updateInsert();
                break;
            case 3:
                updateRemove();
                break;
            case 4:
                updatePull();
                break;
            case 6:
                updateBomb();
                break;
            default:
                break;
        }
        updateBlink();
        drawGun(true);
        updateFlyingOrb();
        drawFloatingScores();
        drawHud();
        graphics.drawImage(guidImg, pathStartX, pathStartY, Graphics.HCENTER | Graphics.VCENTER);
        // UP and DOWN turn the gun a quarter turn; drawGun brings the result back into 0..359 on
        // the next frame.
        switch (pressedKey) {
            case Canvas.UP:
                gunAngle -= 90;
                break;
            case Canvas.DOWN:
                gunAngle += 90;
                break;
            // A shot is only accepted while the line rolls and nothing is in flight. Adding 90
            // converts the gun angle to the angle whose cosine and sine give the screen direction.
            case Canvas.FIRE:
                if (playState == 0 && fireOrb == null) {
                    fireOrb = currentOrb;
                    fireAngle = gunAngle + 90;
                    currentOrb = null;
                    fireHit = false;
                    prepareOrbs();
                }
                break;
            // Discards the held orb for the next one while skips remain.
            case Canvas.KEY_NUM0:
                if (--skipCount >= 0) {
                    currentOrb = null;
                    prepareOrbs();
                }
                break;
            default:
                break;
        }
        // Held LEFT and RIGHT turn the gun 3 degrees per frame.
        switch (heldKey) {
            case Canvas.LEFT:
                gunAngle -= 3;
                break;
            case Canvas.RIGHT:
                gunAngle += 3;
                break;
            default:
                break;
        }
    }

    /**
     * color must be 1 to 6, since it selects scorePopFonts[color - 1].
     */
    public void addFloatingScore(int x, int y, int value, int color) {
        floatingScores.addElement(new int[]{x, y, value, color, 0});
    }

    /**
     * Each pop rises 4 pixels per frame and is removed on its 20th frame, 80 pixels above its
     * start; the index steps back after a removal so the next entry is not skipped.
     */
    public void drawFloatingScores() {
        for (int i = 0; i < floatingScores.size(); i++) {
            int[] item = (int[]) floatingScores.elementAt(i);
            item[1] -= 4;
            scorePopFonts[item[3] - 1].drawText(graphics, "+" + item[2], item[0], item[1]);
            if (++item[4] >= 20) {
                floatingScores.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Centers the blast on the slot's pixel position and switches play to the bomb phase;
     * updateBomb does the clearing on its first frame.
     */
    public void startBomb(int slot) {
        bombX = getSlotX(slot);
        bombY = getSlotY(slot);
        bombFrame = 0;
        playState = 6;
        GameUtil.stopSounds();
        GameUtil.playSound(1, 1);
    }

    /**
     * On frame 0 removes every orb within 60 pixels in a straight line of the blast, relinks, and
     * drops held colors that vanished. The flash runs frames 0 to 17; then an empty path and queue
     * ends the stage through the bonus state using the first orb of removedOrbs, otherwise rolling
     * resumes.
     */
    public void updateBomb() {
        if (bombFrame == 0) {
            int radius = 60;
            for (int i = 0; i < slotCount; i++) {
                if (slots[i] != null
                        && distance(bombX, bombY, getSlotX(slots[i].slot), getSlotY(slots[i].slot)) <= radius) {
                    slots[i] = null;
                }
            }
            linkOrbs();
            refreshOrbs();
        }
        GameUtil.drawFrame(bubbleBombFlashRes, graphics, 65, 64, bombX - 32, bombY - 32, bombFrame);
        if (++bombFrame > 17) {
            if (isBoardEmpty()) {
                lastOrb = removedOrbs[0];
                setState(3);
            } else {
                playState = 0;
            }
        }
    }

    /**
     * Pulls the last group back instead of pushing for 60 frames; updateReverse counts down and
     * restores normal rolling.
     */
    public void startReverse() {
        reverseTicks = 60;
        effectState = 1;
    }

    public void updateReverse() {
        if (--reverseTicks < 0) {
            effectState = 0;
        } else {
            pullFromBack(rollSpeed);
        }
    }

    /**
     * Freezes the line for 60 frames before normal rolling resumes.
     */
    public void startPause() {
        pauseTicks = 60;
        effectState = 2;
    }

    public void updatePause() {
        if (--pauseTicks < 0) {
            effectState = 0;
        }
    }

    /**
     * After a random wait of 0 to 19 frames, makes a random slot's orb, if any, blink with a
     * random value of 1 to 3.
     */
    public void updateBlink() {
        if (--blinkDelay < 0) {
            blinkDelay = GameUtil.random(20);
            int index = GameUtil.random(slotCount);
            if (slots[index] != null) {
                slots[index].blink(GameUtil.random(3) + 1);
            }
        }
    }

    /**
     * Moves the fired orb 20 pixels per frame but tests each of the 20 intermediate pixels, so it
     * cannot pass through an orb. Leaving the screen discards it; touching an orb snaps it to the
     * contact point and hands the hit slot to insertOrb.
     */
    public void updateFlyingOrb() {
        if (fireOrb == null) {
            return;
        }
        // fireHit is only still set with fireOrb non-null when insertOrb returned after entering
        // state 4; the orb is then dropped once frameCount % 100 reaches 99.
        if (fireHit) {
            if (frameCount % 100 == 99) {
                fireOrb = null;
            }
        } else {
            int steps = 20;
            for (int i = 1; i <= steps; i++) {
                int x = fireOrb.x + FixedMath.cos(fireAngle) * i / FixedMath.SCALE;
                int y = fireOrb.y + FixedMath.sin(fireAngle) * i / FixedMath.SCALE;
                Rect rect = new Rect(x - Orb.radius, y - Orb.radius, Orb.size, Orb.size);
                if (!rect.intersects(0, 0, screenWidth, screenHeight)) {
                    fireOrb = null;
                    return;
                }
                for (int j = 0; j < slotCount; j++) {
                    if (slots[j] != null && slots[j].collides(rect)) {
                        fireHit = true;
                        fireOrb.x = x;
                        fireOrb.y = y;
                        fireOrb.drawAtPosition(graphics);
                        insertOrb(j);
                        return;
                    }
                }
            }
            // No contact over the 20 pixels, so the full step is taken.
            fireOrb.x += FixedMath.cos(fireAngle) * steps / FixedMath.SCALE;
            fireOrb.y += FixedMath.sin(fireAngle) * steps / FixedMath.SCALE;
        }
        fireOrb.drawAtPosition(graphics);
    }

    // decides on which side of the hit orb the fired orb goes in
    public void insertOrb(int index) {
        // Angles use angleBetween's gun convention. The line from the hit orb toward the gun
        // splits space into the half around side1 and the half around side2; the fired orb goes
        // ahead of the hit orb when the half it struck from points within 90 degrees of the path's
        // forward direction, pathAngle, and behind otherwise. ahead falls back to the last slot
        // when the hit orb is within one spacing of the end.
        int hitAngle = angleBetween(getSlotX(index), getSlotY(index), fireOrb.x, fireOrb.y);
        int ahead = slotAhead(slots[index], 1);
        if (ahead == -1) {
            ahead = (slotCount - 1) * 100;
        }
        int toGun = angleBetween(getSlotX(index), getSlotY(index), gunStartPointX, gunStartPointY);
        int side1 = (toGun + 90) % 360;
        int side2 = (toGun + 270) % 360;
        int pathAngle = angleBetween(getSlotX(index), getSlotY(index), getSlotX(ahead / 100), getSlotY(ahead / 100));
        slotBehind(slots[index], 1);
        int diff = Math.abs(hitAngle - side1);
        int insertAhead;
        // A difference of 90 to 270 degrees means the two directions are at least 90 degrees apart
        // on the circle, so this branch is a hit from side2's half.
        if (diff >= 90 && diff <= 270) {
            int diff2 = Math.abs(side2 - pathAngle);
            if (diff2 >= 90 && diff2 <= 270) {
                insertAhead = 0;
            } else {
                insertAhead = 1;
            }
        } else {
            int diff2 = Math.abs(side1 - pathAngle);
            if (diff2 >= 90 && diff2 <= 270) {
                insertAhead = 0;
            } else {
                insertAhead = 1;
            }
        }
        // Insert ahead: the fired orb takes the spot one spacing ahead of the hit orb, and its
        // linked next orb, or without one the nearest orb in the following 46 slots, is pushed to
        // two spacings ahead. No room for either ends the stage in state 4.
        if (insertAhead != 0) {
            if (slots[index].next == null) {
                Orb[] found = orbsBetween(index + 1, index + cellSize * 2 - 1);
                if (found.length > 0) {
                    pushOrb = found[0];
                } else {
                    pushOrb = null;
                }
            } else {
                pushOrb = slots[index].next;
            }
            pushTarget = slotAhead(slots[index], 2);
            if (pushTarget == -1 && pushOrb != null) {
                setState(4);
                return;
            }
            int target = slotAhead(slots[index], 1);
            if (target == -1) {
                setState(4);
                return;
            }
            insertingOrb = fireOrb;
            fireOrb = null;
            insertingOrb.slot = target / 100;
            insertingOrb.offset = target % 100;
        } else if (slots[index].prev == null) {
            Orb[] found = orbsBetween(index - 1, index - cellSize * 2 + 1);
            if (found.length > 0) {
                pushOrb = slots[index];
                // An orb lies behind across a gap. The fired orb goes one spacing ahead of the
                // nearest such orb, the last found, and the hit orb is pushed to two spacings ahead
                // of it.
                pushTarget = slotAhead(found[found.length - 1], 2);
                if (pushTarget == -1) {
                    setState(4);
                    return;
                }
                insertingOrb = fireOrb;
                fireOrb = null;
                int target = slotAhead(found[found.length - 1], 1);
                if (target == -1) {
                    setState(4);
                    return;
                }
                insertingOrb.slot = target / 100;
                insertingOrb.offset = target % 100;
            } else {
                pushOrb = null;
                insertingOrb = fireOrb;
                int target = slotBehind(slots[index], 1);
                if (target == -1) {
                    insertingOrb.slot = 0;
                    insertingOrb.offset = 0;
                    pushOrb = slots[index];
                    pushTarget = slotAhead(insertingOrb, 1);
                    fireOrb = null;
                } else {
                    insertingOrb.slot = target / 100;
                    insertingOrb.offset = target % 100;
                    fireOrb = null;
                }
            }
        } else {
            pushOrb = slots[index];
            pushTarget = slotAhead(slots[index], 1);
            if (pushTarget == -1) {
                setState(4);
                return;
            }
            insertingOrb = fireOrb;
            fireOrb = null;
            insertingOrb.slot = slots[index].slot;
            insertingOrb.offset = slots[index].offset;
        }
        playState = 2;
        insertFrame = 0;
        GameUtil.playSound(2, 1);
    }

    /**
     * Over three frames the inserted orb slides from where it struck to its slot's pixel, one
     * third per frame, while pushOrb's group advances at most 80 units per frame toward
     * pushTarget, so a 240-unit spacing opens in exactly three frames. On the third frame the orb
     * enters slots, all orbs are relinked, and a run of three or more starts removal; otherwise
     * rolling resumes.
     */
    public void updateInsert() {
        insertFrame++;
        insertingOrb.drawAt(graphics,
                (getSlotX(insertingOrb.slot) - insertingOrb.x) * insertFrame / 3 + insertingOrb.x,
                (getSlotY(insertingOrb.slot) - insertingOrb.y) * insertFrame / 3 + insertingOrb.y);
        if (pushOrb != null) {
            int dist = pathDistance(pushOrb.slot, pushOrb.offset, pushTarget / 100, pushTarget % 100);
            if (dist > 80) {
                pushForward(pushOrb, 80);
            } else {
                pushForward(pushOrb, dist);
            }
        }
        if (insertFrame >= 3) {
            pushOrb = null;
            slots[insertingOrb.slot] = insertingOrb;
            linkOrbs();
            Orb[] matches = findMatches(insertingOrb);
            insertingOrb = null;
            if (matches == null) {
                playState = 0;
            } else {
                removeOrbs(matches);
            }
        }
    }

    /**
     * Collects orb plus the same-colored orbs linked on each side, stopping at the first other
     * color or a gap. The array holds orb, then the orbs ahead, then those behind, not path order;
     * null means fewer than three. With linked colors A B B and a B inserted in front of them, the
     * run B B B gives three.
     */
    public Orb[] findMatches(Orb orb) {
        Vector vector = new Vector<>();
        vector.addElement(orb);
        Orb cur = orb;
        while (cur.next != null && cur.next.type == orb.type) {
            cur = cur.next;
            vector.addElement(cur);
        }
        Orb back = orb;
        while (back.prev != null && back.prev.type == orb.type) {
            back = back.prev;
            vector.addElement(back);
        }
        if (vector.size() >= 3) {
            Orb[] result = new Orb[vector.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (Orb) vector.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * Scores 10 points per orb plus 10 per orb per chainLevel, so four orbs at level 1 give 40 +
     * 40 = 80. The pop appears at the middle entry of the array.
     */
    public void removeOrbs(Orb[] matched) {
        fireCount++;
        int points = 10 * matched.length + 10 * chainLevel * matched.length;
        pendingScore += points;
        addFloatingScore(getSlotX(matched[matched.length / 2].slot), getSlotY(matched[matched.length / 2].slot), points,
                matched[matched.length / 2].type);
        if (matched.length > maxRemoved) {
            maxRemoved = matched.length;
        }
        // Sorts the group by slot in ascending order, so removedOrbs[0] is nearest the start and
        // the last entry nearest the end, as findJoinOrb needs.
        this.removedOrbs = matched;
        for (int i = 0; i < this.removedOrbs.length; i++) {
            for (int j = 0; j < this.removedOrbs.length; j++) {
                if (this.removedOrbs[j].slot > this.removedOrbs[i].slot) {
                    Orb tmp = this.removedOrbs[i];
                    this.removedOrbs[i] = this.removedOrbs[j];
                    this.removedOrbs[j] = tmp;
                }
            }
        }
        // Removed orbs are no longer in slots, so linkOrbs leaves their prev and next alone, and
        // findJoinOrb reads those old links afterwards.
        for (int i = 0; i < this.removedOrbs.length; i++) {
            this.removedOrbs[i].applyEffect();
            slots[this.removedOrbs[i].slot] = null;
        }
        // An empty path and queue records lastOrb, which updateRemove turns into the bonus state.
        if (isBoardEmpty()) {
            lastOrb = this.removedOrbs[0];
        }
        refreshOrbs();
        // If playState has been set to 6 by now, the bomb phase is kept and updateBomb relinks
        // instead of the removal animation starting.
        if (playState != 6) {
            removeFrame = 0;
            playState = 3;
            linkOrbs();
        }
        GameUtil.stopSounds();
        GameUtil.playSound(0, 1);
    }

    /**
     * Plays the seven-frame burst in each removed orb's color, then asks findJoinOrb whether
     * closing the gap would bring two same-colored orbs together. If so the group ahead is pulled
     * back, starting at 40 units, and chainLevel rises; if not the chain ends and play resumes, or
     * the stage ends when lastOrb was set.
     */
    public void updateRemove() {
        for (int i = 0; i < removedOrbs.length; i++) {
            GameUtil.drawFrame(bubbleBombRes[removedOrbs[i].type - 1], graphics, 63, 64,
                    getSlotX(removedOrbs[i].slot) - 32, getSlotY(removedOrbs[i].slot) - 32, removeFrame);
        }
        if (++removeFrame >= 7) {
            chainOrb = findJoinOrb(removedOrbs);
            if (chainOrb == null) {
                if (lastOrb != null) {
                    setState(3);
                } else {
                    playState = 0;
                }
                chainLevel = 0;
            } else {
                playState = 4;
                pullSteps = 40;
                comboCount++;
                chainLevel++;
            }
        }
    }

    /**
     * True only when no slot holds an orb and the queue is empty.
     */
    public boolean isBoardEmpty() {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null) {
                return false;
            }
        }
        if (!bubbleQueue.empty()) {
            return false;
        }
        return true;
    }

    /**
     * Awards 10 points for every 50 slots between lastOrb and the path end, each shown as a flash
     * 50 slots apart from lastOrb on. With slotCount 400 and lastOrb.slot 150: count 5, 50 points,
     * flashes at slots 150, 200, 250, 300 and 350 with delays 17, 21, 25, 29 and 33.
     */
    public void initBonus() {
        int start = lastOrb.slot;
        int count = (slotCount - start) / 50;
        pendingScore += count * 10;
        bonusSlots = new int[count];
        bonusDelays = new int[count];
        for (int i = 0; i < count; i++) {
            bonusSlots[i] = start + i * 50;
            bonusDelays[i] = i * 4 + 17;
        }
    }

    /**
     * Each delay counts down; while it is 16 to 0 the flash shows frame 17 - delay, frames 1 to
     * 17, and the first visible frame adds a +10 pop. Delays increase along the array, so the last
     * entry finishes last, and its going below zero, or an empty array, moves to the score screen.
     */
    public void updateBonus() {
        drawBackground();
        drawGun(false);
        for (int i = 0; i < bonusSlots.length; i++) {
            if (--bonusDelays[i] < 17 && bonusDelays[i] >= 0) {
                GameUtil.drawFrame(bubbleBombFlashRes, graphics, 65, 64, getSlotX(bonusSlots[i]) - 32,
                        getSlotY(bonusSlots[i]) - 32, 17 - bonusDelays[i]);
                if (bonusDelays[i] == 16) {
                    addFloatingScore(getSlotX(bonusSlots[i]) - 32, getSlotY(bonusSlots[i]) - 32, 10, 5);
                }
            }
        }
        drawFloatingScores();
        drawHud();
        graphics.drawImage(guidImg, pathStartX, pathStartY, Graphics.HCENTER | Graphics.VCENTER);
        if (bonusDelays.length == 0 || bonusDelays[bonusDelays.length - 1] < 0) {
            setState(5);
        }
    }

    /**
     * Costs one life on entry and starts the failure sound.
     */
    public void initGameOver() {
        lives--;
        failTicks = 0;
        gameOverImg = GameUtil.loadImage(7);
        retryImg = GameUtil.loadImage(8);
        GameUtil.stopSounds();
        GameUtil.playSound(3, -1);
    }

    /**
     * Spins the gun 45 degrees per frame and moves every remaining orb 24 slots further per frame,
     * dropping those past the end. Only after a frame finds no orb left does the 40-frame timer
     * run, showing the failure image and, with lives left, the retry image; then it goes to the
     * score screen at zero lives or restarts the same stage.
     */
    public void updateGameOver() {
        drawBackground();
        drawGun(false);
        gunAngle += 45;
        boolean cleared = true;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null) {
                slots[i].slot += cellSize;
                if (slots[i].slot >= slotCount) {
                    slots[i] = null;
                } else {
                    slots[i].draw(graphics);
                }
                cleared = false;
            }
        }
        drawFloatingScores();
        drawHud();
        graphics.drawImage(guidImg, pathStartX, pathStartY, Graphics.HCENTER | Graphics.VCENTER);
        if (cleared) {
            GameUtil.stopSounds();
            if (++failTicks >= 40) {
                if (lives <= 0) {
                    setState(5);
                } else {
                    newStage(stageID, true);
                }
            } else {
                graphics.drawImage(gameOverImg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (lives > 0) {
                    graphics.drawImage(retryImg, screenWidth / 2, screenHeight / 2 + 100,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    // returns the orb that closes the gap left by the removed orbs if both sides have the same color
    public Orb findJoinOrb(Orb[] orbs) {
        // orbs must be sorted by slot: orbs[0].prev is the old neighbor behind the group and the
        // last orb's next the old one ahead. A side without a linked neighbor is searched on the
        // path instead, with findAfter from the orb behind or findBefore from the group's last
        // slot, now empty. The orb returned is always the one ahead of the gap, which updatePull
        // moves back.
        if (orbs[0].prev != null) {
            if (orbs[orbs.length - 1].next != null) {
                if (orbs[0].prev.type == orbs[orbs.length - 1].next.type) {
                    return orbs[orbs.length - 1].next;
                }
                return null;
            }
            Orb after = findAfter(orbs[0].prev);
            if (after == null) {
                System.out.println("\u540e\u8fb9\u6709 \u524d\u8fb9\u6ca1\u6709");
                return null;
            }
            if (orbs[0].prev.type == after.type) {
                return after;
            }
            System.out.println("\u540e\u8fb9\u6709 \u524d\u8fb9\u641c\u7d22\u540e \u4e0d\u4e00\u6837");
            return null;
        }
        if (orbs[orbs.length - 1].next != null) {
            Orb before = findBefore(orbs[orbs.length - 1]);
            if (before == null) {
                return null;
            }
            if (orbs[orbs.length - 1].next.type == before.type) {
                return orbs[orbs.length - 1].next;
            }
            return null;
        }
        return null;
    }

    /**
     * Pulls chainOrb's group back up to pullSteps units this frame; pullSteps starts at 40 and
     * grows by 20 each frame the gap stays open (40, 60, 80, ...). On contact the joined orb is
     * checked for a new run, which re-enters removal at the next chainLevel.
     */
    public void updatePull() {
        if (pullBack(chainOrb, pullSteps)) {
            Orb[] matches = findMatches(chainOrb);
            if (matches == null) {
                playState = 0;
            } else {
                removeOrbs(matches);
            }
        } else {
            pullSteps += 20;
        }
    }

    /**
     * Moves orb and every orb linked ahead of it back one unit per iteration, relinking each time,
     * and returns true as soon as orb gains a prev, meaning it touches the group behind. It
     * returns false when steps run out or orb reaches slot 0.
     */
    public boolean pullBack(Orb orb, int steps) {
        for (int i = 0; i < steps && orb.slot > 0; i++) {
            Orb cur = orb;
            do {
                stepBack(cur);
                cur = cur.next;
            } while (cur != null);
            linkOrbs();
            if (orb.prev != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nearest occupied slot after orb.slot, or null.
     */
    public Orb findAfter(Orb orb) {
        for (int i = orb.slot + 1; i < slotCount; i++) {
            if (slots[i] != null) {
                return slots[i];
            }
        }
        return null;
    }

    /**
     * Searches from orb.slot itself downward, so it would return orb while orb is still in slots;
     * findJoinOrb calls it after that slot was cleared.
     */
    public Orb findBefore(Orb orb) {
        for (int i = orb.slot; i >= 0; i--) {
            if (slots[i] != null) {
                return slots[i];
            }
        }
        return null;
    }

    // the direction from point 1 to point 2 in the gun's degrees: 0 down, 90 left, 180 up, 270 right
    public int angleBetween(int x1, int y1, int x2, int y2) {
        // Works on dx and dy scaled by 100 and picks the quadrant from their signs, using acos of
        // one leg over the hypotenuse. Point 2 below point 1, (0,0) to (0,10): dx 0, dy -10, part
        // = acos(0) + 90 = 180, angle 0, result 0. Point 2 to the right, (0,0) to (10,0): dx -10,
        // dy 0, part = acos(0) = 90, angle 90, result 270.
        int dx = x1 - x2;
        int dy = y1 - y2;
        int absX = Math.abs(dx * 100);
        int absY = Math.abs(dy * 100);
        int dist = FixedMath.isqrt(absX * absX + absY * absY);
        int angle;
        if (dx <= 0) {
            int part;
            if (dy >= 0) {
                part = FixedMath.toInt(FixedMath.acos(FixedMath.div(FixedMath.toFixed(absY, 0L),
                        FixedMath.toFixed(dist, 0L))));
            } else {
                part = FixedMath.toInt(FixedMath.acos(FixedMath.div(FixedMath.toFixed(absX, 0L),
                        FixedMath.toFixed(dist, 0L))));
                part += 90;
            }
            angle = 180 - part;
        } else if (dy >= 0) {
            angle = FixedMath.toInt(FixedMath.acos(FixedMath.div(FixedMath.toFixed(absY, 0L), FixedMath.toFixed(dist, 0L))));
            angle += 180;
        } else {
            angle = FixedMath.toInt(FixedMath.acos(FixedMath.div(FixedMath.toFixed(absX, 0L),
                    FixedMath.toFixed(dist, 0L))));
            angle += 270;
        }
        return (360 - angle) % 360;
    }

    // colors still on the path or among the first six queued; all colors if none
    public boolean[] availableColors() {
        // Falling back to all colors keeps the retry loops in prepareOrbs from running forever on
        // an empty board.
        boolean[] colors = new boolean[6];
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null) {
                colors[slots[i].type - 1] = true;
            }
        }
        int size = bubbleQueue.size();
        for (int i = 0; i < size && i < 6; i++) {
            colors[((Orb) bubbleQueue.elementAt(i)).type - 1] = true;
        }
        for (int i = 0; i < 6; i++) {
            if (colors[i]) {
                return colors;
            }
        }
        for (int i = 0; i < colors.length; i++) {
            colors[i] = true;
        }
        return colors;
    }

    /**
     * Fills whichever of currentOrb and nextOrb is missing, with current taking the waiting next
     * orb first. New orbs are drawn at random until their color is one availableColors allows.
     */
    public void prepareOrbs() {
        boolean[] colors = availableColors();
        if (currentOrb == null) {
            if (nextOrb == null) {
                do {
                    currentOrb = new Orb(GameUtil.random(bubbleTypeCount) + 1, 0);
                } while (!colors[currentOrb.type - 1]);
            } else {
                currentOrb = nextOrb;
                nextOrb = null;
            }
        }
        if (nextOrb == null) {
            do {
                nextOrb = new Orb(GameUtil.random(bubbleTypeCount) + 1, 0);
            } while (!colors[nextOrb.type - 1]);
        }
    }

    /**
     * Called after orbs leave the path: drops a held orb whose color is no longer available, then
     * refills, so a dropped current orb is replaced by the next orb if that one survived.
     */
    public void refreshOrbs() {
        boolean[] colors = availableColors();
        if (currentOrb != null && !colors[currentOrb.type - 1]) {
            currentOrb = null;
        }
        if (nextOrb != null && !colors[nextOrb.type - 1]) {
            nextOrb = null;
        }
        prepareOrbs();
    }

    /**
     * The aim vector is (cos, sin) of gunAngle + 90 in screen coordinates with y down, so gunAngle
     * 0 points down and 90 left, the same convention angleBetween returns. The current orb sits 20
     * pixels out along it, with six dots from 40 to 140 pixels.
     */
    public void drawGun(boolean showAim) {
        if (gunAngle < 0) {
            gunAngle += 360;
        }
        if (gunAngle >= 360) {
            gunAngle %= 360;
        }
        if (showAim && currentOrb != null) {
            currentOrb.y = gunStartPointY + FixedMath.sin(gunAngle + 90) * 20 / FixedMath.SCALE;
            currentOrb.x = gunStartPointX + FixedMath.cos(gunAngle + 90) * 20 / FixedMath.SCALE;
            currentOrb.drawAtPosition(graphics);
            graphics.setColor(0xffff00);
            for (int i = 0; i < 6; i++) {
                int dy = FixedMath.sin(gunAngle + 90) * (40 + i * 20) / FixedMath.SCALE;
                int dx = FixedMath.cos(gunAngle + 90) * (40 + i * 20) / FixedMath.SCALE;
                graphics.drawRect(gunStartPointX + dx, gunStartPointY + dy, 2, 2);
            }
        }
        // Nine dial images cover 0 to 89 degrees in steps of 10. The other quadrants reuse them
        // rotated 90, 180 and 270 degrees.
        if (gunAngle < 90) {
            graphics.drawImage(dialFrames[gunAngle / 10], gunStartPointX, gunStartPointY,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (gunAngle < 180) {
            Image img = dialFrames[(gunAngle - 90) / 10];
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90,
                    gunStartPointX, gunStartPointY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (gunAngle < 270) {
            Image img = dialFrames[(gunAngle - 180) / 10];
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180,
                    gunStartPointX, gunStartPointY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            Image img = dialFrames[(gunAngle - 270) / 10];
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT270,
                    gunStartPointX, gunStartPointY, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The next orb appears as a small color frame over the gun's center.
        if (showAim && nextOrb != null) {
            GameUtil.drawFrame(nextColorRes, graphics, 5, 5, gunStartPointX - 2, gunStartPointY - 2, nextOrb.type - 1);
        }
    }

    // traces the path in the map from the start cell (3) over path cells (2) to the end cell (1)
    public void generateSlots() {
        // If several start cells exist, the last one in row-major order is used.
        int cols = mapData[0].length;
        int rows = mapData.length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (mapData[i][j] == 3) {
                    BubbleGame.pathStartX = j;
                    BubbleGame.pathStartY = i;
                }
            }
        }
        Vector vector = new Vector<>(100, 100);
        int x = BubbleGame.pathStartX;
        int y = BubbleGame.pathStartY;
        // Neighbors are tried in a fixed order: west, northwest, north, northeast, east,
        // southeast, south, southwest, and the first path cell found is taken. A straight step
        // weighs 10 units and a diagonal one 13, and that weight becomes the capacity of the slot
        // stepped into.
        int[] dirX = {-1, -1, 0, 1, 1, 1, 0, -1};
        int[] dirY = {0, -1, -1, -1, 0, 1, 1, 1};
        int[] stepLength = {10, 13, 10, 13, 10, 13, 10, 13};
        boolean tracing = true;
        vector.addElement(new int[]{BubbleGame.pathStartX, BubbleGame.pathStartY, 10});
        while (tracing) {
            for (int dir = 0; dir < 8; dir++) {
                int nx = x + dirX[dir];
                int ny = y + dirY[dir];
                if (nx >= 0 && nx < cols && ny >= 0 && ny < rows) {
                    if (mapData[ny][nx] == 2) {
                        vector.addElement(new int[]{nx, ny, stepLength[dir]});
                        // Visited cells become 12 so the trace never steps back onto them.
                        mapData[ny][nx] = 12;
                        x = nx;
                        y = ny;
                        break;
                    }
                    // An end cell stops the trace only when no path cell came earlier in the
                    // neighbor order.
                    if (mapData[ny][nx] == 1) {
                        pathEndX = nx;
                        pathEndY = ny;
                        tracing = false;
                        break;
                    }
                }
            }
        }
        // Start and end slots get 10 units; slotCount counts the start, every traced path cell and
        // the end.
        vector.addElement(new int[]{pathEndX, pathEndY, 10});
        System.out.println("\u5206\u6790\u5b8c\u6210");
        slotCount = vector.size();
        System.out.println(" size  :  " + slotCount);
        slotX = new int[slotCount];
        slotY = new int[slotCount];
        slotCapacity = new int[slotCount];
        slots = new Orb[slotCount];
        for (int i = 0; i < slotCount; i++) {
            int[] cell = (int[]) vector.elementAt(i);
            slotX[i] = cell[0];
            slotY[i] = cell[1];
            slotCapacity[i] = cell[2];
        }
        vector.removeAllElements();
        // The trace marks the map, so it is dropped; a new stage loads it again.
        mapData = null;
    }

    /**
     * Out-of-range indexes give -1 instead of throwing.
     */
    public static int getSlotX(int index) {
        if (index >= 0 && index < slotCount) {
            return slotX[index];
        }
        return -1;
    }

    public static int getSlotY(int index) {
        if (index >= 0 && index < slotCount) {
            return slotY[index];
        }
        return -1;
    }

    /**
     * Adds the top queued orb at slot 0 only when no orb lies within one spacing, 240 units, of
     * the path start. Scanning the first cellSize slots is enough because every slot spans at
     * least 10 units, so an orb beyond slot 23 is already at least 240 units in.
     */
    public void feedQueue() {
        for (int i = 0; i < cellSize; i++) {
            if (slots[i] != null && pathDistance(slots[i].slot, slots[i].offset, 0, 0) < cellSize * 10) {
                return;
            }
        }
        if (!bubbleQueue.empty()) {
            slots[0] = (Orb) bubbleQueue.pop();
            slots[0].slot = 0;
            slots[0].offset = 0;
            linkOrbs();
        }
        // Challenge mode (mode 1) keeps the queue topped up: while fewer than 100 remain, a run of
        // one or two same-colored orbs is inserted at the bottom, the end popped last.
        if (mode == 1 && bubbleQueue.size() < 100) {
            int type = GameUtil.random(bubbleTypeCount) + 1;
            int count = GameUtil.random(2) + 1;
            for (int i = 0; i < count; i++) {
                bubbleQueue.insertElementAt(new Orb(type, 0), 0);
            }
        }
    }

    // links orbs that touch each other along the path
    public void linkOrbs() {
        // Walks the slots in path order and links each orb to the previous one when their path
        // distance is at most 240 units, so prev and next chains form the groups that pushing,
        // pulling and matching treat as one. On 10-unit slots, orbs at (10,0) and (34,0) are 240
        // apart and linked; at (35,0) they are 250 apart and not. A distance below 240 prints a
        // message but still links.
        Orb prev = null;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null) {
                if (slots[i].slot != i) {
                    System.out.println("\u51fa\u9519!!!!!!!!!!!   i:" + i + "        locat: " + slots[i].slot);
                }
                slots[i].next = null;
                slots[i].prev = null;
                if (prev == null) {
                    prev = slots[i];
                } else {
                    int dist = pathDistance(prev.slot, prev.offset, slots[i].slot, slots[i].offset);
                    if (dist <= cellSize * 10) {
                        if (dist < cellSize * 10) {
                            System.out.println("err           \u5c0f\u4e8e : " + i + "    = " + dist);
                        }
                        prev.next = slots[i];
                        slots[i].prev = prev;
                    }
                    prev = slots[i];
                }
            }
        }
    }

    /**
     * Straight-line pixel distance through FixedMath's fixed-point square root.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        return FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(dx * dx + dy * dy, 0L)));
    }

    /**
     * Each unit step moves orb and every orb linked ahead of it, then relinks, so a pushed group
     * picks up any group it reaches and pushes that too. If any moved orb would step past the last
     * slot, the state goes to 4 and the push stops.
     */
    public void pushForward(Orb orb, int steps) {
        if (orb == null) {
            return;
        }
        for (int i = 0; i < steps; i++) {
            Orb cur = orb;
            do {
                if (cur.slot + 1 >= slotCount) {
                    System.out.println("\u6e38\u620f \u5931\u8d25!!!!!!!!!!!!!!!!!!!!!   type: " + cur.type
                            + " locat : " + cur.slot);
                    setState(4);
                    return;
                }
                stepForward(cur);
                cur = cur.next;
            } while (cur != null);
            linkOrbs();
        }
    }

    /**
     * Pushes the group nearest the path start; groups further along stay put until it reaches
     * them.
     */
    public void pushFromFront(int steps) {
        Orb first = null;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null) {
                first = slots[i];
                break;
            }
        }
        if (first == null) {
            return;
        }
        pushForward(first, steps);
    }

    /**
     * Moves the group nearest the end back one unit per step along prev links until its last orb
     * reaches slot 0; orbs pushed off the start return to the queue through stepBack.
     */
    public void pullFromBack(int steps) {
        Orb last = null;
        for (int i = slotCount - 1; i >= 0; i--) {
            if (slots[i] != null) {
                last = slots[i];
                break;
            }
        }
        if (last == null) {
            return;
        }
        for (int i = 0; i < steps && last.slot > 0; i++) {
            Orb cur = last;
            do {
                stepBack(cur);
                cur = cur.prev;
            } while (cur != null);
            linkOrbs();
        }
    }

    /**
     * Advances one unit; at the slot's capacity the orb moves to offset 0 of the next slot and
     * slots is updated at both indexes, keeping slots[orb.slot] == orb. pushForward checks that a
     * next slot exists first.
     */
    public void stepForward(Orb orb) {
        if (++orb.offset >= slotCapacity[orb.slot]) {
            slots[orb.slot] = null;
            orb.slot++;
            orb.offset = 0;
            slots[orb.slot] = orb;
            orb.advanceFrame();
        }
    }

    // an orb pushed back before the first slot returns to the queue
    public void stepBack(Orb orb) {
        // Backs up one unit; below offset 0 it moves to the last unit of the previous slot. A
        // requeued orb is unlinked from its neighbor ahead, and its slot entry has already been
        // cleared.
        if (--orb.offset < 0) {
            slots[orb.slot] = null;
            if (--orb.slot < 0) {
                orb.slot = 0;
                orb.offset = 0;
                if (orb.next != null) {
                    orb.next.prev = null;
                }
                orb.next = null;
                orb.prev = null;
                bubbleQueue.push(orb);
                return;
            }
            orb.offset = slotCapacity[orb.slot] - 1;
            slots[orb.slot] = orb;
            orb.advanceFrame();
        }
    }

    // result is slot * 100 + offset, or -1 past the end of the path
    public int slotAhead(Orb orb, int count) {
        // Walks forward from the units left in the current slot until more than count spacings are
        // covered, then steps back to the slot holding the target. With 10-unit slots, an orb at
        // slot 5 offset 3 and count 1: dist starts at 7, slots 6 to 29 bring it to 247, index
        // returns to 29 and the offset is 10 - 7 = 3, giving 2903, exactly 240 units ahead.
        int dist = slotCapacity[orb.slot] - orb.offset;
        int index = orb.slot + 1;
        int target = cellSize * 10 * count;
        while (dist <= target) {
            if (index + 1 >= slotCount) {
                return -1;
            }
            dist += slotCapacity[index];
            index++;
        }
        index--;
        return index * 100 + (slotCapacity[index] - (dist - target));
    }

    // result is slot * 100 + offset, or -1 before the start of the path
    public int slotBehind(Orb orb, int count) {
        // Mirrors slotAhead backwards from the orb's offset. An orb at slot 30 offset 3 with
        // 10-unit slots and count 1: dist 3, slots 29 down to 6 bring it to 243, index returns to
        // 6 and the offset is 243 - 240 = 3, giving 603.
        int dist = orb.offset;
        int index = orb.slot - 1;
        int target = cellSize * 10 * count;
        while (dist <= target) {
            if (index - 1 < 0) {
                return -1;
            }
            dist += slotCapacity[index];
            index--;
        }
        index++;
        return index * 100 + (dist - target);
    }

    /**
     * Returns the orbs in slots from the smaller bound up to, but not including, the larger one,
     * in path order, after clamping the range to the path. A range wholly before or after the path
     * gives an empty array.
     */
    public Orb[] orbsBetween(int from, int to) {
        int min = Math.min(from, to);
        int max = Math.max(from, to);
        if (min < 0) {
            min = 0;
        } else if (min >= slotCount) {
            return new Orb[0];
        }
        if (max < 0) {
            return new Orb[0];
        }
        if (max >= slotCount) {
            max = slotCount - 1;
        }
        Vector vector = new Vector<>();
        for (int i = min; i < max; i++) {
            if (slots[i] != null) {
                vector.addElement(slots[i]);
            }
        }
        Orb[] result = new Orb[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            result[i] = (Orb) vector.elementAt(i);
        }
        return result;
    }

    /**
     * Unsigned path units between two positions, in either order: the rest of the earlier slot,
     * the full slots between, and the offset into the later one. From (5, 3) to (29, 3) on 10-unit
     * slots: 7 + 230 + 3 = 240.
     */
    public int pathDistance(int slot1, int offset1, int slot2, int offset2) {
        int dist;
        if (slot1 < slot2) {
            int sum = slotCapacity[slot1] - offset1;
            for (int i = slot1 + 1; i < slot2; i++) {
                sum += slotCapacity[i];
            }
            dist = sum + offset2;
        } else if (slot1 > slot2) {
            int sum = slotCapacity[slot2] - offset2;
            for (int i = slot2 + 1; i < slot1; i++) {
                sum += slotCapacity[i];
            }
            dist = sum + offset1;
        } else {
            dist = Math.abs(offset1 - offset2);
        }
        return dist;
    }

    public void loadMenuRes() {
        menuBg = GameUtil.loadImage(40);
        menuTitleRes = GameUtil.loadImage(41);
        arrowRes = GameUtil.loadImage(45);
        titleFont = new BitmapFont(GameUtil.loadImage(42),
                "\u6e38\u620f\u83dc\u5355\u9009\u62e9\u6311\u6218\u6a21\u5f0f\u8bbe\u5b9a\u6682\u505c\u5206\u6570\u7edf\u8ba1\u6559\u7a0b\u5e2e\u52a9\u5173\u4e8e\u6211\u4eec",
                23, 23);
        titleFont.setAlignX(1);
        titleFont.setAlignY(1);
        menuFont = new BitmapFont(GameUtil.loadImage(43),
                "\u5f00\u59cb\u6e38\u620f\u6311\u6218\u6a21\u5f0f\u8bbe\u5b9a\u6559\u7a0b\u5e2e\u52a9\u5173\u4e8e\u65b0\u7ee7\u7eed\u5206\u8fd4\u56de\u6700\u9ad8\u5f97\u97f3\u4e50\u6548\u662f\u9000\u51fa\u5426\u6682\u505c\u83dc\u5355\u6570\u7edf\u8ba1\u6d88\u9664\u6b21\u8fde\u65f6\u95f4",
                22, 23);
        menuFont.setAlignX(1);
        menuFont.setAlignY(1);
        numberFont = new BitmapFont(GameUtil.loadImage(44), "0123456789", 15, 19);
        numberFont.setAlignX(1);
        numberFont.setAlignY(1);
    }

    /**
     * Moves any undrawn points into score, then saves a new best: mode 0 compares with the record
     * at index 0, mode 1 with the record at stageID * 4.
     */
    public void initScoreStat() {
        score += pendingScore;
        pendingScore = 0;
        menuFont.setSpacing(0);
        if (mode == 0) {
            int best = GameUtil.readScore(GameUtil.scores, 0);
            if (score > best) {
                GameUtil.insertScore(score, GameUtil.scores, 0);
                GameUtil.saveRecords();
            }
        } else {
            int best = GameUtil.readScore(GameUtil.scores, stageID * 4);
            if (score > best) {
                GameUtil.insertScore(score, GameUtil.scores, stageID * 4);
                GameUtil.saveRecords();
            }
        }
    }

    /**
     * prevState tells how the screen was reached: after the bonus (3), FIRE or key -666 starts the
     * next stage; after failure (4), FIRE or key -777 asks GameCanvas for scene 1.
     */
    public void updateScoreStat(int key) {
        graphics.drawImage(menuBg, 0, 0, 0);
        titleFont.drawText(graphics, "\u5206\u6570\u7edf\u8ba1", 116, 29);
        int labelX = 60;
        menuFont.drawText(graphics, "\u5206\u6570", labelX, 80);
        menuFont.drawText(graphics, "\u6b21\u6570", labelX, 120);
        menuFont.drawText(graphics, "\u6d88\u9664", labelX, 160);
        menuFont.drawText(graphics, "\u8fde\u6d88", labelX, 200);
        int valueX = 140;
        numberFont.drawText(graphics, "" + score, valueX, 80);
        numberFont.drawText(graphics, "" + fireCount, valueX, 120);
        numberFont.drawText(graphics, "" + maxRemoved, valueX, 160);
        numberFont.drawText(graphics, "" + comboCount, valueX, 200);
        if (prevState == 3) {
            menuFont.drawText(graphics, "\u7ee7\u7eed", 30, screenHeight - 30);
            if (key == Canvas.FIRE || key == -666) {
                newStage(++stageID, true);
            }
        } else if (prevState == 4) {
            menuFont.drawText(graphics, "\u8fd4\u56de", screenWidth - 46 - 30, screenHeight - 30);
            if (key == Canvas.FIRE || key == -777) {
                GameCanvas.getInstance().setNextScene(1);
            }
        }
    }

    /**
     * Starts with the first item selected and the arrows at its row.
     */
    public void initPauseMenu() {
        pauseIndex = 0;
        cursorY = 100;
        menuFont.setSpacing(6);
    }

    public void setMenuPage(int menuPage) {
        this.menuPage = menuPage;
        switch (this.menuPage) {
            case 1:
                settingsIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * menuPage picks the page: 0 main list, 1 settings, 2 help, 3 exit confirmation.
     */
    public void updatePauseMenu(int key) {
        switch (menuPage) {
            case 0:
                updatePauseMain(key);
                break;
            case 1:
                updateSettings(key);
                break;
            case 2:
                updateHelp(key);
                break;
            case 3:
                updateExitConfirm(key);
                break;
            default:
                break;
        }
    }

    /**
     * Pauses music on every frame it is shown; resuming restarts it through playBgm.
     */
    public void updatePauseMain(int key) {
        GameUtil.pauseMusic();
        graphics.drawImage(menuBg, 0, 0, 0);
        titleFont.drawText(graphics, "\u6682\u505c\u83dc\u5355", 116, 29);
        int itemX = 114;
        int itemY = 100;
        for (int i = 0; i < pauseItems.length; i++) {
            menuFont.drawText(graphics, pauseItems[i], itemX, itemY + 35 * i);
        }
        menuFont.drawText(graphics, "\u8fd4\u56de", screenWidth - 30, screenHeight - 14);
        // The arrows slide 8 pixels per frame toward the selected row: from 100 to 170 they step
        // 108, 116, ..., 164, then 170.
        int targetY = itemY + 35 * pauseIndex;
        int speed = 8;
        if (cursorY > targetY) {
            if (cursorY - targetY > speed) {
                cursorY -= speed;
            } else {
                cursorY -= cursorY - targetY;
            }
        } else if (targetY - cursorY > speed) {
            cursorY += speed;
        } else {
            cursorY += targetY - cursorY;
        }
        GameUtil.drawFrame(arrowRes, graphics, 24, 18, itemX - 60 - 24, cursorY - 9, 1);
        GameUtil.drawFrame(arrowRes, graphics, 24, 18, itemX + 60, cursorY - 9, 0);
        switch (key) {
            // Resuming restores prevState directly rather than through setState, so no init hook
            // runs and the interrupted state continues where it stopped.
            case -777:
                state = prevState;
                prevState = 6;
                playBgm();
                break;
            case -666:
            case Canvas.FIRE:
                switch (pauseIndex) {
                    case 0:
                        state = prevState;
                        prevState = 6;
                        playBgm();
                        break;
                    case 1:
                        setMenuPage(1);
                        break;
                    case 2:
                        setMenuPage(2);
                        break;
                    case 3:
                        setMenuPage(3);
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.UP:
                if (--pauseIndex < 0) {
                    pauseIndex = 0;
                }
                break;
            case Canvas.DOWN:
                if (++pauseIndex >= pauseItems.length) {
                    pauseIndex = pauseItems.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Help page images are loaded one at a time; clearing helpImg makes the next frame load the
     * new page after a collection and a short pause.
     */
    public void updateHelp(int key) {
        if (helpImg == null) {
            System.gc();
            try {
                Thread.sleep(10L);
                Thread.yield();
            } catch (Exception e) {
            }
            helpImg = GameUtil.loadImageFile("" + (94 + helpPage) + ".png");
        }
        graphics.drawImage(helpImg, 0, 0, 0);
        menuFont.drawText(graphics, "\u8fd4\u56de", screenWidth - 30, screenHeight - 14);
        switch (key) {
            case -777:
                helpImg = null;
                helpPage = 0;
                setMenuPage(0);
                break;
            case Canvas.UP:
            case Canvas.LEFT:
                // At the first or last page the image is kept, since the page did not change.
                if (--helpPage < 0) {
                    helpPage = 0;
                    break;
                }
                helpImg = null;
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                if (++helpPage >= 4) {
                    helpPage = 3;
                    break;
                }
                helpImg = null;
                break;
            default:
                break;
        }
    }

    /**
     * Item labels are rebuilt each frame from the current music and sound flags, and FIRE or key
     * -666 flips the selected flag.
     */
    public void updateSettings(int key) {
        String[] items = {"\u97f3\u4e50", "\u97f3\u6548"};
        if (GameUtil.musicOn) {
            items[0] = "\u97f3\u4e50 \u5f00";
        } else {
            items[0] = "\u97f3\u4e50 \u5173";
        }
        if (GameUtil.soundOn) {
            items[1] = "\u97f3\u6548 \u5f00";
        } else {
            items[1] = "\u97f3\u6548 \u5173";
        }
        graphics.drawImage(menuBg, 0, 0, 0);
        titleFont.drawText(graphics, "\u6e38\u620f\u8bbe\u5b9a", 116, 29);
        int itemX = 114;
        int itemY = 130;
        for (int i = 0; i < items.length; i++) {
            menuFont.drawText(graphics, items[i], itemX, itemY + 35 * i);
        }
        menuFont.drawText(graphics, "\u8fd4\u56de", screenWidth - 30, screenHeight - 14);
        int targetY = itemY + 35 * settingsIndex;
        int speed = 8;
        if (cursorY > targetY) {
            if (cursorY - targetY > speed) {
                cursorY -= speed;
            } else {
                cursorY -= cursorY - targetY;
            }
        } else if (targetY - cursorY > speed) {
            cursorY += speed;
        } else {
            cursorY += targetY - cursorY;
        }
        GameUtil.drawFrame(arrowRes, graphics, 24, 18, itemX - 60 - 24, cursorY - 9, 1);
        GameUtil.drawFrame(arrowRes, graphics, 24, 18, itemX + 60, cursorY - 9, 0);
        switch (key) {
            case -777:
                setMenuPage(0);
                break;
            case -666:
            case Canvas.FIRE:
                switch (settingsIndex) {
                    case 0:
                        GameUtil.musicOn = !GameUtil.musicOn;
                        return;
                    case 1:
                        GameUtil.soundOn = !GameUtil.soundOn;
                        return;
                    default:
                        return;
                }
            case Canvas.UP:
                if (--settingsIndex < 0) {
                    settingsIndex = 0;
                }
                break;
            case Canvas.DOWN:
                if (++settingsIndex >= items.length) {
                    settingsIndex = items.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key -777 leaves to scene 1 through GameCanvas; key -666 goes back to the pause list.
     */
    public void updateExitConfirm(int key) {
        graphics.drawImage(menuBg, 0, 0, 0);
        titleFont.drawText(graphics, "\u6682\u505c\u83dc\u5355", 116, 29);
        menuFont.drawText(graphics, "\u662f\u5426\u8fd4\u56de\u83dc\u5355", 114, 142);
        menuFont.drawText(graphics, "\u5426", 16, screenHeight - 16);
        menuFont.drawText(graphics, "\u662f", screenWidth - 16, screenHeight - 16);
        switch (key) {
            case -777:
                GameCanvas.getInstance().setNextScene(1);
                break;
            case -666:
                setMenuPage(0);
                break;
            default:
                break;
        }
    }

    /**
     * Picks one of three music tracks by stageID % 3.
     */
    public void playBgm() {
        if (stageID % 3 == 0) {
            GameUtil.playMusic(1, -1);
        } else if (stageID % 3 == 1) {
            GameUtil.playMusic(2, -1);
        } else {
            GameUtil.playMusic(3, -1);
        }
    }

    public void onHide() {
    }

    /**
     * Clears the static instance and path arrays, which would otherwise outlive this screen, then
     * releases GameUtil's resources.
     */
    public void release() {
        instance = null;
        slotX = null;
        slotY = null;
        slotCapacity = null;
        slots = null;
        GameUtil.release();
    }

    /**
     * A press or drag records the point and clears any release point; onPointerReleased does the
     * reverse.
     */
    public void onPointerPressed(int x, int y) {
        this.pressX = x;
        this.pressY = y;
        releaseX = -1;
        releaseY = -1;
    }

    public void onPointerReleased(int x, int y) {
        pressX = -1;
        pressY = -1;
        this.releaseX = x;
        this.releaseY = y;
    }

    public void onPointerDragged(int x, int y) {
        this.pressX = x;
        this.pressY = y;
        releaseX = -1;
        releaseY = -1;
    }

    public void onKeyReleased(int key) {
    }

    public void onKeyPressed(int key) {
    }
}
