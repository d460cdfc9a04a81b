/*
 * Plays stages 1 and 6 to check the fight: the player's hit chain, soldiers, a beast, a shooting
 * soldier, a turret, stomps, back hits, death and restart, and the boss arena. Record actors are
 * looked up by record index with GameScreen.getActorById, which searches only the live list, so
 * null means the actor has left it. Actor.random is seeded before hits whose results are checked,
 * so the same animations and health come out on every run. The helpers soldierBeside, untilOpen
 * and hit set up a scene or repeat an attack until it lands.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The player's hits, the enemies and the damage they deal, on stage 1. */
public class FightTest {
    /** Stage 1 with its first soldier out of its start, and the player beside it. */
    private static Actor soldierBeside(int dx, boolean playerFacingLeft) {
        Play.start(1);
        Play.place(160, 216);
        // Twenty-seven frames give the first soldier time to leave its starting spot, so the
        // position read next is where it stands now.
        Play.frames(27);
        Actor soldier = GameScreen.getActorById(1);
        // A positive dx puts the player to the soldier's right, a negative one to its left.
        Play.place((soldier.posX >> 8) + dx, 216).facingLeft = playerFacingLeft;
        return soldier;
    }

    @Test
    public void hitsChainIntoACombo() {
        Actor soldier = soldierBeside(20, true);
        Actor player = Play.player();
        Actor.random.setSeed(1);
        boolean flash = false, afterimage = false, effect = false;
        StringBuilder anims = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            Play.press(Canvas.KEY_NUM5);
            // Each id is stored with a space on both sides, so " 2 " cannot match inside " 22 ".
            // The string lists each animation once, in the order first seen.
            if (anims.indexOf(" " + player.animId + " ") < 0) {
                anims.append(" " + player.animId + " ");
            }
            // gameState 31 is the two-frame white flash of a finishing blow, so it is sampled
            // after every press.
            flash |= GameScreen.gameState == 31;
            afterimage |= Play.find(0, player.animId) != player && Play.find(0, player.animId) != null;
            for (int k = 0; k < GameScreen.actorCount; k++) {
                // A second actor showing the player's animation, or any actor in state 14, counts
                // as an afterimage. Any kind 3 actor counts as the hit effect.
                afterimage |= GameScreen.actors[k].state == 14;
                effect |= GameScreen.actors[k].kind == 3;
            }
        }
        assertTrue(anims.toString(), anims.toString().startsWith(" 22  23  24  25  26  27  28 "));
        assertTrue(flash);
        assertTrue(afterimage);
        assertTrue(effect);
        assertTrue(soldier.health < 0);
    }

    @Test
    public void aSoldierPatrolsTurnsAtItsEndsAndStrikesThePlayerItSees() {
        Play.start(1);
        Actor player = Play.place(160, 216);
        Play.frames(2);
        Actor soldier = GameScreen.getActorById(1);
        int left = soldier.posX, right = soldier.posX;
        boolean turned = false;
        for (int i = 0; i < 100; i++) {
            Play.frames(1);
            left = Math.min(left, soldier.posX);
            right = Math.max(right, soldier.posX);
            turned |= soldier.facingLeft;
        }
        assertTrue(turned);
        // In fixed point, the soldier stays between 262 and 342 px and covers more than 60 px of
        // that span.
        assertTrue(right <= 342 << 8 && left >= 262 << 8 && right - left > 60 << 8);
        // The player is placed 40 px away on the side the soldier faces, in front of it.
        Play.place((soldier.posX >> 8) + (soldier.facingLeft ? -40 : 40), 216);
        Play.framesWhile(10, () -> player.state != 4);
        assertEquals(8, soldier.moveType);
        assertEquals(4, player.state);
        assertEquals(17, player.animId);
        assertEquals(3, player.health);
    }

    /** A charge that hits knocks the player clear, with time to act before the beast comes again. */
    @Test
    public void aBeastsChargeCostsOneHealthAndKnocksThePlayerClear() {
        Play.start(1);
        Actor player = Play.place(470, 216);
        Play.framesWhile(80, () -> player.health == 4);
        assertEquals(4, GameScreen.getActorById(2).animId);
        Play.framesWhile(20, () -> player.state == 4);
        Play.frames(4);
        assertEquals(3, player.health);
    }

    @Test
    public void aShootingSoldierFiresShotsThatHurt() {
        Play.start(1);
        Actor player = Play.place(620, 216);
        Play.framesWhile(60, () -> player.health == 4);
        assertNotNull(Play.find(2, 1));
        assertEquals(3, player.health);
    }

    @Test
    public void aFallingPlayerStompsAnEnemy() {
        Actor soldier = soldierBeside(0, false);
        Actor player = Play.place(soldier.posX >> 8, 120);
        // State 3 with animation 16, set by hand, makes the player fall from 96 px above the
        // ground line at 216.
        player.state = 3;
        player.setAnimation(16, true);
        Play.framesWhile(15, () -> player.animId != 9);
        assertEquals(9, player.animId);
        assertEquals(7, player.state);
        assertEquals(5, soldier.health);
        assertTrue(player.velY < 0);
    }

    @Test
    public void aBackHitKillsASoldierThatDropsAPickupAndStaysGone() {
        Actor soldier = soldierBeside(-20, false);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(48, Play.player().animId);
        Play.frames(30);
        assertTrue(soldier.removed);
        // Bit 16 of the record's fifth byte marks it removed for good, so updateRange never brings
        // soldier 1 back.
        assertTrue(GameScreen.isRecordRemoved(1));
        assertNotNull(Play.find(17, 0));
    }

    /** The back attack reaches as far as the rule that picks it: a beast 45 px ahead is struck. */
    @Test
    public void aBackAttackReachesABeastAsFarAheadAsItIsChosenFor() {
        Play.start(1);
        Play.place(440, 216);
        Play.frames(2);
        Actor beast = GameScreen.getActorById(2);
        // Waits, at most 400 frames, until the beast faces right and has left moveType 2.
        Play.framesWhile(400, () -> beast.facingLeft || beast.moveType == 2);
        Play.place((beast.posX >> 8) - 45, 216);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(48, Play.player().animId);
        Play.frames(10);
        assertEquals(0, beast.health);
    }

    @Test
    public void theTurretFiresEveryFortyFramesAndItsShotHurts() {
        Play.start(1);
        Actor player = Play.place(825, 216);
        Play.framesWhile(60, () -> Play.find(12, 0) == null);
        Actor shot = Play.find(12, 0);
        assertNotNull(shot);
        // Ids from 250 up belong to spawned actors, not records. A velX below 0 means the shot
        // flies left.
        assertTrue(shot.id >= 250);
        assertTrue(shot.velX < 0);
        Play.framesWhile(40, () -> player.health == 4);
        assertEquals(3, player.health);
    }

    @Test
    public void damageDownToNothingKillsThePlayerAndRestarts() {
        Actor soldier = soldierBeside(40, true);
        Actor player = Play.player();
        player.health = 1;
        Play.framesWhile(20, () -> player.state != 6);
        assertEquals(6, player.state);
        Play.frames(1);
        // needRestart holds until tick has counted progress past 30 frames. The loop below waits
        // for that to happen.
        assertTrue(GameScreen.needRestart);
        Play.framesWhile(40, () -> GameScreen.needRestart);
        assertEquals(4, player.health);
        // The test expects the restart to bring the player back at 40 px with full health, while
        // the soldier stays beyond 200 px.
        assertEquals(40 << 8, player.posX);
        assertTrue(soldier.posX > 200 << 8);
    }

    /**
     * The soldier's table: the distance threshold picks a strike up close and a lunge further off,
     * and the id look-up turns the player's hit into the matching reaction and damage.
     */
    @Test
    public void tableLookupsPickTheEntryForDistanceAndHit() {
        Actor soldier = soldierBeside(20, true);
        Play.frames(2);
        assertEquals(3, soldier.animId);
        soldier = soldierBeside(45, true);
        Play.frames(2);
        assertEquals(23, soldier.animId);
        soldier = soldierBeside(20, true);
        Actor.random.setSeed(1);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(1);
        assertEquals(22, Play.player().animId);
        assertEquals(5, soldier.animId);
        assertEquals(5, soldier.health);
        soldier = soldierBeside(-20, false);
        Play.press(Canvas.KEY_NUM5);
        Play.frames(1);
        assertEquals(18, soldier.animId);
        assertEquals(0, soldier.health);
    }

    /**
     * A player beaten in the arena by a boss it has already hurt starts the stage again, free,
     * walks back in to the boss at full health, and beats it.
     */
    @Test
    public void aPlayerBeatenInTheArenaWalksBackInToTheBossAndBeatsIt() {
        Play.start(6);
        Actor player = Play.player();
        Play.walkTo(340);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(395);
        assertTrue(GameScreen.cameraLocked);
        Actor boss = GameScreen.getActorById(1);
        Actor.random.setSeed(3);
        // At most 12 attempts, stopping once the boss is down from its full 24 to 18.
        for (int i = 0; i < 12 && boss.health > 18; i++) {
            hit(boss, -24);
        }
        assertEquals(18, boss.health);
        player.health = 1;
        // The player walks right with one health until it dies, for at most 300 frames.
        Play.holdWhile(Canvas.KEY_NUM6, 300, () -> player.health > 0);
        Play.framesWhile(200, () -> player.posX != 40 << 8);
        Play.frames(10);
        assertFalse(GameScreen.cameraLocked);
        assertEquals(40 << 8, player.posX);
        Play.walkTo(340);
        Play.jump(Canvas.KEY_NUM3);
        Play.walkTo(440);
        Play.frames(5);
        assertTrue(GameScreen.cameraLocked);
        // The arena's camera lock holds the view at cameraX 370.
        assertEquals(370, GameScreen.cameraX);
        // updateRange never takes out a kind 5 boss, and a restart puts it back, so the boss meets
        // the player again at its full 24.
        assertEquals(24, GameScreen.getActorById(1).health);
        Actor.random.setSeed(1);
        Play.fight(1);
        Play.frames(30);
        assertTrue(GameScreen.isRecordRemoved(1));
    }

    /** Runs frames until the boss stands open to hits, its health bar showing. */
    private static void untilOpen(Actor boss) {
        Play.framesWhile(200, () -> boss.animId != 30);
        // The boss is expected to have bit 1024 of its flags set while it is open to hits.
        assertTrue((boss.flags & 1024) != 0);
    }

    /** Hits the boss from dx px beside it until one lands. */
    private static void hit(Actor boss, int dx) {
        int health = boss.health;
        // Up to 20 attempts. Any change in health ends the loop.
        for (int i = 0; i < 20 && boss.health == health; i++) {
            untilOpen(boss);
            // A positive dx puts the player on the boss's right, so the player turns to face left,
            // toward it.
            Play.place((boss.posX >> 8) + dx, 216).facingLeft = dx > 0;
            Play.press(Canvas.KEY_NUM5);
            // Eight frames let the swing land before the health is read again.
            Play.frames(8);
        }
    }

    @Test
    public void theBossHoldsPlayBehindALockTakesHitsDropsPickupsAndOpensTheWayOut() {
        Play.start(6);
        Play.place(390, 216);
        Play.frames(3);
        // State 19 holds play while tick counts frames up to the pending actor's cooldown.
        // bossState is -1 while the hold lasts.
        assertEquals(19, GameScreen.gameState);
        assertEquals(-1, GameScreen.bossState);
        assertTrue(GameScreen.cameraLocked);
        Actor boss = GameScreen.getActorById(1);
        Play.frames(10);
        assertEquals(0, boss.stateTime);
        Play.frames(25);
        // Once the hold ends, tick has set bossState to 0 and returned to PLAYING.
        assertEquals(0, GameScreen.bossState);
        assertEquals(GameScreen.PLAYING, GameScreen.gameState);
        Actor.random.setSeed(3);
        for (int i = 0; i < 4; i++) {
            hit(boss, -24);
        }
        assertTrue(boss.health < 24);
        // A landed hit may drop a kind 17 pickup with animation 0 or 18.
        assertTrue(Play.find(17, 0) != null || Play.find(17, 18) != null);
        // Beaten from its right, the player walks out left over its body and the low wall to the
        // trigger that ends the stage.
        boss.health = 1;
        hit(boss, 24);
        Play.frames(30);
        assertTrue(GameScreen.isRecordRemoved(1));
        assertNull(GameScreen.getActorById(2));
        Play.walkTo(395);
        Play.jump(Canvas.KEY_NUM1);
        // Left is held until the stage changes. State 14 makes tick load stage + 1, which is 7
        // here.
        Play.holdWhile(Canvas.KEY_NUM4, 300, () -> GameScreen.stage == 6);
        assertEquals(7, GameScreen.stage);
    }
}
