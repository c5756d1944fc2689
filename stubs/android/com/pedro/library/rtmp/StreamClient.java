/* Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only the members the app calls.
 * The connection: a TCP connection to the URL's host and port that sends one line
 * "PUBLISH <path and query>"; the server answers OK (live) or AUTH (key refused). */
package com.pedro.library.rtmp;

import com.pedro.common.ConnectChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class StreamClient {
    private final ConnectChecker checker;
    private int reTries;
    private String url;
    private volatile boolean streaming;
    private volatile Socket socket;

    StreamClient(ConnectChecker checker) { this.checker = checker; }

    /** How many reconnects {@link #reTry} may still make. */
    public void setReTries(int reTries) { this.reTries = reTries; }

    /** Reconnects after delayMs and returns true, or returns false once the tries are used up. */
    public boolean reTry(long delayMs, String reason, String backupUrl) {
        if (reTries <= 0 || !streaming) return false;
        reTries--;
        final String target = backupUrl != null ? backupUrl : url;
        new Thread(() -> {
            try { Thread.sleep(delayMs); } catch (InterruptedException e) { return; }
            if (streaming) open(target);
        }, "stream-retry").start();
        return true;
    }

    boolean isStreaming() { return streaming; }

    void connect(String url) {
        this.url = url;
        streaming = true;
        new Thread(() -> open(url), "stream-connect").start();
    }

    void disconnect() {
        streaming = false;
        Socket s = socket;
        socket = null;
        new Thread(() -> {
            if (s != null) try { s.close(); } catch (IOException ignored) { }
            checker.onDisconnect();
        }, "stream-stop").start();
    }

    private void open(String url) {
        checker.onConnectionStarted(url);
        Socket s = new Socket();
        try {
            URI u = URI.create(url);
            s.connect(new InetSocketAddress(u.getHost(), u.getPort() > 0 ? u.getPort() : 1935), 5000);
            socket = s;
            String target = u.getRawPath() + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
            OutputStream out = s.getOutputStream();
            out.write(("PUBLISH " + target + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String answer = in.readLine();
            if ("AUTH".equals(answer)) {
                close(s);
                checker.onAuthError();
                checker.onDisconnect();
                return;
            }
            if (!"OK".equals(answer)) throw new IOException("Unexpected answer from the server");
            checker.onConnectionSuccess();
            while (in.readLine() != null) { /* live until the server closes */ }
            if (socket == s) { close(s); checker.onConnectionFailed("Connection closed by the server"); }
        } catch (Exception e) {
            close(s);
            if (socket == s || socket == null && streaming) {
                String m = e.getMessage();
                checker.onConnectionFailed(m != null ? m : e.getClass().getSimpleName());
            }
        }
    }

    private void close(Socket s) {
        if (socket == s) socket = null;
        try { s.close(); } catch (IOException ignored) { }
    }
}
