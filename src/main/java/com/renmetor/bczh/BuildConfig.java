package com.renmetor.bczh;

/** Build constants of the app. UmengPush reads only this class's package. */
public final class BuildConfig {
    private BuildConfig() {
    }
}
