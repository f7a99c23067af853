// Stand-in for the ess FilePicker (com.ess.filepicker, not served): FilePicker.from(activity)
// .chooseForBrowser() browses a folder, .chooseForMimeType() scans storage for files of the given
// types; both open SelectFileActivity, which returns the choice as an ArrayList<EssFile> under
// "extra_result_selection".
package com.ess.filepicker;

import android.app.Activity;

public final class FilePicker {

    private final Activity activity;

    private FilePicker(Activity activity) {
        this.activity = activity;
    }

    public static FilePicker from(Activity activity) {
        return new FilePicker(activity);
    }

    public SelectCreator chooseForBrowser() {
        return new SelectCreator(activity, false);
    }

    public SelectCreator chooseForMimeType() {
        return new SelectCreator(activity, true);
    }
}
