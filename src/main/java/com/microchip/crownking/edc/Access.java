package com.microchip.crownking.edc;

// edc:Access connotes access, not permission
// May be Read, Write, ReadWrite, Unknown
public enum Access {
    /**
     * UNKNOWN has no attribute spelling; it stands for unspecified access.
     */
    READ        //   "Read"
,   WRITE       //   "Write"
,   READWRITE   //   "ReadWrite"
,   UNKNOWN     //   (unspecified)
}
