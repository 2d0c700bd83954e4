/*
 * Holds the registration source that arrived with a link until registration uses or the user
 * removes it: a promotion link (…/business.html?referralToken=…, …/acquire.html?referralToken=…) or
 * a store invite link (…/invite.html?storeInvite=…). It is kept in SharedPreferences, so it outlives
 * the login activity and a process restart. A malformed link is kept as an error, which blocks
 * registration until the user removes it.
 */
package com.elvozo.app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/** The referral token or store invite code captured from a launch link. */
public final class PendingReferral {
    private static final String PREFS = "elvozo_pending_referral";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ERROR = "error";
    private static final String KEY_INVITE = "store_invite";
    /** The format of the invite codes that stores share (NativeReferralActivity). */
    private static final String INVITE_CODE = "[A-Za-z0-9]{4,16}";

    private PendingReferral() {}

    /**
     * Returns true when the intent's link carried a source, which then replaces the stored one.
     * A link with a malformed token or code stores an error instead and throws
     * IllegalArgumentException. An intent without such a link changes nothing.
     */
    public static boolean capture(Activity activity, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !uri.isHierarchical()) return false;
        String token = uri.getQueryParameter("referralToken");
        String invite = uri.getQueryParameter("storeInvite");
        if (token == null && invite == null) return false;
        SharedPreferences.Editor editor = prefs(activity).edit().clear();
        try {
            if (token != null) {
                ReferralRegistrationData.validateToken(token.trim());
                editor.putString(KEY_TOKEN, token.trim());
            } else {
                if (!invite.trim().matches(INVITE_CODE)) throw new IllegalArgumentException("邀请码格式无效");
                editor.putString(KEY_INVITE, invite.trim());
            }
            return true;
        } catch (IllegalArgumentException e) {
            editor.putString(KEY_ERROR, "推广链接格式无效，请核对链接后重新打开");
            throw e;
        } finally {
            editor.apply();
        }
    }

    public static String token(Context context) { return prefs(context).getString(KEY_TOKEN, null); }

    public static String error(Context context) { return prefs(context).getString(KEY_ERROR, null); }

    public static String storeInviteCode(Context context) { return prefs(context).getString(KEY_INVITE, null); }

    /** Drops the token, the invite code and the error together. */
    public static void clear(Context context) { prefs(context).edit().clear().apply(); }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
