/*
 * Switches among primary fragments in one container by hiding the current one and adding or
 * showing the target, so each keeps its state. setupUI calls initPrimaryFragment, and subclasses
 * supply the class, arguments and container id for each fragment id.
 */
package com.veltefen.eft.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * 主 Fragment 容器：同一时刻只显示一个主 Fragment，切换时隐藏其它已创建的
 */
public abstract class FragmentGroupActivity extends BaseActivity {

    protected Fragment mCurrentPrimaryFragment;

    @Override
    protected void setupUI() {
        super.setupUI();
        initPrimaryFragment();
    }

    protected abstract void initPrimaryFragment();

    protected abstract Class<? extends Fragment> getPrimaryFragmentClass(int fragmentId);

    protected abstract Bundle getPrimaryFragmentArguments(int fragmentId);

    protected abstract int getPrimaryFragmentStubId();

    public void switchPrimaryFragment(int fragmentId) {
        // One tag per id, e.g. "primary_3", ties each id to at most one added fragment.
        String tag = "primary_" + fragmentId;
        // the tag is set when the add is queued, so a second call before it runs adds nothing
        if (mCurrentPrimaryFragment != null && tag.equals(mCurrentPrimaryFragment.getTag())) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Finds a fragment added earlier, including one the manager restored, so it is shown
        // instead of being created again.
        Fragment fragment = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        if (mCurrentPrimaryFragment != null) {
            ft.hide(mCurrentPrimaryFragment);
        }
        if (fragment == null) {
            fragment = Fragment.instantiate(this, getPrimaryFragmentClass(fragmentId).getName(), getPrimaryFragmentArguments(fragmentId));
            ft.add(getPrimaryFragmentStubId(), fragment, tag);
        } else {
            ft.show(fragment);
        }
        ft.commitAllowingStateLoss();
        // Updated right away even though the transaction runs later, which the early return above
        // relies on.
        mCurrentPrimaryFragment = fragment;
    }
}
