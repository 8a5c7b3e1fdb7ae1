/*
 * JUnit tests, run by the Emulator runner, that call BubbleGame's rules directly: turning mapData
 * into slot coordinates and capacities, stepping ahead and behind along the path, linking and
 * matching touching orbs, where a fired orb is inserted, repeat removal after a gap closes, bombs,
 * flashing effects, angle and distance math, and the byte layout of saved records. Path positions
 * are passed as slot * 100 + offset, with -1 past either end. The insert and removeFlashing
 * helpers use BubbleGame.instance, so each test calls play() before them.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.qrj.tool.GameUtil;

import exterior.Emulator;

@RunWith(Emulator.class)
public class RulesTest extends Board {

    @Test
    public void theTraceFollowsTheMapInStraightAndDiagonalSteps() throws Exception {
        BubbleGame game = play();
        assertEquals(14, BubbleGame.pathStartX);
        assertEquals(306, BubbleGame.pathStartY);
        assertEquals(14, BubbleGame.getSlotX(121));
        assertEquals(185, BubbleGame.getSlotY(121));
        assertEquals(40, BubbleGame.getSlotX(999));
        assertEquals(209, BubbleGame.getSlotY(999));
        for (int i = 0; i < BubbleGame.slotCount; i++) {
            // Every slot on the default path has capacity 10, and offsets count units within a
            // slot.
            assertEquals(10, BubbleGame.slotCapacity[i]);
        }
        // In this 3x4 map, 3 marks the start, 2 marks path cells and 1 marks the end, giving four
        // slots. The diagonal step onto slot 2 gets capacity 13, while the straight steps get 10.
        game.mapData = new byte[][] {{0, 0, 0, 0}, {3, 2, 0, 0}, {0, 0, 2, 1}};
        game.generateSlots();
        assertArrayEquals(new int[] {10, 10, 13, 10}, BubbleGame.slotCapacity);
        // A slot's x is its map column and its y is its map row.
        assertEquals(2, BubbleGame.getSlotX(2));
        assertEquals(2, BubbleGame.getSlotY(2));
    }

    @Test
    public void placesAheadAndBehindStopAtThePathEndsAndDistancesRunBothWays() throws Exception {
        BubbleGame game = play();
        Orb orb = new Orb(RED, 5);
        orb.offset = 3;
        // One orb spacing is 240 units: slot 5, offset 3 is 53 units, and 53 + 240 = 293, which is
        // slot 29, offset 3.
        assertEquals(2903, game.slotAhead(orb, 1));
        orb.slot = 30;
        assertEquals(603, game.slotBehind(orb, 1));
        orb.offset = 0;
        orb.slot = 974;
        assertEquals(99800, game.slotAhead(orb, 1));
        orb.slot = 975;
        // Slot 975 plus one spacing would land on slot 999, the last one, so -1 is returned.
        assertEquals(-1, game.slotAhead(orb, 1));
        orb.slot = 26;
        assertEquals(110, game.slotBehind(orb, 1));
        orb.slot = 25;
        assertEquals(-1, game.slotBehind(orb, 1));
        // The distance is 41 - 24 = 17 units, whichever end comes first.
        assertEquals(17, game.pathDistance(2, 4, 4, 1));
        assertEquals(17, game.pathDistance(4, 1, 2, 4));
        assertEquals(7, game.pathDistance(7, 2, 7, 9));
    }

    @Test
    public void touchingOrbsLinkAndOnlyLinkedOrbsMatch() throws Exception {
        BubbleGame game = play();
        clear();
        Orb a = put(RED, 97);
        Orb b = put(RED, 121);
        Orb c = put(RED, 150);
        // Reds at 97 and 121 are exactly one spacing apart and link. The red at 150 is 29 slots
        // past 121 and stays apart.
        assertSame(b, a.next);
        assertSame(a, b.prev);
        assertNull(b.next);
        assertNull(c.prev);
        // Two linked reds are not a match, and a third red at 73 makes a run of three.
        assertNull(game.findMatches(b));
        put(RED, 73);
        assertEquals(3, game.findMatches(b).length);
    }

    /** Fires an orb that strikes the orb in the slot from x, y, and paints the insertion. */
    static Orb insert(int slot, int x, int y) {
        BubbleGame game = BubbleGame.instance;
        // Green differs from every colour these tests lay beside the shot.
        Orb fired = game.fireOrb = new Orb(GREEN, 0);
        fired.x = x;
        fired.y = y;
        game.insertOrb(slot);
        frames(3);
        return fired;
    }

    static int distance(Orb from, Orb to) {
        // pathDistance gives the same result either way, so this check only confirms which orb the
        // caller expects to be ahead.
        assertTrue(from.slot < to.slot);
        return BubbleGame.instance.pathDistance(from.slot, from.offset, to.slot, to.offset);
    }

    @Test
    public void aFiredOrbGoesAheadInPlaceOrBehind() throws Exception {
        BubbleGame game = play();
        // struck from the side the path runs to: one spacing ahead, pushing the next orb on
        clear();
        Orb red = put(RED, 121);
        Orb blue = put(BLUE, 145);
        Orb fired = insert(121, 30, 172);
        assertEquals(240, distance(red, fired));
        assertEquals(240, distance(fired, blue));
        // struck from behind, with an orb behind: in the struck orb's place, pushing it on
        clear();
        put(RED, 97);
        red = put(RED, 121);
        fired = insert(121, 30, 198);
        assertSame(fired, BubbleGame.slots[121]);
        assertEquals(240, distance(fired, red));
        // struck from behind, with nothing behind: one spacing behind
        clear();
        red = put(RED, 121);
        fired = insert(121, 30, 198);
        assertEquals(240, distance(fired, red));
        assertEquals(121, red.slot);
        // struck from behind at the path start: the fired orb takes slot 0, pushing the struck on
        clear();
        red = put(RED, 0);
        fired = insert(0, 30, 319);
        assertSame(fired, BubbleGame.slots[0]);
        assertEquals(240, distance(fired, red));
        // struck from behind, with a chain across a gap: one spacing ahead of its nearest orb, on a
        // diagonal path (slot i at i, 199 - i), where two orbs of that chain lie within the search
        game.mapData = new byte[200][200];
        for (int i = 0; i < 200; i++) {
            game.mapData[199 - i][i] = 2;
        }
        game.mapData[199][0] = 3;
        game.mapData[0][199] = 1;
        game.generateSlots();
        clear();
        // This blue is 1010 - 827 = 183 units behind the blue at 101, closer than one spacing.
        put(BLUE, 82).offset = 7;
        blue = put(BLUE, 101);
        red = put(RED, 121);
        // The shot comes from x 101 at slot 121's height (x 121, y 78), on the side behind it.
        fired = insert(121, 101, 78);
        assertEquals(240, distance(blue, fired));
        assertEquals(240, distance(fired, red));
    }

    @Test
    public void aGapClosedByOneColourRemovesAgainAtAHigherScore() throws Exception {
        BubbleGame game = play();
        clear();
        // The green stays on the path after both runs are removed.
        put(GREEN, 400);
        put(BLUE, 49);
        put(BLUE, 73);
        Orb red = put(RED, 97);
        put(RED, 121);
        put(RED, 145);
        Orb blue = put(BLUE, 169);
        // Removing reds 97, 121 and 145 closes the gap between blues 73 and 169, which with 49
        // make a second run.
        game.removeOrbs(game.findMatches(red));
        while (game.playState != 0) {
            frames(1);
        }
        // 10 an orb, then 20 an orb at chain level 1
        assertEquals(30 + 60, game.score + game.pendingScore);
        assertEquals(1, game.comboCount);
        assertEquals(0, game.chainLevel);
        assertNull(BubbleGame.slots[blue.slot]);
    }

    @Test
    public void aBombRemovesTheOrbsWithinSixtyPixels() throws Exception {
        BubbleGame game = play();
        clear();
        Orb below = put(GREEN, 60);
        put(RED, 97);
        put(RED, 121);
        put(RED, 145);
        Orb edge = put(BLUE, 181);
        Orb above = put(BLUE, 206);
        // Slots 97 through 181 lie within 60 pixels of slot 121, while slots 60 and 206 lie
        // beyond.
        game.startBomb(121);
        frames(1);
        assertSame(below, BubbleGame.slots[60]);
        assertNull(BubbleGame.slots[97]);
        assertNull(BubbleGame.slots[145]);
        assertNull(BubbleGame.slots[edge.slot]);
        assertSame(above, BubbleGame.slots[206]);
        // Seventeen more frames finish the blast and bring playState back to 0.
        frames(17);
        assertEquals(0, game.playState);
    }

    /** Removes a run of three reds, the first flashing with the effect, ahead of a blue. */
    static Orb removeFlashing(int effect) {
        BubbleGame game = BubbleGame.instance;
        clear();
        Orb red = put(RED, 97);
        put(RED, 121);
        put(RED, 145);
        Orb blue = put(BLUE, 300);
        // A roll speed of 10 makes any movement of the blue show within five frames.
        game.rollSpeed = 10;
        red.blink(effect);
        game.removeOrbs(game.findMatches(red));
        return blue;
    }

    @Test
    public void aRemovedFlashingOrbSetsOffItsEffect() throws Exception {
        BubbleGame game = play();
        // With effect 1, the blue is still at slot 300 five frames after removal ends.
        Orb blue = removeFlashing(1);
        while (game.playState != 0) {
            frames(1);
        }
        frames(5);
        assertEquals(300, blue.slot);

        // effectState is reset so one run's effect does not carry into the next.
        game.effectState = 0;
        blue = removeFlashing(3);
        while (game.playState != 0) {
            frames(1);
        }
        frames(5);
        // Effect 3 moves the blue back below slot 300.
        assertTrue(blue.slot < 300);

        game.effectState = 0;
        removeFlashing(2);
        // Effect 2 starts a bomb as soon as the run is removed, putting playState at 6.
        assertEquals(6, game.playState);
        assertEquals(209, game.bombY);
    }

    @Test
    public void anglesAndDistancesOnKnownPoints() {
        BubbleGame game = new BubbleGame();
        // Angles count from the +y direction toward -x: 0, 90, 180 and 270 for +y, -x, -y and +x.
        assertEquals(0, game.angleBetween(0, 0, 0, 10));
        assertEquals(90, game.angleBetween(0, 0, -10, 0));
        assertEquals(180, game.angleBetween(0, 0, 0, -10));
        assertEquals(270, game.angleBetween(0, 0, 10, 0));
        // the degrees are cut to whole ones
        assertEquals(315, game.angleBetween(0, 0, 10, 10), 1);
        assertEquals(135, game.angleBetween(5, 5, -5, -5), 1);
        assertEquals(5, BubbleGame.distance(0, 0, 3, 4));
        // The offsets here are -24 and -32, eight times a 3-4-5 triangle, so the distance is 40.
        assertEquals(40, BubbleGame.distance(10, 10, -14, -22));
    }

    @Test
    public void theRecordHoldsIntsLowByteFirst() throws Exception {
        takeOver();
        byte[] record = new byte[44];
        GameUtil.insertScore(0x01020304, record, 4);
        GameUtil.insertScore(-2, record, 8);
        GameUtil.insertScore(7, record, 40);
        // Ints are stored low byte first, so 0x01020304 becomes 4, 3, 2, 1.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, java.util.Arrays.copyOfRange(record, 4, 8));
        assertEquals(-2, GameUtil.readScore(record, 8));
        // The value 7 fits in its low byte, so record[40] alone shows it.
        assertEquals(7, record[40]);
        GameUtil.scores = record;
        // saveRecords writes the array as record 1 of the store named "record".
        GameUtil.saveRecords();
        RecordStore store = RecordStore.openRecordStore("record", false);
        assertArrayEquals(record, store.getRecord(1));
        store.closeRecordStore();
    }
}
