/*
 * Static helpers for common screen work, holding no state of their own. The live-body check ties
 * into Constants: its result returns under REQUEST_CODE_CERTIFICATION_CODE, and a missing camera
 * permission is requested under PERMISSION_CAMERA_CODE, so a caller must handle both callbacks.
 * The loading dialog cannot be closed by the user, so whoever shows it also dismisses it.
 */
package com.veltefen.eft.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltefen.eft.R;
import com.minivision.livebodylibrary.MiniVisionLivebodyActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;

import pub.devrel.easypermissions.EasyPermissions;

public class UIUtils {
    // 切换密码的可见性
    public static void swtichPasswordShowStatus(TextView textView, boolean isPasswordShow) {
        // true masks the characters; false shows them as typed.
        if (isPasswordShow) {
            textView.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
        } else {
            textView.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
        }
    }

    /**
     * 得到自定义的progressDialog
     */
    public static Dialog createLoadingDialog(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout root's own params are dropped and the full-size
        // params set below take their place.
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        // Back key and outside taps are both blocked, so the caller must dismiss the dialog itself
        // when loading ends.
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(false); //点击外部不能取消
        loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return loadingDialog;

    }

    public static void showConfirmExitLoginDialog(Activity activity, DialogInterface.OnClickListener confirmClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("您确认要退出登录吗？");
        builder.setTitle("确认");
        // Only the confirm button runs the caller's listener; cancel just dismisses the dialog.
        builder.setPositiveButton("退出登录", confirmClick);
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 延迟 500ms 后自动刷新
     */
    public static void postDelayRefresh(final PtrFrameLayout ptrFrameLayout) {
        // Posted to the view's own queue, so autoRefresh runs on the UI thread half a second
        // later.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ptrFrameLayout != null) {
                    ptrFrameLayout.autoRefresh();
                }
            }
        }, 500);
    }

    /**
     * 字体大小,选中 % 相对缩小
     */
    public static SpannableString percentReduce(String content, float reduceFactor) {
        return relativeSizeSpannable(content, "%", reduceFactor);
    }

    /**
     * 将 content 中所有 sStart 字符串按 reduceFactor 比例缩放尺寸
     */
    public static SpannableString relativeSizeSpannable(String content, String sStart, float reduceFactor) {
        // Trace for "12%3%" with "%" and factor 0.5: the first match at 2 gets a span on [2,3) and
        // the search resumes at 3. The next match at 4 gets [4,5), then indexS reaches 5, the
        // length, and the loop ends. Matches never overlap because each search restarts after the
        // previous match, and empty content returns the text unspanned.
        SpannableString sp = new SpannableString(content);
        int indexS = 0;  // 搜索位置 开始位置
        int indexE = 0; // 结束位置
        while (indexS < content.length()) {
            // 从indexS 到结束位置 查找 %号，然后设置其尺寸
            indexE = content.indexOf(sStart, indexS);
            if (indexE < 0) {
                break;
            }
            // EXCLUSIVE_INCLUSIVE means text later inserted right after a match also takes the
            // scaled size, while text inserted before it does not.
            sp.setSpan(new RelativeSizeSpan(reduceFactor), indexE, indexE + sStart.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            indexS = indexE + sStart.length();
        }

        return sp;
    }

    /**
     * 获取文字宽度
     */
    public static float getTextWidth(Context context, String value, int size) {
        TextPaint tpaint = new TextPaint();
        // size is taken in sp; multiplying by scaledDensity gives pixels, so 14 at scaledDensity 3
        // measures with 42 px text.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        tpaint.setTextSize(density * size);
        return tpaint.measureText(value);
    }

    public static void openLiveBodyActivity(Activity activity) {
        // With the camera permission the check opens at once, and its result arrives in
        // onActivityResult. Otherwise only the permission is requested, and the caller must call
        // this again once it is granted.
        if (EasyPermissions.hasPermissions(activity, android.Manifest.permission.CAMERA)) {
            Intent intent = new Intent(activity, MiniVisionLivebodyActivity.class);
            // If the check is already in the task, the activities above it are closed instead of
            // stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("username", "YOUR_LIVEBODY_USERNAME");
            intent.putExtra("password", "YOUR_LIVEBODY_PASSWORD");
            activity.startActivityForResult(intent, Constants.REQUEST_CODE_CERTIFICATION_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, Constants.PERMISSION_CAMERA_CODE);
        }
    }

    /**
     * Same flow as the Activity overload, but the result and the permission callback both go to
     * the fragment instead of its host activity.
     */
    public static void openLiveBodyActivity(Fragment fragment) {
        if (EasyPermissions.hasPermissions(fragment.getContext(), android.Manifest.permission.CAMERA)) {
            Intent intent = new Intent(fragment.getContext(), MiniVisionLivebodyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("username", "YOUR_LIVEBODY_USERNAME");
            intent.putExtra("password", "YOUR_LIVEBODY_PASSWORD");
            fragment.startActivityForResult(intent, Constants.REQUEST_CODE_CERTIFICATION_CODE);
        } else {
            fragment.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, Constants.PERMISSION_CAMERA_CODE);
        }
    }

}
