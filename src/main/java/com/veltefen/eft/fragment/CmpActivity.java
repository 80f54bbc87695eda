/*
 * Base activity for screens that take a live face capture and upload it. onActivityResult reads
 * the capture's result code and image path. On success getBitmap compresses the image with Luban,
 * decodes the first output file to a Bitmap, base64-encodes it and passes the text to the
 * subclass's getRequestObservale. The response, or any error along the chain, goes to
 * onLiveBodySuccess or onLiveBodyFail. Subclasses supply the request and both outcomes, and the
 * chain is composed with RxHelper.io_main around the activity's loading dialog.
 */
package com.veltefen.eft.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veltefen.baselib.utils.luban.Luban;
import com.veltefen.eft.activity.BaseActivity;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.ImageUtils;
import com.veltefen.eft.utils.ToastUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public abstract class CmpActivity extends BaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_CODE_CERTIFICATION_CODE) {
            if (resultCode == RESULT_OK) {
                // A missing detectResultCode defaults to 0, so it counts as a fake face; values
                // other than 0 and 1 do nothing.
                int resultCodeCallBack = data.getIntExtra("detectResultCode", 0);
                String path = data.getStringExtra("imagePath");
                if (resultCodeCallBack == 1) {                  //成功
                    getBitmap(Arrays.asList(path));
                } else if (resultCodeCallBack == 0) {         //失败
                    // A fake face here only shows a toast; onLiveBodyFail is not called, so the
                    // subclass is not told.
                    ToastUtils.shortToast("识别为假脸.");
                }
            } else {     //超时
                // Any result other than RESULT_OK, a cancel for example, is reported as a timeout
                // failure.
                onLiveBodyFail(new Throwable("识别超时"));
            }
        }
    }

    /**
     * Called with a one-element list holding the captured image path.
     */
    private void getBitmap(List<String> paths) {
        Observable.just(paths).map(new Func1<List<String>, List<File>>() {

            @Override
            public List<File> call(List<String> strings) {
                List<File> list = null;
                try {
                    // Only the first file of the result is used below. An IOException goes on to
                    // the subscriber, which reports it as a failure.
                    list = Luban.with(mContext).load(strings).putGear(3).get();
                } catch (IOException e) {
                    throw Exceptions.propagate(e);
                }
                return list;
            }
        }).flatMap(new Func1<List<File>, Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> call(List<File> files) {
                if (files != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(files.get(0).getAbsolutePath());
                    String imageBase64 = ImageUtils.bitmapToBase64(bitmap);
                    // Removes line breaks from the encoded text before it is put into the request.
                    imageBase64 = imageBase64.replace("\n", "");
                    return getRequestObservale(imageBase64);
                }
                return null;
            }

        }).compose(RxHelper.io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onError(Throwable e) {
                        // Compression IOExceptions and request errors arrive here after
                        // EidSubscriber's own handling, and then reach the subclass as a failure.
                        super.onError(e);
                        CmpActivity.this.onLiveBodyFail(e);
                    }

                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        CmpActivity.this.onLiveBodySuccess(jsonObject);
                    }

                    @Override
                    public void onError(BaseInfoEntity baseInfoEntity) {
                        ToastUtils.shortToast(baseInfoEntity.getResult_desc());
                        CmpActivity.this.onLiveBodyFail(new Throwable(baseInfoEntity.getResult_desc()));
                    }
                });
    }

    /**
     * Builds the upload request for the one-line base64 portrait; subclasses add their own fields.
     */
    protected abstract Observable<JsonObject> getRequestObservale(String imageBase64);

    protected abstract void onLiveBodySuccess(JsonObject jsonObject);

    protected abstract void onLiveBodyFail(Throwable e);
}
