/*
 * Queries the phone data table and turns each non-empty number into a ContactInfo after
 * normalising the number. Results come sorted by display name.
 */
package com.gallatia.nautilus.util;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取手机通讯录（需要 READ_CONTACTS 权限）
 */
public class ContactReader {

    /**
     * 每个电话号码一条，号码去掉空格、横线和 +86 前缀；没有名字的用号码作名字
     */
    public static List<ContactInfo> getContacts(Activity activity) {
        List<ContactInfo> contacts = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (cursor == null) {
            // With no cursor the result is an empty list, never null.
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                // Indexes 0 and 1 follow the projection order, name then number.
                String name = cursor.getString(0);
                String phone = cursor.getString(1);
                if (TextUtils.isEmpty(phone)) {
                    continue;
                }
                // For example, "+86 138-0000-0000" becomes "+8613800000000", then loses the prefix
                // to give "13800000000".
                phone = phone.replace(" ", "").replace("-", "");
                if (phone.startsWith("+86")) {
                    phone = phone.substring(3);
                }
                // A contact with two numbers yields two entries, and equal numbers are not merged.
                contacts.add(new ContactInfo(TextUtils.isEmpty(name) ? phone : name, phone));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }
}
