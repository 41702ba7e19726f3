/* libVLC yerine geçen sade taklit (stand-in): görüntünün konacağı boş katman. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    /**
     * Adds no video surfaces, unlike libVLC's own layout.
     */
    public VLCVideoLayout(Context ctx) {
        super(ctx);
    }
}
