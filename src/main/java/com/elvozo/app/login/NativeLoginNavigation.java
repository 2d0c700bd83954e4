/*
 * Returns to native login from a signed-in screen (logout, expired session). The task is cleared,
 * so back from login cannot reach the signed-out screens, mirroring NativeLoginActivity.openChat.
 */
package com.elvozo.app.login;

import android.app.Activity;
import android.content.Intent;

/** Opens NativeLoginActivity as the only screen of a new task. */
public final class NativeLoginNavigation {
    private NativeLoginNavigation() {}

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, NativeLoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }
}
