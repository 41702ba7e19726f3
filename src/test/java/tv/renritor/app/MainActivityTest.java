/*
 * Robolectric tests that start MainActivity from the package's launcher intent and drive it the
 * way the catalog page and a remote would: through the JavaScript object registered as
 * "RenritorPlayer", key events and the lifecycle controller. A local HTTP server answers stream
 * requests so the VLC stub can succeed or fail on purpose, which forces the fallback to the Exo
 * PlayerView. The view helpers depend on a fixed hierarchy: the catalog WebView first, then a
 * layer holding the YouTube WebView, the PlayerView and the VLC view in that order, with any
 * full-screen view appended after them. Two private fields are read by reflection ("player" in
 * MainActivity and "vlc" in StreamPlayer), so renaming either breaks these tests.
 */
package tv.renritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start address the activity must load first; its host is also the one the link filter and
     * page() are expected to accept.
     */
    private static final String HOME = "https://portal.example/";

    private HttpServer server;
    private String base;
    /**
     * Kept so tests can pause, stop, destroy or recreate the same activity that was launched.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity act;

    @Before
    public void setUp() throws Exception {
        // Sahte yayın: /live.ts bayt döner, /bos.m3u8 boş döner, başka her yol 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                byte[] body = "yayin".getBytes("UTF-8");
                String path = ex.getRequestURI().getPath();
                boolean ok = path.equals("/live.ts");
                // A length of -1 sends headers with no body, so /bos.m3u8 answers 200 but empty
                // and the VLC stub fails on it at read(), while any other unknown path such as
                // /yok.m3u8 fails on its 404.
                ex.sendResponseHeaders(ok || path.equals("/bos.m3u8") ? 200 : 404, ok ? body.length : -1);
                if (ok) ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Launched here so every test starts with a resumed activity and a running server.
        launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Android'in yaptığı gibi: başlatıcı niyetiyle açılır. */
    private void launch() throws Exception {
        // Using the launcher intent also checks that the manifest's launcher entry is
        // MainActivity; otherwise the cast below throws ClassCastException.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tv.renritor.app");
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible.
        controller = Robolectric.buildActivity(c, i).setup();
        act = (MainActivity) controller.get();
    }

    private ViewGroup root() {
        // The first child of the content frame is the activity's own root layout.
        return (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView web() { return (WebView) root().getChildAt(0); }
    private ViewGroup layer() { return (ViewGroup) root().getChildAt(1); }
    private WebView yt() { return (WebView) layer().getChildAt(0); }
    private PlayerView exoView() { return (PlayerView) layer().getChildAt(1); }
    private View vlcView() { return layer().getChildAt(2); }

    private PlayBridge bridge() {
        // Gives the object the activity registered with addJavascriptInterface under this name, or
        // null if none was registered.
        return (PlayBridge) shadowOf(web()).getJavascriptInterface("RenritorPlayer");
    }

    /**
     * Returns null when the player holds no VLC instance, which the tests use as proof of release;
     * the "player" field itself must be non-null or f.get throws NullPointerException.
     */
    private MediaPlayer vlc() throws Exception {
        Field f = StreamPlayer.class.getDeclaredField("vlc");
        f.setAccessible(true);
        Field p = MainActivity.class.getDeclaredField("player");
        p.setAccessible(true);
        return (MediaPlayer) f.get(p.get(act));
    }

    private void idle() {
        // Runs every task already posted to the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean key(int code) {
        // Only the down event's handled flag is returned; the up event is sent so every press is
        // complete.
        boolean down = act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return down;
    }

    private static WebResourceRequest request(final String url) {
        // The proxy answers getUrl and returns null for everything else, so a client that calls a
        // method with a primitive return type, such as isForMainFrame, gets a
        // NullPointerException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, new InvocationHandler() {
                    @Override public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getUrl") ? Uri.parse(url) : null;
                    }
                });
    }

    @Test
    public void launchLoadsCatalogWithBridge() {
        WebView web = web();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" RenritorTV/1"));
        assertNotNull(bridge());
        assertEquals(View.GONE, layer().getVisibility());
        // The flag is one bit in the window's flags mask, so it is tested with a bitwise AND.
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void playStreamsWithVlc() throws Exception {
        // /live.ts returns a body, so the VLC stub opens it and Exo is never given a player.
        bridge().play(base + "/live.ts");
        idle();
        assertEquals(View.GONE, web().getVisibility());
        assertEquals(View.VISIBLE, vlcView().getVisibility());
        assertTrue(vlc().isPlaying());
        assertNull(exoView().getPlayer());
    }

    @Test
    public void unopenableStreamFallsBackToExo() throws Exception {
        // The 404 makes VLC fail, so the VLC instance is dropped and Exo receives the very same
        // URL.
        String url = base + "/yok.m3u8";
        bridge().play(url);
        idle();
        assertNull(vlc());
        assertEquals(View.VISIBLE, exoView().getVisibility());
        Player exo = exoView().getPlayer();
        assertEquals(url, exo.getCurrentMediaItem().localConfiguration.uri.toString());

        // İki motor da açamazsa katalog geri gelir.
        bridge().play(base + "/bos.m3u8");
        // Up to 100 rounds of 50 ms: the sleep gives Exo real time to fail on its own threads and
        // idleFor moves the looper clock so the activity can react.
        for (int i = 0; i < 100 && act.playing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertFalse(act.playing());
        assertNull(exoView().getPlayer());
        assertEquals(View.GONE, layer().getVisibility());
        assertEquals(View.VISIBLE, web().getVisibility());
    }

    @Test
    public void pluginAndEmptyUrlsStartNoEngine() throws Exception {
        for (String url : new String[] {"plugin://video/1", ""}) {
            // Each round first starts a working stream, so the assertions prove that the plugin or
            // empty address stops it rather than that nothing had started.
            bridge().play(base + "/live.ts");
            bridge().play(url);
            idle();
            assertNull(vlc());
            assertNull(exoView().getPlayer());
            assertEquals(View.GONE, vlcView().getVisibility());
            assertFalse(url, act.playing());
            assertEquals(View.GONE, layer().getVisibility());
            assertEquals(View.VISIBLE, web().getVisibility());
        }
    }

    @Test
    public void linkFilterKeepsAllowedHostsInBothWebViews() {
        // The "CDN." variants check that subdomains are accepted and that host matching ignores
        // case.
        String[] hosts = {"portal.example", "youtube.com", "youtube-nocookie.com", "youtu.be", "googlevideo.com",
                "gstatic.com", "jsdelivr.net", "plyr.io", "ggpht.com", "ytimg.com"};
        for (WebView v : new WebView[] {web(), yt()}) {
            for (String h : hosts) {
                // False means the WebView loads the address itself.
                assertFalse(h, v.getWebViewClient().shouldOverrideUrlLoading(v, request("https://" + h + "/a")));
                assertFalse(h, v.getWebViewClient().shouldOverrideUrlLoading(v, request("https://CDN." + h + "/a")));
            }
            // These show that lookalike hosts are refused: notyoutube.com does not match without a
            // dot before youtube.com, youtube.com.evil.net does not match because only the end of
            // the host counts, and a non-http scheme is refused too.
            for (String url : new String[] {"https://evil.example/", "https://notyoutube.com/",
                    "https://youtube.com.evil.net/", "mailto:a@b.c"}) {
                assertTrue(url, v.getWebViewClient().shouldOverrideUrlLoading(v, request(url)));
            }
        }
    }

    @Test
    public void youtubeStopsStreamAndShowsEmbed() throws Exception {
        bridge().play(base + "/live.ts");
        bridge().youtube("abc123");
        assertNull(vlc());
        // The embed address is checked character for character, including its query parameters.
        assertEquals("https://www.youtube.com/embed/abc123?autoplay=1&playsinline=1&rel=0&modestbranding=1&fs=1",
                shadowOf(yt()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, yt().getVisibility());
        assertEquals(View.VISIBLE, layer().getVisibility());
        assertEquals(View.GONE, web().getVisibility());
    }

    @Test
    public void pageOpensOnlyHttpOnAllowedHosts() {
        // A wrong scheme, a host outside the list and null must all leave the YouTube WebView
        // unloaded and the catalog in front.
        for (String url : new String[] {"ftp://portal.example/a", "https://evil.example/a", "javascript:alert(1)", null}) {
            bridge().page(url);
            assertNull(url, shadowOf(yt()).getLastLoadedUrl());
            assertEquals(View.GONE, layer().getVisibility());
            assertEquals(View.VISIBLE, web().getVisibility());
        }
        // An upper-case scheme and a subdomain are accepted, and the address is loaded exactly as
        // given.
        bridge().page("HTTP://m.portal.example/canli");
        assertEquals("HTTP://m.portal.example/canli", shadowOf(yt()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, yt().getVisibility());
        assertEquals(View.GONE, web().getVisibility());
    }

    @Test
    public void stopShowsCatalogAgain() throws Exception {
        bridge().play(base + "/live.ts");
        bridge().stop();
        assertNull(vlc());
        assertFalse(act.playing());
        assertEquals(View.GONE, layer().getVisibility());
        assertEquals(View.VISIBLE, web().getVisibility());
    }

    @Test
    public void remoteKeysWhilePlaying() throws Exception {
        // With nothing playing, keys are not consumed and no script reaches the catalog.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertNull(shadowOf(web()).getLastEvaluatedJavascript());

        bridge().play(base + "/live.ts");
        // Center pauses VLC and play/pause resumes it; left and next are handed to the catalog
        // page as zap calls.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(vlc().isPlaying());
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(vlc().isPlaying());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("window.renritorZapDir && window.renritorZapDir('left')", shadowOf(web()).getLastEvaluatedJavascript());
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("window.renritorZapDir && window.renritorZapDir('right')", shadowOf(web()).getLastEvaluatedJavascript());

        bridge().play(base + "/yok.m3u8");
        idle();
        // The same center key pauses Exo by clearing playWhenReady.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(exoView().getPlayer().getPlayWhenReady());
    }

    @Test
    public void backClosesFullScreenThenPlayerThenHistoryThenFinishes() {
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        chrome.onShowCustomView(new View(act), new WebChromeClient.CustomViewCallback() {
            @Override public void onCustomViewHidden() { }
        });
        bridge().youtube("abc123");
        // The first back removes only the full-screen view, bringing the root back to two children
        // while YouTube keeps playing.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(2, root().getChildCount());
        assertTrue(act.playing());

        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertFalse(act.playing());
        // The second back closes the player and makes the catalog go to its home action.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("[data-action=home]"));

        shadowOf(web()).setCanGoBack(true);
        // The third back goes back in history; the fourth, with no history left, finishes the
        // activity.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(act.isFinishing());

        shadowOf(web()).setCanGoBack(false);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(act.isFinishing());
    }

    @Test
    public void fullScreenViewCoversCatalogOneAtATime() {
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        final int[] hidden = new int[2];
        View full = new View(act);
        chrome.onShowCustomView(full, new WebChromeClient.CustomViewCallback() {
            @Override public void onCustomViewHidden() { hidden[0]++; }
        });
        // The full-screen view is appended after the catalog and the player layer and hides the
        // catalog.
        assertEquals(full, root().getChildAt(2));
        assertEquals(View.GONE, web().getVisibility());

        chrome.onShowCustomView(new View(act), new WebChromeClient.CustomViewCallback() {
            @Override public void onCustomViewHidden() { hidden[1]++; }
        });
        // A second view is refused at once: its callback is told it was hidden and the first view
        // stays, so the root still has three children.
        assertEquals(3, root().getChildCount());
        assertEquals(1, hidden[1]);

        chrome.onHideCustomView();
        assertEquals(2, root().getChildCount());
        assertEquals(View.VISIBLE, web().getVisibility());
        // Hiding removes the first view, shows the catalog again and notifies the first callback
        // exactly once.
        assertEquals(1, hidden[0]);
    }

    @Test
    public void recreatedActivityRestoresCatalogState() {
        WebView before = web();
        // The pushed history entry must survive recreation through saved state and be loaded by
        // the new WebView.
        shadowOf(before).pushEntryToHistory(HOME + "film/7");
        controller.recreate();
        act = (MainActivity) controller.get();
        assertNotSame(before, web());
        assertEquals(HOME + "film/7", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void lifecyclePausesResumesAndReleases() throws Exception {
        WebView web = web();
        WebView yt = yt();
        // Launch alone must already have resumed the catalog WebView.
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertFalse(shadowOf(web).wasOnPauseCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();

        bridge().play(base + "/yok.m3u8");
        idle();
        PlayerView exoView = exoView();
        // A full teardown must release Exo, leave nothing playing and destroy both WebViews.
        controller.pause().stop().destroy();
        assertNull(exoView.getPlayer());
        assertFalse(act.playing());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(yt).wasDestroyCalled());
    }
}
