#!/usr/bin/env python3
"""Writes src/main/resources/level.bin and the placeholder images /0.png ... (plain colours).

The format is the one GameEngine.load reads (its javadoc lists it). Run from the project root:
    python3 tools/make_level.py
"""
import struct
import zlib

OUT = "src/main/resources/"
TILE = 16
W, H = 200, 15
GROUND = 12  # surface row of the ground

# image 0: the tiles, one plain square each: 1 ground, 2 hard ground, 3 wall, 4 hazard, 5 marker
TILE_COLOURS = [0x8B5A2B, 0x5C3A1A, 0x808080, 0xE02020, 0x40C040]
# images 1..: one colour each
IMAGES = [0x2040F0, 0xF0F040, 0xA020A0, 0xFF8000, 0x20A020, 0xFFFFFF, 0x404040]
HERO, HERO_ACT, FOE, FOE_ACT, FRIEND, LIGHT, DARK = range(1, 8)


def png(path, width, height, colour_at):
    rows = b"".join(b"\0" + b"".join(struct.pack(">I", colour_at(x, y))[1:] for x in range(width))
                    for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Def:
    """One actor type: frames (image slot, 12 points) and states (5 data bytes, animation)."""

    def __init__(self, flags, images):
        self.flags, self.images, self.frames, self.states = flags, images, [], []

    def frame(self, slot, box, strike=(0, 0, 0, 0), struck=None):
        self.frames.append((slot, box + strike + (box if struck is None else struck)))
        return len(self.frames) - 1

    def state(self, steps, mode=0, vx=0, evy=0, vy=0, grav=0):
        self.states.append(((mode, vx, evy, vy, grav), steps))

    def pack(self):
        out = struct.pack(">BB", self.flags, len(self.images)) + bytes(self.images)
        out += struct.pack(">B", len(self.states)) + b"".join(struct.pack(">5b", *d) for d, _ in self.states)
        out += struct.pack(">B", len(self.frames))
        out += b"".join(struct.pack(">BHH12h", slot, 0, 0, *points) for slot, points in self.frames)
        out += struct.pack(">B", len(self.states))
        for _, steps in self.states:
            out += struct.pack(">B", len(steps)) + b"".join(struct.pack(">BB", f, t) for f, t in steps)
        return out


ALL = 1 | 2 | 4 | 8  # mode bits: set every value
defs = {}

# hero (27)
hero = defs[27] = Def(8, [HERO, HERO_ACT])
STAND = hero.frame(0, (-6, -28, 6, 0))
WALK = hero.frame(0, (-7, -27, 7, 0))
CROUCH = hero.frame(0, (-7, -20, 7, 0))
AIR = hero.frame(0, (-5, -30, 5, 0))
STRIKE = hero.frame(1, (-6, -28, 14, 0), (4, -26, 22, -6), (-6, -28, 6, 0))
HEAVY = hero.frame(1, (-6, -30, 18, 0), (4, -28, 26, -4), (-6, -28, 6, 0))
AIR_STRIKE = hero.frame(1, (-6, -30, 16, -4), (4, -28, 24, -4), (-6, -28, 6, 0))
HURT = hero.frame(1, (-8, -24, 8, 0))
DOWN = hero.frame(0, (-14, -8, 14, 0))
hero.state([(STAND, 10)], ALL)                          # 0 idle
hero.state([(WALK, 3), (STAND, 3)], 1 | 4 | 8, vx=4)    # 1 walk
hero.state([(CROUCH, 2)])                               # 2 take-off: keeps the walk
hero.state([(AIR, 40)], 2 | 4 | 8, vy=-14, grav=2)      # 3 jump
hero.state([(AIR, 40)])                                 # 4 fall
hero.state([(CROUCH, 2)], ALL)                          # 5 land
hero.state([(AIR, 3)], 1 | 4 | 8, vx=3, vy=-6, grav=2)  # 6 hop
hero.state([(AIR_STRIKE, 2)])                           # 7 second jump ("shot" pose)
hero.state([(STRIKE, 3)], ALL)                          # 8 attack 1
hero.state([(STRIKE, 4)], ALL)                          # 9 attack 2
hero.state([(HEAVY, 5)], ALL)                           # 10 attack 3
hero.state([(AIR, 40)], 1 | 4 | 8, grav=3)              # 11 drop
hero.state([(CROUCH, 4)], ALL, vx=-4)                   # 12 back off
hero.state([(AIR_STRIKE, 4)])                           # 13 air attack
hero.state([(DOWN, 8)], ALL)                            # 14 down
hero.state([(HURT, 4)], ALL)                            # 15 hit

# stats: hp stamina maxStamina attackLow attackMid attackHigh defense hitChance critChance
stats = {
    27: (300, 50, 100, 20, 30, 45, 40, 90, 10),
}

# map: layer 3 holds the cell kinds, layer 1 draws them, layer 0 holds markers
kinds = bytearray(W * H)
marks = bytearray(W * H)


def fill(x1, y1, x2, y2, kind, layer=kinds):
    for y in range(y1, y2 + 1):
        for x in range(x1, x2 + 1):
            layer[y * W + x] = kind


fill(0, GROUND, W - 1, H - 1, 2)           # ground that can't be dropped through
fill(0, 3, 1, H - 1, 3)                    # wall at the left end
fill(W - 2, 3, W - 1, H - 1, 3)            # wall at the right end
fill(8, GROUND - 2, 11, GROUND - 2, 1)     # one-cell platform to drop through
fill(15, GROUND, 16, GROUND, 4)            # hazard strip

entities = []


def entity(kind, x, y=GROUND * TILE, anim=0, flags=0, neighbours=(), hit=(0, 0, 0, 0), clamp=(0, 0, 0, 0)):
    entities.append((kind, anim, flags, x, y, neighbours, hit, clamp))
    return len(entities) - 1


entity(27, 5 * TILE, hit=(-6, -28, 6, 0))

# write the level
level = struct.pack(">BBBB", 0, TILE, 6, 1 + len(IMAGES))
level += struct.pack(">HHB", W, H, 4) + bytes(marks) + bytes(kinds) + bytes(W * H) + bytes(kinds)
level += struct.pack(">B", 35)
level += b"".join(defs[t].pack() if t in defs else bytes(5) for t in range(35))
level += struct.pack(">B", len(stats)) + b"".join(struct.pack(">B9h", t, *s) for t, s in stats.items())
level += struct.pack(">H", len(entities))
for kind, anim, flags, x, y, neighbours, _, _ in entities:
    level += struct.pack(">HBBIBBHH16x", 30 + 2 * len(neighbours), kind, anim, flags, 0, 2 * len(neighbours), x, y)
    level += b"".join(struct.pack(">h", n) for n in neighbours)
level += b"".join(struct.pack(">4h", *e[6]) for e in entities)
level += b"".join(struct.pack(">4h", *e[7]) for e in entities)
level += struct.pack(">B", 0)  # encounters
level += struct.pack(">B", 0)  # sequences
with open(OUT + "level.bin", "wb") as f:
    f.write(level)

png(OUT + "0.png", TILE * len(TILE_COLOURS), TILE, lambda x, y: TILE_COLOURS[x // TILE])
for i, colour in enumerate(IMAGES):
    png(OUT + "%d.png" % (i + 1), 32, 32, lambda x, y: colour)
