/*
 * Bean for an entry in the recycle bin, which may be a file or a directory; all its fields are
 * strings.
 */
package com.gallatia.nautilus.model;

/**
 * 回收站中的文件或目录
 */
public class FileItem {

    private String id;
    private String name;
    private String optName;
    // "doc" 表示目录
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOptName() {
        return optName;
    }

    public void setOptName(String optName) {
        this.optName = optName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
