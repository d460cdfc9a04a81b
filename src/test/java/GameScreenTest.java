/*
 * Starts stage 0, holds right for 30 frames and checks that the player, kind 0 and id 0, moved
 * over 60 pixels, took the view along and faces right.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameScreenTest {
    @Test
    public void startsStageZeroAndWalksRightWithTheView() {
        Play.start(0);
        Actor player = Play.player();
        assertNotNull(player);
        assertEquals(0, player.kind);
        assertEquals(0, player.id);
        int x = player.posX;
        int cameraX = GameScreen.cameraX;
        Play.hold(Canvas.KEY_NUM6, 30);
        assertTrue(player.posX > x + (60 << 8));
        assertTrue(GameScreen.cameraX > cameraX + 30);
        assertFalse(player.facingLeft);
    }
}
