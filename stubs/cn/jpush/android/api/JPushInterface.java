// Stand-in for the JPush Android client (not served; push is a service): the registration id the push
// service would give this install, and the delivery of a push to that install as the broadcast the
// app's own receiver listens for (it reads nothing but the action).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";

    private static Context sContext;

    /** Made once per install and kept in the app's preferences. */
    public static synchronized String getRegistrationID(Context context) {
        sContext = context.getApplicationContext();
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        return id;
    }

    /** The push service delivering a push to the install with that registration id. */
    public static void deliver(String registrationId) {
        Context context = sContext;
        if (context != null && getRegistrationID(context).equals(registrationId)) {
            context.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED).setPackage(context.getPackageName()));
        }
    }
}
