/* Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only the members the app calls. */
package com.pedro.encoder.input.sources.video;

/** No video: what the stream sends while paused. */
public class NoVideoSource extends VideoSource {
}
