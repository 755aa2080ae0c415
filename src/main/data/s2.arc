# /s2: court layer 1 (GameLevelScreen.loadStep 9; not for Footwork). Its colours are replaced by
# GameScreen.layerPalette.
sprite                        # 0 net
pal 00000000 FF202020 FFFFFFFF FF3A6EA5 FF2E7D32 FFC1440E FF575757 FF000000
frame 120 10 0 0 1 2
anim 0
