#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the paks (a big-endian short count, an int
length per entry, then the entries), single-colour placeholder PNG images and a silent music track.
Run from anywhere: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def pak(name, entries):
    entries = [e.encode("utf-8") if isinstance(e, str) else e for e in entries]
    data = struct.pack(">h", len(entries)) + b"".join(struct.pack(">i", len(e)) for e in entries) + b"".join(entries)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# the title: 0 overlay strip, 1 blinking prompt, 2 header
pak("cover.pak", [png(240, 10, (200, 40, 40)), png(100, 12, (255, 255, 255)), png(200, 100, (40, 120, 200))])

PURCHASE = [
    "Stage locked|Buy the next stage to play on.",
    "Game over|Buy a revive to get three lives back and play on.",
    "Purchase",
    "Confirm the purchase?",
]
MENU = ["New game", "Continue", "Credits"]
# the results form (MenuForm): titles 0-6, then commands, labels and the submission's pieces
RESULTS = [
    "Results", "Submit score", "Sent", "Not sent", "All stages", "Notice", "Thanks",
    "Submit", "Continue", "Stage clear!", "Score: ", "Best: ", "Total: ", "Rating: ",
    "Number", "Send", "Back", "Your score was sent.", "See the rankings ", "on the game's page.",
    "", "http://localhost:8765/ranking", "Open", "Back", "The score could not be sent.", "Retry", "Close",
    "Stage ", "1", "2", "3", "4", "5", "6", "7", "8", ": ",
    "RANK ", "G", " END", "http://localhost:8765/score", "Thank you for playing.",
]
CREDITS = "`cffff00CREDITS||`cffffffGame design|The team||Programming|The team||Art|The team||Thanks for playing!"
pak("s.pak", ["\n".join(PURCHASE), "\n".join(MENU), "\n".join(RESULTS), CREDITS])

# THE WORLD ------------------------------------------------------------------------------------------
# /gameconfig: the tile attributes (a box and four attribute bytes each), config.pak's section table and
# the image count of each bank. A box packs left << 24 | top << 16 | width << 8 | height.
def box(left, top, width, height):
    return struct.pack(">I", (left & 0xFF) << 24 | (top & 0xFF) << 16 | width << 8 | height)


TILE = 16
# tile attributes: 0 empty, 1 solid, 2 solid from above only, 3 slope rising to the right, 4 slope falling
TILE_ATTRIBUTES = [(0, 0), (0, 1), (0, 2), (0, 0x04), (0, 0x08)]
# bank 0: the tiles' images; bank 1: the sprites' images
TILE_COLOURS = [(110, 170, 230), (120, 80, 40), (150, 150, 150), (60, 160, 60), (60, 140, 60)]
SPRITE_IMAGES = [(16, 24, (230, 40, 40))]
BANKS = [[png(TILE, TILE, c) for c in TILE_COLOURS], [png(w, h, c) for w, h, c in SPRITE_IMAGES]]


def sprite_type(images, frames, sequences, boxes, mask=0, flags=0, kind=0, extra=0, rect=0, params=0):
    """A sprite type as Sprite.create reads it. images: (bank, start, count) ranges; frames: (box set,
    [(image, x, y, flip)]); sequences: lists of frames; boxes: sets of (left, top, width, height, attributes)."""
    out = bytes([sum(r[2] for r in images)]) + b"".join(bytes(r) for r in images)
    out += bytes([len(frames)])
    for slot, tiles in frames:
        out += bytes([slot, len(tiles)]) + b"".join(struct.pack(">Bbbb", *t) for t in tiles)
    out += bytes([len(sequences)]) + b"".join(bytes([len(q)] + q) for q in sequences)
    out += bytes([len(boxes)])
    for group in boxes:
        out += bytes([len(group)]) + b"".join(box(l, t, w, h) + struct.pack("<I", a) for l, t, w, h, a in group)
    return out + bytes([mask, flags, kind, extra, rect, params])


# the sprite types, by type number
SPRITE_TYPES = [
    # 0 the player: 16 x 24, standing on its origin
    sprite_type([(1, 0, 1)], [(0, [(0, -8, -24, 0)])], [[0]], [[(-6, -22, 12, 22, 0xFF)]], mask=1 << 2, kind=1,
                extra=4, rect=8, params=8),
]


def stage(width, height, ground, blocks, objects, layout=0):
    """A map segment as TileMap.loadSegment reads it: cells of TILE pixels, ground from row `ground` down,
    blocks: (column, top row, bottom row, tile) columns of a tile; objects: (type, column, row, mirror, param)."""
    cells = [[0] * width for _ in range(height)]
    for x in range(width):
        for y in range(ground, height):
            cells[y][x] = 1
    for x, top, bottom, tile in blocks:
        for y in range(top, bottom + 1):
            cells[y][x] = tile
    body = b"".join(struct.pack(">H", cells[y][x]) for y in range(height - 1, -1, -1) for x in range(width - 1, -1, -1))
    types = sorted({o[0] for o in objects} | {0})
    sprites = struct.pack(">i", 1 << 28 | len(objects))
    if objects:
        sprites += struct.pack(">h", len(objects)) + b"".join(
            bytes([o[0] | o[3] << 6, 1, o[1], o[2], o[4] & 0xFF]) for o in objects)
    else:
        sprites += struct.pack(">h", 0)
    header_size = 21
    offset_sprite = header_size + len(body)
    offset_draw = offset_sprite + len(sprites)
    head = bytes(4) + struct.pack(">hhh", offset_sprite, offset_draw, offset_draw) + bytes([0, layout, 0xFF, 0, 0, 0, 0])
    head += struct.pack(">HH", width | TILE << 9, height | TILE << 9)
    return head + body + sprites + bytes([len(types)] + types)


# a layout: tile images as (bank, start, count) ranges, then each tile's attribute number
def layout():
    return struct.pack(">h", len(TILE_COLOURS)) + bytes([0, 0, len(TILE_COLOURS)]) + bytes(range(len(TILE_COLOURS)))


# each stage: a wall two cells high, a block overhead, a slope up onto a step
STAGES = [stage(40, 15, 12, [(20, 10, 11, 1), (12, 8, 8, 1), (27, 11, 11, 3), (28, 11, 11, 1)], [(0, 2, 11, 0, 0)])
          for _ in range(8)]
SELECT = stage(15, 20, 18, [], [])
SEGMENTS = STAGES + [SELECT]
LAYOUTS = [layout()]
SPRITE_SETS = []
config = SEGMENTS + LAYOUTS + SPRITE_SETS + SPRITE_TYPES
pak("config.pak", config)
sections = [0, len(SEGMENTS), len(SEGMENTS) + len(LAYOUTS), len(SEGMENTS) + len(LAYOUTS) + len(SPRITE_SETS)]
with open(os.path.join(OUT, "gameconfig"), "wb") as f:
    f.write(bytes([len(TILE_ATTRIBUTES)]) + b"".join(box(0, 0, TILE, TILE) + struct.pack("<I", a) for t, a in TILE_ATTRIBUTES)
            + bytes([len(sections)] + sections) + bytes([len(BANKS)] + [len(b) for b in BANKS]))
for i, bank in enumerate(BANKS):
    pak("img%d.pak" % i, bank)

# a silent track: one MIDI track that only waits and ends
with open(os.path.join(OUT, "30.mid"), "wb") as f:
    track = b"\x87\x40\xff\x2f\x00"
    f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)
