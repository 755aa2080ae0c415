# /d2: the menus. Read at menu-load steps 3-17 with the archive open the whole time.
strings text/t1.txt           # 0, 1 string table 1
strings text/t0.txt           # 2, 3 string table 0
sprite                        # 4 title picture, rendered into the screen image: palette 0 for the
pal 00000000 FF2E7D32 FFFFFFFF # title screen, palette 1 behind the menus (drawn from y 9)
pal 00000000 FF1B2A4A FF1B2A4A
frame 128 116 0 0 1 2
# 5-9: the text fonts, all with the glyph order of metrics 5. Frame 0 is '@', which no text
# uses: the name entry takes its size as the grid cell, so the menu font widens it. The text
# fonts are 8 px high, which the 10-px title bar and the 11-px menu rows hold. Palettes: 0 white,
# 1 yellow, 2 orange; each is transparent, ink, shadow.
metrics text 32 126 1 3 0 @   # 5
font text Dialog 0 7          # 6 main font
pal 00000000 FFFFFFFF FF000000
pal 00000000 FFFFE000 FF000000
pal 00000000 FFFF9E00 FF000000
font text Dialog 1 11 shadow  # 7 title font
pal 00000000 FFFFFFFF FF202020
pal 00000000 FFFFE000 FF202020
pal 00000000 FFFF9E00 FF202020
font text Dialog 0 7 cell=10 b=2190 # 8 menu font; 'b', the name entry's delete cell, is an arrow
pal 00000000 FFFFFFFF FF000000
pal 00000000 FFFFE000 FF000000
pal 00000000 FFFF9E00 FF000000
font text Dialog 0 7          # 9 small font
pal 00000000 FFFFFFFF FF000000
pal 00000000 FFFFE000 FF000000
pal 00000000 FFFF9E00 FF000000
# 10-12: the number fonts, chars '+' to ':'.
metrics numbers 43 58 1 3 0 0 # 10
font numbers Dialog 1 9       # 11
pal 00000000 FFFFFFFF FF000000
pal 00000000 FFFFE000 FF000000
pal 00000000 FFFF9E00 FF000000
font numbers Dialog 1 9 shadow # 12
pal 00000000 FFFFFFFF FF202020
pal 00000000 FFFFE000 FF202020
pal 00000000 FFFF9E00 FF202020
sprite                        # 13 interface icons, drawn through animations 0-11
pal 00000000 FF0D3B6E FF1A85E7 FF575757 FFFFF000 FFFFFFFF FFFFD600 FFC0C0C0 FFCD7F32 FF2E9E3E FF98A5A5
frame 128 10 0 0 1            # 0 title bar at (0, 0)
frame 128 8 0 -8 1            # 1 soft-key bar, bottom at y 116
frame 46 11 0 0 2 4           # 2 end of the selected menu row
frame 40 11 0 0 3 10          # 3 end of the other menu rows
frame 16 16 -8 -8 0 4         # 4 mark on a picked player
frame 7 5 -3 -5 5             # 5 up arrow, bottom centre
frame 7 5 -3 0 5              # 6 down arrow, top centre
frame 5 5 0 -2 6              # 7 star
frame 13 13 0 0 6 5           # 8 calendar: major
frame 13 13 0 0 7 5           # 9 calendar: masters
frame 13 13 0 0 8 5           # 10 calendar: small event
frame 13 13 0 0 9 5           # 11 calendar: training
frame 7 5 -3 -5 4             # 12 up arrow, lit
frame 7 5 -3 0 4              # 13 down arrow, lit
anims 0 4
anim 5:6 12:6
anim 6:6 13:6
anims 7 11
sprite                        # 14 portraits, flags and arrows, drawn through animations 0-33
# 0 transparent, 1 white, 2 yellow, 3-12 portraits, 13-23 flags, 24 keypad key (lit in palette 1)
pal 00000000 FFFFFFFF FFFFF000 FFC62828 FF1565C0 FF2E7D32 FFF9A825 FF6A1B9A FF00838F FFEF6C00 FF4E342E FF37474F FFAD1457 FF75AADB FF012169 FF171796 FFC60B1E FF0055A4 FFC8102E FF202020 FF009246 FFD52B1E FFFF0000 FF3C3B6E FF575757
pal 00000000 FFFFFFFF FFFFF000 FFC62828 FF1565C0 FF2E7D32 FFF9A825 FF6A1B9A FF00838F FFEF6C00 FF4E342E FF37474F FFAD1457 FF75AADB FF012169 FF171796 FFC60B1E FF0055A4 FFC8102E FF202020 FF009246 FFD52B1E FFFF0000 FF3C3B6E FF1A85E7
frames 10 16 16 -8 -8 3+ 1    # 0-9 player portraits, centred
frame 1 1 0 0 0               # 10 unused
frames 11 9 6 0 0 13+ 1       # 11-21 flags of countries 0-10
frames 8 12 12 -6 -6 24 1     # 22-29 keypad keys, centred
frame 1 1 0 0 0               # 30 unused
frame 1 1 0 0 0               # 31 unused
frame 4 7 0 -3 1              # 32 left arrow, its left edge at x
frame 4 7 -4 -3 1             # 33 right arrow, its right edge at x
frame 4 7 0 -3 2              # 34 left arrow, lit
frame 4 7 -4 -3 2             # 35 right arrow, lit
anims 0 31
anim 32:6 34:6
anim 33:6 35:6
png 60 26 2D5DA1 FFFFFF       # 15 court preview: hard
png 60 26 C0603A FFFFFF       # 16 court preview: clay
png 60 26 3E8E3A FFFFFF       # 17 court preview: grass
