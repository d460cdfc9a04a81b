/*
 * Plays stage 2 through the Play helper and checks the player's actions there: score and health
 * pickups, hints that react to keys, the swing line, the beam, grab objects and hang points. Each
 * test builds its scene with at, then presses or holds keys and asserts on animation ids, states,
 * fixed-point positions and GameScreen's live list. Keys go in through the screen's keyPressed and
 * keyReleased. tick copies those bits each frame, so a press counts as pressed for one tick and as
 * held until it is released.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Items, hints, the swing line, the beam, grab objects and hang points on stage 2. */
public class ActionsTest {
    /** Stage 2 with the player at x on the ground and the view settled on it. */
    private static Actor at(int x, int y) {
        Play.start(2);
        Actor player = Play.place(x, y);
        // Twenty frames let moveCamera's easing, a quarter of the gap each frame, bring the view
        // close to the player.
        Play.frames(20);
        return player;
    }

    @Test
    public void scoreItemsCountAndChainTheComboAndAHealthItemHeals() {
        Actor player = at(80, 216);
        player.health = 2;
        Play.screen.keyPressed(Canvas.KEY_NUM6);
        // The key stays down, so keysDown keeps the right bit held each tick. The 40-frame cap
        // ends the walk if the third item is never reached.
        Play.framesWhile(40, () -> Actor.hitCount < 3);
        assertEquals(3, Actor.hitCount);
        assertEquals(3, Actor.comboCount);
        assertTrue(Actor.flashTimer > 0);
        Play.frames(12);
        Play.screen.keyReleased(Canvas.KEY_NUM6);
        assertEquals(3, player.health);
        assertNotNull(Play.find(17, 19));
        // Going 520 px away takes the pickups out of the live list. Only actors from records are
        // written back as they leave, so this checks that the pickup does not come back on the
        // return.
        Play.place(600, 216);
        Play.frames(2);
        Play.place(80, 216);
        Play.frames(2);
        assertNull(Play.find(17, 0));
    }

    @Test
    public void hintsGoOnTheKeyTheyShow() {
        at(200, 216);
        Actor hint = GameScreen.getActorById(5);
        assertEquals(11, hint.animId);
        // A waiting hint is not drawn: the sky shows where it stands.
        int[] pixel = new int[1];
        // Samples the screen 8 px above the hint. 0x5070a0 is the sky colour that paint fills in
        // before tiles and actors, so a drawn hint would change the pixel. The mask drops the
        // alpha byte.
        Play.image.getRGB(pixel, 0, 1, (hint.posX >> 8) - GameScreen.cameraX, (hint.posY >> 8) - GameScreen.cameraY - 8, 1, 1);
        assertEquals(0x5070a0, pixel[0] & 0xffffff);
        Play.hold(Canvas.KEY_NUM6, 4);
        assertEquals(9, hint.animId);
        Play.press(Canvas.KEY_NUM5);
        assertNull(GameScreen.getActorById(5));
        Play.hold(Canvas.KEY_NUM6, 12);
        Actor timed = GameScreen.getActorById(12);
        assertEquals(16, timed.animId);
        // Shift binds looser than addition, so the whole pixel sum becomes 8-bit fixed point: the
        // hint's hitbox offset below the view's bottom edge, which is 176 px down.
        assertEquals(GameScreen.cameraY + 176 + timed.hitbox[1] << 8, timed.posY);
        Play.frames(22);
        assertNull(GameScreen.getActorById(12));
        at(295, 216);
        Actor marker = Play.find(25, 9);
        assertNotNull(marker);
        assertEquals(0, marker.linkedId);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(1);
        assertNull(Play.find(25, 9));
    }

    @Test
    public void theSwingLineCarriesThePlayerAcrossAndAJumpLetsGo() {
        Actor player = at(295, 216);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(9, player.state);
        assertEquals(29, player.animId);
        assertSame(GameScreen.getActorById(7), Actor.nearestTarget);
        int right = 0;
        for (int i = 0; i < 20; i++) {
            Play.frames(1);
            right = Math.max(right, player.posX >> 8);
        }
        assertEquals(9, player.state);
        // From a start at 295 px, the swing must carry the player more than 85 px to the right.
        assertTrue(right > 380);
        Play.press(Canvas.KEY_NUM2);
        assertEquals(1, player.state);
        assertEquals(7, player.animId);
    }

    @Test
    public void theBeamHitsTheTargetInFrontThatThenReacts() {
        Actor player = at(455, 216);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(15, player.state);
        Play.frames(1);
        assertEquals(40, player.animId);
        Play.frames(2);
        assertEquals(15, player.state);
        // Drawing the beam's line takes the mark it was aimed at.
        assertEquals(0, Actor.markX);
        Actor target = GameScreen.getActorById(9);
        Play.framesWhile(10, () -> player.state == 15);
        assertEquals(17, target.animId);
        assertEquals(0, player.state);
    }

    @Test
    public void aGrabObjectCatchesAFallingPlayerAndAHangPointAJumpingOne() {
        Actor player = at(636, 180);
        Play.press(Canvas.KEY_NUM3);
        Play.framesWhile(20, () -> Play.player().state != 7);
        assertEquals(54, player.animId);
        assertEquals(1, GameScreen.getActorById(10).animId);
        Play.frames(8);
        assertEquals(57, player.animId);
        player = at(790, 216);
        Play.press(Canvas.KEY_NUM3);
        Play.framesWhile(20, () -> Play.player().state != 7);
        assertEquals(51, player.animId);
        // 820 << 8 is 820 px in the 8-bit fixed point that posX uses. The hang point holds the
        // player's x exactly there.
        assertEquals(820 << 8, player.posX);
        Play.frames(12);
        assertEquals(52, player.animId);
        Play.frames(20);
        assertEquals(0, player.state);
        assertTrue(player.posX > 840 << 8);
    }
}
