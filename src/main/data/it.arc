# /it: read as the game starts. TennisGame opens it at screen state 1 (intro sprite) and keeps it
# open until menu-load step 1 (the logo, then TennisGame.loadTables).
sprite                        # 0 intro logo: frame 0 drawn centred at (64, 58) over the loading bar
pal 00000000 FF1A85E7 FFFFFFFF
frame 96 40 -48 -20 1 2
sprite                        # 1 title logo: frame 0 drawn at (0, 116 - height) on the title screen
pal 00000000 FFF0C000 FF6D0505
frame 48 20 0 0 1 2
tables tables.txt             # 2 packedData, 3 packedCodes (TennisGame.loadTables)
