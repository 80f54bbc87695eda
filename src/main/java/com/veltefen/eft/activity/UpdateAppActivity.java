/*
 * Shows an app update offer from an UpdateInfoEntity passed in the "updateEntity" extra and
 * downloads the package on request. setupUI fills in the version and notes and shows the skip and
 * close controls only when compelUpdate is 0. The action button swaps the info panel for the
 * progress panel and starts DownLoadManager with the lisenter field. That listener updates the
 * progress bar and size text, and at the end either installs the file or reports failure, then
 * exits the app. Skipping, closing or an allowed back press open MainActivity with rb_eid selected
 * and finish this screen.
 */
package com.veltefen.eft.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.veltefen.baselib.update.DownLoadManager;
import com.veltefen.baselib.update.DownloadLisenter;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.entity.UpdateInfoEntity;
import com.veltefen.eft.utils.DecimalFormatUtils;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.view.HorizontalProgressView;

import java.io.File;

public class UpdateAppActivity extends BaseActivity {

    @BindView(R.id.tv_version)
    TextView mVersionView;
    @BindView(R.id.tv_content)
    TextView mContentView;
    @BindView(R.id.btn_action)
    Button mActionBtn;
    @BindView(R.id.tv_next_time)
    TextView mNextTimeView;
    @BindView(R.id.layout_info)
    ConstraintLayout mInfoLayout;
    @BindView(R.id.progressBar)
    HorizontalProgressView mProgressBar;
    @BindView(R.id.layout_progress)
    ConstraintLayout mProgressLayout;
    @BindView(R.id.tv_size)
    TextView mSizeView;
    @BindView(R.id.iv_close)
    ImageView mCloseView;

    private UpdateInfoEntity mUpdateEntity;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_update_app;
    }

    @Override
    public void setupUI() {
        super.setupUI();
        // A missing extra leaves mUpdateEntity null, and the screen then keeps the layout's text
        // and controls.
        mUpdateEntity = (UpdateInfoEntity) getIntent().getSerializableExtra("updateEntity");
        if (mUpdateEntity != null) {
            if (!TextUtils.isEmpty(mUpdateEntity.getUpdateContent())) {
                mContentView.setText(mUpdateEntity.getUpdateContent());
            }
            if (!TextUtils.isEmpty(mUpdateEntity.getVersion())) {
                mVersionView.setText(getString(R.string.eid_version, mUpdateEntity.getVersion()));
            }
            // Only 0 makes the update optional here; any other value hides both ways out.
            if (mUpdateEntity.getCompelUpdate() == 0) {
                mNextTimeView.setVisibility(View.VISIBLE);
                mCloseView.setVisibility(View.VISIBLE);
            } else {
                mNextTimeView.setVisibility(View.GONE);
                mCloseView.setVisibility(View.GONE);
            }
        }

    }

    public static Intent buildIntent(Context context, UpdateInfoEntity entity) {
        Intent intent = new Intent(context, UpdateAppActivity.class);
        intent.putExtra("updateEntity", entity);
        return intent;
    }

    @Override
    protected boolean isRegister() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back leaves unless compelUpdate is exactly 1; a null entity or any other value lets the
        // user out, while 1 makes back do nothing.
        if (mUpdateEntity == null || mUpdateEntity.getCompelUpdate() != 1) {
            startActivity(MainActivity.buildIntent(this, R.id.rb_eid));
            finish();
        }
    }

    @OnClick({R.id.btn_action, R.id.tv_next_time, R.id.iv_close})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_action:
                mInfoLayout.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.VISIBLE);
                // With no entity or no download path, the progress panel still appears but no
                // download starts.
                if (mUpdateEntity != null && !TextUtils.isEmpty(mUpdateEntity.getDownloadPath())) {
                    String url = mUpdateEntity.getDownloadPath();
                    // The file name is the text after the last slash, so a path ending in
                    // "/files/app.apk" gives "app.apk"; a path with no slash gives the whole
                    // string, because lastIndexOf returns -1.
                    String appName = url.substring(url.lastIndexOf("/") + 1, url.length());
                    DownLoadManager.getInstance(this).startDownload(url, appName, lisenter);
                }
                break;
            case R.id.tv_next_time:
            case R.id.iv_close:
                startActivity(MainActivity.buildIntent(this, R.id.rb_eid));
                finish();
                break;
        }
    }

    /**
     * Created with the activity, so it exists before onViewClicked passes it to startDownload.
     */
    DownloadLisenter lisenter = new DownloadLisenter() {

        @Override
        public void onPreDownload(String... totalSize) {

        }

        @SuppressLint("StringFormatMatches")
        @Override
        public void onUpdateDownload(Integer... currentSize) {
            // currentSize[0] is the bytes so far and currentSize[1] the total; multiplying by 100L
            // first keeps the math in long, so 5242880 of 20971520 gives 25 without int overflow.
            mProgressBar.setProgress((int) (currentSize[0] * 100L / currentSize[1]));
            // Sizes are converted to megabytes before formatting, so 20971520 bytes becomes 20.0.
            double docSize = (double) currentSize[1] / (1024 * 1024);
            double curSize = (double) currentSize[0] / (1024 * 1024);
            mSizeView.setText(getString(R.string.update_size, DecimalFormatUtils.numberFormat1(curSize), DecimalFormatUtils.numberFormat1(docSize)));

        }

        @Override
        public void onPostDownload(String filePath, int status) {
            // Status -1 and status 2 both end by exiting the app; any other status changes
            // nothing.
            if (status == -1) { //下载失败
                showToast("下载安装包失败");
                EidApplication.getInstance().exitApp();
            } else if (status == 2) { //下载完成
                File file = new File(filePath);
                DevicesUtils.install(mContext, file);
                EidApplication.getInstance().exitApp();
            }
        }
    };
}
