# /ads: the catalog (menu-load step 21).
sprite                        # 0 catalog art: animations 0 and 1 are the page arrows; frames 16-28
pal 00000000 FFFFFFFF FFFFF000 FFD32F2F FF1A85E7 FF2E9E3E FF575757 FF00897B FFEF6C00 FF8E24AA FF00ACC1
frame 5 9 -5 -4 1             # 0 right arrow at the right edge
frame 5 9 -5 -4 2             # 1 right arrow, lit
frame 5 9 0 -4 1              # 2 left arrow at the left edge
frame 5 9 0 -4 2              # 3 left arrow, lit
frames 12 1 1 0 0 0           # 4-15 unused
frame 20 7 0 0 3 1            # 16 "new" badge on the menu row
frame 100 40 -50 -20 7 1      # 17 picture of entry 11
frame 100 30 -50 -15 4 1      # 18 header of entries 3-6
frame 100 30 -50 -15 5 1      # 19 header of entries 7-10
frame 100 30 -50 -15 8 1      # 20 picture of entry 12
frames 8 20 14 0 0 3+ 1       # 21-28 icons of entries 3-10
anim 0:6 1:6
anim 2:6 3:6
png 60 36 1E88E5 FFFFFF       # 1 picture of entry 0
png 60 36 E53935 FFFFFF       # 2 picture of entry 1
png 60 36 43A047 FFFFFF       # 3 picture of entry 2
strings text/t4.txt           # 4, 5 string table 4
