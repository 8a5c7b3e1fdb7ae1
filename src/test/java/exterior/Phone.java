package exterior;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import com.qrj.tool.GameUtil;

import game.BubbleGame;

/**
 * What a player does with the phone: keys pressed and frames painted, as the host and the
 * MIDlet's frame loop do. Loaded with the game by the MIDlet's class loader.
 */
public class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int KEY_0 = 48;

    /** Ends the MIDlet's frame loop; from here on the test paints each frame as the loop did. */
    public static void takeOver() throws InterruptedException {
        MainMIDlet.instance.running = false;
        Thread.sleep(3 * MainMIDlet.FRAME_TIME);
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.repaintNow();
        }
    }

    /** Presses and releases a key, then paints the frame that takes it. */
    public static void press(int key) {
        Emulator.key(key, true);
        Emulator.key(key, false);
        frames(1);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for the given frames; the frame of its release still sees it held. */
    public static void hold(int key, int count) {
        Emulator.key(key, true);
        frames(count - 1);
        Emulator.key(key, false);
        frames(1);
    }

    /** A field that the game keeps to itself, of an object or, given a class, a static one. */
    public static Object field(Object target, String name) throws Exception {
        boolean isStatic = target instanceof Class;
        Field field = (isStatic ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(isStatic ? null : target);
    }

    public static GameScreen scene() throws Exception {
        return (GameScreen) field(GameCanvas.getInstance(), "scene");
    }

    /** Takes over the frames and paints past the splash to the main menu. */
    public static MenuScene menu() throws Exception {
        takeOver();
        while (!(scene() instanceof MenuScene)) {
            frames(1);
        }
        return (MenuScene) scene();
    }

    /** Paints frames until the play scene is in the state, at most ten seconds. */
    public static BubbleGame until(int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(scene() instanceof BubbleGame && ((BubbleGame) scene()).state == state)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the play scene did not reach state " + state);
            }
            frames(1);
        }
        return BubbleGame.instance;
    }

    public static Player music() throws Exception {
        return (Player) field(GameUtil.class, "music");
    }

    /** Puts another screen in front of the canvas, as a call does, and waits for the pause. */
    public static void hide() throws Exception {
        Display display = Display.getDisplay(MainMIDlet.instance);
        display.setCurrent(new Form(""));
        while (!GameCanvas.getInstance().paused) {
            Thread.sleep(10);
        }
        // hideNotify goes on after it sets paused; a call queued behind it runs once it returns
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        while (!done[0]) {
            Thread.sleep(10);
        }
    }

    /** Brings the canvas back. */
    public static void show() throws Exception {
        Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.getInstance());
        while (MainMIDlet.hidden) {
            Thread.sleep(10);
        }
    }
}
