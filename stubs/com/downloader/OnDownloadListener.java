// Stand-in for PRDownloader 0.6 (com.downloader, not served): the end of a download.
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
