import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game as its thread does, one tick and one paint a frame, on MicroEmulator's headless
 * device, with keys given as the screen receives them.
 */
class Play {
    static GameScreen screen;
    /** The screen as the last frame painted it. */
    static Image image;
    private static Graphics graphics;

    /** A new screen on the stage given; stage 0 comes from the reset state the MIDlet starts in. */
    static GameScreen start(int stage) {
        // The emulator, screen and image are made once per JVM; later starts reuse them and reset
        // only the game.
        if (screen == null) {
            org.microemu.app.Headless.main(new String[0]);
            screen = new GameScreen();
            image = Image.createImage(176, 176);
            graphics = image.getGraphics();
        }
        // Tests read hitCount as an absolute number, so each start zeroes it.
        Actor.hitCount = 0;
        // changeState(0) plus one frame gives stage 0. Any other stage then overwrites the number
        // and loads over it.
        GameScreen.changeState(0);
        frames(1);
        if (stage != 0) {
            GameScreen.stage = stage;
            GameScreen.loadStage();
            frames(1);
        }
        return screen;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // tick comes before paint, in the order the game thread uses.
            GameScreen.tick();
            screen.paint(graphics);
        }
    }

    /** Runs frames while the condition holds, at most count of them. */
    static void framesWhile(int count, java.util.function.BooleanSupplier condition) {
        // The condition is checked before each frame. If it is false at the start, no frame runs,
        // and reaching count returns without failing.
        for (int i = 0; i < count && condition.getAsBoolean(); i++) {
            frames(1);
        }
    }

    static void hold(int key, int count) {
        screen.keyPressed(key);
        frames(count);
        screen.keyReleased(key);
    }

    /**
     * The key is released before the frame runs, so that single frame has to act on the press
     * alone.
     */
    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
        frames(1);
    }

    /** Holds a key while the condition holds, at most count frames. */
    static void holdWhile(int key, int count, java.util.function.BooleanSupplier condition) {
        screen.keyPressed(key);
        framesWhile(count, condition);
        screen.keyReleased(key);
    }

    /** Walks right or left until the player reaches x. */
    static void walkTo(int x) {
        // Positions are compared in whole pixels, and the walk stops on the first frame at or past
        // x, so it may overshoot.
        boolean right = x > player().posX >> 8;
        holdWhile(right ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, 600,
                () -> right ? player().posX >> 8 < x : player().posX >> 8 > x);
    }

    /** Jumps with the key (1 left, 2 up, 3 right) and waits until the player stands again, on the ground or on an object. */
    static void jump(int key) {
        press(key);
        // Both state 0 and state 18 count as standing.
        framesWhile(80, () -> player().state != 0 && player().state != 18);
    }

    /** Walks up to the live actor with that id, turns to it and hits it until it is beaten. */
    static void fight(int id) {
        for (int i = 0; i < 600 && GameScreen.getActorById(id) != null
                && GameScreen.getActorById(id).health > 0; i++) {
            int dx = (GameScreen.getActorById(id).posX - player().posX) >> 8;
            // Beyond 30 pixels, or when facing away, the player steps one frame toward the actor;
            // otherwise it hits.
            if (Math.abs(dx) > 30 || player().facingLeft != dx < 0) {
                hold(dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, 1);
            } else {
                press(Canvas.KEY_NUM5);
            }
        }
    }

    /** Rides a drifting platform, holding against each drift, until it stops. */
    static void ride() {
        for (int i = 0; i < 300 && player().state == 18 && (player().target.animId == 1 || player().target.animId == 2); i++) {
            // The sign of markX picks the key that holds against the drift.
            hold(Actor.markX > 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6, 1);
        }
    }

    /** Holds right until the next stage loads. */
    static void walkOut() {
        int stage = GameScreen.stage;
        holdWhile(Canvas.KEY_NUM6, 600, () -> GameScreen.stage == stage);
    }

    static Actor player() {
        return Actor.player;
    }

    /** Puts the player at a pixel position of the stage; a view that follows it goes along. */
    static Actor place(int x, int y) {
        Actor.player.posX = x << 8;
        Actor.player.posY = y << 8;
        // The view moves only when it is neither snapped nor locked. For example, x 160 facing
        // right gives cameraX 102, and y 216 gives cameraY 84.
        if (!GameScreen.cameraSnap && !GameScreen.cameraLocked) {
            GameScreen.cameraX = x - (Actor.player.facingLeft ? 117 : 58);
            GameScreen.cameraY = y - 132;
        }
        return Actor.player;
    }

    static Actor find(int kind, int anim) {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i].kind == kind && GameScreen.actors[i].animId == anim) {
                return GameScreen.actors[i];
            }
        }
        return null;
    }
}
