# /d1: streamed while a drill loads (GameLevelScreen.loadStep 19).
empty                         # 0 read by no code
strings text/t2.txt           # 1, 2 string table 2
