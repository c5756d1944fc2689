/* Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only the members the app calls.
 * No camera here (a device): the source only keeps which side is in use. */
package com.pedro.encoder.input.sources.video;

import android.content.Context;

public class Camera2Source extends VideoSource {
    private boolean front;

    public Camera2Source(Context context) { }

    public void switchCamera() { front = !front; }
}
