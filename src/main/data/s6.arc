# /s6: the training drills (GameLevelScreen). Sprite 0 is drawn through animations only; standing
# things have their bottom centre at the given point, the rest their centre.
sprite                        # 0
pal 00000000 FFFFFFFF FFD32F2F FFFFE000 FF1A85E7 FF9E9E9E FF202020 FF2E9E3E FFEF6C00
frame 20 28 -10 -28 2 1       # 0 board
frame 20 28 -10 -28 3 1       # 1 board, hit
frame 8 18 -4 -18 4 1         # 2 blocker
frame 8 18 -4 -18 4 6         # 3 blocker, other step
frame 14 10 -7 -10 5 1        # 4 ball machine
frame 10 18 -5 -18 8 1        # 5 target walking
frame 10 18 -5 -18 8 6        # 6 target walking, other step
frame 10 6 -5 -6 8            # 7 target coming up
frame 10 12 -5 -12 8          # 8 target half up
frame 18 6 -9 -6 8 6          # 9 target down
frame 8 8 -4 -4 3             # 10 score burst
frame 14 14 -7 -7 3 1         # 11 score burst, larger
frame 18 18 -9 -9 0 3         # 12 score burst, ring
frame 10 18 -5 -18 2 1        # 13 target hit once
frame 10 18 -5 -18 6 2        # 14 target hit twice
frame 10 18 -5 -18 7 1        # 15 target at the net
frame 12 6 -6 -3 0 3          # 16 ring
frame 12 6 -6 -3 0 2          # 17 wrong ring
frame 1 1 0 0 0               # 18 nothing
anim 0                        # 0 board
anim 1:3 0:3 1:3              # 1 board hit, once
anim 18                       # 2 unused
anim 2:6 3:6                  # 3 blocker
anim 4                        # 4 ball machine
anim 5:4 6:4                  # 5 target walks
anim 7:3 8:3 5:3              # 6 target comes up, once
anim 9:6 9:6 9:6              # 7 target knocked down, once
anim 10:2 11:2 12:2           # 8 score burst, once
anim 18                       # 9-21 unused
anim 18
anim 18
anim 18
anim 18
anim 18
anim 18
anim 18
anim 18
anim 18
anim 18
anim 18
anim 18
anim 13:4 6:4                 # 22 target walks, hit once
anim 14:4 13:4                # 23 target walks, hit twice (step 1 is the Target Rush icon)
anim 18                       # 24, 25 unused
anim 18
anim 15:6 15:6                # 26 target reaches the net, once
anim 5:3 6:3 5:3 6:3          # 27 target leaves, once
anim 16                       # 28 ring
anim 17                       # 29 wrong ring
strings text/t3.txt           # 1, 2 string table 3
levels levels/serve.txt       # 3, 4 Serve Target: data, start of each level
levels levels/rush.txt        # 5, 6 Target Rush
levels levels/baseline.txt    # 7, 8 Baseline Aim
levels levels/footwork.txt    # 9, 10 Footwork
levels levels/volley.txt      # 11, 12 Volley Aim
shorts 4                      # 13, 14 Serve Target: 4 instruction pages (the count is read at
shorts 0                      #   the short index that entry 14 gives)
shorts 3                      # 15, 16 Target Rush: 3 pages
shorts 0
shorts 3                      # 17, 18 Baseline Aim: 3 pages
shorts 0
shorts 4                      # 19, 20 Footwork: 4 pages
shorts 0
shorts 3                      # 21, 22 Volley Aim: 3 pages
shorts 0
