/*
 * Drives Html5Activity under Robolectric and checks it through its WebView's shadow: how the page
 * is loaded and served, how the page's bridge sizes the view, and how the window flags, back key,
 * locale and console logging behave. JUnit builds a new test instance for each test, so the field
 * initialisers give every test its own activity already taken through setup. The console test puts
 * back the static SDK log flag it changes.
 */
package fr.jalrevan.html5toapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

import fr.jalrevan.pxinapp.PXInapp;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Html5ActivityTest {

    /**
     * Entry page on the asset host; launch appends the device language as a lang query parameter.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    /**
     * All six flags the activity is expected to re-apply, combined, whenever it regains focus or
     * the system UI changes.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * setup() runs create, start, post-create and resume, so the WebView exists and has loaded
     * before any test body runs.
     */
    private final ActivityController<Html5Activity> controller = Robolectric.buildActivity(Html5Activity.class).setup();
    private final Html5Activity activity = controller.get();

    @Test
    public void launchLoadsThePageWithTheBridge() {
        assertTrue(activity.wv.getParent() instanceof ConstraintLayout);
        assertTrue(shadowOf(activity.wv).getJavascriptInterface("PXInapp") instanceof Html5Activity.WebAppInterface);
        assertTrue(activity.wv.getSettings().getJavaScriptEnabled());
        assertTrue(activity.wv.getSettings().getDomStorageEnabled());
        assertEquals(PAGE + "?lang=" + Locale.getDefault().getLanguage(), shadowOf(activity.wv).getLastLoadedUrl());
    }

    @Test
    public void loaderServesTheAppsOwnFiles() throws Exception {
        // The client must answer for the app's own asset URLs and return null elsewhere, which
        // leaves the request to the WebView's own loading.
        WebViewClient client = shadowOf(activity.wv).getWebViewClient();
        assertEquals("text/html", client.shouldInterceptRequest(activity.wv, PAGE).getMimeType());
        assertEquals("text/javascript", client.shouldInterceptRequest(activity.wv, PAGE.replace("index.html", "game.js")).getMimeType());
        assertNull(client.shouldInterceptRequest(activity.wv, "https://example.com/assets/index.html"));
        // A one-element array lets the anonymous handler record the call, since a captured local
        // must be effectively final.
        boolean[] cancelled = {false};
        client.onReceivedSslError(activity.wv, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * The xhdpi qualifier fixes the screen density, so the expected pixel heights stay the same on
     * any host.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void pageHeightBoundsTheZoom() {
        // Finishing the page makes the activity ask the page for 90% of its scroll height through
        // the bridge's resize.
        shadowOf(activity.wv).getWebViewClient().onPageFinished(activity.wv, PAGE);
        assertEquals("javascript:PXInapp.resize(document.body.scrollHeight*0.9)", shadowOf(activity.wv).getLastLoadedUrl());
        Html5Activity.WebAppInterface page = (Html5Activity.WebAppInterface) shadowOf(activity.wv).getJavascriptInterface("PXInapp");
        page.zoomIn();
        // Expected heights: 1400 before any size is reported, 900 after a reported 500, and 1400
        // again after 1000. zoomOut goes back to MATCH_PARENT.
        assertEquals(1400, activity.wv.getLayoutParams().height);
        page.resize(500);
        page.zoomIn();
        assertEquals(900, activity.wv.getLayoutParams().height);
        page.resize(1000);
        page.zoomIn();
        assertEquals(1400, activity.wv.getLayoutParams().height);
        page.zoomOut();
        assertEquals(ConstraintLayout.LayoutParams.MATCH_PARENT, activity.wv.getLayoutParams().height);
    }

    @Test
    public void screenStaysImmersive() {
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first proves that each path sets them again and that the assertion
        // isn't just reading what setup left.
        decor.setSystemUiVisibility(0);
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // The second path is the system UI visibility listener, reached with no focus change.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void backGoesBackInThePageElseLeaves() {
        shadowOf(activity.wv).setCanGoBack(true);
        // With page history, back goes back in the WebView, the activity stays open and onKeyDown
        // returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.wv).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.wv).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The count stays at 1: with no page history there is no goBack and the activity finishes.
        assertEquals(1, shadowOf(activity.wv).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeLocaleKeepsTheSavedLanguage() {
        Locale current = activity.getResources().getConfiguration().locale;
        // A null locale must leave the configuration as it was.
        activity.changeLocale(null);
        activity.changeLocale(current);
        assertEquals(current, activity.getResources().getConfiguration().locale);
        activity.changeLocale(Locale.FRANCE);
        // The configuration keeps only the language, while the JVM default takes the full locale
        // with its country.
        assertEquals(new Locale("fr"), activity.getResources().getConfiguration().locale);
        assertEquals(Locale.FRANCE, Locale.getDefault());
    }

    @Test
    public void pageConsoleIsLoggedOnlyWhileTheSdkLogs() {
        ConsoleMessage message = new ConsoleMessage("hello", PAGE, 1, ConsoleMessage.MessageLevel.LOG);
        shadowOf(activity.wv).getWebChromeClient().onConsoleMessage(message);
        // With logging off, the page's console output must not reach the PXWD tag.
        assertTrue(ShadowLog.getLogsForTag("PXWD").isEmpty());
        PXInapp.create(activity, "YOUR_PXINAPP_APP_KEY", 2, true);
        shadowOf(activity.wv).getWebChromeClient().onConsoleMessage(message);
        assertEquals("ConsoleMessage: hello", ShadowLog.getLogsForTag("PXWD").get(0).msg);
        // create stores the log flag in a static, so it is turned off again for the tests that run
        // after this one.
        PXInapp.create(activity, "YOUR_PXINAPP_APP_KEY", 2, false);
    }
}
