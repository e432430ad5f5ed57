// Stand-in for the in-app purchase SDK, which no registry serves: there is no store, it counts
// free play and always answers unpaid.
package fr.jalrevan.pxinapp;

import android.content.Context;
import android.os.SystemClock;

public class PXInapp {

    /** Play time, in milliseconds, before the game locks. */
    public static final long FREE_PLAY_MS = 5 * 60 * 1000;
    public static final int RESULT_NOT_PAID = 0;
    /** UI type told once the SDK's UI is closed. */
    public static final int UI_CLOSED = 2;

    private static final PXInappProduct UNLOCK_PRODUCT = new PXInappProduct();

    private static boolean log;
    private static PaymentCallback paymentCallback;
    private static UICallback uiCallback;
    private static long playedMs;
    private static long startedAt = -1;

    public interface PaymentCallback {
        void onPayment(PXInappProduct product, int result);
    }

    public interface UICallback {
        void onUI(PXInappProduct product, int uiType);
    }

    public static void create(Context context, String appKey, int mode, boolean log) {
        PXInapp.log = log;
    }

    public static void setPaymentCallback(PaymentCallback callback) {
        paymentCallback = callback;
    }

    public static void setUICallback(UICallback callback) {
        uiCallback = callback;
    }

    public static void destroy() {
        paymentCallback = null;
        uiCallback = null;
    }

    /** No connection is held, so there is nothing to pause. */
    public static void pause() {
    }

    /** No connection is held, so there is nothing to resume. */
    public static void resume() {
    }

    public static void startChronometer() {
        if (!isChronometerStarted())
            startedAt = SystemClock.elapsedRealtime();
    }

    public static void stopChronometer() {
        if (isChronometerStarted()) {
            playedMs += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
    }

    public static boolean isChronometerStarted() {
        return startedAt >= 0;
    }

    public static boolean isGameLocked() {
        long running = isChronometerStarted() ? SystemClock.elapsedRealtime() - startedAt : 0;
        return playedMs + running >= FREE_PLAY_MS;
    }

    /** The game is sold as one unlock. */
    public static boolean isUnlockModel() {
        return true;
    }

    public static PXInappProduct getUnlockProduct(int number) {
        return number == 1 ? UNLOCK_PRODUCT : null;
    }

    /** With no store, the UI opens, answers unpaid and closes. A null product means the unlock. */
    public static void startSdkUI(int uiType, PXInappProduct product) {
        if (product == null)
            product = UNLOCK_PRODUCT;
        uiCallback.onUI(product, uiType);
        paymentCallback.onPayment(product, RESULT_NOT_PAID);
        uiCallback.onUI(product, UI_CLOSED);
    }

    public static boolean isLog() {
        return log;
    }
}
