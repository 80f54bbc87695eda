/*
 * Holds app-wide state: the instance set at start, the QR sequence id, the signed-in user's info
 * and a list of live activities. Lifecycle callbacks keep the list current, and exitApp uses it to
 * finish every open screen.
 */
package com.veltefen.eft;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veltefen.eft.entity.BaseInfoEntity;

import java.util.ArrayList;
import java.util.List;

public class EidApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static EidApplication sInstance;

    // seqid of the QR code shown on the home screen; the push grant sends it back
    public String sequenceid;

    /**
     * Kept in memory only, so it is null after a process restart until set again.
     */
    private BaseInfoEntity mUserInfo;
    /**
     * Holds each activity from its creation to its destruction, in creation order.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    public static EidApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Runs for every activity created after registration in onCreate.
                mActivities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public BaseInfoEntity getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(BaseInfoEntity userInfo) {
        mUserInfo = userInfo;
    }

    /**
     * 关闭所有打开的界面
     */
    public void exitApp() {
        // Iterates over a copy so removals by onActivityDestroyed cannot disturb the loop;
        // finishing is asynchronous, so the list empties later.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
    }
}
