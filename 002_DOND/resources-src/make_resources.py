#!/usr/bin/env python3
"""Makes the sprite packs and placeholder images of 002_DOND from packs.txt.

Run from anywhere: python3 make_resources.py. Output goes to ../src/main/resources.
Pack format (GameCanvas.loadResourceFile): a 2-byte little-endian count (entries + 1), that
many 4-byte little-endian offsets, then the entries; entry i spans offsets[i+1] - offsets[i].
Entry format (SpriteFont.load): the colour as 3 bytes R, G, B, then 16-bit little-endian values:
frame count, per frame width, height, anchor x, anchor y; animation count, per animation its
length and per step a frame and a tick count.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def entry_bytes(entry):
    words = [len(entry['frames'])]
    for frame in entry['frames']:
        words += frame
    anims = entry['anims']
    count = max(anims) + 1 if anims else 0
    words.append(count)
    for i in range(count):
        steps = anims.get(i, [])
        words.append(len(steps))
        for step in steps:
            words += step
    return bytes.fromhex(entry['colour']) + struct.pack('<%dh' % len(words), *words)


def write_pack(name, entries):
    blobs = [entry_bytes(e) for e in entries]
    offsets = [0]
    for blob in blobs:
        offsets.append(offsets[-1] + len(blob))
    data = struct.pack('<H', len(offsets)) + struct.pack('<%dI' % len(offsets), *offsets)
    with open(os.path.join(OUT, 'DOND', name), 'wb') as f:
        f.write(data + b''.join(blobs))


def write_png(path, width, height, colour):
    def chunk(kind, body):
        return (struct.pack('>I', len(body)) + kind + body
                + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff))
    rows = (b'\0' + bytes.fromhex(colour) * width) * height
    png = (b'\x89PNG\r\n\x1a\n'
           + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))
    target = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with open(target, 'wb') as f:
        f.write(png)


def steps(tokens):
    result = []
    for token in tokens:
        frames, _, ticks = token.partition(':')
        first, _, last = frames.partition('-')
        for frame in range(int(first), int(last or first) + 1):
            result.append([frame, int(ticks or 1)])
    return result


def main():
    os.makedirs(os.path.join(OUT, 'DOND'), exist_ok=True)
    packs = []
    with open(os.path.join(HERE, 'packs.txt'), encoding='utf-8') as f:
        for line in f:
            words = line.split('#', 1)[0].split()
            if not words:
                continue
            if words[0] == 'pack':
                packs.append((words[1], []))
            elif words[0] == 'entry':
                packs[-1][1].append({'colour': words[1], 'frames': [], 'anims': {}})
            elif words[0] == 'frame':
                count = int(words[5]) if len(words) > 5 else 1
                packs[-1][1][-1]['frames'] += [[int(w) for w in words[1:5]] for _ in range(count)]
            elif words[0] == 'anim':
                packs[-1][1][-1]['anims'][int(words[1])] = steps(words[2:])
            elif words[0] == 'image':
                write_png(words[1], int(words[2]), int(words[3]), words[4])
            else:
                raise ValueError(line)
    for name, entries in packs:
        write_pack(name, entries)


if __name__ == '__main__':
    main()
