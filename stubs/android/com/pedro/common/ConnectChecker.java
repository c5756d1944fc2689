/* Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only the members the app calls. */
package com.pedro.common;

/** Callbacks of a stream connection; they come on a worker thread. */
public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onNewBitrate(long bitrate);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
}
