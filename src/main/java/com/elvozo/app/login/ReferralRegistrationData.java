/*
 * The referral source of a registration request: a promotion link's token or a store invite code,
 * never both. A token must have the shape the server issues (16-160 URL-safe characters), the same
 * rule NativeServiceData.link applies to the links it shows, so it can be joined into a URL path
 * unescaped.
 */
package com.elvozo.app.login;

import org.json.JSONException;
import org.json.JSONObject;

/** Adds the referral source to a registration body and checks referral tokens. */
final class ReferralRegistrationData {
    private static final String TOKEN = "[A-Za-z0-9_-]{16,160}";

    private ReferralRegistrationData() {}

    /** A token wins over an invite code; a blank value counts as absent. */
    static void applySource(JSONObject body, String referralToken, String storeInviteCode) throws JSONException {
        if (referralToken != null && !referralToken.isBlank()) {
            validateToken(referralToken);
            body.put("referralToken", referralToken);
        } else if (storeInviteCode != null && !storeInviteCode.isBlank()) {
            body.put("storeInviteCode", storeInviteCode.trim());
        }
    }

    /** Throws IllegalArgumentException for a token the server cannot have issued. */
    static void validateToken(String token) {
        if (token == null || !token.matches(TOKEN)) throw new IllegalArgumentException("推广链接格式无效");
    }
}
