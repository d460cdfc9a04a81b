import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game's screen and thread. It loads the art, the actor sprites and the stages, runs one frame
 * of play about 15 times a second, draws the map, the actors and the HUD, turns keys into the bits
 * that Actor tests, and owns the camera, the tile map and the actor pool.
 */
public class GameScreen extends Canvas implements Runnable {
    /** The stages are numbered 0 to 7; completing the last one starts the game again at 0. */
    static final int STAGE_COUNT = 8;
    /** GameScreen's own state for plain play; 0, 14, 19 and 31 are the states the actors ask for. */
    static final int PLAYING = 1;

    static Graphics screenGraphics;
    static DirectGraphics directGraphics;

    static SpriteSheet[] sheets = new SpriteSheet[11];
    static Sprite[] actorSprites = new Sprite[29];
    static Image[] tileImages = new Image[2];
    static Image imgRing, imgTree, imgCover, imgDoor, imgBanner, imgSpace, imgSand, imgInterface,
            imgBackActor, imgShelf, imgHelp, imgShadow, logoImage;

    /**
     * The pool is filled once and never grows. Live actors are actors[0..actorCount), and actors
     * taken out are parked past actorCount so they can be used again. spawnActor returns null when
     * all 80 are live.
     */
    static Actor[] actors = new Actor[80];
    static int actorCount;
    /**
     * Sized to the pool so that every live actor fits when paint sorts them.
     */
    private static Actor[] drawOrder = new Actor[actors.length];
    /**
     * removeActor refuses a second entry for the same actor, so this can never hold more than the
     * pool.
     */
    private static Actor[] pendingRemovals = new Actor[actors.length];
    private static int pendingCount;
    /** The update loop's position and end, kept in step when an actor is removed at once. */
    private static int updateIndex, updateEnd;
    private static int nextSpawnId;

    /** The map: one signed byte a cell, row after row; rows is mapHeight and columns mapWidth. */
    private static byte[] tiles;
    static int mapHeight, mapWidth, maxCameraY;
    static byte[] levelRecords, levelRecordsCopy;
    static int[] levelOffsets;

    static int cameraX, cameraY, checkpointCameraX, checkpointCameraY;
    static int cameraSpeed, cameraSpeedBase, cameraTimer;
    private static int startSpeed;
    static boolean cameraSnap, cameraLocked, cameraFollowX;
    static Actor focusActor, cameraActor;
    /** Every player state change sets it; nothing here reads it. */
    static int movingFlag;

    static int stage, frameCount, progress, bossState;
    static boolean needRestart, hudDirty, scoreDirty, dirtyAll;
    static int gameState;
    private static int stateFrames;

    /**
     * keysPressedSinceFrame gathers presses between frames, so a tap shorter than one frame still
     * reaches the next tick.
     */
    private static int keysHeld, keysPressed, keysDown, keysPressedSinceFrame;
    /**
     * tick, paint and the key handlers all hold this lock, so key bits and actor state never
     * change partway through a frame or a draw.
     */
    private static final Object lock = new Object();
    private static DataInputStream resourceStream;
    private static Image hudImage;

    static {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
        }
    }

    /**
     * Loads the images and sheets first, then every actor kind's Sprite, which binds its image or
     * sheet when refreshed.
     */
    public GameScreen() {
        try {
            tileImages[0] = Image.createImage("/tiles0.png");
            tileImages[1] = Image.createImage("/tiles1.png");
            imgRing = Image.createImage("/ring.png");
            imgTree = Image.createImage("/tree.png");
            imgCover = Image.createImage("/cover.png");
            imgDoor = Image.createImage("/door.png");
            imgBanner = Image.createImage("/banner.png");
            imgSpace = Image.createImage("/space.png");
            imgSand = Image.createImage("/sand.png");
            imgInterface = Image.createImage("/interface.png");
            imgBackActor = Image.createImage("/backactor.png");
            imgShelf = Image.createImage("/shelf.png");
            imgHelp = Image.createImage("/help.png");
            imgShadow = Image.createImage("/shadow.png");
            logoImage = Image.createImage("/logo.png");
            for (int i = 0; i < sheets.length; i++) {
                sheets[i] = new SpriteSheet();
                sheets[i].load("/sheet" + i + ".bin");
            }
            DataInputStream stream = openResourceStream("/actors.bin");
            for (int kind = 0; kind < actorSprites.length; kind++) {
                actorSprites[kind] = new Sprite();
                actorSprites[kind].load(stream);
                actorSprites[kind].refresh();
            }
            closeResourceStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Made outside the try, so the HUD strip exists even if some art failed to load.
        hudImage = Image.createImage(176, 12);
    }

    /** One frame is key edges, update, repaint, then a fixed sleep; a dropped screen stops. */
    public void run() {
        while (TS.game == this) {
            synchronized (lock) {
                tick();
            }
            repaint();
            serviceRepaints();
            try {
                // 66 ms gives about 15 frames a second, but the frame's own work comes on top of
                // it, so the real rate is a little lower.
                Thread.sleep(66);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame of play, or the step of a state that holds play. */
    static void tick() {
        // keysHeld also includes this frame's presses, so a key pressed and released between two
        // frames still counts as held for one frame.
        keysPressed = keysPressedSinceFrame;
        keysPressedSinceFrame = 0;
        keysHeld = keysDown | keysPressed;
        // State 0 starts a new game, and states 0 and 14 fall through after loading. loadStage
        // sets PLAYING, so the new stage's first frame runs in this same tick.
        if (gameState == 0) {
            stage = 0;
            Actor.hitCount = 0;
            loadStage();
        } else if (gameState == 14) {
            stage = stage + 1 < STAGE_COUNT ? stage + 1 : 0;
            loadStage();
        } else if (gameState == 19) {
            // The kind 22 actor shows while play holds for its cooldown frames.
            if (++stateFrames > Actor.pendingActor.cooldown) {
                bossState = 0;
                Actor.pendingActor.deactivate(true);
                gameState = PLAYING;
            }
            return;
        } else if (gameState == 31) {
            // A finishing blow flashes the screen for two frames.
            if (++stateFrames >= 2) {
                gameState = PLAYING;
            }
            return;
        }
        frameCount++;
        // Actors spawned during these updates lie past updateEnd, so they are first updated next
        // frame. takeOut lowers both bounds when an actor leaves.
        updateEnd = actorCount;
        for (updateIndex = 0; updateIndex < updateEnd; updateIndex++) {
            Actor actor = actors[updateIndex];
            // An actor's first frame: stage records are initialized now that their spawner is done
            // with them; spawned actors were set up by their spawners, except the kind 17 pickups,
            // whose layer comes from initialize. A spawned actor's spawnId stays -2 until the view
            // has come to its x (updateRange).
            if (actor.spawnId == -1) {
                actor.spawnId = (short) (actor.id < 250 ? actor.id : -2);
                if (actor.id < 250 || actor.kind == 17) {
                    actor.initialize();
                }
                actor.hidden = false;
            }
            actor.update();
        }
        // The restart comes before the camera moves, so that the view it puts back is kept
        // inside the map before the frame is drawn.
        if (needRestart && ++progress > 30) {
            needRestart = false;
            // A run that crashed to a stop starts again at the stage's own speed.
            cameraSpeed = startSpeed;
            Actor.player.restoreCheckpoint();
            if (stage == 7) {
                // restoreCheckpoint put every record back as the stage began, so the actors from
                // records go without writing over them, and those near the view come back anew.
                for (int i = actorCount - 1; i >= 0; i--) {
                    if (actors[i].id > 0 && actors[i].id < 250) {
                        takeOut(actors[i]);
                    }
                }
            }
        }
        moveCamera();
        // Deferred removals wait until every update has run, so no actor disappears while another
        // might still refer to it this frame.
        for (int i = 0; i < pendingCount; i++) {
            takeOut(pendingRemovals[i]);
        }
        pendingCount = 0;
        updateRange();
    }

    /**
     * Actors live only near the view. One that is more than its savedX px left or right of the
     * view leaves the live list, once its first frame has given it that range. The player and the
     * companion that follows it stay, and so do the boss (kind 5), which a restart puts back where
     * it began, and a lift (kind 18), which takes its way up and down from its first frame at the
     * top and is set going by a gate that goes for good. A spawned actor leaves only once the
     * view has come to it, so that one put down beside a view that lags behind the player is
     * still there when the player walks on to it. A record that is neither hidden nor removed
     * comes to life once its stored x is within 30 px of the view, the smallest range, so that
     * nothing comes to life outside its own range.
     */
    private static void updateRange() {
        // Backwards, because an immediate removal shifts later entries down.
        for (int i = actorCount - 1; i >= 0; i--) {
            Actor actor = actors[i];
            // Positions are fixed point with 8 fraction bits: posX 0x5000 is x 80. 176 is the
            // view's width.
            int x = actor.posX >> 8;
            if (actor.spawnId == -2 && x >= cameraX && x <= cameraX + 176) {
                actor.spawnId = (short) actor.id;
            }
            if (actor != Actor.player && actor != Actor.companion && actor.kind != 5
                    && actor.kind != 18 && actor.spawnId >= 0
                    && (x < cameraX - actor.savedX || x > cameraX + 176 + actor.savedX)) {
                if (actor.id < 250 && (actor.kind == 22 || actor.kind == 25 || actor.kind == 27
                        || actor.kind == 28)) {
                    // initialize replaces these kinds' animation (a camera lock's with 12, which
                    // would bring it back as a camera cut), so the record keeps its own; every
                    // other actor comes back as it left.
                    int animAt = levelOffsets[actor.id] + 3;
                    byte anim = levelRecords[animAt];
                    removeActor(actor, true);
                    // save has just written the actor's current animation into the record, so the
                    // byte read before it is put back.
                    levelRecords[animAt] = anim;
                } else {
                    removeActor(actor, true);
                }
            }
        }
        for (int i = 0; i < levelOffsets.length; i++) {
            // The stored x is two unsigned bytes at record offset 6. Bits 8 and 16 of byte 4 mark
            // a record hidden or removed.
            int x = readBigEndianInt(levelRecords, levelOffsets[i] + 6, 2);
            if ((levelRecords[levelOffsets[i] + 4] & 24) == 0 && x >= cameraX - 30 && x <= cameraX + 206
                    && getActorById(i) == null) {
                spawnActor(i, true);
            }
        }
    }

    /**
     * A camera cut holds the view until cameraTimer runs out; running mode scrolls it by
     * cameraSpeed; otherwise the view follows the focus, framed as the player's first frame frames
     * it, unless it is locked. It never leaves the map.
     */
    private static void moveCamera() {
        if (cameraActor != null) {
            if (--cameraTimer <= 0) {
                cameraActor.removed = true;
                cameraActor = null;
                Actor.player.state = 0;
            }
        } else if (!cameraLocked && focusActor != null) {
            // Facing right puts the focus 58 px from the left edge, leaving 118 px ahead. Facing
            // left puts it at 117 px, leaving 117 px ahead on the left.
            int targetX = (focusActor.posX >> 8) - (focusActor.facingLeft ? 117 : 58);
            if (cameraSnap) {
                cameraX += cameraSpeed;
            } else if (cameraFollowX) {
                // Each frame closes a quarter of the gap, truncated toward zero. A gap of 100
                // moves 25, and a gap of 3 or less, either way, leaves the view still.
                cameraX += (targetX - cameraX) / 4;
            }
            // Frames the focus 132 px below the view's top.
            cameraY += ((focusActor.posY >> 8) - 132 - cameraY) / 4;
        }
        // The upper clamp comes first. On a map narrower than 176 px it goes negative, and the
        // next check then pins the view at 0.
        if (cameraX > mapWidth * 18 - 176) {
            cameraX = mapWidth * 18 - 176;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * A level file holds the map size, the running speeds, the cells, then the actor records back
     * to back. Records that are neither hidden nor removed come to life as the view comes near
     * them, starting with those near the stage's first view; the others wait to be activated.
     */
    static void loadStage() {
        try {
            DataInputStream stream = openResourceStream("/stage" + stage + ".bin");
            // Both sizes are unsigned shorts and both speeds one byte each. After the cells come
            // the record count and the byte length of all records.
            mapWidth = readUnsignedShort(stream);
            mapHeight = readUnsignedShort(stream);
            cameraSpeed = startSpeed = readUnsignedByte(stream);
            cameraSpeedBase = readUnsignedByte(stream);
            tiles = new byte[mapWidth * mapHeight];
            readBytes(stream, tiles, 0, tiles.length);
            levelOffsets = new int[readUnsignedShort(stream)];
            levelRecords = new byte[readUnsignedShort(stream)];
            readBytes(stream, levelRecords, 0, levelRecords.length);
            closeResourceStream();
        } catch (IOException e) {
            // A missing or short stage file ends the game thread, with the stage number in the
            // message.
            throw new RuntimeException("stage " + stage + ": " + e);
        }
        int offset = 0;
        for (int i = 0; i < levelOffsets.length; i++) {
            levelOffsets[i] = offset;
            // Each record is 18 bytes plus a tail whose length is its byte 5. A tail of 4 makes a
            // 22-byte record.
            offset += 18 + levelRecords[offset + 5];
        }
        // Taken before any actor writes back, so the copy holds the records as the stage began.
        levelRecordsCopy = new byte[levelRecords.length];
        System.arraycopy(levelRecords, 0, levelRecordsCopy, 0, levelRecords.length);
        // With 18-px cells and a 176-px view, 20 rows give 360 - 176 = 184. Maps of 9 rows or
        // fewer give 0.
        maxCameraY = Math.max(0, mapHeight * 18 - 176);
        Actor.player = null;
        Actor.companion = null;
        Actor.effect = null;
        Actor.pendingActor = null;
        Actor.nearestTarget = null;
        Actor.spawnCount = 0;
        // Actor.canHit lets the action key start a hit; only standing at a kind 13 object clears
        // it, so a stage starts with it set.
        Actor.canHit = true;
        focusActor = null;
        cameraActor = null;
        cameraX = 0;
        cameraY = 0;
        cameraLocked = false;
        cameraSnap = false;
        cameraFollowX = true;
        needRestart = false;
        actorCount = 0;
        pendingCount = 0;
        // Record indexes are the ids below 250, so spawned actors number from 250 up, starting
        // afresh each stage.
        nextSpawnId = 250;
        // Runs with the view at 0, so the records near the first view come to life before the
        // first frame.
        updateRange();
        gameState = PLAYING;
        dirtyAll = true;
    }

    public static void changeState(int state) {
        gameState = state;
        // States 19 and 31 count their frames from here. Setting gameState directly keeps the old
        // count.
        stateFrames = 0;
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            screenGraphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(0, 0, 176, 176);
            // The flash state fills the whole screen white and draws nothing else.
            if (gameState == 31) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 176);
                return;
            }
            g.setColor(0x5070a0);
            g.fillRect(0, 0, 176, 176);
            // Before the first stage loads, only the background shows.
            if (tiles == null) {
                return;
            }
            // Only the cells under the view are drawn. cameraY 20 gives rows 1 to 10.
            for (int row = cameraY / 18; row <= (cameraY + 175) / 18 && row < mapHeight; row++) {
                for (int col = cameraX / 18; col <= (cameraX + 175) / 18 && col < mapWidth; col++) {
                    int tile = tiles[row * mapWidth + col];
                    // Cells are signed bytes, so a negative code draws nothing. A code n is the
                    // 18-px column n of the tile strip.
                    if (tile >= 0) {
                        g.drawRegion(tileImages[0], tile * 18, 0, 18, 18, 0, col * 18 - cameraX, row * 18 - cameraY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Actors are drawn in ascending layer; an actor whose first frame has not come yet, or
            // a hidden one, is not drawn.
            int count = 0;
            for (int i = 0; i < actorCount; i++) {
                Actor actor = actors[i];
                if (actor.hidden || actor.spawnId == -1) {
                    continue;
                }
                // Insertion sort that moves only past strictly higher layers. Equal layers keep
                // list order, so a later actor draws over an earlier one on the same layer.
                int at = count++;
                while (at > 0 && drawOrder[at - 1].layer > actor.layer) {
                    drawOrder[at] = drawOrder[at - 1];
                    at--;
                }
                drawOrder[at] = actor;
            }
            for (int i = 0; i < count; i++) {
                drawOrder[i].draw(cameraX, cameraY);
            }
            // Set again so the HUD is drawn with the full-screen clip, whatever the actors left.
            g.setClip(0, 0, 176, 176);
            // The strip is redrawn only when flagged. Otherwise the cached image is copied as it
            // is.
            if (hudDirty || scoreDirty || dirtyAll) {
                drawHud();
            }
            g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The HUD strip: the player's health as four boxes and the score. */
    private static void drawHud() {
        Graphics g = hudImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 12);
        int health = Actor.player == null ? 0 : Actor.player.health;
        for (int i = 0; i < 4; i++) {
            // Health above 4 lights four boxes, and zero or less lights none.
            g.setColor(i < health ? 0xe02020 : 0x404040);
            g.fillRect(2 + i * 10, 2, 8, 8);
        }
        g.setColor(0xffffff);
        g.drawString(String.valueOf(Actor.hitCount), 174, 0, Graphics.TOP | Graphics.RIGHT);
        hudDirty = false;
        scoreDirty = false;
        dirtyAll = false;
    }

    /**
     * Paints that frame of an actor kind's sprite at (x, y). The only caller passes 3 and 2 for a
     * and b and nothing says what they change, so they are not used.
     */
    static void drawSpriteBox(int kind, int frame, int x, int y, int a, int b) {
        actorSprites[kind].paint(frame, x, y, false, false);
    }

    /** Draws the region of image at (x, y); flag 2 mirrors it left-right and flag 1 top-bottom. */
    static void drawSpriteClipped(DirectGraphics dg, Image image, int srcX, int srcY, int w, int h, int flags,
            int x, int y) {
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        // Both mirrors at once equal a half turn. Flag 1 alone, a mirror plus a half turn, flips
        // the image top to bottom.
        if ((flags & 3) == 3) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        } else if ((flags & 2) != 0) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else if ((flags & 1) != 0) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        // screenGraphics is the Graphics that paint last set, so this draws correctly only inside
        // paint.
        screenGraphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A short tone for each sound id; a device that cannot play it stays silent. */
    static void playSound(int id) {
        try {
            // A MIDI note of 72 + 3·id for 80 ms at volume 60. Id 0 plays note 72. Ids above 18 go
            // past note 127, which playTone rejects, so they stay silent.
            Manager.playTone(72 + id * 3, 80, 60);
        } catch (Exception e) {
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            int bit = keyBit(keyCode);
            keysDown |= bit;
            keysPressedSinceFrame |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            // Only the held bit clears. A press this frame still reads as held through
            // keysPressed.
            keysDown &= ~keyBit(keyCode);
        }
    }

    /** Up 1, down 2, left 4, right 8, jump left 32 (key 1), jump right 128 (key 3), action 0x100000. */
    private int keyBit(int keyCode) {
        // Number keys are matched before game actions, so keys 1 and 3 give the jumps even where
        // the device also maps them to game actions.
        switch (keyCode) {
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 128;
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 0x100000;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x100000;
        }
        // Any other key sets no bit.
        return 0;
    }

    static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** A cell's code; outside the map reads solid (1). */
    static int getTile(int col, int row) {
        // The edges act as walls, floor and ceiling.
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return 1;
        }
        return tiles[row * mapWidth + col];
    }

    /** The cell at a fixed-point position. */
    static int getTileAt(int x, int y) {
        // Needed because shift and divide round a small negative toward column 0. x = -256 gives
        // (-1) / 18 = 0, which would read a cell inside the map.
        if (x < 0 || y < 0) {
            return 1;
        }
        return getTile((x >> 8) / 18, (y >> 8) / 18);
    }

    /** The cell at (x, y) and the rows cells above it, element i being i rows up. */
    static byte[] getColumnTiles(int x, int y, int rows) {
        // Holds rows + 1 entries. 18 << 8 is one cell in fixed point, and cells above the map read
        // solid.
        byte[] column = new byte[rows + 1];
        for (int i = 0; i <= rows; i++) {
            column[i] = (byte) getTileAt(x, y - i * (18 << 8));
        }
        return column;
    }

    /** Writes value into the cell that holds the actor's position. */
    static void setActorTile(Actor actor, int value) {
        int col = (actor.posX >> 8) / 18;
        int row = (actor.posY >> 8) / 18;
        // Writes outside the map are ignored.
        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
            tiles[row * mapWidth + col] = (byte) value;
        }
    }

    static int readBigEndianInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Bytes are read unsigned and high byte first. 0x01, 0x2C with length 2 gives 300.
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /** Whether record i was saved as removed for good. */
    static boolean isRecordRemoved(int index) {
        return (levelRecords[levelOffsets[index] + 4] & 16) != 0;
    }

    /**
     * From a record, the actor takes the record's index as its id; otherwise it is a new actor of
     * that kind with an id from 250 up. Null when the pool is full.
     */
    static Actor spawnActor(int n, boolean fromRecord) {
        if (actorCount == actors.length) {
            return null;
        }
        // The object is reused from the pool, so reset must clear whatever the last actor left.
        Actor actor = actors[actorCount++];
        actor.reset();
        if (fromRecord) {
            actor.id = n;
            actor.load(levelRecords, levelOffsets[n]);
        } else {
            actor.id = nextSpawnId++;
            actor.setKind(n);
            // The range that initialize gives every kind that does not name its own.
            actor.savedX = 50;
        }
        return actor;
    }

    /**
     * Takes the actor out of the live list now, or once this frame's updates are done. An actor
     * from a record is written back into it as it is asked to leave, so that it comes back as it
     * left, or not at all once removed.
     */
    static void removeActor(Actor actor, boolean immediate) {
        if (actor.id < 250) {
            // The record is saved on every request, immediate or deferred, even when the actor is
            // already queued.
            actor.save(levelRecords, levelOffsets[actor.id]);
        }
        if (!immediate) {
            for (int i = 0; i < pendingCount; i++) {
                if (pendingRemovals[i] == actor) {
                    return;
                }
            }
            pendingRemovals[pendingCount++] = actor;
            return;
        }
        takeOut(actor);
    }

    /** Takes the actor out of the live list, keeping the update loop in step. */
    private static void takeOut(Actor actor) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // Shifting keeps the remaining actors in order, which the update order and
                // equal-layer draw order rely on. The actor is parked at the end of the pool.
                System.arraycopy(actors, i + 1, actors, i, actorCount - i - 1);
                actors[--actorCount] = actor;
                if (i < updateEnd) {
                    updateEnd--;
                }
                // Stepping back lets the loop's ++ land on the actor that moved into this slot.
                // While updating index 5, taking out index 2 sets it to 4, and the next step reads
                // index 5, which now holds the actor that was at 6.
                if (i <= updateIndex) {
                    updateIndex--;
                }
                return;
            }
        }
    }

    static Actor getActorById(int id) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    static boolean isOnScreen(Actor actor) {
        int x = (actor.posX >> 8) - cameraX;
        int y = (actor.posY >> 8) - cameraY;
        // Only the position point is tested, so an actor partly in view can read as off screen.
        return x >= 0 && x < 176 && y >= 0 && y < 176;
    }

    static DataInputStream openResourceStream(String name) throws IOException {
        java.io.InputStream in = GameScreen.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        // One shared stream, so only one resource can be open at a time.
        resourceStream = new DataInputStream(in);
        return resourceStream;
    }

    static void closeResourceStream() throws IOException {
        resourceStream.close();
        resourceStream = null;
    }

    static int readInt(DataInputStream stream) throws IOException {
        return stream.readInt();
    }

    static short readShort(DataInputStream stream) throws IOException {
        return stream.readShort();
    }

    static int readUnsignedShort(DataInputStream stream) throws IOException {
        return stream.readUnsignedShort();
    }

    static int readUnsignedByte(DataInputStream stream) throws IOException {
        return stream.readUnsignedByte();
    }

    static byte readSignedByte(DataInputStream stream) throws IOException {
        return stream.readByte();
    }

    static void readBytes(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException {
        stream.readFully(buffer, offset, length);
    }
}
