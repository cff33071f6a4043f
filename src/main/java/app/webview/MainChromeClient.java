/*
 * Connects the WebView's page-load progress and HTML file inputs to the activity. Progress updates
 * drive the activity's progress bar. A file-input request stores its callback in the activity's
 * shared fileCallback field and launches a picker, and the activity answers that callback when the
 * picker result reaches onActivityResult.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelrotra.tbitrip.MainActivity;
import com.pelrotra.tbitrip.R;

public final class MainChromeClient extends WebChromeClient
{
    public final MainActivity activity;

    public MainChromeClient( MainActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged( WebView view, int newProgress )
    {
        activity.progressBar.setProgress( newProgress );
        // The bar hides once loading reaches 100 and shows again for any lower value, such as 35
        // on the next navigation.
        activity.progressBar.setVisibility(
                newProgress >= 100 ? View.GONE : View.VISIBLE );
    }

    @Override
    public final boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams )
    {
        // A pending chooser must be answered before a new one takes its place
        if ( activity.fileCallback != null ) activity.fileCallback.onReceiveValue( null );
        activity.fileCallback = filePathCallback;
        try
        {
            final Intent intent = fileChooserParams.createIntent();
            intent.addCategory( Intent.CATEGORY_OPENABLE );
            activity.startActivityForResult(
                    intent, MainActivity.FILE_CHOOSER_REQUEST_CODE );
            return true;
        }
        catch ( ActivityNotFoundException exception )
        {
            // With no app able to pick files, the callback is dropped from the shared field and
            // false is returned, so onActivityResult will not try to answer it later.
            activity.fileCallback = null;
            Toast.makeText(
                    activity, R.string.file_picker_unavailable,
                    Toast.LENGTH_SHORT ).show();
            return false;
        }
    }
}
