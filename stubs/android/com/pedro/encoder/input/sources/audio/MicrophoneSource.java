/* Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only the members the app calls.
 * No microphone here (a device). */
package com.pedro.encoder.input.sources.audio;

public class MicrophoneSource extends AudioSource {
}
