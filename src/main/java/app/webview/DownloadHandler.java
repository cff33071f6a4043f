/*
 * Sends every WebView download to another app: the download URL is handed to the activity's
 * external-link opener rather than fetched in place.
 */
package app.webview;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.pelrotra.tbitrip.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler( MainActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(
            String url, String userAgent, String contentDisposition,
            String mimeType, long contentLength )
    {
        activity.openExternalUrl( Uri.parse( url ) );
    }
}
