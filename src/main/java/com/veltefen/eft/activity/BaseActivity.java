/*
 * Base for the app's screens. onCreate reads the login phone, sets the subclass layout, binds
 * views and calls setupUI. While the screen is in front, it listens for push messages. It also
 * offers a lazily created loading dialog and toasts, and it forwards permission results to
 * EasyPermissions. When the camera request is granted, it calls UIUtils.openLiveBodyActivity
 * again.
 */
package com.veltefen.eft.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.UIUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseActivity extends FragmentActivity implements EasyPermissions.PermissionCallbacks {

    protected Context mContext;
    // 登录的手机号
    protected String phone;
    // 收到授权推送时是否打开授权口令界面
    protected boolean isShow = true;

    /**
     * Created on first use and reused for the activity's life.
     */
    private Dialog mLoadingDialog;

    // 推送授权：用户展示的二维码被扫描后，输入口令确认授权
    private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any message with the receiver's action opens the screen; its content is not read.
            if (isShow) {
                startActivity(InputPassWordActivity.buildIntent(mContext, InputPassWordActivity.TYPE_PUSH_GRANTED));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // An empty string when no phone has been cached; it is read before the layout so setupUI
        // and subclasses can use it.
        phone = SharedCache.getInstance(this).get(Constants.CACHE_LOGIN_PHONE, "");
        setContentView(getLayoutResID());
        // Binding needs the layout set just above, and setupUI runs after it so the bound views
        // are ready.
        ButterKnife.bind(this);
        setupUI();
    }

    protected abstract int getLayoutResID();

    protected void setupUI() {
    }

    /**
     * 是否接收授权推送
     */
    protected boolean isRegister() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isRegister is asked again in onPause, so a subclass must answer the same way both times,
        // since unregistering a receiver that was never registered throws.
        if (isRegister()) {
            IntentFilter filter = new IntentFilter(JPushInterface.ACTION_MESSAGE_RECEIVED);
            // From API 33 the receiver is registered as not exported, so other apps cannot send to
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mPushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mPushReceiver, filter);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isRegister()) {
            // Pairing with onResume keeps the receiver active only while this screen is in front,
            // so only the foreground screen reacts.
            unregisterReceiver(mPushReceiver);
        }
    }

    public Dialog getLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = UIUtils.createLoadingDialog(this);
        }
        return mLoadingDialog;
    }

    public void showToast(String msg) {
        showToast(msg, false);
    }

    public void showToast(String msg, boolean isLong) {
        Toast.makeText(this, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions matches the result and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // the camera asked for by UIUtils.openLiveBodyActivity: the capture opens once allowed
        if (requestCode == Constants.PERMISSION_CAMERA_CODE) {
            UIUtils.openLiveBodyActivity(this);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Shown for any request code.
        showToast("缺少必要的权限");
    }
}
