#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the paks (a big-endian short count, an int
length per entry, then the entries), single-colour placeholder PNG images and silent tracks.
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
MENU = ["New game", "Continue", "Credits", "All stages"]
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
# tile attribute numbers (what GameScreen.contactFlags and TileMap read): 0 empty, 1 solid, 2 solid from above
# only, 3 slope rising to the right, 4 slope falling, 5-8 unused, 9 a climbable vine (not solid: the player
# hangs on it when he walks into a wall while the vine is at his head's height, GameScreen.contactFlags bit 25)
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
    drawn on top. layer: the sprite list it goes to (Sprite.layer); mask: the transforms 1-7 it is
    built for (0xFE: all, for sprites that turn)."""
    used = sorted({t[0] for _, tiles in frames for t in tiles})
    local = {g: i for i, g in enumerate(used)}
    ranges = [(1, g, 1) for g in used]
    frames = [(slot, [(local[g], x, y, 0) for g, x, y in tiles]) for slot, tiles in frames]
    return sprite_type(ranges, frames, sequences, boxes, mask=mask, flags=layer << 4, kind=kind, extra=extra,
                       rect=rect, params=params)


# box attributes: bit 16 a box that hits and is hit (GameScreen.applyHit, the player's aim), bits 0-1 a box
# that stops at solid tiles as it moves (TileMap.moveSprite) and, on list 0, stops movers
HIT, SOLID = 0x10000, 3


def plain_type(kind, size, rgb, layer=0, sequences=7, length=5, attributes=HIT | SOLID):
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
                     [[(-6, -22, 12, 22, 0xFF), (-4, -15, 8, 8, HIT), (6, -15, 2, 2, 0)]], kind=1, layer=3)
# 2 drawn over the player (kind 2, follows him): a cap, sequences 0-8 (stateTable's high halves)
cap = image(10, 4, (30, 30, 160))
# (list 3 is what the enemies' lasers hit, testing every sprite's box 1 there: the cap has one, never hit)
TYPES[2] = make_type([(0, [(cap, -5, -26)])], [[0, 0] for _ in range(9)], [[(-5, -26, 10, 4, 0)] * 2], kind=2, layer=3)

# 10, 17, 18, 22: the shots of items 3, 0 and 1, 2, 4 (GameScreen.weaponShots); 21 the shot upwards (key 5)
# (box 0 of a shot marks it as one that hits: the boss's nodes and the mount test it)
TYPES[10] = plain_type(10, 4, (255, 80, 80), layer=4, sequences=2, attributes=HIT)
TYPES[17] = plain_type(17, 4, (255, 255, 255), layer=4, sequences=2, attributes=HIT)
TYPES[21] = plain_type(21, 6, (255, 200, 0), layer=4, sequences=2, attributes=HIT)
TYPES[22] = plain_type(22, 6, (120, 255, 120), layer=4, sequences=2, attributes=HIT)
# 18 the sparkles (kind 18): two sequences of five frames, one per heading (GameScreen.setFacing);
# box 0 the body, box 1 its tail where its trail starts
spark = [image(6, 6, (255, 240, 120)), image(6, 6, (255, 220, 80)), image(6, 6, (255, 200, 40)),
         image(6, 6, (255, 180, 0)), image(6, 6, (255, 160, 0))]
TYPES[18] = make_type([(0, [(s, -3, -3)]) for s in spark], [list(range(5)), list(range(5))],
                      [[(-3, -3, 6, 6, HIT), (0, 0, 1, 1, 0)]], kind=18, layer=5)
# 26 the shield after a revive (kind 26): four frames
TYPES[26] = make_type([(0, [(image(28, 28, c), -14, -14)]) for c in [(120, 200, 255), (160, 220, 255)]],
                      [[0, 0, 1, 1]], [[(-14, -14, 28, 28, 0)]], kind=26, layer=4)
# 27 a marker (kind 27, list 0, drawn only when its code sets nextAction 99; GameScreen.updateMarker by the spawn
# mode, param bits 5-7): 0 a talk trigger, touching box 0 starts talk script `param`; 3 a node of the boss
# (its box 1 meets the boss's box 5, its box 0 takes the player's shots); 4 with low bits 0 the boss's intro,
# with low bits 1 the point the view goes to in the intro (GameScreen.setupLevel)
TYPES[27] = make_type([(0, [(image(16, 32, (200, 60, 200)), -8, -32)])], [[0], [0], [0]],
                      [[(-8, -32, 16, 32, 0), (-24, -40, 48, 40, 0), (-8, -32, 16, 32, 0), (-8, -32, 16, 32, 0)]],
                      kind=27, layer=0)


def actor(kind, width, height, colours, lengths, boxes, layer, feet=True):
    """A sprite of one image a sequence (its colour), sequence i of lengths[i] frames (a white mark at each
    frame's number so that frames differ); standing on its origin (feet) or centred on it."""
    left, top = -(width // 2), (-height if feet else -(height // 2))
    frames, sequences = [], []
    for colour, length in zip(colours, lengths):
        body = image(width, height, colour)
        sequences.append(list(range(len(frames), len(frames) + length)))
        frames += [(0, [(image(2, 2, (255, 255, 255)), left + 2 * n, top), (body, left, top)]) for n in range(length)]
    return make_type(frames, sequences, [boxes], kind=kind, layer=layer)


# THE ENEMIES AND OBJECTS (list 5 the enemies and items, the player's shots hit them; list 0 the markers,
# platforms and the exit; list 4 the mount). Box 0 is the body.
# 0 a bomb the boss throws (executeScript): hops and walks at the player, bursts at a wall
TYPES[0] = actor(0, 8, 8, [(90, 90, 90), (140, 140, 140)], [2, 2], [(-4, -8, 8, 8, HIT | SOLID), (-4, -8, 8, 8, 0)], 5)
# 3 the boss (updateBoss): walks three cells about its place and fires the rows of GameScreen.bossAttacks in turn
# (sequences 3, 1, 5, 1, 1, 4 while firing; 2 a node's grip, played to its end and back; 6 hidden). Boxes: 1-3
# the muzzles the rows name, 5 the box that meets a node's box 1
TYPES[3] = actor(3, 32, 40, [(160, 20, 20), (190, 40, 40), (120, 0, 120), (220, 60, 0), (200, 120, 0), (230, 0, 60),
                             (60, 0, 0)], [2, 2, 4, 2, 2, 2, 1],
                 [(-16, -40, 32, 40, HIT), (16, -30, 2, 2, 0), (16, -20, 2, 2, 0), (0, -42, 2, 2, 0), (0, -20, 2, 2, 0),
                  (-16, -40, 32, 40, 0)], 5)
# 4 a snake (updateSnake): a head that darts at the player and returns, its segments (sequence 2) follow it;
# variant 1 (param bits 2-4) the stage's boss with five segments. Five frames a sequence: its heading.
TYPES[4] = actor(4, 12, 12, [(40, 160, 40), (80, 200, 80), (30, 110, 30)], [5, 5, 5],
                 [(-6, -6, 12, 12, HIT | SOLID), (-6, -6, 12, 12, 0), (6, -1, 2, 2, 0)], 5, feet=False)
# 5 a runner (executeScript): walks at the player, after 200 frames or at a wall it bursts into sparks
TYPES[5] = actor(5, 12, 16, [(200, 120, 60), (240, 200, 60)], [2, 2], [(-6, -16, 12, 16, HIT | SOLID), (-6, -12, 12, 8, 0)], 5)
# 7 a gun on the wall (executeScript, op 121): turns and fires at the player every 30 frames; placed at its
# cell's top left corner. Sequences 0-5 the aim, box 1 the muzzle
TYPES[7] = actor(7, 16, 16, [(90, 90, 140)] * 6, [2] * 6, [(-8, -16, 16, 16, HIT), (8, -8, 2, 2, 0)], 5)
# 11 a gunner (executeScript): when the player comes near (box 1) it rises (sequence 1) and fires (2); 3 hit
TYPES[11] = actor(11, 14, 18, [(100, 140, 200), (120, 160, 220), (140, 180, 240), (60, 80, 120)], [2, 3, 2, 2],
                  [(-7, -18, 14, 18, HIT | SOLID), (-60, -40, 120, 60, 0), (7, -12, 2, 2, 0)], 5)
# 14 a laser gun (executeScript): fires lasers from box 1; variant 1 is a stage's boss (1000 health)
TYPES[14] = actor(14, 28, 28, [(150, 150, 40), (200, 200, 60)], [2, 2],
                  [(-14, -28, 28, 28, HIT | SOLID), (-14, -20, 2, 2, 0), (-14, -20, 2, 2, 0)], 5)
# 15 a walker (executeScript): walks three cells, stops and fires from box 3, jumps when the ground ends;
# sequences 0 walk, 1 fire, 2 hit
TYPES[15] = actor(15, 14, 20, [(230, 90, 160), (250, 130, 190), (120, 40, 80)], [2, 2, 2],
                  [(-7, -20, 14, 20, HIT | SOLID), (-7, -20, 14, 20, 0), (-7, -20, 14, 20, 0), (7, -14, 2, 2, 0)], 5)
# 19 a grenade (executeScript): lobbed at the player, lands, blinks (1) and bursts (3, box 0 hits)
TYPES[19] = actor(19, 6, 6, [(60, 60, 60), (255, 60, 60), (60, 60, 60), (255, 160, 0)], [2, 2, 2, 2],
                  [(-3, -6, 6, 6, HIT | SOLID)], 6)
# 20 a tank (executeScript) carrying riders (type 25) at boxes 1-3 (param bits 2-4 which: GameScreen.riderSequences);
# when they are all down it bursts and leaves a mount (type 23) at box 4
TYPES[20] = actor(20, 48, 20, [(90, 110, 60), (60, 70, 40)], [2, 2],
                  [(-24, -20, 48, 20, HIT | SOLID), (-18, -30, 1, 1, 0), (-5, -30, 1, 1, 0), (8, -30, 1, 1, 0),
                   (0, -10, 1, 1, 0)], 5)
# 23 a mount (updateMount, list 4): the player gets on by touching it, rides it with left / right (it fires
# from box 2), gets off with down. Sequences 1 getting on, 2 / 3 right / left, 4 / 5 the same when hurt;
# box 1 reaches one pixel below its feet (it only moves where there is ground) and rams enemies
TYPES[23] = actor(23, 28, 18, [(160, 160, 220), (180, 180, 240), (200, 200, 250), (200, 200, 250), (220, 140, 140),
                               (220, 140, 140)], [2, 3, 2, 2, 2, 2],
                  [(-14, -18, 28, 18, SOLID), (-14, -18, 28, 19, 0), (14, -12, 2, 2, 0)], 4)
# 24 a shooter (updateShooter): every 60 frames it sweeps a fan of lasers from box 1 (each laser is drawn
# from its shooter's box 2, GameScreen.updateLaser); when hit down it rides
# the next snake that comes back (updateSnake state 9)
TYPES[24] = actor(24, 16, 16, [(60, 200, 200), (80, 220, 220), (30, 90, 90)], [3, 3, 3],
                  [(-8, -16, 16, 16, HIT), (8, -10, 2, 2, 0), (8, -10, 2, 2, 0)], 5)
# 25 a rider of the tank (executeScript): fires by its sequence, 0 shots, 1 sparkles, 2 lasers; 3 down
TYPES[25] = actor(25, 10, 10, [(200, 200, 200), (220, 200, 120), (240, 120, 120), (80, 80, 80)], [2, 2, 2, 2],
                  [(-5, -10, 10, 10, HIT), (5, -6, 2, 2, 0), (5, -6, 2, 2, 0)], 5)
# 28 an item (updateItem): floats along; shot, it drops (sequence 1, frame = its param bits 2-4) and the
# player takes it by touching it: 0-4 a weapon's level, 5 a shield
TYPES[28] = actor(28, 10, 10, [(255, 255, 255), (255, 240, 0)], [1, 6], [(-5, -10, 10, 10, HIT | SOLID)], 5)
# 29 a moving platform (updatePlatform, list 0): stands on box 0 (solid from above), carries what is on box 1;
# param bits 6-7 the way (0 right, 1 up), bits 0-5 how many cells
TYPES[29] = actor(29, 48, 8, [(200, 160, 80)], [1], [(-24, -8, 48, 8, 2), (-24, -10, 48, 10, 0)], 0)
# 30 the exit (updateExit, list 0): after the boss falls it bursts open; then the stage ends when the player
# touches it at the map's right edge, where it stands
TYPES[30] = actor(30, 24, 48, [(250, 250, 250), (250, 250, 250)], [1, 1], [(-12, -48, 24, 48, 0)], 0)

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


# the objects of a stage: (type, column, row, mirror, param). param bits 5-7 the spawn mode (list 5: 0 placed
# when the view comes near, 1 one at a time at its place every (bits 2-4) * 15 frames, 2 from the view's
# edges as often, 4 kept hidden for the boss's intro), bits 2-4 the variant
HEIGHT, GROUND_ROW, WIDTH = 20, 17, 88
FLOOR = GROUND_ROW - 1
MODE_PERIODIC, MODE_EDGES, MODE_INTRO = 1 << 5, 2 << 5, 4 << 5
MODE_NODE = 3 << 5
VARIANT_1 = 1 << 2


def boss_area(boss, param=0):
    """The boss's intro trigger at column 60 (out of the objects' reach until the player comes there), the
    point the view goes to in the intro, the boss kept hidden until it drops in, two nodes, the exit (in reach
    of the view in the intro: the clear sequence looks for it when the boss falls)."""
    return [(27, 60, FLOOR, 0, MODE_INTRO), (27, 80, GROUND_ROW - 5, 0, MODE_INTRO | 1),
            (boss, 80, FLOOR, 0, MODE_INTRO | param), (27, 77, FLOOR, 0, MODE_NODE | 1),
            (27, 83, FLOOR, 0, MODE_NODE | 2), (30, 87, FLOOR, 0, 0)]


# each stage: the player (type 1) at column 2, a wall two cells high to jump over, a block overhead, a cliff
# of six cells with a vine beside it to climb, a slope up onto a step; the flat end (columns 60-87) is the
# boss's. The stages of stageDirections 2 (0, 1, 3, 5, 6, 7) have a pit at columns 44-45: falling out of the map
# costs gauge and puts the player back on the last ground he stood on (his safe point, saveCheckpoint).
STAGE_BLOCKS = [(14, GROUND_ROW - 2, GROUND_ROW - 1, GROUND), (20, GROUND_ROW - 4, GROUND_ROW - 4, GROUND),
                (27, GROUND_ROW - 8, GROUND_ROW - 1, VINE)] + \
               [(x, GROUND_ROW - 6, GROUND_ROW - 1, GROUND) for x in (28, 29, 30)] + \
               [(35, GROUND_ROW - 1, GROUND_ROW - 1, SLOPE), (36, GROUND_ROW - 1, GROUND_ROW - 1, GROUND)]
PIT = [(x, GROUND_ROW, HEIGHT - 1, SKY) for x in (44, 45)]
START, TALK_TRIGGER = (1, 2, FLOOR, 0, 0), (27, 8, FLOOR, 0, 1)
STAGE_OBJECTS = [
    # 0: a walker, an item (variant 1: the spread shot), a shooter, the boss with its intro and the exit
    [START, TALK_TRIGGER, (15, 18, FLOOR, 0, 0), (28, 23, GROUND_ROW - 6, 0, VARIANT_1), (24, 24, FLOOR, 0, 0)]
    + boss_area(3),
    # 1: snakes with a shooter that rides them; the boss a snake of variant 1
    [START, (4, 20, GROUND_ROW - 5, 0, 0), (24, 23, FLOOR, 0, 0), (4, 50, GROUND_ROW - 5, 0, 0)]
    + boss_area(4, VARIANT_1),
    # 2: moving platforms (right four cells, up five) and a mount to ride; the boss a laser gun of variant 1
    [START, (29, 40, GROUND_ROW - 3, 0, 4), (29, 50, GROUND_ROW - 2, 0, 1 << 6 | 5), (23, 6, FLOOR, 0, 0)]
    + boss_area(14, VARIANT_1),
    # 3: spawners of runners (at their place every 30 frames; from the view's edges every 60), a gun on the
    # wall, a gunner; the boss
    [START, (5, 22, FLOOR, 0, MODE_PERIODIC | 2 << 2), (5, 50, FLOOR, 0, MODE_EDGES | 4 << 2),
     (7, 28, GROUND_ROW - 6, 0, 0), (11, 38, FLOOR, 0, 0)] + boss_area(3),
    # 4: a tank with three riders (variant 6) that leaves a mount; a platform; the boss a snake of variant 1
    [START, (20, 50, FLOOR, 0, 6 << 2), (29, 40, GROUND_ROW - 3, 0, 4)] + boss_area(4, VARIANT_1),
    # 5: the other enemies of GameScreen.scriptTable: 8, 9 (hop and fire sparkles), 12 (grenades), 13
    # (sparkles), 16 (hangs and fires), a crate (6) that drops an item; the boss a laser gun
    [START, (8, 18, FLOOR, 0, 0), (9, 24, FLOOR, 0, 0), (12, 38, FLOOR, 0, 0), (13, 50, FLOOR, 0, 0),
     (16, 54, GROUND_ROW - 4, 0, 0), (6, 10, FLOOR, 0, 2 << 2)] + boss_area(14, VARIANT_1),
    # 6: walkers, shooters and an item
    [START, TALK_TRIGGER, (15, 18, FLOOR, 0, 0), (15, 38, FLOOR, 0, 0), (24, 24, FLOOR, 0, 0),
     (11, 50, FLOOR, 0, 0), (28, 23, GROUND_ROW - 6, 0, 5 << 2)] + boss_area(3),
    # 7, the last: as stage 0
    [START, TALK_TRIGGER, (15, 18, FLOOR, 0, 0), (28, 23, GROUND_ROW - 6, 0, VARIANT_1), (24, 24, FLOOR, 0, 0)]
    + boss_area(3),
]
STAGE_CODES = [2, 2, 0, 2, 0, 2, 2, 2]  # GameScreen.stageDirections: 2 scrolls sideways, 0 upwards
ALL_TYPES = list(range(35))
STAGES = [stage(WIDTH, HEIGHT, GROUND_ROW, STAGE_BLOCKS + (PIT if STAGE_CODES[n] == 2 else []), STAGE_OBJECTS[n],
                ALL_TYPES) for n in range(8)]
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
        "0\nThe ground shakes...",
        "1\nYou found me!\n0\nTime to fight.",
        "`cffff00THE END||`cffffffThe last stage is cleared.||Thanks for playing!"]
pak("talk.pak", TALK)

# silent tracks: one MIDI track that only waits and ends; 30 the title's music, 2 and 3 the game's sounds
for number in (2, 3, 30):
    with open(os.path.join(OUT, "%d.mid" % number), "wb") as f:
        track = b"\x87\x40\xff\x2f\x00"
        f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)
