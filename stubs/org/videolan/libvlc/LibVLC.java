/* libVLC yerine geçen sade taklit (stand-in): yerel kütüphaneler JVM'de yüklenemez. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    /**
     * Loads no native libraries, unlike real libVLC.
     */
    public LibVLC(Context ctx, List<String> options) {
    }

    public void release() {
    }
}
