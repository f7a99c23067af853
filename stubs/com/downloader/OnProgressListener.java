// Stand-in for PRDownloader 0.6 (com.downloader, not served): progress of a download.
package com.downloader;

public interface OnProgressListener {

    void onProgress(Progress progress);
}
