#!/usr/bin/env python3
"""Makes the silent placeholder sound tracks /DOND/0 .. /DOND/12 of 002_DOND.

Run from anywhere: python3 make_sounds.py. Output goes to ../src/main/resources/DOND.
GameCanvas.playTrack(track) plays "/DOND/<track>" as audio/midi when audioTypes[track] is 0
and as audio/x-wav when it is 1; AUDIO_TYPES below must equal GameCanvas.audioTypes.
A MIDI track is format 0 with one track holding only its end; a WAV track is 0.1 s of silence,
8 kHz 8-bit mono PCM.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'DOND')

# 0 own box chosen, 1 intro and win, 2 board, 3 title, 4 low amount / right answer,
# 5 high amount / wrong answer, 6 the bank calls, 7 no deal, 8 deal, 9 menu choice,
# 10 a box opens, 11 loss, 12 top or bottom amount panel
AUDIO_TYPES = [1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1]


def midi():
    track = bytes([0x00, 0xFF, 0x2F, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def wav(rate=8000, samples=800):
    data = bytes([0x80]) * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for track, kind in enumerate(AUDIO_TYPES):
        with open(os.path.join(OUT, str(track)), 'wb') as f:
            f.write(wav() if kind else midi())
    print('%d tracks: %s' % (len(AUDIO_TYPES), AUDIO_TYPES))


if __name__ == '__main__':
    main()
