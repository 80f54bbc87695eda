/*
 * Runs the second certification step, a live-body check tied to the biz_seqid received from step
 * 1. The live-body screen opens once, when the fragment first resumes or is shown, guarded by
 * isNeedBodyLive. getRequestObservale, onLiveBodySuccess and onLiveBodyFail override CmpFragment
 * hooks. Success moves to step 3 with the returned biz_seqid. Failure opens LiveBodyActivity for a
 * result, which then leads either to step 3 or back to step 1.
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
import com.veltefen.eft.activity.CertificationActivity;
import com.veltefen.eft.activity.LiveBodyActivity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.utils.UIUtils;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;

public class CertificationStep2Fragment extends CmpFragment {

    Unbinder unbinder;
    String mPreBizSeqid;

    /**
     * True until the live-body screen has been opened; only the failure branch in onActivityResult
     * sets it back, half a second after returning to step 1.
     */
    boolean isNeedBodyLive = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certification_2, null);
        unbinder = ButterKnife.bind(this, view);
        //获取上个界面传来的biz_seqid
        mPreBizSeqid = getArguments().getString("biz_seqid");
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isVisible stops a fragment that was added hidden from launching on resume; that fragment
        // launches when onHiddenChanged shows it instead.
        if (isNeedBodyLive && isVisible()) {
            gotoLiveBodyActivity();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hide and show; only the flag decides, so whichever event comes first while
        // the flag is true opens the screen.
        if (isNeedBodyLive) {
            gotoLiveBodyActivity();
        }
    }

    /**
     * 跳转到活体检测界面
     */
    private void gotoLiveBodyActivity() {
        UIUtils.openLiveBodyActivity(this);
        isNeedBodyLive = false;
    }

@Override
protected Observable<JsonObject> getRequestObservale(String portrait) {
    JsonObject object = new JsonObject();
    object.addProperty("portrait", portrait);
    // mPreBizSeqid links the portrait to the step 1 submission.
    object.addProperty("biz_seqid", mPreBizSeqid);
    return RetrofitUtils.createApi(EidApi.class).registerPortraitCmp(object.toString());
}

@Override
protected void onLiveBodySuccess(JsonObject jsonObject) {
    String bizSeqid = jsonObject.get("biz_seqid").getAsString();
    // Stays on this step when biz_seqid is empty; a response with no biz_seqid key throws on
    // getAsString.
    if (!TextUtils.isEmpty(bizSeqid)) {
        ((CertificationActivity) getActivity()).switchFragment(3, bizSeqid);
    }
}

/**
 * Request code 6666 ties the result to the matching branch in onActivityResult.
 */
@Override
protected void onLiveBodyFail(Throwable e) {
    //失败后跳到活体检测界面
    startActivityForResult(LiveBodyActivity.buildIntent(getContext(), mPreBizSeqid, LiveBodyActivity.TYPE_CERTIFICATION), 6666);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result other than RESULT_OK is ignored and the flag stays false, so the live-body screen
    // does not reopen by itself.
    if (requestCode == 6666 && resultCode == Activity.RESULT_OK) {
        if (data.getBooleanExtra("isSuccess", false)) {
            String bizSeqid = data.getStringExtra("biz_seqid");
            if (!TextUtils.isEmpty(bizSeqid)) {
                ((CertificationActivity) getActivity()).switchFragment(3, bizSeqid);
            }
        } else {
            //回到第一页翻拍界面
            ((CertificationActivity) getActivity()).switchFragment(1, "");
            //0.5秒后允许再次进入活体检测
            Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                // Observable.timer emits on RxJava's computation scheduler by default, so this
                // write to the flag happens off the main thread.
                @Override
                public void call(Long aLong) {
                    isNeedBodyLive = true;
                }
            });
        }
    }

    }
}
