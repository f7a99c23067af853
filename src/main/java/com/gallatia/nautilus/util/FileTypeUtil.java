/*
 * Classifies files by the text after the last dot of a path or name, using fixed extension lists
 * for video, image, audio and office formats plus inline lists for Word, Excel and PowerPoint.
 * getFileExtension is the shared first step. Each is* method lowercases its result and checks
 * membership with a linear scan. getFileIconResId maps an extension to a drawable resource,
 * falling back to a generic document icon.
 */
package com.gallatia.nautilus.util;

import android.text.TextUtils;

import com.gallatia.nautilus.R;

/**
 * 文件类型工具类
 */
public class FileTypeUtil {
    
    /* 视频格式 */
    private static String[] videoExtensions = new String[] { "mp4", "avi", "wma", "rmvb", "rm", "flash", "mid", "3gp", "dat",
            "swf", "wmv", "webm", "vob", "mpg", "mkv", "flv", "asf", "mov", "ogg" };
    
    /* 图片格式 */
    private static String[] imageExtensions = new String[] { "jpg", "jpeg", "png", "gif", "ico", "bmp","heic" };
    
    /* 音频格式 */
    private static String[] audioExtensions = new String[]{"mp3","wav"};
    
    /* office格式 */
    private static String[] officeExtensions ={"doc","docx","xls","xlsx","ppt","pptx"};
    
    /**
     * 判断是否为视频文件
     * @param path 文件绝对路径或者文件名
     */
    public static Boolean isVideo(String path) {
        // A null or empty path gives an empty extension, which matches no list entry, so the
        // result is false.
        String extension = getFileExtension(path).toLowerCase();
        Boolean isVideo = false;
        for (int i = 0; i < videoExtensions.length; i++) {
            if (videoExtensions[i].equals(extension)) {
                isVideo = true;
                break;
            }
        }
        return isVideo;
    }
    
    /**
     * 判断是否为图片文件
     * @param path 文件绝对路径或者文件名
     */
    public static Boolean isImage(String path) {
        // Lowercasing lets "IMG.JPG" match "jpg".
        String extension = getFileExtension(path).toLowerCase();
        Boolean isImage = false;
        for (int i =0; i<imageExtensions.length;i++) {
            if (imageExtensions[i].equals(extension)) {
                isImage = true;
                break;
            }
        }
        return isImage;
    }
    
    /**
     * 判断是否为office文件
     * @param path 文件绝对路径或者文件名
     */
    public static Boolean isOffice(String path) {
        String extension = getFileExtension(path).toLowerCase();
        Boolean isOffice = false;
        for (int i =0; i<officeExtensions.length;i++) {
            if (officeExtensions[i].equals(extension)) {
                isOffice = true;
                break;
            }
        }
        return isOffice;
    }
    
    /**
     * 判断是否为音频文件
     * @param path 文件绝对路径或者文件名
     */
    public static Boolean isAudio(String path) {
        String extension = getFileExtension(path).toLowerCase();
        Boolean isAudio = false;
        for (int i =0; i<audioExtensions.length;i++) {
            if (audioExtensions[i].equals(extension)) {
                isAudio = true;
                break;
            }
        }
        return isAudio;
    }
    
    /**
     * 判断是否为excel文件
     * @param path 文件绝对路径或者文件名
     */
    public static Boolean isExcel(String path){
        // This local array is built on each call; both entries also appear in officeExtensions.
        String[] excelExtension = {"xls","xlsx"};
        String extension = getFileExtension(path).toLowerCase();
        Boolean isExcel =false;
        for (int i=0; i<excelExtension.length; i++) {
            if (excelExtension[i].equals(extension)) {
                isExcel = true;
                break;
            }
        }
        return isExcel;
    }
    
    /**
     * 判断是否为word文件
     * @param path 文件完整路径
     * @return 判断是否为word文件
     */
    public static Boolean isWord(String path){
        String[] wordExtension = {"doc","docx"};
        String extension = getFileExtension(path).toLowerCase();
        Boolean isWord =false;
        for (int i=0; i<wordExtension.length; i++) {
            if (wordExtension[i].equals(extension)) {
                isWord = true;
                break;
            }
        }
        return isWord;
    }
    
    /**
     * 判断是否为ppt文件
     * @param path 文件完整路径
     * @return 判断是否为ppt文件
     */
    public static Boolean isPowerPoint(String path){
        String[] powerPointExtension = {"ppt","pptx"};
        String extension = getFileExtension(path).toLowerCase();
        Boolean isPowerPoint =false;
        for (int i=0; i<powerPointExtension.length; i++) {
            if (powerPointExtension[i].equals(extension)) {
                isPowerPoint = true;
                break;
            }
        }
        return isPowerPoint;
    }
    
    /**
     * 判断是否为excel/word文件
     * @param path 文件完整路径
     * @return 判断是否为excel/word文件
     */
    public static Boolean isWordOrExcel(String path){
        // True for doc, docx, xls or xlsx; the Word check runs first.
        return isWord(path) || isExcel(path);
    }
    

    /**
     * 判断文件为office或pdf
     */
    public static Boolean isOfficeOrPdf(String path){
        String extension = getFileExtension(path).toLowerCase();
        // True when either the office list or "pdf" matches; e.g. "a.PDF" lowercases to "pdf" and
        // passes.
        if(!isOffice(path) && !"pdf".equals(extension)){
            return false;
        }
        
        return true;
    }
    
    /**
     * 判断文件是否为html/htm
     */
    public static Boolean isHtml(String path){
        String extension = getFileExtension(path).toLowerCase();
        // Both "html" and "htm" are accepted.
        if(!"html".equals(extension) && !"htm".equals(extension)){
            return false;
        }
        
        return true;
    }
    
    /**
     * 判断文件是否为pdf
     */
    public static Boolean isPdf(String path){
        String extension = getFileExtension(path).toLowerCase();
        if("pdf".equals(extension)){
            return true;
        }
        return false;
    }
    
    /**
     * 获取文件对应的图标的id
     */
    public static int getFileIconResId(String path){
        // The documents icon is kept when no branch below matches.
        int resId = R.drawable.documents;
        
        // The extension is not lowercased here, so the doc, xls, pdf and txt checks are
        // case-sensitive: "Report.DOC" skips them and, matching no later test, keeps the fallback
        // icon.
        String extension = getFileExtension(path);
        
        if("doc".equals(extension) || "docx".equals(extension)){
            resId = R.drawable.doc;
        }else if("xls".equals(extension) || "xlsx".equals(extension)){
            resId = R.drawable.xls;
        }else if("pdf".equals(extension)){
            resId = R.drawable.pdf;
        }else if("txt".equals(extension)){
            resId = R.drawable.txt;
        }else if(FileTypeUtil.isImage(path)){
            resId = R.drawable.jpg;
        }else if("ppt".equals(extension.toLowerCase()) || "pptx".equals(extension.toLowerCase())){
                resId = R.drawable.ppt;
        }else if(FileTypeUtil.isVideo(path)){
            resId = R.drawable.movie;
        }
         
        return resId;
    }
    
    /**
     * 获取文件扩展名;
     */
    public static String getFileExtension(String path){
        // Null or empty input returns "" at once.
        if(TextUtils.isEmpty(path)) return "";
        
        // Only the last dot counts: "archive.tar.gz" gives "gz", and "dir.v2/readme" gives
        // "v2/readme" because directory parts are not excluded.
        int i = path.lastIndexOf('.');
        if(i>-1){
            path = path.substring(i+1);
        }else{
            path = "";
        }
        
        return path;
    }
}
