# /s0: drill scenery, streamed (GameLevelScreen.loadStep 11-15).
empty                         # 0 read by no code
empty                         # 1 read by no code
sprite                        # 2 course marks (Serve Target only)
pal 00000000 FF3A6EA5 FFFFFFFF
frame 60 30 0 0 1 2
anim 0
sprite                        # 3 sky: palette = scene 0-2 (day, dusk, night)
pal 00000000 FF87CEEB FFB3E5FC
pal 00000000 FFF4A261 FFFFCC80
pal 00000000 FF1D3557 FF457B9D
frame 128 24 0 0 1 2
anim 0
sprite                        # 4 crowd
pal 00000000 FF795548 FFBCAAA4
frame 128 16 0 0 1 2
anim 0
