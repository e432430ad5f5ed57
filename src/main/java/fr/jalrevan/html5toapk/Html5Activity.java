/*
 * Hosts a portrait-locked, immersive full-screen WebView that serves the app's bundled web page
 * from its assets at the appassets.androidplatform.net origin through WebViewAssetLoader. A
 * JavaScript bridge named "PXInapp" lets the page report its height through resize and then grow
 * or shrink the WebView through zoomIn and zoomOut. onPageFinished calls resize, so the height cap
 * is known before zoomIn uses it. The locale captured in onCreate is reapplied in onPostCreate and
 * onResume. The back key steps back through WebView history before leaving the activity.
 */
package fr.jalrevan.html5toapk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import com.buongiorno.wrapper.SuperStartActivity;
import com.google.android.gms.common.util.PlatformVersion;

import fr.jalrevan.pxinapp.PXInapp;

import java.util.Locale;

public class Html5Activity extends SuperStartActivity {

    private static final boolean FREEMIUM = true;

    Activity activity;
    WebView wv;

    myWebViewClientCompat wvClient;
    myWebChromeClient chClient;
    /**
     * Last page height from resize, in physical pixels. It stays 0 until resize runs, and zoomIn
     * then uses only its 700 dp cap.
     */
    private int wvh;
    private int wvl;

    private Locale backedUpLocale = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Log.d("Html5Activity", "Portrait");

        // Captured here and reapplied by changeLocale in onPostCreate and onResume, so the
        // resource configuration returns to this language if it differs at those points.
        backedUpLocale = getApplicationContext().getResources().getConfiguration().locale;

        // The layout and the WebView id are looked up by name at runtime; a name not present in
        // the package resolves to 0.
        setContentView(this.getResources().getIdentifier("activity_main", "layout", this.getPackageName()));

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Restore immersive mode whenever the system bars come back
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });

        // Only requests under /assets/ and /res/ on the default appassets.androidplatform.net host
        // are answered from the APK.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
                .build();
        wvClient = new myWebViewClientCompat(assetLoader);
        chClient = new myWebChromeClient();

        wvl = wvh = 0;
        wv = findViewById(this.getResources().getIdentifier("webView", "id", this.getPackageName()));
        wv.setWebViewClient(wvClient);
        wv.setWebChromeClient(chClient);
        wv.setWebViewClient(new myWebViewClientCompat(assetLoader));
        // JavascriptInterface methods run on a WebView background thread, which is why the layout
        // changes in zoomIn and zoomOut are posted with runOnUiThread.
        wv.addJavascriptInterface(new WebAppInterface(this), "PXInapp");

        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Web database files go in an app-private directory named "database".
        webSettings.setDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());

        CookieManager.getInstance().setAcceptCookie(true);

        // setAcceptThirdPartyCookies exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }

        // The lang query parameter comes from the default locale at load time, which is before
        // onPostCreate reapplies the captured locale.
        wv.loadUrl("https://appassets.androidplatform.net/assets/index.html?lang=" + Locale.getDefault().getLanguage());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        changeLocale(backedUpLocale);
    }

    /**
     * Does nothing for a null locale or one equal to the current configuration. Otherwise it also
     * changes the process default Locale and keeps only the language, so fr_CA becomes fr.
     */
    public void changeLocale(Locale locale) {
        Configuration config = getResources().getConfiguration();
        if (locale != null && !config.locale.equals(locale)) {
            Locale.setDefault(locale);
            Configuration conf = new Configuration(config);
            if (PlatformVersion.isAtLeastJellyBeanMR1()) {
                conf.setLocale(new Locale(locale.getLanguage()));
            } else {
                conf.locale = new Locale(locale.getLanguage());
            }
            getResources().updateConfiguration(conf,null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        changeLocale(backedUpLocale);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // Reapplies the same flag set as the visibility listener each time the window gains
            // focus.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        // Walks the WebView's own history first; the activity's default back handling runs only
        // when there is no page left to return to.
        if (wv.canGoBack())
            wv.goBack();
        else
            super.onBackPressed();
    }

    /**
     * Static, so it keeps no reference to the activity; it uses only the asset loader it is given.
     */
    private static class myWebViewClientCompat extends WebViewClientCompat {
        private final WebViewAssetLoader mAssetLoader;

        myWebViewClientCompat(WebViewAssetLoader loader) {
            mAssetLoader = loader;
        }

        @Override
        public @Nullable WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The loader returns null for URLs outside its paths, so the WebView then loads them
            // normally. A response for a URL ending in "js" is given the MIME type
            // text/javascript.
            WebResourceResponse response = mAssetLoader.shouldInterceptRequest(Uri.parse(url));
            if (response != null && url.endsWith("js")) {
                response.setMimeType("text/javascript");
            }
            return response;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            // Loading a javascript: URL runs the expression in the current page and calls the
            // bridge. The height is scaled by 0.9 here and again in resize, so a scrollHeight of
            // 1000 at density 2 gives wvh = 900 × 2 × 0.9 = 1620 px.
            view.loadUrl("javascript:PXInapp.resize(document.body.scrollHeight*0.9)");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error)
        {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }
    }

    private class myWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output is logged only when PXInapp.isLog() is true.
            if (PXInapp.isLog())
                Log.d("PXWD", "ConsoleMessage: " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * No-op; messages from the page are ignored.
         */
        @JavascriptInterface
        public void message(String message) {
        }

        @JavascriptInterface
        public void zoomOut(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)wv.getLayoutParams();
                    // Zooming out lets the WebView fill its parent again.
                    params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    wv.setLayoutParams(params);
                }
            });
        }
        @JavascriptInterface
        public void zoomIn(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)wv.getLayoutParams();
                    // The cap is 700 dp in pixels. At density 2 it is 1400 px, so wvh = 1000 gives
                    // a height of 1000, and wvh = 0 gives 1400.
                    int max_height = (int)(700 * mContext.getResources().getDisplayMetrics().density);
                    params.height = wvh > 0 ? Math.min(max_height, wvh) : max_height;
                    wv.setLayoutParams(params);
                }
            });
        }
        /**
         * The pause, startGame and endGame hooks do nothing here.
         */
        @JavascriptInterface
        public void pause(boolean pause) {
        }
        @JavascriptInterface
        public boolean canStartGame() {
            return true;
        }
        @JavascriptInterface
        public void startGame() {
        }
        @JavascriptInterface
        public void endGame() {
        }
        @JavascriptInterface
        public void resize(float height) {
            // Remember 90% of the page height in pixels, used as the zoomed-in height cap
            wvh = (int) (height * getResources().getDisplayMetrics().density * 0.9);
        }
    }

    /**
     * True only with at least 4 processors and a memory class of at least 128 MB.
     */
    private boolean isHighPerformingDevice() {
        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (Runtime.getRuntime().availableProcessors() >= 4
                && actManager.getMemoryClass() >= 128) {
            return true;
        }
        return false;
    }
}
