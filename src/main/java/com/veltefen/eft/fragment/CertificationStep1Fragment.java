/*
 * Runs the first certification step: the user photographs the front and the back of a card through
 * CameraActivity. Once both sides are taken, the two photos are compressed, Base64 encoded and
 * submitted. onActivityResult shows each preview and uses the visibility of the two tip layouts to
 * record which sides are done. getBitmap chains compression, decoding and submitIdCardInfo in one
 * Rx pipeline. Its subscriber either stores biz_seqid and enables the action button or disables
 * the button again, and then calls clearData; the action button later hands biz_seqid to
 * CertificationActivity for step 2.
 */
package com.veltefen.eft.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.veltefen.baselib.utils.luban.Luban;
import com.veltefen.eft.R;
import com.veltefen.eft.activity.BaseActivity;
import com.veltefen.eft.activity.CameraActivity;
import com.veltefen.eft.activity.CertificationActivity;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.ImageUtils;
import com.veltefen.eft.utils.ToastUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class CertificationStep1Fragment extends BaseFragment {


    @BindView(R.id.iv_front)
    ImageView mFrontImageView;
    @BindView(R.id.iv_back)
    ImageView mBackImageView;
    @BindView(R.id.rl_front_bottom)
    RelativeLayout mFrontTipLayout;
    @BindView(R.id.rl_front)
    RelativeLayout mFrontLayout;
    @BindView(R.id.rl_back_bottom)
    RelativeLayout mBackTipLayout;
    @BindView(R.id.rl_back)
    RelativeLayout mBackLayout;
    @BindView(R.id.tv_tip)
    TextView mTipView;
    @BindView(R.id.tv_front_pre)
    TextView mFrontPreView;
    @BindView(R.id.tv_back_pre)
    TextView mBackPreView;
    @BindView(R.id.btn_action)
    Button mActionBtn;

    Unbinder unbinder;

    /**
     * Null until a submission succeeds; the action button is made clickable only at that point, so
     * step 2 receives a value returned by the server.
     */
    private String biz_seqid;

    private String frontbase64;
    private String backbase64;
    private String frontPath;
    private String backPath;

    /**
     * Soft references let the decoded bitmaps be reclaimed under memory pressure; clearData drops
     * them after each response.
     */
    private SoftReference<Bitmap> resizeFront;
    private SoftReference<Bitmap> resizeBack;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certification_1, null);
        unbinder = ButterKnife.bind(this, view);
        // Must come after bind, because setting a click listener makes a view clickable, so
        // disabling the button any earlier would be undone by the binder.
        mActionBtn.setClickable(false);
        mActionBtn.setBackgroundResource(R.drawable.bg_gray_r_5);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.rl_back, R.id.rl_front, R.id.tv_back_pre, R.id.tv_front_pre, R.id.btn_action})
    public void onViewClicked(View view) {
        Intent intent = new Intent(getContext(), CameraActivity.class);
        // Both capture types share request code 17, and the side is recovered from the take_type
        // extra in the result: 1 means front and 2 means back.
        switch (view.getId()) {
            case R.id.rl_front:
            case R.id.tv_front_pre:
                intent.putExtra("take_type", 1);
                startActivityForResult(intent, 17);
                break;
            case R.id.rl_back:
            case R.id.tv_back_pre:
                intent.putExtra("take_type", 2);
                startActivityForResult(intent, 17);
                break;
            case R.id.btn_action:
                ((CertificationActivity) getActivity()).switchFragment(2, biz_seqid);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 17 && resultCode == CameraActivity.RESULT_CODE_TAKEN) {
            String path = CameraActivity.getImagePath(data);
            // A missing take_type defaults to 1, so such a result is treated as the front photo.
            int type = data.getIntExtra("take_type", 1);
            if (!TextUtils.isEmpty(path)) {
                if (type == 1) {
                    frontPath = path;
                    if (!TextUtils.isEmpty(frontPath)) {
                        RequestOptions options = new RequestOptions();
                        // Both Glide caches are bypassed, so the preview is decoded from the file
                        // rather than taken from Glide's memory or disk cache.
                        options.skipMemoryCache(true);
                        options.diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(getContext()).load(frontPath).apply(options).into(mFrontImageView);
                        // A visible tip layout marks this side as taken; the check after this
                        // branch relies on it.
                        mFrontTipLayout.setVisibility(View.VISIBLE);
                        mFrontPreView.setVisibility(View.GONE);
                    } else {
                        ToastUtils.shortToast("请从新拍照");
                    }
                } else {
                    backPath = path;
                    if (!TextUtils.isEmpty(backPath)) {
                        RequestOptions options = new RequestOptions();
                        options.skipMemoryCache(true);
                        options.diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(getContext()).load(backPath).apply(options).into(mBackImageView);
                        mBackTipLayout.setVisibility(View.VISIBLE);
                        mBackPreView.setVisibility(View.GONE);
                    } else {
                        ToastUtils.shortToast("请从新拍照");
                    }
                }
            }
            // 正反面都拍好后压缩并上传
            if (mFrontTipLayout.getVisibility() == View.VISIBLE && mBackTipLayout.getVisibility() == View.VISIBLE) {
                // Order matters: getBitmap treats element 0 as the front and element 1 as the
                // back. The tip layouts stay visible after a failure, so retaking either side
                // submits both again.
                List<String> list = Arrays.asList(frontPath, backPath);
                getBitmap(list);
                mTipView.setVisibility(View.GONE);
            }
        }
    }

    private Observable<JsonObject> submitIdCardInfo(Bitmap front, Bitmap back) {
        JsonObject object = new JsonObject();
        // Line breaks are stripped from the Base64 text before it goes into the JSON body; the
        // strings stay in fields until clearData.
        frontbase64 = ImageUtils.bitmapToBase64(front).replace("\n", "");
        backbase64 = ImageUtils.bitmapToBase64(back).replace("\n", "");
        object.addProperty("card_front", frontbase64);
        object.addProperty("card_back", backbase64);
        return RetrofitUtils.createApi(EidApi.class).submitIdCardInfo(object.toString());
    }

    private void getBitmap(List<String> path) {
        // The two paths flow through one chain: Luban compresses them into files, flatMap decodes
        // those files and swaps in the request observable, and the subscriber receives that
        // request's JSON.
        Observable.just(path).map(new Func1<List<String>, List<File>>() {
            @Override
            public List<File> call(List<String> strings) {
                List<File> files = null;
                try {
                    // An IOException goes on to the subscriber's onError.
                    files = Luban.with(getContext()).load(strings).putGear(3).get();
                } catch (IOException e) {
                    // Exceptions.propagate wraps the checked IOException in an unchecked one,
                    // which a Func1 is allowed to throw and which Rx turns into an error signal.
                    throw Exceptions.propagate(e);
                }
                return files;
            }
        }).flatMap(new Func1<List<File>, Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> call(List<File> files) {
                Observable<JsonObject> observable = null;
                if (files != null) {
                    // Index 0 is the front and index 1 the back, matching the order of the list
                    // built in onActivityResult.
                    resizeFront = new SoftReference<Bitmap>(BitmapFactory.decodeFile(files.get(0).getAbsolutePath()));
                    resizeBack = new SoftReference<Bitmap>(BitmapFactory.decodeFile(files.get(1).getAbsolutePath()));
                    observable = submitIdCardInfo(resizeFront.get(), resizeBack.get());
                }
                return observable;
            }
        }).compose(RxHelper.io_main(((BaseActivity) getActivity()).getLoadingDialog()))
                .subscribe(new EidSubscriber() {

                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        mTipView.setVisibility(View.GONE);
                        // get returns null when the response lacks biz_seqid, so getAsString would
                        // throw inside onSuccess.
                        biz_seqid = jsonObject.get("biz_seqid").getAsString();
                        mActionBtn.setClickable(true);
                        mActionBtn.setBackgroundResource(R.drawable.bg_blue_r_5);
                        // Both outcomes end in clearData, so the encoded strings and the bitmaps
                        // are held for only one request.
                        clearData();
                    }

                    @Override
                    public void onError(BaseInfoEntity baseInfoEntity) {
                        ToastUtils.shortToast("识别失败，请重新拍照上传");
                        mTipView.setText("*识别失败，请重新拍照上传");
                        mTipView.setVisibility(View.VISIBLE);
                        // A failed recognition disables the button again, even if an earlier
                        // submission had enabled it, while biz_seqid keeps its older value.
                        mActionBtn.setClickable(false);
                        mActionBtn.setBackgroundResource(R.drawable.bg_gray_r_5);
                        clearData();
                    }

                });
    }

    /**
     * Clearing a SoftReference only drops that reference; each bitmap can be collected once
     * nothing else holds it.
     */
    private void clearData() {
        backbase64 = null;
        frontbase64 = null;
        resizeBack.clear();
        resizeFront.clear();
    }

}
