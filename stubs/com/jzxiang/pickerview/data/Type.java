// Stand-in for TimePickerDialog 1.0 (com.jzxiang.pickerview, not served): which wheels to show.
package com.jzxiang.pickerview.data;

public enum Type {
    /** Year, month, day, hour and minute. */
    ALL
}
