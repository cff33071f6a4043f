/*
 * Decides what the WebView does with navigation, load failures, certificate errors and Safe
 * Browsing hits. Both URL-override methods apply the same rule: if the activity's isTrustedUrl
 * check passes, the link loads in the WebView, otherwise it goes to openExternalUrl and the
 * WebView does not load it. Main-frame load errors swap in a bundled offline page, and every
 * certificate error is refused with a message.
 */
package app.webview;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelrotra.tbitrip.MainActivity;
import com.pelrotra.tbitrip.R;

public final class MainWebViewClient extends WebViewClient
{
    public final MainActivity activity;

    public MainWebViewClient( MainActivity activity )
    {
        this.activity = activity;
    }

    // Trusted pages stay in the WebView, everything else is handed to other apps
    @Override
    public final boolean shouldOverrideUrlLoading(
            WebView view, WebResourceRequest request )
    {
        final Uri uri = request.getUrl();
        if ( MainActivity.isTrustedUrl( activity, uri ) ) return false;
        activity.openExternalUrl( uri );
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading( WebView view, String url )
    {
        final Uri uri = Uri.parse( url );
        if ( MainActivity.isTrustedUrl( activity, uri ) ) return false;
        activity.openExternalUrl( uri );
        return true;
    }

    @Override
    public final void onReceivedError(
            WebView view, WebResourceRequest request,
            WebResourceError error )
    {
        // Failed subresources such as images or scripts are ignored; only a failed top-level page
        // is replaced.
        if ( !request.isForMainFrame() ) return;
        final String url = request.getUrl().toString();
        // Skipping errors from bundled resources keeps a failing offline page from reloading
        // itself in a loop.
        if ( url.startsWith( "file:///android_res/" ) ) return;
        view.loadUrl( "file:///android_res/raw/offline.html" );
    }

    @Override
    public final void onReceivedSslError(
            WebView view, SslErrorHandler handler, SslError error )
    {
        handler.cancel();
        Toast.makeText( activity, R.string.secure_connection_failed,
                Toast.LENGTH_LONG ).show();
    }

    @Override
    public final void onSafeBrowsingHit(
            WebView view, WebResourceRequest request, int threatType,
            SafeBrowsingResponse response )
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 ) return;
        SafeBrowsingResponseHelper.returnToSafety( response );
        Toast.makeText( activity, R.string.unsafe_page_blocked,
                Toast.LENGTH_LONG ).show();
    }
}
