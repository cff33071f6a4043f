/*
 * Turns on Safe Browsing in the given WebView settings.
 */
package app.webview;

import android.webkit.WebSettings;

public abstract class WebSettingsHelper {
    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
