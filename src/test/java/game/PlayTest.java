/*
 * JUnit tests, run by the Emulator runner, that drive BubbleGame through Board's key presses and
 * frame steps and check the new and continued game, challenge selection, aiming, firing and
 * removal, stage end, lost lives, the pause menu and saved records. Most tests start with play()
 * and then read BubbleGame's static fields such as stageID, mode, slotCount and slots, so each
 * check depends on the state that call sets up. Record tests write through GameUtil.insertScore
 * and saveRecords before starting a run or menu that reads them, and that order matters.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

import com.qrj.tool.GameUtil;

import exterior.Emulator;
import exterior.MenuScene;

@RunWith(Emulator.class)
public class PlayTest extends Board {

    @Test
    public void newGameStartsStageOneInTheNormalMode() throws Exception {
        BubbleGame game = play();
        assertEquals(1, BubbleGame.stageID);
        assertEquals(0, BubbleGame.mode);
        assertEquals(3, game.lives);
        // slotCount depends on the stage: stage one has 1000 slots, while the continued stage 7
        // below has 1350.
        assertEquals(1000, BubbleGame.slotCount);
    }

    @Test
    public void continueWithoutARecordStartsStageOne() throws Exception {
        // No record has been saved in this test, so continuing falls back to stage one.
        start(1);
        assertEquals(1, BubbleGame.stageID);
    }

    @Test
    public void continueStartsTheSavedStage() throws Exception {
        takeOver();
        // Offset 40 of the score record holds the stage to continue from; the stage-clear test
        // reads it back there as 2.
        GameUtil.insertScore(7, GameUtil.scores, 40);
        GameUtil.saveRecords();
        start(1);
        assertEquals(7, BubbleGame.stageID);
        assertEquals(0, BubbleGame.mode);
        assertEquals(1350, BubbleGame.slotCount);
    }

    @Test
    public void challengeLevelsWrapAndStartWithARefillingQueue() throws Exception {
        takeOver();
        // Offset 12 is the fourth int in the record (12 / 4 = 3), which the menu shows as
        // highScores[3].
        GameUtil.insertScore(4321, GameUtil.scores, 12);
        GameUtil.saveRecords();
        MenuScene menu = menu();
        press(DOWN);
        press(FIRE);
        assertEquals(7, menu.state);
        // From state 7, one LEFT and three RIGHTs end the selection on the level that starts as
        // stage 3.
        press(LEFT);
        press(RIGHT, 3);
        assertEquals(4321, ((int[]) field(menu, "highScores"))[3]);
        press(FIRE);
        BubbleGame game = until(2);
        assertEquals(1, BubbleGame.mode);
        assertEquals(3, BubbleGame.stageID);
        // Challenge mode gives one life and a queue of more than 90 orbs, instead of three lives.
        assertEquals(1, game.lives);
        assertTrue(game.bubbleQueue.size() > 90);
    }

    @Test
    public void playRollsTurnsFiresRemovesAndSwaps() throws Exception {
        BubbleGame game = play();
        // Every occupied slot holds an orb whose own slot field equals its index, so slots[i].slot
        // == i.
        for (int i = 0; i < BubbleGame.slotCount; i++) {
            if (BubbleGame.slots[i] != null) {
                assertEquals(i, BubbleGame.slots[i].slot);
            }
        }
        Orb front = front();
        int frontSlot = front.slot;
        // Five frames roll the front orb forward to a higher slot.
        frames(5);
        assertTrue(front.slot > frontSlot);

        // UP and DOWN set the gun to fixed angles, while holding LEFT and then RIGHT turns it step
        // by step.
        press(UP);
        frames(1);
        assertEquals(270, game.gunAngle);
        press(DOWN);
        frames(1);
        assertEquals(0, game.gunAngle);
        press(DOWN);
        hold(LEFT, 5);
        assertEquals(75, game.gunAngle);
        hold(RIGHT, 5);
        assertEquals(90, game.gunAngle);

        // Two reds and a blue on an empty path, so a red shot forms a run of exactly three.
        clear();
        put(RED, 97);
        put(RED, 121);
        Orb blue = put(BLUE, 145);
        fire(RED);
        Orb fired = game.fireOrb;
        // In playState 3 removedOrbs holds the whole run, including the fired orb.
        while (game.playState != 3) {
            frames(1);
        }
        assertEquals(3, game.removedOrbs.length);
        assertTrue(java.util.Arrays.asList(game.removedOrbs).contains(fired));
        frames(10);
        assertEquals(0, game.playState);
        // The score is 10 for each of the three orbs, and part of it may still wait in
        // pendingScore.
        assertEquals(30, game.score + game.pendingScore);
        // The blue keeps its slot entry after the reds go, and slot 97 is left empty.
        assertSame(blue, BubbleGame.slots[blue.slot]);
        assertNull(BubbleGame.slots[97]);

        // Each KEY_0 moves the next orb into the gun and uses up one of five skips.
        for (int skip = 4; skip >= 0; skip--) {
            Orb next = game.nextOrb;
            press(KEY_0);
            assertSame(next, game.currentOrb);
            assertEquals(skip, game.skipCount);
        }
        Orb loaded = game.currentOrb;
        // With no skips left, KEY_0 leaves the loaded orb in place.
        press(KEY_0);
        assertSame(loaded, game.currentOrb);
    }

    @Test
    public void clearingTheStageGivesTheBonusAndTheNextStage() throws Exception {
        BubbleGame game = play();
        clear();
        put(RED, 97);
        put(RED, 121);
        fire(RED);
        until(5);
        // The stage ended from the removal state, 3, into end state 5.
        assertEquals(3, game.prevState);
        // 30 for the run, 10 for each 50 slots from slot 97 to the path end
        assertEquals(30 + 180, game.score);
        press(FIRE);
        // FIRE on the end screen moves to stage 2 and saves 2 at record offset 40.
        assertEquals(2, BubbleGame.stageID);
        assertEquals(0, game.state);
        GameUtil.loadRecord();
        assertEquals(2, GameUtil.readScore(GameUtil.scores, 40));
    }

    @Test
    public void theChainAtThePathEndCostsALifeAndTheLastEndsTheGame() throws Exception {
        BubbleGame game = play();
        clear();
        // A single red 30 slots before the path end, rolled fast, reaches the end and costs a
        // life.
        put(RED, BubbleGame.slotCount - 30);
        game.rollSpeed = 10;
        until(4);
        assertEquals(2, game.lives);
        // After the lost life, play restarts the same stage.
        until(0);
        assertEquals(1, BubbleGame.stageID);

        until(2);
        clear();
        put(RED, BubbleGame.slotCount - 30);
        game.rollSpeed = 10;
        // With one life left, reaching the end ends the game, and the score of 500 is saved at
        // record offset 0.
        game.lives = 1;
        game.score = 500;
        until(5);
        assertEquals(4, game.prevState);
        press(FIRE);
        frames(1);
        assertTrue(scene() instanceof MenuScene);
        GameUtil.loadRecord();
        assertEquals(500, GameUtil.readScore(GameUtil.scores, 0));
    }

    @Test
    public void pauseMenuResumesOpensHelpAndSettingsAndLeadsBackToTheMenu() throws Exception {
        BubbleGame game = play();
        Orb front = front();
        // LEFT_SOFT pauses in state 6, and the front orb must keep its slot and offset until play
        // resumes.
        press(LEFT_SOFT);
        assertEquals(6, game.state);
        int slot = front.slot;
        int offset = front.offset;
        frames(5);
        press(FIRE);
        assertEquals(2, game.state);
        assertEquals(slot, front.slot);
        assertEquals(offset, front.offset);
        frames(2);
        // Slot * 100 + offset is the same position form that slotAhead returns, so it rises as the
        // orb moves on.
        assertTrue(front.slot * 100 + front.offset > slot * 100 + offset);

        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        // Page 1 is reached by the second pause entry, and FIRE there turns music off. RIGHT_SOFT,
        // UP and FIRE then resume with no music playing.
        assertEquals(1, game.menuPage);
        press(FIRE);
        assertFalse(GameUtil.musicOn);
        press(RIGHT_SOFT);
        press(UP);
        press(FIRE);
        assertEquals(2, game.state);
        assertNull(music());

        press(LEFT_SOFT);
        press(DOWN, 2);
        press(FIRE);
        // RIGHT_SOFT leaves page 2, and LEFT_SOFT leaves page 3, back to page 0.
        assertEquals(2, game.menuPage);
        press(RIGHT_SOFT);
        assertEquals(0, game.menuPage);
        press(DOWN);
        press(FIRE);
        assertEquals(3, game.menuPage);
        press(LEFT_SOFT);
        assertEquals(0, game.menuPage);
        press(FIRE);
        // From page 0, FIRE and then RIGHT_SOFT end on the menu scene one frame later.
        press(RIGHT_SOFT);
        frames(1);
        assertTrue(scene() instanceof MenuScene);
    }

    @Test
    public void recordsWrittenInOneRunAreReadByTheNext() throws Exception {
        takeOver();
        GameUtil.insertScore(321, GameUtil.scores, 0);
        GameUtil.insertScore(77, GameUtil.scores, 36);
        GameUtil.insertScore(8, GameUtil.scores, 40);
        GameUtil.saveRecords();
        // newRun(true) loads GameUtil in a fresh run, and its static scores already hold the three
        // saved values.
        byte[] next = (byte[]) Emulator.newRun(true).loadClass("com.qrj.tool.GameUtil").getField("scores").get(null);
        assertEquals(321, GameUtil.readScore(next, 0));
        assertEquals(77, GameUtil.readScore(next, 36));
        assertEquals(8, GameUtil.readScore(next, 40));
    }
}
