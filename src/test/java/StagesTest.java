import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The stages, the running stages, the end of a stage, and the MIDlet's pause and exit. */
public class StagesTest {
    /** Every stage loads, brings its player to life and holds the trigger that ends it. */
    @Test
    public void everyStageLoadsWithItsPlayerAndItsWayOut() {
        for (int stage = 0; stage < GameScreen.STAGE_COUNT; stage++) {
            Play.start(stage);
            // The three frames let the new stage bring its records and player to life.
            Play.frames(3);
            assertEquals(stage, GameScreen.stage);
            assertEquals(0, Play.player().id);
            assertEquals(4, Play.player().health);
            boolean wayOut = false;
            for (int i = 0; i < GameScreen.levelOffsets.length; i++) {
                int record = GameScreen.levelOffsets[i];
                // A record whose entries at offsets 2 and 3 are 17 and 3 is the trigger that
                // counts as the way out.
                wayOut |= GameScreen.levelRecords[record + 2] == 17 && GameScreen.levelRecords[record + 3] == 3;
            }
            assertTrue("stage " + stage, wayOut);
        }
    }

    /** Stage 0 from its start with keys alone: two steps, a ledge, the pit, the freed soldier. */
    @Test
    public void stageZeroIsPlayedThroughWithKeys() {
        Play.start(0);
        Play.walkTo(160);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(305);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(470);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(940);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(1100);
        Play.fight(2);
        Play.walkOut();
        assertEquals(1, GameScreen.stage);
    }

    /** Stage 1 with keys alone: the enemies one after another, then over the turret's ledge. */
    @Test
    public void stageOneIsPlayedThroughWithKeys() {
        Play.start(1);
        Play.walkTo(240);
        Play.fight(1);
        Play.walkTo(440);
        Play.fight(2);
        Play.walkTo(640);
        Play.fight(3);
        Play.walkTo(830);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkOut();
        assertEquals(2, GameScreen.stage);
    }

    /** Stage 2 with keys alone: the beam at the marker opens the switch, then over the step. */
    @Test
    public void stageTwoIsPlayedThroughWithKeys() {
        Play.start(2);
        Play.walkTo(458);
        Play.press(Canvas.KEY_NUM5);
        // Waits while the player is in state 15 before walking on.
        Play.framesWhile(20, () -> Play.player().state == 15);
        Play.walkTo(600);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkOut();
        assertEquals(3, GameScreen.stage);
    }

    /**
     * Stage 4 with keys alone: the block pushed to the step and climbed, the cart ridden against
     * its drift down into the dip, the floating block to the far side of the water, the block on
     * the step, then under the grabber.
     */
    @Test
    public void stageFourIsPlayedThroughWithKeys() {
        Play.start(4);
        Play.walkTo(395);
        // Three frames before the jump let the walk come to rest at the block.
        Play.frames(3);
        Play.jump(Canvas.KEY_NUM3);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(530);
        Play.jump(Canvas.KEY_NUM3);
        Play.ride();
        Play.frames(5);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(855);
        Play.jump(Canvas.KEY_NUM3);
        // One hundred frames let the floating block carry the player across before walking on.
        Play.frames(100);
        Play.walkTo(1070);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(1290);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkOut();
        assertEquals(5, GameScreen.stage);
    }

    /**
     * Stage 5 with keys alone: the breakable wall hit through, the crank turned twice to get past
     * it, the soldier beaten so that the barrier opens, the camera cut, the dive, the swim through
     * the water wall and out over its top, with the view following again.
     */
    @Test
    public void stageFiveIsPlayedThroughWithKeys() {
        Play.start(5);
        Play.walkTo(160);
        // The wall takes three hits, and the ten frames after let the cells clear.
        for (int i = 0; i < 3; i++) {
            Play.press(Canvas.KEY_NUM5);
        }
        Play.frames(10);
        Play.walkTo(473);
        assertEquals(3, Actor.hitCount);
        Play.press(Canvas.KEY_NUM5);
        // Each crank turn gets twenty frames before the next press.
        Play.frames(20);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(20);
        Play.walkTo(540);
        Play.fight(13);
        Play.frames(30);
        Play.walkTo(690);
        Play.frames(40);
        Play.walkTo(995);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(10);
        Play.walkTo(1215);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(4);
        Play.hold(Canvas.KEY_NUM6, 2);
        Play.hold(Canvas.KEY_NUM2, 8);
        Play.frames(20);
        Play.walkTo(1500);
        // Being on screen at 1500 shows the view is following again after the water.
        assertTrue(GameScreen.isOnScreen(Play.player()));
        Play.walkOut();
        assertEquals(6, GameScreen.stage);
    }

    /**
     * Stage 6 with keys alone: over the low wall, into the arena, the boss beaten from its left,
     * then back over the low wall to the trigger outside.
     */
    @Test
    public void stageSixIsPlayedThroughWithKeys() {
        Play.start(6);
        // The seed is set after start, so everything from here on repeats from run to run.
        Actor.random.setSeed(1);
        Play.walkTo(340);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(395);
        Play.frames(40);
        Play.fight(1);
        Play.frames(30);
        Play.walkTo(395);
        Play.jump(Canvas.KEY_NUM1);
        Play.holdWhile(Canvas.KEY_NUM4, 300, () -> GameScreen.stage == 6);
        assertEquals(7, GameScreen.stage);
    }

    /** The running stages with keys alone: steered up off the middle, the run still ends. */
    @Test
    public void theRunningStagesArePlayedThroughWithKeys() {
        for (int stage : new int[] {3, 7}) {
            Play.start(stage);
            Play.hold(Canvas.KEY_NUM2, 10);
            Play.framesWhile(400, () -> GameScreen.stage == stage);
            // The modulo makes stage 7 expect stage 0.
            assertEquals((stage + 1) % GameScreen.STAGE_COUNT, GameScreen.stage);
        }
    }

    /**
     * Records live only near the view: the shooting soldier far off does nothing until the view
     * reaches it, and the first soldier, left behind, comes back where it left.
     */
    @Test
    public void recordsComeToLifeNearTheViewAndComeBackAsTheyLeft() {
        Play.start(1);
        Play.frames(60);
        // The shooting soldier has no live actor yet, nor an actor of kind 2 with animation 1.
        assertNull(GameScreen.getActorById(3));
        assertNull(Play.find(2, 1));
        Play.place(160, 216);
        Play.frames(10);
        assertNotNull(GameScreen.getActorById(1));
        Play.place(600, 216);
        Play.frames(1);
        // A single frame after moving far away, the first soldier is gone and the shooter is
        // alive.
        assertNull(GameScreen.getActorById(1));
        assertNotNull(GameScreen.getActorById(3));
        // This is the soldier's x as stored in its record, read as two big-endian entries from
        // offset 6.
        int x = GameScreen.readBigEndianInt(GameScreen.levelRecords, GameScreen.levelOffsets[1] + 6, 2);
        assertNotEquals(300, x);
        Play.place(x - 100, 216);
        Play.frames(1);
        // Brought back to life, the actor starts at exactly that stored x.
        assertEquals(x << 8, GameScreen.getActorById(1).posX);
    }

    @Test
    public void stageZerosGateWorksTheSwitchThatFreesItsSoldier() {
        Play.start(0);
        Play.place(1060, 216);
        Play.hold(Canvas.KEY_NUM6, 4);
        Actor lever = GameScreen.getActorById(3);
        assertEquals(4, lever.animId);
        Play.framesWhile(20, () -> lever.animId != 1);
        assertEquals(1, lever.animId);
        assertEquals(21, GameScreen.getActorById(2).animId);
        assertNotNull(Play.find(25, 9));
        // Offset 3 of the lever's record holds the same 1 as the live lever.
        assertEquals(1, GameScreen.levelRecords[GameScreen.levelOffsets[3] + 3]);
    }

    @Test
    public void aRunningStageScrollsSpeedsUpSteersAndMakesObstaclesCost() {
        Play.start(3);
        Actor player = Play.player();
        assertEquals(8, player.state);
        assertTrue(GameScreen.cameraSnap);
        int cameraX = GameScreen.cameraX;
        Play.frames(1);
        // Each frame, the view scrolls by exactly cameraSpeed.
        assertEquals(cameraX + GameScreen.cameraSpeed, GameScreen.cameraX);
        int y = player.posY;
        Play.hold(Canvas.KEY_NUM2, 3);
        assertEquals(36, player.animId);
        assertTrue(player.posY < y);
        Play.hold(Canvas.KEY_NUM8, 3);
        assertEquals(37, player.animId);
        // Placed at y 150, the runner is kept in the obstacles' lane.
        Play.place(player.posX >> 8, 150);
        Play.framesWhile(200, () -> player.animId != 38);
        assertTrue(GameScreen.cameraSpeedBase > 8);
        assertEquals(38, player.animId);
        // A single obstacle hit takes the health from 4 to 3.
        assertEquals(3, player.health);
        // Kept in the lane of the blocks past the checkpoint, the runner dies and runs again from
        // the checkpoint; steered clear of them, it reaches the end.
        Play.framesWhile(300, () -> player.state != 6);
        assertEquals(6, player.state);
        // One frame after state 6 starts the restart that needRestart then waits on.
        Play.frames(1);
        Play.framesWhile(40, () -> GameScreen.needRestart);
        assertEquals(8, player.state);
        // The run starts again from the checkpoint at 720.
        assertEquals(720 << 8, player.posX);
        Play.hold(Canvas.KEY_NUM2, 10);
        Play.framesWhile(400, () -> GameScreen.stage == 3);
        assertEquals(4, GameScreen.stage);
    }

    /** A runner steered high up still takes the checkpoint and the gates that set the chase off. */
    @Test
    public void aHighRunnerTakesTheCheckpointAndTheGatesOfTheChase() {
        Play.start(7);
        Play.hold(Canvas.KEY_NUM2, 60);
        Play.framesWhile(40, () -> Play.player().posX < 820 << 8);
        assertTrue(Play.player().posY < 40 << 8);
        assertEquals(720 << 8, Actor.checkpointX);
        assertEquals(10, GameScreen.getActorById(1).moveType);
    }

    @Test
    public void dyingInTheChaseRestartsTheRunWithoutTheChaserAndWithTheRecordsBackForAnotherChase() {
        Play.start(7);
        Actor player = Play.player();
        Play.framesWhile(120, () -> GameScreen.getActorById(1) == null || GameScreen.getActorById(1).moveType != 10);
        assertEquals(10, GameScreen.getActorById(1).moveType);
        // Offset 3 of record 4 is changed to 5 here, so 7 after the restart shows the record was
        // set back.
        GameScreen.levelRecords[GameScreen.levelOffsets[4] + 3] = 5;
        Play.framesWhile(300, () -> player.state != 6);
        assertEquals(70, player.animId);
        Play.frames(1);
        Play.framesWhile(40, () -> GameScreen.needRestart);
        assertEquals(8, player.state);
        assertEquals(35, player.animId);
        assertEquals(4, player.health);
        assertEquals(720 << 8, player.posX);
        Play.frames(1);
        // On the first frame after the restart there is no chaser.
        assertNull(GameScreen.getActorById(1));
        assertEquals(7, GameScreen.levelRecords[GameScreen.levelOffsets[4] + 3]);
        Play.framesWhile(60, () -> GameScreen.getActorById(1) == null || GameScreen.getActorById(1).moveType != 10);
        assertEquals(10, GameScreen.getActorById(1).moveType);
    }

    @Test
    public void walkingOutOfTheEndLoadsTheNextStageAndTheLastGoesBackToTheFirst() {
        Play.start(0);
        // hitCount is set to 5 to show that it survives both stage changes.
        Actor.hitCount = 5;
        Play.place(1270, 216);
        Play.frames(30);
        Play.screen.keyPressed(Canvas.KEY_NUM6);
        Play.framesWhile(30, () -> Play.player().state != 20);
        Play.screen.keyReleased(Canvas.KEY_NUM6);
        assertEquals(20, Play.player().state);
        assertTrue(GameScreen.cameraLocked);
        Play.framesWhile(80, () -> GameScreen.stage == 0);
        assertEquals(1, GameScreen.stage);
        assertEquals(5, Actor.hitCount);
        GameScreen.stage = 7;
        GameScreen.loadStage();
        Play.frames(1);
        // The view and player are moved near the end of stage 7 so the run ends soon.
        GameScreen.cameraX = 1850;
        Play.place(1900, 150);
        Play.framesWhile(80, () -> GameScreen.stage == 7);
        assertEquals(0, GameScreen.stage);
        assertEquals(5, Actor.hitCount);
    }

    @Test
    public void pauseAndResumeGoOnWithTheSameGameAndExitStartsOver() throws Exception {
        Play.start(1);
        TS midlet = new TS();
        midlet.startApp();
        GameScreen screen = TS.game;
        // Sleeping lets the MIDlet's own thread run frames.
        Thread.sleep(200);
        Actor player = Actor.player;
        midlet.pauseApp();
        midlet.startApp();
        assertSame(screen, TS.game);
        int frame = GameScreen.frameCount;
        Thread.sleep(200);
        // A frame count that rises shows the thread runs again after the resume.
        assertTrue(GameScreen.frameCount > frame);
        assertSame(player, Actor.player);
        assertEquals(1, GameScreen.stage);
        midlet.destroyApp(true);
        assertNull(TS.game);
        midlet = new TS();
        midlet.startApp();
        Thread.sleep(200);
        assertNotSame(screen, TS.game);
        assertEquals(0, GameScreen.stage);
        midlet.destroyApp(true);
        // The wait lets the thread end before the next test uses the same statics.
        Thread.sleep(200);
    }
}
