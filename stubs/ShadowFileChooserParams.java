// Stand-in for the browser engine's one call that MainActivity.onActivityResult makes:
// a Robolectric shadow of WebChromeClient.FileChooserParams.parseResult, which asks the
// WebView provider, and Robolectric has none. Registered in src/test/resources/robolectric.properties.
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements( WebChromeClient.FileChooserParams.class )
public class ShadowFileChooserParams
{
    // The picked file's Uri on RESULT_OK; cancel or no data gives null.
    @Implementation
    protected static Uri[] parseResult( int resultCode, Intent data )
    {
        final Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        return uri == null ? null : new Uri[] { uri };
    }
}
