package game;

import exterior.Phone;

/**
 * The play scene laid out by a test: map 1, whose first 253 slots run up the left edge at x 14
 * from y 306 (slot s at y 306 - s), with the gun at 128, 185, level with slot 121.
 */
public class Board extends Phone {
    static final int RED = 1;
    static final int GREEN = 2;
    static final int BLUE = 3;

    /** From the menu, the mode page's item (0 new game, 1 continue), painted until play begins. */
    static BubbleGame start(int item) throws Exception {
        menu();
        press(FIRE);
        press(DOWN, item);
        press(FIRE);
        return until(2);
    }

    static BubbleGame play() throws Exception {
        return start(0);
    }

    /** Empties the path and the queue, and stops the roll and the random flashes. */
    static BubbleGame clear() {
        BubbleGame game = BubbleGame.instance;
        for (int i = 0; i < BubbleGame.slotCount; i++) {
            BubbleGame.slots[i] = null;
        }
        game.bubbleQueue.removeAllElements();
        game.rollSpeed = 0;
        game.blinkDelay = 1 << 30;
        return game;
    }

    /** An orb at the start of a slot, linked with the others. */
    static Orb put(int type, int slot) {
        Orb orb = new Orb(type, slot);
        BubbleGame.slots[slot] = orb;
        BubbleGame.instance.linkOrbs();
        return orb;
    }

    /** The orb nearest the path end. */
    static Orb front() {
        for (int i = BubbleGame.slotCount - 1; ; i--) {
            if (BubbleGame.slots[i] != null) {
                return BubbleGame.slots[i];
            }
        }
    }

    /** Loads an orb of the type and fires it level to the left, at slot 121. */
    static void fire(int type) {
        BubbleGame game = BubbleGame.instance;
        game.gunAngle = 90;
        game.currentOrb = new Orb(type, 0);
        press(FIRE);
    }
}
