# NAME   S  F  W|- SENDER BODY
S1F1     1  1  W   HE
S1F2_H   1  2  -   H    <L>
S1F2_E   1  2  -   E    <L <A "EQUIP1"> <A "01.000">>
S2F49    2  49 W   H    <L <B 0> <A "LOAD"> <L <B 1> <B 0> <A LOTID> <L NOI1 <L NOI2 <L <A WAFERID> <A PPID>>>>>>
S2F50    2  50 -   E    <L <B 0> <L <A "PODID"> <A LOTID>>>
S6F11    6  11 W   E    <L <U2 DATAID> <U2 8> <L <A "DATA1"> <A "DATA2"> <A "YYYYMMDDhhmmss">>>
S6F12    6  12 -   H    <B 0>
