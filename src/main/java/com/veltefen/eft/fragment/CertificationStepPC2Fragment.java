/*
 * One step of a PC certification flow that captures a face and moves the host screen to step 3.
 * The first time the fragment resumes or changes visibility, it opens the live-body capture once.
 * The capture result reaches CmpFragment's upload pipeline through super.onActivityResult, which
 * sends the portrait with the sequence id from the arguments and calls back into onLiveBodySuccess
 * or onLiveBodyFail. A separate result under request code 6666 carries its own success flag and
 * sequence id. Each success hands the new biz_seqid to CertificationPCActivity, so that activity
 * must host the fragment.
 */
package com.veltefen.eft.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.veltefen.eft.R;
import com.veltefen.eft.activity.CertificationPCActivity;
import com.veltefen.eft.activity.RegisterWayActivity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.utils.UIUtils;
import com.google.gson.JsonObject;

import rx.Observable;

public class CertificationStepPC2Fragment extends CmpFragment {

    Unbinder unbinder;
    /**
     * Sequence id from the previous step, read from the "biz_seqid" argument and sent with the
     * portrait.
     */
    String mPreBizSeqid;
    /**
     * Guards the live-body launch so it happens only once, whichever of onResume or
     * onHiddenChanged runs first.
     */
    boolean isNeedBodyLive = true;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_certification_2, null);
        unbinder = ButterKnife.bind(this, contentView);
        // getArguments() must be set by whoever creates the fragment; getString gives null when
        // the key is absent.
        mPreBizSeqid = getArguments().getString("biz_seqid");
        return contentView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isNeedBodyLive) {
            UIUtils.openLiveBodyActivity(this);
            isNeedBodyLive = false;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onHiddenChanged fires on both hide and show, but after the first launch the flag is
        // false and later calls do nothing.
        if (isNeedBodyLive) {
            UIUtils.openLiveBodyActivity(this);
            isNeedBodyLive = false;
        }
    }

    @Override
    protected Observable<JsonObject> getRequestObservale(String imageBase64) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("portrait", imageBase64);
        jsonObject.addProperty("biz_seqid", mPreBizSeqid);
        return RetrofitUtils.createApi(EidApi.class).registerPortraitPC(jsonObject.toString());
    }

    @Override
    protected void onLiveBodySuccess(JsonObject jsonObject) {
        // Only a non-empty id moves the host to step 3; an empty one leaves the fragment where it
        // is.
        String biz_seqid = jsonObject.get("biz_seqid").getAsString();
        if(!TextUtils.isEmpty(biz_seqid)){
           ((CertificationPCActivity)getActivity()).switchFragment(3, biz_seqid);
        }
    }

    @Override
    protected void onLiveBodyFail(Throwable e) {
        // Every failure reported by CmpFragment, including a fake face, a timeout or a server
        // error, closes the hosting activity.
        getActivity().finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are handled only by super; a 6666 result that is not
        // RESULT_OK is ignored.
        if (requestCode == 6666 && resultCode == Activity.RESULT_OK) {
            boolean isSuccess = data.getBooleanExtra("isSuccess", false);
            if (isSuccess) {
                String biz_seqid = data.getStringExtra("biz_seqid");
                if (!TextUtils.isEmpty(biz_seqid)) {
                    ((CertificationPCActivity) getActivity()).switchFragment(3, biz_seqid);
                }
            } else {
               // A missing isSuccess extra defaults to false, so it also leads to the
               // registration-way screen.
               startActivity(RegisterWayActivity.buildIntent(getContext()));
            }
        }
    }


}
