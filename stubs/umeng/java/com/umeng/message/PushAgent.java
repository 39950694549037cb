// Stand-in for the Umeng push SDK: keeps what the app reads back and logs the rest. There is no
// push server here, so registration always answers with a failure and no registration id.
package com.umeng.message;

import android.content.Context;
import android.util.Log;
import com.umeng.message.api.UPushRegisterCallback;

public final class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private UmengNotificationClickHandler notificationClickHandler;
    private String registrationId = "";

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setResourcePackageName(String packageName) {
        Log.i(TAG, "setResourcePackageName " + packageName);
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public void register(UPushRegisterCallback callback) {
        Log.i(TAG, "register");
        callback.onFailure("-1", "no push server");
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void onAppStart() {
        Log.i(TAG, "onAppStart");
    }
}
