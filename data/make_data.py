#!/usr/bin/env python3
"""Writes src/main/resources/data.bin and level.bin in the layout README.md gives.
The art is placeholder: plain coloured blocks."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def b(*v):
    return struct.pack(">%dB" % len(v), *[x & 0xFF for x in v])


def h(*v):
    return struct.pack(">%dH" % len(v), *[x & 0xFFFF for x in v])


# Decoder 0: run-length frames (0x80000), 4 bits of run over 4 bits of palette index.
RLE_PALETTE = [0x0000, 0xF33C, 0xFFFF, 0xFFE2, 0xFE33, 0xF888, 0xF3DD, 0xFF80,
               0xFCCC, 0xF118, 0xF2A2, 0x83DD]
RLE_FRAMES = [  # width, height, colour
    (14, 28, 1),   # 0 body
    (14, 16, 1),   # 1 crouched body
    (4, 4, 2),     # 2 eye
    (20, 8, 3),    # 3 spell
    (14, 28, 4),   # 4 hurt body
    (28, 12, 5),   # 5 defeated
    (8, 8, 7),     # 6 bomb
    (6, 6, 2),     # 7 spark
    (14, 28, 6),   # 8 jumping body
    (6, 6, 3),     # 9 debris
    (22, 34, 11),  # 10 shield
    (14, 28, 9),   # 11 walking / climbing body
    (6, 6, 8),     # 12 dust
]


def rle_sheet():
    data, lengths = b"", []
    for w, hgt, c in RLE_FRAMES:
        n, frame = w * hgt, b""
        while n:
            run = min(n, 16)
            frame += bytes([(run - 1) << 4 | c])
            n -= run
        data += frame
        lengths.append(len(frame))
    out = struct.pack(">i", 0x80000) + b(4) + struct.pack(">i", len(data))
    out += b(1, len(RLE_PALETTE)) + h(*RLE_PALETTE) + data
    out += h(len(RLE_FRAMES)) + bytes(v for w, hgt, c in RLE_FRAMES for v in (w, hgt))
    return out + bytes(lengths)


# Decoder 1: raw 16x16 frames (0x400), one palette index a byte.
RAW_PALETTE = [0x0000, 0xF2A2, 0xF161, 0xFE22, 0xF92C, 0xFA62, 0xF631, 0xF999,
               0xFF80, 0xFFE2, 0xFFFF, 0xF000, 0xF777]


def block(fill, border=None, rows=range(16), extra=()):
    px = [[0] * 16 for _ in range(16)]
    for y in rows:
        for x in range(16):
            edge = border is not None and (x in (0, 15) or y in (rows[0], 15))
            px[y][x] = border if edge else fill
    for x, y, c in extra:
        px[y][x] = c
    return px


RAW_FRAMES = [
    block(1, 2, extra=[(11, 4, 10), (12, 4, 10)]),                       # 0 enemy
    block(1, 2, extra=[(x, y, 3) for x in range(16) for y in range(4)]),   # 1 spiky: red top
    block(4, 11, extra=[(11, 4, 10)]),                                     # 2 unstompable
    block(5, 6),                                                           # 3 crate
    block(6, 11),                                                          # 4 breakable crate
    block(7, 12),                                                          # 5 platform
    block(8, 6),                                                           # 6 block
    block(6, 11),                                                          # 7 spent block
    block(9, 11),                                                          # 8 spring
    block(9, 11, range(8, 16)),                                            # 9 pressed spring
    [[2 if 5 <= x <= 10 else 0 for x in range(16)] for y in range(16)],    # 10 vine
    block(12, 11),                                                         # 11 stone
]


def raw_sheet():
    data = bytes(c for f in RAW_FRAMES for row in f for c in row)
    out = struct.pack(">i", 0x400) + b(16, 16) + h(len(RAW_FRAMES)) + struct.pack(">i", len(data))
    return out + b(1, len(RAW_PALETTE)) + h(*RAW_PALETTE) + data


def sprite(image, sizes, frames, boxes, groups, motion=()):
    """frames: (body box, attack box, parts [(decoder frame, transform, dx, dy)]);
    groups: {state: ([(frame, ticks)], flags)}, states without one show frame 0."""
    out = h(image, len(sizes)) + bytes(v for w, hgt in sizes for v in (0, 0, w, hgt))
    out += h(len(frames)) + bytes(v for body, attack, parts in frames for v in (body, attack))
    parts = [p for f in frames for p in f[2]]
    out += h(len(parts)) + b(*[v for p in parts for v in p]) + bytes(len(f[2]) for f in frames)
    out += h(len(frames)) + bytes(4 * len(frames))  # anchors
    out += h(len(boxes)) + b(*[v for box in boxes for v in box])
    count = max(groups) + 1
    out += h(count)
    for s in range(count):
        seq, flags = groups.get(s, ([(0, 8)], 0))
        out += bytes([len(seq)]) + h(*[f << 6 | t for f, t in seq]) + b(flags)
    out += b(len(motion)) + h(*[v for m in motion for v in m])
    return out


RLE_SIZES = [(w, hgt) for w, hgt, c in RLE_FRAMES]
RAW_SIZES = [(16, 16)] * len(RAW_FRAMES)
EYE = (2, 0, 1, -27)

PLAYER = sprite(0, RLE_SIZES, [
    (1, 0, [(0, 0, -7, -31), EYE]),                       # 0 stand
    (1, 0, [(0, 0, -7, -31), (2, 0, 1, -25)]),            # 1 stand, looking down
    (1, 0, [(11, 0, -7, -31), EYE]),                      # 2 walk
    (2, 0, [(1, 0, -7, -19), (2, 0, 1, -15)]),            # 3 crouch
    (1, 0, [(8, 0, -7, -31), EYE]),                       # 4 jump, fall
    (1, 3, [(0, 0, -7, -31), EYE, (3, 0, 8, -25)]),       # 5 cast
    (1, 0, [(4, 0, -7, -31), EYE]),                       # 6 hurt
    (4, 0, [(5, 0, -14, -15)]),                           # 7 defeated
    (1, 0, [(11, 0, -7, -31)]),                           # 8 climb
    (1, 5, [(0, 0, -7, -31), EYE, (6, 0, 6, -34)]),       # 9 throw
    (1, 0, [(10, 0, -11, -34), (0, 0, -7, -31), EYE]),    # 10 shield flight
    (1, 0, [(11, 0, -7, -32)]),                           # 11 climb, other foot
], [(0, 0, 0, 0), (-7, -28, 7, 0), (-7, -16, 7, 0), (4, -24, 44, -8), (-14, -12, 14, 0), (6, -30, 12, -24)], {
    1: ([(0, 10)], 0), 2: ([(0, 8), (1, 8)], 0), 3: ([(2, 4), (0, 4)], 0), 4: ([(2, 2), (0, 2)], 0),
    5: ([(3, 2)], 0), 6: ([(4, 4)], 0), 10: ([(3, 3)], 0), 11: ([(3, 2)], 0), 12: ([(4, 4)], 0),
    13: ([(2, 6)], 0), 14: ([(0, 3), (5, 6)], 0), 21: ([(6, 8)], 0), 22: ([(7, 12)], 0),
    23: ([(8, 4), (11, 4)], 0), 24: ([(8, 4), (11, 4)], 0), 25: ([(8, 8)], 0), 26: ([(9, 8)], 0),
    27: ([(2, 6), (0, 6)], 0), 29: ([(2, 10)], 0), 35: ([(5, 8)], 0), 41: ([(9, 8)], 0),
    43: ([(10, 8)], 0), 165: ([(0, 8)], 0),
}, [  # state, velX (facing right), velY, accelY
    (1, 0, 0, 0), (2, 0, 0, 0), (3, 0x200, 0, 0), (4, 0x400, 0, 0), (6, 0, 0, 0x200),
    (10, 0, 0, 0), (11, 0x100, 0, 0), (12, 0, 0, 0x200), (14, 0, 0, 0), (21, -0x200, 0, 0x200),
    (22, 0, -0x400, 0x200), (23, 0, 0x200, 0), (24, 0, -0x200, 0), (25, 0, 0, 0), (26, 0, 0, 0),
    (27, 0x100, 0, 0), (30, 0, 0, 0), (43, 0, 0, 0),
])


def simple(frames, boxes, groups):
    return sprite(1, RAW_SIZES, frames, boxes, groups)


BODY16 = (-8, -16, 8, 0)
SPRITES = [
    PLAYER,                                                                           # 0 player
    simple([(1, 1, [(0, 0, -8, -16)])], [(0, 0, 0, 0), BODY16], {0: ([(0, 10)], 0)}),  # 1 enemy
    simple([(1, 2, [(1, 0, -8, -16)])], [(0, 0, 0, 0), (-8, -12, 8, 0), BODY16], {0: ([(0, 10)], 0)}),  # 2 spiky
    simple([(1, 1, [(2, 0, -8, -16)])], [(0, 0, 0, 0), BODY16], {0: ([(0, 10)], 0)}),  # 3 type 12
    simple([(1, 0, [(3, 0, -16, -16), (3, 0, 0, -16)]), (1, 0, [(4, 0, -16, -16), (4, 0, 0, -16)])],
           [(0, 0, 0, 0), (-18, -16, 18, 0)], {0: ([(0, 10)], 0), 1: ([(1, 10)], 0)}),  # 4 crate
    simple([(1, 0, [(5, 0, -24, -16), (5, 0, -8, -16), (5, 0, 8, -16)])],
           [(0, 0, 0, 0), (-24, -16, 24, 0)], {0: ([(0, 10)], 0)}),                    # 5 platform
    simple([(1, 0, [(6, 0, -8, -16)]), (1, 0, [(7, 0, -8, -16)]), (1, 0, [(6, 0, -8, -19)])],
           [(0, 0, 0, 0), BODY16], {0: ([(0, 10)], 0), 10: ([(2, 3), (0, 10)], 0), 11: ([(1, 10)], 0)}),  # 6 block
    simple([(1, 0, [(8, 0, -8, -16)]), (1, 0, [(9, 0, -8, -16)])], [(0, 0, 0, 0), BODY16],
           {0: ([(0, 10)], 0), 1: ([(1, 4), (0, 60)], 0), 2: ([(1, 4), (0, 60)], 0)}),  # 7 springs
    simple([(0, 0, [(10, 0, -8, -16 * k) for k in range(1, 7)])], [(0, 0, 0, 0)],
           {1: ([(0, 10)], 0)}),                                                       # 8 vine
    simple([(1, 0, [(11, 0, -8, -16), (11, 0, -8, -32)])], [(0, 0, 0, 0), (-8, -32, 8, 0)],
           {0: ([(0, 10)], 0)}),                                                       # 9 stone
    sprite(0, RLE_SIZES, [(0, 0, [(9, 0, -6, -3), (9, 0, 2, -8)]), (0, 0, [(7, 0, -3, -3)]),
                          (0, 0, [(7, 0, -3, -3), (7, 0, 3, -9), (7, 0, -9, -9)]), (0, 0, [(12, 0, -3, -6)])],
           [(0, 0, 0, 0)], {4: ([(0, 12)], 0), 18: ([(1, 2), (2, 2)], 0), 19: ([(3, 6)], 0)},
           [(4, 0, -0x100, 0)]),                                                       # 10 effects
    sprite(0, RLE_SIZES, [(0, 0, [(6, 0, -4, -4)])], [(0, 0, 0, 0)], {1: ([(0, 40)], 0)}),  # 11 bomb
]
TYPES = [0] * 44
for t, s in {1: 1, 2: 2, 12: 3, 36: 4, 35: 5, 37: 6, 38: 7, 39: 7, 3: 8, 9: 9, 16: 9, 40: 9,
             41: 9, 42: 9, 43: 10, 25: 11}.items():
    TYPES[t] = s

# The level: 100 x 16 tiles. '#' solid, '^' spikes, 'x' deadly, '~' quicksand, '=' ice.
W, H = 100, 16
rows = [[0] * W for _ in range(H)]


def fill(c0, c1, r0, r1, kind):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            rows[r][c] = kind


fill(0, W - 1, 13, 15, 1)       # ground
fill(0, 0, 0, 15, 1)            # walls
fill(W - 1, W - 1, 0, 15, 1)
fill(64, 65, 13, 13, 2)         # spikes
fill(68, 70, 13, 13, 4)         # quicksand
fill(73, 77, 13, 13, 5)         # ice
fill(80, 84, 9, 11, 1)          # low ceiling: a 16 pixel passage under it
fill(88, 90, 11, 12, 1)         # ledge, 32 pixels high
fill(93, 94, 13, 14, 3)         # deadly pit

SHAPES = [(556, 64, 564, 160)]  # the vine
ENTITIES = [  # type, mode, state, x, y, counter, shape, vars
    (37, 0, 0, 104, 150, 3, -1, {}),
    (36, 0, 0, 190, 208, 1, -1, {}),
    (36, 1, 1, 330, 208, 1, -1, {}),
    (35, 0, 0, 420, 176, 1, -1, {}),
    (16, 0, 0, 480, 208, 1, -1, {}),
    (3, 0, 1, 560, 160, 1, 0, {0x4007: 92}),
    (1, 0, 0, 660, 208, 3, -1, {}),
    (2, 0, 0, 740, 208, 3, -1, {}),
    (12, 0, 0, 820, 208, 3, -1, {}),
    (38, 0, 0, 900, 176, 1, -1, {}),
    (39, 0, 0, 960, 176, 1, -1, {}),
]


def level():
    out = h(W, H) + bytes(v for r in rows for v in r) + h(40, 208) + b(3, 3, 1)
    out += b(len(SHAPES)) + h(*[v for s in SHAPES for v in s]) + b(len(ENTITIES))
    for t, m, s, x, y, c, shape, var in ENTITIES:
        out += b(t, m, s) + h(x, y) + b(c, shape, len(var)) + h(*[v for kv in var.items() for v in kv])
    return out


with open(os.path.join(OUT, "data.bin"), "wb") as f:
    f.write(b(2) + rle_sheet() + raw_sheet() + b(len(SPRITES)) + b"".join(SPRITES) + b(len(TYPES)) + bytes(TYPES))
with open(os.path.join(OUT, "level.bin"), "wb") as f:
    f.write(level())
