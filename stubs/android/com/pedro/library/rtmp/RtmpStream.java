/* Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only the members the app calls.
 * No camera or encoder here (a device): prepareVideo/prepareAudio report success and the preview only
 * keeps a flag. The connection is real: see {@link StreamClient}. */
package com.pedro.library.rtmp;

import android.content.Context;
import android.view.SurfaceView;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.encoder.input.sources.video.VideoSource;

public class RtmpStream {
    private final StreamClient client;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private boolean onPreview;

    public RtmpStream(Context context, ConnectChecker checker) {
        client = new StreamClient(checker);
        videoSource = new Camera2Source(context);
        audioSource = new MicrophoneSource();
    }

    public StreamClient getStreamClient() { return client; }

    public boolean prepareVideo(int width, int height, int bitrate) { return true; }

    public boolean prepareAudio(int sampleRate, boolean stereo, int bitrate) { return true; }

    public void startPreview(SurfaceView view) { onPreview = true; }

    public void stopPreview() { onPreview = false; }

    public boolean isOnPreview() { return onPreview; }

    public void startStream(String url) { client.connect(url); }

    public void stopStream() { client.disconnect(); }

    public boolean isStreaming() { return client.isStreaming(); }

    public VideoSource getVideoSource() { return videoSource; }

    public void changeVideoSource(VideoSource source) { videoSource = source; }

    public void changeAudioSource(AudioSource source) { audioSource = source; }
}
