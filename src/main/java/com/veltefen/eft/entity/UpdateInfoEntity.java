package com.veltefen.eft.entity;

import java.io.Serializable;

/**
 * <p>描述：</p>应用升级信息, as the apkVersion reply gives it (Gson maps the keys by field name).
 */
public class UpdateInfoEntity implements Serializable {

    private String version;
    private String updateContent;
    private int compelUpdate; //1 强制升级, 0 可以下次再升级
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
