/*
 * Finds a reachable server host and stores it in shared preferences under "host". Both ensure and
 * find try candidates in the same order: a given host, then the default domain, then every address
 * on the phone's Wi-Fi /24 subnet. isServer judges each candidate with a TCP connect followed by
 * an HTTP 200 from /channels whose body mentions "channels". ensure holds one lock while it works,
 * saves what it finds and limits rescans through the shared lastScan time; find does none of these
 * things.
 */
package com.zalvinix.broadcaster;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Finds where the server is: the saved host, then the default domain, otherwise a scan of the
 * local Wi-Fi subnet for a host that answers like a VStream server.
 */
final class ServerFinder {

    /**
     * Minimum gap between scans that are not forced. A call 20 s after the last scan returns null
     * without scanning; a call at 31 s scans again.
     */
    private static final long RESCAN_MS = 30000;
    private static final Object LOCK = new Object();
    /**
     * elapsedRealtime of the last scan start, where 0 means no scan yet in this process; it is
     * read and written only under LOCK.
     */
    private static long lastScan = 0;

    private ServerFinder() {}

    /** Returns a working host or null; a newly found host is remembered in prefs. */
    static String ensure(SharedPreferences prefs, boolean force) {
        // The lock also covers the subnet scan, so a second caller waits and can then pick up the
        // host that the first one saved.
        synchronized (LOCK) {
            String saved = prefs.getString("host", "");
            if (!saved.isEmpty() && isServer(saved, 1500)) return saved;
            // Try the default domain before scanning the LAN.
            if (!"stream-host.example".equalsIgnoreCase(saved) && isServer("stream-host.example", 5000)) {
                prefs.edit().putString("host", "stream-host.example").apply();
                return "stream-host.example";
            }
            long now = SystemClock.elapsedRealtime();
            // Without force, nothing is scanned inside the 30 s window and the caller gets null.
            if (!force && lastScan > 0 && now - lastScan < RESCAN_MS) return null;
            // The time is stamped before scanning, so a scan that finds nothing still starts the
            // window.
            lastScan = now;
            String found = scanSubnet();
            if (found != null) prefs.edit().putString("host", found).apply();
            return found;
        }
    }

    /** Explicit Find server button: prefer the domain, fall back to a LAN scan. */
    static String find(String saved) {
        // Unlike ensure, this touches neither prefs, the lock nor the rescan window, so the caller
        // must store the result itself.
        if (saved != null && !saved.isEmpty() && isServer(saved, 1000)) return saved;
        if (isServer("stream-host.example", 5000)) return "stream-host.example";
        return scanSubnet();
    }

    /**
     * A cheap reachability test comes first, on port 443 when Api.isDomain says the host is a
     * domain and on 8080 otherwise; a refused or timed-out connect returns false before any HTTP
     * work.
     */
    static boolean isServer(String host, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, Api.isDomain(host) ? 443 : 8080), timeoutMs);
        } catch (IOException unreachable) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Api.base(host) + "/channels").openConnection();
            conn.setConnectTimeout(timeoutMs);
            // The read timeout stays fixed at 1500 ms whatever timeoutMs is, so even the 400 ms
            // scan probes may wait this long for a body.
            conn.setReadTimeout(1500);
            if (conn.getResponseCode() != 200) return false;
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && out.length() < 4096) out.append(line);
            reader.close();
            // The host is accepted by a text match on the quoted word channels, not by parsing
            // JSON.
            return out.toString().contains("\"channels\"");
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The first three octets of this phone's Wi-Fi address, e.g. "192.168.1.". */
    static String localSubnetBase() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interfaces that are up, are not loopback and have a name starting with wlan
                // are considered, and the first IPv4 address found wins.
                if (!ni.isUp() || ni.isLoopback() || !ni.getName().startsWith("wlan")) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        String ip = addr.getHostAddress();
                        return ip.substring(0, ip.lastIndexOf('.') + 1);
                    }
                }
            }
        } catch (Exception noWifi) { /* fall through to null */ }
        return null;
    }

    static String scanSubnet() {
        final String base = localSubnetBase();
        if (base == null) return null;
        // 48 threads handle 254 probes with a 400 ms connect timeout, so unreachable hosts cost
        // about six rounds, roughly 2.4 s.
        ExecutorService pool = Executors.newFixedThreadPool(48);
        List<Future<String>> jobs = new ArrayList<>();
        for (int host = 1; host <= 254; host++) {
            final String candidate = base + host;
            jobs.add(pool.submit(() -> isServer(candidate, 400) ? candidate : null));
        }
        String found = null;
        // Futures are awaited in address order, so the result is the lowest-numbered host that
        // answered, even if a higher one answered sooner; a failed future is skipped.
        for (Future<String> job : jobs) {
            try {
                String hit = job.get();
                if (hit != null) { found = hit; break; }
            } catch (Exception ignored) { /* ignore */ }
        }
        // shutdownNow interrupts any probes still running after a hit.
        pool.shutdownNow();
        return found;
    }
}
