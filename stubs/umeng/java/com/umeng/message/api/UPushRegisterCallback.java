// Stand-in for the Umeng push SDK (the served one lacks these classes): the registration callback.
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
