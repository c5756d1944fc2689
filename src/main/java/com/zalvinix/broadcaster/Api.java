/*
 * Sends form-encoded HTTP requests to the app's server and wraps each reply in a Result holding
 * the status code and body text. The scheme and port are chosen from the host string: a name with
 * a letter in it counts as a domain and uses HTTPS with no port, while anything else uses plain
 * HTTP on a fixed port. The same rule builds HLS base URLs and rewrites HLS URLs returned by the
 * server. Failures are not thrown: any exception becomes code 0 with an empty body, which callers
 * show as an unreachable server.
 */
package com.zalvinix.broadcaster;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Tiny HTTP helper for the server API. A domain host gets HTTPS and no port;
 * a bare IP keeps plain HTTP on :8080.
 */
final class Api {
    private Api() {}

    static final String DEFAULT_HOST = "streaming.example";

    static final class Result {
        final int code;
        final String body;
        Result(int code, String body) { this.code = code; this.body = body; }
        /**
         * A body that is not a JSON object gives an empty object, so the opt* lookups fall back to
         * their defaults.
         */
        JSONObject json() {
            try { return new JSONObject(body); } catch (Exception e) { return new JSONObject(); }
        }
        String error() {
            String e = json().optString("error", "");
            // Prefers the server's error field; otherwise code 0 reads as unreachable and any
            // other code as e.g. "Error 503".
            return !e.isEmpty() ? e : (code == 0 ? "Cannot reach the server" : "Error " + code);
        }
    }

    static Result get(String host, String path, String token) { return call("GET", host, path, null, token); }
    static Result post(String host, String path, String form, String token) {
        // A null form becomes empty, so every POST writes a body and sets the form content type.
        return call("POST", host, path, form == null ? "" : form, token);
    }

    /** URL-encode a flat key/value form body. */
    static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs run key then value; an odd trailing key is dropped, e.g. form("a","1","b")
            // gives "a=1". URLEncoder turns spaces into '+'.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignored) { /* UTF-8 always present */ }
        return sb.toString();
    }

    static boolean isDomain(String host) {
        if (host == null) return false;
        String h = host.trim().toLowerCase(Locale.US);
        // A colon (port or IPv6), no dot, or an empty host means not a domain.
        if (h.isEmpty() || h.indexOf(':') >= 0 || h.indexOf('.') < 0) return false;
        if (h.endsWith(".local") || h.endsWith(".lan")) return false; // mDNS/LAN name, not a domain
        // One letter is enough: a dotted all-digit host such as an IPv4 address falls through to
        // false.
        for (int i = 0; i < h.length(); i++) { char c = h.charAt(i); if (c >= 'a' && c <= 'z') return true; }
        return false; // pure-numeric dotted = IPv4
    }

    static String base(String host) {
        // A domain host gets https and no port; otherwise http on port 8080 is used.
        return isDomain(host) ? "https://" + host.trim() : "http://" + host.trim() + ":8080";
    }

    /** HLS base: HTTPS "/hls" path for a domain, else :8888. */
    static String hls(String host) {
        return isDomain(host) ? "https://" + host.trim() + "/hls" : "http://" + host.trim() + ":8888";
    }
    /** Rewrite a server-returned ":8888" HLS URL to the domain's HLS base. */
    static String fixHls(String url, String host) {
        if (url == null || !isDomain(host)) return url;
        // Only a URL whose authority ends in port 8888 is rewritten; its path is kept, so a
        // "/live/index.m3u8" tail is appended after the domain's "/hls" base.
        Matcher m = Pattern.compile("^https?://[^/]+:8888(/.*)?$").matcher(url);
        if (!m.matches()) return url;
        String rest = m.group(1) != null ? m.group(1) : "";
        return hls(host) + rest;
    }

    private static Result call(String method, String host, String path, String body, String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base(host) + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(3000);
            // Connect gives up after 3 seconds and read after 6 seconds; a timeout lands in the
            // catch and returns code 0.
            conn.setReadTimeout(6000);
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            int code = conn.getResponseCode();
            // Status 400 and above read the error stream, so the server's JSON error text is still
            // available to error().
            InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // Line breaks are dropped by readLine, and reading stops once 65536 characters are
                // held; the last line appended may push the total past that.
                String line; while ((line = rd.readLine()) != null && sb.length() < 65536) sb.append(line);
                rd.close();
            }
            return new Result(code, sb.toString());
        } catch (Exception e) {
            return new Result(0, "");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
