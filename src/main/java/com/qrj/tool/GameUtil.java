package com.qrj.tool;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Images, the saved record, music and sounds, shared by the scenes.
 */
public class GameUtil {
    public static boolean musicOn = true;
    public static boolean soundOn = true;
    /**
     * The saved record: ten ints, low byte first, at offsets 0..36 (0 the normal game's best
     * score, 4 x level each challenge level's best), then the highest stage reached at 40.
     */
    public static byte[] scores;
    static Hashtable cache = new Hashtable();
    static Random random = new Random();
    static Player music;
    static Player[] sounds = new Player[4];

    public static void init() {
        loadRecord();
    }

    /** The image "/id.png", kept until clearCache. */
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        if (!cache.containsKey(key)) {
            cache.put(key, loadImageFile(id + ".png"));
        }
        return (Image) cache.get(key);
    }

    public static Image loadImageFile(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            throw new RuntimeException("missing image " + name);
        }
    }

    public static void clearCache() {
        cache.clear();
    }

    /** Frame frame of a strip of w x h frames side by side, its top left at x, y. */
    public static void drawFrame(Image img, Graphics g, int w, int h, int x, int y, int frame) {
        drawPart(img, g, w, h, x, y, frame * w, 0);
    }

    /** Frame frame of a strip of w x h frames stacked from the top. */
    public static void drawFrameVertical(Image img, Graphics g, int w, int h, int x, int y, int frame) {
        drawPart(img, g, w, h, x, y, 0, frame * h);
    }

    static void drawPart(Image img, Graphics g, int w, int h, int x, int y, int partX, int partY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - partX, y - partY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** 0..n - 1. */
    public static int random(int n) {
        return Math.abs(random.nextInt() % n);
    }

    public static int readScore(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
                | (data[offset + 3] & 0xff) << 24;
    }

    public static void insertScore(int value, byte[] data, int offset) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public static void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("record", true);
            if (store.getNumRecords() == 0) {
                scores = new byte[44];
                store.addRecord(scores, 0, scores.length);
            } else {
                scores = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            scores = new byte[44];
        }
    }

    public static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("record", true);
            store.setRecord(1, scores, 0, scores.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("record not saved: " + e);
        }
    }

    /** Track 0 is the menu's, 1..3 the stages'. The track before it stops. */
    public static void playMusic(int id, int loopCount) {
        closeMusic();
        if (musicOn) {
            music = createPlayer("/" + id + ".mid", "audio/midi");
            start(music, loopCount);
        }
    }

    public static void pauseMusic() {
        stop(music);
    }

    /** Sounds 0..3: removal, bomb, insertion, loss. */
    public static void loadSound(int id) {
        sounds[id] = createPlayer("/" + id + ".wav", "audio/x-wav");
    }

    public static void playSound(int id, int loopCount) {
        if (soundOn) {
            stop(sounds[id]);
            start(sounds[id], loopCount);
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < sounds.length; i++) {
            stop(sounds[i]);
        }
    }

    public static void stopAll() {
        closeMusic();
        stopSounds();
    }

    /** The canvas is hidden. */
    public static void pause() {
        pauseMusic();
        stopSounds();
    }

    /** The canvas is shown again. */
    public static void resume() {
        // the tracks always loop
        if (musicOn) {
            start(music, -1);
        }
    }

    /** A scene ends. */
    public static void release() {
        closeMusic();
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].close();
                sounds[i] = null;
            }
        }
        clearCache();
    }

    static void closeMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    static Player createPlayer(String name, String type) {
        try {
            Player player = Manager.createPlayer("".getClass().getResourceAsStream(name), type);
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception e) {
            // without a sound device the game goes on silent
            return null;
        }
    }

    static void start(Player player, int loopCount) {
        if (player != null) {
            try {
                player.setLoopCount(loopCount);
                player.start();
            } catch (Exception e) {
                // a player that cannot play (no sound device) is skipped
            }
        }
    }

    static void stop(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // as in start
            }
        }
    }
}
