package com.evnelia.market.util;

/**
 * Pinyin initials of a name, for search: "你好" gives "nh". The first-level GB2312 characters
 * are ordered by pinyin, so a character's code tells its initial. Letters and digits stay (lower
 * case); other characters are dropped.
 */
public class Cn2py {

    /** GB2312 area/position codes where each initial starts, and the code after the last one. */
    private static final int[] BOUNDS = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
            3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };
    private static final char[] INITIALS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };

    public static String cn2pyf(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 128) {
                if (Character.isLetterOrDigit(c)) {
                    sb.append(Character.toLowerCase(c));
                }
                continue;
            }
            char initial = initialOf(c);
            if (initial != 0) {
                sb.append(initial);
            }
        }
        return sb.toString();
    }

    private static char initialOf(char c) {
        try {
            byte[] b = String.valueOf(c).getBytes("GB2312");
            if (b.length < 2) {
                return 0;
            }
            int code = ((b[0] & 0xff) - 160) * 100 + ((b[1] & 0xff) - 160);
            for (int i = 0; i < INITIALS.length; i++) {
                if (code >= BOUNDS[i] && code < BOUNDS[i + 1]) {
                    return INITIALS[i];
                }
            }
        } catch (Exception e) {
            // no GB2312 on this platform
        }
        return 0;
    }
}
