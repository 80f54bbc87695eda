/*
 * Scans a QR code with the zxing capture fragment and returns the decoded text as the activity
 * result. The camera permission is checked first. Without it the system is asked, and capture
 * starts only in the grant callback, while a denial closes the screen. A decode sets RESULT_OK
 * with the text and finishes. A failed decode only shows a toast and leaves the screen open.
 */
package com.veltefen.eft.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.veltefen.eft.R;
import com.veltefen.eft.utils.Constants;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 扫描二维码，结果以 result_string 返回
 */
public class ScanActivity extends BaseActivity {

    public static Intent buildIntent(Context context) {
        return new Intent(context, ScanActivity.class);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_scan;
    }

    @Override
    protected void setupUI() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            startCapture();
        } else {
            // The same request code is matched in onPermissionsGranted below.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Constants.PERMISSION_CAMERA_CODE);
        }
    }

    private void startCapture() {
        CaptureFragment captureFragment = new CaptureFragment();
        captureFragment.setAnalyzeCallback(new CodeUtils.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap bitmap, String result) {
                Intent data = new Intent();
                data.putExtra(CodeUtils.RESULT_STRING, result);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onAnalyzeFailed() {
                showToast("未识别到二维码");
            }
        });
        // commitAllowingStateLoss lets the transaction go through even if the state was already
        // saved, as can happen when it runs from the permission callback.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_scan, captureFragment).commitAllowingStateLoss();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == Constants.PERMISSION_CAMERA_CODE) {
            startCapture();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // Without the camera nothing can be scanned. The screen closes without setting a result,
        // which Android reports to the caller as cancelled, not OK.
        finish();
    }
}
