// Stand-in for PRDownloader 0.6 (com.downloader, not served): one download. start() runs it on a
// background thread with HttpURLConnection into dirPath/fileName, via "fileName.temp"; an existing
// temp file is resumed with a Range header. Callbacks run on the main looper.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {

    private static final AtomicInteger IDS = new AtomicInteger();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final int downloadId = IDS.incrementAndGet();
    private OnProgressListener progressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    public int start(final OnDownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(main);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadComplete();
                            }
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(new Error(e.toString()));
                            }
                        }
                    });
                }
            }
        }, "PRDownloader-" + downloadId);
        worker.setDaemon(true);
        worker.start();
        return downloadId;
    }

    private void fetch(Handler main) throws IOException {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".temp");
        long have = PRDownloader.config != null && PRDownloader.config.isDatabaseEnabled() && temp.isFile() ? temp.length() : 0;
        if (have == 0) {
            temp.delete();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setInstanceFollowRedirects(true);
        if (have > 0) {
            conn.setRequestProperty("Range", "bytes=" + have + "-");
        }
        try {
            int code = conn.getResponseCode();
            boolean append;
            if (code == HttpURLConnection.HTTP_PARTIAL && have > 0) {
                append = true;
            } else if (code >= 200 && code < 300) {
                append = false;
                have = 0;
            } else {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long length = conn.getContentLengthLong();
            final long total = length < 0 ? -1 : length + have;
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(temp, append);
            try {
                byte[] buf = new byte[8192];
                long done = have;
                long lastPost = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastPost >= 100 || done == total) {
                        lastPost = now;
                        postProgress(main, done, total);
                    }
                }
                out.flush();
                postProgress(main, done, total < 0 ? done : total);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        if (!temp.renameTo(target)) {
            throw new IOException("cannot rename " + temp + " to " + target);
        }
    }

    private void postProgress(Handler main, final long done, final long total) {
        final OnProgressListener l = progressListener;
        if (l == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onProgress(new Progress(done, total));
            }
        });
    }
}
