import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Blocks, vehicles, platforms and conveyors on stage 4. */
public class MechanismsTest {
    /** The stage with the player at (x, y) and the view settled on it. */
    static Actor at(int stage, int x, int y) {
        Play.start(stage);
        Actor player = Play.place(x, y);
        Play.frames(20);
        return player;
    }

    /** Runs frames until the player's state is the one given, at most count of them. */
    static void until(int state, int count) {
        for (int i = 0; i < count && Play.player().state != state; i++) {
            Play.frames(1);
        }
    }

    @Test
    public void aBlockIsPushedToTheWallAndCanBeStoodOn() {
        Actor player = at(4, 260, 216);
        Actor block = GameScreen.getActorByIndex(2);
        Play.hold(Canvas.KEY_NUM6, 20);
        assertEquals(16, player.state);
        assertEquals(59, player.animId);
        assertEquals(25, block.animId);
        assertTrue(block.posX > 300 << 8);
        Play.hold(Canvas.KEY_NUM6, 130);
        assertEquals(415 << 8, block.posX);
        Play.frames(2);
        assertEquals(24, block.animId);
        assertEquals(0, player.state);
        Play.place(370, 216);
        Play.press(Canvas.KEY_NUM3);
        until(18, 30);
        assertEquals(18, player.state);
        assertSame(block, player.target);
        assertEquals(184 << 8, player.posY);
    }

    @Test
    public void aCartIsRiddenAndJumpedOffAndAFloatingBlockCarriesThePlayerSlowerHere() {
        Actor player = at(4, 530, 216);
        Actor cart = GameScreen.getActorByIndex(3);
        Play.press(Canvas.KEY_NUM3);
        until(18, 30);
        assertEquals(65, player.animId);
        assertSame(cart, GameScreen.focusActor);
        assertEquals(1, cart.animId);
        int x = cart.posX;
        Play.frames(2);
        assertTrue(cart.posX > x);
        Play.press(Canvas.KEY_NUM2);
        assertEquals(1, player.state);
        player = at(4, 850, 216);
        Actor block = GameScreen.getActorByIndex(4);
        Play.press(Canvas.KEY_NUM3);
        until(18, 30);
        assertEquals(8, block.animId);
        assertEquals(768, block.velX);
        for (int i = 0; i < 80 && block.animId == 8; i++) {
            Play.frames(1);
        }
        assertEquals(7, block.animId);
        assertTrue(block.posX > 1040 << 8);
    }

    @Test
    public void aBlockFollowsThePlayersHealthAndGoesWhenItRises() {
        Actor player = at(4, 1280, 216);
        Actor block = GameScreen.getActorByIndex(7);
        player.health = 3;
        Play.frames(1);
        assertEquals(3, block.health);
        player.health = 4;
        Play.frames(2);
        assertNull(GameScreen.getActorByIndex(7));
    }

    @Test
    public void theGateSetsTheLiftGoingAndItCarriesThePlayerUp() {
        Actor player = at(4, 1130, 216);
        Actor lift = GameScreen.getActorByIndex(5);
        assertEquals(8, lift.animId);
        Play.hold(Canvas.KEY_NUM6, 7);
        assertEquals(11, lift.animId);
        for (int i = 0; i < 80 && lift.animId != 9; i++) {
            Play.frames(1);
        }
        assertEquals(216 << 8, lift.posY);
        Play.press(Canvas.KEY_NUM3);
        until(18, 30);
        assertSame(lift, player.target);
        Play.frames(4);
        assertEquals(10, lift.animId);
        for (int i = 0; i < 80 && lift.animId == 10; i++) {
            Play.frames(1);
        }
        assertEquals(100 << 8, lift.posY);
        assertEquals(92 << 8, player.posY);
        assertEquals(18, player.state);
    }

    @Test
    public void aConveyorCarriesThePlayerStandingOnIt() {
        Play.start(4);
        Actor player = Play.place(130, 216);
        Play.frames(10);
        assertEquals(1024, player.velX);
        assertEquals(0, player.state);
        assertTrue(player.posX >= 166 << 8);
    }
}
