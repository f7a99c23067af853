/*
 * Maps lowercase file extensions to icon-font character reference strings; getIconForPath takes
 * the extension from a path and looks it up, giving null for extensions without an entry.
 */
package com.gallatia.nautilus.util;

import java.util.HashMap;

/**
 * 文件图标对应的字体集
 */
public class FileIconMap {
    private static HashMap<String,String> iconMap;

    static{
        iconMap = new HashMap<String,String>();
        iconMap.put("doc","&#xe616;");
        iconMap.put("ppt","&#xe653;");
        iconMap.put("txt","&#xe623;");
        iconMap.put("xls","&#xe624;");
        iconMap.put("xlsx","&#xe624;");
        iconMap.put("docx","&#xe614;");
        iconMap.put("pptx","&#xe61e;");
    }

    /**
     * The lookup is case-sensitive, so "DOC" finds nothing here, while getIconForPath lowercases
     * first.
     */
    public static String getIconByExtension(String extension){
        return iconMap.get(extension);
    }
    
    public static String getIconForPath(String path){
        try{
            // With no dot, lastIndexOf gives -1 and the whole path is used as the extension; a
            // null path throws and yields "".
            int lastPointIndex = path.lastIndexOf(".");
            String extension = path.substring(lastPointIndex+1);
            return iconMap.get(extension.toLowerCase());
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }
}
