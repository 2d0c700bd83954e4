/*
 * Returns "" for null or empty input and otherwise keeps the kept characters in order, so letters
 * survive. For example, "+86 138-0000" becomes "861380000".
 */
package com.elvozo.app.login;

/** Converts full-width digits and drops spaces, dashes, parentheses and plus signs from typed input. */
public final class LoginPhoneInput {
    private LoginPhoneInput() {
    }

    public static String normalize(String rawValue) {
        if (rawValue == null || rawValue.isEmpty()) return "";
        StringBuilder normalized = new StringBuilder(rawValue.length());
        for (int index = 0; index < rawValue.length(); index += 1) {
            char value = rawValue.charAt(index);
            if (value >= '\uff10' && value <= '\uff19') value -= 0xfee0;
            if (value >= '0' && value <= '9') {
                normalized.append(value);
            } else if (value != ' '
                    && value != '\u3000'
                    && value != '-'
                    && value != '\u2011'
                    && value != '\u2013'
                    && value != '('
                    && value != ')'
                    && value != '+') {
                // Other characters are kept as typed.
                normalized.append(value);
            }
        }
        return normalized.toString();
    }
}
