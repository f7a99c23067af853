// Stand-in for dmcbig MediaPicker (com.dmcbig.mediapicker, not served): the result code and the
// result extra of PickerActivity.
package com.dmcbig.mediapicker;

public class PickerConfig {

    /** PickerActivity finishes with this result code when the user confirms a selection. */
    public static final int RESULT_CODE = 19901026;
    /** ArrayList<Media> of the chosen items. */
    public static final String EXTRA_RESULT = "select_result";
}
