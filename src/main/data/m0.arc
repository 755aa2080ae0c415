# /m0: sounds, one player a slot. Slots 0-3 are WAV (drills and matches), 6 and 9 MIDI (menu
# music and jingle), 7 and 8 MIDI and 20 and 21 AMR (matches); the others are never loaded.
wav 100                       # 0
wav 100                       # 1
wav 100                       # 2
wav 100                       # 3
empty                         # 4
empty                         # 5
midi 500                      # 6
midi 500                      # 7
midi 500                      # 8
midi 500                      # 9
empty                         # 10
empty                         # 11
empty                         # 12
empty                         # 13
empty                         # 14
empty                         # 15
empty                         # 16
empty                         # 17
empty                         # 18
empty                         # 19
amr 100                       # 20
amr 100                       # 21
empty                         # 22
empty                         # 23
