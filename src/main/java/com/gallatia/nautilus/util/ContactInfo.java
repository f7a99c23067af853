/*
 * Holds one phone contact's name and number, both fixed at construction, plus a selected flag a
 * list can toggle, which starts false.
 */
package com.gallatia.nautilus.util;

/**
 * 手机通讯录中的联系人
 */
public class ContactInfo {

    private String name;
    private String phone;
    // 列表中是否选中
    private boolean selected;

    public ContactInfo(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
