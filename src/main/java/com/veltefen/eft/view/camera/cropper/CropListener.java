/*
 * Single-method callback: onFinish passes a Bitmap result to the listener.
 */
package com.veltefen.eft.view.camera.cropper;

import android.graphics.Bitmap;

/**
 * 裁剪完成后触发接口
 */
public interface CropListener{
    void onFinish(Bitmap bitmap);
}
