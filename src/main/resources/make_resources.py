#!/usr/bin/env python3
# make_resources.py: writes the game's PLACEHOLDER resources (stdlib only).
# Run it from anywhere; the files go into this script's own folder, which is
# the classpath root (the game reads them with getResourceAsStream("name")).
# Art is flat-colour PNGs with no text (each atlas rectangle is a plain box),
# each course is a straight and then an S-bend, and each sound is a few MIDI notes.
import colorsys, math, os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))
def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f: f.write(data)

# --- PNG canvas
WHITE, YELLOW, GREY = (255, 255, 255), (255, 220, 0), (128, 128, 128)
CARS = [(220, 40, 40), (40, 90, 220), (40, 170, 60), (230, 200, 30), (150, 60, 190), (240, 130, 30), (230, 230, 230)]

def px(c): return bytes(c) + b'\xff' if c else b'\0\0\0\0'   # None = transparent
def dark(c): return tuple(v * 2 // 3 for v in c)
def hue(k, n): return tuple(round(230 * v) for v in colorsys.hsv_to_rgb(k / n, .7, 1))  # k-th of n plain colours

class Img:
    def __init__(s, w, h, c=None): s.w, s.h, s.p = w, h, bytearray(px(c) * (w * h))
    def rect(s, x, y, w, h, c):
        x0, x1, v = max(x, 0), min(x + w, s.w), px(c)
        for r in range(max(y, 0), min(y + h, s.h)):
            s.p[(r * s.w + x0) * 4:(r * s.w + x1) * 4] = v * max(x1 - x0, 0)
    def frame(s, x, y, w, h, c, t=1):
        for r in ((x, y, w, t), (x, y + h - t, w, t), (x, y, t, h), (x + w - t, y, t, h)): s.rect(*r, c)
    def box(s, x, y, w, h, c):  # flat colour with a 1px darker border
        s.rect(x, y, w, h, c); s.frame(x, y, w, h, dark(c))
    def scaled(s, n, d):  # nearest-neighbour copy at n/d, rounded up
        o = Img(-(-s.w * n // d), -(-s.h * n // d))
        for y in range(o.h):
            sy = min(y * d // n, s.h - 1) * s.w
            for x in range(o.w):
                i = (sy + min(x * d // n, s.w - 1)) * 4; o.p[(y * o.w + x) * 4:(y * o.w + x) * 4 + 4] = s.p[i:i + 4]
        return o
    def png(s):
        raw = b''.join(b'\0' + bytes(s.p[r * s.w * 4:(r + 1) * s.w * 4]) for r in range(s.h))
        def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def container(blocks):  # short count, int lengths, then the blocks
    return struct.pack('>h', len(blocks)) + b''.join(struct.pack('>i', len(b)) for b in blocks) + b''.join(blocks)

# --- atlases (dam.out) and images (image.out)
U = (0, 0, 1, 1)  # unused slot
A0 = [(0, 10, 32, 10), (32, 10, 32, 10), (64, 10, 32, 10), (0, 0, 6, 10), U, (0, 0, 6, 10), U, (0, 49, 37, 12),
      (60, 0, 6, 10), (66, 0, 6, 10)] + [(14 * i, 20, 14, 10) for i in range(5)] + [U, (72, 0, 6, 6), (78, 0, 6, 6),
      U, U, U, (0, 30, 10, 10), (10, 30, 10, 10), (20, 30, 10, 10), (30, 30, 10, 10), (20, 30, 10, 10), (30, 30, 10, 10)]
A1 = [U] * 37
A1[1:5] = [(0, 0, 24, 24), (24, 0, 24, 24), (48, 0, 24, 24), (120, 0, 41, 24)]
A1[5:8] = [(72, 0, 16, 10), (72, 10, 30, 10), (0, 24, 43, 30)]
A1[9:12], A1[13] = [(43, 24, 40, 12), (0, 54, 80, 16), (80, 54, 80, 16)], (43, 24, 40, 12)
A1[14:20] = [(0, 70, 64, 16), (64, 70, 64, 16), (128, 70, 64, 16), (0, 86, 64, 16), (88, 0, 8, 10), (96, 0, 8, 10)]
A1[22:27] = [(64, 86, 64, 16)] + [(83 + 24 * k, 24, 24, 12) for k in range(4)]
A1[28:32] = [(128, 86, 32, 12), (160, 86, 32, 12), (104, 0, 16, 16), (0, 102, 40, 20)]
A1[33], A1[35], A1[36] = (120, 102, 24, 24), (144, 102, 24, 24), (168, 102, 24, 24)
A2 = [(16 * k, 0, 16, 24) for k in range(8)] + [(0, 24, 24, 40), U, U, (24, 24, 28, 40)] + \
     [(52 + 16 * k, 24, 16, 24) for k in (0, 0, 1, 2, 3)] + [U, U, U, (116, 24, 12, 24)]
ACAR = [((f % 4) * 48, (f // 4) * 32, 48, 32) for f in range(7)]
AMENU = [(0, 16 * k, 96, 16) for k in range(5)]
ASIGN = [(0, 32 * k, 48, 32) for k in range(3)]
ATLAS = [A0, A1, A2] + [ACAR] * 7 + [AMENU, [], ASIGN]

def plain(w, h, c):  # a whole picture as one box
    m = Img(w, h); m.box(0, 0, w, h, c); return m

def sheet(w, h, rects, colours):  # one box on each used rectangle of an atlas
    m = Img(w, h)
    for r, c in zip(rects, colours):
        if r != U: m.box(*r, c)
    return m

def sheet_a():  # HUD digits, labels, badges, arrows (atlas 0)
    m = Img(128, 64)
    for i in range(12): m.box(6 * i, 0, 6, 10, hue(i, 12))  # digits 0-9, colon, point: one colour each
    for i in range(3): m.box(32 * i, 10, 32, 10, hue(i, 3))  # best, time, fuel labels
    for i in range(5): m.box(14 * i, 20, 14, 10, hue(i, 5))  # place badges 1-5
    for i in range(4): m.box(10 * i, 30, 10, 10, hue(i, 4))  # arrows left, right, up, down
    m.box(72, 0, 6, 6, (230, 40, 40)); m.box(78, 0, 6, 6, (40, 90, 230)); m.box(0, 49, 37, 12, GREY)
    return m

def sheet_b():  # countdown, results, labels, gauge, marks (atlas 1)
    g, r, b, o, star = (40, 150, 60), (190, 50, 50), (50, 80, 190), (240, 140, 30), (250, 200, 60)
    c = {1: r, 2: o, 3: YELLOW, 4: g,  # countdown 3, 2, 1, go
         10: g, 11: r, 14: g, 15: r, 16: b, 17: r, 22: b,  # clear, failed, win, lose, finish, time up, retry
         23: GREY, 24: (180, 110, 50), 25: (190, 190, 210), 26: YELLOW,  # ranks -, B, A, S
         18: YELLOW, 19: YELLOW, 28: b, 29: o, 30: (250, 150, 30), 33: star, 35: star, 36: star}  # the rest slate
    m = sheet(192, 128, A1, [c.get(i, (90, 90, 110)) for i in range(len(A1))])
    for f in range(3): m.box(40 * f, 102, 40, 20, (60, 60 + 50 * f, 60))  # gauge frames
    return m

def sheet_c():  # roadside and people (atlas 2)
    m = Img(128, 64)
    for k in range(8): m.box(16 * k, 0, 16, 24, CARS[k % 7])
    m.box(0, 24, 24, 40, (40, 140, 50)); m.box(24, 24, 28, 40, (200, 200, 160))
    for k in range(4): m.box(52 + 16 * k, 24, 16, 24, CARS[k + 3])
    m.box(116, 24, 12, 24, WHITE)
    return m

def background(sky, hill):  # drawn from row 60 (cameraY), about 104 rows
    m = Img(480, 164, sky)
    for i in range(8): m.rect(60 * i + 10, 126 - i % 3 * 10, 40, 40, hill)
    m.rect(0, 150, 480, 14, dark(hill))
    return m

def minimap(pts, c):
    m = Img(64, 64, (20, 60, 20)); m.frame(0, 0, 64, 64, c)
    for (x0, y0, _), (x1, y1, _) in zip(pts, pts[1:]):
        n = max(abs(x1 - x0), abs(y1 - y0), 1)
        for j in range(n + 1): m.rect(x0 + (x1 - x0) * j // n, y0 + (y1 - y0) * j // n, 2, 2, GREY)
    for x, y, t in pts:
        if t in (2, 3): m.box(x - 2, y - 2, 5, 5, YELLOW if t == 2 else WHITE)
    return m

# Minimap paths (x, y, type): type 2 marks the checkpoint, 3 the finish; the straight, then the S-bend.
PATH = [[(24, 58, 0), (24, 50, 0), (24, 42, 0), (24, 34, 0), (24, 26, 2), (30, 20, 0), (38, 16, 0), (42, 12, 0),
         (36, 8, 0), (30, 4, 3)],
        [(20, 58, 0), (22, 52, 0), (24, 46, 0), (26, 40, 0), (28, 34, 2), (34, 28, 0), (42, 24, 0), (46, 20, 0),
         (40, 16, 0), (34, 12, 3)]]

def images():
    E = [Img(8, 8, GREY) for _ in range(90)]
    E[0] = Img(200, 120, (50, 70, 130)); E[0].rect(0, 80, 200, 40, (40, 120, 50))
    E[0].rect(80, 80, 40, 40, (90, 90, 90)); E[0].frame(0, 0, 200, 120, WHITE)
    E[1] = plain(160, 40, (240, 140, 30))
    E[2], E[3], E[4] = sheet_a(), sheet_b(), sheet_c()
    E[5], E[6] = background((110, 170, 230), (60, 130, 70)), background((220, 140, 100), (90, 80, 60))
    E[7], E[8] = plain(240, 80, (60, 130, 70)), plain(240, 80, (150, 110, 70))  # course 1, course 2
    for t, c in enumerate(CARS):
        E[9 + t], E[17 + 2 * t], E[45 + 2 * t] = sheet(192, 64, ACAR, [c] * 7), plain(64, 48, c), plain(32, 32, c)
        for j, (n, d) in enumerate(((3, 5), (4, 5), (2, 5))): E[63 + 3 * t + j] = E[9 + t].scaled(n, d)
    E[38] = E[40] = E[27]
    E[16] = Img(32, 32); E[16].frame(0, 0, 32, 32, (255, 255, 200), 2)
    E[33], E[44] = plain(240, 40, (40, 40, 40)), plain(160, 120, (20, 20, 60))
    E[34] = sheet(96, 80, AMENU, [hue(k, 5) for k in range(5)])
    E[36] = sheet(48, 96, ASIGN, (WHITE, YELLOW, (240, 80, 80)))
    E[37] = Img(32, 32, GREY)
    E[42], E[43] = minimap(PATH[0], WHITE), minimap(PATH[1], YELLOW)
    E[59], E[60], E[61] = plain(120, 30, (190, 50, 50)), plain(120, 30, (50, 80, 190)), plain(56, 24, YELLOW)
    E[62] = Img(64, 128)
    for k in range(4): E[62].box(0, 32 * k, 64, 32, CARS[k])
    E[84:88] = E[16].scaled(2, 3), E[16].scaled(1, 3), E[4].scaled(2, 3), E[4].scaled(1, 3)
    E[88] = Img(75, 40)
    for r in ((0, 0, 37, 40), (37, 0, 27, 30), (64, 0, 11, 12), (64, 12, 4, 4)): E[88].box(*r, (250, 150, 30))
    E[89] = E[36].scaled(3, 2)
    return E

# --- binary.out and map.out
def course(straight, bends):  # a straight, the checkpoint, bends (each a turn and its length), the finish
    # command lengths 2,4,4,4,3,4,4,2,5,2; command 1 turns the road (dir, amount, over how many units)
    script = [0, 1, 0, 1]                 # two waits run at position 0: they do nothing
    for n in straight: script += [0, n]   # drive n units
    script += [6, 0, 5, 15, 9, 9]         # checkpoint sign (kind 5) 15 units ahead; its time bonus (9+1) x 1024 ms
    turn = 0
    for to, n in bends:                   # turn the road to `to` (right > 0) and drive n units
        script += [1, int(to > turn), abs(to - turn), 10, 0, n]; turn = to
    script += [6, 0, 6, 15, 9, 9]         # finish sign (kind 6): the race ends when it is passed
    return bytes(script + [0, 255, 0, 255])  # trailing waits (keep trackLength long)

def binary():
    sine = b''.join(struct.pack('<H', round(32767 * math.sin(math.pi * i / 64))) for i in range(64))
    frames = b'\x00\xff\xff' * 50      # 50 effect frames, each one 32x32 piece (cell 0 of image 16)
    maps = [struct.pack('>H', 3 * len(p)) + b''.join(bytes(r) for r in p) for p in PATH]
    # by upgrade level 0..9: top speed, accel, grip; then bump, scrape and slide losses,
    # rival step on sharp bends by car type (40: about 0.6 of its step on the straight), and the prize skill
    car = [*range(190, 200), *range(100, 128, 3), *range(40, 90, 5), 5, 4, 10] + [40] * 7 + [20]
    return container([sine, frames] + maps + [bytes(car)])

# --- string tables
NAMES = ['Alex', 'Bea', 'Cory', 'Dina', 'Eli', 'Faye', 'Gus']
M = '\u25bc'  # page mark: every string shown in the typed text box ends with it
ABOUT = ['About', 'Placeholder set', '-', '', 'Keys', 'No key: go', '5/Fire: brake', '4/6: steer',
         'Left soft: menu', '', 'Lane battle:', 'beat the rival.', 'Free run:', 'any car.', 'Challenges:',
         'earn ranks.', 'Shop: upgrade', 'speed, accel,', 'grip.', '', 'Art, text and', 'sound here are',
         'plain stand-ins.', 'End']
ETC = (['Yes', 'No', 'Retry?', 'Menu', 'Back', 'Skip'] + ['-'] * 7
       + ['Choose your car.' + M, 'Choose a type.' + M, 'Choose a rival.' + M, '-', 'No rival', 'Data cleared.' + M,
          'Clear all data?', 'Retry?', 'Challenges', 'Stage ', 'Garage', 'Speed', 'Accel', 'Grip', ' Lv', 'Cash ',
          '+$' + M, 'Next lane open!' + M, 'New car open!' + M, 'All cleared!' + M, 'Buy upgrade?' + M, '-',
          'Now Lv', '!' + M, 'Normal', 'Dash', 'Top ', ' s', 'Locked'] + ABOUT + ['Course 2 open!' + M])
CHAT = ['In front now!', 'Lost the lead!', '-', 'Ouch!', 'Spun out!', 'Way ahead!', 'Just ahead!',
        'Stay ahead!', 'Close behind!', 'Catching up!', 'Not far now!', 'Too far back!']
TABLES = {
    'etc_mess.dat': ETC,
    'main_menu.dat': ['Lane Battle', 'Free Run', 'Challenges', 'Shop', 'Records'],
    'of.dat': ['Off', 'Low', 'Mid', 'High', 'Max', 'Off', 'On'],
    'op_menu.dat': ['Resume', 'Help', 'Options', 'Quit', 'Restart'],
    'sv.dat': ['Sound', 'Vibrate', 'Effects'],
    'tute_mess.dat': ['How to play', 'The car speeds', 'up by itself.', 'Hold 5 or Fire', 'to brake.',
                      '4/6 or Left/', 'Right to steer.', 'Pass CHECK for', 'more time.', 'Reach GOAL to', 'finish.'],
    'player_name.dat': NAMES,
    'car_name.dat': [c + ' car' for c in ('Red', 'Blue', 'Green', 'Gold', 'Purple', 'Orange', 'White')],
    'op_menu2.dat': ['Help', 'Options', 'About', 'Reset', 'Exit'],
    'location_name.dat': ['Course 1', 'Course 2', 'Course 1', 'Course 2'],
    'appVersion.dat': ['Version 1.0'],
    'charactor_mess.dat': [s + M for n in NAMES[1:] for s in ('Beat %s! Go!' % n, 'You beat %s!' % n)]
        + [s + M for s in ('Do not scrape!', 'Beat Bea well!', 'Hold top speed!', 'Brakes are weak!',
                           'Run course 2!', 'Finish fast!')],
}
for t in range(7): TABLES['st%d.dat' % t] = [s + M for s in CHAT]

def string_table(strings):  # int count, then DataOutputStream.writeUTF strings
    out = struct.pack('>i', len(strings))
    for s in strings:
        e = s.encode('utf-8'); out += struct.pack('>H', len(e)) + e
    return out

# --- sounds: format 0 MIDI, one track
SOUNDS = dict(cursol=[84], select=[72, 79], title=[60, 64, 67, 72], choice=[67, 64, 60, 64], talk=[76, 79],
              game0=[60, 62, 64, 65, 67, 65, 64, 62], game1=[57, 60, 64, 60, 62, 65, 69, 65], crash=[40, 36],
              ditch=[45], drift=[88, 86], extend=[72, 76, 79], go=[84, 84], lose=[67, 64, 60],
              win=[60, 64, 67, 72], end=[72, 67, 60], **{'123': [72]}, **{'engine%d' % i: [34 + 2 * i] for i in range(1, 6)})

def midi(notes):
    trk = b''.join(bytes([0, 0x90, n, 80, 48, 0x80, n, 0]) for n in notes) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

def main():
    put('logo.png', plain(120, 60, (40, 40, 120)).png())
    put('binary.out', binary())
    put('dam.out', container([bytes([len(a)]) + b''.join(bytes(r) for r in a) for a in ATLAS]))
    put('image.out', container([e.png() for e in images()]))
    # Bends turn 30, sharper than 27, where a rival's step drops to its car-data byte: a player
    # who holds the steering against them at top speed gains on every rival. Course 0's straight
    # (680 units) holds top speed for more than 10 s, as challenge 2 rates.
    s_bend = [(30, 100), (-30, 100), (0, 10)]
    put('map.out', container([course([255, 255, 170], s_bend), course([150], s_bend)]))
    for name, strings in TABLES.items(): put(name, string_table(strings))
    for name, notes in SOUNDS.items(): put(name + '.mid', midi(notes))

if __name__ == '__main__':
    main()
