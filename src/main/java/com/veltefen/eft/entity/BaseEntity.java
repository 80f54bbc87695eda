/*
 * Gives response entities a shared Gson instance and a BaseInfoEntity that parseJson fills from
 * the whole JSON object; GrantedListEntity overrides parseJson and calls this version first.
 */
package com.veltefen.eft.entity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class BaseEntity implements Serializable {

    protected static final Gson mGson = new Gson();
    private BaseInfoEntity baseInfoEntity;

    public BaseInfoEntity getBaseInfoEntity() {
        return baseInfoEntity;
    }

    public void setBaseInfoEntity(BaseInfoEntity baseInfoEntity) {
        this.baseInfoEntity = baseInfoEntity;
    }

    public void parseJson(JsonObject jsonObject) {
        baseInfoEntity = mGson.fromJson(jsonObject, BaseInfoEntity.class);
    }
}
