/*
 * Stand-in for OPPO's push SDK (com.heytap.msp.push), which no package registry serves.
 * It answers as the SDK does on a phone without OPPO's push service: push is not supported,
 * there is no registration ID, and register/unRegister register nothing.
 */
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public final class HeytapPushManager {
    private HeytapPushManager() {}

    public static void init(Context context, boolean debug) {}

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public static String getRegisterID() {
        return null;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {}

    public static void unRegister() {}
}
