#!/usr/bin/env python3
"""Makes the string tables of 002_DOND from strings/*.txt: strings/NAME.txt gives /DOND/NAME.str.

Run from anywhere: python3 make_strings.py. Output goes to ../src/main/resources/DOND.
Table format (GameCanvas.loadStringTable): a 2-byte little-endian count, then per string a 2-byte
little-endian length and that many bytes, one byte per character (ISO-8859-1, so £ and © fit).
Text format: "N: text" sets entry N, entries not given are empty, '#' starts a comment line; a
text in double quotes keeps its leading and trailing spaces.
The quiz questions of minigame_0 (entries 0..1199) are made here: 8 blocks of 150 entries, each
25 questions (offsets 0..9 easy, 10..17 medium, 18..24 hard, the three question types of
levelQuestions), then per question its 4 answers and the number (1..4, as text) of the right one.
"""
import os
import random
import re
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, 'strings')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'DOND')

# The glyphs of the fonts that draw the texts (GameCanvas loadAssetsStep and paintLoading).
FONT = set("ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[] ^")
QUIZ_FONT = set("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/\u00a3_*#-\" ^") & FONT


def read_texts(name):
    table = {}
    with open(os.path.join(SRC, name + '.txt'), encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip('\n')
            if not line.strip() or line.startswith('#'):
                continue
            m = re.match(r'(\d+): ?(.*)$', line)
            if not m:
                raise SystemExit('%s.txt:%d: not "N: text"' % (name, number))
            text = m.group(2)
            if len(text) >= 2 and text[0] == '"' and text[-1] == '"':
                text = text[1:-1]
            table[int(m.group(1))] = text
    return table


def pounds(n):
    return '\u00a3' + format(n, ',')


def quiz_question(rng, block, level):
    """One question of the block's kind at level 1..3: (text, right answer, wrong answers)."""
    if block == 0:
        top = (20, 100, 1000)[level - 1]
        a, b = rng.randint(2, top), rng.randint(2, top)
        return 'WHAT IS %d PLUS %d?' % (a, b), a + b, None
    if block == 1:
        top = (20, 100, 1000)[level - 1]
        a, b = sorted((rng.randint(1, top), rng.randint(1, top)))
        return 'WHAT IS %d MINUS %d?' % (b + a, a), b, None
    if block == 2:
        a = rng.randint(*((2, 10), (2, 12), (11, 30))[level - 1])
        b = rng.randint(*((2, 10), (11, 20), (11, 30))[level - 1])
        return 'WHAT IS %d TIMES %d?' % (a, b), a * b, None
    if block == 3:
        a = rng.randint(*((2, 10), (3, 12), (11, 25))[level - 1])
        b = rng.randint(*((2, 10), (11, 20), (11, 25))[level - 1])
        return 'WHAT IS %d DIVIDED BY %d?' % (a * b, a), b, None
    if block == 4:
        if level == 1:
            n = rng.randint(1, 20)
            return 'HOW MANY PENCE MAKE %s?' % pounds(n), n * 100, None
        if level == 2:
            a, b = rng.randint(5, 500), rng.randint(5, 500)
            return 'WHAT IS %s PLUS %s?' % (pounds(a), pounds(b)), a + b, pounds
        a, n = rng.randint(12, 250), rng.randint(3, 9)
        return 'ONE TICKET COSTS %s. WHAT DO %d TICKETS COST?' % (pounds(a), n), a * n, pounds
    if block == 5:
        if level == 1:
            n = rng.randint(2, 12)
            return 'HOW MANY MINUTES ARE IN %d HOURS?' % n, n * 60, None
        if level == 2:
            n = rng.randint(2, 20)
            return 'HOW MANY HOURS ARE IN %d DAYS?' % n, n * 24, None
        n = rng.randint(2, 30)
        return 'HOW MANY DAYS ARE IN %d WEEKS?' % n, n * 7, None
    if block == 6:
        if level == 3:
            start, factor = rng.randint(1, 9), rng.choice((2, 3))
            seq = [start * factor ** i for i in range(5)]
        else:
            start = rng.randint(1, 50)
            step = rng.randint(*((2, 5), (6, 25))[level - 1])
            seq = [start + step * i for i in range(5)]
        text = 'WHICH NUMBER COMES NEXT: %s ...?' % ', '.join(str(v) for v in seq[:4])
        return text, seq[4], None
    if level == 1:
        n = rng.randint(2, 50)
        return 'WHAT IS DOUBLE %d?' % n, n * 2, None
    if level == 2:
        n = rng.randint(11, 150)
        return 'WHAT IS HALF OF %d?' % (n * 2), n, None
    n = rng.randint(26, 250)
    return 'WHAT IS A QUARTER OF %d?' % (n * 4), n, None


def quiz_entries():
    rng = random.Random(2)
    entries = []
    for block in range(8):
        questions, answers = [], []
        for offset in range(25):
            level = 1 if offset < 10 else 2 if offset < 18 else 3
            while True:
                text, right, form = quiz_question(rng, block, level)
                if text not in questions:
                    break
            form = form or str
            steps = sorted({1, 2, 3, 10, max(1, right // 10)})
            wrong = set()
            while len(wrong) < 3:
                value = right + rng.choice((-1, 1)) * rng.choice(steps)
                if value > 0 and value != right:
                    wrong.add(value)
            values = list(wrong)
            rng.shuffle(values)
            position = rng.randint(1, 4)
            values.insert(position - 1, right)
            questions.append(text)
            answers += [form(v) for v in values] + [str(position)]
        entries += questions + answers
    return entries


def build(name, table, glyphs):
    count = max(table) + 1
    data = bytearray(struct.pack('<H', count))
    for i in range(count):
        text = table.get(i, '')
        bad = set(text) - glyphs
        if bad:
            raise SystemExit('%s entry %d: no glyph for %r' % (name, i, ''.join(sorted(bad))))
        raw = text.encode('iso-8859-1')
        data += struct.pack('<H', len(raw)) + raw
    with open(os.path.join(OUT, name + '.str'), 'wb') as f:
        f.write(data)
    print('%s.str: %d strings, %d bytes' % (name, count, len(data)))


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in ('strings0', 'aboutmaster0', 'aboutport0', 'introminigame0'):
        build(name, read_texts(name), FONT)
    table = dict(enumerate(quiz_entries()))
    table.update(read_texts('minigame_0'))
    build('minigame_0', table, QUIZ_FONT)


if __name__ == '__main__':
    main()
