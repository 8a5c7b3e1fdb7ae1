/*
 * Drives the front-end pages as a state machine drawn into the shared back buffer once per frame
 * and counted in frameCount. The main, mode and settings pages share the images and bitmap fonts
 * that loadImages reads once, and slide an arrow cursor toward the selected row a few pixels each
 * frame. A choice either moves to another state, sets BubbleGame.mode and stageID and asks
 * GameCanvas for scene 2, or asks for scene 3 to quit. The sentinels -666 and -777 are the left
 * and right soft keys produced by GameCanvas.mapKey.
 */
package exterior;

import com.qrj.tool.BitmapFont;
import com.qrj.tool.GameUtil;
import game.BubbleGame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu scene: main menu, mode/challenge/settings/about/help pages, and exit prompts.
 *
 * <p>Each state's draw method also handles that state's input; {@link #update(int, int)}
 * dispatches by state.
 */
public class MenuScene extends GameScreen {
    public int state;
    /**
     * Read by start, so code that sets it before the scene is created picks the first page shown;
     * its default of 0 is the main menu.
     */
    public static int initialState;
    public int frameCount;
    Image background;
    Image buttonImage;
    Image cursorImage;
    BitmapFont titleFont;
    BitmapFont itemFont;
    BitmapFont numberFont;
    /**
     * Ten scores read at a four-byte stride from the saved record. Index 0 is shown on the normal
     * mode page, and indexes 1 to 9 go with the nine challenge levels.
     */
    int[] highScores = new int[10];
    public String[] menuItems = {"\u5f00\u59cb\u6e38\u620f", "\u6311\u6218\u6a21\u5f0f", "\u6e38\u620f\u8bbe\u5b9a",
            "\u6559\u7a0b\u5e2e\u52a9", "\u5173  \u4e8e", "\u66f4\u591a\u5e94\u7528", "\u9000\u51fa\u6e38\u620f"};
    int menuIndex;
    /**
     * The y where the arrows are drawn now, eased toward the selected row instead of jumping
     * there.
     */
    int cursorY;
    int modeIndex = 0;
    /**
     * Nine challenge-level previews, and levelIndex wraps around them.
     */
    Image[] levelImages = new Image[9];
    int levelIndex;
    Image pageImage;
    int pageIndex;
    public String[] aboutLines;
    int settingsIndex;
    /**
     * 0 shows the exit confirmation and 1 shows the exit notice.
     */
    int dialogStep;
    /**
     * Pointer state kept by the pointer callbacks, where -1 means none.
     */
    int pressedX = -1;
    int pressedY = -1;
    int releasedX = -1;
    int releasedY = -1;

    /**
     * Opens the page chosen by initialState and starts the menu track.
     */
    @Override
    public void start() {
        setState(initialState);
        playBgm();
    }

    /** Switches to a state and prepares what it needs. */
    public void setState(int newState) {
        // Every state change drops the GameUtil cache. States 5, 8 and 9, and the return from
        // state 4, assign state directly and skip this, so nothing is reloaded for them.
        GameUtil.clearCache();

        this.state = newState;
        switch (this.state) {
        case 0:
            loadImages();
            break;

        case 3:
            settingsIndex = 0;
            break;

        case 4:
            loadAboutText();
            break;

        case 6:
            resetCursor();
            break;

        case 7:
            loadLevelImages();
            break;
        default:
            break;
        }
    }

    @Override
    public void update(int code, int action) {
        // 0 main menu, 1 help, 2 empty, 3 settings, 4 about, 5/9 exit prompt,
        // 6 mode menu, 7 challenge menu, 8 game channel prompt
        switch (state) {
        case 0:
            drawMainMenu(action);
            break;
        case 1:
            drawHelpPages(action);
            break;
        case 2:
            drawEmpty(action);
            break;
        case 3:
            drawSettings(action);
            break;
        case 4:
            drawAbout(action);
            break;
        case 5:
            drawExitPrompt(action);
            break;
        case 6:
            drawModeMenu(action);
            break;
        case 7:
            drawChallengeMenu(action);
            break;
        case 8:
            drawGameChannelPrompt(action);
            break;
        case 9:
            drawExitPrompt(action);
            break;
        default:
            break;
        }
        frameCount++;
    }

    /**
     * The null check on background loads assets and scores only on the first visit; later visits
     * just place the cursor on the current row so it does not slide in.
     */
    public void loadImages() {
        if (background == null) {
            background = GameUtil.loadImage(40);
            buttonImage = GameUtil.loadImage(41);
            cursorImage = GameUtil.loadImage(45);

            // Each BitmapFont pairs a glyph image with the string of characters it holds and a
            // cell size, here 23 by 23, and all three fonts are aligned with 1 on both axes.
            titleFont = new BitmapFont(GameUtil.loadImage(42),
                    "\u6e38\u620f\u83dc\u5355\u9009\u62e9\u6311\u6218\u6a21\u5f0f\u8bbe\u5b9a\u6682\u505c\u5206\u6570\u7edf\u8ba1\u6559\u7a0b\u5e2e\u52a9\u5173\u4e8e\u6211\u4eec",
                    23, 23);
            titleFont.setAlignX(1);
            titleFont.setAlignY(1);

            itemFont = new BitmapFont(GameUtil.loadImage(43),
                    "\u5f00\u59cb\u6e38\u620f\u6311\u6218\u6a21\u5f0f\u8bbe\u5b9a\u6559\u7a0b\u5e2e\u52a9\u5173\u4e8e\u65b0\u7ee7\u7eed\u5206\u8fd4\u56de\u6700\u9ad8\u5f97\u97f3\u4e50\u6548\u662f\u9000\u51fa\u5426\u6682\u505c\u83dc\u5355\u6570\u7edf\u8ba1\u6d88\u9664\u6b21\u8fde\u65f6\u95f4\u66f4\u591a\u5e94\u7528",
                    22, 23);
            itemFont.setAlignX(1);
            itemFont.setAlignY(1);

            numberFont = new BitmapFont(GameUtil.loadImage(44), "0123456789", 15, 19);
            numberFont.setAlignX(1);
            numberFont.setAlignY(1);

            // The record must be loaded before readScore, so GameUtil.scores holds saved data;
            // scores are read at offsets 0, 4, up to 36.
            GameUtil.loadRecord();

            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = GameUtil.readScore(GameUtil.scores, i * 4);
            }
        }

        // This matches drawMainMenu's layout, where rows start at 75 and are 30 apart.
        cursorY = 75 + 30 * menuIndex;
    }

    public void drawMainMenu(int code) {
        graphics.drawImage(background, 0, 0, 0);

        titleFont.drawText(graphics, "\u6e38\u620f\u83dc\u5355", 116, 29);

        int itemX = 114;
        int itemY = 75;
        for (int i = 0; i < menuItems.length; i++) {
            itemFont.drawText(graphics, menuItems[i], itemX, itemY + 30 * i);
        }

        // The cursor moves up to 8 pixels toward the target. For example, from 75 to row 2 (target
        // 135) it passes 83, 91 and so on to 131, then closes the last 4 and stops on 135 after
        // eight frames.
        int targetCursorY = itemY + 30 * menuIndex;
        int speed = 8;
        if (cursorY > targetCursorY) {
            int delta = cursorY - targetCursorY;
            cursorY = (delta > speed) ? cursorY - speed : cursorY - delta;
        } else {
            int delta = targetCursorY - cursorY;
            cursorY = (delta > speed) ? cursorY + speed : cursorY + delta;
        }

        int cursorW = 24;
        int cursorH = 18;
        // The two 24 by 18 arrows flank the item text, frame 1 on the left and frame 0 on the
        // right, and are centred on cursorY by the -9.
        GameUtil.drawFrame(cursorImage, graphics, cursorW, cursorH, itemX - 60 - cursorW, cursorY - 9, 1);
        GameUtil.drawFrame(cursorImage, graphics, cursorW, cursorH, itemX + 60, cursorY - 9, 0);

        // Input is handled after drawing, so a state change shows from the next frame.
        switch (code) {
        case Canvas.UP:
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 0;
            }
            break;
        case Canvas.DOWN:
            menuIndex++;
            if (menuIndex >= menuItems.length) {
                menuIndex = menuItems.length - 1;
            }
            break;
        // The left soft key confirms, just like FIRE.
        case -666:
        case Canvas.FIRE:
            switch (menuIndex) {
            case 0:
                setState(6);
                break;
            case 1:
                setState(7);
                break;
            case 2:
                setState(3);
                break;
            case 3:
                setState(1);
                break;
            case 4:
                setState(4);
                break;
            case 5:
                // The prompt appears only if requestGameChannel returns true.
                if (MainMIDlet.requestGameChannel()) {
                    state = 8;
                }
                break;
            case 6:
                state = 9;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    public void resetCursor() {
        // Row 0 of the mode page is at 100, so the arrows start there instead of sliding over from
        // the main menu row.
        cursorY = 100;
    }

    public void drawModeMenu(int code) {
        graphics.drawImage(background, 0, 0, 0);

        titleFont.drawText(graphics, "\u6e38\u620f\u9009\u62e9", 116, 29);

        String[] modeItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f"};

        int itemX = 114;
        int itemY = 100;
        for (int i = 0; i < modeItems.length; i++) {
            itemFont.drawText(graphics, modeItems[i], itemX, itemY + 35 * i);
        }

        int targetCursorY = itemY + 35 * modeIndex;
        int speed = 8;
        if (cursorY > targetCursorY) {
            int delta = cursorY - targetCursorY;
            cursorY = (delta > speed) ? cursorY - speed : cursorY - delta;
        } else {
            int delta = targetCursorY - cursorY;
            cursorY = (delta > speed) ? cursorY + speed : cursorY + delta;
        }

        int cursorW = 24;
        int cursorH = 18;
        GameUtil.drawFrame(cursorImage, graphics, cursorW, cursorH, itemX - 60 - cursorW, cursorY - 9, 1);
        GameUtil.drawFrame(cursorImage, graphics, cursorW, cursorH, itemX + 60, cursorY - 9, 0);

        // The best normal-mode score is highScores[0].
        itemFont.drawText(graphics, "\u6700\u9ad8\u5f97\u5206", itemX, itemY + 100);
        numberFont.drawText(graphics, "" + highScores[0], itemX, itemY + 130);
        itemFont.drawText(graphics, "\u8fd4\u56de", screenWidth - 30, screenHeight - 14);

        switch (code) {
        case -777:
            setState(0);
            break;
        case -666:
        case Canvas.FIRE:
            // mode 0 is the normal game, 1 the challenge mode
            switch (modeIndex) {
            case 0:
                BubbleGame.mode = 0;
                BubbleGame.stageID = 1;
                GameCanvas.getInstance().setNextScene(2);
                break;
            case 1:
                BubbleGame.mode = 0;
                // the saved level is stored at offset 40 of the record
                int savedLevel = GameUtil.readScore(GameUtil.scores, 40);
                if (savedLevel <= 0) {
                    savedLevel = 1;
                }
                BubbleGame.stageID = savedLevel;
                GameCanvas.getInstance().setNextScene(2);
                break;
            default:
                break;
            }
            break;
        case Canvas.UP:
            modeIndex--;
            if (modeIndex < 0) {
                modeIndex = 0;
            }
            break;
        case Canvas.DOWN:
            modeIndex++;
            if (modeIndex >= modeItems.length) {
                modeIndex = modeItems.length - 1;
            }
            break;
        default:
            break;
        }
    }

    public void drawChallengeMenu(int code) {
        graphics.drawImage(background, 0, 0, 0);

        titleFont.drawText(graphics, "\u6311\u6218\u6a21\u5f0f", 116, 29);

        int centerX = 114;
        graphics.drawImage(levelImages[levelIndex], centerX, 70, Graphics.HCENTER | Graphics.TOP);

        int w = 24;
        int h = 18;
        int baseY = cursorY;
        // These arrows are drawn 40 below cursorY, which is not eased on this page, with frames 0
        // and 1 swapped compared with the other pages.
        GameUtil.drawFrame(cursorImage, graphics, w, h, centerX - 60 - w, baseY + 40, 0);
        GameUtil.drawFrame(cursorImage, graphics, w, h, centerX + 80, baseY + 40, 1);

        itemFont.drawText(graphics, "\u6700\u9ad8\u5f97\u5206", centerX, 220);
        // The offset of one skips the normal-mode score at index 0.
        numberFont.drawText(graphics, "" + highScores[levelIndex + 1], centerX, 250);
        itemFont.drawText(graphics, "\u8fd4\u56de", screenWidth - 30, screenHeight - 14);

        switch (code) {
        case -777:
            setState(0);
            break;
        case -666:
        case Canvas.FIRE:
            BubbleGame.mode = 1;
            BubbleGame.stageID = levelIndex + 1;
            GameCanvas.getInstance().setNextScene(2);
            break;
        case Canvas.LEFT:
            // Selection wraps: LEFT from 0 goes to 8, and RIGHT from 8 goes to 0.
            levelIndex--;
            if (levelIndex < 0) {
                levelIndex = levelImages.length - 1;
            }
            break;
        case Canvas.RIGHT:
            levelIndex++;
            if (levelIndex >= levelImages.length) {
                levelIndex = 0;
            }
            break;
        default:
            break;
        }
    }

    public void drawHelpPages(int code) {
        // Integer addition comes before concatenation, so page 2 loads "96.png". Setting pageImage
        // to null forces a reload of the new page on the next frame.
        if (pageImage == null) {
            pageImage = GameUtil.loadImageFile(94 + pageIndex + ".png");
        }

        graphics.drawImage(pageImage, 0, 0, 0);
        itemFont.drawText(graphics, "\u8fd4\u56de", screenWidth - 30, screenHeight - 14);

        switch (code) {
        case -777:
            pageImage = null;
            pageIndex = 0;
            setState(0);
            break;
        case Canvas.UP:
        case Canvas.LEFT:
            pageIndex--;
            // The index is clamped to 0 to 3, and the image is dropped only when the index
            // actually changed, so pressing at an end does not reload the page.
            if (pageIndex < 0) {
                pageIndex = 0;
            } else {
                pageImage = null;
            }
            break;
        case Canvas.RIGHT:
        case Canvas.DOWN:
            pageIndex++;
            if (pageIndex >= 4) {
                pageIndex = 3;
            } else {
                pageImage = null;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Loads resource ids 50 to 58, in level order.
     */
    public void loadLevelImages() {
        for (int i = 0; i < levelImages.length; i++) {
            levelImages[i] = GameUtil.loadImage(50 + i);
        }
    }

    public void loadAboutText() {
        String[] lines = new String[9];
        lines[0] = "\u793a\u4f8b\u6e38\u620f";
        lines[1] = "   \u5de5\u4f5c\u5ba4";
        lines[2] = "000-00000000";
        lines[3] = "support@studio.example";
        lines[4] = "\u793a\u4f8b\u6e38\u620f";
        lines[5] = "\u5de5\u4f5c\u5ba4\u4e3a\u300a";
        lines[6] = "\u770b\u8fd9\u91cc\u770b\u90a3\u91cc!\u5c04";
        lines[7] = "\u54ea\u91cc\u300b\u7684\u8f6f\u4ef6\u8457\u4f5c";
        lines[8] = "\u6743\u4eba";
        aboutLines = lines;
    }

    public void drawAbout(int code) {
        if (aboutLines == null) {
            loadAboutText();
        }

        // The about page uses the system font instead of the bitmap fonts.
        clearWithColor(0);

        graphics.setColor(0xffff00);
        graphics.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);

        graphics.setColor(0xffffff);
        for (int i = 0; i < aboutLines.length; i++) {
            graphics.drawString(aboutLines[i], screenWidth / 2, 10 + i * 30, Graphics.TOP | Graphics.HCENTER);
        }

        switch (code) {
        case -777:
        case Canvas.FIRE:
            // Both FIRE and the right soft key return to the main menu.
            state = 0;
            break;
        default:
            break;
        }
    }

    public void drawSettings(int code) {
        // The labels are rebuilt every frame from the GameUtil flags, so a toggle shows on the
        // very next frame.
        String[] settingsItems = {"\u97f3\u4e50", "\u97f3\u6548"};
        if (GameUtil.musicOn) {
            settingsItems[0] = "\u97f3\u4e50 \u5f00";
        } else {
            settingsItems[0] = "\u97f3\u4e50 \u5173";
        }
        if (GameUtil.soundOn) {
            settingsItems[1] = "\u97f3\u6548 \u5f00";
        } else {
            settingsItems[1] = "\u97f3\u6548 \u5173";
        }

        graphics.drawImage(background, 0, 0, 0);

        titleFont.drawText(graphics, "\u6e38\u620f\u8bbe\u5b9a", 116, 29);

        int itemX = 114;
        // The rows sit at 130 and 165. setState(3) resets settingsIndex but not cursorY, so the
        // arrows slide in from where the main menu left them.
        int itemY = 130;
        for (int i = 0; i < settingsItems.length; i++) {
            itemFont.drawText(graphics, settingsItems[i], itemX, itemY + 35 * i);
        }

        itemFont.drawText(graphics, "\u8fd4\u56de", screenWidth - 30, screenHeight - 14);

        int targetCursorY = itemY + 35 * settingsIndex;
        int speed = 8;
        if (cursorY > targetCursorY) {
            int delta = cursorY - targetCursorY;
            cursorY = (delta > speed) ? cursorY - speed : cursorY - delta;
        } else {
            int delta = targetCursorY - cursorY;
            cursorY = (delta > speed) ? cursorY + speed : cursorY + delta;
        }

        int cw = 24;
        int ch = 18;
        GameUtil.drawFrame(cursorImage, graphics, cw, ch, itemX - 60 - cw, cursorY - 9, 1);
        GameUtil.drawFrame(cursorImage, graphics, cw, ch, itemX + 60, cursorY - 9, 0);

        switch (code) {
        case -777:
            setState(0);
            break;
        case -666:
        case Canvas.FIRE:
            switch (settingsIndex) {
            case 0:
                GameUtil.musicOn = !GameUtil.musicOn;
                // All playback is stopped before playBgm starts the menu track again, after the
                // flag has flipped.
                GameUtil.stopAll();
                playBgm();
                break;
            case 1:
                GameUtil.soundOn = !GameUtil.soundOn;
                break;
            default:
                break;
            }
            break;
        case Canvas.UP:
            settingsIndex--;
            if (settingsIndex < 0) {
                settingsIndex = 0;
            }
            break;
        case Canvas.DOWN:
            settingsIndex++;
            if (settingsIndex >= settingsItems.length) {
                settingsIndex = settingsItems.length - 1;
            }
            break;
        default:
            break;
        }
    }

    public void drawEmpty(int code) {
    }

    /**
     * The left soft key asks GameCanvas to quit through scene 3, and the right soft key goes back
     * to the main menu. The two answer labels are drawn in the bottom corners over those keys.
     */
    public void drawGameChannelPrompt(int code) {
        Graphics g = graphics;
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;

        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);

        g.drawString("\u8bbf\u95ee\u6e38\u620f\u9891\u9053", w / 2, h / 2 - 2,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("\u8bf7\u5148\u9000\u51fa\u6e38\u620f", w / 2, h / 2 + 2,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u662f", 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u5426", w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);

        switch (code) {
        case -777:
            state = 0;
            break;
        case -666:
            GameCanvas.getInstance().setNextScene(3);
            break;
        default:
            break;
        }
    }

    public void drawExitPrompt(int code) {
        // This is a two-step exit. At step 0, the right soft key stops sound and moves to step 1,
        // and the left soft key returns to the menu. At step 1, either soft key quits, and the
        // left one also calls requestGameChannel.
        if (dialogStep == 0) {
            DialogPainter.drawExitConfirm(graphics);
            switch (code) {
            case -777:
                GameUtil.stopAll();
                dialogStep = 1;
                break;
            case -666:
                state = 0;
                break;
            default:
                break;
            }
        } else {
            DialogPainter.drawExitNotice(graphics);
            switch (code) {
            case -777:
                GameCanvas.getInstance().setNextScene(3);
                break;
            case -666:
                GameCanvas.getInstance().setNextScene(3);
                MainMIDlet.requestGameChannel();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void playBgm() {
        GameUtil.playMusic(0, -1);
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onPointerPressed(int x, int y) {
        // Pressing or dragging records the position and clears the release; a release does the
        // opposite.
        pressedX = x;
        pressedY = y;
        releasedX = -1;
        releasedY = -1;
    }

    @Override
    public void onPointerReleased(int x, int y) {
        pressedX = -1;
        pressedY = -1;
        releasedX = x;
        releasedY = y;
    }

    @Override
    public void onPointerDragged(int x, int y) {
        pressedX = x;
        pressedY = y;
        releasedX = -1;
        releasedY = -1;
    }

    @Override
    public void release() {
        // GameCanvas calls this when it switches away from this scene.
        GameUtil.release();
    }
}
