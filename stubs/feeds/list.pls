[playlist]
; Stand-in playlist file served by the local HTTP server (tests).
File1=feed-episode2.wav
Title1=PLS Episode
Length1=1
NumberOfEntries=1
Version=2
