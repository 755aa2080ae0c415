# /st: event logos (stageTable columns 5 and 6 pick the sprite and its palette). Animation 0 is
# drawn with its bottom centre at the given point, right of the cup draw.
sprite                        # 0 majors
pal 00000000 FF1565C0 FFFFD600
pal 00000000 FFC1440E FFFFD600
pal 00000000 FF2E7D32 FFFFD600
pal 00000000 FF6A1B9A FFFFD600
frame 30 28 -15 -28 1 2
anim 0
sprite                        # 1 masters
pal 00000000 FFEF6C00 FFC0C0C0
pal 00000000 FF00838F FFC0C0C0
pal 00000000 FFAD1457 FFC0C0C0
pal 00000000 FF37474F FFC0C0C0
frame 28 26 -14 -26 1 2
anim 0
sprite                        # 2 indoor masters
pal 00000000 FF455A64 FFC0C0C0
frame 28 26 -14 -26 1 2
anim 0
sprite                        # 3 small events
pal 00000000 FF0277BD FFCD7F32
pal 00000000 FF8D6E63 FFCD7F32
pal 00000000 FF558B2F FFCD7F32
pal 00000000 FF00695C FFCD7F32
frame 26 22 -13 -22 1 2
anim 0
sprite                        # 4 training camp and custom cup
pal 00000000 FF575757 FFFFFFFF
frame 26 22 -13 -22 1 2
anim 0
