/*
 * Drives stages 4 and 5 through Play: each scene places the player beside one mechanism, feeds
 * keys frame by frame and checks actor states, animation ids, tiles and level records against
 * fixed values. Positions are fixed point with 8 fraction bits, so 415 << 8 is pixel 415, while
 * camera values and tile reads are plain numbers. Actors are looked up by their record id through
 * GameScreen.getActorById, which gives null once an actor is gone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Blocks, vehicles, platforms and conveyors on stage 4. */
public class MechanismsTest {
    /** The stage with the player at (x, y) and the view settled on it. */
    static Actor at(int stage, int x, int y) {
        Play.start(stage);
        // The 20 frames after place let the stage settle around the new position before any actor
        // is looked up by id.
        Actor player = Play.place(x, y);
        Play.frames(20);
        return player;
    }

    @Test
    public void aBlockIsPushedToTheWallAndBlocksAreStoodOnOrHungFromAndClimbed() {
        // From x 260, holding right pushes block 2: the player is in state 16 on anim 59 and the
        // block moves on anim 25.
        Actor player = at(4, 260, 216);
        Actor block = GameScreen.getActorById(2);
        Play.hold(Canvas.KEY_NUM6, 20);
        assertEquals(16, player.state);
        assertEquals(59, player.animId);
        assertEquals(25, block.animId);
        assertTrue(block.posX > 300 << 8);
        // 130 more frames take the block to x 415, where it stops exactly, so the whole
        // fixed-point value can be compared.
        Play.hold(Canvas.KEY_NUM6, 130);
        assertEquals(415 << 8, block.posX);
        // Two frames after the push ends the block rests on anim 24 and the player is back in
        // state 0.
        Play.frames(2);
        assertEquals(24, block.animId);
        assertEquals(0, player.state);
        Play.place(370, 216);
        Play.press(Canvas.KEY_NUM3);
        // framesWhile stops as soon as state 18 is reached, so the jump onto the block must land
        // within 30 frames; the player's feet end at 184, 32 pixels up from the floor at 216.
        Play.framesWhile(30, () -> Play.player().state != 18);
        assertEquals(18, player.state);
        assertSame(block, player.target);
        assertEquals(184 << 8, player.posY);
        // The second scene restarts stage 4 under block 7; a jump straight up gives state 17 on
        // anim 12, and once state 17 ends the player stands on that block.
        player = at(4, 1296, 216);
        Play.press(Canvas.KEY_NUM2);
        Play.framesWhile(30, () -> Play.player().state != 17);
        assertEquals(12, player.animId);
        Play.framesWhile(20, () -> Play.player().state == 17);
        assertEquals(18, player.state);
        assertSame(GameScreen.getActorById(7), player.target);
    }

    @Test
    public void aCartIsRiddenAndJumpedOffAndAFloatingBlockCarriesThePlayerSlowerHereDownASlope() {
        // From x 530 a jump up-right lands on cart 3, which takes the view as focusActor and turns
        // to anim 1.
        Actor player = at(4, 530, 216);
        Actor cart = GameScreen.getActorById(3);
        Play.press(Canvas.KEY_NUM3);
        Play.framesWhile(30, () -> Play.player().state != 18);
        assertEquals(65, player.animId);
        assertSame(cart, GameScreen.focusActor);
        assertEquals(1, cart.animId);
        int x = cart.posX;
        // Two frames show the cart moving right with the player aboard.
        Play.frames(2);
        assertTrue(cart.posX > x);
        // press runs one frame after the key, so the jump off, state 1, is already under way.
        Play.press(Canvas.KEY_NUM2);
        assertEquals(1, player.state);
        // At 850 the player lands on floating block 4, which starts anim 8 at velX 768, 3 pixels a
        // frame since 768 >> 8 is 3.
        player = at(4, 850, 216);
        Actor block = GameScreen.getActorById(4);
        Play.press(Canvas.KEY_NUM3);
        Play.framesWhile(30, () -> Play.player().state != 18);
        assertEquals(8, block.animId);
        assertEquals(768, block.velX);
        // Anim 8 must end within 80 frames and give way to anim 5, during which posY grows; anim 6
        // follows, and four frames later the player is in state 0.
        Play.framesWhile(80, () -> block.animId == 8);
        assertEquals(5, block.animId);
        int y = block.posY;
        Play.framesWhile(20, () -> block.animId == 5);
        assertTrue(block.posY > y);
        assertEquals(6, block.animId);
        Play.frames(4);
        assertEquals(0, player.state);
    }

    @Test
    public void aBlockFollowsThePlayersHealthAndGoesWhenItRises() {
        Actor player = at(4, 1280, 216);
        Actor block = GameScreen.getActorById(7);
        // Block 7 copies the player's health: 3 shows on it one frame after it is set.
        player.health = 3;
        Play.frames(1);
        assertEquals(3, block.health);
        // Raising health to 4 removes block 7 within two frames.
        player.health = 4;
        Play.frames(2);
        assertNull(GameScreen.getActorById(7));
    }

    @Test
    public void theGateSetsTheLiftGoingAndItCarriesThePlayerUp() {
        Actor player = at(4, 1130, 216);
        Actor lift = GameScreen.getActorById(5);
        // The lift, actor 5, rests on anim 8 until seven frames of walking right from 1130 switch
        // it to anim 11.
        assertEquals(8, lift.animId);
        Play.hold(Canvas.KEY_NUM6, 7);
        assertEquals(11, lift.animId);
        // It runs until anim 9, when it is level with the floor at 216.
        Play.framesWhile(80, () -> lift.animId != 9);
        assertEquals(216 << 8, lift.posY);
        Play.press(Canvas.KEY_NUM3);
        Play.framesWhile(30, () -> Play.player().state != 18);
        assertSame(lift, player.target);
        // Within four frames of the player landing on it, the lift goes to anim 10 and rises,
        // stopping at 100 with the player at 92, 8 less than the lift's posY.
        Play.frames(4);
        assertEquals(10, lift.animId);
        Play.framesWhile(80, () -> lift.animId == 10);
        assertEquals(100 << 8, lift.posY);
        assertEquals(92 << 8, player.posY);
        assertEquals(18, player.state);
    }

    /** Set going, the lift is still a lift after the player walks out of its range and back. */
    @Test
    public void aLiftSetGoingStillCarriesThePlayerUpWhenThePlayerComesBack() {
        Actor player = at(4, 1130, 216);
        Actor lift = GameScreen.getActorById(5);
        Play.hold(Canvas.KEY_NUM6, 7);
        Play.framesWhile(80, () -> lift.animId != 9);
        // The route left to 980, with the jumps it needs, and back to 1166 takes the player away
        // from the lift and returns it beside it before the final jump aboard.
        Play.walkTo(1100);
        Play.jump(Canvas.KEY_NUM1);
        Play.walkTo(980);
        Play.walkTo(1054);
        Play.jump(Canvas.KEY_NUM3);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(1166);
        Play.press(Canvas.KEY_NUM3);
        Play.framesWhile(30, () -> player.state != 18);
        // Sixty frames give the lift time to finish rising, so the player must end at 92 as in the
        // plain ride.
        Play.frames(60);
        assertEquals(92 << 8, player.posY);
    }

    @Test
    public void aGrabberClosesOnAJumpingPlayerHoldsItAndLetsItGoClear() {
        Actor player = at(4, 1440, 216);
        // From x 1440 a jump straight up reaches state 24 within 20 frames: grabber 8 turns to
        // variant 1 and the player to anim 60.
        Play.press(Canvas.KEY_NUM2);
        Play.framesWhile(20, () -> player.state != 24);
        assertEquals(60, player.animId);
        assertEquals(1, GameScreen.getActorById(8).variant);
        int y = player.posY;
        // Twelve frames later anim 61 holds the player at the posY it had when the grab began.
        Play.frames(12);
        assertEquals(61, player.animId);
        assertEquals(y, player.posY);
        // When state 24 ends, anim 63 lets it go; once in state 0, ten frames later it still
        // stands at 216.
        Play.framesWhile(40, () -> player.state == 24);
        assertEquals(63, player.animId);
        Play.framesWhile(40, () -> player.state != 0);
        Play.frames(10);
        assertEquals(0, player.state);
        assertEquals(216 << 8, player.posY);
    }

    @Test
    public void aConveyorCarriesThePlayerStandingOnIt() {
        // Stage 4 is started without at, so the 10 frames after place are all the conveyor gets:
        // velX 1024 is 4 pixels a frame, and 166 is 36 pixels on from 130, less than the 40 of ten
        // full frames.
        Play.start(4);
        Actor player = Play.place(130, 216);
        Play.frames(10);
        assertEquals(1024, player.velX);
        assertEquals(0, player.state);
        assertTrue(player.posX >= 166 << 8);
    }

    @Test
    public void brokenCellsClearAndTheTogglesBesideThemFollow() {
        at(5, 150, 216);
        // Before the hit, cells (10, 11) and (12, 11) both read 1.
        assertEquals(1, GameScreen.getTile(10, 11));
        assertEquals(1, GameScreen.getTile(12, 11));
        Play.press(Canvas.KEY_NUM5);
        Play.frames(10);
        // Ten frames after the action key three cells read -1 while (12, 9) keeps 1, actor 9 shows
        // anim 1 and actor 3 is gone.
        assertEquals(-1, GameScreen.getTile(10, 11));
        assertEquals(-1, GameScreen.getTile(11, 10));
        assertEquals(-1, GameScreen.getTile(12, 11));
        assertEquals(1, GameScreen.getTile(12, 9));
        assertEquals(1, GameScreen.getActorById(9).animId);
        assertNull(GameScreen.getActorById(3));
    }

    @Test
    public void aTouchedGateOpensTheChestAndTheCrankTurnsWithThePlayer() {
        at(5, 300, 216);
        // Six frames of walking right from 300 touch the gate, and chest 10 turns to anim 14.
        Play.hold(Canvas.KEY_NUM6, 6);
        Actor chest = GameScreen.getActorById(10);
        assertEquals(14, chest.animId);
        // Turned back as the chest opens, the view falls behind the items, which are still there
        // when the player walks on to them.
        Play.hold(Canvas.KEY_NUM4, 6);
        Play.frames(4);
        // The chest's anim 15 also appears as byte 3 of record 10 in levelRecords.
        assertEquals(15, chest.animId);
        assertEquals(15, GameScreen.levelRecords[GameScreen.levelOffsets[10] + 3]);
        int items = 0;
        // Counts live actors of kind 17 on anim 1; three must be there after the chest opens.
        for (int i = 0; i < GameScreen.actorCount; i++) {
            items += GameScreen.actors[i].kind == 17 && GameScreen.actors[i].animId == 1 ? 1 : 0;
        }
        assertEquals(3, items);
        Play.walkTo(473);
        // Play.start set Actor.hitCount to 0, so walking over the three items leaves it at 3.
        assertEquals(3, Actor.hitCount);
        Actor player = Play.player();
        Actor crank = GameScreen.getActorById(12);
        Play.frames(2);
        // After two settling frames the action key gives state 19 and crank anim 7 in the same
        // frame; ten frames later the player is on anim 50 and the crank on anim 5.
        Play.press(Canvas.KEY_NUM5);
        assertEquals(19, player.state);
        assertEquals(7, crank.animId);
        Play.frames(10);
        assertEquals(50, player.animId);
        assertEquals(5, crank.animId);
    }

    @Test
    public void theBarrierHoldsThePlayerUntilTheGateSeesItsSoldierBeaten() {
        Actor player = at(5, 620, 216);
        Play.hold(Canvas.KEY_NUM6, 10);
        // Ten frames of walking right from 620 leave the player short of 640, where barrier 15 on
        // anim 3 stops it, while walking left still moves it.
        assertTrue(player.posX < 640 << 8);
        int x = player.posX;
        Play.hold(Canvas.KEY_NUM4, 5);
        assertTrue(player.posX < x);
        Actor barrier = GameScreen.getActorById(15);
        assertEquals(3, barrier.animId);
        Actor soldier = GameScreen.getActorById(13);
        // With the soldier at 1 health and the player 20 pixels to its right facing left, one
        // action key beats it; within 40 frames its record is removed, actor 14 is gone and the
        // barrier shows anim 0.
        soldier.health = 1;
        Play.place((soldier.posX >> 8) + 20, 216).facingLeft = true;
        Play.press(Canvas.KEY_NUM5);
        Play.frames(40);
        assertTrue(GameScreen.isRecordRemoved(13));
        assertNull(GameScreen.getActorById(14));
        assertEquals(0, barrier.animId);
        Play.place(620, 216);
        Play.hold(Canvas.KEY_NUM6, 15);
        assertTrue(player.posX > 650 << 8);
        // The camera cut takes the view away from it; it comes back open.
        Play.walkTo(690);
        // After the walk to 690 and 30 frames, walking back to 600 must get past 640 and find
        // barrier 15 still on anim 0.
        Play.frames(30);
        Play.walkTo(600);
        assertTrue(player.posX < 640 << 8);
        assertEquals(0, GameScreen.getActorById(15).animId);
    }

    @Test
    public void aCameraCutHoldsTheViewAndThePlayerAndAToggleStopsTheViewFollowing() {
        Actor player = at(5, 680, 216);
        Play.hold(Canvas.KEY_NUM6, 5);
        // Five frames of walking right from 680 give state 22 and fix cameraX at 760, which ten
        // more frames leave as it is.
        assertEquals(22, player.state);
        assertEquals(760, GameScreen.cameraX);
        Play.frames(10);
        assertEquals(760, GameScreen.cameraX);
        // Twelve frames later the player is back in state 0 and actor 16 is gone.
        Play.frames(12);
        assertEquals(0, player.state);
        assertNull(GameScreen.getActorById(16));
        Play.place(840, 216);
        Play.hold(Canvas.KEY_NUM6, 5);
        // From 840, five frames of walking right clear cameraFollowX, so ten more leave cameraX
        // unchanged, and twelve more set it again.
        assertFalse(GameScreen.cameraFollowX);
        int cameraX = GameScreen.cameraX;
        Play.hold(Canvas.KEY_NUM6, 10);
        assertEquals(cameraX, GameScreen.cameraX);
        Play.hold(Canvas.KEY_NUM6, 12);
        assertTrue(GameScreen.cameraFollowX);
    }

    @Test
    public void aDiveStartsASwimThatTheKeysSteerAndTheWaterTopEnds() {
        Actor player = at(5, 995, 216);
        // At 995 the action key gives state 11 on anim 33 and, four frames later, anim 34 with
        // posY at 166, 50 less than the floor's 216.
        Play.press(Canvas.KEY_NUM5);
        assertEquals(11, player.state);
        assertEquals(33, player.animId);
        Play.frames(4);
        assertEquals(34, player.animId);
        assertEquals(166 << 8, player.posY);
        Play.hold(Canvas.KEY_NUM2, 3);
        assertTrue(player.velY < 0);
        Play.hold(Canvas.KEY_NUM6, 12);
        // Twelve frames of right keep the speed within 2048, that is 1536 plus 512.
        assertTrue(Math.abs(player.velX) <= 1536 + 512);
        // At 1215 the dive gives state 23 and anim 39; two frames of right and eight of up leave
        // as state 3 past 1260.
        player = at(5, 1215, 216);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(23, player.state);
        Play.frames(4);
        assertEquals(39, player.animId);
        Play.frames(8);
        assertTrue(player.velX <= 1536 + 512);
        Play.hold(Canvas.KEY_NUM6, 2);
        Play.hold(Canvas.KEY_NUM2, 8);
        assertEquals(3, player.state);
        assertTrue(player.posX > 1260 << 8);
        // Facing left, the drift stops at the water's left wall; steered back right and up, the
        // swimmer leaves by the water top past the water wall.
        Actor swimmer = at(5, 1230, 216);
        // One frame of left turns the player before the dive; after 24 frames it still swims,
        // right of 1152.
        Play.hold(Canvas.KEY_NUM4, 2);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(24);
        assertEquals(23, swimmer.state);
        assertTrue(swimmer.posX > 1152 << 8);
        // holdWhile stops right at 1290, then up is held until state 23 ends.
        Play.holdWhile(Canvas.KEY_NUM6, 40, () -> swimmer.posX < 1290 << 8);
        Play.holdWhile(Canvas.KEY_NUM2, 40, () -> swimmer.state == 23);
        assertEquals(3, swimmer.state);
        assertTrue(swimmer.posX > 1260 << 8);
        // Swum up against the right wall, the swimmer moves off it to leave, and lands in the
        // water's floor, clear of the wall.
        Actor climber = at(5, 1215, 216);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(60);
        // After 60 frames of drift, up, left for at most 4 frames and up again take the climber
        // out, and it lands at 216.
        Play.holdWhile(Canvas.KEY_NUM2, 40, () -> climber.state == 23);
        Play.holdWhile(Canvas.KEY_NUM4, 4, () -> climber.state == 23);
        Play.holdWhile(Canvas.KEY_NUM2, 40, () -> climber.state == 23);
        Play.framesWhile(60, () -> climber.state != 0);
        assertEquals(216 << 8, climber.posY);
    }

    /**
     * A swimmer that leaves the water on its left swims again, leaves by the right door, and the
     * view follows it on to the end of the stage.
     */
    @Test
    public void aSwimmerOutOnTheLeftSwimsAgainAndTheViewFollowsItPastTheWater() {
        Actor player = at(5, 1100, 216);
        // One frame of left before the dive turns the swimmer; swimming up out, it lands at
        // exactly 1160.
        Play.walkTo(1215);
        Play.hold(Canvas.KEY_NUM4, 1);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(40);
        Play.holdWhile(Canvas.KEY_NUM2, 60, () -> player.state == 23);
        Play.framesWhile(60, () -> player.state != 0);
        assertEquals(1160 << 8, player.posX);
        Play.walkTo(1215);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(30);
        // Diving again, down is held until posY reaches 208, then right until state 23 ends, and
        // walkOut must reach stage 6.
        Play.holdWhile(Canvas.KEY_NUM8, 40, () -> player.posY < 208 << 8);
        Play.holdWhile(Canvas.KEY_NUM6, 80, () -> player.state == 23);
        Play.walkOut();
        assertEquals(6, GameScreen.stage);
    }
}
