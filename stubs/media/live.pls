[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8089/live
Title1=Stub Live
Length1=-1
Version=2
