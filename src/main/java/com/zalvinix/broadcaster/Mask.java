package com.zalvinix.broadcaster;

import java.util.regex.Pattern;

/**
 * Hides server addresses in error text shown to the user: every IPv4 address, with its ":port"
 * when one follows, becomes "***".
 */
final class Mask {
    private Mask() {}

    private static final Pattern IPV4 = Pattern.compile(
            "(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?(?!\\.?\\d)");

    /** "failed to connect to /10.1.2.3:8080" reads "failed to connect to /***". */
    static String ips(String text) {
        if (text == null) return "";
        return IPV4.matcher(text).replaceAll("***");
    }
}
