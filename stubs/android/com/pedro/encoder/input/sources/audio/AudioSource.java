/* Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only the members the app calls. */
package com.pedro.encoder.input.sources.audio;

/** Where the stream's sound comes from. No device here: a source only names itself. */
public abstract class AudioSource {
}
