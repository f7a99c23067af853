/*
 * Callback that hands a selected item's position to its receiver.
 */
package com.gallatia.nautilus.util.text;

public interface OnItemSelectedListener {
    void onItemSelected(int position);
}
