package com.minezo.audioeditor.cloud;

/**
 * One row of the cloud file list: a file's name, size, date and provider id, as display text.
 */
public class CloudItem {

    private String mId;
    private String mName;
    /**
     * Size and time are kept as formatted strings, so they don't sort as numbers.
     */
    private String mSize;
    private String mModifiedTime;

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public String getModifiedTime() {
        return mModifiedTime;
    }

    public void setModifiedTime(String modifiedTime) {
        mModifiedTime = modifiedTime;
    }
}
