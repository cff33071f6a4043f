/*
 * Hosts a single full-screen WebView and wires it to handler classes that call back into this
 * activity. onCreate builds the views, configures settings and cookies, attaches the navigation,
 * chrome and download handlers, then loads the start page or restores saved history. The public
 * webView, progressBar and fileCallback fields are state those handlers share with this activity.
 */
package com.pelrotra.tbitrip;

import app.webview.DownloadHandler;
import app.webview.MainChromeClient;
import app.webview.MainWebViewClient;
import app.webview.WebSettingsHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MainActivity extends Activity
{
    /**
     * Tags the file-picker launch so that onActivityResult can tell its result apart from others.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 1201;

    @Override
    public final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        final FrameLayout layout = new FrameLayout( this );
        layout.setBackgroundColor( Color.WHITE );

        webView = new WebView( this );
        layout.addView(
                webView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT ) );

        // Added after the WebView, so it is drawn on top, pinned to the top edge; its 0 to 100
        // range matches the progress values the chrome client reports.
        progressBar = new ProgressBar(
                this, null, android.R.attr.progressBarStyleHorizontal );
        progressBar.setMax( 100 );
        progressBar.setProgressTintList( getColorStateList( R.color.brand_coral ) );
        final FrameLayout.LayoutParams progressParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize( R.dimen.progress_height ) );
        progressParams.gravity = Gravity.TOP;
        layout.addView( progressBar, progressParams );
        setContentView( layout );

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled( true );
        settings.setDomStorageEnabled( true );
        settings.setDatabaseEnabled( true );
        settings.setAllowFileAccess( false );
        settings.setAllowContentAccess( true );
        settings.setBuiltInZoomControls( false );
        settings.setDisplayZoomControls( false );
        settings.setLoadWithOverviewMode( true );
        settings.setUseWideViewPort( true );
        settings.setMediaPlaybackRequiresUserGesture( false );
        settings.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
        settings.setUserAgentString( settings.getUserAgentString() + " TravelAppAndroid/1.0" );
        // The Safe Browsing setting is only called from Android O onward, through its helper.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) WebSettingsHelper.enableSafeBrowsing( settings );

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie( true );
        cookieManager.setAcceptThirdPartyCookies( webView, true );

        webView.setWebViewClient( new MainWebViewClient( this ) );
        webView.setWebChromeClient( new MainChromeClient( this ) );
        webView.setDownloadListener( new DownloadHandler( this ) );

        // A fresh launch loads the start page; after recreation, such as a rotation, the history
        // saved in onSaveInstanceState is restored instead.
        if ( savedInstanceState == null ) webView.loadUrl( "https://www.app-site.example/" );
        else webView.restoreState( savedInstanceState );
    }

    @Override
    public final void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Results for other request codes, or arriving with no pending callback, are left alone.
        if ( requestCode != FILE_CHOOSER_REQUEST_CODE || fileCallback == null ) return;
        // parseResult turns the picker's result code and data into the URI array, returning null
        // when the result was not successful.
        final Uri[] result = WebChromeClient.FileChooserParams.parseResult( resultCode, data );
        fileCallback.onReceiveValue( result );
        // Clearing the field ensures each callback is answered only once.
        fileCallback = null;
    }

    @Override
    public final void onBackPressed()
    {
        if ( webView.canGoBack() ) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    public final void onDestroy()
    {
        if ( fileCallback != null )
        {
            // A pending file input is answered with null before the WebView is destroyed.
            fileCallback.onReceiveValue( null );
            fileCallback = null;
        }
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState( Bundle outState )
    {
        webView.saveState( outState );
        super.onSaveInstanceState( outState );
    }

    // Only https pages on the site's own domain or its subdomains are trusted
    public static boolean isTrustedUrl( MainActivity activity, Uri uri )
    {
        // A URI needs both a scheme and a host; an opaque one such as a mailto link has no host
        // and fails. The host must equal the domain or end with a dot plus the domain, so a host
        // that merely ends in the same letters without the dot fails, as does http.
        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        if ( scheme == null || host == null ) return false;
        final boolean secure = "https".equalsIgnoreCase( scheme );
        final boolean allowedHost = "app-site.example".equalsIgnoreCase( host )
                || host.toLowerCase().endsWith( ".app-site.example" );
        return secure && allowedHost;
    }

    public final void openExternalUrl( Uri uri )
    {
        try
        {
            // URIs with the intent scheme are parsed into a full Intent; every other scheme
            // becomes a plain view intent for the URI.
            final boolean intentScheme = "intent".equalsIgnoreCase( uri.getScheme() );
            final Intent intent = intentScheme
                    ? Intent.parseUri( uri.toString(), Intent.URI_INTENT_SCHEME )
                    : new Intent( Intent.ACTION_VIEW, uri );
            if ( intentScheme )
            {
                // Links from web content may only reach browsable activities
                intent.addCategory( Intent.CATEGORY_BROWSABLE );
                // Clearing the component and selector means the parsed link cannot name a specific
                // target, so the system resolves it from its action, data and categories.
                intent.setComponent( null );
                intent.setSelector( null );
            }
            startActivity( intent );
        }
        catch ( Exception exception )
        {
            // A malformed intent URI or a missing handler app ends in a short message instead of a
            // crash.
            Toast.makeText( this, R.string.link_unavailable, Toast.LENGTH_SHORT ).show();
        }
    }

    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Holds the pending file-input answer; it is set by the chrome client and cleared after a
     * result, a failed launch or onDestroy.
     */
    public ValueCallback<Uri[]> fileCallback;
}
