/*
 * Immutable record of one content description received from the server, together with its tag
 * names, a version, a file name and two flags. Every field is fixed by the constructor and only
 * read afterwards. OldFixDBManager stores it column for column and rebuilds it in the same order,
 * keeping the two flags as 0/1 integers.
 */
package com.zalsalio.oldfix.entity;

/**
 * A content text from the server: desContent describes the view whose id name is accId.
 */
public class ContentEntity {
    private final String ver;
    private final String accId;
    private final String tagName;
    private final String tagDisplayName;
    private final String md5FileName;
    private final String desContent;
    private final boolean region;
    private final boolean focusEnable;

    /**
     * Argument order matches the column order getContents reads back, so the two must change
     * together.
     */
    public ContentEntity(String ver, String accId, String tagName, String tagDisplayName, String md5FileName, String desContent, boolean region, boolean focusEnable) {
        this.ver = ver;
        this.accId = accId;
        this.tagName = tagName;
        this.tagDisplayName = tagDisplayName;
        this.md5FileName = md5FileName;
        this.desContent = desContent;
        this.region = region;
        this.focusEnable = focusEnable;
    }

    public String getVer() {
        return ver;
    }

    public String getAccId() {
        return accId;
    }

    public String getTagName() {
        return tagName;
    }

    public String getTagDisplayName() {
        return tagDisplayName;
    }

    public String getMd5FileName() {
        return md5FileName;
    }

    public String getDesContent() {
        return desContent;
    }

    public boolean isRegion() {
        return region;
    }

    public boolean isFocusEnable() {
        return focusEnable;
    }

    @Override
    public String toString() {
        // Prints every field, nulls as "null", for logging.
        return "ContentEntity{ver=" + ver + ", accId=" + accId + ", tagName=" + tagName + ", tagDisplayName=" + tagDisplayName
                + ", md5FileName=" + md5FileName + ", desContent=" + desContent + ", region=" + region + ", focusEnable=" + focusEnable + "}";
    }
}
