#!/usr/bin/env python3
"""Writes the resource packs that SoundBank reads: src/main/resources/data and sound.

A pack is an int count, one int end offset per entry, then the entries, each behind one lead byte
(ints little-endian). The art is placeholder: plain one-colour frames. Run from the project's root.
"""
import math, struct, zlib

def pack(entries):
    out, end = [], 0
    for e in entries:
        end += 1 + len(e)
        out.append(end)
    return struct.pack("<%di" % (len(out) + 1), len(out), *out) + b"".join(b"\0" + e for e in entries)

def png(w, h, pixels):
    """pixels: dict (x, y) -> 0xRRGGBB; the rest is transparent."""
    raw = b""
    for y in range(h):
        raw += b"\0" + b"".join(struct.pack(">I", (pixels[(x, y)] << 8 | 255) if (x, y) in pixels else 0)
                                for x in range(w))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

class Sheet:
    """One image strip; each frame is a rectangle of it, each animation a list of (frame, duration)."""
    def __init__(self):
        self.pixels, self.frames, self.anims, self.width, self.height = {}, [], [], 0, 0
    def frame(self, w, h, solid, colour):
        x0 = self.width
        for y in range(h):
            for x in range(w):
                if solid(x, y):
                    self.pixels[(x0 + x, y)] = colour
        self.frames.append((x0, 0, w, h))
        self.width, self.height = x0 + w, max(self.height, h)
        return len(self.frames) - 1
    def entries(self):
        table = bytes([len(self.frames)]) + b"".join(bytes(f) for f in self.frames) + bytes([len(self.anims)])
        for a in self.anims:
            table += bytes([len(a)]) + b"".join(bytes(step) for step in a)
        return [png(self.width, self.height, self.pixels), table]

def car(w, h, lean, drop=0):
    """A car's outline, its top shifted `lean` pixels sideways, `drop` pixels lower in its cell."""
    def solid(x, y):
        y -= drop
        shift = lean * (h - 1 - y) // h - min(lean, 0)
        cab = y < h // 3 and (x - shift < w // 4 or x - shift >= w - w // 4)
        return 0 <= y < h and 0 <= x - shift < w - abs(lean) and not cab
    return solid

DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111",
          "101101111001001", "111100111001111", "111100111101111"]

def arrow(d):
    """Place number d over a downward arrow, in a 7 by 16 frame."""
    def solid(x, y):
        if y < 10:
            return 0 < x < 7 and DIGITS[d][(y // 2) * 3 + (x - 1) // 2] == "1"
        return y < 15 and abs(x - 3) <= 14 - y
    return solid

def sprites():
    player = Sheet()  # animations 0..4: bank -2..2, two frames each
    for lean in (-6, -3, 0, 3, 6):
        player.anims.append([(player.frame(24, 15, car(24, 14, lean), 0xd02020), 3),
                             (player.frame(24, 15, car(24, 14, lean, 1), 0xd02020), 3)])
    hud = Sheet()  # frame 1 the crashed opponent, 33 + place the place arrows
    grey = hud.frame(20, 8, lambda x, y: y > 2, 0x808080)
    hud.frames = [hud.frames[grey]] * 33
    for d in range(7):
        hud.frame(7, 16, arrow(d), 0xffe000)
    rival = Sheet()  # slot * 4 + size: slot 0 straight, 1 turning; sizes for scale 4096 down to 512
    for lean in (0, 4):
        for w, h in ((24, 14), (18, 11), (12, 7), (6, 4)):
            rival.frame(w, h, car(w, h, lean * w // 24), 0x2040e0)
    boost = Sheet()  # animation 0: a widening flash over the band
    boost.anims.append([(boost.frame(w, 6, lambda x, y: (x + y) % 4 < 2, 0x40f0f0), 1) for w in (12, 20, 28, 36)])
    return [player, hud, rival, boost]

# One value a segment: (trackCurve, 2048 a circle, > 0 bends left; trackSlope; trackFlags bits 0/1
# wall left/right, 2-3/4-5 lanes closed from the left/right; tile: top 4 bits the kind, 0x1000
# band, 0x3000 roadside shape (0x800 mirrors it), 0x8000 crash, low 11 bits an index)
TRACK = ([(0, 0, 0, 0)] * 3 + [(0, 0, 0, 0x1000)] + [(0, 0, 0, 0)] + [(10, 0, 0, 0)] * 5
         + [(0, 0, 0, 0x3000), (0, 0, 0, 0), (0, 0, 0, 0x3800)] + [(-10, 0, 0, 0)] * 5 + [(0, 0, 0, 0)]
         + [(0, 40, 0, 0)] * 2 + [(0, -10, 0, 0), (0, -30, 0, 0x8000), (0, -40, 0, 0)]  # crest, crash tile
         + [(0, 0, 1, 0)] * 2 + [(0, 0, 2, 0)] * 2 + [(0, 0, 0x04, 0)] * 2 + [(0, 0, 0x10, 0)] * 2
         + [(0, 0, 0, 0), (0, 0, 0, 0x1001), (0, 0, 0, 0)] + [(6, 0, 0, 0)] * 4 + [(0, 0, 0, 0)])
BANDS = [(0, 0), (-160, 1)]            # (centre, type)
TYPES = [(160, 3, 0), (320, 255, 0)]   # (width, effect sprite or 255 for a solid barrier, animation)
SHAPES = [[60, 140]]                   # (left, right) spans of an obstacle

def track():
    out = bytes([len(TRACK)])
    for ax, ay, flags, tile in TRACK:
        out += struct.pack("<bbBH", ax, ay, flags, tile)
    out += bytes([len(BANDS)]) + b"".join(struct.pack("<hB", *b) for b in BANDS)
    out += bytes([len(TYPES)]) + b"".join(struct.pack("<HBB", *t) for t in TYPES)
    out += bytes([len(SHAPES)]) + b"".join(bytes([len(s) // 2]) + struct.pack("<%dh" % len(s), *s) for s in SHAPES)
    return out

def silence():
    """A blank placeholder: a short silent 8-bit mono WAV."""
    data = b"\x80" * 64
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)

cosines = struct.pack("<2048h", *(round(4096 * math.cos(2 * math.pi * i / 2048)) for i in range(2048)))
data = [cosines, track()]
for s in sprites():
    data += s.entries()
open("src/main/resources/data", "wb").write(pack(data))
open("src/main/resources/sound", "wb").write(pack([silence() for _ in range(8)]))
