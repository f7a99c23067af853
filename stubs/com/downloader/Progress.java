// Stand-in for PRDownloader 0.6 (com.downloader, not served): bytes downloaded so far and the
// total (-1 while unknown).
package com.downloader;

public class Progress {

    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
