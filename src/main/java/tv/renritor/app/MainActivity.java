/*
 * Hosts a web catalog in one WebView and switches the screen between it and a black player layer.
 * That layer holds either the native stream player or a second WebView for embedded pages. The
 * page calls into this activity through the bridge object registered as RenritorPlayer, and each
 * call runs on the UI thread. playUrl, playYoutube, playPage and stopPlay keep the visibility of
 * the catalog, the player layer and the second WebView in step. ytOn and the player's own state
 * together decide whether playback is on, and the back key and remote keys are routed by that
 * state.
 */
package tv.renritor.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Android TV kabuğu. Katalog/arayüz WebView'da; yayın libVLC ile (hata olursa
 * Media3 ExoPlayer ile), YouTube ise embed sayfasıyla ayrı bir WebView'da oynatılır.
 * Köprü: sayfa window.RenritorPlayer.play(url) / youtube(id) çağırır.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Start page, loaded only on a fresh start; after recreation the saved WebView state is
     * restored instead.
     */
    private static final String HOME = "https://portal.example/";

    private WebView web;
    /**
     * Second WebView inside playerLayer, used for YouTube embeds and allowed pages; it is blanked
     * whenever it is hidden.
     */
    private WebView yt;
    private FrameLayout root;
    private FrameLayout playerLayer;
    private StreamPlayer player;
    /**
     * Fullscreen view handed over by the catalog page's chrome client; it is non-null exactly
     * while it is attached to root, and customCb is the callback to notify when it is removed.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCb;
    private WebChromeClient chrome;
    /**
     * True while the second WebView is showing content; together with player.isActive() it makes
     * up playing().
     */
    private boolean ytOn;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Ekran hiç kararmasın (kumanda hareketsizken de).
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        web = new WebView(this);
        playerLayer = new FrameLayout(this);
        playerLayer.setVisibility(View.GONE);
        playerLayer.setBackgroundColor(Color.BLACK);
        yt = new WebView(this);
        yt.setVisibility(View.GONE);

        setupWeb(web, true);
        setupWeb(yt, false);

        // The add order sets the stacking: playerLayer is drawn over web, and a fullscreen custom
        // view added later sits above both.
        root.addView(web, match());
        root.addView(playerLayer, match());
        playerLayer.addView(yt, match());
        setContentView(root);

        // StreamPlayer adds its own video views to playerLayer, so they share the layer with yt.
        player = new StreamPlayer(this, playerLayer);
        web.addJavascriptInterface(new PlayBridge(this), "RenritorPlayer");

        // On recreation the WebView history comes back from the bundle written in
        // onSaveInstanceState rather than reloading the start page.
        if (saved != null) web.restoreState(saved); else web.loadUrl(HOME);
    }

    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Alan adının kendisi ya da bir alt alan adı mı. */
    private static boolean hostIs(String h, String domain) {
        // The leading dot stops lookalike names from matching: for domain "youtube.com",
        // "m.youtube.com" passes but "notyoutube.com" does not. Callers pass the host already
        // lower-cased.
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /** Uygulama içinde açılmasına izin verilen alan adları. */
    private static boolean allowedHost(String h) {
        return hostIs(h, "portal.example") || hostIs(h, "youtube.com") || hostIs(h, "youtube-nocookie.com")
                || hostIs(h, "youtu.be") || hostIs(h, "googlevideo.com") || hostIs(h, "gstatic.com")
                || hostIs(h, "jsdelivr.net") || hostIs(h, "plyr.io") || hostIs(h, "ggpht.com")
                || hostIs(h, "ytimg.com");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWeb(WebView v, boolean isMain) {
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Only the catalog WebView gets the extra user-agent token.
        if (isMain) s.setUserAgentString(s.getUserAgentString() + " RenritorTV/1");
        // Çerez + karışık içerik.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Third-party cookies are enabled per WebView, so this runs for both views; global cookie
        // acceptance is simply set again each time.
        CookieManager.getInstance().setAcceptThirdPartyCookies(v, true);
        CookieManager.getInstance().setAcceptCookie(true);
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        v.setFocusable(true);

        v.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself; with no request or URL
                // there is nothing to check.
                if (request == null || request.getUrl() == null) return false;
                String h = request.getUrl().getHost();
                // A URL without a host, such as a custom scheme link, is swallowed rather than
                // loaded.
                if (h == null) return true;
                h = h.toLowerCase();
                // Navigation stays in the WebView only for listed hosts. Anything else is blocked
                // and not handed elsewhere either, so the current page stays on screen.
                if (allowedHost(h)) {
                    return false;
                }
                // Yabancı site yönlendirmeleri uygulamadan çıkarmasın.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Moves D-pad focus into the catalog page each time a page begins loading.
                if (isMain) view.requestFocus(View.FOCUS_DOWN);
            }
        });

        if (isMain) {
            chrome = new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, CustomViewCallback cb) {
                    // If a fullscreen view is already shown, the new one is refused by reporting
                    // it hidden straight away.
                    if (customView != null) { cb.onCustomViewHidden(); return; }
                    customView = view;
                    customCb = cb;
                    // The catalog is hidden, not removed, so its page state survives the
                    // fullscreen session.
                    web.setVisibility(View.GONE);
                    root.addView(view, match());
                }

                @Override
                public void onHideCustomView() {
                    // Guards against a second hide call, for example from the back key after the
                    // page has already left fullscreen.
                    if (customView == null) return;
                    root.removeView(customView);
                    customView = null;
                    web.setVisibility(View.VISIBLE);
                    // The callback is cleared after use so the page is told only once.
                    if (customCb != null) { customCb.onCustomViewHidden(); customCb = null; }
                }
            };
            v.setWebChromeClient(chrome);
        } else {
            // The embed WebView gets a plain chrome client, so its fullscreen requests are not
            // handled by this class.
            v.setWebChromeClient(new WebChromeClient());
        }
    }

    // ---- köprü çağrıları (UI thread'de) ----
    public void playUrl(String url) {
        // Any embed page is blanked first so it does not keep playing under the stream.
        hideYt();
        web.setVisibility(View.GONE);
        playerLayer.setVisibility(View.VISIBLE);
        player.play(url);
        if (!player.isActive()) stopPlay(); // oynatılacak bir şey yoksa katalog kalır
    }

    public void playYoutube(String id) {
        player.stop();
        ytOn = true;
        web.setVisibility(View.GONE);
        playerLayer.setVisibility(View.VISIBLE);
        yt.setVisibility(View.VISIBLE);
        String page = "https://www.youtube.com/embed/" + id
                + "?autoplay=1&playsinline=1&rel=0&modestbranding=1&fs=1";
        yt.loadUrl(page);
        yt.requestFocus();
    }

    /** Verilen sayfayı oynatıcı katmanındaki WebView'da açar. */
    public void playPage(String url) {
        if (url == null) return;
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        String h = u.getHost();
        // Only http or https URLs whose host passes allowedHost are opened. Anything else,
        // including a URL with no host, is ignored and the current screen stays as it is.
        if (scheme == null || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))
                || h == null || !allowedHost(h.toLowerCase())) {
            return;
        }
        player.stop();
        ytOn = true;
        web.setVisibility(View.GONE);
        playerLayer.setVisibility(View.VISIBLE);
        yt.setVisibility(View.VISIBLE);
        yt.loadUrl(url);
        yt.requestFocus();
    }

    /**
     * Returns to the catalog from any playback mode and gives it key focus; StreamPlayer also
     * calls this when its fallback engine fails.
     */
    public void stopPlay() {
        hideYt();
        player.stop();
        playerLayer.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.requestFocus();
    }

    private void hideYt() {
        ytOn = false;
        yt.stopLoading();
        // Loading about:blank replaces the embed page, so its playback ends along with it.
        yt.loadUrl("about:blank");
        yt.setVisibility(View.GONE);
    }

    /**
     * True while either the embed WebView or the native player has something to play; this drives
     * the back key and the remote shortcuts.
     */
    public boolean playing() {
        return ytOn || player.isActive();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The null check covers a save after onDestroy has cleared web.
        if (web != null) web.saveState(out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Geri: önce tam ekran/oynatıcıyı kapat, sonra WebView geçmişi, sonra çık.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled in this order: leave page fullscreen first, then stop any playback
            // and send the page to its home tab, then go back in WebView history. Only when none
            // of these applies does the default handling run.
            if (customView != null && chrome != null) { chrome.onHideCustomView(); return true; }
            if (playing()) {
                stopPlay();
                if (web != null) {
                    web.evaluateJavascript("window.renritorZapDir && 0", null);
                    // Ana sekmeye tıkla.
                    web.evaluateJavascript("(function(){var h=document.querySelector('[data-action=home]');if(h)h.click();})()", null);
                }
                return true;
            }
            if (web != null && web.canGoBack()) { web.goBack(); return true; }
        }
        // Yayın açıkken kumanda kısayolları.
        if (playing()) {
            // While playing, centre and play/pause toggle the native player, and left/right ask
            // the page's renritorZapDir function to move, calling it only if the page defines it.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                player.togglePause(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                web.evaluateJavascript("window.renritorZapDir && window.renritorZapDir('left')", null); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                web.evaluateJavascript("window.renritorZapDir && window.renritorZapDir('right')", null); return true;
            }
        }
        // Keys not consumed above fall through to the default handling, including back when there
        // is no history left.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    /**
     * web is paused before the activity's own pause, the reverse of onResume, where it is resumed
     * after.
     */
    @Override
    protected void onPause() { if (web != null) web.onPause(); super.onPause(); }

    @Override
    protected void onDestroy() {
        // stopPlay blanks yt and stops the player before the views are destroyed. web and yt are
        // then nulled so the null checks in the lifecycle methods skip them.
        stopPlay();
        if (player != null) player.release();
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        if (yt != null) { yt.destroy(); yt = null; }
        super.onDestroy();
    }
}
