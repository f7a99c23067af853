// Stand-in for dmcbig MediaPicker (com.dmcbig.mediapicker, not served): the result code and the
// result extra of PickerActivity, and its optional max-count extra.
package com.dmcbig.mediapicker;

public class PickerConfig {

    /** PickerActivity finishes with this result code when the user confirms a selection. */
    public static final int RESULT_CODE = 19901026;
    /** ArrayList<Media> of the chosen items. */
    public static final String EXTRA_RESULT = "select_result";
    /** Optional int extra: how many items may be chosen (default 40). */
    public static final String MAX_SELECT_COUNT = "max_select_count";
}
