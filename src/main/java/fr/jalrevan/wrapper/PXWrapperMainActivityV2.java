/*
 * Drives a timed unlock prompt for the PXInapp SDK. onCreate initializes the SDK, registers this
 * activity as its payment and UI callback, and starts a timer. Every 500 ms the timer posts
 * checkTime to the main thread. When the game is locked under the unlock model and product 1
 * exists, checkTime stops the timer and sets showPopup. The next touch-down passed to the static
 * onTouch then opens the SDK UI and clears the flag.
 */
package fr.jalrevan.wrapper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import fr.jalrevan.pxinapp.PXInapp;
import fr.jalrevan.pxinapp.PXInappProduct;

import java.util.Timer;
import java.util.TimerTask;

public class PXWrapperMainActivityV2 extends Activity implements PXInapp.PaymentCallback, PXInapp.UICallback {
	private static final String TAG = "PXWrapperMainActivityV2";
	private static Context context;

	private static PXWrapperMainActivityV2 wrapperActivityV2;

	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Created during field initialization, so it posts to the thread that constructs the activity.
	 */
	private Handler handler=new Handler();
    /**
     * Static flag shared by checkTime and onTouch.
     */
    static boolean showPopup;
    static boolean dummyActivity;

	public static PXWrapperMainActivityV2 getInstance() {
		return wrapperActivityV2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = this;
        wrapperActivityV2 = this;


		PXInapp.create(this, "YOUR_PXINAPP_APP_KEY", 2, false);
		PXInapp.setPaymentCallback(this);
		PXInapp.setUICallback(this);

		startTimer();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		PXInapp.destroy();
		stopTimer();
	}


	@Override
	protected void onPause() {
		super.onPause();
		PXInapp.pause();
		stopTimer();
		PXInapp.stopChronometer();
	}


	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
		PXInapp.resume();
	}

	/**
	 * Returns true only when the touch was used to open the popup. Otherwise a touch-down starts
	 * the chronometer if it is not running and no popup is pending.
	 */
	public static boolean onTouch(MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!PXInapp.isChronometerStarted() && !showPopup) {
                PXInapp.startChronometer();
            }
            else if (showPopup) {
                PXInapp.startSdkUI(1, null);
                showPopup = false;
                return true;
            }
        }
		return false;
	}

	private void stopTimer(){
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }    }

	void checkTime(){
        if (PXInapp.isGameLocked() && PXInapp.isUnlockModel()) {
            // With no product 1, the timer keeps running and the check repeats on the next tick.
            if (PXInapp.getUnlockProduct(1) == null) return;
            stopTimer();
            showPopup = true;
        }    }

	@Override
	public void onPayment(PXInappProduct product, int result) {

	}

	@Override
	public void onUI(PXInappProduct product, int uiType) {

		// Any UI type other than 0 or 1 restarts the timer.
		if (uiType != 0 && uiType != 1) {
			startTimer();
		}
	}


	void startTimer(){

		// Never leave a previous timer running
		stopTimer();
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						checkTime();
					}
				});
			}
		};
		// The first check runs after 1 ms, then every 500 ms.
		timer.schedule(timerTask, 1, 500);
	}
}
