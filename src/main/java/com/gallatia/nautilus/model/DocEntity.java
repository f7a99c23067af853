/*
 * Bean for a directory: id, name, creator, and creation and update times as strings, with getters
 * and setters only.
 */
package com.gallatia.nautilus.model;

/**
 * 目录
 */
public class DocEntity {

    /**
     * Boxed, so a missing id stays null instead of defaulting to 0.
     */
    private Integer id;
    private String name;
    private String creator;
    /**
     * The time fields are all lower case, unlike FileEntity's createTime, so the accessors here
     * are getCreatetime and getUpdatetime.
     */
    private String createtime;
    private String updatetime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
