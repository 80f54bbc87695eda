/*
 * Adapts RxJava's Subscriber to the backend's reply envelope. Every JSON reply is parsed for its
 * base info, and a result of "Y" goes to onSuccess while any other result goes to
 * onError(BaseInfoEntity). Transport failures still arrive at onError(Throwable).
 */
package com.veltefen.eft.net;

import com.veltefen.eft.entity.BaseEntity;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.google.gson.JsonObject;

import rx.Subscriber;

public abstract class EidSubscriber extends Subscriber<JsonObject> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onNext(JsonObject jsonObject) {
        BaseEntity entity = new BaseEntity();
        entity.parseJson(jsonObject);
        // Assumes base info and its result are present; the comparison is exact and
        // case-sensitive.
        if(entity.getBaseInfoEntity().getResult().equals("Y")){
            onSuccess(jsonObject);
        }else {
            onError(entity.getBaseInfoEntity());
        }
    }

    public abstract void onSuccess(JsonObject jsonObject);

    public abstract void onError(BaseInfoEntity entity);
}
