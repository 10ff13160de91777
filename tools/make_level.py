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
HURT = hero.frame(0, (-8, -24, 8, 0))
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


def fight_frames(d, w=8, h=24, reach=22):
    """Frames of a fighting actor: stand, walk, strike left and right, hurt, down."""
    return dict(
        stand=d.frame(0, (-w, -h, w, 0)),
        walk=d.frame(0, (-w - 1, -h + 2, w + 1, 0)),
        left=d.frame(1, (-reach, -h, w, 0), (-reach, -h + 2, -4, -6), (-w, -h, w, 0)),
        right=d.frame(1, (-w, -h, reach, 0), (4, -h + 2, reach, -6), (-w, -h, w, 0)),
        hurt=d.frame(1, (-w, -h + 4, w, 0)),
        down=d.frame(0, (-w - 4, -6, w + 4, 0), struck=(0, 0, 0, 0)))


def two_sided(d, f, count=10, walk=3, strike="left", strike_r="right"):
    """States 0..9 of melee and ranged: idle, walk, attack, death, hit; even left, odd right."""
    for state in range(count):
        side = state % 2
        if state < 2:
            d.state([(f["stand"], 6)], 1)
        elif state < 4:
            d.state([(f["walk"], 4), (f["stand"], 4)], 1, vx=(walk if side else -walk))
        elif state < 6:
            d.state([(f["stand"], 4), (f[strike_r if side else strike], 2)], 1)
        elif state < 8:
            d.state([(f["down"], 8)], 1)
        else:
            d.state([(f["hurt"], 4)], 1)


# melee (4): walks left or right, strikes within 40; its moves are stopped by other actors' boxes
melee = defs[4] = Def(2 | 4 | 8, [FOE, FOE_ACT])
two_sided(melee, fight_frames(melee))

# ranged (6): shoots a long strike within 60
ranged = defs[6] = Def(4 | 8, [FOE, FOE_ACT])
frames = fight_frames(ranged)
frames["shot_l"] = ranged.frame(1, (-64, -20, 8, -12), (-64, -20, -8, -12), (-8, -24, 8, 0))
frames["shot_r"] = ranged.frame(1, (-8, -20, 64, -12), (8, -20, 64, -12), (-8, -24, 8, 0))
two_sided(ranged, frames, walk=2, strike="shot_l", strike_r="shot_r")

# homing follower (5): flies at the hero; contact hurts; struck or lost, it bursts
follower = defs[5] = Def(4 | 8, [FOE])
BODY = follower.frame(0, (-6, -12, 6, 0), (-6, -12, 6, 0))
BURST = follower.frame(0, (-10, -4, 10, 4), struck=(0, 0, 0, 0))
for steps in ([(BODY, 4)], [(BODY, 40)], [(BURST, 4)], [(BURST, 6)]):
    follower.state(steps)
    follower.state(steps)

# fighter (11): teleports beside the hero, approaches, strikes, strikes back while alert
fighter = defs[11] = Def(4 | 8, [FOE, FOE_ACT])
f = fight_frames(fighter, 9, 30, 26)
for state in range(21):
    side = state % 2
    if state < 2 or state in (18, 19):
        fighter.state([(f["stand"], 4)], 1)
    elif state < 4 or state in (14, 15):
        fighter.state([(f["stand"], 8), (f["right" if side else "left"], 2)], 1)
    elif state < 6:
        fighter.state([(f["walk"], 3)], 1)
    elif state in (12, 13):
        fighter.state([(f["walk"], 3), (f["stand"], 3)], 1, vx=(3 if side else -3))
    elif state in (16, 17):
        fighter.state([(f["hurt"], 4)], 1)
    elif state == 20:
        fighter.state([(f["down"], 8)], 1)
    else:
        fighter.state([])

# skirmish (16): a hit knocks it down, which wakes its neighbour 1
skirmish = defs[16] = Def(4 | 8, [FOE, FOE_ACT])
f = fight_frames(skirmish, 7, 20)
skirmish.state([(f["stand"], 6)])
skirmish.state([(f["hurt"], 4)], 1, vx=-2)
skirmish.state([(f["hurt"], 4)], 1, vx=2)
skirmish.state([(f["down"], 6)], 1)
skirmish.state([(f["down"], 6)], 1)

# ambush (19): hidden (state 4) until the hero comes within 30, then strikes upward
ambush = defs[19] = Def(4, [FOE_ACT])
RISE = ambush.frame(0, (-8, -8, 8, 0))
SPIKE = ambush.frame(0, (-8, -28, 8, 0), (-8, -28, 8, 0))
for steps in ([], [(RISE, 2)], [(SPIKE, 6)], [], []):
    ambush.state(steps)

# defender (24): two hits: the first cracks it (0/1 to 2/3), the second fells it and wakes neighbour 1
defender = defs[24] = Def(4 | 8, [FOE, FOE_ACT])
f = fight_frames(defender, 10, 32)
for steps in ([(f["stand"], 6)],) * 2 + ([(f["hurt"], 6)],) * 2 + ([(f["hurt"], 4)],) * 4 + ([(f["down"], 6)],) * 4:
    defender.state(steps)

# hazard (28): spikes that strike the enemies that walk into them
spikes = defs[28] = Def(0, [FOE_ACT])
spikes.state([(spikes.frame(0, (-8, -6, 8, 0), (-8, -6, 8, 0), (0, 0, 0, 0)), 10)])

# boss: special (13) summons the scripted entrances (3) and waits for their end
boss = defs[13] = Def(4 | 8, [FOE, FOE_ACT])
STAND = boss.frame(0, (-12, -40, 12, 0))
CALL = boss.frame(1, (-12, -44, 12, 0), struck=(-12, -40, 12, 0))
SMASH = boss.frame(1, (-30, -40, 30, 0), (-30, -30, 30, -4), (-12, -40, 12, 0))
HURT = boss.frame(1, (-12, -36, 12, 0))
for steps in ([(STAND, 4)], [(STAND, 6)], [(CALL, 6)], [(STAND, 4), (SMASH, 2)], [(HURT, 4)], [(CALL, 10)]):
    boss.state(steps)
rock = defs[3] = Def(4, [DARK])
rock.state([(rock.frame(0, (-8, -16, 8, 0), (-8, -16, 8, 0), (0, 0, 0, 0)), 40)], 4 | 8)
rock.state([(rock.frame(0, (-10, -8, 10, 0), struck=(0, 0, 0, 0)), 6)], 4 | 8)

# the event actors
def plain(kind, slot, box, *steps_of_states):
    """A def whose states each show one frame of the box for the given ticks (0: no animation)."""
    d = defs[kind] = Def(0, [slot])
    frame = d.frame(0, box, struck=(0, 0, 0, 0))
    for ticks in steps_of_states:
        d.state([(frame, ticks)] if ticks else [])
    return d


plain(2, DARK, (0, 0, 0, 0), 0, 0, 0, 0, 0)                  # trigger: invisible, state = kind
plain(0, DARK, (0, 0, 0, 0), 0)                              # sequence owner
plain(1, DARK, (0, 0, 0, 0), 0)                              # encounter owner
plain(10, LIGHT, (-4, -8, 4, 0), 10)                         # companion
plain(22, FRIEND, (-6, -26, 6, 0), 6, 4)                     # idle wander
plain(23, FRIEND, (-7, -30, 7, 0), 10, 10)                   # chase
plain(26, LIGHT, (-6, -12, 6, 0), 1, 20, 20, 20, 20, 20, 6)  # random action
plain(29, DARK, (-16, -24, 16, 0), 10)                       # push box
plain(30, DARK, (0, 0, 0, 0), 0)                             # clamp box
lamp = defs[20] = Def(0, [LIGHT, DARK])                      # reaction: a lamp, off 2 -> on 3
ON, OFF = lamp.frame(0, (-5, -40, 5, -28)), lamp.frame(1, (-5, -40, 5, -28))
for steps in ([(ON, 4)], [(OFF, 4)], [(OFF, 2)], [(ON, 10)]):
    lamp.state(steps)
gate = defs[15] = Def(0, [DARK])                             # action: a gate that slides away
BLOCK = gate.frame(0, (-8, -48, 8, 0), struck=(0, 0, 0, 0))
gate.state([(BLOCK, 4)], 1)
gate.state([(BLOCK, 8)], 1, vx=4)
gate.state([(gate.frame(0, (-8, -12, 8, 0)), 4)], 1)

# stats: hp stamina maxStamina attackLow attackMid attackHigh defense hitChance critChance
stats = {
    27: (300, 50, 100, 20, 30, 45, 40, 90, 10),
    3: (1, 0, 0, 8, 0, 0, 0, 90, 0),
    4: (100, 0, 0, 20, 0, 0, 10, 90, 10),
    5: (1, 0, 0, 25, 0, 0, 0, 90, 0),
    6: (80, 0, 0, 10, 0, 0, 10, 90, 10),
    9: (80, 0, 0, 10, 0, 0, 10, 90, 10),
    11: (200, 0, 0, 14, 0, 0, 20, 80, 10),
    12: (200, 0, 0, 14, 0, 0, 20, 80, 10),
    13: (300, 0, 0, 15, 0, 0, 20, 80, 5),
    19: (1, 0, 0, 8, 0, 0, 0, 90, 0),
    28: (1, 0, 0, 5, 0, 0, 0, 90, 0),
    34: (80, 0, 0, 10, 0, 0, 10, 90, 10),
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


HERO_ID = entity(27, 5 * TILE, hit=(-6, -28, 6, 0))

# the fights, met left to right: each defeat wakes the next (0x18: asleep and hidden until then)
ASLEEP = 0x18
melee_id = entity(4, 26 * TILE, neighbours=[-1] * 4, clamp=(-48, -32, 48, 32))
entity(28, 29 * TILE + 6)
ranged_id = entity(6, 42 * TILE, flags=ASLEEP, neighbours=[-1] * 4)
follower_id = entity(5, 50 * TILE, 40, flags=ASLEEP, neighbours=[-1] * 4)
fighter_id = entity(11, 58 * TILE, flags=ASLEEP, neighbours=[-1] * 4)
skirmish_id = entity(16, 66 * TILE, flags=ASLEEP, neighbours=[-1] * 2)
ambush_id = entity(19, 72 * TILE, anim=4)
fill(71, GROUND - 1, 73, GROUND - 1, 5, marks)
defender_id = entity(24, 82 * TILE, flags=ASLEEP, neighbours=[-1] * 2)
boss_id = entity(13, 94 * TILE, flags=ASLEEP, neighbours=[-1] * 4)
rock_id = entity(3, 94 * TILE, flags=0x10)
for a, b in ((melee_id, ranged_id), (ranged_id, follower_id), (follower_id, fighter_id), (fighter_id, skirmish_id)):
    entities[a][5][3] = b
entities[skirmish_id][5][1] = defender_id
entities[defender_id][5][1] = boss_id

# the events, after the fights; green marks show where a trigger waits
TOUCH = (-12, -32, 12, 0)


def trigger(kind, cell, neighbours, flags=0):
    fill(cell, GROUND - 1, cell, GROUND - 1, 5, marks)
    return entity(2, cell * TILE + TILE // 2, anim=kind, flags=flags, neighbours=neighbours, hit=TOUCH)


random_id = entity(26, 0, flags=ASLEEP, neighbours=[-1, -1], hit=(-6, -12, 6, 0))
entities[boss_id][5][3] = random_id
lamp_id = entity(20, 108 * TILE, anim=2, flags=8)
trigger(0, 106, [-1, lamp_id], flags=0x20)             # touch, re-armed: toggles the lamp
companion_id = entity(10, 112 * TILE, 100, flags=ASLEEP)
sequence_id = entity(0, 114 * TILE, flags=8, neighbours=[companion_id])
trigger(1, 114, [-1, sequence_id])                      # touch and 5: the dialog
npc_a = entity(22, 128 * TILE)
npc_b = entity(22, 140 * TILE, flags=0x10)
gate_id = entity(15, 136 * TILE, flags=8)
relay_id = trigger(2, 132, [-1, gate_id], flags=8)     # relay: opens the gate once
encounter_id = entity(1, 130 * TILE, flags=8, neighbours=[npc_a, relay_id])
trigger(4, 124, [-1, encounter_id])                     # touch and #: the encounter
trigger(3, 138, [gate_id, lamp_id, -1, 4])              # watch: the gate hidden (bit 4)
entity(29, 146 * TILE, hit=(-16, -24, 16, 8))                  # push box: jump over it
npc_c = entity(22, 160 * TILE, flags=ASLEEP)
entity(23, 156 * TILE, neighbours=[-1, npc_c], hit=(-7, -30, 7, 0))  # chase: 5 beside it
entity(30, 190 * TILE, hit=(-64, -64, 64, 0))                  # clamp box: the end pen
fill(186, GROUND - 1, 186, GROUND - 1, 5, marks)
fill(194, GROUND - 1, 194, GROUND - 1, 5, marks)

# encounter: (steps, [(id, [(time, animation, x, y, modes 1 mirror 2 hidden)])])
ground = GROUND * TILE
encounters = [(40, [
    (encounter_id, [(0, 0, 130 * TILE, ground, 0)]),
    (npc_a, [(0, 0, 128 * TILE, ground, 0), (20, 1, 136 * TILE, ground, 0), (39, 0, 134 * TILE, ground, 1)]),
    (npc_b, [(10, 0, 144 * TILE, ground, 1), (39, 1, 138 * TILE, ground, 1)]),
])]
sequences = [(sequence_id, [b"Hello, traveller.", b"Take this light along.", b"It will follow you now."])]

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
level += struct.pack(">B", len(encounters))
for steps, members in encounters:
    level += struct.pack(">HB", steps, len(members))
    for actor, keys in members:
        level += struct.pack(">HB", actor, len(keys)) + b"".join(struct.pack(">HHBhhB", t, a, 0, x, y, m) for t, a, x, y, m in keys)
level += struct.pack(">B", len(sequences))
for owner, lines in sequences:
    level += struct.pack(">HB", owner, len(lines)) + b"".join(struct.pack(">B", len(t)) + t for t in lines)
with open(OUT + "level.bin", "wb") as f:
    f.write(level)

png(OUT + "0.png", TILE * len(TILE_COLOURS), TILE, lambda x, y: TILE_COLOURS[x // TILE])
for i, colour in enumerate(IMAGES):
    png(OUT + "%d.png" % (i + 1), 80, 48, lambda x, y: colour)
