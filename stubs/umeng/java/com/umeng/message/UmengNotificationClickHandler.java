// Stand-in for the Umeng push SDK: the handler the SDK calls when a push notification is tapped.
// The app overrides all three; the base ones only log.
package com.umeng.message;

import android.content.Context;
import android.util.Log;
import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    private static final String TAG = "UmengClickHandler";

    public void launchApp(Context context, UMessage msg) {
        Log.i(TAG, "launchApp");
    }

    public void openActivity(Context context, UMessage msg) {
        Log.i(TAG, "openActivity " + msg.activity);
    }

    public void dealWithCustomAction(Context context, UMessage msg) {
        Log.i(TAG, "dealWithCustomAction");
    }
}
