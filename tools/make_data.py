#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources; run by hand from the project's root:

    python3 tools/make_data.py

The art is placeholder: every image and sprite sheet frame is one flat colour, so that a position
can be seen on the screen. The actor sprites carry the animation and motion data the code uses,
and the stages are GameScreen's own level format.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- images

def png(name, width, height, colours):
    """A PNG whose pixel (x, y) takes colours(x, y) as 0xRRGGBB."""
    rows = b''.join(b'\0' + b''.join(struct.pack('>I', colours(x, y))[1:] for x in range(width))
                    for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, name), 'wb').write(data)


# One colour a tile code (0 pit .. 14 water wall), the map's tile strip.
TILE_COLOURS = [0x200808, 0x806040, 0x4080ff, 0, 0, 0, 0, 0, 0x70a040, 0x70a040, 0x70a040,
                0x60a030, 0x60a030, 0x60a030, 0x3060c0]
IMAGES = {'ring': 0xd0d000, 'tree': 0x208020, 'cover': 0x909090, 'door': 0xa06020,
          'banner': 0xc02020, 'space': 0xffe000, 'sand': 0xc0a060, 'interface': 0x8080c0,
          'backactor': 0x606060, 'shelf': 0x805030, 'help': 0xffffff, 'shadow': 0x303030,
          'logo': 0xff80ff, 'tiles1': 0x506070}

# ---------------------------------------------------------------- sprite sheets

FRAMES = 34        # every sprite has this many frames, the digits' sheet needs 0-33
ANIMATIONS = 71    # and this many animations, the player's ids reach 70


def sheet(name, sizes, colour):
    """A sheet of flat-colour frames: one palette of ARGB4444 colours, runs of up to 16 pixels."""
    palette = [0, colour]
    pixels = b''
    offsets = []
    for w, h in sizes:
        count = w * h
        frame = b''
        while count > 0:
            run = min(16, count)
            frame += bytes([(run - 1) << 4 | 1])
            count -= run
        offsets.append(len(frame))
        pixels += frame
    data = struct.pack('>I', 0x80000 | 0x200000) + bytes([4]) + struct.pack('>I', len(pixels))
    data += bytes([1, len(palette)]) + b''.join(struct.pack('>H', c) for c in palette) + pixels
    data += struct.pack('>H', len(sizes)) + b''.join(bytes([w, h]) for w, h in sizes)
    data += b''.join(struct.pack('>h', n) for n in offsets)
    open(os.path.join(OUT, name), 'wb').write(data)


# ---------------------------------------------------------------- actor sprites

# Each kind's Sprite type picks its image or sheet (Sprite.selectImage); sheet types come first.
TYPES = {0: 127, 1: 126, 2: 124, 3: 125, 4: 121, 5: 123, 6: 122, 7: 120, 9: 119, 12: 113, 13: 115,
         10: 118, 11: 117, 14: 116, 15: 114, 16: 112, 17: 111, 18: 110, 19: 109, 20: 108, 21: 107,
         22: 112, 25: 106, 26: 105, 27: 105, 28: 103, 8: 131, 23: 132, 24: 133}
SHEET_OF_TYPE = {127: 0, 126: 1, 124: 2, 125: 3, 121: 4, 123: 5, 122: 6, 120: 7, 119: 8, 113: 9, 115: 10}


class Kind:
    """One actor kind: its frames (hitbox, draw box, drawn or not), animations and speed entries."""

    def __init__(self, kind, box, draw=None):
        self.kind = kind
        self.frames = [(box, draw or box, True)] * FRAMES
        self.anims = [([(0, 4)], 0)] * ANIMATIONS
        self.speeds = [(0, 0, 0, 0)]

    def frame(self, index, box, draw=None, visible=True):
        self.frames[index] = (box, draw or box, visible)

    def speed(self, entry):
        """The index of a (velX, velY, accelX, accelY) entry, 24.8 fixed point."""
        if entry not in self.speeds:
            self.speeds.append(entry)
        return self.speeds.index(entry)

    def anim(self, ids, steps, entry=(0, 0, 0, 0)):
        """steps: (frame, duration in draws) pairs; the animation ends after the last one."""
        for i in ([ids] if isinstance(ids, int) else ids):
            self.anims[i] = (steps, self.speed(entry))

    def encode(self):
        kind_type = TYPES[self.kind]
        # Types 119-127 give only a width and height an entry (Sprite.load); the others, 113 and 115
        # among them, a source position too.
        sheet_type = 119 <= kind_type <= 127
        out = struct.pack('>HH', kind_type, FRAMES)
        for w, h in self.sizes():
            out += struct.pack('>hh', w, h) if sheet_type else struct.pack('>hhhh', 0, 0, w, h)
        out += struct.pack('>HH', FRAMES, sum(1 for f in self.frames if f[2]))
        for index, (box, draw, visible) in enumerate(self.frames):
            out += bytes([0xc0, 1 if visible else 0])
            if visible:
                out += struct.pack('>Bbbb', index, 0, *art(box, draw)[:2])
            out += struct.pack('>bbbb', *box) + struct.pack('>bbbb', *draw)
        out += struct.pack('>H', len(self.anims))
        for steps, entry in self.anims:
            out += bytes([len(steps)]) + b''.join(bytes([f, d]) for f, d in steps) + bytes([entry])
        out += bytes([len(self.speeds) - 1])
        out += b''.join(struct.pack('>hhhh', *s) for s in self.speeds)
        return out

    def sizes(self):
        return [(max(1, a[2] - a[0]), max(1, a[3] - a[1])) for a in (art(b, d) for b, d, _ in self.frames)]


def art(box, draw):
    """The part of a frame that is drawn: its hitbox, or its draw box when it has no hitbox."""
    return box if box[2] > box[0] else draw


GRAVITY = 256  # 1 px a frame, every frame
# A strike reaches out for one frame of its six, so that it hurts once.
STRIKE = [(0, 3), (1, 1), (0, 2)]


def player():
    k = Kind(0, (-7, -34, 7, 0))
    k.frame(1, (-7, -34, 7, 0), (-7, -34, 30, 0))     # a hit reaches 30 px ahead
    k.frame(2, (-7, -22, 7, 0))                        # low: landing, swimming, running
    k.anim(1, [(0, 2), (0, 2)], (768, 0, 0, 0))        # walk, 3 px a frame
    k.anim(6, [(0, 1)], (512, -1152, 0, GRAVITY))      # jump: its velY carries into 7
    k.anim(7, [(0, 8)], (512, -1152, 0, GRAVITY))      # rise until the top, then 8
    k.anim([8, 56, 57], [(0, 2)], (512, 0, 0, GRAVITY))
    k.anim(16, [(0, 2)], (256, 0, 0, GRAVITY))         # walked off an edge
    k.anim([10, 11], [(2, 2)])                         # land
    k.anim(9, [(0, 6)], (0, -1536, 0, GRAVITY))        # bounce off a stomped enemy
    k.anim([12, 13, 14, 15], [(0, 3)])                 # pull up at a ledge
    k.anim([17, 19], [(0, 8)], (-2048, 0, 0, 0))       # knocked back along the ground, well clear of a charge
    k.anim([20, 70], [(2, 10)])                        # die
    k.anim(21, [(0, 4)], (0, 0, 0, GRAVITY))           # fall to death
    k.anim([22, 23, 24, 25, 26, 27, 28, 41, 42, 43, 44, 45, 46, 47], [(1, 2), (1, 2)])
    k.frame(5, (-7, -34, 7, 0), (-7, -34, 50, 0))     # the back attack reaches an enemy 50 px ahead
    k.anim(48, [(5, 2), (5, 2)])
    k.anim([29, 30, 31, 32], [(1, 3)])                 # the line, the swing poses
    k.anim(40, [(1, 2), (1, 4)])                       # the beam, its line drawn from the second step
    k.anim(33, [(2, 4)])                               # dive
    k.anim([34, 39], [(2, 4)])                         # swim
    k.anim(35, [(2, 4)])                               # run: the speed comes from the camera
    k.anim(36, [(2, 4)], (0, -768, 0, 0))
    k.anim(37, [(2, 4)], (0, 768, 0, 0))
    k.anim(38, [(2, 4)])
    k.anim([49, 50, 64], [(0, 6)])
    k.frame(3, (-7, -40, 7, -4))                       # hanging above a hang point's top
    k.anim(51, [(3, 12)])                              # caught on a hang point
    k.anim(52, [(3, 8)], (768, -1280, 0, GRAVITY))     # springs off it, forward
    k.anim(53, [(0, 6)], (512, -1536, 0, GRAVITY))     # swung up and on by a grab object
    k.anim(54, [(0, 6)], (1024, -1536, 0, GRAVITY))
    k.anim(55, [(0, 6)], (1536, -1536, 0, GRAVITY))
    k.anim(59, [(0, 2)], (256, 0, 0, 0))               # push
    k.anim([60, 61, 62, 65], [(0, 4)])                # held by a grabber, riding
    # Let go by it: thrown back and up with no hitbox while it rises, so that it does not grab
    # again.
    k.frame(4, (0, 0, 0, 0), (-7, -34, 7, 0))
    k.anim(63, [(4, 6)], (-3072, -1536, 0, GRAVITY))
    k.anim([66, 67, 68], [(0, 3)])                     # teeter, turn at an edge
    return k


def soldier():
    """Kind 6, table A: patrols, looks, strikes or lunges, shoots (variants 2 and 3)."""
    k = Kind(6, (-7, -44, 7, 0))
    k.frame(1, (-7, -44, 7, 0), (-7, -44, 28, 0))      # a strike reaches 28 px ahead
    k.frame(2, (-7, -44, 7, 0), (-7, -24, 9, 0))       # the shot leaves at the draw box's top
    k.anim(0, [(0, 12), (0, 12)], (256, 0, 0, 0))
    k.anim(1, [(0, 6), (0, 6)], (256, 0, 0, 0))
    k.anim([2, 17], [(0, 10)])
    k.anim([3, 24, 31], STRIKE)
    k.anim(23, STRIKE, (768, 0, 0, 0))
    k.anim(27, [(2, 8), (0, 40)])                     # a shot, then a pause to close in
    k.anim([5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 18, 19, 25], [(0, 5)])
    k.anim(11, [(0, 5)], (-512, -1280, 0, GRAVITY))   # knocked flying: it holds until it lands
    k.anim([16, 20], [(0, 10)])
    k.anim(21, [(0, 20)])                              # freed by a switch
    return k


def beast():
    """Kind 4, table B: patrols, bites, charges and leaps."""
    k = Kind(4, (-8, -44, 8, 0))
    k.frame(1, (-8, -44, 8, 0), (-8, -44, 26, 0))
    k.anim(0, [(0, 12), (0, 12)], (256, 0, 0, 0))
    k.anim([1, 2], [(0, 6), (0, 6)], (256, 0, 0, 0))
    k.anim(3, [(0, 8)])
    k.anim(4, [(1, 8)], (1024, 0, 0, 0))
    k.anim([5, 15], [(0, 6)])
    k.anim([6, 7, 10, 11, 12, 13], [(0, 2), (1, 1), (0, 1)])
    k.anim([16, 17, 18, 19, 20, 21, 23, 25, 26, 28, 29, 30], [(0, 5)])
    k.anim(22, [(0, 5)], (-512, -1280, 0, GRAVITY))   # knocked flying: it holds until it lands
    k.anim([24, 27, 31], [(0, 10)])
    return k


def boss():
    """Kind 5, table C. Variant 3 runs to a wall, turns, leaps at the player, rests, then jumps in
    place and stands open to hits (30, the health bar shows) before it runs again."""
    k = Kind(5, (-12, -44, 12, 0))
    k.frame(1, (-12, -44, 12, 0), (-12, -44, 34, 0))
    k.anim([0, 3, 26, 27], [(0, 10)])
    k.anim(2, [(1, 8), (1, 8)], (1024, 0, 0, 0))
    k.anim([5, 6, 7, 28], STRIKE)
    k.anim([4, 22, 23, 25, 31], [(0, 6)])
    k.anim(24, [(1, 20)], (1024, -2048, 0, GRAVITY))
    k.anim(29, [(0, 20)], (0, -2560, 0, GRAVITY))
    k.anim([30, 32], [(0, 10)])
    # Beaten, it lies fallen with no hitbox, so that its body does not bar the way out.
    k.frame(3, (0, 0, 0, 0), (-22, -10, 22, 0))
    k.anim(8, [(3, 12)])
    # The chaser of stage 7 (animations 9-21) keeps up with the running view: it closes in (11),
    # follows the player up and down (12, 13), and at a path node fires its beam (16, 17).
    k.anim([9, 11], [(0, 10)], (512, 0, 0, 0))
    k.anim(12, [(0, 10)], (0, -768, 0, 0))
    k.anim(13, [(0, 10)], (0, 768, 0, 0))
    k.anim([10, 14, 15, 18, 19, 20, 21], [(1, 8)])
    # The beam hurts along the strip that Actor.draw paints from the top of the draw box.
    k.frame(2, (-12, -44, 12, 0), (-12, -44, 127, -39))
    k.anim([16, 17], [(2, 8)])
    return k


def shot():
    """Kind 2, the soldiers' shot: flies 4 px a frame, bursts on a hit."""
    k = Kind(2, (-3, -6, 3, 0))
    k.anim([0, 1, 4, 5], [(0, 4)], (1024, 0, 0, 0))
    k.anim(2, [(0, 4)])
    return k


def turret():
    """Kind 12, table D: the turret (animations 1, 2, 6) and its shots (0, 4, bursting in 3)."""
    k = Kind(12, (-8, -16, 8, 0))
    k.frame(2, (-3, -6, 3, 0))
    k.anim([1, 2, 6], [(0, 20)])
    k.anim([0, 4], [(2, 20)])
    k.anim(3, [(2, 4)])
    return k


def mechanisms():
    """Kind 13: breakable cells (0-3), the crank (5-8), hang points, the chest (14, 15), the beam
    switch (16-18), doors (19-22, 28-30) and the push block (24-26)."""
    k = Kind(13, (-8, -16, 8, 0))
    k.frame(1, (0, 0, 18, 18))                         # a breakable fills the cell at its position
    k.frame(2, (-16, -32, 16, 0))                      # the push block
    k.frame(3, (-8, -24, 8, 0), (-12, -24, 12, 0))     # the crank
    k.anim([0, 2], [(1, 20)])
    k.anim([1, 3], [(1, 6)])
    k.anim([5, 6, 7, 8], [(3, 6)])
    k.anim([14, 32], [(0, 8)])
    k.anim(24, [(2, 20)])
    k.anim(25, [(2, 4)])
    k.anim(26, [(2, 4)], (0, 1024, 0, 0))              # pushed over a drop, it falls
    return k


def vehicles():
    """Kind 14: the ridden cart (0-3), the moving block (4-8), grab objects, the pit effect."""
    k = Kind(14, (-8, -16, 8, 0))
    k.frame(1, (-16, -14, 16, 0))
    k.frame(2, (-18, -12, 18, 0))
    k.anim([0, 3], [(1, 8)])
    k.anim(1, [(1, 8)], (512, 0, 0, 0))
    k.anim(2, [(1, 4)], (0, 1536, 0, 0))               # drops a tile in three frames
    k.anim(4, [(2, 8)])
    k.anim([5, 8], [(2, 8)], (1024, 0, 0, 0))
    k.anim([6, 7], [(2, 8)])
    k.anim(24, [(0, 6)])                               # the pit effect ends and goes
    return k


def lift(kind):
    """Kinds 18 and 19: waits at the top (8), goes down (11), waits for a rider (9), goes up (10).
    Animation 0 is the grabber, which closes on the player (1-4) and lets it go."""
    k = Kind(kind, (-27, -8, 27, 0), (-27, -12, 27, 0))
    k.frame(1, (-20, -30, 20, 0))
    k.anim([0, 1, 3, 4], [(1, 6)])
    k.anim(2, [(1, 14)])
    k.anim([8, 9], [(0, 10)])
    k.anim(11, [(0, 10)], (0, 512, 0, 0))
    k.anim(10, [(0, 10)], (0, -512, 0, 0))
    return k


def kinds():
    table = {k: Kind(k, (-8, -16, 8, 0)) for k in TYPES}
    table[13] = mechanisms()
    table[14] = vehicles()
    table[18] = lift(18)
    table[19] = lift(19)
    # The block that follows the player's health.
    table[15] = Kind(15, (-8, -16, 8, 0))
    table[15].frame(1, (-12, -24, 12, 0))
    table[15].anim([11, 12, 13, 14], [(1, 8)])
    # A barrier: closed (3) it stops the player by its draw box; open (0) it has no box.
    table[16] = Kind(16, (-4, -54, 4, 0))
    table[16].frame(1, (0, 0, 0, 0), visible=False)
    table[16].anim([1, 2], [(0, 6)])
    table[16].anim(0, [(1, 10)])
    # A conveyor lies along the ground.
    table[20] = Kind(20, (-36, -2, 36, 2))
    # A toggle fills the cell at its position while it is solid (0).
    table[21] = Kind(21, (0, 0, 18, 18))
    table[21].frame(1, (0, 0, 18, 18), visible=False)
    table[21].anim(1, [(1, 10)])
    table[2] = shot()
    table[4] = beast()
    table[5] = boss()
    table[6] = soldier()
    table[12] = turret()
    table[0] = player()
    table[1] = player()
    table[1].kind = 1
    # Hit effects 1 and 2 end and go; 3 and 4 follow the player.
    table[3].anim([1, 2], [(0, 2), (0, 2)])
    # The companion: small, beside the player.
    table[26] = Kind(26, (-4, -12, 4, 0))
    # The combo digits, 8 x 10 each.
    table[7] = Kind(7, (0, 0, 8, 10))
    # A camera actor is not drawn.
    table[27] = Kind(27, (-1, -1, 1, 0))
    table[27].frame(0, (-1, -1, 1, 0), visible=False)
    # Doors and checkpoints stand two tiles high.
    table[28] = Kind(28, (-4, -30, 4, 0))
    # A running stage's gates and checkpoints (3) wait as 4, unseen and spanning the map's height,
    # so that a runner meets them at any height.
    table[28].frame(1, (-5, -127, 5, 127), visible=False)
    table[28].anim(4, [(1, 4)])
    # Pickups end into their removal: 2 after a score item, 19 after a health item.
    table[17] = Kind(17, (-5, -10, 5, 0))
    table[17].anim([2, 19], [(0, 3)])
    table[17].anim(1, [(0, 120)])                      # a chest's item lasts a while, then goes
    # The end trigger (3) is unseen and spans the map's height, so a running player meets it.
    table[17].frame(1, (-5, -128, 5, 127), visible=False)
    table[17].anim([3, 4], [(1, 4)])
    # A hint waits unseen (11, 12) until it shows.
    table[25] = Kind(25, (-8, -16, 8, 0))
    table[25].frame(1, (-8, -16, 8, 0), visible=False)
    table[25].anim([11, 12], [(1, 4)])
    # The boss banner shows wide.
    table[22] = Kind(22, (-40, -20, 40, 0))
    return table


# ---------------------------------------------------------------- stages

TILE_CODES = {'.': -1, '#': 1, '0': 0, '~': 2, 'W': 14,
              'a': 8, 'b': 9, 'c': 10, 'd': 11, 'e': 12, 'f': 13}


def record(kind, anim, x, y, flags=0, params=()):
    """A level record: +2 kind, +3 animation, +4 flags, +5 parameter bytes, +6 x, +8 y, params."""
    data = struct.pack('>hbbBBHH', 0, kind, anim, flags, 2 * len(params), x, y) + bytes(8)
    return data + b''.join(struct.pack('>h', p) for p in params)


def level(cols, rows=14, ground=12):
    """An open map with ground from row ground down and walls at both ends, as lists of cells."""
    return [['#' if r >= ground or c in (0, cols - 1) else '.' for c in range(cols)] for r in range(rows)]


def fill(cells, col, row, text):
    """Writes text's lines into cells from (col, row) on."""
    for dr, line in enumerate(text.split('/')):
        for dc, ch in enumerate(line):
            cells[row + dr][col + dc] = ch
    return cells


def stage(number, rows, records, speed=0, speed_base=0):
    rows = [''.join(row) for row in rows]
    cols = len(rows[0])
    assert all(len(row) == cols for row in rows), 'stage %d: rows of unequal length' % number
    cells = bytes((TILE_CODES[c] & 0xff) for row in rows for c in row)
    body = b''.join(records)
    data = struct.pack('>HHBB', cols, len(rows), speed, speed_base) + cells
    data += struct.pack('>HH', len(records), len(body)) + body
    open(os.path.join(OUT, 'stage%d.bin' % number), 'wb').write(data)


# Stage 0: walk, steps one and two tiles high, a wall four tiles high whose ledge a jump grabs,
# slopes both ways, a checkpoint before a pit one tile wide that a jump clears; past it a gate that works the kind 11 switch, which
# frees the soldier it holds, and the trigger that ends the stage.
STAGE0 = [
    '...............................................................................#',
    '...............................................................................#',
    '...............................................................................#',
    '...............................................................................#',
    '...............................................................................#',
    '...............................................................................#',
    '...............................................................................#',
    '...............................................................................#',
    '............................####...............................................#',
    '............................####...............................................#',
    '..................####......####...............................................#',
    '..........####....####......####......abc###def................................#',
    '#####################################################0##########################',
    '#####################################################0##########################',
]


# Stage 1: a soldier, a beast, a shooting soldier, a turret on a ledge, and the way out.
STAGE1 = [
    '#...........................................................',
    '#...........................................................',
    '#...........................................................',
    '#...........................................................',
    '#...........................................................',
    '#...........................................................',
    '#...........................................................',
    '#...........................................................',
    '#..............................................######......#',
    '#..............................................######......#',
    '#..............................................######......#',
    '#..............................................######......#',
    '############################################################',
    '############################################################',
]


# Stage 6: the boss arena, a low wall on its left and a high one on its right. Touching the gate
# inside spawns the boss, the camera lock (facing left from the arena's right edge, so that it
# comes back only as the player reaches the gate again) and the banner; the boss's end opens the
# lock and brings the trigger that ends the stage. The trigger lies outside the arena, past the
# low wall, facing left, so that the walk out never meets the boss's body.
STAGE6 = [
    '##############################..........',
    '..............................#.........',
    '..............................#.........',
    '..............................#.........',
    '..............................#.........',
    '..............................#.........',
    '..............................#.........',
    '..............................#.........',
    '..............................#.........',
    '..............................#.........',
    '..............................#.........',
    '....................#.........#.........',
    '########################################',
    '########################################',
]


def main():
    os.makedirs(OUT, exist_ok=True)
    png('tiles0.png', 18 * len(TILE_COLOURS), 18, lambda x, y: TILE_COLOURS[x // 18])
    for name, colour in IMAGES.items():
        png(name + '.png', 128, 128, lambda x, y, c=colour: c)
    table = kinds()
    with open(os.path.join(OUT, 'actors.bin'), 'wb') as out:
        for k in range(29):
            out.write(table[k].encode() if k in table else Kind(k, (-8, -16, 8, 0)).encode())
    for kind_type, index in SHEET_OF_TYPE.items():
        kind = next(k for k, t in TYPES.items() if t == kind_type)
        sheet('sheet%d.bin' % index, table[kind].sizes(), [0xf4a4, 0xf88f, 0xfc44, 0xfff4, 0xf4c4,
              0xfc4c, 0xf4cc, 0xffff, 0xfcc4, 0xf8c8, 0xfa84][index])
    end = lambda cols: record(17, 3, (cols - 6) * 18, 216, params=(0, 0))
    stage(0, STAGE0, [
        record(0, 0, 40, 216),
        record(28, 0, 900, 216),
        record(6, 32, 1188, 216, flags=1, params=(0, 0, -120, -40, 120, 10, 0)),
        record(11, 1, 1116, 216, params=(2, 0)),
        record(28, 0, 1080, 216, flags=1 | 2, params=(0, 0, 0, 0, 3, 0)),
        record(17, 3, 1332, 216, params=(0, 0)),
    ])
    # Stage 2: score and health items, screen hints (one on a key, one timed), a swing line to a
    # target high up, a beam at a switch, a grab object to fall onto from a step, and a hang point
    # to jump at.
    items = fill(level(80), 34, 10, '##/##')
    stage(2, items, [
        record(0, 0, 40, 216),
        record(17, 0, 100, 216), record(17, 0, 120, 216), record(17, 0, 140, 216),
        record(17, 18, 170, 216),
        record(25, 9, 220, 216, params=(0, 0)),
        record(17, 15, 300, 216, params=(1, 7)),
        record(9, 0, 345, 130, params=(0, 0, -1)),
        record(17, 16, 460, 216, params=(0, 9)),
        record(13, 16, 560, 216),
        record(10, 0, 668, 165),
        record(15, 3, 820, 175),
        record(25, 16, 250, 216, params=(20,)),
        end(80),
    ])
    # Stage 4: a conveyor, a block to push against a wall, a cart to ride down a step into a wall,
    # a block afloat on water that carries the player when landed on (slower in this stage), slides
    # down a slope and breaks at its foot, a lift that a gate sets going, a grabber above the way
    # that holds a player jumping into it, and on a step a block that follows the player's health,
    # whose top a jump from below hangs on.
    blocks = fill(level(100), 24, 11, '#')
    fill(blocks, 36, 12, '..........')
    fill(blocks, 46, 11, '#/#')
    fill(blocks, 48, 12, '~~~~~~~~def~')
    fill(blocks, 60, 11, '#')
    fill(blocks, 73, 11, '###')
    stage(4, blocks, [
        record(0, 0, 40, 216),
        record(20, 0, 150, 216, flags=1),
        record(13, 24, 300, 216),
        record(14, 0, 560, 216),
        record(14, 4, 890, 216),
        record(18, 8, 1200, 100, params=(-1,)),
        record(28, 0, 1150, 216, flags=1 | 2, params=(0, 0, 0, 0, 5, 0)),
        record(15, 11, 1322, 198),
        record(19, 0, 1450, 150, params=(9,)),
        record(11, 1, 1450, 216),
        end(100),
    ])
    # Stage 5: a wall of breakable cells and toggles that follow them, a chest a gate opens, a
    # crank past the chest's items, a barrier whose gate waits for the soldier before it, a camera
    # cut, the camera's x-follow switched off and on, two swim triggers by the water with its water
    # wall, and past it an x-follow post that sets the view following again after the swim out of
    # the water. The water lies between two walls under a water top, closed at the right wall so
    # that a swimmer leaves by the top clear of that wall; a walker goes in and out under the
    # walls, where a swimmer that steers down and then on through them leaves the water.
    works = fill(level(120), 63, 5,
                 '#~~~~~~~~~~~##/' + '#............#/' * 4 + '~............~/~............~')
    fill(works, 70, 9, 'W/W/W')
    wall = [record(13, 0, 180, y) for y in (162, 180, 198)]
    wall += [record(21, 0, x, y) for x in (198, 216) for y in (162, 180, 198)]
    stage(5, works, [record(0, 0, 40, 216)] + wall + [
        record(13, 14, 350, 216, flags=8),
        record(28, 0, 320, 216, flags=1 | 2, params=(0, 0, 0, 0, 10, 0)),
        record(13, 6, 490, 216),
        record(6, 0, 560, 216, flags=1, params=(0, 0, -40, -40, 40, 10, 0)),
        record(28, 0, 600, 216, flags=1, params=(0, 13, 0, 0, 15, 0)),
        record(16, 3, 640, 216),
        record(27, 1, 760, 76, flags=8),
        record(28, 0, 700, 216, flags=1 | 2, params=(0, 0, 0, 0, 16, 0)),
        record(28, 1, 850, 216, params=(1,)),
        record(28, 1, 920, 216, params=(1,)),
        record(17, 15, 1000, 216, params=(3, 0)),
        record(17, 15, 1220, 216, params=(4, 0)),
        end(120),
        record(28, 1, 1400, 216, params=(1,)),
    ])
    # The running stages: open air over the ground, blocks to steer around. Past the checkpoint
    # five blocks lie in the lane the run starts in, so that a runner who steers into each of them
    # dies and one who steers clear of the lane gets through.
    run = fill(level(120, ground=13), 30, 9, '##/##')
    for col in (50, 62, 74, 86, 98):
        fill(run, col, 7, '##/##')
    stage(3, run, [
        record(0, 35, 40, 150),
        record(28, 3, 720, 150),
        record(17, 3, 114 * 18, 150, params=(0, 0)),
    ], speed=8, speed_base=8)
    # Stage 7: the chase. Past the checkpoint a gate brings the chaser in behind the view and the
    # next sets it off, so that a restart at the checkpoint has the chase again; at the path node
    # it fires its beam across the view.
    stage(7, run, [
        record(0, 35, 80, 150),
        record(5, 15, 600, 150, flags=8, params=(0, 0, -200, -80, 200, 10, 1)),
        record(28, 3, 800, 150, flags=1 | 2, params=(0, 0, 0, 0, 1, 0)),
        record(28, 3, 720, 150),
        record(9, 7, 1640, 150, params=(-2, 0, -1)),
        record(17, 3, 114 * 18, 150, params=(0, 0)),
        record(28, 3, 760, 150, flags=1 | 2, params=(0, 0, 0, 0, 1, 0)),
    ], speed=8, speed_base=10)
    vision = (-120, -40, 120, 10)
    stage(1, STAGE1, [
        record(0, 0, 40, 216),
        record(6, 0, 300, 216, params=(-40, 40) + vision + (0,)),
        record(4, 0, 500, 216, params=(-40, 40) + vision + (0,)),
        record(6, 0, 700, 216, flags=1, params=(0, 0) + vision + (2,)),
        record(12, 1, 900, 144, params=(3,)),
        end(60),
    ])
    stage(6, STAGE6, [
        record(0, 0, 40, 216),
        record(5, 0, 500, 216, flags=1 | 8, params=(0, 0, -200, -80, 200, 10, 3)),
        record(27, 0, 546, 76, flags=1 | 8),
        record(22, 40, 450, 150, flags=8, params=(0, 30)),
        record(28, 0, 400, 216, flags=1 | 2, params=(0, 0, 0, 0, 1, 2, 3)),
        record(28, 0, 520, 216, flags=1, params=(0, 1, 0, 0, 2, 6, 0)),
        record(17, 3, 300, 216, flags=1 | 8, params=(0, 0)),
    ])


main()
