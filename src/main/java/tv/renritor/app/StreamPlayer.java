/*
 * Plays a stream URL in a layer shared with other views, first through libVLC and, if libVLC
 * reports an error, once more through Media3 ExoPlayer. Only one engine exists at a time: each
 * start releases the other, and only its own view is visible. current holds the URL being played
 * and doubles as the active flag, while triedExo limits fallback to one attempt per play call. If
 * ExoPlayer also fails, control returns to the owning MainActivity through stopPlay.
 */
package tv.renritor.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * İki motorlu TV oynatıcı: önce libVLC; hata verirse Media3 ExoPlayer'a düşer.
 */
public class StreamPlayer {
    private final Context ctx;
    /**
     * Owned by the caller; this class only shows and hides it, and adds both video views to it
     * once.
     */
    private final FrameLayout layer;
    private final PlayerView exoView;
    private final VLCVideoLayout vlcView;

    private ExoPlayer exo;
    private LibVLC lib;
    private MediaPlayer vlc;
    /**
     * Selects which engine togglePause drives.
     */
    private boolean useVlc;
    private boolean triedExo;
    private String current;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * ctx must be a MainActivity, because the ExoPlayer error path casts it to call stopPlay.
     */
    public StreamPlayer(Context ctx, FrameLayout layer) {
        this.ctx = ctx;
        this.layer = layer;
        exoView = new PlayerView(ctx);
        exoView.setUseController(true);
        exoView.setControllerAutoShow(true);

        vlcView = new VLCVideoLayout(ctx);

        layer.addView(exoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layer.addView(vlcView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        vlcView.setVisibility(View.GONE);
        exoView.setVisibility(View.GONE);
    }

    public void play(String url) {
        // Both engines are released and the state reset before the URL is checked, so a rejected
        // URL still stops the previous stream and leaves isActive false.
        releaseExo();
        releaseVlc();
        current = null;
        triedExo = false;
        if (url == null || url.length() == 0) return;
        if (url.startsWith("plugin://")) return; // eklenti adresleri oynatılmaz
        current = url;
        layer.setVisibility(View.VISIBLE);

        // Önce libVLC; hata olursa ExoPlayer'a düşülür (bkz. startVlc).
        startVlc(url);
    }

    private void startVlc(final String url) {
        useVlc = true;
        exoView.setVisibility(View.GONE);
        vlcView.setVisibility(View.VISIBLE);

        // Caching values are in milliseconds, so 1500 gives about one and a half seconds of
        // buffer, and RTSP is forced over TCP.
        ArrayList<String> opts = new ArrayList<String>();
        opts.add("--rtsp-tcp");
        opts.add("--network-caching=1500");
        opts.add("--live-caching=1500");
        opts.add("--http-reconnect");
        opts.add("--avcodec-hw=any");
        lib = new LibVLC(ctx, opts);
        vlc = new MediaPlayer(lib);
        vlc.attachViews(vlcView, null, false, false);
        vlc.setEventListener(new MediaPlayer.EventListener() {
            @Override public void onEvent(MediaPlayer.Event ev) {
                // The switch is posted to the main looper because it touches views. The captured
                // url means a late error from an earlier stream finds current changed or null and
                // does nothing, and triedExo keeps it to one fallback.
                if (ev.type == MediaPlayer.Event.EncounteredError) {
                    // libVLC akışı açamadı -> Exo dene.
                    main.post(new Runnable() { public void run() {
                        if (!triedExo && url.equals(current)) startExo(url);
                    }});
                }
            }
        });
        Media m = new Media(lib, Uri.parse(url));
        m.setHWDecoderEnabled(true, false);
        m.addOption(":network-caching=1500");
        m.addOption(":rtsp-tcp");
        m.addOption(":http-reconnect");
        vlc.setMedia(m);
        m.release();
        vlc.play();
    }

    private void startExo(String url) {
        triedExo = true;
        releaseVlc();
        useVlc = false;
        vlcView.setVisibility(View.GONE);
        exoView.setVisibility(View.VISIBLE);
        layer.setVisibility(View.VISIBLE);

        exo = new ExoPlayer.Builder(ctx).build();
        exoView.setPlayer(exo);
        exo.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        exo.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // İki motor da açamadı -> kataloğa dön.
                ((MainActivity) ctx).stopPlay();
            }
        });
        exo.prepare();
        exo.setPlayWhenReady(true);
    }

    public void togglePause() {
        if (useVlc && vlc != null) {
            if (vlc.isPlaying()) vlc.pause(); else vlc.play();
        } else if (exo != null) {
            // For ExoPlayer, pausing flips playWhenReady rather than stopping the player.
            exo.setPlayWhenReady(!exo.getPlayWhenReady());
        }
    }

    public void stop() {
        current = null;
        releaseExo();
        releaseVlc();
        layer.setVisibility(View.GONE);
    }

    private void releaseExo() {
        if (exoView != null) { exoView.setPlayer(null); exoView.setVisibility(View.GONE); }
        if (exo != null) { exo.release(); exo = null; }
    }

    private void releaseVlc() {
        // The listener is removed before stop, so stopping raises no error event that could start
        // a fallback.
        if (vlc != null) { vlc.setEventListener(null); vlc.stop(); vlc.detachViews(); vlc.release(); vlc = null; }
        if (lib != null) { lib.release(); lib = null; }
        if (vlcView != null) vlcView.setVisibility(View.GONE);
    }

    public void release() { stop(); }

    /**
     * True from a valid play call until stop, including while the ExoPlayer fallback runs.
     */
    public boolean isActive() { return current != null; }
}
