/*
 * Places the player on stage 0 and checks, frame by frame, the states and animation ids of
 * teetering, turning, slope walking, jumping, falling, ledge grabbing, dying in the pit and
 * restarting from a checkpoint.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The player's own moves on stage 0. */
public class MovesTest {
    @Test
    public void teetersAtAnEdgeTurnsBackAndWalksUpASlope() {
        Play.start(0);
        // At 566, 144 the player stands at an edge: anim 66, then 67 four frames on, and one frame
        // of left gives the turn, anim 68.
        Actor player = Play.place(566, 144);
        Play.frames(2);
        assertEquals(66, player.animId);
        Play.frames(4);
        assertEquals(67, player.animId);
        Play.hold(Canvas.KEY_NUM4, 1);
        assertEquals(68, player.animId);
        Play.frames(6);
        assertTrue(player.facingLeft);
        Play.place(670, 216);
        Play.hold(Canvas.KEY_NUM6, 25);
        // 25 frames of walking right from 670 lower posY below 216 while the state stays 0.
        assertTrue(player.posY < 216 << 8);
        assertEquals(0, player.state);
    }

    @Test
    public void jumpsOntoAStepAndFallsOffAnEdge() {
        Play.start(0);
        Actor player = Play.place(172, 216);
        Play.press(Canvas.KEY_NUM3);
        assertEquals(1, player.state);
        assertEquals(6, player.animId);
        Play.frames(1);
        assertEquals(7, player.animId);
        Play.frames(9);
        assertEquals(8, player.animId);
        Play.frames(12);
        assertEquals(0, player.state);
        // The jump lands at 198, 18 pixels up from the floor at 216; walking right off the step
        // then gives state 3 on anim 16.
        assertEquals(198 << 8, player.posY);
        Play.screen.keyPressed(Canvas.KEY_NUM6);
        Play.framesWhile(20, () -> player.state == 0);
        Play.screen.keyReleased(Canvas.KEY_NUM6);
        assertEquals(3, player.state);
        assertEquals(16, player.animId);
    }

    @Test
    public void grabsALedgeAndPullsUpOntoIt() {
        Play.start(0);
        Actor player = Play.place(470, 216);
        Play.press(Canvas.KEY_NUM3);
        Play.frames(4);
        assertEquals(2, player.state);
        assertEquals(12, player.animId);
        Play.frames(10);
        assertEquals(0, player.state);
        // The pull-up ends at 144, 72 pixels up from 216, and right of x 504.
        assertEquals(144 << 8, player.posY);
        assertTrue(player.posX > 504 << 8);
    }

    @Test
    public void fallsIntoAPitAndWaitsForTheRestart() {
        Play.start(0);
        Actor player = Play.place(940, 216);
        Play.hold(Canvas.KEY_NUM6, 10);
        // Walking into the pit at 940 gives state 22, a kind 14 actor on anim 24 and needRestart,
        // which must clear within 40 frames.
        assertEquals(22, player.state);
        assertNotNull(Play.find(14, 24));
        assertTrue(GameScreen.needRestart);
        Play.framesWhile(40, () -> GameScreen.needRestart);
        assertFalse(GameScreen.needRestart);
        assertEquals(0, player.state);
        // The restart's own frame is drawn with the view inside the map.
        assertTrue(GameScreen.cameraX >= 0 && GameScreen.cameraY <= GameScreen.maxCameraY);
    }

    @Test
    public void restartsAtTheTouchedCheckpointWithTheViewAndHealth() {
        Play.start(0);
        Actor player = Play.place(880, 216);
        Play.hold(Canvas.KEY_NUM6, 12);
        assertNull(GameScreen.getActorById(1));
        // Walking past checkpoint actor 1 removes it and stores x 900; the restart puts the player
        // there with health 4 and the view within 8 pixels of the stored one.
        assertEquals(900 << 8, Actor.checkpointX);
        int viewX = GameScreen.checkpointCameraX;
        Play.hold(Canvas.KEY_NUM6, 20);
        assertEquals(22, player.state);
        Play.framesWhile(40, () -> GameScreen.needRestart);
        assertEquals(900 << 8, player.posX);
        assertEquals(216 << 8, player.posY);
        assertEquals(4, player.health);
        assertEquals(viewX, GameScreen.cameraX, 8);
    }
}
