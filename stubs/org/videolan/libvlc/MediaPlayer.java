/*
 * libVLC yerine geçen sade taklit (stand-in): görüntü çözmez. play() ortamın adresini
 * (dosya ya da http(s)) açar; açılırsa oynar sayılır, açılamazsa dinleyiciye
 * EncounteredError gönderir.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int EncounteredError = 0x10a;
        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private Media media;
    private EventListener listener;
    private boolean opened;
    private boolean playing;

    public MediaPlayer(LibVLC lib) {
    }

    /**
     * Ignores the layout; real libVLC renders video into it.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        opened = false;
        playing = false;
    }

    /**
     * Checks the address synchronously on the calling thread and reports failure at once; real
     * libVLC starts playback asynchronously and reports errors later through events.
     */
    public void play() {
        if (!opened) opened = media != null && open(media.uri);
        playing = opened;
        if (!opened && listener != null) listener.onEvent(new Event(Event.EncounteredError));
    }

    private static boolean open(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) return new File(uri.getPath()).canRead();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try {
                return c.getResponseCode() < 400 && c.getInputStream().read() >= 0;
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        opened = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        stop();
        media = null;
    }
}
