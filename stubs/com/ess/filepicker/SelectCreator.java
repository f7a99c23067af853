// Stand-in for the ess FilePicker (com.ess.filepicker, not served): the options of one pick.
// setTargetPath and setTitle stand for the two members the app's fork had without public names:
// the folder to browse first and the screen's title.
package com.ess.filepicker;

import android.app.Activity;
import android.content.Intent;

import com.ess.filepicker.activity.SelectFileActivity;

public final class SelectCreator {

    private final Activity activity;
    private final boolean scan;
    private int maxCount = 1;
    private String[] fileTypes = new String[0];
    private int requestCode;
    private String targetPath;
    private String title;

    SelectCreator(Activity activity, boolean scan) {
        this.activity = activity;
        this.scan = scan;
    }

    public SelectCreator setMaxCount(int maxCount) {
        this.maxCount = Math.max(1, maxCount);
        return this;
    }

    public SelectCreator setFileTypes(String... fileTypes) {
        this.fileTypes = fileTypes == null ? new String[0] : fileTypes;
        return this;
    }

    public SelectCreator requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** The folder to browse first; empty or missing means the storage root. */
    public SelectCreator setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    public SelectCreator setTitle(String title) {
        this.title = title;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, SelectFileActivity.class);
        intent.putExtra(SelectFileActivity.EXTRA_SCAN, scan);
        intent.putExtra(SelectFileActivity.EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(SelectFileActivity.EXTRA_FILE_TYPES, fileTypes);
        intent.putExtra(SelectFileActivity.EXTRA_TARGET_PATH, targetPath);
        intent.putExtra(SelectFileActivity.EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }
}
