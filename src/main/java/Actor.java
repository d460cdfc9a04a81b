/*
 * Models one game object of a tile-based side view, whose behaviour is picked by kind. update()
 * runs once per frame and dispatches to the player's state machine (updateState), to table-driven
 * enemies (updateMovement, updateEnemy) or to small per-kind handlers, then adds velocity to
 * position and acceleration to velocity. Positions, velocities and accelerations are fixed point
 * with 8 fraction bits, y grows downward, and the tile grid, read through GameScreen, uses
 * 18-pixel cells. load() and initialize() set an actor up from a level record, draw() paints it
 * and steps its animation, and save() writes state back into the record. Many statics (player,
 * companion, effect, checkpoint and input latches) are shared by all actors.
 */
import java.util.Random;

public final class Actor {
	/**
	 * Positions and velocities are fixed point: the pixel value is the field shifted right by 8,
	 * so 3 << 8 is 3 px. velX/velY are added to posX/posY once per update, then accelX/accelY are
	 * added to the velocities. layer decides whether isInPlay() counts the actor in contact
	 * checks.
	 */
	int posX, posY, layer, velX, velY, accelX, accelY;
	Sprite sprite;
	/**
	 * animId selects a row of sprite.frames; animStep is the step within it, frame the sprite
	 * frame that step shows, frameLength its duration in draw calls and frameTick the draw calls
	 * spent on it. animEnded turns true when the steps wrap and stays true until the next
	 * setAnimation.
	 */
	int kind, animId, frame, frameLength, animStep, frameTick;
	boolean animEnded;
	/**
	 * stateTime counts updates since the last setAnimation and stateTimer updates since the last
	 * changeState; each is reset there. state and prevState drive updateState for the player,
	 * while kind 5 actors reuse state as a hit counter and prevState as the counter tryHit uses
	 * for drops.
	 */
	int stateTime, state, prevState, stateTimer;
	int id;
	short spawnId;
	short[] params;
	public boolean facingLeft, mirrored, isTemp, hidden, prevFacing, removed;
	/**
	 * Four pixel offsets from the position, in the order left, top, right, bottom, refreshed from
	 * sprite.boxes by updateHitbox for the current frame and facing. In contact checks the hitbox
	 * is the body and drawBox serves as a reach box: overlapsActor tests another actor's drawBox
	 * against this hitbox.
	 */
	short[] hitbox = new short[4];
	short[] drawBox = new short[4];
	/**
	 * savedX and savedY are reused for several things. They hold the ledge corner for state 2, the
	 * start y for the slide in moveBlock(), and the vertical velocity in state 1. initialize()
	 * also puts a per-kind number in savedX.
	 */
	int savedX, savedY, health = 2;
	byte palette = 0;
	/**
	 * pendingActor is set by the kind 22 actor in initialize; canHit lets the player attack from
	 * state 0 when no input is queued; companion is the kind 26 actor spawned with the player,
	 * which followPlayer keeps on the player's position.
	 */
	static Actor pendingActor;
	static boolean canHit;
	static Actor companion;
	Actor target;
	/**
	 * hitCount counts kind 17 collectibles up to 999; flashTimer is set to 11 by startFlash and
	 * counted down in draw(), which shows the combo digits while it runs.
	 */
	static int hitCount, flashTimer;
	final static Random random = new Random();
	/**
	 * Set by updateState when the vertical speed passes 30 px per update; changeState(0) reads it
	 * to choose landing animation 11 over 10, then clears it.
	 */
	private static byte jumpFlag;
	/**
	 * Combo request queued during a hit animation of state 5: 1 for a follow-up, 2 for a finisher.
	 * It is cleared when that hit animation ends.
	 */
	public static byte pendingAction;
	public static byte startPalette;
	private static boolean hitLanded;
	/**
	 * Player respawn point, written by a kind 28 actor with health 1 in handleDoor and read back
	 * by restoreCheckpoint.
	 */
	public static int checkpointX, checkpointY;
	private static boolean checkpointFacing;
	/**
	 * The state the action key (mask 0x100000) should enter. handleTrigger sets it during
	 * moveAndCollide, after updateState has already cleared it for this frame, so it is consumed
	 * by the next frame's state switch.
	 */
	public static byte pendingInput;
	/**
	 * In state 15 the end point, in pixels, of the aiming line that draw() paints and then zeroes;
	 * in state 18 markX is reused as a sideways drift of plus or minus 2 px in fixed point.
	 */
	public static int markX, markY;
	/**
	 * The kind 9 actor that the swing of state 9 uses, found by findTarget or read from the
	 * player's params[0].
	 */
	public static Actor nearestTarget;
	public static boolean swingNarrowed;
	/**
	 * Swing progress in state 9: changeState(9) sets 1, updates count it up to 3, where the arc is
	 * set up and it becomes 4; 5 marks a finished swing.
	 */
	public static byte phase;
	public static int targetX, targetY;
	public static int arcWidth, arcHeight, arcX, arcY, arcPhase, arcIndex;
	/**
	 * Swing shapes in 32nds: posX is arcX + arcWidth * arcXTable[arcPhase] / 32 and likewise for
	 * y, so 32 is the full width. The x table has 16 steps and the y table 8, so the vertical bob
	 * repeats twice per horizontal cycle.
	 */
	public static int[] arcXTable = { 0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28,
			23, 16, 9, 4, 1 };
	public static int[] arcYTable = { 0, 2, 8, 18, 32, 18, 8, 2 };
	/**
	 * The single effect actor shared by all actors; strikeActors and takeDamage spawn one only
	 * while it is null, and reset() clears it when that actor is recycled. spawnCount limits
	 * afterimages to three.
	 */
	public static Actor effect = null;
	public static byte spawnCount;
	/**
	 * Lookup tables chosen per kind by loadOpTables or initEnemy. opTable holds, per opType, a
	 * start pair index and a pair count into opData; opData holds key/result pairs; opEntries
	 * holds triples of packed target moveType, animation id and flags; opTargets holds result rows
	 * picked by variant or by facing.
	 */
	private byte[] opTable;
	private short[] opData;
	private short[][] opTargets;
	private short[] opEntries;
	/**
	 * flags come from the chosen opEntries triple and steer movement (0x100 no tile movement, 8 no
	 * ground probe, 0x4000 no actor checks, 0x800 refuse drops) and contact (0x1000 not hostile,
	 * 0x4000 immune, 2 drop a kind 17 actor). moveType is the current opType; collisionMask
	 * selects contact behaviour.
	 */
	public int flags;
	public int moveType;
	public int variant;
	public int collisionMask;
	public boolean airborne;
	public static Actor player;
	public int linkedId;
	/**
	 * For kinds 4–6 these hold, after moveType 0, the patrol x bounds (jumpSpeed to limitB) and
	 * the vision box (rangeLeft to cooldown in x, rangeTop to rangeBottom in y), all fixed point.
	 * For the player cooldown is an invulnerability countdown, and jumpSpeed, limitB and rangeTop
	 * are scratch values whose meaning depends on the state.
	 */
	public int jumpSpeed;
	public int limitB;
	public int rangeLeft;
	public int cooldown;
	public int rangeBottom;
	public int rangeTop;
	/**
	 * Output of the last performAction lookup: resultTarget packs the next moveType in its low
	 * byte and resultSub, a count or damage, in its high byte; resultId is the animation or a
	 * negative command, -1 for no match; resultFlip is the facing to apply.
	 */
	private int resultTarget;
	private int resultId;
	private int resultFlags;
	private boolean resultFlip;
	private int resultSub;
	/**
	 * Op tables for kind 6 (A), kind 4 (B), kind 5 (C) and kinds 2, 9, 12, 18 and 19 (D), read
	 * only through the lookups of performAction and findOpEntry.
	 */
	public final static byte[] opTableA = { 0, 0, 0, 0, 0, 7, 38, 3, 0, 0, 0,
			0, 7, 4, 11, 5, 16, 6, 22, 16, 0, 0, 0, 0, 41, 2, 43, 4, 47, 21 };
	public final static short[] opDataA = { -9, 0, 21, 1, 33, 33, 32, 2, 0, 1,
			-11, 3, 29, 1, 1, 1, 0, 8196, 17, 8196, -2, 12288, -3, 1, -4, 5,
			17, 4098, 0, 12289, 2, 22, 3, 7, 4, 7, 23, 8, 24, 7, 27, 12290, 31,
			6, 5, 7, 7, 7, 12, 9, 11, 10, 6, 9, 8, 11, 9, 10, 10, 26, 13, 12,
			14, 13, 15, 7, 18, 14, 19, 13, -10, 15, -12, 16, -13, 17, 5, 16, 16,
			18, 20, 18, 6400, 22, 14080, 21, 3150, 7, 3150, 5, 4410, 19, 1890,
			20, -12, 16, -18, 31, -16, 26, 22, 24, 41, 24, 45, 24, 23, 25, 27,
			26, 43, 27, 44, 28, 47, 29, 48, 30, 15, 17, 30, 27, 31, 27, 32, 27,
			40, 30, 8, 32, 16, 32, 34, 32, -19, 27 };
	public final static short[][] opTargetsA = { { 19, 4098, -1 },
			{ 19, 4098, -1 }, { 6, 6, 23 }, { 6, 6, 8215 } };
	public final static short[] opEntriesA = { 2, 21, 0, 6, 0, 0, 2, 30, 136,
			2, 29, 0, 6, 1, 1, 7, 17, 0, 776, 27, 0, 7, 0, 0, 8, 24, 32, 9, 13,
			4224, 9, 12, 16520, 9, 10, 4232, 9, 14, 0, 9, 15, 0, 9, 19, 512, 9,
			25, 0, 3, 16, 386, 3, 5, 0, 4, -2, 384, 7, 1, 1, 7, 2, 0, 8, 23, 0,
			8, 3, 0, 8, 31, 0, 265, 5, 8192, 2057, 8, 136, 1289, 11, 16524,
			1545, 6, 128, 265, 7, 8192, 1545, 9, 128, 1545, 18, 16512, 3, 20,
			386, 265, 25, 0, 6, 30, 1, 2, 22, 384, 2, 16, 384, 2, 20, 384 };
	public final static byte[] opTableB = { 0, 0, 0, 0, 0, 1, 1, 4, 0, 0, 0, 0,
			5, 4, 9, 6, 15, 9, 24, 19, 0, 0, 0, 0, 43, 3, 46, 10, 56, 24 };
	public final static short[] opDataB = { 0, 0, 24, 1, 16, 1, 27, 2, 31, 2,
			-2, 3, 0, 8196, 1, 8196, 2, 4096, -3, 0, -4, 6, 15, 7, -7, 7, 1, 8,
			0, 8, 6, 7, 3, 9, -14, 8202, 5, 7, 7, 11, 11, 12, 12, 13, 13, 14,
			10, 15, 16, 7, 18, 7, 23, 21, 22, 22, 17, 21, 19, 23, 20, 22, 21,
			33, 24, 24, 25, 25, 26, 7, 28, 26, 30, 25, -10, 27, -12, 1, -13, 28,
			-15, 29, -17, 30, 29, 7, 6400, 12290, 14080, 12289, 25600, 12288,
			3150, 0, 3150, 5, 5040, -1, 1260, 38, 5040, 39, 1260, 38, 5040, -1,
			1260, 40, 5040, 39, 1260, 40, -12, 1, -18, 29, -16, 33, 22, 31, 41,
			31, 45, 31, 23, 32, 27, 33, 43, 34, 44, 35, 47, 36, 48, 37, 15,
			16387, 30, 16387, 31, 16387, 32, 16387, 40, 37, 8, 42, 16, 42, 34,
			42, 3595, 1, 3599, 37, 3585, 37, -19, 34 };
	public final static short[][] opTargetsB = { { 4098, 4098, 4100, 37 },
			{ -1, 4102, 4104, 28 } };
	public final static short[] opEntriesB = { 6, 0, 0, 3, 27, 386, 4, -2, 384,
			7, 2, 1, 6, 2, 1, 6, 1, 0, 7, 1, 0, 7, 0, 0, 7, 2, 1, 8, 4, 4097,
			8, 5, 256, 8, 11, 2048, 8, 12, 2048, 8, 13, 2048, 8, 10, 2048, 7,
			15, 0, 8, -2, 0, 8, -2, 0, 8, -2, 0, 8, -2, 0, 7, -2, 0, 9, 24, 128,
			9, 23, 16520, 9, 21, 4232, 9, 25, 0, 9, 26, 0, 9, 30, 512, 9, 15, 0,
			3, 16, 0, 3, 31, 386, 3, 24, 4096, 265, 16, 8192, 521, 19, 136,
			1289, 22, 16524, 1545, 17, 128, 265, 18, 8192, 1545, 20, 128, 1545,
			28, 16512, 8, 3, 0, 8, 6, 0, 8, 7, 0, 8, -2, 0, 265, 29, 0, 2, 27,
			384, 2, 31, 384 };
	public final static byte[] opTableC = { 0, 0, 0, 0, 0, 3, 40, 1, 0, 0, 0,
			0, 3, 3, 6, 5, 11, 15, 38, 2, 43, 14, 58, 0, 26, 2, 41, 2, 28, 10 };
	public final static short[] opDataC = { 0, 0, 14, 16, 15, 20, 2, 0, 0,
			8193, -2, 12290, -3, 0, -4, 12291, 0, 2, -26, 42, 27, 36, 5, 5, 6,
			6, 7, 3, 2, 8224, 22, 33, 23, 34, 24, 33, -27, 35, 25, 36, -28, 39,
			-29, 38, 31, 31, 28, 40, -26, 42, 32, 37, 2560, 12292, 20480, 12288,
			22, 9, 41, 9, 45, 9, 23, 9, 27, 13, 43, 13, 44, 9, 47, 13, 48, 13,
			-12, 10, -8, 14, 4, 38, 8, 11, 3150, 4, 3150, 7, 9, 17, 10, 18, 6,
			19, -20, 21, -21, 22, -22, 24, 16, 25, 17, 12289, 18, 19, -23, 27,
			19, 28, 21, 29, 20, 12289, -24, 26 };
	public final static short[][] opTargetsC = {
			{ 4, 26, 2, 3, 4 },
			{ 7, 21, 2, 3, 7 },
			{ 4096, -1, 2, 3, 4096 },
			{ -1, -1, 8223, 40, 41 } };
	public final static short[] opEntriesC = { 6, 0, 0, 6, 2, 1, 7, 2, 1, 7,
			0, 0, 8, 5, 0, 8, 6, 0, 8, 7, 0, 8, -1, 0, 8, -1, 0, 265, 4, 1024,
			3, 8, 384, 4, -2, 389, 9, -2, 261, 1545, 4, 0, 9, -2, 16384, 2, 14,
			389, 10, 9, 453, 10, 10, 200, 10, 6, 384, 4, -4, 389, 10, 11, 453,
			10, 13, 205, 10, 12, 205, 2, 15, 389, 10, 16, 200, 10, 17, 1240,
			10, 18, 384, 10, 19, 453, 10, 21, 200, 10, 20, 1245, 11, -2, 384, 8,
			2, 16393, 8, 22, 16384, 8, 23, 16392, 8, 24, 16388, 8, 25, 16392, 7,
			26, 16393, 8, 29, 16388, 8, 30, 1024, 8, 31, 16384, 7, 27, 16392, 8,
			28, 16392, 8, 32, 16397 };
	public final static byte[] opTableD = { 0, 0, 0, 0, 5, 6, 0, 0, 0, 0, 18,
			6, 11, 7, 0, 0, 0, 5, 0, 0, 24, 3, 0, 0, 0, 0, 27, 18, 0, 0 };
	public final static short[] opDataD = { 0, 12288, 1, 3, 4, 4, 2, 5, 5, 5,
			5, 6, 8, 9, -7, 0, -7, 0, -7, 0, -7, 0, 11, 11, -2, 11, -3, 11, 9,
			13, 7, 13, 10, 14, 8, 9, 0, 17, 1, 18, 2, 19, 3, 16, 4, 21, 5, 22,
			0, 31, 4, 31, 3, 5 };
	public final static short[][] opTargetsD = { { 1 }, { 1 }, { 1 }, { 2 } };
	public final static short[] opEntriesD = { 8, 0, 136, 8, 1, 137, 8, 4, 137,
			8, 2, 384, 8, 5, 384, 4, -3, 0, 2, 6, 389, 2, 5, 389, 2, 8, 389, 6,
			11, 389, 6, -1, 389, 6, 9, 384, 6, 7, 389, 6, 10, 389, 6, 8, 384, 2,
			0, 389, 5, 0, 389, 5, 1, 384, 5, 2, 389, 5, 3, 384, 5, 4, 389, 5, 5,
			384, 5, 6, 389, 2, -1, 0, 2, -1, 0, 10, 0, 133, 10, 4, 133, 10, 2,
			389, 10, 6, 389, 10, 1, 389, 10, 5, 389, 10, 3, 384, 2, -1, 0, 2,
			-1, 0 };
	static int lastPlayerY;
	/**
	 * Id of the actor last reached: sweepMove stores a blocking actor, while handleTrigger and
	 * spawnMarker store the player's id; -1 means none.
	 */
	private int targetId;
	/**
	 * For the player, the position at the end of the previous updateState, restored when a kind 15
	 * actor blocks certain states. sweepMove overwrites these with the pixel distance actually
	 * moved.
	 */
	private int lastX, lastY;
	/**
	 * Result bits of the last sweepMove, acted on by processPending at the start of the next
	 * update: 1 ground probe, 2 wall, 4 floor, 16 or 32 slope, 0x200/0x400/0x600 actor contacts,
	 * 0x8000 drop refused, 0x80000 moving up a slope, 0x100000 an action requested by hitActor.
	 */
	private int moveFlags;
	/**
	 * Scratch boxes of sweepMove in absolute pixels, shared by every actor and refilled on each
	 * call.
	 */
	private static int[] targetBox = new int[4];
	private static int[] sourceBox = new int[4];
	/**
	 * The horizontal speed applySpeedTable last set from the speed table, used as the walking
	 * speed.
	 */
	int baseSpeed;
	/**
	 * Reason code of the last takeDamage on the player; -10 makes the hurt state use animation 19.
	 */
	byte lastHitReason;
	/**
	 * Collectibles taken within 13 frames of each other; lastHitTime is the frame of the latest
	 * one.
	 */
	static int comboCount;
	static int lastHitTime;

	/**
	 * Ten parameter slots: load() fills as many as the record lists and reset() sets all of them
	 * to -1.
	 */
	Actor() {
		params = new short[10];
	}

	/**
	 * Restarts timing and loads the first step, then applySpeedTable replaces all velocity and
	 * acceleration with the new animation's table entry, so callers that must keep vertical motion
	 * save and restore velY and accelY around it. Asking for the playing animation without force
	 * changes nothing.
	 */
	final void setAnimation(int newAnim, boolean force) {
		if (newAnim == -1)
			System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
		if (newAnim == animId && !force)
			return;
		stateTime = 0;
		animEnded = false;
		animId = newAnim;
		animStep = 0;
		frameTick = 0;
		loadFrame();
		applySpeedTable();
	}

	/**
	 * prevFacing records the old facing even when nothing changes, so callers can test prevFacing
	 * ^ facingLeft for a turn. Velocity and acceleration flip sign to keep moving the way the
	 * actor faces, the hitbox is rebuilt because boxes mirror with facing, and the slope alignment
	 * is skipped for the player in state 18.
	 */
	private void setFacing(boolean facing) {
		prevFacing = facingLeft;
		if (facingLeft == facing)
			return;
		facingLeft = facing;
		velX = -velX;
		accelX = -accelX;
		updateHitbox();
		if (kind != 0 || state != 18)
			alignTile(false, true);
	}

	/**
	 * The argument is ignored; the flash lasts 11 draw calls.
	 */
	private static void startFlash(int unused) {
		flashTimer = 11;
	}

	/**
	 * Picks the first kind 9 actor in list order, not the nearest, that is more than 30 px higher
	 * and either directly above or under 70 px away on the facing side: (dx > 0) ^ facingLeft
	 * holds for dx > 0 when facing right and for dx < 0 when facing left.
	 */
	private void findTarget() {
		nearestTarget = null;
		for (int idx = 0; idx < GameScreen.actorCount; idx++) {
			Actor other;
			int dx;
			if ((other = GameScreen.actors[idx]).kind == 9
					&& ((dx = other.posX - posX) == 0 || Math.abs(dx) < 70 * 256
							&& (dx > 0) ^ facingLeft) && posY - other.posY > 30 * 256) {
				nearestTarget = other;
				return;
			}
		}
	}

	/**
	 * Marks the actor removed and no longer hidden before GameScreen takes it out; immediate is
	 * passed on unchanged.
	 */
	final void deactivate(boolean immediate) {
		removed = true;
		hidden = false;
		GameScreen.removeActor(this, immediate);
	}

	/**
	 * Approximates the length of the vector (a, b) as max + 3/8 * min using shifts. For a = 30 and
	 * b = 40, small = 30 gives 70 - 15 - 7 + 3 = 51, against an exact 50.
	 */
	private static int blendMagnitude(int a, int b) {
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;
		int small = a < b ? a : b;
		return a + b - (small >> 1) - (small >> 2) + (small >> 3);
	}

	/**
	 * Lowers a probe in 18 px steps from the hitbox bottom until it meets tile 1 or a slope tile,
	 * sets posY to the top of that tile row and, on a slope, lowers it by 18 minus the surface
	 * height. For tile 9 at column offset 6, slopeHeight gives (18 + 6) / 3 = 8, so the foot ends
	 * 10 px below the row top.
	 */
	public final void snapToGrid() {
		int y = posY + (hitbox[3] << 8);
		int tile;
		for (tile = GameScreen.getTileAt(posX, y); !isWalkable(tile); tile = GameScreen
				.getTileAt(posX, y))
			y += 18 << 8;
		posY = ((y >> 8) / 18) * 18 << 8;
		if (tileFlags(tile) != 0) {
			int colX = (posX >> 8) % 18;
			int arcY = slopeHeight(colX, tile);
			posY += (18 - arcY) << 8;
		}
	}

	/**
	 * The same search from the position itself, used for the companion; past the map bottom it
	 * shows animation 3 instead of snapping. Slope tiles get a flat 6 px drop rather than the
	 * exact surface height.
	 */
	private void snapDown() {
		int tile;
		for (tile = GameScreen.getTileAt(posX, posY); !isWalkable(tile); tile = GameScreen
				.getTileAt(posX, posY))
			posY += 18 << 8;
		if (posY >> 8 >= GameScreen.mapHeight * 18) {
			setAnimation(3, false);
			return;
		}
		posY = ((posY >> 8) / 18) * 18 << 8;
		if (tile >= 8 && tile <= 13)
			posY += 6 << 8;
	}

	/**
	 * Probes the tile grid ahead of the leading hitbox edge in 9 px steps up to this update's
	 * horizontal speed, and at each column in 9 px steps up to the vertical speed. With down true
	 * the rows start 9 px below the hitbox top and climb; updateState calls it that way while
	 * rising and, on a hit, shifts posY by 9 - dy px before reporting true.
	 */
	private boolean tryMove(boolean down) {
		int baseX = facingLeft ? hitbox[0] << 8 : hitbox[2] << 8;
		int stepX = facingLeft ? -velX >> 8 : velX >> 8;
		// The first probe is 9 px ahead, or nearer when the step is shorter; a zero or negative
		// step probes once at that offset.
		int stepOff = stepX > 9 ? 9 : stepX;
		for (; stepOff <= stepX; stepOff += 9) {
			int col;
			if (facingLeft) {
				col = ((posX >> 8) + (baseX >> 8) - stepOff) / 18;
				if (col < 0) {
					col = -1;
				}
			} else {
				col = ((posX >> 8) + (baseX >> 8) + stepOff) / 18;
			}
			for (int dy = 0; dy <= Math.abs(velY >> 8); dy += 9) {
				int row;
				if (down)
					row = ((posY >> 8) + hitbox[1] + 9 - dy) / 18;
				else
					row = ((posY >> 8) + hitbox[3] + 9 + dy) / 18;

				if (isWalkable(GameScreen.getTile(col, row))) {
					if (down)
						posY -= dy - 9 << 8;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tile 1 and the slope tiles 8–13 count as ground for landing and probing; -1 is the empty
	 * cell, and 0, 2 and 14 get their own handling elsewhere in this class.
	 */
	private static boolean isWalkable(int tile) {
		if (tile == 1 || tile >= 8 && tile <= 13)
			return true;
		return false;
	}

	private static boolean isNone(int tile) {
		if (tile == -1)
			return true;
		return false;
	}

	/**
	 * Level records live in GameScreen.levelRecords at levelOffsets[index]. Byte +4 is the flag
	 * byte written by save(), and its bit 0 is the stored facingLeft.
	 */
	private static boolean isRecordFacingLeft(int index) {
		int off = GameScreen.levelOffsets[index] + 4;
		if ((GameScreen.levelRecords[off] & 1) != 0)
			return true;
		return false;
	}

	/**
	 * Reads the big-endian pixel x at +6 of the level record, the offset load() reads, and returns
	 * it in fixed point; getSpawnY does the same at +8.
	 */
	private static int getSpawnX(int index) {
		int off = GameScreen.levelOffsets[index] + 6;
		return GameScreen.readBigEndianInt(GameScreen.levelRecords, off, 2) << 8;
	}

	private static int getSpawnY(int index) {
		int off = GameScreen.levelOffsets[index] + 8;
		return GameScreen.readBigEndianInt(GameScreen.levelRecords, off, 2) << 8;
	}

	/**
	 * Byte +3 of the record is the animation id load() restores, so this makes an animation change
	 * survive a reload of the record.
	 */
	private static void setRecordAnimation(int index, int value) {
		int off = GameScreen.levelOffsets[index] + 3;
		GameScreen.levelRecords[off] = (byte) value;
	}

	/**
	 * An actor takes part in contact checks while layer lies strictly between 20 and 70, or in the
	 * listed kind 13 and 14 animations. initialize() and the spawners pick layer values on either
	 * side of this window.
	 */
	private boolean isInPlay() {
		if ((layer < 70 && layer > 20)
				|| (kind == 14 && (animId == 8 || animId == 4))
				|| (kind == 13 && (animId == 19 || animId == 20 || animId == 22 || animId == 6)))
			return true;
		return false;
	}

	/**
	 * Integer in low..high inclusive from the shared generator; randomRange(0, 2) < 2 holds for
	 * two of its three values.
	 */
	private static int randomRange(int low, int high) {
		return Math.abs(random.nextInt()) % (high - low + 1) + low;
	}

	/**
	 * Rebinds the sprite for a new kind and parks the actor hidden at the origin with animation 0;
	 * other fields keep their values.
	 */
	final void setKind(int newKind) {
		kind = newKind;
		sprite = GameScreen.actorSprites[kind];
		animId = 0;
		removed = false;
		hidden = true;
		posY = 0;
		posX = 0;
	}

	/**
	 * Record layout: kind at +2, animation at +3, flag byte at +4 (1 facing left, 2 mirrored, 4
	 * temporary, 8 hidden, 16 removed), the parameter byte count at +5 (halved to a count),
	 * big-endian pixel x at +6 and y at +8, eight skipped bytes, then 16-bit parameters. Positions
	 * are stored in pixels and loaded as fixed point.
	 */
	public final void load(byte[] data, int offset) {
		offset += 2;
		kind = data[offset++];
		sprite = GameScreen.actorSprites[kind];
		animId = data[offset++];
		byte flagByte = data[offset++];
		facingLeft = (flagByte & 1) != 0;
		mirrored = (flagByte & 2) != 0;
		isTemp = (flagByte & 4) != 0;
		hidden = (flagByte & 8) != 0;
		removed = (flagByte & 16) != 0;
		int paramCount = data[offset++] >> 1;
		posX = GameScreen.readBigEndianInt(data, offset, 2) << 8;
		offset += 2;
		posY = GameScreen.readBigEndianInt(data, offset, 2) << 8;
		offset += 2;
		offset += 8;
		if (paramCount > 0) {
			for (int p = 0; p < paramCount; p++) {
				params[p] = (short) GameScreen.readBigEndianInt(data, offset, 2);
				offset += 2;
			}
		}
	}

	/**
	 * Counts both timers first, so stateTime is 1 on the first update after setAnimation. Actors
	 * with collisionMask 768 only wait: once takeDamage set params[0] to 1 and the follow-up
	 * animation ends they are removed at once. Other kinds dispatch by kind, and then, unless a
	 * handler returned early, the actor integrates velocity and acceleration.
	 */
	public final void update() {
		stateTime++;
		stateTimer++;
		if (collisionMask == 768) {
			if (animEnded && params[0] == 1) {
				deactivate(true);
			}
		} else
			switch (kind) {
				case 4: // fall through
				case 5: // fall through
				case 6:
					updateMovement();
					break;
				case 2: // fall through
				case 9: // fall through
				case 12: // fall through
				case 18: // fall through
				case 19:
					updateEnemy();
					break;
				case 10:
					// Odd animations of kind 10 are one-shots that fall back to the even one
					// before them.
					if (animEnded && (animId & 1) == 1)
						setAnimation(animId - 1, false);
					break;
				case 3:
					// Animations 3 and up stick this effect to the player and pick 3 (layer 61) at
					// 13 px per update or more; lower ones are one-shots, and the shared effect is
					// removed once its animation ends.
					if (animId >= 3) {
						posX = player.posX;
						posY = player.posY;
						// 13 << 8 is 13 px per frame. At or above that speed the effect shows
						// animation 3 and gets a layer of 61.
						if (player.velX >= 13 << 8) {
							setAnimation(3, false);
							layer = 61;
						} else {
							setAnimation(4, false);
						}
					} else if (effect.animEnded) {
						effect.deactivate(false);
					}
					break;
				case 0:
					updateState();
					break;
				case 11:
					// Animation 2 moves with the linked actor (params[0]) while the player, in
					// state 19 or 22, holds it in animation 6. The first overlapping kind 20 actor
					// sets a 4 px push against its own facing and any other overlapping actor
					// except the linked one zeroes it, in list order; an empty tile below drops it
					// 12 px. The linked actor's health reports 0 when nothing moved, 9 otherwise,
					// and its position follows.
					if (animId == 2) {
						Actor other;
						// params[1] == 1 sets the linked actor's prevFacing, which handleCase uses
						// when placing the player.
						if ((other = GameScreen
								.getActorById(params[0])) != null)
							other.prevFacing = params[1] == 1;
						boolean flag = false;
						if (other != null && other.animId == 6
								&& (player.state == 19 || player.state == 22)
								&& player.target == other) {
							for (int idx = 0; idx < GameScreen.actorCount; idx++) {
								Actor actor = GameScreen.actors[idx];
								if (!flag && actor.kind == 20
										&& actor.animId < 6
										&& actor.overlapsHitbox(this)) {
									velX = actor.facingLeft ? 1024 : -1024;
									flag = true;
								} else if (actor != this
										&& actor.kind != 20
										&& actor != other
										&& actor.overlapsHitbox(this))
									velX = 0;
							}
							posX += velX;
							if (GameScreen.getTileAt(posX, posY) == -1)
								velY = 12 << 8;
							else
								velY = 0;
							posY += velY;
							other.health = velX == 0 && velY == 0 ? 0 : 9;
							other.posX = posX;
							other.posY = posY;
							velY = 0;
							velX = 0;
						} else
							velX = 0;
					} else if (animEnded) {
						Actor other;
						// When animation 4 ends the actor settles on animation 0 in stage 0 and 1
						// otherwise, and the linked actor returns to layer 40 through action -9.
						// When animation 0 ends while the linked actor shows 21, a marker appears
						// and the change is written to the record.
						if (animId == 4) {
							layer = 10;
							if (GameScreen.stage == 0)
								setAnimation(0, true);
							else
								setAnimation(1, true);
							(other = GameScreen
									.getActorById(params[0])).layer = 40;
							other.performAction(-9, other.moveType, true);
						} else if (animId == 0) {
							if ((other = GameScreen
									.getActorById(params[0])) != null
									&& other.animId == 21) {
								other.spawnMarker(9);
								setAnimation(1, true);
								setRecordAnimation(id, 1);
							}
						}
					}
					break;
				case 13:
					handleCase();
					break;
				case 14:
					// Animations up to 8 slide via moveBlock. 8 turns into 7 and 5 into 6 when
					// tile 1 lies just beyond the leading hitbox edge, and 5 also drops a player
					// riding it into state 3; 6 and 7 remove the actor when they end, immediately
					// only while health is positive.
					if (animId <= 8) {
						moveBlock();
						if (animId == 8) {
							if (1 == GameScreen.getTileAt(posX + velX
									+ (hitbox[velX > 0 ? 2 : 0] << 8), posY))
								setAnimation(7, false);
						} else if (animId == 5) {
							if (1 == GameScreen.getTileAt(posX + velX
									+ (hitbox[velX > 0 ? 2 : 0] << 8), posY
									+ velY)) {
								setAnimation(6, false);
								if (player.target == this)
									player.changeState(3);
							}
						} else if (animEnded && (animId == 6 || animId == 7))
							deactivate(health > 0);

					} else
						switch (animId) {
							// params[0] is the delay in updates before animation 11 starts.
							case 10:
								if (stateTime >= params[0])
									setAnimation(11, true);
								break;
							case 15: // fall through
							case 11:
								processPending();
								// Stop at walls (bit 2) and floors (4), check actors (8), slope
								// bits 16 and 32, and write the result back into velX and velY
								// (0x10000 and 0x20000).
								sweepMove(0x3003E);
								break;
							case 16:
								if (animEnded)
									deactivate(true);
								break;
							case 18: // fall through
							case 20: // fall through
							case 22:
								if (animEnded)
									setAnimation(animId - 1, false);
								break;
							case 24:
								if (animEnded) {
									deactivate(true);
								}
								break;
							default:
								break;
						}
					break;
				case 15:
					// Animations 6, 8 and 10 are one-shots: 6 and 8 return to the one before, 10
					// returns to 6. Animations 11 to 14 slide like a block.
					if (animEnded && (animId == 6 || animId == 8 || animId == 10)) {
						if (animId == 10)
							setAnimation(6, false);
						else
							setAnimation(animId - 1, false);
					} else if (animId >= 11 && animId <= 14) {
						moveBlock();
					}
					break;
				case 16:
					if (animEnded) {
						if (animId == 1)
							setAnimation(0, false);
						else if (animId == 2)
							setAnimation(3, false);
					}
					break;
				case 17:
					// A kind 17 actor the player has claimed (targetId) in animation 15 releases
					// the claim, any kind 25 marker and the queued input once the player leaves
					// it; the early return also skips the integration below. Otherwise animation 1
					// leads to 2, and 2 or 19 removes the actor when it ends.
					if (targetId == player.id && animId == 15) {
						if (!overlapsHitbox(player)) {
							targetId = -1;
							if (player.linkedId != -1
									&& GameScreen.getActorById(player.linkedId).kind == 25)
								GameScreen
										.getActorById(player.linkedId).deactivate(
												true);
							player.targetId = -1;
							player.linkedId = -1;
							pendingInput = 0;
						}
						return;
					} else if (animEnded) {
						if (animId == 1)
							setAnimation(2, true);
						else if (animId == 2 || animId == 19) {
							if (player.linkedId == id)
								player.linkedId = -1;
							deactivate(true);
						}
					}
					break;
				case 21:
					updateBossTurn();
					break;
				case 25:
					updateFollow();
					break;
				case 27:
					updateCamera();
					break;
				case 28:
					handleDoor();
					break;
				default:
					break;
			}

		posX += velX;
		posY += velY;
		velX += accelX;
		velY += accelY;
		// Downward speed is capped at 32 px per update.
		if (velY > 32 << 8)
			velY = 32 << 8;
		// With cameraSnap the player is kept inside the 176 px view: not left of the camera
		// position plus this update's camera speed minus the hitbox left offset, not more than 176
		// px right of the camera, and vertically within the map's camera range.
		if (kind == 0) {
			if (GameScreen.cameraSnap) {
				if (posX >> 8 < GameScreen.cameraX + GameScreen.cameraSpeed
						- hitbox[0])
					posX = (GameScreen.cameraX + GameScreen.cameraSpeed - hitbox[0]) << 8;
				else if (posX >> 8 > GameScreen.cameraX + 176)
					posX = (GameScreen.cameraX + 176) << 8;

				if (posY >> 8 < -hitbox[1])
					posY = -hitbox[1] << 8;
				else if (posY >> 8 > GameScreen.maxCameraY + 176)
					posY = (GameScreen.maxCameraY + 176) << 8;
			}
			if (companion != null) {
				followPlayer();
			}
		}
	}

	/**
	 * The player's extras are drawn before the sprite: in state 9 a doubled white line from the
	 * drawBox corner toward the swing target (to the midpoint while phase is 1), in state 15 one
	 * aiming line to markX/markY, then the combo digits while flashTimer runs. While cooldown is
	 * positive and even the player is skipped, which also leaves the animation frame unchanged, so
	 * it blinks.
	 */
	public final void draw(int camX, int camY) {
		if (kind == 0) {
			if (sprite.sheet != null)
				sprite.sheet.setPalette(palette);
			if (state == 9) {
				if (nearestTarget != null) {
					targetX = nearestTarget.posX;
					targetY = nearestTarget.posY;
				}
				int px = (posX >> 8) + drawBox[0];
				int py = (posY >> 8) + drawBox[1];
				int tx = targetX >> 8;
				int ty = targetY >> 8;
				int ey;
				if (phase == 1) {
					tx = tx + px >> 1;
					ey = ty + py >> 1;
				} else {
					ey = ty + nearestTarget.hitbox[3];
				}
				int x1 = px - camX;
				int x2 = tx - camX;
				int y1 = py - camY;
				int y2 = ey - camY;
				GameScreen.screenGraphics.setClip(0, 0, 176, 176);
				GameScreen.screenGraphics.setColor(0xffffff);
				GameScreen.screenGraphics.drawLine(x1, y1, x2, y2);
				GameScreen.screenGraphics.drawLine(x1, y1 + 1, x2, y2 + 1);
			} else if (state == 15
					&& (animId == 40 && animStep > 0 || animId == 29)
					&& markX != 0 && markY != 0) {
				int px = (posX >> 8) + drawBox[0];
				int py = (posY >> 8) + drawBox[1];
				int tx = markX, ty = markY;
				int x1 = px - camX;
				int x2 = tx - camX;
				int y1 = py - camY;
				int y2 = ty - camY;
				GameScreen.screenGraphics.setClip(0, 0, 176, 176);
				GameScreen.screenGraphics
						.setColor(animId == 40 ? 0xff0000 : 0xffffff);
				GameScreen.screenGraphics.drawLine(x1, y1, x2, y2);
				markX = 0;
				markY = 0;
			}
			if (flashTimer > 0 && player == this) {
				flashTimer--;
				GameScreen.screenGraphics.setClip(0, 0, 176, 176);
				// Digits are hidden on every 11th frame; the tens and units of comboCount are
				// drawn after sprite 33 at x 123, 131 and 139, sliding down with flashTimer.
				if (comboCount > 0 && GameScreen.frameCount % 11 != 0) {
					GameScreen.drawSpriteBox(7, 33, 123, 152
							+ flashTimer, 3, 2);
					GameScreen.drawSpriteBox(7, comboCount % 100
							/ 10, 131, 152 + flashTimer, 3, 2);
					GameScreen
							.drawSpriteBox(7, comboCount % 10, 139,
									152 + flashTimer, 3, 2);
				}
			}
			if (cooldown > 0 && (cooldown & 1) == 0)
				return;
		} else if (kind == 5) {
			// Kind 5 with flag 1024: variant 3 draws a 25 px frame with a bar as wide as health,
			// which loadOpTables starts at 24 so it fits inside; other variants draw five stacked
			// lines from the drawBox edge to the screen edge on the facing side.
			if ((flags & 1024) != 0) {
				GameScreen.screenGraphics.setClip(0, 0, 176, 176);
				int bx = (posX >> 8) - camX;
				int by = (posY >> 8) - camY;
				if (variant == 3) {
					bx -= 12;
					int barY = by + hitbox[1] * 3 / 2;
					GameScreen.screenGraphics.setColor(0xffee00);
					GameScreen.screenGraphics.drawRect(bx, barY, 25, 4);
					GameScreen.screenGraphics.setColor(0xff5a11);
					GameScreen.screenGraphics.fillRect(bx + 1, barY + 1,
							health, 3);
				} else {
					int x1, x2;
					if (facingLeft) {
						x1 = bx + drawBox[2];
						x2 = 0;
					} else {
						x1 = bx + drawBox[0];
						x2 = 176;
					}
					int y = by + drawBox[1];
					GameScreen.screenGraphics.setColor(0xff0000);
					GameScreen.screenGraphics.drawLine(x1, y, x2, y);
					y += 4;
					GameScreen.screenGraphics.drawLine(x1, y, x2, y);
					GameScreen.screenGraphics.setColor(0xff9292);
					y--;
					GameScreen.screenGraphics.drawLine(x1, y, x2, y);
					y -= 2;
					GameScreen.screenGraphics.drawLine(x1, y, x2, y);
					GameScreen.screenGraphics.setColor(0xffe3e3);
					y++;
					GameScreen.screenGraphics.drawLine(x1, y, x2, y);
				}
			}
		}
		sprite.paint(frame, (posX >> 8) - camX, (posY >> 8) - camY, facingLeft,
				mirrored);
		// Palette 1 overlays a second sheet, actorSprites[1], with the same frame.
		if (kind == 0 && palette == 1)
			GameScreen.actorSprites[1].paint(frame, (posX >> 8) - camX,
					(posY >> 8) - camY, facingLeft, mirrored);
		advanceFrame();
	}

	/**
	 * Tests the other actor's drawBox against this hitbox; overlapsHitbox below tests its hitbox
	 * instead.
	 */
	private boolean overlapsActor(Actor other) {
		return overlapsBox(other.posX, other.posY, other.drawBox);
	}

	private boolean overlapsHitbox(Actor other) {
		return overlapsBox(other.posX, other.posY, other.hitbox);
	}

	/**
	 * Edges that touch count as overlap, and a box of zero width on either side never overlaps. dx
	 * and dy are pixel offsets of the other position, so both boxes compare in this actor's local
	 * frame.
	 */
	private boolean overlapsBox(int x, int y, short[] box) {
		if (box[0] == box[2] || hitbox[0] == hitbox[2])
			return false;
		int dx = x - posX >> 8;
		int dy = y - posY >> 8;
		if (dx + box[0] <= hitbox[2] && dy + box[1] <= hitbox[3]
				&& dx + box[2] >= hitbox[0] && dy + box[3] >= hitbox[1])
			return true;
		return false;
	}

	/**
	 * Player contact pass, run from updateState after the state logic. The hitbox is stretched for
	 * a moment along the vertical motion so fast moves still meet thin actors, then every actor in
	 * the list is checked for the cases below; updateHitbox at the end restores the hitbox from
	 * the sprite. It returns false on both paths.
	 */
	private boolean moveAndCollide() {
		// A negative stateTimer, set after some falls and releases, pauses contacts until it
		// counts back to zero.
		if (stateTimer < 0)
			return false;
		int vy = velY >> 8;
		if (velY != 0)
			hitbox[velY > 0 ? 3 : 1] += vy;
		int wallHit = 0;
		// Beyond 27 px per update the top is raised too. Right after landing in state 0 from state
		// 7 or 3 the top is raised 32 px once (prevState is cleared) and wallHit lets the hanging
		// and riding contacts below react one more time.
		if (velY > 27 << 8)
			hitbox[1] -= velY >> 8;
		else if ((prevState == 7 || prevState == 3) && state == 0) {
			prevState = 0;
			hitbox[1] -= 32;
			wallHit = 1;
		}
		int grounded = 0;
		int hasBlock = 0;
		int hasStand = 0;

		for (int idx = 0; idx < GameScreen.actorCount; idx++) {
			Actor other;
			// collisionMask 1024 (kind 20 with health ±1024 from initialize) moves the standing
			// player: velX becomes baseSpeed plus that push, zeroed when an earlier blocker sits
			// on the side of travel; only the first such actor counts.
			if ((other = GameScreen.actors[idx]).collisionMask == 1024
					&& grounded == 0 && state == 0 && other.overlapsHitbox(this)) {
				if (animId == 50)
					velX = 0;
				else {
					velX = baseSpeed + other.health;
					if (hasBlock != 0 && velX > 0 || hasStand != 0 && velX < 0)
						velX = 0;
				}
				grounded = 1;
				prevFacing = facingLeft;
			}
			// Kind 13 in animation 6: canHit stays false only while the player is level with it
			// and facing it, which shows a marker and lets the action key grab it into state 19;
			// reaching it in state 3 or animation 8 enters state 18.
			if (other.kind == 13 && other.animId == 6 && overlapsActor(other)) {
				target = other;
				if (posY == other.posY
						&& (facingLeft && posX > other.posX || !facingLeft
								&& posX < other.posX))
					canHit = false;
				else {
					canHit = true;
					targetId = -1;
				}
				if (state == 0 && !canHit) {
					// The marker id depends on whether the other actor is still at its stored
					// spawn x.
					spawnMarker(other.posX == getSpawnX(other.id) ? 9 : 6);
					if (GameScreen.isKeyPressed(0x100000)) {
						changeState(19);
						setAnimation(0, false);
						other.setAnimation(7, false);
					}
				} else if (state == 3 || animId == 8) {
					if (other.overlapsHitbox(this))
						changeState(18);
				}
			}
			// Kind 15 in animations 1, 2 or 4 hurts on contact (reason -7 only starts a cooldown)
			// and animation 4 knocks a standing, jumping or falling player back. In states 11, 23
			// and 18 the player is instead put back where the previous update ended, stopped.
			if (other.kind == 15
					&& (other.animId == 1 || other.animId == 2 || other.animId == 4)
					&& overlapsActor(other)) {
				if (cooldown == 0)
					takeDamage(other, 1, -7);
				if (state != 11 && state != 23 && state != 18) {
					if ((state == 0 || state == 3 || state == 1)
							&& other.animId == 4)
						changeState(4);
				} else {
					posX = lastX;
					posY = lastY;
					accelY = 0;
					velY = 0;
					velX = 0;
				}
			}
			// Kind 16 in animation 3 is a wall outside stage 7: the player is put 1 px beyond the
			// side it is on.
			if (other.kind == 16 && other.animId == 3 && overlapsActor(other)) {
				if (GameScreen.stage == 7)
					continue;
				velX = 0;
				accelX = 0;
				if (posX > other.posX)
					posX = other.posX
							+ (other.drawBox[2] - hitbox[0] + 1 << 8);
				else
					posX = other.posX
							+ (other.drawBox[0] - hitbox[2] - 1 << 8);
			}
			// isInPlay() is the gate for every contact below. The collisionMask values pick the
			// behaviour: 256 grab on fall, 512 hang, 1280 pushable or climbable.
			if (other != this && other.isInPlay()
					&& other.overlapsHitbox(this)) {
				// 256: a falling, living player not in state 5 latches on. The extra bottom
				// stretch is removed first so only a real overlap counts; params[0] is the hold
				// animation and params[1] the facing it forces (0 keeps the actor's), and
				// params[2] allows animation 55 when arriving in 56 with the right heading.
				if (other.collisionMask == 256 && health > 0 && velY > 0
						&& state != 5) {
					hitbox[3] -= vy;
					if (other.overlapsHitbox(this)) {
						posX = other.posX;
						posY = other.posY;
						if (other.kind == 10)
							posY += 22 * 256;
						params[2] = other.params[2];
						facingLeft = other.params[1] < 0;
						if (other.params[1] == 0)
							facingLeft = other.facingLeft;
						if (other.params[2] > 0
								&& animId == 56
								&& (velX > 0 && !other.facingLeft || velX < 0
								&& other.facingLeft))
							setAnimation(55, false);
						else
							setAnimation(other.params[0], false);
						other.setAnimation(other.animId + 1, false);
						changeState(7);
						GameScreen.playSound(4);
					} else
						hitbox[3] += vy;
				} else if (other.collisionMask == 512) {
					// 512: hanging. Entered from a jump heading toward or past it or falling, or
					// from states 7, 3 or 9, or from a fresh landing; the player hangs from the
					// actor's hitbox top, 10 px lower on kind 13 animations 13 and 31, and kind 13
					// animations 9, 11, 13 and 31 advance one step and take the player's facing.
					if (state == 1
							&& (facingLeft && posX > other.posX || !facingLeft
							&& posX < other.posX || velY > 0)
							|| state == 7 || state == 3 || state == 9
							|| wallHit != 0) {
						setAnimation(51, false);
						changeState(7);
						posX = other.posX;
						if (other.kind == 13
								&& (other.animId == 13 || other.animId == 31)) {
							posY = other.posY + (other.hitbox[1] << 8)
									+ (10 * 256);
							other.facingLeft = facingLeft;
							other.setAnimation(other.animId + 1, false);
						} else
							posY = other.posY + (other.hitbox[1] << 8);
						if (other.kind == 13
								&& (other.animId == 9 || other.animId == 11)) {
							other.facingLeft = facingLeft;
							other.setAnimation(other.animId + 1, false);
						}
					}
				} else if (other.collisionMask == 1280
						&& other.animId == other.params[0]) {
					// 1280 in its rest animation params[0]: an airborne player may land on it,
					// climb onto it or ride it; a player in state 0 or 16 pressing toward it
					// starts pushing (state 16), placed 2 px into its near side, and it takes the
					// player's facing and velocity.
					target = other;
					if (state != 0 && state != 16) {
						if (velY > 0)
							resolveTarget(other);
						else if (state == 1
								&& posY + (hitbox[1] << 8) - (18 << 8) < other.posY
								+ (other.hitbox[1] << 8)
								&& (posX > other.posX && facingLeft || posX < other.posX
								&& !facingLeft))
							handleBlock(other);
						else if (state == 17 && animEnded && animId == 15)
							changeState(18);
					} else if ((posY - other.posY < 18 << 8
							|| other.posY - posY < 18 << 8)
							&& (GameScreen.isKeyHeld(4)
							&& posX > other.posX && facingLeft
							|| GameScreen.isKeyHeld(8)
							&& posX < other.posX && !facingLeft)) {
						changeState(16);
						setAnimation(59, false);
						if (facingLeft)
							posX = other.posX
									+ (other.hitbox[2] - hitbox[0] - 2 << 8);
						else
							posX = other.posX
									+ (other.hitbox[0] - hitbox[2] + 2 << 8);
						other.facingLeft = facingLeft;
						other.setAnimation(other.params[0] + 1, false);
						other.velX = velX;
						other.velY = velY;
						continue;
					}
				} else if (other.kind == 14
						&& (other.animId == 8 || other.animId == 4)
						&& (velY > 0 || wallHit != 0)) {
					// Kind 14 in animation 8 or 4 is landed on while falling; landing on animation
					// 4 switches it to 8, cuts its speed by a quarter in stage 4 and sets its
					// layer to 0.
					target = other;
					if (resolveTarget(other) && other.animId == 4) {
						other.setAnimation(8, false);
						if (GameScreen.stage == 4)
							other.velX = other.velX * 3 / 4;
						other.layer = 0;
						posX = other.posX;
					}
				}
				// A hostile actor whose position lies more than 30 px below the feet and that
				// tryHit accepts is stomped: the player bounces in animation 9.
				if (other.isHostile()
						&& other.kind != 5
						&& other.posY - posY - (hitbox[3] << 8) > 30 * 256
						&& animId != 27 && other.tryHit(this)) {
					setAnimation(9, false);
					changeState(7);
					canHit = true;
				} else if (state != 1
						|| posY != other.posY
						+ (other.hitbox[1] << 8)) {
					// Otherwise, unless the player is rising with its position exactly on the
					// actor's top, kind 17 actors trigger handleTrigger and the long test picks
					// actors that block sideways, each with kind- and animation-specific
					// exceptions, and only when moving toward them.
					if (other.kind == 17)
						handleTrigger(other);
					else if ((other.kind == 13
							&& other.animId != 22
							&& (other.animId != 9 && other.animId != 11
							|| animId != 52)
							&& (other.animId != 24 || state == 5 || state == 1
							|| state == 3 || state == 4 || state == 0)
							&& (other.animId != 25 || state == 5)
							&& other.animId != 13 && other.animId != 15
							&& other.animId != 31 && other.animId != 33
							&& (other.animId != 6 || state != 18) && other.animId != 18
							|| other.kind == 6 && other.animId != 16 && other.animId != 20
							|| other.kind == 4 && other.animId != 27 && other.animId != 31
							&& other.animId != 4 && state != 18
							|| other.kind == 11 && other.animId != 2 && other.animId != 3
							|| other.kind == 14
							&& (other.animId == 12 || other.animId == 13 || other.animId == 15 || other.animId < 8
							&& (state == 0 || state == 5) || other.animId == 0)
							|| other.kind == 15 && (other.animId == 3 || other.animId == 11)
							|| other.kind == 16 && other.animId != 3
							|| other.kind == 5
							|| other.kind == 18 && other.animId >= 7 && state != 18)
							&& (GameScreen.stage != 7 || other.kind != 16)
							&& (velX >= 0 || other.posX <= posX)
							&& (velX <= 0 || other.posX >= posX)
							&& (target != other || state != 4 || prevState != 18)) {
						// accelX keeps the old velocity while velX is zeroed. With a walking speed
						// toward the actor, velX briefly holds the old posX: the player moves
						// flush to the actor's near side, and if that puts the front edge into
						// tile 1 2 px above the feet the old position comes back and a kind 4 or 6
						// actor is pushed out instead. Walking away keeps the walking speed.
						accelX = velX;
						velX = 0;
						if (baseSpeed != 0 && velX == 0) {
							if ((baseSpeed > 0 && posX < other.posX || baseSpeed < 0
									&& posX > other.posX)
									&& (state != 18 || target != other)) {
								// velX temporarily holds the previous x position
								velX = posX;
								if (accelX >= 0 && (accelX != 0 || posX <= other.posX))
									posX = other.posX
											+ (other.hitbox[0] - hitbox[2] << 8);
								else
									posX = other.posX
											+ (other.hitbox[2] - hitbox[0] << 8);
								if (1 == GameScreen.getTileAt(posX
										+ (hitbox[facingLeft ? 2 : 0] << 8),
										posY - 512)) {
									posX = velX;
									if (other.kind == 6 || other.kind == 4) {
										if (posX > other.posX)
											other.posX = posX
													+ (hitbox[0] - other.hitbox[2] << 8);
										else
											other.posX = posX
													+ (hitbox[2] - other.hitbox[0] << 8);
									}
								}
								velX = 0;
							} else {
								velX = baseSpeed;
							}
						}
						// hasBlock or hasStand records the blocked side so a later mover
						// (collisionMask 1024) in the loop cannot push the player into it.
						accelX = 0;
						if (posX < other.posX)
							hasBlock = 1;
						else
							hasStand = 1;
					}
				}
			}
		}
		updateHitbox();
		return false;
	}

	/**
	 * Called when landing on or falling past an actor, and only acts when the hitbox top before
	 * this move was above the actor's top. A 1280 actor passed at the side well below its top goes
	 * to handleBlock; feet that were above its top with empty space 54 px above its top at its
	 * centre and near corner make the player ride it (state 18); otherwise, unless it is kind 14,
	 * handleBlock decides.
	 */
	private boolean resolveTarget(Actor other) {
		int left = other.posX + (other.hitbox[0] << 8);
		int right = other.posX + (other.hitbox[2] << 8);
		if (posY + (hitbox[1] << 8) - velY < other.posY
				+ (other.hitbox[1] << 8)) {
			if (other.collisionMask == 1280
					&& (posX < left || posX > right)
					&& posY + (hitbox[1] << 8) + velY + (36 << 8) < other.posY
					+ (other.hitbox[1] << 8)) {
				return handleBlock(other);
			}
			if (posY + (hitbox[3] << 8) - velY < other.posY
					+ (other.hitbox[1] << 8)
					&& -1 == GameScreen.getTileAt(other.posX, other.posY
					+ (other.hitbox[1] - 54 << 8))
					&& -1 == GameScreen.getTileAt(other.posX
					+ (other.hitbox[posX < other.posX ? 0 : 2] << 8), other.posY
					+ (other.hitbox[1] - 54 << 8))) {
				changeState(18);
				return true;
			}
			if (other.kind != 14)
				return handleBlock(other);
		}
		return false;
	}

	/**
	 * Ignores an actor behind the player. With health left and the actor's top above the hitbox
	 * top after this move, the player climbs it (state 17, animation 12) at its near edge, placed
	 * from target; a fall whose previous position was above its top rides it instead.
	 */
	private boolean handleBlock(Actor other) {
		if (facingLeft && posX < other.posX || !facingLeft && posX > other.posX)
			return false;
		if (health > 0
				&& (other.posY >> 8) + other.hitbox[1] < (posY >> 8)
				+ hitbox[1] + (velY >> 8)) {
			changeState(17);
			setAnimation(12, false);
			posY = target.posY + (target.hitbox[1] - hitbox[1] << 8);
			posX = other.posX + (other.hitbox[facingLeft ? 2 : 0] << 8);
			return true;
		}
		if (velY > 0 && posY - velY < other.posY + (other.hitbox[1] << 8)) {
			changeState(18);
			return true;
		}
		return false;
	}

	/**
	 * At most three afterimages exist at once (spawnCount); each copies the current pose into a
	 * spare kind 0 actor in state 14, which fades it over a few updates and then gives the slot
	 * back.
	 */
	private void spawnAfterimage() {
		if (spawnCount < 3 && health > 0) {
			Actor spawned;
			if ((spawned = GameScreen.spawnActor(0, false)) != null) {
				spawnCount++;
				spawned.posX = posX;
				spawned.posY = posY;
				spawned.facingLeft = facingLeft;
				spawned.accelY = 0;
				spawned.accelX = 0;
				spawned.velY = 0;
				spawned.velX = 0;
				spawned.palette = 0;
				spawned.animId = animId;
				spawned.frame = frame;
				spawned.state = 14;
				spawned.layer = 30;
				spawned.isTemp = true;
			}
		}
	}

	/**
	 * Each actor keeps one kind 25 marker via linkedId, placed 60 px above; calling again while it
	 * exists only resets its stateTime, which keeps updateFollow's 20-update limit from removing
	 * it. For the player, targetId becomes its own id, which updateFollow also checks.
	 */
	private void spawnMarker(int anim) {
		if (linkedId == -1) {
			Actor spawned;
			if ((spawned = GameScreen.spawnActor(25, false)) != null) {
				linkedId = spawned.id;
				spawned.setAnimation(anim, true);
				spawned.posX = posX;
				spawned.linkedId = id;
				spawned.posY = posY - (60 * 256);
				if (this == player) {
					targetId = id;
				}
			}
		} else
			GameScreen.getActorById(linkedId).stateTime = 0;
	}

	/**
	 * Player state machine run from update(). Each state reads keys and animation ends and may
	 * change state; after the switch the queued input is cleared, contacts run (moveAndCollide),
	 * then tile movement (moveWithCollision), speed control for running state 8, ceiling probing
	 * and camera clamping, and the final position is kept in lastX/lastY. State 22 and a finished
	 * afterimage return before all of this.
	 */
	private void updateState() {
		if (cooldown > 0)
			cooldown--;
		switch (state) {
			case 0:
				// Edge check: standing in animation 0 on tile 1 with empty cells 12 px ahead at
				// the feet and 18 px below that, the player is snapped to the tile edge and plays
				// animation 66.
				if (animId == 0
						&& GameScreen.getTileAt(posX, posY) == 1
						&& GameScreen.getTileAt(posX
						+ (facingLeft ? -3072 : 3072), posY) == -1
						&& GameScreen.getTileAt(posX
						+ (facingLeft ? -3072 : 3072), posY + 4608) == -1) {
					// x becomes the column of the point 12 px ahead times 18, plus 15 px facing
					// left or minus 9 px facing right.
					posX = ((posX + (facingLeft ? -3072 : 3072)) >> 8) / 18 * 18
							+ (facingLeft ? 15 : -9) << 8;
					setAnimation(66, false);
				} else if (GameScreen.isKeyHeld(12)) {
					// Key bits 4 and 8 face left and right. A new direction restarts animation 1
					// with no speed for this update, keeping on walks at baseSpeed. At an edge (66
					// or 67), pressing against the facing plays 68, which turns the player around
					// when it ends.
					if (animId != 66 && animId != 67
							|| (!facingLeft || !GameScreen.isKeyHeld(8))
							&& (facingLeft || !GameScreen.isKeyHeld(4))) {
						setFacing(GameScreen.isKeyHeld(4));
						setAnimation(1, prevFacing ^ facingLeft);
						velX = prevFacing ^ facingLeft ? 0 : baseSpeed;
					} else
						setAnimation(68, false);
				} else if (animId == 66 && animEnded)
					setAnimation(67, false);
				else if (animId == 68 && animEnded) {
					facingLeft = !facingLeft;
					setAnimation(1, false);
				} else if (GameScreen.isKeyPressed(161)) {
					// Key mask 161 jumps. The action key enters the queued state, where a queued 9
					// aims at the actor named by params[0] (animation 3 or lower swings, 4 enters
					// state 15, a missing one attacks); with nothing queued it attacks when
					// canHit.
					changeState(1);
					prevFacing = facingLeft;
				} else if (GameScreen.isKeyPressed(0x100000)) {
					if (pendingInput != 0) {
						if (pendingInput == 9) {
							nearestTarget = GameScreen
									.getActorById(player.params[0]);
							if (nearestTarget != null) {
								if (nearestTarget.animId <= 3) {
									setAnimation(29, true);
									changeState(9);
								} else if (nearestTarget.animId == 4)
									changeState(15);
							} else
								changeState(5);
						} else
							changeState(pendingInput);
					} else if (canHit)
						changeState(5);
				} else if (animId < 66) {
					setAnimation(0, false);
					velX = 0;
				}
				break;
			// Jumping: the action key with a swing queued may grab a kind 9 actor found ahead.
			// Take-off animation 6 switches at once to 7, adding the vertical speed held in savedX
			// to 7's table speed. Horizontal speed is re-read each update from the current
			// animation's speed table entry.
			case 1:
				if (GameScreen.isKeyPressed(0x100000)
						&& pendingInput != 0 && pendingInput == 9) {
					findTarget();
					if (nearestTarget != null) {
						setAnimation(29, true);
						changeState(9);
					}
				}
				if (animId == 6) {
					savedX = velY;
					setAnimation(7, false);
					velY += savedX;
				} else if (animId == 7 && animEnded)
					setAnimation(8, false);
				velX = sprite.speedIndex[animId];
				velX = sprite.speedTable[velX << 2];
				if (facingLeft)
					velX = -velX;
				break;
			// Ledge climb from the corner grabLedge saved: animation 12 leads to 13 when the cell
			// ahead-below the corner is empty and to 14 otherwise; others lead to 15, whose end
			// places the player on top of the ledge, 12 px in, standing.
			case 2:
				if (animEnded) {
					if (animId == 12) {
						if (isNone(GameScreen.getTile((savedX >> 8) / 18
								+ (facingLeft ? -1 : 0), (savedY >> 8) / 18 + 1)))
							setAnimation(13, false);
						else
							setAnimation(14, false);
					} else if (animId == 15) {
						if (facingLeft)
							posX = savedX + (hitbox[0] - 1 << 8);
						else
							posX = savedX + (hitbox[2] + 1 << 8);
						posY = savedY;
						posX += facingLeft ? -3072 : 3072;
						changeState(0);
					} else
						setAnimation(15, false);
				}
				strikeActors();
				break;
			// Hurt: when the animation ends a living player returns to riding if hit while riding,
			// otherwise stands and settles on the tiles; a player without health dies (state 6).
			case 4:
				if (animEnded) {
					if (health > 0) {
						if (prevState == 18)
							changeState(18);
						else {
							changeState(0);
							moveWithCollision();
						}
					} else
						changeState(6);
				}
				break;
			case 5:
				if (animId == 27 || animId == 28 || animId == 43
						|| animId == 47)
					spawnAfterimage();
				// Pressing during a hit animation queues the next hit: animations 22 and 44
				// chain to a follow-up, and 23, 41 and 45 to a finisher. hitLanded is set only
				// once this hit has struck an actor.
				if (GameScreen.isKeyPressed(0x100000) && pendingAction == 0
						&& hitLanded) {
					// A follow-up from 22 or 44 is queued only on updates whose stateTime is a
					// multiple of 2 or 3, two thirds of them: 5 and 7 are ignored, 6 is not.
					if (animId == 22 || animId == 44) {
						if (stateTime % 2 == 0 || stateTime % 3 == 0)
							pendingAction = 1;
					} else if (animId == 23 || animId == 41 || animId == 45)
						pendingAction = 2;
				}
				if (!hitLanded)
					hitLanded = strikeActors();
				// When the animation ends the queued step picks the next one; 22 picks 23 with
				// chance 2 in 5 and 41 otherwise. Without a queue, 24 to 27 run on in order, 42
				// and 46 chain to 43 and 47, 28 leads to falling and anything else to standing.
				if (animEnded) {
					hitLanded = false;
					if (pendingAction == 1) {
						if (animId == 22) {
							if (randomRange(0, 4) < 2)
								setAnimation(23, false);
							else
								setAnimation(41, false);
						} else if (animId == 44)
							setAnimation(45, false);
					} else if (pendingAction == 2) {
						if (animId == 23)
							setAnimation(24, false);
						else if (animId == 41) {
							GameScreen.changeState(31);
							setAnimation(42, false);
						} else if (animId == 45) {
							GameScreen.changeState(31);
							setAnimation(46, false);
						}
					} else if (animId >= 24 && animId < 28) {
						if (animId == 25)
							GameScreen.changeState(31);
						setAnimation(++animId, true);
					} else if (animId == 42) {
						if (animEnded)
							setAnimation(43, false);
					} else if (animId == 46)
						setAnimation(47, false);
					else if (animId == 28)
						changeState(3);
					else
						changeState(0);
					if (facingLeft)
						accelX = -accelX;
					pendingAction = 0;
				}
				break;
			// Dying: animation 21 waits until the position is on ground before switching to 20;
			// either way the restart flag is raised once.
			case 6:
				if (animId == 21) {
					if (!isWalkable(GameScreen.getTileAt(posX, posY)))
						break;
					setAnimation(20, false);
					GameScreen.needRestart = true;
					GameScreen.progress = 0;
				}
				if (!GameScreen.needRestart) {
					GameScreen.needRestart = true;
					GameScreen.progress = 0;
				}
				break;
			// Hanging: 51 leads to 52, and 52 or 9 to 8. In 53, 56 and 63 the action key may start
			// a swing; otherwise downward motion shows 56 and left or right turn the player,
			// adding 3 px of speed when params[2] is positive.
			case 7:
				if (animId == 51) {
					if (animEnded)
						setAnimation(52, false);
				} else if (animId == 52 || animId == 9) {
					if (animEnded) {
						GameScreen.movingFlag = 30;
						setAnimation(8, false);
					}
				} else if (animId == 53 || animId == 56 || animId == 63) {
					if (GameScreen.isKeyPressed(0x100000)) {
						if (pendingInput == 9) {
							nearestTarget = GameScreen
									.getActorById(player.params[0]);
							if (nearestTarget != null) {
								setAnimation(29, true);
								changeState(9);
							}
						}
					} else {
						if (velY >= 0)
							setAnimation(56, false);
						if (GameScreen.isKeyHeld(8)) {
							setFacing(false);
							if (params[2] > 0)
								velX = 3 << 8;
						} else if (GameScreen.isKeyHeld(4)) {
							setFacing(true);
							if (params[2] > 0)
								velX = -(3 << 8);
						}
					}
				} else if (animId == 54 || animId == 55 || animId == 57) {
					if (velY >= 0)
						setAnimation(57, false);
				}
				break;
			// Running. Animation 38 recovers from a stumble: it returns to 35 and looks for a row
			// between the hitbox top and 18 px below the bottom with ground at the front edge and
			// on the next four tiles; only then is the player moved vertically next to that
			// ground.
			case 8:
				if (animId == 38) {
					GameScreen.hudDirty = true;
					setAnimation(35, false);
					int edgeTile = (posX >> 8) + hitbox[2] - 1;
					int row;
					boolean ok = false;
					for (row = (posY >> 8) + hitbox[1]; row < (posY >> 8)
							+ hitbox[3] + 18; row += 18) {
						ok = false;
						if (isWalkable(GameScreen.getTileAt(edgeTile << 8,
								row << 8))) {
							ok = true;
							for (int step = 1; step < 5; step++)
								if (!isWalkable(GameScreen.getTileAt(edgeTile + 18
										* step << 8, row << 8))) {
									ok = false;
									break;
								}
							if (ok)
								break;
						}
					}
					if (!ok)
						break;
					ok = true;
					// Scanning down from the hitbox top through ground: a non-ground cell inside
					// the map puts the top 1 px below that row's start; otherwise a scan upward
					// from the bottom puts the bottom on the last pixel of the first row above
					// that is not ground.
					row = (posY >> 8) + hitbox[1];
					for (; isWalkable(GameScreen.getTileAt(edgeTile << 8,
							row << 8))
							&& row < GameScreen.mapHeight * 18; row += 18)
						;
					if (row < GameScreen.mapHeight * 18
							&& !isWalkable(GameScreen.getTileAt(edgeTile << 8,
							row << 8))) {
						posY = row - row % 18 + 1 - hitbox[1] << 8;
						ok = false;
					}
					if (ok) {
						for (row = (posY >> 8) + hitbox[3]; isWalkable(GameScreen
								.getTileAt(edgeTile << 8, row << 8)) && row >= 0; row -= 18)
							;
						posY = row - row % 18 + 18 - 1 - hitbox[3] << 8;
					}
					break;
				}
				// Up and down keys (1 and 2) pick animations 36 and 37 while keeping the current
				// vertical motion; the speed table is applied only when limitB does not already
				// hold the opposite direction. Releasing leaves limitB at 1 or -1 and returns to
				// 35.
				if (GameScreen.isKeyHeld(1)) {
					int savedVelY = velY;
					int savedAccelY = accelY;
					setAnimation(36, false);
					velY = savedVelY;
					accelY = savedAccelY;
					if (limitB >= 0)
						applySpeedTable();
				} else if (GameScreen.isKeyHeld(2)) {
					int savedVelY = velY;
					int savedAccelY = accelY;
					setAnimation(37, false);
					velY = savedVelY;
					accelY = savedAccelY;
					if (limitB <= 0)
						applySpeedTable();
				} else if (animId == 36 || animId == 37) {
					int savedVelY = velY;
					int oldAnim = animId;
					setAnimation(35, false);
					if (oldAnim == 36)
						limitB = 1;
					else
						limitB = -1;
					velY = savedVelY;
				}
				// While limitB is set, vertical speed loses a quarter each update until within 1
				// px, then stops. From -2048 it runs -1536, -1152, -864, -648, -486, -365, -274,
				// -206, ending after eight updates.
				if (limitB != 0) {
					accelY = 0;
					velY -= velY / 4;
					if (limitB > 0 && velY >= -256 || limitB < 0
							&& velY <= 256) {
						limitB = 0;
						velY = 0;
						if (animId != 35)
							applySpeedTable();
					}
				}
				break;
			// Swing. At phase 3 the point 25 px above the player is moved to 60 px from the target
			// along the line between them: 3932160 is 60 px times 256 in fixed point, so t1 / 256
			// is 60 / distance. At a distance of 120 px t1 is 128 and the point lands halfway.
			case 9: {
				GameScreen.hudDirty = true;
				if (phase < 3) {
					if (++phase == 3) {
						int midY = posY - 6400;
						int t1 = 3932160 / blendMagnitude(targetX - posX,
								targetY - midY);
						posX = posX * t1 + targetX * (256 - t1) >> 8;
						int newY = midY * t1 + targetY * (256 - t1) >> 8;
						posY = newY + 6400;
						arcX = posX;
						arcY = posY;
						// The arc spans twice the horizontal gap and is flipped left, with
						// arcPhase starting mid-table, when the target is to the left; its height
						// is half the drop from the new point to 60 px below the target.
						arcWidth = targetX - posX << 1;
						if (arcWidth < 0) {
							arcWidth = -arcWidth;
							arcX -= arcWidth;
							arcPhase = 8;
						} else
							arcPhase = 0;
						arcHeight = targetY + 15360 - newY >> 1;
						arcIndex = 0;
						phase = 4;
						swingNarrowed = false;
					}
				} else if (phase != 5) {
					// While no release key (mask 0x100003) is pressed and neither steering key (32
					// or 128) is pressed on its matching side, the swing goes on along the tables;
					// the first time arcPhase is 4 it narrows to a 120 px wide, 5 px high loop
					// around the target.
					if (!GameScreen.isKeyPressed(0x100003)
							&& (animId == 31
							|| (!GameScreen.isKeyPressed(32) || posX >= nearestTarget.posX)
							&& (!GameScreen.isKeyPressed(128) || posX <= nearestTarget.posX))) {
						if (!swingNarrowed && arcPhase == 4) {
							arcX = targetX - 15360;
							arcY = targetY + 12800 + 6400;
							arcWidth = 30720;
							arcHeight = 1280;
							swingNarrowed = true;
						}
						if (arcWidth != 0 || arcHeight != 0) {
							// The arc is recentred on the target every update, so it follows a
							// moving target.
							arcX = targetX - (arcWidth >> 1);
							arcY = targetY + 15360 + 6400 - arcHeight;
							posX = arcX + (arcWidth * arcXTable[arcPhase] >> 5);
							posY = arcY + (arcHeight * arcYTable[arcIndex] >> 5);
							if (++arcPhase >= arcXTable.length)
								arcPhase = 0;
							if (++arcIndex >= arcYTable.length)
								arcIndex = 0;
						}
						// Within 30 px horizontally the player shows 31; otherwise 30 or 32 by
						// whether the target lies ahead, and 32 keeps a marker visible.
						int dxs;
						if (Math.abs(dxs = posX - targetX >> 8) < 30) {
							setAnimation(31, true);
							targetId = -1;
						} else if (dxs > 0) {
							if (facingLeft) {
								setAnimation(30, true);
								targetId = -1;
							} else {
								setAnimation(32, true);
								spawnMarker(9);
							}
						} else if (facingLeft) {
							setAnimation(32, true);
							spawnMarker(9);
						} else {
							setAnimation(30, true);
							targetId = -1;
						}
						if (nearestTarget != null
								&& nearestTarget.limitB > nearestTarget.jumpSpeed)
							velX += nearestTarget.velX;
					} else {
						// Release: from 31 the player falls; otherwise a kind 9 actor found ahead
						// while in 32 chains into a new swing, else the player jumps off in
						// animation 7, turning around from 30, and phase becomes 5.
						targetId = -1;
						nearestTarget.interactWithArea();
						if (animId == 31)
							changeState(3);
						else {
							findTarget();
							if (nearestTarget != null && animId == 32) {
								setAnimation(30, true);
								changeState(9);
								break;
							}
							if (animId == 30)
								facingLeft = !facingLeft;
							changeState(1);
							setAnimation(7, false);
							phase = 5;
						}
						GameScreen.hudDirty = true;
					}
				}
				strikeActors();
				break;
			}
			// Animation 33 ends by lifting 50 px into 34. Otherwise gravity is 2 px per update
			// squared, keys 4 and 8 push left and right, and holding 0x100001 reverses the pull
			// and replaces any upward speed with 2 px downward; both speeds are capped at 6 px per
			// update.
			case 11:
				if (animId == 33) {
					if (animEnded) {
						posY -= 12800;
						setAnimation(34, false);
					}
					break;
				}
				accelY = 512;
				accelX = 0;
				if (GameScreen.isKeyHeld(4)) {
					facingLeft = true;
					accelX = -512;
				} else if (GameScreen.isKeyHeld(8)) {
					facingLeft = false;
					accelX = 512;
				} else if (GameScreen.isKeyHeld(0x100001)) {
					accelY = -512;
					if (velY < 0)
						velY = 512;
				}
				if (Math.abs(velX) > 1536)
					velX = velX < 0 ? -1536 : 1536;
				if (Math.abs(velY) > 1536)
					velY = velY < 0 ? -1536 : 1536;
				break;
			// Afterimage fade: palette 3, then 4, then removal, returning the slot to spawnCount;
			// the early return skips movement.
			case 14:
				if (palette < 3)
					palette = 3;
				else if (palette == 3)
					palette = 4;
				else {
					deactivate(false);
					spawnCount--;
					return;
				}
				break;
			// Aiming: finds the first on-screen actor among kind 13 animation 16, kind 6 animation
			// 0, kind 14 animation 13 and kind 9 animation 4 lying in the facing direction, shows
			// 29 for kind 9 and 40 otherwise, stores the line end and, when the animation ends,
			// triggers that actor. Afterwards the player resumes the previous state when it has a
			// target, else stands.
			case 15: {
				int idx = 0;
				for (; idx < GameScreen.actorCount; idx++) {
					Actor other;
					if (((other = GameScreen.actors[idx]).kind != 13 || other.animId != 16)
							&& (other.kind != 6 || other.animId != 0)
							&& (other.kind != 14 || other.animId != 13)
							&& (other.kind != 9 || other.animId != 4)
							|| !GameScreen.isOnScreen(other))
						;
					else if ((posX < other.posX && !facingLeft)
							|| (posX > other.posX && facingLeft)) {
						setAnimation(other.kind == 9 ? 29 : 40, false);
						if (animId == 40 && stateTime == 1)
							GameScreen.playSound(3);
						if (target != null)
							velX = target.velX;
						markX = (other.posX >> 8) + other.drawBox[0];
						markY = (other.posY >> 8) + other.drawBox[1];
						if (animEnded) {
							if (other.kind == 13)
								other.setAnimation(17, false);
							else if (other.kind == 9)
								other.interactWithArea();
							else if (other.kind == 14)
								other.setAnimation(15, false);
							else if (other.kind == 6) {
								markX = (other.posX >> 8) + other.hitbox[facingLeft ? 2 : 0];
								markY = (other.posY >> 8) + other.hitbox[1] + 3;
								other.tryHit(this);
							}
						}
						break;
					}
				}
				if (animEnded) {
					changeState(target == null ? 0 : prevState);
					if (state == 18)
						velX = target.velX;
				}
				break;
			}
			// Pushing lasts while a direction key is held and none points against the facing;
			// otherwise the pushed actor returns to its rest animation and the player stands.
			case 16:
				if (!(GameScreen.isKeyHeld(12) && (!GameScreen
						.isKeyHeld(4) || facingLeft) && (!GameScreen
						.isKeyHeld(8) || !facingLeft))) {
					if (target.kind == 14)
						target.setAnimation(0, false);
					else
						target.setAnimation(target.params[0], false);
					changeState(0);
				}
				break;
			// Climbing onto an actor: 12 leads to 14 and 14 to 15; in 15, once tile 1 or a slope
			// lies along the hitbox top, the player is put beside the actor at its level and falls
			// (state 3).
			case 17:
				if (animEnded) {
					if (animId == 12)
						setAnimation(14, false);
					else if (animId == 14)
						setAnimation(15, false);
				} else if (animId == 15) {
					int py = posY + (hitbox[1] << 8);
					int px = posX + (hitbox[0] << 8);
					for (; px < posX + (hitbox[2] << 8); px += 18 << 8)
						if (isWalkable(GameScreen.getTileAt(px, py))) {
							if (facingLeft)
								posX = target.posX
										+ (target.hitbox[2] - hitbox[0] + 1 << 8);
							else
								posX = target.posX
										+ (target.hitbox[0] - hitbox[2] - 1 << 8);
							posY = target.posY;
							target = null;
							changeState(3);
							velX = 0;
							break;
						}
				}
				break;
			// Riding. On kind 14 animation 1 or kind 15 animation 12 the player drifts 2 px to a
			// side picked by frame parity; holding the opposite key recentres it and sets
			// stateTime to -8, else marker 7 or 8 is shown. Velocity follows the target plus the
			// drift, the feet sink stateTime px while it is positive, and the jump key leaves.
			case 18:
				prevFacing = facingLeft;
				if (target.kind == 14 && target.animId == 1
						|| target.kind == 15 && target.animId == 12) {
					if (target.kind == 14 && target.animId == 2)
						;
					else {
						if (markX == 0) {
							markX = 2 * 256;
							if ((GameScreen.frameCount & 1) == 0)
								markX = -markX;
						} else if (markX > 0 && stateTime > 0) {
							if (GameScreen.isKeyHeld(4)) {
								markX = 0;
								posX = target.posX;
								stateTime = -8;
							} else
								spawnMarker(7);
						} else if (markX < 0 && stateTime > 0) {
							if (GameScreen.isKeyHeld(8)) {
								markX = 0;
								posX = target.posX;
								stateTime = -8;
							} else
								spawnMarker(8);
						}
						player.velX = target.velX
								+ (player.stateTime > 0 ? markX : 0);
						player.posY = target.posY + target.velY
								+ (target.hitbox[1] << 8);
						if (player.stateTime > 0)
							player.posY += player.stateTime << 8;
						if (GameScreen.isKeyPressed(161)) {
							changeState(1);
							if (target.collisionMask == 1280)
								target.setAnimation(target.params[0], false);
							target = null;
						}
					}
				} else {
					// On other targets the standing logic of state 0 repeats relative to the
					// target's motion: the edge of its hitbox triggers 66, direction keys walk
					// with its velX added, the jump key inherits its velocity, and the action key
					// enters the queued state or attacks with 22.
					if (animId == 22 && !animEnded)
						strikeActors();
					else if (animId == 0 && target.kind != 18
							&& (facingLeft
							&& posX < target.posX
							+ (target.hitbox[0] << 8) && target.velX >= 0 || !facingLeft
							&& posX > target.posX
							+ (target.hitbox[2] << 8) && target.velX <= 0)) {
						posX = target.posX + target.velX
								+ (target.hitbox[facingLeft ? 0 : 2] << 8);
						setAnimation(66, false);
					} else if (animId == 66 && animEnded)
						setAnimation(67, false);
					else if (animId == 68 && animEnded) {
						facingLeft = !facingLeft;
						setAnimation(1, false);
					} else if (GameScreen.isKeyHeld(12)) {
						if (animId != 66 && animId != 67
								|| (!facingLeft || !GameScreen.isKeyHeld(8))
								&& (facingLeft || !GameScreen.isKeyHeld(4))) {
							setFacing(GameScreen.isKeyHeld(4));
							setAnimation(1, prevFacing ^ facingLeft);
							velX = baseSpeed;
						} else {
							posX = target.posX + target.velX
									+ (target.hitbox[facingLeft ? 0 : 2] << 8);
							setAnimation(68, false);
						}
						velX += target.velX;
					} else if (GameScreen.isKeyPressed(161)) {
						changeState(1);
						velY += target.velY;
						velX += target.velX;
						target = null;
					} else if (GameScreen.isKeyPressed(0x100000)) {
						if (pendingInput == 15)
							changeState(15);
						else if (pendingInput == 9) {
							nearestTarget = GameScreen
									.getActorById(player.params[0]);
							if (nearestTarget != null) {
								setAnimation(29, true);
								changeState(9);
							} else
								changeState(5);
						} else {
							setAnimation(22, false);
							velX = target.velX;
						}
					} else if (animId < 66) {
						setAnimation(0, false);
						velX = target.velX;
					}
				}
				break;
			// Holding a kind 13 actor: the player sticks to it during 64; after 50 it shows 64;
			// while the actor's health is 0 the key 0x100001 sets it to 10, which handleCase
			// answers by moving the player off; after 49 the player is put beside it and stands.
			case 19:
				if (player.animId == 64) {
					posX = target.posX;
					posY = target.posY;
				}
				if (animEnded && animId == 50) {
					setAnimation(64, false);
					target.setAnimation(8, false);
				} else if (animId == 64 && target.health == 0 && stateTime > 1
						&& GameScreen.isKeyPressed(0x100001)) {
					target.setAnimation(7, false);
					target.health = 10;
				} else if (animEnded && animId == 49) {
					if (posX > target.posX)
						posX = target.posX
								+ (target.hitbox[2] - hitbox[0] << 8);
					else
						posX = target.posX
								+ (target.hitbox[0] - hitbox[2] << 8);
					target.setAnimation(8, false);
					target = null;
					canHit = true;
					layer = 60;
					changeState(0);
				}
				break;
			// An animation saved in jumpSpeed by changeState(20) is replayed once.
			case 20:
				if (jumpSpeed > 0) {
					setAnimation(jumpSpeed, false);
					jumpSpeed = 0;
				}
				break;
			case 22:
				return;
			// Animation 33 ends by lifting 50 px into 39 with a 2 px push forward. Otherwise
			// direction keys set 6 px speeds on one axis, axes left at zero fall back to the
			// speeds saved at the start of this update, and horizontal speed is capped at 6 px.
			case 23:
				if (animId == 33) {
					if (animEnded) {
						posY -= 12800;
						setAnimation(39, false);
						accelX = facingLeft ? -512 : 512;
					}
				} else {
					jumpSpeed = velX;
					limitB = velY;
					if (GameScreen.isKeyHeld(4)) {
						prevFacing = true;
						facingLeft = true;
						setAnimation(35, false);
						velX = -1536;
					} else if (GameScreen.isKeyHeld(8)) {
						prevFacing = false;
						facingLeft = false;
						setAnimation(35, false);
						velX = 1536;
					} else if (GameScreen.isKeyHeld(0x100001)) {
						setAnimation(36, false);
						velY = -1536;
					} else if (GameScreen.isKeyHeld(2)) {
						setAnimation(37, false);
						velY = 1536;
					} else
						setAnimation(39, false);
					if (velX == 0)
						velX = jumpSpeed;
					if (velY == 0)
						velY = limitB;
					if (velX < -1536)
						velX = -1536;
					else if (velX > 1536)
						velX = 1536;
				}
				break;
			default:
				break;
		}
		if (velY >> 8 > 30)
			jumpFlag = 1;
		else
			jumpFlag = 0;
		// Cleared before moveAndCollide so only this frame's triggers set it for the next frame.
		pendingInput = 0;
		moveAndCollide();
		boolean running = this.state == 8;
		// rangeTop keeps velX from before tile movement; the stumble below halves it.
		rangeTop = velX;
		if (running) {
			if (clampVertical())
				velY = 0;
		}
		// States 20 and 6 skip tile movement, and state 8 skips it during the stumble cooldown.
		if ((velX != 0 || velY != 0) && state != 20 && this.state != 6
				&& (state != 8 || cooldown <= 0))
			moveWithCollision();
		if (running) {
			// In stage 3 the camera speeds up from 8 to 13 with progress, where
			// GameScreen.mapWidth * 18 << 7 is half the level width in fixed point. For example,
			// at a quarter of the width the speed is 5 * 0.5 + 8 = 10 after integer division.
			if (GameScreen.stage == 3) {
				if (posX >= GameScreen.mapWidth * 18 << 7)
					GameScreen.cameraSpeedBase = 13;
				else
					GameScreen.cameraSpeedBase = 5 * posX
							/ (GameScreen.mapWidth * 18 << 7) + 8;
			}
			if (health <= 0) {
				changeState(6);
			}
			// Running: the camera speeds up by 1 px every third frame to its base, and velX,
			// gaining 1 px each time, closes a fifth of its gap to the camera speed per update,
			// snapping when under 1 px. Further than jumpSpeed ahead of the camera the player runs
			// 1 px slower. For velX 5 px and camera 10, (2560 - 1280) / 5 = 256 adds 1 px.
			if (velX != 0) {
				if (GameScreen.cameraSpeed < GameScreen.cameraSpeedBase
						&& GameScreen.frameCount % 3 == 0) {
					GameScreen.cameraSpeed++;
					velX += 1 << 8;
				}
				if (Math.abs(velX - (GameScreen.cameraSpeed << 8)) < (1 << 8))
					velX = GameScreen.cameraSpeed << 8;
				if (velX != GameScreen.cameraSpeed << 8)
					velX += ((GameScreen.cameraSpeed << 8) - velX) / 5;
				if (posX - (GameScreen.cameraX << 8) > jumpSpeed
						&& velX == (GameScreen.cameraSpeed << 8))
					velX = (GameScreen.cameraSpeed - 1) << 8;
			} else {
				// A zero velX means tile movement blocked the run: stumble with animation 38, half
				// the previous speed, half the camera speed, a 10 update cooldown and one health
				// point lost.
				setAnimation(38, false);
				velX = rangeTop / 2;
				GameScreen.cameraSpeed /= 2;
				cooldown = 10;
				health--;
				if (health <= 0)
					changeState(6);
			}
		}
		// Rising into a ceiling found by tryMove stops vertical motion.
		if (velY < 0 && tryMove(true)) {
			velY = 0;
			accelY = 0;
		}
		// With the camera locked the player cannot leave the 176 px view; in state 20 reaching an
		// edge changes the screen state instead.
		if (GameScreen.cameraLocked)
			if (posX + velX < GameScreen.cameraX << 8) {
				if (this.state == 20)
					GameScreen.changeState(14);
				else {
					velX = 0;
					posX = GameScreen.cameraX << 8;
				}
			} else if (posX + velX >= GameScreen.cameraX + 176 << 8) {
				if (this.state == 20)
					GameScreen.changeState(14);
				else {
					velX = 0;
					posX = GameScreen.cameraX + 176 << 8;
				}
			}
		lastX = posX;
		lastY = posY;
	}

	/**
	 * Respawns the player at the last checkpoint with 4 health. Kind 5 actors return to their
	 * stored spawn with 24 health, except in stage 7, where they are removed and the level data is
	 * restored from levelRecordsCopy.
	 */
	final void restoreCheckpoint() {
		posX = checkpointX;
		posY = checkpointY;
		health = 4;
		facingLeft = checkpointFacing;
		prevFacing = facingLeft;
		GameScreen.focusActor = this;
		if (GameScreen.stage == 6)
			GameScreen.cameraLocked = false;
		pendingInput = 0;
		nearestTarget = null;
		for (int idx = 0; idx < GameScreen.actorCount; idx++) {
			Actor other;
			if ((other = GameScreen.actors[idx]).kind == 5) {
				if (GameScreen.stage == 7)
					other.deactivate(false);
				else {
					other.health = 24;
					other.posX = getSpawnX(other.id);
					other.posY = getSpawnY(other.id);
				}
			}
		}
		linkedId = -1;
		GameScreen.hudDirty = true;
		GameScreen.cameraX = GameScreen.checkpointCameraX;
		GameScreen.cameraY = GameScreen.checkpointCameraY;
		GameScreen.dirtyAll = true;
		// Outside stages 3 and 7 the player lands on the ground and stands; there it runs again
		// (state 8) facing right with the camera unlocked.
		if (GameScreen.stage != 3 && GameScreen.stage != 7) {
			snapToGrid();
			changeState(0);
		} else {
			if (GameScreen.stage == 7)
				System.arraycopy(GameScreen.levelRecordsCopy, 0,
						GameScreen.levelRecords, 0, GameScreen.levelRecords.length);
			facingLeft = false;
			prevFacing = facingLeft;
			changeState(8);
			setAnimation(35, true);
			GameScreen.cameraLocked = false;
		}
	}

	/**
	 * Ignored for afterimages (state 14). Every change sets the companion's health to 1, clears
	 * hitLanded and sets movingFlag to 30, then runs the entry work of the new state; prevState
	 * and state are assigned last, so entry code still sees the old state, as the test for 23 when
	 * entering 3 relies on.
	 */
	private void changeState(int newState) {
		if (state == 14)
			return;
		if (companion != null)
			companion.health = 1;
		prevFacing = facingLeft;
		hitLanded = false;
		GameScreen.movingFlag = 30;
		switch (newState) {
			case 0:
				target = null;
				// Standing after a fall picks landing 11 after a fast fall (jumpFlag), else 10; a
				// finished animation or 59 falls back to 0. collisionMask 100, set by
				// handleTrigger in the air, turns the landing into state 20, and the nested call
				// records that state instead.
				if (animId == 8 || animId == 16 || animId == 56 || animId == 57) {
					if (jumpFlag == 0)
						setAnimation(10, false);
					else if (jumpFlag == 1)
						setAnimation(11, false);
					jumpFlag = 0;
				} else if (animEnded || animId == 59)
					setAnimation(0, false);
				GameScreen.hudDirty = true;
				if (collisionMask == 100) {
					changeState(20);
					return;
				}
				break;
			case 1:
				GameScreen.focusActor = this;
				// When key mask 160 is pressed, the jump faces left exactly when bit 32 is
				// pressed.
				if (GameScreen.isKeyPressed(160))
					facingLeft = GameScreen.isKeyPressed(32);
				setAnimation(6, false);
				prevFacing = facingLeft;
				break;
			case 2:
				// Hangs so the hitbox top and front edge meet the ledge corner in savedX/savedY;
				// if the feet would then be inside tile 1 the climb becomes standing, pushed out
				// of the wall.
				setAnimation(12, false);
				posY = savedY - (hitbox[1] << 8);
				if (facingLeft)
					posX = savedX - (hitbox[0] << 8);
				else
					posX = savedX - (hitbox[2] << 8);
				if (GameScreen.getTileAt(posX, posY + (hitbox[3] << 8)) == 1) {
					changeState(0);
					alignTile(true, true);
					return;
				}
				break;
			case 3:
				GameScreen.focusActor = this;
				GameScreen.hudDirty = true;
				if (state == 23)
					GameScreen.cameraFollowX = false;
				setAnimation(16, false);
				if (target != null && target.collisionMask == 1280)
					target.setAnimation(target.params[0], false);
				break;
			case 4:
				if (state == 16) {
					target.setAnimation(target.params[0], false);
					target = null;
				}
				if (lastHitReason == -10)
					setAnimation(19, false);
				else
					setAnimation(17, false);
				break;
			case 5:
				// Attack 48 when a living kind 4 or 6 actor within 50 px on both axes faces the
				// same way and stands ahead, so it faces away from the player; otherwise 22 with
				// chance 2 in 3, else 44.
				for (int idx = 0; idx < GameScreen.actorCount; idx++) {
					Actor other;
					if (((other = GameScreen.actors[idx]).kind == 6 || other.kind == 4)
							&& !other.removed && other.moveType != 2
							&& other.health > 0
							&& Math.abs(other.posX - posX) < 50 * 256
							&& Math.abs(other.posY - posY) < 50 * 256
							&& other.facingLeft == facingLeft
							&& (facingLeft) == (other.posX - posX < 0)) {
						setAnimation(48, false);
						break;
					}
				}
				if (animId != 48)
					if (randomRange(0, 2) < 2)
						setAnimation(22, false);
					else
						setAnimation(44, false);
				break;
			case 6:
				// Dying while running (34–39) plays 70 and locks the camera; otherwise 20 with no
				// vertical speed or 21 while moving vertically.
				if (animId >= 34 && animId <= 39) {
					setAnimation(70, false);
					GameScreen.hudDirty = true;
					GameScreen.cameraLocked = true;
				} else if (velY == 0)
					setAnimation(20, false);
				else
					setAnimation(21, false);
				break;
			case 7:
				if (animId == 51)
					GameScreen.movingFlag >>= 1;
				break;
			case 9: {
				// nearestTarget must be set before entering state 9; its position seeds the swing
				// and it runs the action for its current animation.
				targetX = nearestTarget.posX;
				targetY = nearestTarget.posY;
				nearestTarget.interactWithArea();
				phase = 1;
				target = null;
				break;
			}
			case 11:
			case 23:
				setAnimation(33, false);
				if (newState == 23)
					GameScreen.cameraFollowX = true;
				break;
			// Riding: from animation 21 the player dies instead, and kind 18 targets only set the
			// height. Otherwise the player is centred on the target (or moved 12 px on from a
			// climb); a 1280 target other than kind 13 faces right, starts its ride animation,
			// takes the camera focus and sets the companion's health to 0; else x is clamped to
			// the target's hitbox.
			case 18:
				if (animId == 21) {
					velY = 0;
					changeState(6);
					return;
				}
				posY = target.posY + (target.hitbox[1] << 8);
				if (target.kind == 18)
					break;
				if (state == 17) {
					posX += facingLeft ? -3072 : 3072;
				} else
					posX = target.posX;
				if (target.collisionMask == 1280 && target.kind != 13) {
					target.facingLeft = false;
					facingLeft = false;
					setAnimation(65, false);
					GameScreen.focusActor = target;
					target.setAnimation(target.params[0] + 1, false);
					markX = 0;
					companion.health = 0;
					break;
				}
				if (posX > target.posX + (target.hitbox[2] << 8))
					posX = target.posX + (target.hitbox[2] << 8);
				else if (posX < target.posX + (target.hitbox[0] << 8))
					posX = target.posX + (target.hitbox[0] << 8);
				setAnimation(0, false);
				break;
			// With jumpSpeed set by handleTrigger from the trigger's params[1], an actor of that
			// number is spawned; while running, the current animation is stored in jumpSpeed for
			// replay and vertical motion stops, elsewhere animation 0 shows and jumpSpeed becomes
			// 1 so state 20 switches to animation 1 next update.
			case 20:
				if (jumpSpeed > 0) {
					GameScreen.spawnActor(jumpSpeed, true);
					if (state == 8) {
						jumpSpeed = animId;
						accelY = 0;
						velY = 0;
					} else {
						setAnimation(0, false);
						jumpSpeed = 1;
					}
				} else if (state == 8) {
					accelY = 0;
					velY = 0;
				} else
					setAnimation(1, false);
				break;
			default:
				break;
		}
		prevState = state;
		state = newState;
		stateTimer = 0;
	}

	/**
	 * Used while running. Looks at the pixel row the hitbox edge reaches after this move (2 px
	 * under the bottom when falling); leaving the map returns true without moving. On tile 1 it
	 * walks back across the solid run in 18 px steps and places the edge beside it, the bottom
	 * plus 2 px on the last free pixel above or the top on the first free row below; the caller
	 * then zeroes velY.
	 */
	private boolean clampVertical() {
		if (velY == 0)
			return false;
		int row = posY + velY >> 8;
		int limitRow;
		if (velY > 0) {
			limitRow = row + (hitbox[3] + 2);
		} else {
			limitRow = row + hitbox[1];
		}
		if (limitRow < 0 || limitRow >= GameScreen.mapHeight * 18)
			return true;
		if (GameScreen.getTileAt(posX, limitRow << 8) == 1) {
			int rowStart = limitRow - (limitRow % 18);
			if (velY < 0)
				rowStart += 18;
			else
				rowStart--;
			while (rowStart > 0 && rowStart < GameScreen.mapHeight * 18
					&& GameScreen.getTileAt(posX, rowStart << 8) == 1) {
				if (velY < 0)
					rowStart += 18;
				else
					rowStart -= 18;
			}
			int newRow;
			if (velY < 0)
				newRow = rowStart - hitbox[1];
			else
				newRow = rowStart - (hitbox[3] + 2);
			posY = newRow << 8;
			return true;
		}
		return false;
	}

	/**
	 * Tile movement for the player. Tile 0 at the position, outside state 18, spawns a kind 14
	 * effect, raises the player 36 px into state 22 and starts the restart. Otherwise the player
	 * is aligned to any slope, horizontal motion is checked against a column of tiles at the
	 * leading edge, then airborne states probe ceilings and floors while grounded states follow
	 * the ground below.
	 */
	private void moveWithCollision() {
		if (GameScreen.getTileAt(posX, posY) == 0 && state != 18) {
			Actor spawned;
			if ((spawned = GameScreen.spawnActor(14, false)) != null) {
				spawned.posX = posX;
				spawned.posY = posY;
				spawned.setAnimation(24, false);
				spawned.layer = 61;
				setAnimation(64, false);
				changeState(22);
				posY -= 36 << 8;
				GameScreen.needRestart = true;
				GameScreen.progress = 0;
			}
			return;
		}
		if (state != 18)
			alignTile(false, true);
		int probeX, probeY0, destX, destY;
		if (velX != 0)
			probeX = posX
					+ ((velX < 0 ? hitbox[0] : hitbox[2]) << 8);
		else
			probeX = posX + ((facingLeft ? hitbox[0] : hitbox[2]) << 8);
		// Probes start 2 px under the feet; the vertical reach is the speed when it is at most 18
		// px, otherwise a fixed 9 px down or 18 px up.
		probeY0 = posY + (hitbox[3] << 8) + (2 << 8);
		destX = probeX + velX;
		if (Math.abs(velY >> 8) <= 18)
			destY = probeY0 + velY;
		else
			destY = probeY0 + (velY > 0 ? 2304 : -4608);
		if (state == 8 && destY >= GameScreen.mapHeight * 18 << 8)
			destY = GameScreen.mapHeight * 18 - 1 << 8;
		// Count of 18 px rows the column covers beyond the first, so indices 0 to rows span the
		// hitbox height.
		int rows = (hitbox[3] + 2 - hitbox[1]) / 18;
		byte[] column = GameScreen.getColumnTiles(destX, destY, rows);
		for (int ci = 0; ci <= rows; ci++) {
			// Tile 1 blocks, and tile 14 too outside states 23 and 11; unless pushing, the player
			// is set 1 px inside the free column next to it, and horizontal speed is dropped. Tile
			// 2 in state 23 ends it with a fall.
			if (column[ci] != 1 && (column[ci] != 14 || state == 23 || state == 11)) {
				if (column[ci] == 2 && state == 23)
					changeState(3);
			} else if ((ci != 0 || !isWalkable(GameScreen.getTileAt(posX, probeY0))
					&& state != 18) && state != 20) {
				if (state != 16) {
					if (velX < 0) {
						posX = (probeX >> 8) / 18 * 18 - hitbox[0] + 1 << 8;
						probeX = posX + (hitbox[0] << 8);
					} else if (velX > 0) {
						posX = ((probeX >> 8) / 18 + 1) * 18 - hitbox[2] - 1 << 8;
						probeX = posX + (hitbox[2] << 8);
					}
				}
				velX = 0;
				destX = probeX;
				break;
			}
		}
		// Airborne handling covers states other than 0, 4 and 16, and in state 5 only animations
		// from 24 up that lie outside 41 to 47.
		if (state != 0 && state != 4 && state != 16
				&& (state != 5 || animId >= 24 && (animId < 41 || animId > 47))) {
			// Rising: cells above the head are probed in 9 px steps. A ceiling of tile 1 stops the
			// rise and pins the head under it when a non-empty cell lies above it or behind it;
			// otherwise it is tried as a ledge. Other cells make the cell ahead be tried as a
			// ledge.
			if (velY < 0) {
				int ry = posY + (hitbox[1] << 8) + velY;
				int col = (destX >> 8) / 18;
				int stepsLeft = 1;
				do {
					int row = ((ry >> 8) + 1) / 18;
					int tile;
					if ((tile = GameScreen.getTile(col, row)) == 1) {
						if (tile == 1) {
							velY = 0;
							accelY = 0;
							if (GameScreen.getTile(col, row - 1) != -1) {
								posY = (row + 1) * 18 - hitbox[1] << 8;
								return;
							}
							if (GameScreen.getTile(col
									+ (facingLeft ? 1 : -1), row) != -1) {
								posY = (row + 1) * 18 - hitbox[1] << 8;
								return;
							}
							tryGrabLedge(col, row);
							return;
						}
					} else
						tryGrabLedge(col + (facingLeft ? -1 : 1), row);
					stepsLeft++;
					ry -= 2304;
				} while (stepsLeft * 18 / 2 < Math.abs(velY >> 8));
				return;
			}
			// Falling: 9 px steps down to the destination look for ground at the leading edge and
			// under the player; finding both lands through stopAtTile. When fallFlag is zero,
			// because tile 0 was crossed earlier in the scan or health is 0, the player is put at
			// that gap and the method reruns with state -1.
			if (velY > 0) {
				int gapY = 0;
				if (velX == 0)
					destX = posX;
				int scanY = posY;
				int fallFlag = health;
				do {
					scanY += 2304;
					int tileAhead;
					if (isWalkable(tileAhead = GameScreen.getTileAt(destX, scanY))) {
						int tileBelow;
						if ((tileBelow = GameScreen.getTileAt(posX, scanY)) != -1
								&& (tileBelow != 14 || state != 11)) {
							if (fallFlag == 0) {
								posX = destX;
								posY = gapY;
								velY = 0;
								velX = 0;
								state = -1;
								moveWithCollision();
								return;
							}
							stopAtTile();
							return;
						}
						velX = 0;
					} else if (tileAhead == 0) {
						fallFlag = 0;
						gapY = scanY;
					}
				} while (scanY < posY + velY);
				// After the scan, each row the hitbox top passed this update is tried as a ledge,
				// first in the destination column, then in the one ahead.
				int colA = (destX >> 8) / 18;
				int rowEnd = ((posY >> 8) + hitbox[1] + (velY >> 8)) / 18;
				for (int rowI = ((posY >> 8) + hitbox[1] - (velY - accelY >> 8) + 9)
						/ 18; rowI <= rowEnd; rowI++)
					if (!tryGrabLedge(colA, rowI))
						tryGrabLedge(colA + (facingLeft ? -1 : 1), rowI);
			}
		} else {
			// Grounded: reads the cell at foot level and the one under it. Flat tile 1 snaps the
			// feet to the nearest row boundary; slope tiles set velY to a third of velX, upward on
			// 8–10 and downward on 11–13, matching the 1 in 3 heights of slopeHeight. At 3 px per
			// update rightward on tile 9, velY is -1 px.
			byte[] below = GameScreen.getColumnTiles(posX + velX,
					velY > 0 ? destY : probeY0, 1);
			if (below[0] == 1) {
				if (below[1] != 8 && below[1] != 9 && below[1] != 10) {
					if (below[1] != 11 && below[1] != 12 && below[1] != 13) {
						posY = ((posY >> 8) + 9) / 18 * 18 << 8;
						velY = 0;
						return;
					}
					velY = velX / 3;
					return;
				}
				velY = -velX / 3;
				return;
			}
			if (below[0] != -1 && below[0] != 0) {
				if (below[0] == 8 || below[0] == 9 || below[0] == 10) {
					velY = -velX / 3;
					return;
				}
				if (below[0] == 11 || below[0] == 12 || below[0] == 13) {
					velY = velX / 3;
					return;
				}
			} else if (state == 16 && target != null) {
				// Over empty ground while pushing, the push ends when the pushed actor is over
				// empty ground too; when only the back edge is, the player takes the actor's
				// height.
				if (-1 == GameScreen.getTileAt(target.posX, target.posY)) {
					target.setAnimation(target.params[0], true);
					changeState(0);
					return;
				}
				if (-1 == GameScreen.getTileAt(posX
						+ (hitbox[facingLeft ? 2 : 0] << 8), posY)) {
					posY = target.posY;
					return;
				}
			} else {
				// Otherwise the player walks off: it faces its motion when not moving at its own
				// walking speed and falls (state 3). Just after a hurt, a stateTimer of -2 pauses
				// contacts and horizontal motion stops.
				if (state != 6) {
					if (velX != 0 && baseSpeed == 0)
						facingLeft = velX < 0;
					if (facingLeft || !facingLeft && state == 4)
						posX += velX;
					changeState(3);
				}
				if (prevState == 4) {
					stateTimer = -2;
					velX = 0;
					return;
				}
			}
		}
	}

	/**
	 * A ledge is tile 1 with an empty cell above it and an empty cell on the side the player comes
	 * from; states 11, 8 and 5 and animation 63 never grab.
	 */
	private boolean tryGrabLedge(int col, int row) {
		if (state == 11 || state == 8 || state == 5 || animId == 63)
			return false;
		int dirX = facingLeft ? -1 : 1;
		if (GameScreen.getTile(col, row) == 1
				&& GameScreen.getTile(col, row - 1) == -1
				&& GameScreen.getTile(col - dirX, row) == -1) {
			grabLedge(col, row);
			return true;
		}
		return false;
	}

	/**
	 * The cell three rows below on the approach side must be empty. savedX/savedY become the
	 * ledge's top corner nearest the player, which changeState(2) uses.
	 */
	private void grabLedge(int col, int row) {
		int sideCol;
		if (facingLeft)
			sideCol = col + 1;
		else
			sideCol = col - 1;
		int tileSide;
		if ((tileSide = GameScreen.getTile(sideCol, row + 3)) != -1
				|| tileSide == 0)
			return;
		savedY = (row * 18) << 8;
		savedX = (col * 18) << 8;
		if (facingLeft)
			savedX += 18 << 8;
		changeState(2);
	}

	/**
	 * True when the centre, the edge on the goLeft side and a point two thirds of the width inward
	 * from that edge all lie over empty cells at posY; moveBlock treats this as the block leaving
	 * its support.
	 */
	private boolean checkStepArea(boolean goLeft) {
		if (!isNone(GameScreen.getTileAt(posX, posY)))
			return false;
		int x1 = posX + (hitbox[goLeft ? 0 : 2] << 8);
		if (!isNone(GameScreen.getTileAt(x1, posY)))
			return false;
		int x2 = x1
				+ (goLeft ? 1 : -1) * (hitbox[2] - hitbox[0] << 8) * 2 / 3;
		return isNone(GameScreen.getTileAt(x2, posY));
	}

	/**
	 * Landing. Running ignores it and state 23 just stops falling. Others stop, apply the last
	 * horizontal step, snap to the ground and out of walls, then stand (nudged 3 px right when
	 * facing right against tile 1) or die without health.
	 */
	private void stopAtTile() {
		if (state == 8)
			return;
		if (state == 23) {
			velY = 0;
			accelY = 0;
		} else {
			accelY = 0;
			velY = 0;
			posX += velX;
			velX = 0;
			snapToGrid();
			alignTile(true, true);
			if (health > 0) {
				changeState(0);
				if (!facingLeft
						&& 1 == GameScreen.getTileAt(posX + (hitbox[0] << 8),
								posY - (2 << 8)))
					posX += 3 << 8;
			} else
				changeState(6);
		}
	}

	/**
	 * Checks this actor's reach (the hitbox in state 9, otherwise the drawBox) against hostile
	 * actors, unbroken breakables (collisionMask 768 whose params[0] is still negative) and kind
	 * 12. Each hit plays a sound, spawns the shared effect if none exists, and damages, breaks or
	 * triggers the actor. Returns whether anything was hit, which state 5 keeps in hitLanded.
	 */
	private boolean strikeActors() {
		boolean found = false;
		for (int idx = 0; idx < GameScreen.actorCount; idx++) {
			Actor other;
			if ((other = GameScreen.actors[idx]).isHostile()
					|| other.collisionMask == 768 && other.params[0] < 0
					|| other.kind == 12) {
				// params[9] marks a hostile actor as struck; it is cleared on each call except
				// during animations 23 to 28, so those hits are remembered across updates.
				if (other.isHostile() && (animId < 23 || animId > 28))
					other.params[9] = 0;
				if (state == 9 ? other.overlapsHitbox(this) : other.overlapsActor(this)) {
					found = true;
					if (effect == null) {
						if ((effect = GameScreen.spawnActor(3, false)) != null) {
							effect.layer = 70;
							if (animId != 43 && animId != 28 && animId != 47) {
								if (animId == 22 || animId == 23
										|| animId == 41 || animId == 44
										|| animId == 45 || animId == 8
										|| animId == 16 || animId == 34
										|| animId == 15)
									effect.setAnimation(2, false);
							} else
								effect.setAnimation(1, false);
							effect.posX = other.posX;
							// hitbox[1] << 7 is half the top offset in fixed point, placing the
							// effect halfway up the struck actor.
							effect.posY = other.posY + (other.hitbox[1] << 7);
						}
					}
					if (animId == 22)
						GameScreen.playSound(0);
					else if (animId != 27 && animId != 43 && animId != 47)
						GameScreen.playSound(1);
					else
						GameScreen.playSound(5);
					if (other.collisionMask == 768)
						other.takeDamage(this, 5, -4);
					else if (other.kind == 12)
						other.interactWithArea();
					else {
						other.params[9] = 1;
						other.tryHit(this);
					}
				}
			}
		}
		return found;
	}

	private boolean interactWithArea() {
		return performAction(animId, moveType, true);
	}

	/**
	 * Looks up opId in the section for opType (13 weighted, below 12 keyed, 12 by threshold, 14 by
	 * id) and, with apply, enacts the result: facing, flags and moveType change, a non-negative id
	 * plays that animation and runs applyContact, -3 removes the actor later and -4 at once.
	 * Without health and with flag 128 clear, death action -12 (or -18 with flag 512) follows.
	 * Returns whether anything matched.
	 */
	private boolean performAction(int opId, int opType, boolean apply) {
		resultId = -1;
		if (opType == 13)
			useWeighted(opId);
		else if (opType < 12)
			useKeyed(opId, opType);
		else if (opType == 12)
			useThreshold(opId);
		else if (opType == 14)
			useIdLookup(opId);
		if (resultId != -1) {
			resultSub = resultTarget >> 8;
			resultTarget = resultTarget & 0xff;
			if (apply) {
				facingLeft = resultFlip;
				flags = resultFlags;
				if (resultTarget != moveType)
					moveType = resultTarget;
				if (resultId >= 0) {
					setAnimation(resultId, true);
					applyContact();
					if (health <= 0 && (flags & 128) == 0)
						performAction((flags & 512) == 0 ? -12 : -18, 14, true);
				} else if (resultId == -3)
					deactivate(false);
				else if (resultId == -4)
					deactivate(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * opTable[type * 2] is the index of the first key/result pair and opTable[type * 2 + 1] the
	 * pair count; the first equal key wins, and no match leaves resultId at -1.
	 */
	private void useKeyed(int key, int type) {
		byte first = opTable[type * 2];
		int end = (opTable[type * 2 + 1] + first) * 2;
		for (int i = first * 2; i < end; i += 2) {
			if (key == opData[i]) {
				applyResult(opData[i + 1]);
				return;
			}
		}
	}

	/**
	 * Starts at pair key + opTable[26] and adds weights until the roll in 0 to 6300 falls below
	 * the running sum or the sum reaches 6300. With weights 2100 and 4200, a roll of 1500 takes
	 * the first result and 3000 the second.
	 */
	private void useWeighted(int key) {
		int i = (key + opTable[26]) * 2, sum = 0, roll = randomRange(0, 6300);
		while (sum < 6300) {
			sum += opData[i];
			if (roll < sum) {
				applyResult(opData[i + 1]);
				return;
			}
			i += 2;
		}
	}

	/**
	 * Takes the first pair in the section of opTable[24] and opTable[25] whose bound is above the
	 * key; chooseAttack passes a fixed-point distance.
	 */
	private void useThreshold(int key) {
		byte first = opTable[24];
		int end = (opTable[25] + first) * 2;
		for (int i = first * 2; i < end; i += 2) {
			if (key < opData[i]) {
				applyResult(opData[i + 1]);
				return;
			}
		}
	}

	/**
	 * The id lookup is the keyed search over the pairs that opTable[28] and opTable[29] give, the
	 * slot of opType 14.
	 */
	private void useIdLookup(int key) {
		useKeyed(key, 14);
	}

	/**
	 * Results are 16-bit codes whose 0x7000 bits say how to read the low 12 bits: 0x3000 follows
	 * row variant of opTargets, 0x4000 row 0 or 1 by whether the actor faces like the player,
	 * 0x1000 a weighted pick; otherwise they name an opEntries triple, and 0x2000 in that case
	 * turns the actor around.
	 */
	private void applyResult(int result) {
		if (result == -1) {
			resultId = -1;
			return;
		}
		int kindBits = result & 0x7000;
		int index = result & 0xfff;
		if (kindBits == 0x3000) {
			applyResult(opTargets[variant][index]);
		} else if (kindBits == 0x1000) {
			useWeighted(index);
		} else if (kindBits == 0x4000) {
			applyResult(opTargets[facingLeft == player.facingLeft ? 0 : 1][index]);
		} else {
			int e3 = index * 3;
			resultTarget = opEntries[e3];
			resultId = opEntries[e3 + 1];
			resultFlags = opEntries[e3 + 2];
			resultFlip = facingLeft ^ kindBits == 0x2000;
		}
	}

	/**
	 * Finds the triple whose target moveType (low byte) and animation match, refreshing flags and
	 * resultSub without changing state. When none matches, actors without collisionMask bit 2 get
	 * flags 389.
	 */
	private void findOpEntry(int opId, int opType, boolean setFlags) {
		int length = opEntries.length;
		int i = 0;
		while (i < length) {
			if ((opEntries[i] & 0xff) != opType
					|| opEntries[i + 1] != opId) {
				i += 3;
				continue;
			}
			resultFlags = opEntries[i + 2];
			resultSub = opEntries[i] >> 8;
			if (setFlags)
				flags = resultFlags;
			break;
		}
		if (i >= length && (collisionMask & 2) == 0)
			flags = 389;
	}

	public final void refreshAction() {
		findOpEntry(animId, moveType, true);
	}

	/**
	 * Side effects once an action starts: kind 9 stops in animation 0 without a patrol range, kind
	 * 6 animation 29 resets its record animation, kind 4 animations 22 and 23 cost 100 health, and
	 * kind 5 adjusts timers, moves relative to the camera with flag 64, or turns in moveType 8
	 * when it sees the player. Flag 2 spawns a kind 17 actor at the hitbox corner: animation 18
	 * while the player has under 4 health, else 0.
	 */
	private void applyContact() {
		if (kind == 9) {
			if (animId == 0 && limitB <= jumpSpeed)
				velX = 0;
		} else if (kind == 6) {
			if (animId == 29)
				setRecordAnimation(id, 0);
		} else if (kind == 4) {
			if (animId == 22 || animId == 23) {
				health -= 100;
			}
		} else if (kind == 5) {
			if ((flags & 64) != 0) {
				jumpSpeed = velX;
				velX += GameScreen.cameraSpeed << 8;
				if (animId == 17) {
					if (posY < player.posY)
						velY = -velY;
				} else if (animId == 20) {
					stateTimer = state;
					if (stateTimer < 0) {
						stateTimer = -stateTimer;
						velY = -velY;
					}
				}
			} else if (animId == 29) {
				stateTimer = 0;
				state = 3;
			} else if (animId == 25) {
				stateTimer = 0;
			} else if (animId == 22)
				state = 1;
			else if (moveType == 8 && animId == 2 && canSeePlayer()) {
				facingLeft = !facingLeft;
				setAnimation(animId, true);
			}
		}
		if ((flags & 2) != 0) {
			Actor spawned = GameScreen.spawnActor(17, false);
			spawned.posX = posX + (hitbox[0] << 8);
			spawned.posY = posY + (hitbox[1] << 8);
			if (player.health < 4) {
				spawned.setAnimation(18, true);
				return;
			}
			spawned.setAnimation(0, true);
		}
	}

	/**
	 * Table-driven movement for kinds 4–6. moveType 0 runs once: params give the patrol and vision
	 * box relative to the spawn, health and layer are set, and the actor drops to the ground
	 * (moveToLimit) unless flags 0x100 or 8 are set.
	 */
	private void updateMovement() {
		int advance = 0;
		int nextAnim = this.animId;
		// An animation end advances by default unless flag 1 or 4 marks the animation as
		// continuing.
		if (animEnded && (flags & 5) == 0)
			advance = 1;
		processPending();
		switch (moveType) {
			case 0:
				// Bounds are spawn-relative params in pixels: 0 and 1 the patrol x range, 2 and 4
				// the left and right of the vision box, 3 and 5 its top and bottom, 6 the variant.
				jumpSpeed = posX + (params[0] << 8);
				limitB = posX + (params[1] << 8);
				rangeLeft = posX + (params[2] << 8);
				rangeTop = posY + (params[3] << 8);
				cooldown = posX + (params[4] << 8);
				rangeBottom = posY + (params[5] << 8);
				variant = params[6];
				collisionMask = 2;
				health = 6;
				linkedId = -1;
				flags = 0;
				// The layer depends on id so that actors spawned together are staggered.
				layer = 40 + id;
				airborne = false;
				loadOpTables();
				moveType = 2;
				setAnimation(this.animId, true);
				findOpEntry(this.animId, moveType, true);
				if ((flags & 0x108) == 0)
					moveToLimit(0x20084);
				advance = 0;
				break;
			case 2:
				// Kind 6 in animation 34 carries any player, kind 11 or kind 13 animation 6 actor
				// overlapping it by its velX.
				if (kind == 6 && this.animId == 34) {
					for (int idx = 0; idx < GameScreen.actorCount; idx++) {
						Actor other = GameScreen.actors[idx];
						if ((other.kind == 13 && other.animId == 6 || other.kind == 11 || other.kind == 0)
								&& other.overlapsActor(this))
							other.posX += velX;
					}
					advance = 0;
				}
				break;
			// moveType 4 removes the actor and stores that in the level record, so it stays gone
			// on reload.
			case 4:
				removed = true;
				setRecordAnimation(id, this.animId);
				save(GameScreen.levelRecords, GameScreen.levelOffsets[id]);
				advance = 0;
				break;
			// Patrol: reaching a bound while moving toward it advances. An actor without a range
			// (limitB not above jumpSpeed) whose animation ends within 10 px of limitB takes its
			// recorded facing and stays. Seeing the player takes action -2.
			case 6:
				if (posX >= limitB && velX > 0 || posX <= jumpSpeed && velX < 0)
					advance = 1;
				else if (advance != 0 && limitB <= jumpSpeed && isNear(limitB, 2560)) {
					facingLeft = isRecordFacingLeft(id);
					advance = 0;
				}
				if (canSeePlayer()) {
					nextAnim = -2;
					advance = 1;
				}
				break;
			// Alert: while the animation continues the actor attacks if it still sees the player
			// or gives up with -4; at an animation end it looks behind once, attacking if the
			// player is there or turning back and taking -3. Kind 5 variant 3 leaves after 30
			// updates via -26.
			case 7:
				if ((flags & 5) != 0) {
					if (canSeePlayer())
						chooseAttack();
					else {
						nextAnim = -4;
						advance = 1;
					}
				} else if (advance != 0) {
					if (!canSeePlayer()) {
						facingLeft = !facingLeft;
						if (!canSeePlayer()) {
							facingLeft = !facingLeft;
							nextAnim = -3;
						} else
							chooseAttack();
					} else
						chooseAttack();
				}
				if (kind == 5 && variant == 3 && stateTimer >= 30) {
					advance = 1;
					nextAnim = -26;
				}
				break;
			// Attack: contact damages the player, and flag 0x20 ends the attack on contact. Kind 6
			// animation 27 launches a kind 2 actor on its fourth update and repeats resultSub
			// times; kind 4 animation 4 stops chasing 20 px past the player or out of sight; kind
			// 5 variant 3 times out of 28 and 30 after 30 updates and of 32 after 8.
			case 8:
				if (hitPlayer()) {
					if (kind == 5 && this.animId == 29)
						state = 0;
					if ((flags & 0x20) != 0)
						advance = 1;
				}
				if (kind == 6 && this.animId == 27) {
					if (stateTime == 4)
						spawnLinked(2);
					if (animEnded && --resultSub > 0) {
						advance = 0;
						setAnimation(27, true);
					}
					break;
				}
				if (kind == 4 && this.animId == 4) {
					if (facingLeft && posX < player.posX - 5120 || !facingLeft
							&& posX > player.posX + 5120 || !canSeePlayer()) {
						advance = 1;
						nextAnim = -14;
					}
					break;
				}
				if (kind == 5 && variant == 3) {
					if (this.animId == 28 && stateTimer >= 30) {
						advance = 1;
						nextAnim = -26;
						break;
					}
					if (this.animId == 30 && stateTimer >= 30) {
						advance = 1;
						nextAnim = -28;
						break;
					}
					if (this.animId == 32 && stateTime >= 8)
						advance = 1;
				}
				break;
			// Camera-relative movers: flag 0x40 adds the camera speed to the table speed. Some
			// animations wait for the camera, some hit the player with a drawBox stretched to the
			// view's right edge, and 19 and 20 count stateTimer down by 2 before resetting x to
			// the camera.
			case 10: {
				if ((flags & 0x40) != 0 && this.animId != 10)
					velX = jumpSpeed + (GameScreen.cameraSpeed << 8);
				if (this.animId == 9) {
					if (posX >> 8 >= GameScreen.cameraX + 10)
						advance = 1;
					break;
				}
				if (this.animId == 10) {
					hitPlayer();
					break;
				}
				if (this.animId == 17) {
					drawBox[2] = (short) (GameScreen.cameraX - (posX >> 8) + 176);
					hitPlayer();
					break;
				}
				if (this.animId == 11) {
					if (posX >> 8 >= GameScreen.cameraX) {
						nextAnim = posY < player.posY ? -20 : -21;
						advance = 1;
					}
					break;
				}
				if (this.animId == 19) {
					stateTimer -= 2;
					if (stateTimer <= 0) {
						posX = GameScreen.cameraX << 8;
						advance = 1;
					}
					break;
				}
				if (this.animId == 20) {
					drawBox[2] = (short) (GameScreen.cameraX - (posX >> 8) + 176);
					hitPlayer();
					stateTimer -= 2;
					if (stateTimer <= 0) {
						posX = GameScreen.cameraX << 8;
						advance = 1;
					}
					break;
				}
				if (this.animId != 12 && this.animId != 13)
					break;
				// lastPlayerY is static and shared by all such actors. It holds last frame's
				// player y to detect a change of vertical direction.
				int playerDy = player.posY - lastPlayerY;
				lastPlayerY = player.posY;
				if (playerDy != 0 && (posY < player.posY) ^ (playerDy > 0)) {
					nextAnim = velY < 0 ? -20 : -21;
					advance = 1;
				} else if (posY - player.posY > 7680 && velY > 0) {
					nextAnim = -21;
					advance = 1;
				} else if (posY - player.posY < -7680 && velY < 0) {
					nextAnim = -20;
					advance = 1;
				}
				if (posX >> 8 < GameScreen.cameraX - 30) {
					advance = 0;
					deactivate(true);
				}
				break;
			}
			default:
				break;
		}
		if (advance != 0)
			performAction(nextAnim, moveType, true);
		// Movement mode from flags (mode bits as in sweepMove): 0x30000 writes the allowed
		// movement back into velX and velY, which update() then adds to the position.
		if ((flags & 0x100) == 0) {
			int moveMode = 62;
			if ((flags & 8) == 0)
				moveMode = 63;
			if ((flags & 0x4000) != 0)
				moveMode &= ~8;
			if (moveType == 10) {
				sweepMove(moveMode);
				return;
			}
			if ((flags & 0x800) != 0)
				moveMode |= 0x8000;
			sweepMove(moveMode | 0x30000);
		}
	}

	/**
	 * Kind 5 starts with 24 health, state 24 as a second counter and prevState 1 as tryHit's drop
	 * counter; kind 6 variants 2 and 3 set airborne, so canSeePlayer sees the player anywhere.
	 */
	private void loadOpTables() {
		switch (kind) {
			case 4:
				opTable = opTableB;
				opData = opDataB;
				opTargets = opTargetsB;
				opEntries = opEntriesB;
				return;
			case 5:
				opTable = opTableC;
				opData = opDataC;
				opTargets = opTargetsC;
				opEntries = opEntriesC;
				health = 24;
				state = health;
				prevState = 1;
				break;
			case 6:
				opTable = opTableA;
				opData = opDataA;
				opTargets = opTargetsA;
				opEntries = opEntriesA;
				if (animId == 22)
					layer = 20;
				if (variant != 2 && variant != 3)
					break;
				airborne = true;
				return;
			default:
				break;
		}
	}

	/**
	 * True when posX lies strictly within range of x on either side.
	 */
	private boolean isNear(int x, int range) {
		int dx;
		if ((dx = posX - x) >= 0 && dx < range || dx < 0 && dx > -range)
			return true;
		return false;
	}

	/**
	 * False while the player is unavailable, and for kind 5 variant 3 until the camera is locked.
	 * Otherwise the player must be inside the vertical range and between the actor and the vision
	 * box edge on the facing side.
	 */
	private boolean canSeePlayer() {
		if (playerUnavailable())
			return false;
		if (kind == 5 && variant == 3 && !GameScreen.cameraLocked)
			return false;
		if (airborne)
			return true;
		if (player.posY <= rangeBottom && player.posY >= rangeTop) {
			if (facingLeft) {
				if (player.posX >= rangeLeft && player.posX <= posX)
					return true;
			} else if (player.posX <= cooldown && player.posX >= posX)
				return true;
		}
		return false;
	}

	/**
	 * Handles a hit from other. Flag 0x4000 blocks hits unless the player is in animation 27,
	 * never for kind 5. Kind 5 variant 2 takes player hits only in moveType 9 and other hits only
	 * outside it; variants below 2 are immune; others count hits in prevState and drop a kind 17
	 * actor every third. The damage action is keyed by other.kind << 8 | other.animId, so kind 2
	 * in animation 0 gives 512, and health drops by its resultSub.
	 */
	private boolean tryHit(Actor other) {
		if ((flags & 0x4000) != 0 && (player.animId != 27 || kind == 5))
			return false;
		if (kind == 5) {
			if (variant == 2) {
				if ((moveType == 9) ^ (other == player))
					return false;
				if (other == player)
					prevState = 0;
			} else {
				if (variant < 2)
					return false;
				if (++prevState >= 4) {
					prevState = 1;
					Actor spawned = GameScreen.spawnActor(17, false);
					spawned.posX = posX + ((facingLeft ? hitbox[0] : hitbox[2]) << 8);
					spawned.posY = posY + (hitbox[1] << 8) - 5120;
					if (player.health < 4)
						spawned.setAnimation(18, true);
					else
						spawned.setAnimation(0, true);
				}
			}
		}
		performAction(other.kind << 8 | other.animId, 14, true);
		health -= resultSub;
		if (health <= 0 && (flags & 0x2000) != 0)
			performAction(-19, 14, true);
		if (resultId != -1)
			return true;
		return false;
	}

	/**
	 * A player whose mirrored flag differs takes action -25 of section 11; otherwise the
	 * horizontal distance in fixed point picks the attack by threshold.
	 */
	private void chooseAttack() {
		if (player.mirrored != mirrored) {
			performAction(-25, 11, true);
			return;
		}
		performAction(Math.abs(posX - player.posX), 12, true);
	}

	/**
	 * Kind 4 animations 9 to 13 hit with reason -10 and kind 6 animation 31 touches without
	 * damage; returns whether the vulnerable player was touched.
	 */
	private boolean hitPlayer() {
		if (playerVulnerable() && player.overlapsActor(this)) {
			if (kind == 4 && animId >= 9 && animId <= 13)
				player.takeDamage(this, 1, -10);
			else if (kind != 6 || animId != 31)
				player.takeDamage(this, 1, -1);
			return true;
		}
		return false;
	}

	/**
	 * Unavailable while in animation 64 or without health.
	 */
	private static boolean playerUnavailable() {
		if (player.animId != 64 && player.health > 0)
			return false;
		return true;
	}

	/**
	 * Vulnerable outside states 4 and 19 and only with no cooldown left.
	 */
	private static boolean playerVulnerable() {
		if (player.state != 4 && player.state != 19 && player.cooldown == 0)
			return true;
		return false;
	}

	/**
	 * Hostile means able to take hits (collisionMask bit 2, given in updateMovement's setup), in
	 * moveType 5 or above, and without flag 0x1000.
	 */
	private boolean isHostile() {
		if ((collisionMask & 2) != 0 && moveType >= 5 && (flags & 0x1000) == 0)
			return true;
		return false;
	}

	/**
	 * Links both actors and runs the new one's first update at once, so its moveType 0 setup reads
	 * this actor's position in this frame.
	 */
	private void spawnLinked(int newKind) {
		Actor spawned;
		if ((spawned = GameScreen.spawnActor(newKind, false)) != null) {
			linkedId = spawned.id;
			spawned.linkedId = id;
			spawned.moveType = 0;
			spawned.update();
		}
	}

	/**
	 * Table-driven logic for kinds 2, 9, 12, 18 and 19, shaped like updateMovement but with
	 * opTableD and per-kind setup in initEnemy.
	 */
	private void updateEnemy() {
		int advance = 0;
		int nextAnim = this.animId;
		if (animEnded && (flags & 5) == 0)
			advance = 1;
		processPending();
		switch (moveType) {
			case 0:
				initEnemy();
				findOpEntry(this.animId, moveType, true);
				advance = 0;
				break;
			case 2:
				// Variant 2 in animation 5 advances when it meets its linked actor: the actor
				// named by params[1] plays 20 and the record animation becomes 6.
				if (variant == 2) {
					if (this.animId == 5 && linkedId != -1
							&& overlapsHitbox(GameScreen.getActorById(linkedId))) {
						advance = 1;
						Actor other;
						if ((other = GameScreen.getActorById(params[1])) != null)
							other.setAnimation(20, true);
						setRecordAnimation(id, 6);
					}
					break;
				}
				// Variant 1 catches the player on contact (state 24) and carries it through
				// animations 1 to 4 along a line through its box corner, with jumpSpeed reused as
				// that line's slope in 1/256 units; the linked actor follows and drops during
				// animation 2.
				if (variant == 1) {
					if (airborne) {
						if (animEnded && this.animId == 4) {
							airborne = false;
							setAnimation(0, true);
							player.changeState(7);
							player.setAnimation(63, true);
						}
					} else if (overlapsHitbox(player)) {
						setAnimation(0, true);
						player.changeState(24);
						player.setAnimation(60, true);
						airborne = true;
					}
					if (airborne) {
						if (animEnded && this.animId != 2 || this.animId == 2
								&& stateTime > 11) {
							setAnimation(this.animId + 1, true);
							if (this.animId == 2)
								player.setAnimation(61, true);
							else if (this.animId == 3)
								player.setAnimation(62, true);
						}
						if (facingLeft)
							jumpSpeed = (hitbox[3] << 8) / hitbox[2];
						else
							jumpSpeed = (hitbox[1] << 8) / hitbox[0];
						player.posY = ((player.posX - posX) * jumpSpeed >> 8) + posY;
						player.posX -= player.velX;
						player.velX = 0;
						player.velY = 0;
						if (player.animId == 61 && player.animEnded)
							player.setAnimation(0, true);
						if (this.animId == 2 && stateTime > 2) {
							GameScreen.getActorById(linkedId).posY += (stateTime - 7) * 10 << 8;
							break;
						}
						GameScreen.getActorById(linkedId).posY = posY
								+ ((facingLeft ? drawBox[3] : drawBox[1]) << 8);
					}
				}
				break;
			// moveType 5 only waits for removal.
			case 5:
				if (removed)
					deactivate(true);
				break;
			// Lift between rangeTop and rangeBottom: a move that would overshoot is cut to reach
			// the bound exactly and advances; animation 7 also advances when the player stands on
			// it in animation 0. Animation 11 at a bound has the linked actor react, and 9 waits
			// for the player.
			case 6:
				if (velY > 0 && posY + velY > rangeBottom) {
					velY = rangeBottom - posY;
					advance = 1;
				} else if (velY < 0 && posY + velY < rangeTop) {
					velY = rangeTop - posY;
					advance = 1;
				} else if (this.animId == 7 && player.overlapsActor(this)
						&& player.animId == 0)
					advance = 1;
				if (this.animId == 11 && advance != 0) {
					if (linkedId != -1) {
						Actor linked;
						if (!(linked = GameScreen.getActorById(linkedId)).canSeePlayer()
								&& player.animId == 64) {
							linked.setAnimation(33, true);
							nextAnim = -3;
							Actor other;
							if ((other = GameScreen.getActorById(params[1])) != null)
								other.setAnimation(20, true);
							linkedId = -1;
						} else {
							linked.setAnimation(32, true);
							nextAnim = -2;
						}
					}
				} else if (this.animId == 9 && linkedId == -1) {
					if (player.overlapsActor(this) && player.animId == 0)
						advance = 1;
					else
						advance = 0;
				}
				// A player above it, not in animation 6 and not rising, rides it in state 18 with
				// its position on the lift's top and is kept within its sides; leaving drops the
				// player into state 3. Touching it more than 54 px below its position costs 10
				// health.
				if (player.overlapsActor(this) && player.posY < posY
						&& player.animId != 6
						&& (player.state != 1 || player.velY >= 0)) {
					player.target = this;
					if (player.state != 18)
						player.changeState(18);
					player.posY = posY + velY + (hitbox[1] << 8);
					player.followPlayer();
					if (player.animId != 1) {
						if (posX > player.posX && posX + (hitbox[0] << 8) > player.posX)
							player.posX = posX + (hitbox[0] - 2 << 8);
						else if (posX < player.posX
								&& posX + (hitbox[2] << 8) < player.posX)
							player.posX = posX + (hitbox[2] + 2 << 8);
					}
				} else if (player.target == this) {
					player.changeState(3);
					player.target = null;
				}
				if (player.overlapsHitbox(this) && player.posX < posX + (hitbox[2] << 8)
						&& player.posY > posY + 13824)
					player.takeDamage(this, 10, -1);
				if (linkedId != -1
						&& GameScreen.getActorById(linkedId).overlapsActor(this))
					GameScreen.getActorById(linkedId).posY = posY + velY
							+ (hitbox[1] << 8);
				break;
			// Spawner: variants below 2 release one kind 12 actor when removed; variants 2 and 3
			// release one every 40 updates.
			case 10:
				if (variant < 2) {
					if (removed) {
						spawnLinked(12);
						deactivate(true);
					}
					break;
				}
				if (variant < 4 && stateTimer % 40 == 0)
					spawnLinked(12);
				break;
			default:
				break;
		}
		if (advance != 0)
			performAction(nextAnim, moveType, true);
		if ((flags & 0x100) == 0) {
			int moveMode;
			// 0x3003F: probe down, walls, floors, actors and slopes, with velocity write-back.
			// 0x7003E is the same without the probe plus 0x40000 proportional scaling; mode 1
			// only probes.
			if (kind == 12)
				moveMode = 0x3003F;
			else {
				moveMode = 0x7003E;
				if ((flags & 8) == 0)
					moveMode = 1;
			}
			sweepMove(moveMode);
		}
	}

	/**
	 * Setup for updateEnemy: each such actor uses opTableD and collisionMask 4. Kind 2 launches
	 * from its owner's drawBox; kind 9 keeps params 0 and 1 in jumpSpeed and limitB; kind 12 with
	 * id 250 or more copies its owner and flies params[0] px per update in a direction set by the
	 * owner's variant parity; kinds 18 and 19 link the actor in params[0].
	 */
	private void initEnemy() {
		collisionMask = 4;
		opTable = opTableD;
		opData = opDataD;
		opTargets = opTargetsD;
		opEntries = opEntriesD;
		switch (kind) {
			case 2: {
				Actor owner = GameScreen.getActorById(linkedId);
				facingLeft = owner.facingLeft;
				posX = owner.posX
						+ ((facingLeft ? owner.drawBox[0] : owner.drawBox[2]) << 8);
				posY = owner.posY + (owner.drawBox[1] << 8);
				variant = owner.variant;
				linkedId = -1;
				moveType = 8;
				setAnimation(0, true);
				layer = 41;
				return;
			}
			case 9: {
				jumpSpeed = params[0];
				limitB = params[1];
				Actor other;
				if ((other = GameScreen.getActorById(params[2])) != null)
					linkedId = other.id;
				moveType = 5;
				if (animId == 7) {
					layer = 30;
					return;
				}
				layer = 20;
				return;
			}
			case 12:
				if (id >= 250) {
					Actor owner = GameScreen.getActorById(linkedId);
					posX = owner.posX;
					posY = owner.posY;
					params[0] = owner.params[0];
					isTemp = true;
					if (owner.variant % 2 == 0) {
						setAnimation(0, true);
						velX = -params[0];
						variant = 4;
					} else {
						setAnimation(4, true);
						velX = params[0];
						variant = 5;
					}
					velX <<= 8;
					linkedId = -1;
				} else if (animId == 2)
					variant = 0;
				else if (animId == 6)
					variant = 1;
				else if (animId == 1)
					variant = 2;
				else
					variant = 3;
				moveType = 10;
				layer = 25;
				return;
			case 18:
			case 19: {
				Actor other;
				if ((other = GameScreen.getActorById(params[0])) != null)
					linkedId = other.id;
				else
					linkedId = -1;
				if (animId == 8) {
					variant = 0;
					rangeTop = posY;
					// A long downward sweep to the floor without moving, so lastY holds the drop,
					// which becomes rangeBottom.
					moveToLimit(0x84);
					rangeBottom = posY + (lastY << 8);
					layer = 33;
				} else {
					layer = 20;
					if (animId != 0) {
						if (animId == 5 || animId == 6)
							variant = 2;
					} else {
						Actor linked = GameScreen.getActorById(linkedId);
						variant = 1;
						linked.posX = posX + ((facingLeft ? drawBox[2] : drawBox[0]) << 8);
						linked.posY = posY + ((facingLeft ? drawBox[3] : drawBox[1]) << 8);
						airborne = false;
					}
				}
				moveType = 2;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Acts once on the previous sweepMove, at the start of the next update: slope contact stops
	 * vertical speed, a hitActor request runs the current action, anything else goes to
	 * handleCollisionResult.
	 */
	private void processPending() {
		if (moveFlags != 0) {
			if ((moveFlags & 0x30) != 0)
				velY = 0;
			if ((moveFlags & 0x100000) != 0)
				interactWithArea();
			else
				handleCollisionResult();
			moveFlags = 0;
		}
	}

	/**
	 * For actors with collisionMask bit 2: a ground probe that found a drop of 20 px or more takes
	 * action -16, turning left when it was moving right; moveType 10 reads the touched actor's
	 * params[0] as a route; others react to wall or floor contact, kind 5 counting state down in
	 * 24. Other actors react by kind.
	 */
	private void handleCollisionResult() {
		if ((collisionMask & 2) != 0) {
			if ((moveFlags & 1) != 0 && velY >= 5120) {
				int oldVelX = velX;
				if (performAction(-16, 14, true) && oldVelX > 0) {
					facingLeft = true;
					setAnimation(this.animId, true);
					return;
				}
			} else if (moveType == 10) {
				if (targetId != -1) {
					Actor other;
					short dest;
					if ((dest = (other = GameScreen.getActorById(targetId)).params[0]) == -1)
						performAction(-24, 10, true);
					else if (dest == -2)
						performAction(-22, 10, true);
					else if (dest > 0) {
						performAction(-23, 10, true);
						// stateTimer is the number of updates to reach x = dest px and velY
						// spreads the vertical gap over them: from 200 px at 2 px per update to
						// 300 px that is 50 updates.
						stateTimer = ((dest << 8) - posX) / velX;
						if (stateTimer == 0)
							velY = 0;
						else
							velY = ((other.params[1] << 8) - posY) / stateTimer;
						state = other.params[2];
					}
					other.removed = true;
					return;
				}
			} else {
				// A ground probe hit drops the floor and vertical actor bits, so only a wall or
				// side contact triggers the reaction below.
				if ((moveFlags & 1) != 0)
					moveFlags &= ~0x404;
				if ((moveFlags & 0x606) != 0 && (moveFlags & 0x30) == 0) {
					int nextAnim = this.animId;
					if (kind == 4) {
						if (this.animId == 4)
							nextAnim = -14;
					} else if (kind == 5) {
						if (this.animId == 29)
							nextAnim = state > 0 ? -29 : -28;
						else if (this.animId == 24 && --state == 0)
							nextAnim = -27;
					}
					if ((moveFlags & 0x404) != 0 || velY == 0) {
						performAction(nextAnim, moveType, true);
						return;
					}
				}
			}
		} else {
			if (kind == 2) {
				performAction(this.animId, moveType, true);
				return;
			}
			// Kind 12: a drop bounces it into a falling arc; a floor or uphill contact while
			// falling reverses it at 4 px; a wall runs its action.
			if (kind == 12) {
				if (targetId == -1) {
					if ((moveFlags & 1) != 0 && velY >= 5120) {
						velY = Math.abs(velX);
						accelY = velY >> 1;
						return;
					}
					if (accelY > 0 && (moveFlags & 0x80004) != 0) {
						accelY = 0;
						variant++;
						if (variant % 2 == 0) {
							setAnimation(0, true);
							velX = -4;
							variant = 4;
						} else {
							setAnimation(4, true);
							velX = 4;
							variant = 5;
						}
						velX <<= 8;
						return;
					}
					if ((moveFlags & 2) != 0) {
						performAction(this.animId, moveType, true);
						return;
					}
				}
			} else if (kind == 14) {
				if (this.animId == 11) {
					setAnimation(12, true);
					setRecordAnimation(id, 12);
					save(GameScreen.levelRecords, GameScreen.levelOffsets[id]);
					collisionMask = 512;
					return;
				}
				setAnimation(16, true);
			}
		}
	}

	/**
	 * Strict overlap test against an absolute pixel rectangle; edges that only touch do not count.
	 */
	private boolean overlapsRect(int[] rect) {
		if (rect[0] == rect[2])
			return false;
		int x = posX >> 8;
		int y = posY >> 8;
		if (x + hitbox[0] < rect[2] && y + hitbox[1] < rect[3]
				&& x + hitbox[2] > rect[0] && y + hitbox[3] > rect[1])
			return true;
		return false;
	}

	/**
	 * Moves the hitbox by the velocity against tiles and actors and records what it met in
	 * moveFlags. Mode bits: 1 probe 20 px down when not moving vertically, 2 stop at walls, 4 stop
	 * at floors, 8 check actors, 0x8000 refuse drops of 20 px or more, 0x40000 keep the direction
	 * when blocked, 0x10000 and 0x20000 write the allowed move back into velX and velY. lastX and
	 * lastY get the allowed move in pixels.
	 */
	private void sweepMove(int mode) {
		moveFlags = 0;
		targetId = -1;
		if (hitbox[0] != hitbox[2] && hitbox[1] != hitbox[3]) {
			if (velY == 0) {
				if ((mode & 1) != 0) {
					moveFlags |= 1;
					velY = 5120;
					if (mirrored)
						velY = -velY;
					mode &= ~0x40000;
				} else if (velX == 0)
					return;
			}
			int onSlope;
			// When the cell 1 px above the position is a slope, y is snapped up to the 18 px grid
			// first and walls are then ignored.
			if (tileFlags(GameScreen.getTileAt(posX, posY - 256)) != 0) {
				posY -= posY % 4608;
				onSlope = 1;
			} else
				onSlope = 0;
			int px = posX >> 8;
			int py = posY >> 8;
			int dx = velX >> 8;
			int dy = velY >> 8;
			// The side indices pick the leading edges, 2 or 0 for x and 3 or 1 for y. sourceBox is
			// the hitbox in pixels and targetBox the same box with its leading edges moved.
			int sideX = dx >= 0 ? 2 : 0;
			int sideY = dy >= 0 ? 3 : 1;
			sourceBox[sideX] = px + hitbox[sideX];
			sourceBox[sideY] = py + hitbox[sideY];
			sourceBox[2 - sideX] = px + hitbox[2 - sideX];
			sourceBox[4 - sideY] = py + hitbox[4 - sideY];
			System.arraycopy(sourceBox, 0, targetBox, 0, 4);
			targetBox[sideX] += dx;
			targetBox[sideY] += dy;
			// Cell coordinates of edges; a leading right or bottom edge is taken one pixel in, so
			// an edge exactly on a cell boundary belongs to the cell before it.
			int startCol = (sourceBox[sideX] - (sideX >> 1)) / 18;
			int startRow = (sourceBox[sideY] - (sideY >> 1)) / 18;
			int col = (targetBox[2 - sideX] - (2 - sideX >> 1)) / 18;
			int firstRow = (targetBox[4 - sideY] - (4 - sideY >> 1)) / 18;
			int endCol = (targetBox[sideX] - (sideX >> 1)) / 18;
			int endRow = (targetBox[sideY] - (sideY >> 1)) / 18;
			int wallX = -1;
			int floorY = -1;
			int stepX = sideX - 1;
			int stepY = sideY - 2;
			int colLimit = endCol + stepX;
			int rowLimit = endRow + stepY;
			// Scans columns from the trailing to the leading one and, in each, rows from trailing
			// to leading. Tile 1 or 14 in a later column at or above the start row is a wall at
			// its near boundary; one in a later row is a floor or ceiling, and rowLimit then
			// shortens the row scan of the next columns.
			do {
				int row = firstRow;
				do {
					int tile;
					if ((tile = GameScreen.getTile(col, row)) == 1 || tile == 14) {
						if (wallX < 0 && (col - startCol) * stepX > 0 && row <= startRow)
							wallX = (col + (2 - sideX >> 1)) * 18;
						if ((row - startRow) * stepY > 0) {
							floorY = (row + (4 - sideY >> 1)) * 18;
							rowLimit = row;
							break;
						}
					}
				} while ((row += stepY) != rowLimit);
			} while ((col += stepX) != colLimit);
			if (wallX >= 0 && (mode & 2) != 0 && onSlope == 0) {
				moveFlags |= 2;
				targetBox[sideX] = wallX;
			}
			if (floorY > 0 && (mode & 4) != 0) {
				moveFlags |= 4;
				targetBox[sideY] = floorY;
			}
			// Actor pass: an actor with non-zero collisionFlags that overlaps the target box
			// limits the move when its near edge lies between the starting edge and the current
			// limit in the direction of motion, checked by the sign bit of each difference XORed
			// with the step. Flags 0x200 and 0x400 block directly; otherwise hitActor decides.
			if ((mode & 8) != 0) {
				int limitX = targetBox[sideX];
				int limitY = targetBox[sideY];
				int fromX = sourceBox[sideX];
				int fromY = sourceBox[sideY];
				for (int idx = 0; idx < GameScreen.actorCount; idx++) {
					Actor other = GameScreen.actors[idx];
					int hitFlags;
					if ((hitFlags = collisionFlags(other)) != 0 && other.overlapsRect(targetBox)) {
						int edgeX = other.hitbox[2 - sideX] + (other.posX >> 8);
						int edgeY = other.hitbox[4 - sideY] + (other.posY >> 8);
						if (((limitX - edgeX ^ stepX) & 0x80000000) == 0
								&& ((edgeX - fromX ^ stepX) & 0x80000000) == 0
								&& ((hitFlags & 0x200) != 0 || hitActor(other))) {
							limitX = edgeX;
							targetId = other.id;
							moveFlags |= 0x200;
						}
						if (((limitY - edgeY ^ stepY) & 0x80000000) == 0
								&& ((edgeY - fromY ^ stepY) & 0x80000000) == 0
								&& ((hitFlags & 0x400) != 0 || hitActor(other))) {
							limitY = edgeY;
							targetId = other.id;
							moveFlags |= 0x400;
						}
						// With 0x800, an actor already overlapping at the start is recorded as a
						// contact.
						if (targetId != other.id && (hitFlags & 0x800) != 0
								&& other.overlapsRect(sourceBox)
								&& ((hitFlags & 0x600) != 0 || hitActor(other))) {
							targetId = other.id;
							moveFlags |= 0x600;
						}
					}
				}
				if (targetId != -1) {
					targetBox[sideX] = limitX;
					targetBox[sideY] = limitY;
				}
			}
			// When blocked, the shorter allowed axis rescales the other so the path keeps its
			// slope, with ratios of request to allowed in 1/256. For dx 10 and dy 5 allowed 5 by
			// 5, ratioX 512 and ratioY 256 cut y to 1280 / 512 = 2. A ratio under 256 stops the
			// move.
			if ((mode & 0x40000) != 0 && (moveFlags & 0x606) != 0) {
				int moveX = targetBox[sideX] - sourceBox[sideX];
				int moveY = targetBox[sideY] - sourceBox[sideY];
				if (moveX == 0)
					moveY = 0;
				else if (moveY == 0)
					moveX = 0;
				else {
					int scaledX = dx << 8;
					int scaledY = dy << 8;
					int ratioX = scaledX / moveX;
					int ratioY = scaledY / moveY;
					if (ratioX >= 256 && ratioY >= 256) {
						if (ratioX < ratioY)
							moveX = scaledX / ratioY;
						else if (ratioX > ratioY)
							moveY = scaledY / ratioX;
					} else {
						moveX = 0;
						moveY = 0;
					}
				}
				targetBox[sideX] = moveX + sourceBox[sideX];
				targetBox[sideY] = moveY + sourceBox[sideY];
			}
			// On a slope cell under the leading corner, or one under a cell boundary the box ends
			// on, the y edge is set to the slope surface, the probe flag is dropped and the slope
			// value (16 or 32) is reported.
			int footX = targetBox[sideX] - hitbox[sideX];
			int footY = targetBox[sideY] - hitbox[sideY] - 1;
			int footCol = footX / 18;
			int footRow = footY / 18;
			int footTile;
			int slope;
			if ((slope = tileFlags(footTile = GameScreen.getTile(footCol, footRow))) == 0
					&& targetBox[sideY] % 18 == 0) {
				footRow++;
				slope = tileFlags(footTile = GameScreen.getTile(footCol, footRow));
			}
			if (slope != 0) {
				targetBox[sideY] = (footRow + 1) * 18 - slopeHeight(footX % 18, footTile)
						+ hitbox[sideY];
				moveFlags &= ~1;
				moveFlags |= slope;
				// 0x80000 marks horizontal motion up the slope: right on 8–10 or left on 11–13.
				if ((slope == 32) ^ (velX < 0) && velX != 0)
					moveFlags |= 0x80000;
			}
			lastX = targetBox[sideX] - sourceBox[sideX];
			lastY = targetBox[sideY] - sourceBox[sideY];
			// A probe that found ground 20 px or more below is cancelled, so with 0x8000 the actor
			// does not step off a drop.
			if ((mode & 0x8000) != 0 && (moveFlags & 1) != 0 && lastY >= 20) {
				lastX = 0;
				lastY = 0;
				moveFlags &= ~1;
				moveFlags |= 0x8000;
			}
			if ((mode & 0x10000) != 0)
				velX = lastX << 8;
			if ((mode & 0x20000) != 0)
				velY = lastY << 8;
		}
	}

	/**
	 * Which actors stop this one: movers with collisionMask bit 2 are blocked on both axes by
	 * hostile actors, kind 18, kind 9 in animation 7 and kind 13 in 19 or 24; kind 14 meets the
	 * player and hostile actors with 0x1000, where hitActor decides; kinds 2 and 12 meet the
	 * player and kind 13 with 0x1800. Removed actors and actors out of play give 0.
	 */
	private int collisionFlags(Actor other) {
		if (other != this && !other.removed && other.isInPlay()) {
			if ((collisionMask & 2) != 0) {
				if (other.isHostile() || other.kind == 18 || other.kind == 9
						&& other.animId == 7 || other.kind == 13
						&& (other.animId == 19 || other.animId == 24))
					return 0x600;
			} else if (kind != 2 && kind != 12) {
				if (kind == 14 && (other.kind == 0 || other.isHostile()))
					return 0x1000;
			} else if (other.kind == 0 || other.kind == 13)
				return 0x1800;
			return 0;
		}
		return 0;
	}

	/**
	 * Kind 14 damages the player or hits others but never blocks, and other kinds outside 2 and 12
	 * do nothing. Kinds 2 and 12 hurt the player, or, for kind 12 while the player is falling, let
	 * the player catch it in animation 51; they block and request their own action for the next
	 * update.
	 */
	private boolean hitActor(Actor other) {
		if (kind != 2 && kind != 12) {
			if (kind == 14) {
				if (other == player)
					other.takeDamage(this, 1, -1);
				else
					other.tryHit(this);
			}
			return false;
		}
		if (other == player) {
			if (kind == 12
					&& (player.state == 3 || player.animId == 8 || player.animId == 10)) {
				player.posX = posX;
				player.posY = posY + (hitbox[1] << 8);
				player.setAnimation(51, false);
				player.changeState(7);
			} else
				player.takeDamage(this, 1, -1);
		}
		moveFlags |= 0x100000;
		return true;
	}

	/**
	 * Surface height in pixels above the bottom of a slope cell at column offset col: tiles 8–10
	 * rise to the right over three cells, 1 px per 3 px, and 11–13 fall the same way. Tile 8 at
	 * offset 9 gives 3; tile 12 at offset 6 gives (36 - 6) / 3 = 10.
	 */
	private static int slopeHeight(int col, int tile) {
		if (((1 << tile) & 0x700) != 0)
			return ((tile - 8) * 18 + col) / 3;
		return ((13 - tile + 1) * 18 - col) / 3;
	}

	/**
	 * 32 for slope tiles 8–10, 16 for 11–13, 0 otherwise; these values double as moveFlags bits.
	 */
	private static int tileFlags(int tile) {
		if (tile > 7 && tile < 14)
			return ((1 << tile) & 0x7c0) != 0 ? 32 : 16;
		return 0;
	}

	/**
	 * Sweeps up to 1000 px down (0x80) or up (0x40) in one call, then restores velY. Because the
	 * restore undoes the velocity write-back, 0x20000 applies lastY to posY directly; without it
	 * lastY is left for the caller.
	 */
	private void moveToLimit(int mode) {
		int oldVelY = velY;
		if ((mode & 0x80) != 0)
			velY = 256000;
		else if ((mode & 0x40) != 0)
			velY = -256000;
		sweepMove(mode);
		if ((mode & 0x20000) != 0)
			posY += lastY << 8;
		velY = oldVelY;
	}

	/**
	 * Kind 28. Facing left it is a gate: unmirrored, it opens once each actor listed in params 1
	 * to 3 (low bytes, 0 ends the list) is removed in the record or in its kind's listed
	 * animation, then activates params 4 to 6 and removes itself; mirrored, it opens on player
	 * contact. Facing right it is a zone: health 1 stores the checkpoint, health 0 with params[0]
	 * 1 toggles cameraFollowX, and other non-zero params[0] remove it.
	 */
	private void handleDoor() {
		if (facingLeft) {
			int ready = 1;
			if (!mirrored) {
				int paramId;
				for (int p = 1; p <= 3 && (paramId = params[p] & 0xff) != 0; p++) {
					if (!GameScreen.isRecordRemoved(paramId)) {
						Actor other;
						if ((other = GameScreen.getActorById(paramId)) == null) {
							ready = 0;
							break;
						}
						if (other.kind == 6) {
							if (!GameScreen.isRecordRemoved(paramId) && other.animId != 33) {
								ready = 0;
								break;
							}
						} else if (other.kind == 9) {
							if (other.animId != 6) {
								ready = 0;
								break;
							}
						} else if (other.kind == 11) {
							if (player.state != 19 || player.animId != 64) {
								ready = 0;
								break;
							}
						} else {
							if (other.kind != 13) {
								ready = 0;
								break;
							}
							if (other.animId != 19 && !GameScreen.isRecordRemoved(paramId)) {
								ready = 0;
								break;
							}
						}
					}
				}
				if (ready != 0) {
					for (int p = 4; p <= 6 && params[p] != 0; p++)
						activateActor(params[p] & 0xff);
					deactivate(true);
				}
				return;
			}
			if (!overlapsHitbox(player))
				ready = 0;
			if (ready != 0) {
				for (int p = 4; p <= 6 && params[p] != 0; p++)
					activateActor(params[p] & 0xff);
				deactivate(true);
				return;
			}
			return;
		}
		if (overlapsHitbox(player)) {
			if (health == 1) {
				checkpointX = posX;
				checkpointY = posY;
				GameScreen.checkpointCameraX = GameScreen.cameraX;
				GameScreen.checkpointCameraY = GameScreen.cameraY;
				checkpointFacing = player.facingLeft;
				deactivate(true);
				return;
			}
			if (health == 0) {
				if (params[0] == 0)
					return;
				if (params[0] == 1) {
					GameScreen.cameraFollowX = !GameScreen.cameraFollowX;
					deactivate(true);
					return;
				}
				deactivate(true);
			}
		}
	}

	/**
	 * Wakes or spawns the actor with this id. A missing one is spawned: kind 27 waits for the
	 * player, kind 0 enters state 22 with the player's palette plus one modulo 3, so palette 2
	 * gives 0. Present ones are advanced by kind.
	 */
	private static Actor activateActor(int index) {
		Actor other;
		if ((other = GameScreen.getActorById(index)) == null) {
			if ((other = GameScreen.spawnActor(index, true)).kind == 27)
				other.params[1] = 1;
			else if (other.kind == 0) {
				other.palette = (byte) (player.palette + 1);
				other.palette += 3;
				other.palette %= 3;
				other.state = 22;
			}
		} else if (other.kind == 6) {
			if (other.animId == 28)
				other.performAction(-11, other.moveType, true);
			else
				other.performAction(-8, other.moveType, true);
		} else if (other.kind == 11) {
			other.setAnimation(4, true);
			if (GameScreen.stage == 0)
				setRecordAnimation(other.id, 0);
			else
				setRecordAnimation(other.id, 1);
			// The kind 11 actor's linked actor also gets record animation 0.
			setRecordAnimation(GameScreen.getActorById(other.params[0]).id, 0);
		} else if (other.kind == 13) {
			if (other.animId == 22)
				other.setAnimation(21, true);
			else if (other.animId == 19)
				other.setAnimation(20, true);
			else if (other.animId == 28)
				other.setAnimation(29, true);
		} else if (other.kind == 14) {
			if (other.animId == 9)
				other.setAnimation(10, true);
		} else if (other.kind == 12) {
			other.removed = true;
		} else if (other.kind == 18 && other.animId == 8) {
			other.performAction(other.animId, other.moveType, true);
		} else if (other.kind == 5) {
			other.interactWithArea();
		} else if (other.kind == 27) {
			other.removed = true;
		} else if (other.kind == 16) {
			if (other.animId == 0)
				other.setAnimation(2, false);
			else if (other.animId == 3)
				other.setAnimation(1, false);
		} else if (other.kind == 25) {
			other.removed = true;
		}
		return other;
	}

	/**
	 * Kind 13 per animation: 5 and 6 manage a player holding it, one-shot animations fall back, 14
	 * and 32 release three kind 17 actors, 17 becomes a solid tile and 24 to 26 slide as blocks;
	 * changes are saved to the record.
	 */
	private void handleCase() {
		switch (animId) {
			case 5:
				if (player.target == this) {
					if (player.animId == 0) {
						player.posX = posX;
						player.setAnimation(50, false);
						player.layer = 10;
						return;
					}
					// Health 10 comes from the player's escape in state 19; the player is set 18
					// px aside on the prevFacing side and plays 49.
					if (health == 10) {
						player.setFacing(prevFacing);
						player.posX = posX + ((prevFacing ? -18 : 18) << 8);
						player.posY = posY;
						player.setAnimation(49, false);
						health = 0;
						return;
					}
				}
				break;
			case 6:
				if (player.target == this) {
					if (player.state == 18 && !overlapsHitbox(player)) {
						player.changeState(3);
						player.target = null;
						return;
					}
					if (player.state == 0 && !player.overlapsActor(this)) {
						canHit = true;
						player.target = null;
						return;
					}
				}
				break;
			case 7:
				if (animEnded) {
					setAnimation(5, false);
					return;
				}
				break;
			case 8:
				if (animEnded) {
					setAnimation(6, false);
					return;
				}
				break;
			case 10:
			case 12:
				if (animEnded)
					setAnimation(animId - 1, false);
				break;
			case 14:
			case 32:
				if (animEnded) {
					// Three kind 17 actors in a rising row: 55 px ahead, then 27 px apart, each 10
					// px above the last, starting 2 px up.
					int stepX = (facingLeft ? -27 : 27) << 8;
					int startX = (facingLeft ? -55 : 55) << 8;
					for (int n = 0; n < 3; n++) {
						Actor spawned;
						if ((spawned = GameScreen.spawnActor(17, false)) != null) {
							spawned.setAnimation(1, true);
							spawned.layer = 30;
							spawned.posX = posX + stepX * n + startX;
							spawned.posY = posY + -2560 * n - 512;
						}
					}
					setAnimation(animId + 1, true);
					setRecordAnimation(id, animId);
					return;
				}
				break;
			case 17:
				if (animEnded) {
					setAnimation(18, true);
					setRecordAnimation(id, 18);
					GameScreen.setActorTile(this, 1);
					return;
				}
				break;
			case 20:
				if (animEnded) {
					setAnimation(22, true);
					setRecordAnimation(id, animId);
					return;
				}
				break;
			case 21:
				if (animEnded) {
					setAnimation(19, true);
					return;
				}
				break;
			case 24:
			case 25:
			case 26:
				moveBlock();
				return;
			case 29:
				if (animEnded) {
					setAnimation(30, true);
					setRecordAnimation(id, animId);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shared slide logic for kind 13, 14 and 15 blocks. It applies the block's own effects,
	 * follows slope cells, stops at tile 1 ahead, drops the block when checkStepArea finds it off
	 * its support, and keeps a riding or pushing player in step with it.
	 */
	private void moveBlock() {
		if (kind == 14 && animId == 1) {
			for (int idx = 0; idx < GameScreen.actorCount; idx++) {
				Actor other;
				if ((other = GameScreen.actors[idx]).isHostile()
						&& other.overlapsHitbox(this) && (other.flags & 0x4000) == 0)
					other.tryHit(this);
			}
		} else if (kind == 15) {
			// Kind 15 tracks the player's health and disappears once the player has more than it.
			if (player.health > health) {
				deactivate(false);
				return;
			}
			health = player.health;
		}
		// Kind 14 animation 2 and kind 13 animation 26 fall: on ground they align and go back two
		// animations (kind 14 to 1 while the player rides), and kind 13 saves itself.
		if (kind == 14 && animId == 2 || kind == 13 && animId == 26) {
			if (isWalkable(GameScreen.getTileAt(posX, posY))) {
				alignTile(false, true);
				if (kind == 14 && player.state == 18) {
					setAnimation(1, false);
					return;
				}
				setAnimation(animId - 2, false);
				if (kind == 13) {
					save(GameScreen.levelRecords, GameScreen.levelOffsets[id]);
					return;
				}
			} else if (player.state == 18 && player.target == this && kind == 14
					&& animId <= 2)
				player.posY = posY + (hitbox[1] << 8) + velY;
			return;
		}
		if (animEnded && kind == 14 && animId == 3)
			deactivate(true);
		if (player.target == this && player.state == 16)
			velX = player.velX;
		int tile;
		if ((tile = GameScreen.getTileAt(posX, posY)) >= 8 && tile <= 13) {
			if (kind == 14) {
				if (animId <= 1)
					velX = baseSpeed * 3 / 2;
				else if (animId == 8)
					setAnimation(5, false);
			}
		} else
			velY = 0;
		// A block not targeted by the player and not moving is left alone.
		if (player.target != this && velX == 0 && velY == 0)
			return;
		// savedY holds y before slope alignment, so a rider moves by the same amount.
		savedY = posY;
		alignTile(false, true);
		if (player.target == this && player.state == 18)
			player.posY += posY - savedY;
		// On slope cells vertical speed is a third of horizontal, upward on 8–10.
		if (tile >= 8) {
			velY = velX / 3;
			if (tile < 11)
				velY = -velY;
		}
		// Off its support: x snaps to a cell boundary, a sliding kind 14 (animation 5 and up)
		// drops its rider and disappears, others switch to params[0] + 2; a pushing player stands.
		if (checkStepArea(velX < 0)) {
			posX = ((posX >> 8) / 18 + (velX >= 0 ? 0 : 1)) * 18
					- hitbox[facingLeft ? 2 : 0] << 8;
			if (kind == 14 && animId >= 5) {
				if (player.target == this) {
					player.changeState(3);
					player.velX = velX;
				}
				deactivate(false);
			} else
				setAnimation(params[0] + 2, false);
			alignTile(true, false);
			if (player.state == 16) {
				player.target = null;
				player.changeState(0);
			}
		}
		// Tile 1 18 px above the feet just beyond the leading edge stops the block.
		if (velX > 0
				&& 1 == GameScreen.getTileAt(posX + velX + (hitbox[2] << 8), posY
						+ velY - 4608)
				|| velX < 0
				&& 1 == GameScreen.getTileAt(posX + velX + (hitbox[0] << 8), posY
						+ velY - 4608)) {
			if (kind == 15) {
				velX = 0;
				setAnimation(params[0], false);
				if (player.target == this && player.state == 18) {
					player.setAnimation(0, false);
					player.posY = posY + (hitbox[1] << 8);
					markX = 0;
				}
			}
			if (kind == 14 && animId >= 5)
				return;
			if (player.target == this && player.state == 16 && velX != 0) {
				player.velX = 0;
				player.velY = 0;
			}
			velX = 0;
			velY = 0;
			if (kind == 14 && animId == 1) {
				setAnimation(3, false);
				if (player.target == this) {
					player.target = null;
					if (player.state == 16) {
						player.changeState(0);
						return;
					}
					player.changeState(3);
					return;
				}
			} else if (kind == 13 && animId == 25)
				setAnimation(24, false);
		}
		// Rider handling: leaving the block drops the player with its speed, and params[1] 1 adds
		// a 20-update contact pause, with kind 15 placing the player against its side; sliding
		// kind 14 moves the rider vertically; a resting kind 15 sinks the rider by half its
		// distance from the centre.
		if (player.target == this && player.state == 18) {
			if (!overlapsHitbox(player)) {
				player.changeState(3);
				player.target = null;
				player.velX += velX;
				if (params[1] == 1) {
					player.stateTimer = -20;
					if (kind == 15) {
						player.posX = posX + (hitbox[posX > player.posX ? 0 : 2] << 8)
								- (player.hitbox[posX > player.posX ? 2 : 0] << 8);
						player.velX = 0;
						setAnimation(params[0], false);
						return;
					}
				}
			} else if (kind == 14) {
				if (animId == 8 || animId == 5) {
					player.posY += velY;
					return;
				}
			} else if (kind == 15 && velX == 0) {
				player.posY = posY + (hitbox[1] << 8) + Math.abs(posX - player.posX) / 2;
				return;
			}
		} else if (player.target == this && !overlapsHitbox(player)) {
			player.target = null;
			if (player.state == 16) {
				player.changeState(0);
				setAnimation(params[0], false);
			}
			if (player.state == 15)
				player.changeState(3);
		}
	}

	/**
	 * Kind 27. With rangeLeft (its start animation) 1 or more it waits while params[1] is 1 until
	 * the player is in state 0, 5, 4 or 19, then takes the camera for 20 updates and holds the
	 * player in state 22. Otherwise it pins the camera to itself, locked, until removed.
	 */
	private void updateCamera() {
		if (rangeLeft >= 1) {
			if (removed) {
				deactivate(true);
				return;
			}
			if (params[1] == 1) {
				if (player.state == 0 || player.state == 5 || player.state == 4
						|| player.state == 19)
					params[1] = 0;
				return;
			}
			if (GameScreen.cameraActor == null) {
				GameScreen.cameraX = posX >> 8;
				GameScreen.cameraY = posY >> 8;
				GameScreen.cameraActor = this;
				GameScreen.cameraTimer = 20;
				if (player.velX != 0 || player.velY != 0)
					player.setAnimation(0, true);
				player.changeState(22);
				return;
			}
		} else {
			if (facingLeft)
				GameScreen.cameraX = (posX >> 8) - 176;
			else
				GameScreen.cameraX = posX >> 8;
			GameScreen.cameraY = posY >> 8;
			player.linkedId = id;
			GameScreen.cameraLocked = true;
			if (removed) {
				player.linkedId = -1;
				GameScreen.cameraLocked = false;
				deactivate(true);
			}
		}
	}

	/**
	 * Kind 25 markers. Linked ones sit 60 px above their owner and vanish on their key, when the
	 * player leaves the state they belong to, or after 20 updates for animation 9; unlinked ones
	 * are placed from the camera and removed on their key or after params[0] updates.
	 */
	private void updateFollow() {
		if (linkedId != -1) {
			Actor owner = GameScreen.getActorById(linkedId);
			posX = owner.posX;
			posY = owner.posY - 15360;
			if (animId == 7) {
				if (GameScreen.isKeyPressed(4) || player.state != 18) {
					owner.linkedId = -1;
					deactivate(false);
				}
			} else if (animId == 8) {
				if (GameScreen.isKeyPressed(8) || player.state != 18) {
					owner.linkedId = -1;
					deactivate(false);
				}
			} else if (animId == 9
					&& (GameScreen.isKeyPressed(0x100000) || player.targetId == -1
							&& linkedId == player.id || stateTime > 20)) {
				owner.linkedId = -1;
				deactivate(false);
			}
			if (animId == 6 && GameScreen.isKeyPressed(161)) {
				owner.linkedId = -1;
				deactivate(false);
			}
			return;
		}
		if (animId == 11) {
			if (!overlapsHitbox(player))
				return;
			setAnimation(rangeLeft, false);
		}
		switch (animId) {
			case 0:
			case 3:
			case 4:
			case 5:
			case 13:
				// x 132 into the view, plus this update's camera speed.
				posX = GameScreen.cameraX + 132 + GameScreen.cameraSpeed << 8;
				if (mirrored)
					posY = GameScreen.cameraY - hitbox[1] << 8;
				else
					posY = GameScreen.cameraY + 176 + hitbox[1] << 8;
				// Animations 3 to 5 point toward the player's height: cooldown holds the spawn y,
				// and 50 px above or below picks 5 or 4. setAnimation resets stateTime, so it is
				// kept in rangeBottom around the call.
				if (animId != 13 && animId != 0) {
					rangeBottom = stateTime;
					posY = GameScreen.cameraY + 88 << 8;
					if (cooldown - player.posY >= 12800)
						setAnimation(5, false);
					else if (player.posY - cooldown >= 12800)
						setAnimation(4, false);
					else
						setAnimation(3, false);
					stateTime = rangeBottom;
				}
				if (stateTime > params[0]) {
					deactivate(false);
					return;
				}
				break;
			case 1:
			case 2:
				posX = GameScreen.cameraX + 88 << 8;
				posY = GameScreen.cameraY + 176 - 11 << 8;
				if (animId == 2) {
					if (stateTime == 0) {
						player.posX += params[0] << 8;
						player.velX += params[0] << 8;
						GameScreen.cameraSpeed += params[0];
						GameScreen.cameraSpeedBase += params[0];
					}
					if (stateTime >= params[0]) {
						deactivate(false);
						return;
					}
				}
				break;
			case 6:
				if (!GameScreen.isKeyPressed(1) && !removed)
					break;
				deactivate(true);
				return;
			case 7:
			case 14:
				if (GameScreen.isKeyPressed(4)) {
					deactivate(true);
					return;
				}
				break;
			case 8:
			case 15:
				if (GameScreen.isKeyPressed(8)) {
					deactivate(true);
					return;
				}
				break;
			case 9:
				if (GameScreen.isKeyPressed(0x100000)) {
					deactivate(true);
					return;
				}
				break;
			case 10:
				if (!overlapsHitbox(player))
					setAnimation(12, false);
				if (GameScreen.isKeyPressed(0x100000)) {
					deactivate(true);
					return;
				}
				break;
			case 12:
				if (overlapsHitbox(player)) {
					setAnimation(10, false);
					return;
				}
				break;
			case 16:
			case 17:
				if (animId == 17)
					posY = GameScreen.cameraY - hitbox[1] << 8;
				else
					posY = GameScreen.cameraY + 176 + hitbox[1] << 8;
				posX = GameScreen.cameraX + 132 + GameScreen.cameraSpeed << 8;
				if (stateTime > params[0]) {
					deactivate(false);
					return;
				}
				break;
			default:
				if (!GameScreen.isRecordRemoved(id) && animEnded)
					deactivate(true);
				break;
		}
	}

	/**
	 * Kind 21 switches between 0 and 1 as the cell just left of and below its position empties or
	 * fills, setting its own map tile to match and saving the solid state.
	 */
	private void updateBossTurn() {
		switch (animId) {
			case 0:
				if (GameScreen.getTile(((posX >> 8) - 2) / 18,
						((posY >> 8) + 2) / 18) == -1) {
					setAnimation(1, true);
					GameScreen.setActorTile(this, -1);
					return;
				}
				break;
			case 1:
				if (GameScreen.getTile(((posX >> 8) - 2) / 18,
						((posY >> 8) + 2) / 18) == 1) {
					setAnimation(0, true);
					GameScreen.setActorTile(this, 1);
					save(GameScreen.levelRecords, GameScreen.levelOffsets[id]);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Copies the player's position to the companion and maps the player's animation to companion
	 * animations 1, 3, 4 or 0; a companion with health 0 shows 3 instead. Outside states 0 and 18
	 * it is dropped to the ground.
	 */
	private void followPlayer() {
		companion.posX = player.posX;
		companion.posY = player.posY;
		if (companion.health == 0) {
			companion.setAnimation(3, false);
			return;
		}
		switch (animId) {
			case 7:
			case 8:
			case 9:
			case 16:
			case 25:
			case 26:
			case 27:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				companion.setAnimation(1, false);
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				companion.setAnimation(1, false);
				break;
			case 64:
				companion.setAnimation(3, false);
				break;
			case 66:
			case 67:
			case 68:
				companion.facingLeft = facingLeft;
				companion.setAnimation(4, false);
				break;
			default:
				companion.setAnimation(0, false);
				break;
		}
		if (state != 0 && state != 18)
			companion.snapDown();
	}

	/**
	 * Sets per-kind defaults after load(): layer, collision mode, parameters and savedX. The first
	 * kind 0 actor becomes the player, places the camera (117 px from the left when facing left,
	 * 58 px otherwise, with stage overrides), stores the first checkpoint and spawns the
	 * companion. Actors left with collisionMask 768 write a solid tile.
	 */
	public final void initialize() {
		layer = 20;
		setAnimation(animId, true);
		savedX = 50;
		switch (kind) {
			case 0:
				if (animId == 35) {
					changeState(8);
					GameScreen.cameraSnap = true;
					velX = GameScreen.cameraSpeed << 8;
				} else
					changeState(0);
				if (player == null) {
					player = this;
					GameScreen.focusActor = this;
					if (facingLeft)
						GameScreen.cameraX = (posX >> 8) - 117;
					else
						GameScreen.cameraX = (posX >> 8) - 58;
					if (GameScreen.stage == 3)
						GameScreen.cameraX = (posX >> 8) - 58;
					if (GameScreen.stage == 7)
						GameScreen.cameraX = (posX >> 8) - 80;
					// While running, jumpSpeed holds the player's starting distance from the
					// camera's left edge, the lead updateState keeps.
					if (animId == 35)
						jumpSpeed = posX - (GameScreen.cameraX << 8);
					GameScreen.cameraY = (posY >> 8) - 132;
					GameScreen.checkpointCameraX = GameScreen.cameraX;
					GameScreen.checkpointCameraY = GameScreen.cameraY;
					layer = 60;
					checkpointX = posX;
					checkpointY = posY;
					health = 4;
					palette = startPalette;
					companion = GameScreen.spawnActor(26, false);
					companion.health = 1;
					companion.isTemp = true;
					companion.layer = 59;
				}
				break;
			case 4:
			case 5:
			case 6:
			case 9:
			case 12:
			case 18:
			case 19:
				savedX = 130;
				moveType = 0;
				break;
			case 10:
			case 17:
				savedX = 30;
				if (animId != 0 && animId != 18)
					layer = 30;
				else
					layer = 41;
				if (kind == 10) {
					// collisionMask 256 marks a grab point: params[0] is the animation the player
					// takes and params[1] the facing it forces (-1 left, 1 right, 0 the actor's),
					// as moveAndCollide reads them.
					collisionMask = 256;
					if (animId == 0) {
						params[0] = 54;
						params[1] = -1;
						break;
					}
					if (animId == 2) {
						params[0] = 54;
						params[1] = 1;
						break;
					}
					if (animId != 4 && animId != 6)
						break;
					params[0] = 53;
					params[1] = 0;
					if (animId == 4)
						params[2] = 55;
				}
				break;
			case 11:
				savedX = 130;
				if (animId == 2) {
					snapToGrid();
					layer = 11;
					break;
				}
				if (params[0] != -1) {
					layer = 30;
					break;
				}
				layer = 10;
				break;
			case 13:
				if (animId != 0 && animId != 16 && animId != 9 && animId != 11
						&& animId != 2 && animId != 24 && animId != 13
						&& animId != 31 && animId != 28) {
					if (animId != 4 && animId != 6) {
						if (animId == 18) {
							savedX = 130;
							layer = 9;
						} else if (animId >= 19 && animId <= 22) {
							savedX = 130;
							layer = 9;
						}
					} else {
						savedX = 130;
						layer = 9;
					}
				} else {
					savedX = 130;
					layer = 30;
				}
				if (animId == 24) {
					snapToGrid();
					params[0] = 24;
					collisionMask = 1280;
				}
				if (animId == 6)
					snapToGrid();
				// Animations 0 and 2 are breakable (768); 9, 11, 13 and 31 are hang points (512).
				if (animId != 2 && animId != 0) {
					if (animId != 9 && animId != 11 && animId != 13 && animId != 31)
						break;
					collisionMask = 512;
					break;
				}
				collisionMask = 768;
				break;
			case 14:
				savedX = 130;
				if (animId == 0) {
					snapToGrid();
					alignTile(false, true);
					params[0] = 0;
					params[1] = 1;
					collisionMask = 1280;
				} else if (animId == 17) {
					collisionMask = 256;
					params[0] = 53;
					params[1] = 0;
				} else if (animId == 19) {
					collisionMask = 256;
					params[0] = 54;
					params[1] = -1;
				} else if (animId == 21) {
					collisionMask = 256;
					params[0] = 54;
					params[1] = 1;
				} else if (animId == 4) {
					// Drops in 18 px steps while over empty cells, then lifts an overlapping
					// player onto its top.
					for (int tile = GameScreen.getTileAt(posX, posY); -1 == tile; tile = GameScreen
							.getTileAt(posX, posY))
						posY += 4608;
					alignTile(false, true);
					if (player.overlapsHitbox(this)) {
						player.changeState(3);
						player.posY = posY + (hitbox[1] - 1 << 8);
					}
				} else if (animId == 12)
					collisionMask = 512;
				layer = 30;
				if (animId == 14) {
					layer = 29;
					break;
				}
				if (animId == 23)
					layer = 31;
				break;
			case 15:
				savedX = 130;
				layer = 30;
				if (animId == 11 || animId == 3)
					layer++;
				if (animId == 11) {
					snapToGrid();
					params[0] = (short) animId;
					params[1] = 1;
					collisionMask = 1280;
					health = player.health;
					break;
				}
				if (animId >= 5 && animId < 10) {
					collisionMask = 256;
					if (animId == 5)
						params[0] = 53;
					else
						params[0] = 54;
					if (animId == 7) {
						params[1] = -1;
						break;
					}
					params[1] = 0;
					break;
				}
				if (animId == 7) {
					collisionMask = 256;
					params[0] = 54;
					params[1] = -1;
					break;
				}
				if (animId == 9) {
					collisionMask = 256;
					params[0] = 54;
					params[1] = 0;
					break;
				}
				if (animId == 16) {
					collisionMask = 768;
					break;
				}
				if (animId == 3)
					collisionMask = 512;
				break;
			case 16:
				layer = 30;
				break;
			case 20:
			case 23:
				layer = 5;
				savedX = 130;
				// Kind 20 below animation 6 moves a standing player: health holds that speed, 4 px
				// opposite its facing.
				if (kind == 20 && animId < 6) {
					collisionMask = 1024;
					health = facingLeft ? 1024 : -1024;
				}
				break;
			case 21:
				if (animId == 7)
					layer = 25;
				else
					layer = 31;
				if (animId == 0)
					GameScreen.setActorTile(this, 1);
				break;
			// Kind 22 keeps itself in pendingActor and its params in rangeLeft and cooldown.
			case 22:
				setAnimation(40, true);
				pendingActor = this;
				rangeLeft = params[0];
				cooldown = params[1];
				rangeTop = 2;
				GameScreen.bossState = -1;
				if (!facingLeft)
					GameScreen.changeState(19);
				break;
			// Kind 25 keeps its start animation and spawn y, which updateFollow reads.
			case 25:
				rangeLeft = animId;
				cooldown = posY;
				if (animId == 10)
					setAnimation(12, true);
				else
					setAnimation(11, true);
				layer = 32;
				break;
			case 27:
				savedX = 130;
				rangeLeft = animId;
				setAnimation(12, true);
				break;
			case 28:
				// Kind 28 starts with health 1 for animations 0 and 3 and 0 for 1, which
				// handleDoor reads.
				if (animId != 0 && animId != 3) {
					if (animId == 1)
						health = 0;
				} else
					health = 1;
				if (animId == 3) {
					setAnimation(4, true);
					break;
				}
				setAnimation(2, true);
				break;
			default:
				break;
		}
		if (collisionMask == 768)
			GameScreen.setActorTile(this, 1);
	}

	/**
	 * Writes back animation, flags and pixel position at the offsets load() reads. The byte at +5
	 * is skipped, and the flag byte sets bits 1, 2, 4, 8 and 16.
	 */
	public final void save(byte[] data, int offset) {
		offset += 3;
		data[offset++] = (byte) animId;
		byte flagByte = 0;
		if (facingLeft)
			flagByte = 1;
		if (mirrored)
			flagByte += 2;
		if (isTemp)
			flagByte += 4;
		if (hidden)
			flagByte += 8;
		if (removed)
			flagByte += 16;
		data[offset++] = flagByte;
		offset++;
		int x = posX >> 8;
		data[offset++] = (byte) (x >> 8);
		data[offset++] = (byte) x;
		int y = posY >> 8;
		data[offset++] = (byte) (y >> 8);
		data[offset] = (byte) y;
	}

	/**
	 * Counts draw calls on the current step; a negative frameTick never advances. At the step's
	 * length it moves on, wrapping to step 0 and setting animEnded after the last step.
	 */
	public final int advanceFrame() {
		if (frameTick >= 0)
			frameTick++;
		if (frameTick < frameLength)
			return frame;
		animStep++;
		if (animStep >= sprite.frameCounts[animId]) {
			animStep = 0;
			animEnded = true;
		}
		frameTick = 0;
		loadFrame();
		return frame;
	}

	/**
	 * sprite.frames rows hold pairs of frame index and duration; negative indices are read as 128
	 * to 255 by adding 256.
	 */
	private void loadFrame() {
		frame = sprite.frames[animId][animStep << 1];
		if (frame < 0)
			frame += 256;
		frameLength = sprite.frames[animId][(animStep << 1) + 1];
		updateHitbox();
	}

	/**
	 * Each frame has eight box values, the hitbox (left, top, right, bottom) then the drawBox.
	 * Mirroring negates and swaps top and bottom, facing left negates and swaps left and right, so
	 * a box from -5 to 7 becomes -7 to 5.
	 */
	private void updateHitbox() {
		if (frame >= 0 && sprite.boxes != null) {
			int base = frame << 3;
			if (mirrored) {
				hitbox[1] = (byte) -sprite.boxes[base + 3];
				hitbox[3] = (byte) -sprite.boxes[base + 1];
				drawBox[1] = (byte) -sprite.boxes[base + 3 + 4];
				drawBox[3] = (byte) -sprite.boxes[base + 1 + 4];
			} else {
				hitbox[1] = sprite.boxes[base + 1];
				hitbox[3] = sprite.boxes[base + 3];
				drawBox[1] = sprite.boxes[base + 1 + 4];
				drawBox[3] = sprite.boxes[base + 3 + 4];
			}
			if (facingLeft) {
				hitbox[0] = (byte) -sprite.boxes[base + 2];
				hitbox[2] = (byte) -sprite.boxes[base + 0];
				drawBox[0] = (byte) -sprite.boxes[base + 2 + 4];
				drawBox[2] = (byte) -sprite.boxes[base + 0 + 4];
				return;
			}
			hitbox[0] = sprite.boxes[base + 0];
			hitbox[2] = sprite.boxes[base + 2];
			drawBox[0] = sprite.boxes[base + 0 + 4];
			drawBox[2] = sprite.boxes[base + 2 + 4];
		}
	}

	/**
	 * The player ignores damage while hurt or stumbling, and a breakable (768) clears its tile,
	 * plays its next animation and sets params[0] for update() to remove it. Otherwise health
	 * drops; for the player, hostile hits show the effect, running stumbles, zero health dies,
	 * reason -7 only starts a cooldown and others knock it back facing against the attacker's
	 * motion.
	 */
	private boolean takeDamage(Actor other, int damage, int reason) {
		if (kind == 0 && (state == 4 || animId == 38))
			return false;
		if (collisionMask == 768) {
			GameScreen.setActorTile(this, -1);
			setAnimation(animId + 1, false);
			params[0] = 1;
			return false;
		}
		health -= damage;
		if (kind == 0) {
			if (health < 0)
				health = 0;
			if (health > 0 && other.isHostile() && (flags & 0x10) == 0
					&& effect == null) {
				effect = GameScreen.spawnActor(3, false);
				if (effect != null) {
					effect.layer = 70;
					effect.setAnimation(2, true);
					effect.posX = posX;
					effect.posY = posY + (hitbox[1] << 8) / 2;
				}
			}
			lastHitReason = (byte) reason;
			GameScreen.hudDirty = true;
			if (state == 8) {
				setAnimation(38, false);
				velX += 2560;
				cooldown = 10;
			} else if (health == 0)
				changeState(6);
			else if (reason == -7)
				cooldown = 10;
			else {
				facingLeft = other.velX > 0;
				if (other.velX == 0)
					facingLeft = posX > other.posX;
				changeState(4);
			}
		}
		return true;
	}

	/**
	 * With onSlope, puts the feet on the surface of a slope cell at the position, with the same 1
	 * in 3 heights as slopeHeight. With pushOut, a front edge in tile 1 2 px above the feet is
	 * snapped to a cell boundary, 18 px back when that would move it forward, and a back edge in
	 * tile 1 or 14 over an empty centre is pushed clear.
	 */
	private void alignTile(boolean pushOut, boolean onSlope) {
		int tile;
		if (onSlope && (tile = GameScreen.getTileAt(posX, posY)) >= 8 && tile <= 13) {
			int colX = (posX >> 8) % 18;
			if (tile < 11)
				posY = (posY >> 8) / 18 * 18 + 18 - ((tile - 8) * 18 + colX) / 3 << 8;
			else
				posY = (posY >> 8) / 18 * 18 + ((tile - 11) * 18 + colX) / 3 << 8;
		}
		if (pushOut) {
			int frontX = posX + (hitbox[facingLeft ? 0 : 2] << 8);
			int probeY = posY - 512;
			if (1 == GameScreen.getTileAt(frontX, probeY)) {
				if (facingLeft) {
					int snapped;
					if ((snapped = (frontX >> 8) / 18 * 18 - hitbox[0] + 1 << 8) < posX)
						posX = snapped + 4608;
					else
						posX = snapped;
				} else {
					int snapped;
					if ((snapped = ((frontX >> 8) / 18 + 1) * 18 - hitbox[2] - 1 << 8) > posX)
						posX = snapped - 4608;
					else
						posX = snapped;
				}
			}
			int backX = posX + (hitbox[facingLeft ? 2 : 0] << 8);
			if ((1 == GameScreen.getTileAt(backX, probeY) || 14 == GameScreen.getTileAt(
					backX, probeY)) && -1 == GameScreen.getTileAt(posX, probeY)) {
				if (facingLeft) {
					posX = (backX >> 8) / 18 * 18 - hitbox[2] - 1 << 8;
					return;
				}
				posX = (backX >> 8) / 18 * 18 - hitbox[0] + 18 + 1 << 8;
			}
		}
	}

	/**
	 * Effects of touching a kind 17 actor, by its animation. 0 and 1 bump the combo (restarting at
	 * 1 after more than 13 frames, so frames 100, 110 and 130 give 1, 2, 1), flash, count and
	 * disappear. 3 locks the camera and queues state 20, deferred through collisionMask 100 in the
	 * air. 15 and 16 offer an action; 18 restores one health point.
	 */
	private void handleTrigger(Actor other) {
		if (other.animId != 0 && other.animId != 1) {
			if (other.animId == 3) {
				if (!GameScreen.cameraLocked && (state == 0 || state == 8 || state == 1)) {
					GameScreen.cameraLocked = true;
					if (animId == 1) {
						velX = baseSpeed;
						setFacing(other.facingLeft);
					}
					jumpSpeed = other.params[1];
					if (state != 1 && state != 7) {
						changeState(20);
						return;
					}
					collisionMask = 100;
					return;
				}
			} else {
				if (other.animId == 15 || other.animId == 16) {
					params[0] = other.params[1];
					short mode;
					// params[0] 3 or more queues state 11 (4 queues 23) when standing; below 3 it
					// needs the actor in params[1] ahead: 0 queues aiming at a suitable actor, 1
					// and 2 queue a swing.
					if ((mode = other.params[0]) >= 3) {
						if (state == 0) {
							pendingInput = 11;
							if (mode == 4)
								pendingInput = 23;
							spawnMarker(9);
							other.targetId = player.id;
						}
					} else {
						Actor linked;
						if ((linked = GameScreen.getActorById(params[0])) != null) {
							if ((facingLeft && posX > linked.posX || !facingLeft
									&& posX < linked.posX) && state != 1 && state != 3) {
								prevFacing = facingLeft;
								other.targetId = player.id;
								if (mode == 0) {
									if (linked.kind == 13 && linked.animId == 16
											|| linked.kind == 6 && linked.animId == 0
											|| linked.kind == 14 && linked.animId == 13) {
										pendingInput = 15;
										spawnMarker(9);
									}
								} else if (mode == 1) {
									if (state != 9) {
										pendingInput = 9;
										spawnMarker(9);
									}
								} else if (mode == 2 && linked.animId == 4) {
									pendingInput = 9;
									spawnMarker(9);
								}
							} else {
								other.targetId = -1;
								targetId = -1;
							}
						}
					}
					GameScreen.hudDirty = true;
					return;
				}
				if (other.animId == 18) {
					if (player.health < 4) {
						player.health++;
						GameScreen.playSound(2);
					}
					other.setAnimation(19, true);
					GameScreen.hudDirty = true;
				}
			}
			return;
		}
		GameScreen.scoreDirty = true;
		comboCount = GameScreen.frameCount - lastHitTime > 13 ? 1 : comboCount + 1;
		lastHitTime = GameScreen.frameCount;
		startFlash(24);
		if (hitCount < 999)
			hitCount++;
		other.setAnimation(2, true);
		other.isTemp = true;
		GameScreen.hudDirty = true;
	}

	/**
	 * Returns a pooled actor to a blank state: animation, state, spawn id and params become -1,
	 * and the shared effect reference is dropped if it pointed here.
	 */
	final void reset() {
		facingLeft = false;
		mirrored = false;
		hidden = false;
		isTemp = false;
		removed = false;
		for (int p = 0; p < 10; p++)
			params[p] = -1;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		stateTimer = 0;
		animId = -1;
		stateTime = 0;
		spawnId = -1;
		state = -1;
		prevState = -1;
		target = null;
		linkedId = -1;
		sprite = null;
		health = 0;
		palette = 0;
		variant = 0;
		collisionMask = 0;
		rangeLeft = 0;
		cooldown = 0;
		moveFlags = 0;
		if (this == effect)
			effect = null;
	}

	/**
	 * speedTable holds four values per entry: velX, velY, accelX, accelY, with horizontal values
	 * negated when facing left. The running player keeps its velX, or takes the camera speed when
	 * stopped. baseSpeed records the resulting velX.
	 */
	private void applySpeedTable() {
		byte speedEntry = sprite.speedIndex[animId];
		accelY = 0;
		accelX = 0;
		velY = 0;
		if (kind == 0 && state == 8) {
			if (velX == 0)
				velX = GameScreen.cameraSpeed << 8;
		} else {
			velX = sprite.speedTable[speedEntry << 2];
			if (facingLeft)
				velX = -velX;
		}
		baseSpeed = velX;
		velY = sprite.speedTable[(speedEntry << 2) + 1];
		accelX = sprite.speedTable[(speedEntry << 2) + 2];
		accelY = sprite.speedTable[(speedEntry << 2) + 3];
		if (facingLeft)
			accelX = -accelX;
	}
}
