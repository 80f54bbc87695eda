package com.veltefen.eft.entity;

import java.io.Serializable;

/**
 * The app update on offer, as the apkVersion reply gives it (Gson maps the keys by field name).
 */
public class UpdateInfoEntity implements Serializable {

    private String version;
    private String updateContent;
    private int compelUpdate; // 1 forced, 0 may wait until next time
    private String downloadPath;

    public String getVersion() {
        return version;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public int getCompelUpdate() {
        return compelUpdate;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
