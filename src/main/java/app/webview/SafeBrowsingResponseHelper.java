/*
 * Tells a Safe Browsing response to go back to safety, with reporting enabled.
 */
package app.webview;

import android.webkit.SafeBrowsingResponse;

public abstract class SafeBrowsingResponseHelper {
    public static void returnToSafety( SafeBrowsingResponse response ) {
        response.backToSafety( true );
    }
}
