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

# a silent track: one MIDI track that only waits and ends
with open(os.path.join(OUT, "30.mid"), "wb") as f:
    track = b"\x87\x40\xff\x2f\x00"
    f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)
