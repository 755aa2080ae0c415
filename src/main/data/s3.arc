# /s3: the player body (menu-load step 23; 4 palettes, one per player on court). Colours follow
# TennisGame.buildPalette: transparent, skin x3, hair x3, shirt x2, unused, shoes, shorts x3,
# 2 fixed, band x2. Frames are drawn with their bottom centre at the feet.
sprite
pal 00FF00FF FFF1C27D FFE0AC69 FFC68642 FF3E2723 FF2A1810 FF1A0F0A FFFFFFFF FFD0D0D0 00000000 FFFFFFFF FF1A237E FF151C66 FF0F144D FFF0FF00 FFBBAA1B FFFFFFFF FFE0E0E0
pal 00FF00FF FFF1C27D FFE0AC69 FFC68642 FF3E2723 FF2A1810 FF1A0F0A FFE53935 FFB71C1C 00000000 FFFFFFFF FF1A237E FF151C66 FF0F144D FFF0FF00 FFBBAA1B FFFFFFFF FFE0E0E0
pal 00FF00FF FFF1C27D FFE0AC69 FFC68642 FF3E2723 FF2A1810 FF1A0F0A FF1E88E5 FF0D47A1 00000000 FFFFFFFF FF1A237E FF151C66 FF0F144D FFF0FF00 FFBBAA1B FFFFFFFF FFE0E0E0
pal 00FF00FF FFF1C27D FFE0AC69 FFC68642 FF3E2723 FF2A1810 FF1A0F0A FF43A047 FF1B5E20 00000000 FFFFFFFF FF1A237E FF151C66 FF0F144D FFF0FF00 FFBBAA1B FFFFFFFF FFE0E0E0
frame 12 20 -6 -20 7 1        # 0 standing
frame 12 20 -6 -20 8 1        # 1 standing, other foot
frame 12 19 -6 -19 7 4        # 2 ready
frame 12 20 -6 -20 11 1       # 3 turned
anim 0:8 1:8                  # 0 idle
anim 1:6 2:6                  # 1
anim 2:6 1:6                  # 2
anim 0:12 3:12                # 3 preview of a new player
anim 0:4 2:4                  # 4-11 moves
anim 0:4 2:4
anim 0:4 2:4
anim 0:4 2:4
anim 0:4 2:4
anim 0:4 2:4
anim 0:4 2:4
anim 0:4 2:4
