// Stand-in for TimePickerDialog 1.0 (com.jzxiang.pickerview, not served): the chosen time, in
// milliseconds since the epoch.
package com.jzxiang.pickerview.listener;

import com.jzxiang.pickerview.TimePickerDialog;

public interface OnDateSetListener {

    void onDateSet(TimePickerDialog timePickerView, long millseconds);
}
