/*
 * Drives the menu as a player would, each test in a fresh MIDlet with an emptied record store.
 * Most tests take over the frame loop through menu(), then press keys and check the menu scene's
 * state fields, the music player and what the host was asked.
 */
package exterior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.qrj.tool.GameUtil;

/**
 * Emulator builds each test object inside the MIDlet's class loader, so the game's statics here
 * are the running game's.
 */
@RunWith(Emulator.class)
public class MenuTest extends Phone {

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        boolean splash = false;
        // Polls every 10 ms so the splash, which lasts 40 frames, is seen before the menu replaces
        // it.
        while (!(scene() instanceof MenuScene) && System.currentTimeMillis() < end) {
            splash |= scene() instanceof SplashScene;
            Thread.sleep(10);
        }
        assertTrue(splash);
        MenuScene menu = (MenuScene) scene();
        int painted = menu.frameCount;
        // This test never takes over, so more than 5 frames in 10 frame times shows the MIDlet's
        // own loop still paints.
        Thread.sleep(10 * MainMIDlet.FRAME_TIME);
        assertEquals(0, menu.state);
        assertTrue(menu.frameCount > painted + 5);
    }

    @Test
    public void mainMenuMovesAndStopsAtBothEndsAndOpensTheChoice() throws Exception {
        MenuScene menu = menu();
        press(UP);
        assertEquals(0, menu.menuIndex);
        // Eight DOWNs from 0 stop at 6, so the index never passes the last item.
        press(DOWN, 8);
        assertEquals(6, menu.menuIndex);
        press(UP, 3);
        press(FIRE);
        assertEquals(1, menu.state);
        press(RIGHT_SOFT);
        // RIGHT_SOFT leaves help for state 0, and LEFT_SOFT on the main menu opens the selected
        // item again, so the state is 1 once more.
        press(LEFT_SOFT);
        assertEquals(1, menu.state);
    }

    @Test
    public void settingsSwitchMusicAndSound() throws Exception {
        MenuScene menu = menu();
        press(DOWN, 2);
        press(FIRE);
        assertEquals(3, menu.state);
        Player music = music();
        assertEquals(Player.STARTED, music.getState());
        press(FIRE);
        assertFalse(GameUtil.musicOn);
        // Switching music off closes the player and clears the field, so switching it on builds a
        // new one, read again below.
        assertEquals(Player.CLOSED, music.getState());
        assertNull(music());
        press(FIRE);
        assertTrue(GameUtil.musicOn);
        assertEquals(Player.STARTED, music().getState());
        press(DOWN);
        // The next item down toggles sound only; music stays on.
        press(FIRE);
        assertFalse(GameUtil.soundOn);
        assertTrue(GameUtil.musicOn);
        press(RIGHT_SOFT);
        assertEquals(0, menu.state);
    }

    @Test
    public void helpTurnsItsFourPagesAndReturns() throws Exception {
        MenuScene menu = menu();
        press(DOWN, 3);
        press(FIRE);
        assertEquals(1, menu.state);
        press(UP);
        assertEquals(0, menu.pageIndex);
        // Five RIGHTs stop at page 3, the last of four; DOWN below also turns forward.
        press(RIGHT, 5);
        assertEquals(3, menu.pageIndex);
        press(LEFT);
        assertEquals(2, menu.pageIndex);
        press(DOWN);
        assertEquals(3, menu.pageIndex);
        press(RIGHT_SOFT);
        assertEquals(0, menu.state);
        assertEquals(0, menu.pageIndex);
    }

    @Test
    public void aboutShowsAndFireReturns() throws Exception {
        MenuScene menu = menu();
        press(DOWN, 4);
        press(FIRE);
        assertEquals(4, menu.state);
        assertEquals(9, menu.aboutLines.length);
        press(FIRE);
        assertEquals(0, menu.state);
    }

    @Test
    public void moreAppsHandsTheChannelToTheHost() throws Exception {
        MenuScene menu = menu();
        press(DOWN, 5);
        press(FIRE);
        // With closeFirst false the host takes the jad's channel URL at once and the menu stays
        // open.
        assertEquals("http://localhost/", Emulator.requestedUrl);
        assertEquals(0, menu.state);
        Emulator.closeFirst = true;
        press(FIRE);
        assertEquals(8, menu.state);
        press(RIGHT_SOFT);
        assertEquals(0, menu.state);
        // Item 5 is still selected, so FIRE asks again; the left soft key then quits.
        press(FIRE);
        press(LEFT_SOFT);
        assertTrue(Emulator.running());
        // The MIDlet still runs until the next frame is painted.
        frames(1);
        assertFalse(Emulator.running());
    }

    @Test
    public void exitConfirmsThenVisitsTheChannelAndQuits() throws Exception {
        MenuScene menu = menu();
        press(DOWN, 6);
        press(FIRE);
        assertEquals(9, menu.state);
        // The left soft key answers no to the exit question.
        press(LEFT_SOFT);
        assertEquals(0, menu.state);
        press(FIRE);
        press(RIGHT_SOFT);
        // Answering yes closes the music before the notice is shown.
        assertNull(music());
        press(LEFT_SOFT);
        frames(1);
        assertFalse(Emulator.running());
        assertEquals("http://localhost/", Emulator.requestedUrl);
    }

    @Test
    public void exitNoticeQuitsOnTheRightSoftKey() throws Exception {
        menu();
        press(DOWN, 6);
        press(FIRE);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        frames(1);
        assertFalse(Emulator.running());
        // newRun resets requestedUrl, so null shows the host was never asked.
        assertNull(Emulator.requestedUrl);
    }

    @Test
    public void hidingPausesUntilFireOrATap() throws Exception {
        MenuScene menu = menu();
        Player music = music();
        hide();
        // Hiding stops the music, leaving the player prefetched rather than closed.
        assertEquals(Player.PREFETCHED, music.getState());
        show();
        int painted = menu.frameCount;
        frames(3);
        assertEquals(painted, menu.frameCount);
        press(FIRE);
        assertEquals(Player.STARTED, music.getState());
        frames(1);
        // The frame that takes FIRE only ends the pause, without opening a menu item; the next
        // frame is the first counted.
        assertEquals(painted + 1, menu.frameCount);
        assertEquals(0, menu.state);
        hide();
        show();
        // A tap at the screen centre ends the pause too, again one frame before counting resumes.
        Emulator.tap(120, 160);
        frames(2);
        assertEquals(painted + 2, menu.frameCount);
    }

    @Test
    public void keysMapToActionsAndASecondQuickPressIsADoubleTap() throws Exception {
        menu();
        GameCanvas canvas = GameCanvas.getInstance();
        // The soft keys' two codes each map to -666 or -777, arrows to game actions, while 48 and
        // 35 keep their codes.
        int[] keys = {-6, 21, -7, -22, UP, FIRE, KEY_0, 35};
        int[] mapped = {-666, -666, -777, -777, Canvas.UP, Canvas.FIRE, 48, 35};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(mapped[i], canvas.mapKey(keys[i]));
        }
        press(RIGHT);
        press(RIGHT);
        assertEquals(Canvas.RIGHT, GameCanvas.previousKey);
        frames(1);
        assertEquals(0, GameCanvas.previousKey);
        press(RIGHT);
        assertEquals(0, GameCanvas.previousKey);
    }
}
