/*
 * Robolectric tests for MainActivity's WebView shell. They check the home page load and its
 * settings, the progress bar, which links stay in the WebView and which leave as intents, file
 * uploads, load and security errors, back navigation, state restore and teardown. Each test gets a
 * freshly set-up activity from start and calls the captured WebViewClient and WebChromeClient
 * directly, as the browser engine would. Results are read back through Robolectric shadows: the
 * last loaded URL, the next started activity and the latest toast. File-chooser answers land in
 * the answers list through page, so counting entries shows how many times the activity answered
 * the page.
 */
package com.pelrotra.tbitrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
    /**
     * The activity must load this URL at start, and the other tests build site URLs from it by
     * appending paths.
     */
    private static final String HOME = "https://www.app-site.example/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebViewClient client;
    private WebChromeClient chrome;
    /**
     * Each value given to page, including null, is kept in arrival order; JUnit builds a new
     * instance per test, so the list starts empty each time.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> page = answers::add;

    @Before
    public void start()
    {
        // setup() runs create, start and resume, so the WebView is configured and the home page
        // requested before any test body runs.
        controller = Robolectric.buildActivity( MainActivity.class ).setup();
        activity = controller.get();
        // These are the clients the activity registered on its WebView; the tests call their
        // callbacks in place of the engine.
        client = shadowOf( activity.webView ).getWebViewClient();
        chrome = shadowOf( activity.webView ).getWebChromeClient();
    }

    @Test
    public void startLoadsHomePageWithItsSettings()
    {
        assertEquals( HOME, shadowOf( activity.webView ).getLastLoadedUrl() );
        final WebSettings settings = activity.webView.getSettings();
        // Only the suffix is checked, so the activity must append its marker to the default agent
        // string rather than replace it.
        assertTrue( settings.getUserAgentString().endsWith( " TravelAppAndroid/1.0" ) );
        assertTrue( settings.getJavaScriptEnabled() );
        assertTrue( settings.getDomStorageEnabled() );
        // With MIXED_CONTENT_NEVER_ALLOW, an https page may not load http subresources.
        assertEquals( WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode() );
        assertTrue( CookieManager.getInstance().acceptCookie() );
        assertEquals( View.VISIBLE, activity.progressBar.getVisibility() );
        assertEquals( activity.getColor( R.color.brand_coral ),
                activity.progressBar.getProgressTintList().getDefaultColor() );
    }

    @Test
    public void progressBarHidesAtFullAndShowsAgainBelow()
    {
        // Reaching 100 hides the bar, and a later value of 30 must show it again with that value,
        // so hiding is not permanent.
        chrome.onProgressChanged( activity.webView, 100 );
        assertEquals( View.GONE, activity.progressBar.getVisibility() );
        chrome.onProgressChanged( activity.webView, 30 );
        assertEquals( View.VISIBLE, activity.progressBar.getVisibility() );
        assertEquals( 30, activity.progressBar.getProgress() );
    }

    @Test
    public void linkRoutingKeepsSitePagesAndSendsOthersOut()
    {
        // Returning false lets the WebView load the subdomain page itself, so no activity may be
        // started.
        assertFalse( client.shouldOverrideUrlLoading( activity.webView, request( "https://trips.app-site.example/", true ) ) );
        assertNull( shadowOf( activity ).getNextStartedActivity() );
        // This is the older String overload; a mailto link must be overridden and leave as an
        // intent carrying the same Uri.
        assertTrue( client.shouldOverrideUrlLoading( activity.webView, "mailto:trips@app-site.example" ) );
        assertEquals( Uri.parse( "mailto:trips@app-site.example" ), shadowOf( activity ).getNextStartedActivity().getData() );
    }

    @Test
    public void onlyHttpsOnTheSiteOrItsSubdomainsIsTrusted()
    {
        // The host match ignores case and accepts subdomains of any depth. It rejects http, a host
        // that only ends with the site name without a dot boundary ("evilapp-site.example"), and a
        // mailto Uri.
        assertTrue( MainActivity.isTrustedUrl( activity, Uri.parse( "https://APP-SITE.example/" ) ) );
        assertTrue( MainActivity.isTrustedUrl( activity, Uri.parse( "https://a.b.app-site.example/x" ) ) );
        assertFalse( MainActivity.isTrustedUrl( activity, Uri.parse( "http://www.app-site.example/" ) ) );
        assertFalse( MainActivity.isTrustedUrl( activity, Uri.parse( "https://evilapp-site.example/" ) ) );
        assertFalse( MainActivity.isTrustedUrl( activity, Uri.parse( "mailto:trips@app-site.example" ) ) );
    }

    @Test
    public void openExternalUrlStartsAView()
    {
        activity.openExternalUrl( Uri.parse( "https://maps.example/trip" ) );
        final Intent intent = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, intent.getAction() );
        assertEquals( Uri.parse( "https://maps.example/trip" ), intent.getData() );
    }

    @Test
    public void intentUrisOnlyReachBrowsableActivitiesAndFailuresShowAToast()
    {
        // This intent names a private component and a selector, and toUri(URI_INTENT_SCHEME) then
        // packs it into an intent: Uri.
        final Intent given = new Intent( Intent.ACTION_VIEW, Uri.parse( "geo:1,2" ) );
        given.setComponent( new ComponentName( "com.other", "com.other.Private" ) );
        given.setSelector( new Intent( Intent.ACTION_MAIN ) );
        activity.openExternalUrl( Uri.parse( given.toUri( Intent.URI_INTENT_SCHEME ) ) );
        final Intent started = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Uri.parse( "geo:1,2" ), started.getData() );
        // The started intent must keep its data, gain CATEGORY_BROWSABLE and lose its component
        // and selector, so it can only reach activities that accept browsable links.
        assertTrue( started.hasCategory( Intent.CATEGORY_BROWSABLE ) );
        assertNull( started.getComponent() );
        assertNull( started.getSelector() );

        // An intent Uri that carries only an extra must start nothing and show the unavailable
        // toast instead.
        activity.openExternalUrl( Uri.parse( "intent:#Intent;X.a=b;end" ) );
        assertNull( shadowOf( activity ).getNextStartedActivity() );
        assertToast( R.string.link_unavailable );

        // Clearing the toasts keeps the next assertion from passing on the earlier toast.
        ShadowToast.reset();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, so the market link takes the failure path.
        shadowOf( activity.getApplication() ).checkActivities( true );
        activity.openExternalUrl( Uri.parse( "market://details?id=x" ) );
        assertToast( R.string.link_unavailable );
    }

    @Test
    public void downloadsGoToOpenExternalUrl()
    {
        // Even an on-site download is handed to openExternalUrl, so it leaves the app as a VIEW
        // intent for its URL.
        shadowOf( activity.webView ).getDownloadListener().onDownloadStart(
                "https://www.app-site.example/ticket.pdf", "agent", "attachment", "application/pdf", 10 );
        assertEquals( Uri.parse( "https://www.app-site.example/ticket.pdf" ),
                shadowOf( activity ).getNextStartedActivity().getData() );
    }

    @Test
    public void fileUploadAnswersThePageOnceWithTheChosenFile()
    {
        // True means the activity kept the callback and launched a picker.
        assertTrue( chrome.onShowFileChooser( activity.webView, page, new Params() ) );
        final ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
        // This request code must match the one onActivityResult accepts, or the chosen file would
        // never reach the page.
        assertEquals( 1201, started.requestCode );
        // Params.createIntent adds no openable category, so the activity itself must add
        // CATEGORY_OPENABLE.
        assertTrue( started.intent.hasCategory( Intent.CATEGORY_OPENABLE ) );
        final Uri file = Uri.parse( "content://files/ticket.pdf" );
        activity.onActivityResult( 1201, Activity.RESULT_OK, new Intent().setData( file ) );
        // The second result is ignored because the callback is cleared after its first answer, so
        // the page is answered exactly once.
        activity.onActivityResult( 1201, Activity.RESULT_OK, new Intent().setData( file ) );
        assertEquals( 1, answers.size() );
        assertArrayEquals( new Uri[] { file }, answers.get( 0 ) );
    }

    @Test
    public void fileChooserAnswersNullOnCancelOrASecondChooserAndIgnoresOtherRequests()
    {
        chrome.onShowFileChooser( activity.webView, page, new Params() );
        // A second chooser while one is pending answers the first callback with null, which makes
        // the first entry.
        chrome.onShowFileChooser( activity.webView, page, new Params() );
        // Request code 7 is not the chooser's, so it must leave the pending callback untouched and
        // add no entry.
        activity.onActivityResult( 7, Activity.RESULT_OK, new Intent().setData( Uri.parse( "content://x" ) ) );
        assertEquals( 1, answers.size() );
        // A cancel with no data answers the second callback with null, which makes the second
        // entry.
        activity.onActivityResult( 1201, Activity.RESULT_CANCELED, null );
        assertEquals( 2, answers.size() );
        assertNull( answers.get( 0 ) );
        assertNull( answers.get( 1 ) );
    }

    @Test
    public void fileChooserWithNoPickerShowsAToastAndReturnsFalse()
    {
        // No activity can now handle the picker intent, so launching it fails; returning false and
        // keeping no callback leaves the page unanswered by the activity.
        shadowOf( activity.getApplication() ).checkActivities( true );
        assertFalse( chrome.onShowFileChooser( activity.webView, page, new Params() ) );
        assertToast( R.string.file_picker_unavailable );
        assertNull( activity.fileCallback );
    }

    @Test
    public void failedMainPageShowsOfflinePage()
    {
        // The error argument is null, so the fallback must depend only on the request: a
        // main-frame failure loads the bundled offline page.
        client.onReceivedError( activity.webView, request( HOME, true ), null );
        assertEquals( "file:///android_res/raw/offline.html", shadowOf( activity.webView ).getLastLoadedUrl() );
    }

    @Test
    public void failedSubresourceOrOfflinePageLoadsNothing()
    {
        // A failed subresource and a failed offline page both load nothing, so HOME stays last;
        // the second case keeps the offline page from reloading itself over and over.
        client.onReceivedError( activity.webView, request( HOME + "logo.png", false ), null );
        client.onReceivedError( activity.webView, request( "file:///android_res/raw/offline.html", true ), null );
        assertEquals( HOME, shadowOf( activity.webView ).getLastLoadedUrl() );
    }

    @Test
    public void badCertificateCancelsTheLoad()
    {
        // The SslError is null, so the activity must cancel the handler and show its toast without
        // reading the error.
        final SslErrorHandler handler = new SslErrorHandler();
        client.onReceivedSslError( activity.webView, handler, null );
        assertTrue( shadowOf( handler ).wasCancelCalled() );
        assertToast( R.string.secure_connection_failed );
    }

    @Test
    public void unsafePageGoesBackToSafety()
    {
        final List<Boolean> reported = new ArrayList<>();
        // showInterstitial and proceed do nothing here, so only backToSafety is recorded; it must
        // be called once, with reporting on.
        client.onSafeBrowsingHit( activity.webView, request( HOME, true ), WebViewClient.SAFE_BROWSING_THREAT_PHISHING,
                new SafeBrowsingResponse()
                {
                    @Override public void showInterstitial( boolean allowReporting ) { }
                    @Override public void proceed( boolean report ) { }
                    @Override public void backToSafety( boolean report ) { reported.add( report ); }
                } );
        assertEquals( List.of( true ), reported );
        assertToast( R.string.unsafe_page_blocked );
    }

    @Test
    public void backGoesBackInHistoryThenLeaves()
    {
        // Two history entries leave exactly one back step before the history runs out.
        visit( HOME, HOME + "trips" );
        activity.onBackPressed();
        assertEquals( HOME, activity.webView.getUrl() );
        // The first back moves within the WebView history, and only the back with no history left
        // finishes the activity.
        assertFalse( activity.isFinishing() );
        activity.onBackPressed();
        assertTrue( activity.isFinishing() );
    }

    @Test
    public void restoreBringsHistoryBackInsteadOfTheHomePage()
    {
        visit( HOME, HOME + "trips" );
        final Bundle state = new Bundle();
        // The saved Bundle is passed into the new activity's onCreate by setup(state). The
        // restored WebView must show the trips page with back still possible, not reload HOME.
        controller.saveInstanceState( state );
        final MainActivity restored = Robolectric.buildActivity( MainActivity.class ).setup( state ).get();
        assertEquals( HOME + "trips", restored.webView.getUrl() );
        assertTrue( restored.webView.canGoBack() );
    }

    @Test
    public void closeAnswersPendingChooserAndDestroysWebView()
    {
        chrome.onShowFileChooser( activity.webView, page, new Params() );
        // Destroying while a chooser is pending must answer it with null, so the page is not left
        // waiting, and must destroy the WebView.
        controller.destroy();
        assertEquals( 1, answers.size() );
        assertNull( answers.get( 0 ) );
        assertTrue( shadowOf( activity.webView ).wasDestroyCalled() );
    }

    // The engine's part: each finished page load enters the WebView's history.
    private void visit( String... urls )
    {
        // Entries are added in order, so the last URL becomes the current page and earlier ones
        // are reached with back.
        for ( String url : urls ) shadowOf( activity.webView ).pushEntryToHistory( url );
    }

    private void assertToast( int text )
    {
        // Only the most recent toast is compared; earlier toasts in the same test do not count.
        assertEquals( activity.getString( text ), ShadowToast.getTextOfLatestToast() );
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a GET with a gesture, no
     * redirect and no headers.
     */
    private static WebResourceRequest request( String url, boolean mainFrame )
    {
        return new WebResourceRequest()
        {
            @Override public Uri getUrl() { return Uri.parse( url ); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // What the engine hands onShowFileChooser: a chooser for any file.
    private static final class Params extends WebChromeClient.FileChooserParams
    {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * Returns a plain GET_CONTENT intent for any type, with no categories added.
         */
        @Override public Intent createIntent() { return new Intent( Intent.ACTION_GET_CONTENT ).setType( "*/*" ); }
    }
}
