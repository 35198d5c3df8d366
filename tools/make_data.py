#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the paks (a big-endian short count, an int
length per entry, then the entries), single-colour placeholder PNG images and a silent music track.
Run from anywhere: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, rgb, mask=None):
    """A PNG of one colour; with a mask (rows of booleans) the pixels where it is false are clear."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    if mask is None:
        raw, colour = (b"\0" + bytes(rgb) * width) * height, 2
    else:
        raw = b"".join(b"\0" + b"".join(bytes(rgb) + (b"\xff" if on else b"\0") for on in row) for row in mask)
        colour = 6
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, colour, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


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
# tile attribute numbers (what GameScreen.getW1Col and TileMap read): 0 empty, 1 solid, 2 solid from above
# only, 3 slope rising to the right, 4 slope falling, 5-8 unused, 9 a climbable vine (not solid: the player
# hangs on it when he walks into a wall while the vine is at his head's height, GameScreen.getW1Col bit 25)
TILE_ATTRIBUTES = [(0, 0), (0, 1), (0, 2), (0, 0x04), (0, 0x08), (0, 0), (0, 0), (0, 0), (0, 0), (0, 0)]
# the tile images of bank 0 and the attribute number of each: sky, ground, ledge, two slopes, vine
TILE_COLOURS = [(110, 170, 230), (120, 80, 40), (150, 150, 150), (60, 160, 60), (60, 140, 60), (200, 220, 60)]
TILE_KINDS = [0, 1, 2, 3, 4, 9]
SKY, GROUND, LEDGE, SLOPE, VINE = 0, 1, 2, 3, 5

# bank 1: the sprites' images, each (width, height, colour) once
SPRITE_IMAGES = []


def image(width, height, rgb):
    key = (width, height, tuple(rgb))
    if key not in SPRITE_IMAGES:
        SPRITE_IMAGES.append(key)
    return SPRITE_IMAGES.index(key)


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


def make_type(frames, sequences, boxes, kind, layer=0, mask=0xFE, extra=4, rect=8, params=8):
    """A sprite type from frames of bank 1 images: frames are (box set, [(image, x, y)]), the first tile
    drawn on top. layer: the sprite list it goes to (Sprite.flagsHigh); mask: the transforms 1-7 it is
    built for (0xFE: all, for sprites that turn)."""
    used = sorted({t[0] for _, tiles in frames for t in tiles})
    local = {g: i for i, g in enumerate(used)}
    ranges = [(1, g, 1) for g in used]
    frames = [(slot, [(local[g], x, y, 0) for g, x, y in tiles]) for slot, tiles in frames]
    return sprite_type(ranges, frames, sequences, boxes, mask=mask, flags=layer << 4, kind=kind, extra=extra,
                       rect=rect, params=params)


def plain_type(kind, size, rgb, layer=0, sequences=4, length=4, attributes=0):
    """One square image, `sequences` sequences of `length` frames, boxes 0-5 all the square."""
    half = size // 2
    body = (-half, -half, size, size, attributes)
    return make_type([(0, [(image(size, size, rgb), -half, -half)])], [[0] * length for _ in range(sequences)],
                     [[body] * 6], kind, layer)


TYPES = {}

# 1 the player (kind 1, list 3): 16 px wide 22 high standing on its origin. GameScreen.applyStateTable sets
# sequences 0-27; while it shoots frame 1 shows the muzzle flash. Colours by sequence (i % 7): 0 stand red,
# 5 walk orange, 2 jump, ... Boxes: 0 the body (collides with tiles and slopes), 1 its middle (where a
# shield sits and sparkles aim), 2 the muzzle (where shots start).
PLAYER_COLOURS = [(230, 40, 40), (230, 120, 200), (240, 150, 30), (150, 60, 200), (40, 200, 200), (240, 130, 30),
                  (255, 255, 255)]
flash = image(4, 4, (255, 255, 0))
player_frames = []
for c in PLAYER_COLOURS:
    body = image(12, 22, c)
    player_frames += [(0, [(body, -6, -22)]), (0, [(flash, 6, -17), (body, -6, -22)])]
TYPES[1] = make_type(player_frames, [[2 * (i % 7), 2 * (i % 7) + 1] for i in range(28)],
                     [[(-6, -22, 12, 22, 0xFF), (-4, -15, 8, 8, 0), (6, -15, 2, 2, 0)]], kind=1, layer=3)
# 2 drawn over the player (kind 2, follows him): a cap, sequences 0-8 (stateTable's high halves)
cap = image(10, 4, (30, 30, 160))
TYPES[2] = make_type([(0, [(cap, -5, -26)])], [[0, 0] for _ in range(9)], [[(-5, -26, 10, 4, 0)]], kind=2, layer=3)

# 10, 17, 18, 22: the shots of items 3, 0 and 1, 2, 4 (GameScreen.spawnTable); 21 the shot upwards (key 5)
TYPES[10] = plain_type(10, 4, (255, 80, 80), layer=4, sequences=2)
TYPES[17] = plain_type(17, 4, (255, 255, 255), layer=4, sequences=2)
TYPES[21] = plain_type(21, 6, (255, 200, 0), layer=4, sequences=2)
TYPES[22] = plain_type(22, 6, (120, 255, 120), layer=4, sequences=2)
# 18 the sparkles (kind 18): two sequences of five frames, one per heading (GameScreen.setFacing);
# box 0 the body, box 1 its tail where its trail starts
spark = [image(6, 6, (255, 240, 120)), image(6, 6, (255, 220, 80)), image(6, 6, (255, 200, 40)),
         image(6, 6, (255, 180, 0)), image(6, 6, (255, 160, 0))]
TYPES[18] = make_type([(0, [(s, -3, -3)]) for s in spark], [list(range(5)), list(range(5))],
                      [[(-3, -3, 6, 6, 0), (0, 0, 1, 1, 0)]], kind=18, layer=5)
# 26 the shield after a revive (kind 26): four frames
TYPES[26] = make_type([(0, [(image(28, 28, c), -14, -14)]) for c in [(120, 200, 255), (160, 220, 255)]],
                      [[0, 0, 1, 1]], [[(-14, -14, 28, 28, 0)]], kind=26, layer=4)
# 27 a talk trigger (kind 27, not drawn): touching it starts talk script `param` (GameScreen.updateByType)
TYPES[27] = make_type([(0, [(image(4, 4, (0, 0, 0)), -2, -4)])], [[0], [0], [0]],
                      [[(-8, -32, 16, 32, 0)] * 4], kind=27, layer=0)

# 31 the HUD (not in a list, drawn at 0, 0). Sequence 0 the bar: box 0 the gauge, 1 lives, 2 score, 3 the item,
# 4 and 5 where a touch picks the previous / next item. Sequences 1 and 2 the talk panel at the screen's
# bottom, the speaker on the left / right: box 0 the text, box 1 the portrait.
hud_bar, gauge_back = image(127, 20, (20, 20, 70)), image(40, 8, (70, 0, 0))
panel, face_left, face_right = image(240, 64, (30, 30, 90)), image(36, 54, (230, 40, 40)), image(36, 54, (40, 160, 230))
TYPES[31] = make_type(
    [(0, [(gauge_back, 4, 6), (hud_bar, 0, 0)]),
     (1, [(face_left, 2, -60), (panel, 0, -64)]),
     (2, [(face_right, 82, -60), (panel, -120, -64)])],
    [[0], [1], [2]],
    [[(4, 6, 40, 8, 0), (48, 2, 14, 16, 0), (64, 2, 34, 16, 0), (106, 2, 14, 16, 0), (98, 0, 8, 20, 0), (120, 0, 7, 20, 0)],
     [(44, -60, 190, 52, 0), (0, -62, 40, 58, 0)],
     [(-116, -60, 190, 52, 0), (120, -62, 40, 58, 0)]],
    kind=31, mask=0)

# 32 the effects (kind 32, list 9): sequences 0-2 falling bits, 3-8 puffs that end with their sequence
EFFECT_COLOURS = [(255, 255, 255), (255, 220, 0), (255, 120, 0), (255, 255, 180), (200, 200, 200), (180, 160, 120),
                  (150, 200, 255), (255, 240, 120), (255, 255, 255)]
effect_frames, effect_sequences = [], []
for s, c in enumerate(EFFECT_COLOURS):
    sizes = [3, 3] if s < 3 else [4, 6, 8, 10]
    effect_sequences.append(list(range(len(effect_frames), len(effect_frames) + len(sizes))))
    effect_frames += [(0, [(image(n, n, c), -(n // 2), -(n // 2))]) for n in sizes]
TYPES[32] = make_type(effect_frames, effect_sequences, [[(-2, -2, 4, 4, 0)]], kind=32, layer=9)

# 33 the stage select's panel (kind 33: shakes when a sparkle reaches it). Sequence 0 the stages bought,
# 1 the locked ones, frame n stage n (a white mark moves along). Box 0 the panel (OK), 1 PREV, 2 NEXT.
mark, prev_arrow, next_arrow = image(10, 10, (255, 255, 255)), image(20, 36, (240, 200, 0)), image(20, 36, (240, 200, 0))
bought, locked = image(100, 70, (40, 170, 60)), image(100, 70, (110, 110, 110))
TYPES[33] = make_type(
    [(0, [(mark, -46 + 12 * n, 16), (prev_arrow, -105, -18), (next_arrow, 85, -18), (p, -50, -35)])
     for p in (bought, locked) for n in range(8)],
    [list(range(8)), list(range(8, 16))],
    [[(-50, -35, 100, 70, 0), (-105, -18, 20, 36, 0), (85, -18, 20, 36, 0)]], kind=33, mask=0)

# 34: sequence 0 the item shown in the HUD, frame (level - 1) * 5 + item for levels 1 and 2; sequence 1 the
# purchase panel; sequence 2 the purchase's countdown (120 frames, then it is refused)
ITEM_COLOURS = [(255, 255, 255), (255, 120, 200), (255, 220, 80), (255, 80, 80), (120, 255, 120)]
item_frames = [(0, [(image(n, n, c), -(n // 2), -(n // 2))]) for n in (8, 12) for c in ITEM_COLOURS]
bars = [(0, [(image(w, 6, (255, 200, 0)), -(w // 2), -3)]) for w in (100, 75, 50, 25)]
TYPES[34] = make_type(item_frames + [(0, [(image(160, 60, (60, 30, 90)), -80, -30)])] + bars,
                      [list(range(10)), [10], [11 + i // 30 for i in range(120)]],
                      [[(-8, -8, 16, 16, 0)]], kind=34, mask=0)

# every other type number: a small grey square
SPRITE_TYPES = [TYPES[t] if t in TYPES else plain_type(t, 8, (128, 128, 128)) for t in range(35)]
BANKS = [[png(TILE, TILE, c) for c in TILE_COLOURS], [png(w, h, c) for w, h, c in SPRITE_IMAGES]]
assert len(SPRITE_IMAGES) < 256


def stage(width, height, ground, blocks, objects, types, layout=0):
    """A map segment as TileMap.loadSegment reads it: cells of TILE pixels, ground from row `ground` down,
    blocks: (column, top row, bottom row, tile) columns of a tile; objects: (type, column, row, mirror, param);
    types: the sprite types it loads."""
    cells = [[SKY] * width for _ in range(height)]
    for x in range(width):
        for y in range(ground, height):
            cells[y][x] = GROUND
    for x, top, bottom, tile in blocks:
        for y in range(top, bottom + 1):
            cells[y][x] = tile
    body = b"".join(struct.pack(">H", cells[y][x]) for y in range(height - 1, -1, -1) for x in range(width - 1, -1, -1))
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
    types = sorted(set(types) | {o[0] for o in objects})
    return head + body + sprites + bytes([len(types)] + types)


# a layout: tile images as (bank, start, count) ranges, then each tile's attribute number
def layout():
    return struct.pack(">h", len(TILE_COLOURS)) + bytes([0, 0, len(TILE_COLOURS)]) + bytes(TILE_KINDS)


# each stage: the player (type 1) at column 2, a talk trigger, a wall two cells high to jump over, a block
# overhead, a cliff of six cells with a vine beside it to climb, a slope up onto a step
STAGE_TYPES = [1, 2, 10, 17, 18, 21, 22, 26, 27, 31, 32, 34]
HEIGHT, GROUND_ROW = 20, 17
STAGE_BLOCKS = [(14, GROUND_ROW - 2, GROUND_ROW - 1, GROUND), (20, GROUND_ROW - 4, GROUND_ROW - 4, GROUND),
                (27, GROUND_ROW - 8, GROUND_ROW - 1, VINE)] + \
               [(x, GROUND_ROW - 6, GROUND_ROW - 1, GROUND) for x in (28, 29, 30)] + \
               [(35, GROUND_ROW - 1, GROUND_ROW - 1, SLOPE), (36, GROUND_ROW - 1, GROUND_ROW - 1, GROUND)]
STAGES = [stage(40, HEIGHT, GROUND_ROW, STAGE_BLOCKS, [(1, 2, GROUND_ROW - 1, 0, 0), (27, 8, GROUND_ROW - 1, 0, 1)],
                STAGE_TYPES) for _ in range(8)]
# the stage select: the panel (33), its sparkles (18) and their effects (32)
SELECT = stage(15, 20, 18, [], [], [18, 32, 33])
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

# THE GAME SCREEN'S PAKS -----------------------------------------------------------------------------
# /menu.pak: images 18 (drawn at the top) and 19 (at the bottom) frame the stage select and the purchase screens
pak("menu.pak", [png(8, 8, (80, 80, 80))] * 18 + [png(240, 40, (120, 30, 30)), png(240, 30, (120, 30, 30))])
# /button.pak: the on-screen buttons: 0 pause, 1 back (stage select), 2 resume, 3 back, 4 OK, 5 menu
pak("button.pak", [png(16, 16, c) for c in [(240, 200, 0), (200, 40, 40), (40, 200, 40), (200, 40, 40),
                                            (40, 200, 40), (40, 80, 220)]])
# /UI.pak: the digits 0-9 (a 3 x 5 font drawn twice as large, white on clear)
DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]
pak("UI.pak", [png(6, 10, (255, 255, 255), [[d[(y // 2) * 3 + x // 2] == "1" for x in range(6)] for y in range(10)])
               for d in DIGITS])
# /talk.pak: talk scripts by number (lines alternate the speaker, 0 left 1 right, and a text); 11 the ending
TALK = ["0\nLet's go!",
        "0\nA vine grows by the cliff ahead.\n1\nWalk into the cliff, then hold up to climb it.",
        "0\nWhat was that?", "0\nOnward.", "0\nOnward.", "0\nOnward.", "0\nOnward.", "0\nOnward.", "0\nOnward.",
        "1\nYou found me!\n0\nTime to fight.",
        "1\nYou have beaten me.\n0\nThe way is open.",
        "`cffff00THE END||`cffffffThe last stage is cleared.||Thanks for playing!"]
pak("talk.pak", TALK)

# a silent track: one MIDI track that only waits and ends
with open(os.path.join(OUT, "30.mid"), "wb") as f:
    track = b"\x87\x40\xff\x2f\x00"
    f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)
