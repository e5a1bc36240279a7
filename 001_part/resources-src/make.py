#!/usr/bin/env python3
"""Makes 001_part's resources from the plain-text sources beside it: python3 make.py

Each resource is a file named by its id under src/main/resources (GameCanvas.readResource).
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

def lines(name, comments=True):
    for line in open(os.path.join(HERE, name), encoding="utf-8"):
        line = line.rstrip("\n")
        if comments:
            line = line.split("#")[0]
        if line.strip() and not line.startswith("#"):
            yield line

def write(rid, data):
    with open(os.path.join(OUT, str(rid)), "wb") as f:
        f.write(data)

FLAGS = {"V": 0x1000000, "S": 0x2000000, "E": 0x400000, "B": 0x800000, "-": 0}

def menu():
    out = b""
    for line in lines("menu.txt"):
        kind, flags, target, text = line.split()
        value = int(kind) << 26 | int(target) << 8 | int(text)
        for c in flags:
            value |= FLAGS[c]
        out += struct.pack(">I", value)
    write(12290, out)

def strings():
    table = {}
    for line in lines("strings.txt", False):
        rid, text = line.split(" ", 1)
        table[int(rid)] = text.replace("|", "\n")
    out = struct.pack(">H", max(table) + 1)
    for i in range(max(table) + 1):
        data = table.get(i, "").encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    write(12289, out)

def frames():
    sets = []
    for line in lines("frames.txt"):
        if line.split()[0].isalpha():
            sets.append([])
        else:
            sets[-1].append(struct.pack(">6h", *map(int, line.split())))
    write(12291, b"".join(struct.pack(">H", len(s)) + b"".join(s) for s in sets))

def png(width, height, bands):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(colour) * width for rows, colour in bands for _ in range(rows))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

def sounds():
    # 2048 (menu) and 2049 (level): silent MIDI files, one track holding a rest and its end.
    track = b"\x83\x00\xff\x2f\x00"
    for rid in (2048, 2049):
        write(rid, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)

menu()
strings()
frames()
write(1025, bytes(int(n) for n in next(lines("anim.txt")).split()))
write(12288, png(240, 344, [(320, (224, 224, 224)), (24, (160, 160, 160))]))
for i, line in enumerate(lines("levels.txt", False)):
    write(4096 + i, line.encode("utf-8"))
sounds()
