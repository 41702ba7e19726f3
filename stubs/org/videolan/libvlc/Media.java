/* libVLC yerine geçen sade taklit (stand-in): yalnızca adresi tutar. */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC lib, Uri uri) {
        this.uri = uri;
    }

    /**
     * Ignored here; real libVLC applies these decoder settings.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    public void release() {
    }
}
