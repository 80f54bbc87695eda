/*
 * Parses a response whose data.list array holds granted entries, each with an app name and an
 * access time, on top of the common fields kept by BaseEntity. The constructor parses at once, so
 * a JSON object without that shape makes construction fail.
 */
package com.veltefen.eft.entity;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

public class GrantedListEntity extends BaseEntity {
    private List<GrantedItem> grantedItemList;

    public GrantedListEntity(JsonObject jsonObject) {
        parseJson(jsonObject);
    }

    public List<GrantedItem> getGrantedItemList() {
        return grantedItemList;
    }

    public void setGrantedItemList(List<GrantedItem> grantedItemList) {
        this.grantedItemList = grantedItemList;
    }

    @Override
    public void parseJson(JsonObject jsonObject) {
        super.parseJson(jsonObject);
        // get returns null when data is absent, so this chained call throws; a data value that is
        // not an object throws too.
        JsonObject data = jsonObject.get("data").getAsJsonObject();
        // The anonymous TypeToken subclass carries the generic List<GrantedItem> type to Gson;
        // when list is absent, the field ends up null rather than empty.
        grantedItemList = mGson.fromJson(data.get("list"), new TypeToken<List<GrantedItem>>() {
        }.getType());
    }

    public static class GrantedItem implements Serializable {
        private String appName;
        private String accTime;

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getAccTime() {
            return accTime;
        }

        public void setAccTime(String accTime) {
            this.accTime = accTime;
        }
    }
}
