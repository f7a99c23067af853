// Stand-in for PRDownloader 0.6 (com.downloader, not served): initialize(ctx, config) and
// download(url, dir, name).build().setOnProgressListener(..).start(OnDownloadListener). The file is
// fetched with HttpURLConnection on a background thread into dir/name (through "name.temp", which a
// later download of the same target resumes with a Range header); progress, completion and errors
// are posted to the main looper.
package com.downloader;

import android.content.Context;

public final class PRDownloader {

    static PRDownloaderConfig config = PRDownloaderConfig.newBuilder().build();

    private PRDownloader() {
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
        PRDownloader.config = config;
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
