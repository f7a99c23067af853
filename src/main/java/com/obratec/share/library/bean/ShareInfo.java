/*
 * Plain holder of an index, a channel number and a label, all set in the constructor and
 * changeable through setters. Nothing here checks their values.
 */
package com.obratec.share.library.bean;

public class ShareInfo {
    private int index;
    private int channel;
    private String label;

    public ShareInfo(int index, int channel, String label) {
        this.index = index;
        this.channel = channel;
        this.label = label;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
