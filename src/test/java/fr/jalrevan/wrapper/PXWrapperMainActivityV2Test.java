/*
 * Plays the free-play cycle of the purchase wrapper through Html5Activity's touch dispatch: the
 * first touch starts the chronometer, Robolectric's clock then runs the free time out, and the
 * wrapper's polling raises the popup flag. Polling comes from a real timer thread that posts to
 * the main looper, so each check sleeps in real time and then drains the looper.
 */
package fr.jalrevan.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import fr.jalrevan.html5toapk.Html5Activity;
import fr.jalrevan.pxinapp.PXInapp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PXWrapperMainActivityV2Test {

    /** Lets the wrapper's timer thread post its next poll, then runs it. */
    private static void poll() throws InterruptedException {
        // A real one-second sleep gives the timer thread time to post.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean touch(Html5Activity activity, int action) {
        long now = SystemClock.uptimeMillis();
        // Returns whether the activity consumed the touch, which is true only when the touch opens
        // the purchase popup.
        return activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void freePlayEndsInThePurchasePopup() throws InterruptedException {
        ActivityController<Html5Activity> controller = Robolectric.buildActivity(Html5Activity.class).setup();
        Html5Activity activity = controller.get();
        touch(activity, MotionEvent.ACTION_DOWN);
        assertTrue(PXInapp.isChronometerStarted());
        poll();
        assertFalse(PXWrapperMainActivityV2.showPopup);

        // Moving the looper clock also moves SystemClock's elapsedRealtime, so the played time
        // reaches FREE_PLAY_MS and the game locks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PXInapp.FREE_PLAY_MS));
        poll();
        assertTrue(PXWrapperMainActivityV2.showPopup);
        Thread.sleep(1000);
        // An idle looper a second later shows that no further polls were posted while the popup is
        // pending.
        assertTrue("polling stopped", shadowOf(Looper.getMainLooper()).isIdle());

        // Only a down touch opens the popup; a move passes through and the flag stays set.
        assertFalse(touch(activity, MotionEvent.ACTION_MOVE));
        assertTrue(PXWrapperMainActivityV2.showPopup);
        assertTrue(touch(activity, MotionEvent.ACTION_DOWN));
        assertFalse(PXWrapperMainActivityV2.showPopup);
        poll();
        // The SDK answers unpaid, so the game stays locked and the next poll raises the popup flag
        // again.
        assertTrue("polling resumed, still locked", PXInapp.isGameLocked() && PXWrapperMainActivityV2.showPopup);

        controller.pause();
        // Pausing the activity must stop the chronometer, so time spent away from the game doesn't
        // count toward free play.
        assertFalse(PXInapp.isChronometerStarted());
    }
}
