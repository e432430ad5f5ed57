package fr.jalrevan.html5toapk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, the Android host here, as Android does: the manifest's
 * launcher activity through create, start, post-create, resume and window focus. Not a test;
 * run it with mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Marked as a test only so the Robolectric runner can host it; it asserts nothing.
     */
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher is resolved from the manifest, so the run follows whichever activity the
        // app declares.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().windowFocusChanged(true).get();
        // The view is looked up by name; a layout without a webView id gives null here and the run
        // fails below.
        WebView wv = activity.findViewById(activity.getResources().getIdentifier("webView", "id", app.getPackageName()));
        String url = shadowOf(wv).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, url);
        System.out.println("Loaded " + url + ": " + page.getMimeType() + ", " + page.getData().available() + " bytes");
    }
}
