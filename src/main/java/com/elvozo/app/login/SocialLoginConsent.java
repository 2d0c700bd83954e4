/*
 * Runs granted at once when the stored consent version matches. Otherwise it shows a dialog in
 * which each choice runs exactly one callback. Accepting stores the version and runs granted,
 * while viewing the policy, declining or cancelling runs declined.
 */
package com.elvozo.app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.elvozo.app.chat.ui.NativeAboutActivity;

final class SocialLoginConsent {
    private static final String PREFS = "social_login_consent";
    /**
     * Compared for exact equality with the stored value, so changing it makes every user see the
     * dialog again.
     */
    private static final String VERSION = "2026-11-oauth-v1";

    private SocialLoginConsent() {}

    static void ensure(Activity activity, Runnable granted, Runnable declined) {
        if (VERSION.equals(activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString("version", ""))) {
            granted.run();
            return;
        }
        // Ask for consent before any social login SDK is used.
        new AlertDialog.Builder(activity)
                .setTitle("微信/QQ登录与隐私说明")
                .setMessage("快捷登录会调用对应平台SDK，处理设备型号、客户端安装状态和授权账号标识，用于完成登录及安全校验。请阅读隐私政策后自主决定是否启用。")
                .setNeutralButton("查看隐私政策", (dialog, which) -> {
                    activity.startActivity(new Intent(activity, NativeAboutActivity.class)
                            .putExtra("document", "privacy-policy"));
                    // Opening the privacy policy counts as a decline, so the caller's login
                    // attempt ends and must be started again.
                    declined.run();
                })
                .setNegativeButton("暂不启用", (dialog, which) -> declined.run())
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putString("version", VERSION).apply();
                    granted.run();
                })
                .setOnCancelListener(dialog -> declined.run())
                .show();
    }
}
