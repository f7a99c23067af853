/*
 * Builds paths for app-private storage under the cache and files directories. Every getter except
 * getCacheDirPath goes through makeDir, so callers get a directory that has been created if it was
 * missing.
 */
package com.gallatia.nautilus.util;

import com.gallatia.nautilus.SysApplication;

import java.io.File;

/**
 * 应用的缓存与下载目录。都在应用的内部存储中（设置里的“清除缓存”会一并清掉），
 * 返回的目录已经创建好。
 */
public class CacheDirUtil {

    /**
     * 缓存根目录：内部缓存目录（安装包下载到这里）
     */
    public static String getCacheDirPath() {
        return SysApplication.getInstance().getCacheDir().getAbsolutePath();
    }

    /**
     * 下载目录：内部文件目录下的 download
     */
    public static String getDownloadDir() {
        return makeDir(new File(SysApplication.getInstance().getFilesDir(), "download"));
    }

    /**
     * 按类型存放下载文件的目录，如 "file"、"outlinkVideo"
     */
    public static String getCacheDir(String type) {
        // Nests under the download directory, so getCacheDir("file") gives
        // <filesDir>/download/file and creates both levels.
        return makeDir(new File(getDownloadDir(), type));
    }

    /**
     * 图片缓存目录，如 "image"
     */
    public static String getImageCacheDir(String name) {
        return makeDir(new File(getCacheDirPath(), name));
    }

    /**
     * 临时目录（解密后的文件）
     */
    public static String getTempDir() {
        return makeDir(new File(getCacheDirPath(), "temp"));
    }

    private static String makeDir(File dir) {
        if (!dir.exists()) {
            // mkdirs also creates missing parents; its result is not checked, so the path is
            // returned either way.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
