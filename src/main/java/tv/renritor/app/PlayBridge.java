/*
 * Exposes four methods to the catalog page's JavaScript and forwards each to the matching
 * MainActivity method. JavaScript interface calls arrive on a WebView background thread, so every
 * call is posted with runOnUiThread. Arguments are passed on unchecked, and any validation is left
 * to the activity.
 */
package tv.renritor.app;

import android.webkit.JavascriptInterface;

/** WebView içinden çağrılan köprü: window.RenritorPlayer.play(url) / youtube(id) / page(url) / stop(). */
public class PlayBridge {
    private final MainActivity act;

    public PlayBridge(MainActivity act) {
        this.act = act;
    }

    @JavascriptInterface
    public void play(final String url) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() { act.playUrl(url); }
        });
    }

    @JavascriptInterface
    public void youtube(final String id) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() { act.playYoutube(id); }
        });
    }

    @JavascriptInterface
    public void page(final String url) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() { act.playPage(url); }
        });
    }

    @JavascriptInterface
    public void stop() {
        act.runOnUiThread(new Runnable() {
            @Override public void run() { act.stopPlay(); }
        });
    }
}
