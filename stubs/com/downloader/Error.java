// Stand-in for PRDownloader 0.6 (com.downloader, not served): why a download failed.
package com.downloader;

public class Error {

    private final String message;

    Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Error: " + message;
    }
}
