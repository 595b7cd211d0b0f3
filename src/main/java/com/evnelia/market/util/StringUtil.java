/*
 * Null-safe string checks and cleanups for the account screens, plus a helper that strikes through
 * every occurrence of given substrings. The validators trim their input before matching, so
 * surrounding spaces never make an address or number invalid. Each method is independent and holds
 * no state.
 */
package com.evnelia.market.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Null-safe string helpers and the input checks of the account screens.
 */
public final class StringUtil {

    /** A mainland mobile number: 11 digits starting with 1. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean equals(String a, String b) {
        // Two nulls count as equal here; a null and "" do not.
        return TextUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        // True only for null or length 0, so "  " is not empty; use isEmptyOrWhitespace for that.
        return TextUtils.isEmpty(s);
    }

    public static boolean isEmptyOrWhitespace(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** "" for null. */
    public static String makeSafe(String s) {
        return s == null ? "" : s;
    }

    public static String strip(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean validateEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }

    public static boolean validatePhone(String s) {
        return s != null && PHONE.matcher(s.trim()).matches();
    }

    public static boolean validateUserName(String s) {
        // The only rule for a user name is that it is not blank.
        return !isEmptyOrWhitespace(s);
    }

    /** The text with each of the given parts struck through. */
    public static CharSequence addStrikeSpan(String text, String[] parts) {
        SpannableString span = new SpannableString(text);
        if (parts != null) {
            for (String part : parts) {
                // An empty part must be skipped: indexOf("") finds every position without
                // advancing, so the loop below would never end.
                if (TextUtils.isEmpty(part)) {
                    continue;
                }
                int start = text.indexOf(part);
                while (start >= 0) {
                    // Each occurrence needs its own span object, because setting a span that is
                    // already attached moves it instead of adding a second one.
                    span.setSpan(new StrikethroughSpan(), start, start + part.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The search resumes after the match, so overlaps are not struck: "aaa" with
                    // part "aa" strikes only the first two characters.
                    start = text.indexOf(part, start + part.length());
                }
            }
        }
        return span;
    }
}
